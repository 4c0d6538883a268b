package com.google.android.exoplayer2.offline;

/** Stand-in for ExoPlayer 2.10's StreamKey: picks one stream (period, group, track) out of a manifest. */
public final class StreamKey {

    public final int periodIndex;
    public final int groupIndex;
    public final int trackIndex;

    public StreamKey(int periodIndex, int groupIndex, int trackIndex) {
        this.periodIndex = periodIndex;
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
    }
}
