package com.google.android.exoplayer2.mediacodec;

/** Stand-in for ExoPlayer 2.10's MediaCodecUtil: holds the error of a failed decoder query. */
public final class MediaCodecUtil {

    private MediaCodecUtil() {
    }

    /** Stand-in for MediaCodecUtil.DecoderQueryException. */
    public static class DecoderQueryException extends Exception {

        public DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }
}
