package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer 2.10's TrackSelectionArray: one selection per renderer (none, for the stand-in). */
public final class TrackSelectionArray {

    public final int length;
    private final TrackSelection[] trackSelections;

    public TrackSelectionArray(TrackSelection... trackSelections) {
        this.trackSelections = trackSelections.clone();
        this.length = trackSelections.length;
    }

    public TrackSelection get(int index) {
        return trackSelections[index];
    }
}
