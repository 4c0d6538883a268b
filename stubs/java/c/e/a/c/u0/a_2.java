package c.e.a.c.u0;

/** Stand-in for ExoPlayer 2.10's AdaptiveTrackSelection: holds its factory. */
public final class a_2 {

    private a_2() {
    }

    /** Stand-in for AdaptiveTrackSelection.Factory: picks the track that fits the bandwidth. */
    public static final class a_3 implements h_2.a_2 {
    }
}
