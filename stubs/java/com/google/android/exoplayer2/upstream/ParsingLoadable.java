package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for ExoPlayer 2.10's ParsingLoadable: loads a URI through a data source and parses it. */
public final class ParsingLoadable {

    private ParsingLoadable() {
    }

    /** Stand-in for ParsingLoadable.Parser: turns a loaded stream into an object. */
    public interface Parser<T> {
        T parse(Uri uri, InputStream inputStream) throws IOException;
    }

    public static <T> T load(final DataSource dataSource, Parser<? extends T> parser, Uri uri) throws IOException {
        dataSource.open(uri, 0);
        try {
            return parser.parse(uri, new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    return length == 0 ? 0 : dataSource.read(buffer, offset, length);
                }
            });
        } finally {
            dataSource.close();
        }
    }
}
