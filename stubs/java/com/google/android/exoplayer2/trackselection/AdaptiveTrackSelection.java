package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer 2.10's AdaptiveTrackSelection: holds its factory. */
public final class AdaptiveTrackSelection {

    private AdaptiveTrackSelection() {
    }

    /** Stand-in for AdaptiveTrackSelection.Factory: picks the track that fits the bandwidth. */
    public static final class Factory implements TrackSelection.Factory {
    }
}
