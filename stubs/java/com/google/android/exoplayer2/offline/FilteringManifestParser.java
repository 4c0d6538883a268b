package com.google.android.exoplayer2.offline;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2.10's FilteringManifestParser: parses a manifest and keeps the streams the stream keys
 * name. The stand-in's manifests (Timeline) hold windows, not streams, so the parsed manifest is kept whole.
 */
public final class FilteringManifestParser<T> implements ParsingLoadable.Parser<T> {

    private final ParsingLoadable.Parser<? extends T> parser;

    public FilteringManifestParser(ParsingLoadable.Parser<? extends T> parser, List<StreamKey> streamKeys) {
        this.parser = parser;
    }

    @Override
    public T parse(Uri uri, InputStream inputStream) throws IOException {
        return parser.parse(uri, inputStream);
    }
}
