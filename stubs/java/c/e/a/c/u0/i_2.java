package c.e.a.c.u0;

/** Stand-in for ExoPlayer 2.10's TrackSelectionArray: one selection per renderer (none, for the stand-in). */
public final class i_2 {

    public final int length;
    private final h_2[] trackSelections;

    public i_2(h_2... trackSelections) {
        this.trackSelections = trackSelections.clone();
        this.length = trackSelections.length;
    }

    public h_2 get(int index) {
        return trackSelections[index];
    }
}
