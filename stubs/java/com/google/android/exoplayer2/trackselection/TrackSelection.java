package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer 2.10's TrackSelection: the tracks chosen from a track group for a renderer. */
public interface TrackSelection {

    /**
     * Stand-in for TrackSelection.Factory: how a track selector picks tracks within a group. The stand-in player
     * renders nothing, so its track selector makes no selections with it.
     */
    interface Factory {
    }
}
