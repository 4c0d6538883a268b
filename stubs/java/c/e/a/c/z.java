package c.e.a.c;

/**
 * Stand-in for ExoPlayer 2.10's Player$EventListener$-CC (the desugared default methods of Player.EventListener):
 * a listener that does not care about an event passes it here, and the default does nothing with it.
 */
public final class z {

    private z() {
    }

    /** onLoadingChanged default */
    public static void a(a0.a_2 listener, boolean isLoading) {
    }

    /** onPlaybackParametersChanged default */
    public static void b(a0.a_2 listener, x playbackParameters) {
    }

    /** onRepeatModeChanged default */
    public static void d(a0.a_2 listener, int repeatMode) {
    }

    /** onSeekProcessed default */
    public static void e(a0.a_2 listener) {
    }

    /** onShuffleModeEnabledChanged default */
    public static void f(a0.a_2 listener, boolean shuffleModeEnabled) {
    }

    /** onTimelineChanged default */
    public static void g(a0.a_2 listener, j0 timeline, Object manifest, int reason) {
    }
}
