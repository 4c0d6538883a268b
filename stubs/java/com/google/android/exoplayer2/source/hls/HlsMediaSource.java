/*
 * Loads the playlist once, synchronously on the calling thread, and returns the first variant's
 * media playlist as a timeline, where ExoPlayer's HlsMediaSource loads playlists on a loader
 * thread and keeps refreshing a live media playlist.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Stand-in for ExoPlayer 2.10's HlsMediaSource: an HLS stream. Preparing loads the playlist; a master playlist
 * leads to its first variant's media playlist, which the playlist parser reads.
 */
public final class HlsMediaSource implements com.google.android.exoplayer2.source.MediaSource {

    private static final ParsingLoadable.Parser<String> TEXT = new ParsingLoadable.Parser<String>() {
        @Override
        public String parse(Uri uri, InputStream inputStream) throws IOException {
            return new String(com.google.android.exoplayer2.util.Util.toByteArray(inputStream), StandardCharsets.UTF_8);
        }
    };

    private final Uri playlistUri;
    private final DataSource.Factory dataSourceFactory;
    private final ParsingLoadable.Parser<Timeline> playlistParser;

    private HlsMediaSource(Uri playlistUri, DataSource.Factory dataSourceFactory, ParsingLoadable.Parser<Timeline> playlistParser) {
        this.playlistUri = playlistUri;
        this.dataSourceFactory = dataSourceFactory;
        this.playlistParser = playlistParser;
    }

    @Override
    public Timeline prepareSource() throws IOException {
        // The master playlist is read as plain text rather than through the playlist parser, since
        // that parser here handles only media playlists.
        String playlist = ParsingLoadable.load(dataSourceFactory.createDataSource(), TEXT, playlistUri);
        String variant = firstVariant(playlist);
        if (variant == null) {
            return playlistParser.parse(playlistUri,
                    new ByteArrayInputStream(playlist.getBytes(StandardCharsets.UTF_8)));
        }
        Uri variantUri = Uri.parse(URI.create(playlistUri.toString()).resolve(variant).toString());
        return ParsingLoadable.load(dataSourceFactory.createDataSource(), playlistParser, variantUri);
    }

    /** The URI line after the first #EXT-X-STREAM-INF of a master playlist, or null for a media playlist. */
    private static String firstVariant(String playlist) {
        boolean streamInfo = false;
        for (String line : playlist.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                streamInfo = true;
            } else if (streamInfo && !line.isEmpty() && !line.startsWith("#")) {
                return line;
            }
        }
        return null;
    }

    /** Stand-in for HlsMediaSource.Factory. */
    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;
        private com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory playlistParserFactory =
                new com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory(Collections.<com.google.android.exoplayer2.offline.StreamKey>emptyList());

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setPlaylistParserFactory(com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory playlistParserFactory) {
            this.playlistParserFactory = playlistParserFactory;
            return this;
        }

        public HlsMediaSource createMediaSource(Uri playlistUri) {
            return new HlsMediaSource(playlistUri, dataSourceFactory, playlistParserFactory.createPlaylistParser());
        }
    }
}
