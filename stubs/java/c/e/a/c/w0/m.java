package c.e.a.c.w0;

import android.util.Log;

import c.e.a.c.a0;
import c.e.a.c.j0;
import c.e.a.c.j_2;
import c.e.a.c.s0.q0;
import c.e.a.c.u0.e_2;
import c.e.a.c.u0.i_2;
import c.e.a.c.x;

/** Stand-in for ExoPlayer 2.10's EventLogger: logs the player's events (tag EventLogger). */
public class m implements a0.a_2 {

    private static final String TAG = "EventLogger";
    private static final String[] STATES = {"?", "IDLE", "BUFFERING", "READY", "ENDED"};

    private final e_2 trackSelector;

    public m(e_2 trackSelector) {
        this.trackSelector = trackSelector;
    }

    @Override
    public void T() {
        Log.d(TAG, "seekProcessed");
    }

    @Override
    public void H(q0 trackGroups, i_2 trackSelections) {
        e_2.a_2 info = trackSelector != null ? trackSelector.g() : null;
        StringBuilder tracks = new StringBuilder();
        for (int i = 0; i < trackGroups.length; i++) {
            tracks.append(i == 0 ? "" : ", ").append(trackGroups.getMimeType(i));
        }
        Log.d(TAG, "tracks [" + tracks + "]" + (info == null ? ""
                : " video support " + info.j(2) + ", audio support " + info.j(1)));
    }

    @Override
    public void k(boolean isLoading) {
        Log.d(TAG, "loading [" + isLoading + "]");
    }

    @Override
    public void c0(j0 timeline, Object manifest, int reason) {
        Log.d(TAG, "timeline [windows=" + timeline.getWindowCount() + ", reason=" + reason + "]");
    }

    @Override
    public void f(x playbackParameters) {
        Log.d(TAG, "playbackParameters [speed=" + playbackParameters.speed + ", pitch=" + playbackParameters.pitch + "]");
    }

    @Override
    public void m(int repeatMode) {
        Log.d(TAG, "repeatMode [" + repeatMode + "]");
    }

    @Override
    public void y(boolean shuffleModeEnabled) {
        Log.d(TAG, "shuffleModeEnabled [" + shuffleModeEnabled + "]");
    }

    @Override
    public void a0(boolean playWhenReady, int playbackState) {
        String state = playbackState >= 1 && playbackState <= 4 ? STATES[playbackState] : STATES[0];
        Log.d(TAG, "state [" + playWhenReady + ", " + state + "]");
    }

    @Override
    public void J(int reason) {
        Log.d(TAG, "positionDiscontinuity [" + (reason == 1 ? "SEEK" : "PERIOD_TRANSITION") + "]");
    }

    @Override
    public void S(j_2 error) {
        Log.e(TAG, "playerFailed", error);
    }
}
