package com.google.android.exoplayer2;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2.10's DefaultRenderersFactory (extension renderer mode: 0 off, 1 on, 2 preferred). The
 * stand-in player renders nothing, so it makes no renderers from it.
 */
public class DefaultRenderersFactory {

    public DefaultRenderersFactory(Context context, int extensionRendererMode) {
    }
}
