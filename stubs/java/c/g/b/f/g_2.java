package c.g.b.f;

import android.content.Context;

import c.e.a.c.v0.k;
import c.e.a.c.v0.p;
import c.e.a.c.v0.r;

/**
 * Stand-in for the data source factory the app makes for the video player with a transfer listener (the shape of
 * ExoPlayer 2.10's DefaultDataSourceFactory(context, listener, baseFactory)).
 */
public class g_2 extends r {

    public g_2(Context context, p listener, k.a_2 baseDataSourceFactory) {
        super(context, listener, baseDataSourceFactory);
    }
}
