package c.e.a.c;

import android.content.Context;

/** Stand-in for ExoPlayer 2.10's ExoPlayerFactory. */
public final class k {

    private k() {
    }

    /** newSimpleInstance(context, renderersFactory, trackSelector, drmSessionManager) */
    public static i0 g(Context context, i_2 renderersFactory, c.e.a.c.u0.e_2 trackSelector,
                       c.e.a.c.n0.l<c.e.a.c.n0.s> drmSessionManager) {
        return new i0(trackSelector);
    }
}
