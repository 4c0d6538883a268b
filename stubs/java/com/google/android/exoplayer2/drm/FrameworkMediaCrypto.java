package com.google.android.exoplayer2.drm;

/**
 * Stand-in for ExoPlayer 2.10's FrameworkMediaCrypto: the crypto type of DRM sessions opened through the
 * framework's MediaDrm. It names the type only; the stand-in player decrypts nothing.
 */
public final class FrameworkMediaCrypto {

    private FrameworkMediaCrypto() {
    }
}
