package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/** Stand-in for ExoPlayer 2.10's DataSource: reads the bytes of a URI. */
public interface DataSource {

    /** Opens the URI at a byte position; gives the length from there, or -1 when unknown. */
    long open(Uri uri, long position) throws IOException;

    /** Reads up to length bytes; -1 at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;

    /** Stand-in for DataSource.Factory. */
    interface Factory {
        DataSource createDataSource();
    }
}
