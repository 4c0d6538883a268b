package com.google.android.exoplayer2;

import android.content.Context;

/** Stand-in for ExoPlayer 2.10's ExoPlayerFactory. */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultRenderersFactory renderersFactory, com.google.android.exoplayer2.trackselection.MappingTrackSelector trackSelector,
                       com.google.android.exoplayer2.drm.DefaultDrmSessionManager<com.google.android.exoplayer2.drm.FrameworkMediaCrypto> drmSessionManager) {
        // Only the track selector is used; ExoPlayer's factory uses every argument.
        return new SimpleExoPlayer(trackSelector);
    }
}
