package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2.10's PlaybackParameters: playback speed and pitch (1 = normal). */
public final class PlaybackParameters {

    public final float speed;
    public final float pitch;

    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
