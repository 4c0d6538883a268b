/*
 * Logs one MIME type per track group and the selector's support for video (2) and audio (1) only,
 * where ExoPlayer's EventLogger logs each renderer's tracks and formats.
 */
package com.google.android.exoplayer2.util;

import android.util.Log;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.PlaybackParameters;

/** Stand-in for ExoPlayer 2.10's EventLogger: logs the player's events (tag EventLogger). */
public class EventLogger implements Player.EventListener {

    private static final String TAG = "EventLogger";
    private static final String[] STATES = {"?", "IDLE", "BUFFERING", "READY", "ENDED"};

    private final MappingTrackSelector trackSelector;

    public EventLogger(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    @Override
    public void onSeekProcessed() {
        Log.d(TAG, "seekProcessed");
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        MappingTrackSelector.MappedTrackInfo info = trackSelector != null ? trackSelector.getCurrentMappedTrackInfo() : null;
        StringBuilder tracks = new StringBuilder();
        for (int i = 0; i < trackGroups.length; i++) {
            tracks.append(i == 0 ? "" : ", ").append(trackGroups.getMimeType(i));
        }
        Log.d(TAG, "tracks [" + tracks + "]" + (info == null ? ""
                : " video support " + info.getTypeSupport(2) + ", audio support " + info.getTypeSupport(1)));
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d(TAG, "loading [" + isLoading + "]");
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        Log.d(TAG, "timeline [windows=" + timeline.getWindowCount() + ", reason=" + reason + "]");
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d(TAG, "playbackParameters [speed=" + playbackParameters.speed + ", pitch=" + playbackParameters.pitch + "]");
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Log.d(TAG, "repeatMode [" + repeatMode + "]");
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Log.d(TAG, "shuffleModeEnabled [" + shuffleModeEnabled + "]");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        String state = playbackState >= 1 && playbackState <= 4 ? STATES[playbackState] : STATES[0];
        Log.d(TAG, "state [" + playWhenReady + ", " + state + "]");
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // Every reason other than 1 (seek) is logged as PERIOD_TRANSITION here, where ExoPlayer's
        // EventLogger names each reason.
        Log.d(TAG, "positionDiscontinuity [" + (reason == 1 ? "SEEK" : "PERIOD_TRANSITION") + "]");
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.e(TAG, "playerFailed", error);
    }
}
