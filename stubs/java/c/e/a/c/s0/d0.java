package c.e.a.c.s0;

import java.io.IOException;

/** Stand-in for ExoPlayer 2.10's MediaSource. */
public interface d0 {

    /**
     * Loads what the player needs to know of the media (its manifest, or the head of its file) and gives its
     * windows. Blocking: the player calls it on a background thread.
     */
    c.e.a.c.j0 prepareSource() throws IOException;
}
