package c.e.a.c.s0;

/** Stand-in for ExoPlayer 2.10's TrackGroupArray: the track groups of the playing window, by MIME type. */
public final class q0 {

    public final int length;
    private final String[] mimeTypes;

    public q0(String... mimeTypes) {
        this.mimeTypes = mimeTypes.clone();
        this.length = mimeTypes.length;
    }

    public String getMimeType(int index) {
        return mimeTypes[index];
    }
}
