package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer 2.10's RandomTrackSelection: holds its factory. */
public final class RandomTrackSelection {

    private RandomTrackSelection() {
    }

    /** Stand-in for RandomTrackSelection.Factory: picks a random track. */
    public static final class Factory implements TrackSelection.Factory {
    }
}
