/*
 * Loads and parses the manifest synchronously on the calling thread and returns the timeline,
 * where ExoPlayer's DashMediaSource loads it on a loader thread and refreshes a dynamic manifest.
 */
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/** Stand-in for ExoPlayer 2.10's DashMediaSource: a DASH stream; preparing loads and parses its manifest. */
public final class DashMediaSource implements com.google.android.exoplayer2.source.MediaSource {

    private final Uri manifestUri;
    private final DataSource.Factory dataSourceFactory;
    private final ParsingLoadable.Parser<? extends Timeline> manifestParser;

    private DashMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, ParsingLoadable.Parser<? extends Timeline> manifestParser) {
        this.manifestUri = manifestUri;
        this.dataSourceFactory = dataSourceFactory;
        this.manifestParser = manifestParser;
    }

    @Override
    public Timeline prepareSource() throws IOException {
        return ParsingLoadable.load(dataSourceFactory.createDataSource(), manifestParser, manifestUri);
    }

    /** Stand-in for DashMediaSource.Factory. */
    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;
        private ParsingLoadable.Parser<? extends Timeline> manifestParser = new com.google.android.exoplayer2.source.dash.manifest.DashManifestParser();

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setManifestParser(ParsingLoadable.Parser<? extends Timeline> manifestParser) {
            this.manifestParser = manifestParser;
            return this;
        }

        public DashMediaSource createMediaSource(Uri manifestUri) {
            return new DashMediaSource(manifestUri, dataSourceFactory, manifestParser);
        }
    }
}
