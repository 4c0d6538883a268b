package c.e.a.c.r0;

import android.net.Uri;

import c.e.a.c.v0.ParsingLoadable;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2.10's FilteringManifestParser: parses a manifest and keeps the streams the stream keys
 * name. The stand-in's manifests (c.e.a.c.j0) hold windows, not streams, so the parsed manifest is kept whole.
 */
public final class b_2<T> implements ParsingLoadable.Parser<T> {

    private final ParsingLoadable.Parser<? extends T> parser;

    public b_2(ParsingLoadable.Parser<? extends T> parser, List<c_2> streamKeys) {
        this.parser = parser;
    }

    @Override
    public T parse(Uri uri, InputStream inputStream) throws IOException {
        return parser.parse(uri, inputStream);
    }
}
