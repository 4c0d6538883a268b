package c.e.a.c.s0.s0;

import android.view.ViewGroup;

/**
 * Stand-in for ExoPlayer 2.10's AdsLoader: what loads and plays ads for an AdsMediaSource. Implementations come
 * from an ads extension (IMA); none is here.
 */
public interface e_2 {

    /** setPlayer: the player the ads play in, or null. */
    void a(c.e.a.c.a0 player);

    void release();

    /** Stand-in for AdsLoader.AdViewProvider: the view ads are shown over. */
    interface AdViewProvider {
        ViewGroup getAdViewGroup();
    }
}
