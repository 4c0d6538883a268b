package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.10's Player$EventListener$-CC (the desugared default methods of Player.EventListener):
 * a listener that does not care about an event passes it here, and the default does nothing with it.
 */
public final class PlayerEventListenerDefaults {

    private PlayerEventListenerDefaults() {
    }

    public static void onLoadingChanged(Player.EventListener listener, boolean isLoading) {
    }

    public static void onPlaybackParametersChanged(Player.EventListener listener, PlaybackParameters playbackParameters) {
    }

    public static void onRepeatModeChanged(Player.EventListener listener, int repeatMode) {
    }

    public static void onSeekProcessed(Player.EventListener listener) {
    }

    public static void onShuffleModeEnabledChanged(Player.EventListener listener, boolean shuffleModeEnabled) {
    }

    public static void onTimelineChanged(Player.EventListener listener, Timeline timeline, Object manifest, int reason) {
    }
}
