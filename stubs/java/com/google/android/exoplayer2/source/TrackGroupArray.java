package com.google.android.exoplayer2.source;

/** Stand-in for ExoPlayer 2.10's TrackGroupArray: the track groups of the playing window, by MIME type. */
public final class TrackGroupArray {

    public final int length;
    private final String[] mimeTypes;

    public TrackGroupArray(String... mimeTypes) {
        this.mimeTypes = mimeTypes.clone();
        this.length = mimeTypes.length;
    }

    public String getMimeType(int index) {
        return mimeTypes[index];
    }
}
