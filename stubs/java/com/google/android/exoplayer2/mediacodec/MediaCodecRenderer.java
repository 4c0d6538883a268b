package com.google.android.exoplayer2.mediacodec;

/** Stand-in for ExoPlayer 2.10's MediaCodecRenderer: holds the error it reports when no decoder can be made. */
public abstract class MediaCodecRenderer {

    private MediaCodecRenderer() {
    }

    /** Stand-in for MediaCodecRenderer.DecoderInitializationException. */
    public static class DecoderInitializationException extends Exception {

        /** The sample MIME type that needed a decoder */
        public final String mimeType;
        public final boolean secureDecoderRequired;
        /** The decoder that failed, or null when none was found */
        public final String decoderName;

        public DecoderInitializationException(String message, Throwable cause, String mimeType, boolean secureDecoderRequired,
                   String decoderName) {
            super(message, cause);
            this.mimeType = mimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.decoderName = decoderName;
        }
    }
}
