package c.e.a.c.p0;

/** Stand-in for ExoPlayer 2.10's MediaCodecRenderer: holds the error it reports when no decoder can be made. */
public abstract class b_2 {

    private b_2() {
    }

    /** Stand-in for MediaCodecRenderer.DecoderInitializationException. */
    public static class a_2 extends Exception {

        /** mimeType: the sample MIME type that needed a decoder */
        public final String n;
        /** secureDecoderRequired */
        public final boolean o;
        /** decoderName: the decoder that failed, or null when none was found */
        public final String p;

        public a_2(String message, Throwable cause, String mimeType, boolean secureDecoderRequired,
                   String decoderName) {
            super(message, cause);
            this.n = mimeType;
            this.o = secureDecoderRequired;
            this.p = decoderName;
        }
    }
}
