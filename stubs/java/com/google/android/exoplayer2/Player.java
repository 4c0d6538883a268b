package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.10's com.google.android.exoplayer2.Player.
 * Playback states: 1 idle, 2 buffering, 3 ready, 4 ended.
 */
public interface Player {

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(int windowIndex, long positionMs);

    int getCurrentWindowIndex();

    /** In milliseconds. */
    long getContentPosition();

    /** The error that stopped playback, or null. */
    ExoPlaybackException getPlaybackError();

    void release();

    /** Stand-in for Player.EventListener; a listener that does not care about an event leaves its empty default. */
    interface EventListener {

        default void onSeekProcessed() {
        }

        void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections);

        default void onLoadingChanged(boolean isLoading) {
        }

        /** Reason 0 = prepared. */
        default void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        default void onRepeatModeChanged(int repeatMode) {
        }

        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        /** Reason 0 = period transition, 1 = seek. */
        void onPositionDiscontinuity(int reason);

        void onPlayerError(ExoPlaybackException error);
    }
}
