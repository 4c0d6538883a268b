package c.e.a.c.p0;

/** Stand-in for ExoPlayer 2.10's MediaCodecUtil: holds the error of a failed decoder query. */
public final class d_2 {

    private d_2() {
    }

    /** Stand-in for MediaCodecUtil.DecoderQueryException. */
    public static class c_2 extends Exception {

        public c_2(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }
}
