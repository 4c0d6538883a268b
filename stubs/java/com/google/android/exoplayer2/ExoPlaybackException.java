package com.google.android.exoplayer2;

import java.io.IOException;

/** Stand-in for ExoPlayer 2.10's ExoPlaybackException. Type: 0 source, 1 renderer, 2 unexpected. */
public final class ExoPlaybackException extends Exception {

    public final int type;

    ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    /** Only for type 1. */
    public Exception getRendererException() {
        if (type != 1) {
            throw new IllegalStateException("Not a renderer error");
        }
        return (Exception) getCause();
    }

    /** Only for type 0. */
    public IOException getSourceException() {
        if (type != 0) {
            throw new IllegalStateException("Not a source error");
        }
        return (IOException) getCause();
    }
}
