package com.google.android.exoplayer2.drm;

/** Stand-in for ExoPlayer 2.10's UnsupportedDrmException. Reason: 1 unsupported scheme, 2 instantiation error. */
public final class UnsupportedDrmException extends Exception {

    public final int reason;

    public UnsupportedDrmException(int reason) {
        this(reason, null);
    }

    public UnsupportedDrmException(int reason, Exception cause) {
        super(cause);
        this.reason = reason;
    }
}
