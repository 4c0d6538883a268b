package c.e.a.c;

/** Stand-in for ExoPlayer 2.10's PlaybackParameters: playback speed and pitch (1 = normal). */
public final class x {

    public final float speed;
    public final float pitch;

    public x(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
