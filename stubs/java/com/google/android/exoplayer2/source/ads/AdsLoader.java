package com.google.android.exoplayer2.source.ads;

import android.view.ViewGroup;

/**
 * Stand-in for ExoPlayer 2.10's AdsLoader: what loads and plays ads for an AdsMediaSource. Implementations come
 * from an ads extension (IMA); none is here.
 */
public interface AdsLoader {

    /** The player the ads play in, or null. */
    void setPlayer(com.google.android.exoplayer2.Player player);

    void release();

    /** Stand-in for AdsLoader.AdViewProvider: the view ads are shown over. */
    interface AdViewProvider {
        ViewGroup getAdViewGroup();
    }
}
