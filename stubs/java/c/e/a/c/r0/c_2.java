package c.e.a.c.r0;

/** Stand-in for ExoPlayer 2.10's StreamKey: picks one stream (period, group, track) out of a manifest. */
public final class c_2 {

    public final int periodIndex;
    public final int groupIndex;
    public final int trackIndex;

    public c_2(int periodIndex, int groupIndex, int trackIndex) {
        this.periodIndex = periodIndex;
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
    }
}
