/*
 * Loads and parses the manifest synchronously on the calling thread and returns the timeline,
 * where ExoPlayer's SsMediaSource loads it on a loader thread and refreshes a live manifest.
 */
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2.10's SsMediaSource: a SmoothStreaming stream; preparing loads and parses its manifest
 * (an .ism/.isml URI gets "/Manifest" appended, as ExoPlayer does).
 */
public final class SsMediaSource implements com.google.android.exoplayer2.source.MediaSource {

    private final Uri manifestUri;
    private final DataSource.Factory dataSourceFactory;
    private final ParsingLoadable.Parser<? extends Timeline> manifestParser;

    private SsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, ParsingLoadable.Parser<? extends Timeline> manifestParser) {
        String path = manifestUri.getPath();
        this.manifestUri = path != null && path.toLowerCase(java.util.Locale.US).matches(".*\\.isml?")
                ? manifestUri.buildUpon().appendPath("Manifest").build() : manifestUri;
        this.dataSourceFactory = dataSourceFactory;
        this.manifestParser = manifestParser;
    }

    @Override
    public Timeline prepareSource() throws IOException {
        return ParsingLoadable.load(dataSourceFactory.createDataSource(), manifestParser, manifestUri);
    }

    /** Stand-in for SsMediaSource.Factory. */
    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;
        private ParsingLoadable.Parser<? extends Timeline> manifestParser = new com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser();

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setManifestParser(ParsingLoadable.Parser<? extends Timeline> manifestParser) {
            this.manifestParser = manifestParser;
            return this;
        }

        public SsMediaSource createMediaSource(Uri manifestUri) {
            return new SsMediaSource(manifestUri, dataSourceFactory, manifestParser);
        }
    }
}
