package com.google.android.exoplayer2.source;

import java.io.IOException;

/** Stand-in for ExoPlayer 2.10's MediaSource. */
public interface MediaSource {

    /**
     * Loads what the player needs to know of the media (its manifest, or the head of its file) and gives its
     * windows. Blocking: the player calls it on a background thread.
     */
    com.google.android.exoplayer2.Timeline prepareSource() throws IOException;
}
