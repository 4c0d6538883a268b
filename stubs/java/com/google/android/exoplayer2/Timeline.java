package com.google.android.exoplayer2;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2.10's Timeline: the windows a media source plays one after another, each with its
 * duration in milliseconds (-9223372036854775807, C.TIME_UNSET, when unknown or live) and the MIME types of the
 * tracks found in it.
 */
public final class Timeline {

    private final List<Long> durationsMs = new ArrayList<>();
    private final List<String[]> trackTypes = new ArrayList<>();

    /** One window. */
    public Timeline(long durationMs, String... trackMimeTypes) {
        durationsMs.add(durationMs);
        trackTypes.add(trackMimeTypes);
    }

    /** The windows of several timelines, in order. */
    public Timeline(List<Timeline> parts) {
        for (Timeline part : parts) {
            durationsMs.addAll(part.durationsMs);
            trackTypes.addAll(part.trackTypes);
        }
    }

    public int getWindowCount() {
        return durationsMs.size();
    }

    public long getDurationMs(int windowIndex) {
        return durationsMs.get(windowIndex);
    }

    public String[] getTrackTypes(int windowIndex) {
        return trackTypes.get(windowIndex).clone();
    }
}
