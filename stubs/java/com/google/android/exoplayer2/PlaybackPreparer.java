package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2.10's PlaybackPreparer: the player view asks it to prepare playback again. */
public interface PlaybackPreparer {

    void preparePlayback();
}
