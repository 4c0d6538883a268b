package c.e.a.c;

import java.io.IOException;

/** Stand-in for ExoPlayer 2.10's ExoPlaybackException. Type n: 0 source, 1 renderer, 2 unexpected. */
public final class j_2 extends Exception {

    /** type */
    public final int n;

    j_2(int type, Throwable cause) {
        super(cause);
        this.n = type;
    }

    /** getRendererException: only for type 1. */
    public Exception e() {
        if (n != 1) {
            throw new IllegalStateException("Not a renderer error");
        }
        return (Exception) getCause();
    }

    /** getSourceException: only for type 0. */
    public IOException f() {
        if (n != 0) {
            throw new IllegalStateException("Not a source error");
        }
        return (IOException) getCause();
    }
}
