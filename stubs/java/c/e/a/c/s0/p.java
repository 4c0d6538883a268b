package c.e.a.c.s0;

import java.io.IOException;

/** Stand-in for ExoPlayer 2.10's BehindLiveWindowException: the position fell out of a live stream's window. */
public final class p extends IOException {

    public p() {
        super();
    }
}
