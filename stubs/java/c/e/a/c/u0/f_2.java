package c.e.a.c.u0;

/** Stand-in for ExoPlayer 2.10's RandomTrackSelection: holds its factory. */
public final class f_2 {

    private f_2() {
    }

    /** Stand-in for RandomTrackSelection.Factory: picks a random track. */
    public static final class a_2 implements h_2.a_2 {
    }
}
