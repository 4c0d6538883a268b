package c.e.a.c;

/**
 * Stand-in for ExoPlayer 2.10's com.google.android.exoplayer2.Player, under the obfuscated names the app uses.
 * Playback states: 1 idle, 2 buffering, 3 ready, 4 ended.
 */
public interface a0 {

    /** addListener */
    void D(a_2 listener);

    /** setPlayWhenReady */
    void j(boolean playWhenReady);

    /** getPlayWhenReady */
    boolean y();

    /** seekTo(windowIndex, positionMs) */
    void w(int windowIndex, long positionMs);

    /** getCurrentWindowIndex */
    int i();

    /** getContentPosition, in milliseconds */
    long H();

    /** getPlaybackError: the error that stopped playback, or null */
    j_2 f();

    /** release */
    void v0();

    /** Stand-in for Player.EventListener; the default (empty) bodies are in z. */
    interface a_2 {

        /** onSeekProcessed */
        void T();

        /** onTracksChanged */
        void H(c.e.a.c.s0.q0 trackGroups, c.e.a.c.u0.i_2 trackSelections);

        /** onLoadingChanged */
        void k(boolean isLoading);

        /** onTimelineChanged; reason 0 = prepared */
        void c0(j0 timeline, Object manifest, int reason);

        /** onPlaybackParametersChanged */
        void f(x playbackParameters);

        /** onRepeatModeChanged */
        void m(int repeatMode);

        /** onShuffleModeEnabledChanged */
        void y(boolean shuffleModeEnabled);

        /** onPlayerStateChanged */
        void a0(boolean playWhenReady, int playbackState);

        /** onPositionDiscontinuity; reason 0 = period transition, 1 = seek */
        void J(int reason);

        /** onPlayerError */
        void S(j_2 error);
    }
}
