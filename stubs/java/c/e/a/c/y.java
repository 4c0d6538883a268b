package c.e.a.c;

/** Stand-in for ExoPlayer 2.10's PlaybackPreparer: the player view asks it to prepare playback again. */
public interface y {

    /** preparePlayback */
    void w();
}
