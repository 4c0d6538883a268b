package com.google.android.exoplayer2.source.hls.playlist;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.util.List;

/**
 * Stand-in for ExoPlayer 2.10's DefaultHlsPlaylistParserFactory: makes the playlist parser, filtered by the
 * stream keys when there are any.
 */
public final class DefaultHlsPlaylistParserFactory {

    private final List<com.google.android.exoplayer2.offline.StreamKey> streamKeys;

    public DefaultHlsPlaylistParserFactory(List<com.google.android.exoplayer2.offline.StreamKey> streamKeys) {
        this.streamKeys = streamKeys;
    }

    public ParsingLoadable.Parser<Timeline> createPlaylistParser() {
        HlsPlaylistParser parser = new HlsPlaylistParser();
        if (streamKeys == null || streamKeys.isEmpty()) {
            return parser;
        }
        return new com.google.android.exoplayer2.offline.FilteringManifestParser<Timeline>(parser, streamKeys);
    }
}
