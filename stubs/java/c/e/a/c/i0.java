package c.e.a.c;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 2.10's SimpleExoPlayer. It decodes and shows nothing. Preparing loads the media source
 * (its manifest or the head of its file, on a background thread) for its windows, their durations and track
 * types, or fails with a source error. Once ready, the position moves with the clock
 * (SystemClock.elapsedRealtime, times the speed) while playWhenReady holds; at the end of a window with a known
 * duration the next window follows, or the player ends. Events go to the listeners on the looper the player was
 * made on.
 */
public class i0 implements a0 {

    private static final long TIME_UNSET = -9223372036854775807L;

    private final Handler handler;
    private final c.e.a.c.u0.e_2 trackSelector;
    private final List<a0.a_2> listeners = new CopyOnWriteArrayList<>();
    private x playbackParameters = new x(1f, 1f);

    private j0 timeline;
    private int state = 1;
    private boolean playWhenReady;
    private j_2 playbackError;
    private int windowIndex;
    /** The position at positionRealtime; it moves on from there while the clock runs. */
    private long positionMs;
    private long positionRealtime;
    private int prepareCount;
    private boolean released;

    private final Runnable windowEnd = new Runnable() {
        @Override
        public void run() {
            onWindowEnd();
        }
    };

    i0(c.e.a.c.u0.e_2 trackSelector) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        this.handler = new Handler(looper);
        this.trackSelector = trackSelector;
    }

    @Override
    public void D(a0.a_2 listener) {
        listeners.add(listener);
    }

    /** addAnalyticsListener: an event logger gets the player's events as a listener does. */
    public void o0(a0.a_2 analyticsListener) {
        listeners.add(analyticsListener);
    }

    @Override
    public void j(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        holdPosition();
        this.playWhenReady = playWhenReady;
        for (a0.a_2 listener : listeners) {
            listener.a0(playWhenReady, state);
        }
        scheduleWindowEnd();
    }

    @Override
    public boolean y() {
        return playWhenReady;
    }

    @Override
    public void w(int windowIndex, long positionMs) {
        if (timeline != null && (windowIndex < 0 || windowIndex >= timeline.getWindowCount())) {
            throw new IllegalStateException("Illegal seek position: window " + windowIndex);
        }
        this.windowIndex = windowIndex;
        this.positionMs = positionMs == TIME_UNSET ? 0 : Math.max(0, positionMs);
        this.positionRealtime = SystemClock.elapsedRealtime();
        for (a0.a_2 listener : listeners) {
            listener.J(1);
        }
        if (state == 4) {
            setState(3);
        }
        for (a0.a_2 listener : listeners) {
            listener.T();
        }
        scheduleWindowEnd();
    }

    @Override
    public int i() {
        return windowIndex;
    }

    @Override
    public long H() {
        return currentPosition();
    }

    @Override
    public j_2 f() {
        return playbackError;
    }

    /**
     * prepare(mediaSource, resetPosition, resetState): loads the source and becomes ready at the current window and
     * position (the start, when resetPosition), or reports the error and goes idle.
     */
    public void u0(final c.e.a.c.s0.d0 mediaSource, boolean resetPosition, boolean resetState) {
        final int prepareId = ++prepareCount;
        handler.removeCallbacks(windowEnd);
        playbackError = null;
        if (resetPosition) {
            windowIndex = 0;
            positionMs = 0;
        }
        if (resetState) {
            timeline = null;
        }
        positionRealtime = SystemClock.elapsedRealtime();
        setState(2);
        for (a0.a_2 listener : listeners) {
            listener.k(true);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                j0 loaded = null;
                j_2 error = null;
                try {
                    loaded = mediaSource.prepareSource();
                } catch (IOException e) {
                    error = new j_2(0, e);
                } catch (RuntimeException e) {
                    error = new j_2(2, e);
                }
                final j0 result = loaded;
                final j_2 failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            onLoadError(prepareId, failure);
                        } else {
                            onPrepared(prepareId, result);
                        }
                    }
                });
            }
        }, "ExoPlayer:Loader").start();
    }

    @Override
    public void v0() {
        released = true;
        prepareCount++;
        handler.removeCallbacks(windowEnd);
        listeners.clear();
        state = 1;
    }

    private void onPrepared(int prepareId, j0 loaded) {
        if (released || prepareId != prepareCount) {
            return;
        }
        timeline = loaded;
        if (windowIndex >= timeline.getWindowCount()) {
            windowIndex = 0;
            positionMs = 0;
        }
        for (a0.a_2 listener : listeners) {
            listener.k(false);
        }
        for (a0.a_2 listener : listeners) {
            listener.c0(timeline, null, 0);
        }
        announceTracks();
        positionRealtime = SystemClock.elapsedRealtime();
        setState(3);
        scheduleWindowEnd();
    }

    private void onLoadError(int prepareId, j_2 error) {
        if (released || prepareId != prepareCount) {
            return;
        }
        playbackError = error;
        for (a0.a_2 listener : listeners) {
            listener.k(false);
        }
        for (a0.a_2 listener : listeners) {
            listener.S(error);
        }
        // A listener may have prepared again on the error; that preparation owns the state now.
        if (!released && prepareId == prepareCount) {
            setState(1);
        }
    }

    private void onWindowEnd() {
        if (released || state != 3 || !playWhenReady) {
            return;
        }
        long duration = currentDuration();
        if (duration == TIME_UNSET) {
            return;
        }
        if (currentPosition() < duration) {
            scheduleWindowEnd();
            return;
        }
        if (windowIndex + 1 < timeline.getWindowCount()) {
            windowIndex++;
            positionMs = 0;
            positionRealtime = SystemClock.elapsedRealtime();
            for (a0.a_2 listener : listeners) {
                listener.J(0);
            }
            announceTracks();
            scheduleWindowEnd();
        } else {
            holdPosition();
            setState(4);
        }
    }

    private void announceTracks() {
        c.e.a.c.s0.q0 trackGroups = new c.e.a.c.s0.q0(timeline.getTrackTypes(windowIndex));
        c.e.a.c.u0.i_2 selections = trackSelector.selectTracks(trackGroups);
        for (a0.a_2 listener : listeners) {
            listener.H(trackGroups, selections);
        }
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        holdPosition();
        state = newState;
        for (a0.a_2 listener : listeners) {
            listener.a0(playWhenReady, newState);
        }
    }

    public void setPlaybackParameters(x parameters) {
        holdPosition();
        playbackParameters = parameters;
        for (a0.a_2 listener : listeners) {
            listener.f(parameters);
        }
        scheduleWindowEnd();
    }

    private void holdPosition() {
        positionMs = currentPosition();
        positionRealtime = SystemClock.elapsedRealtime();
    }

    private long currentPosition() {
        long position = positionMs;
        if (state == 3 && playWhenReady) {
            position += (long) ((SystemClock.elapsedRealtime() - positionRealtime) * playbackParameters.speed);
        }
        long duration = currentDuration();
        return duration == TIME_UNSET ? position : Math.min(position, duration);
    }

    private long currentDuration() {
        return timeline == null ? TIME_UNSET : timeline.getDurationMs(windowIndex);
    }

    private void scheduleWindowEnd() {
        handler.removeCallbacks(windowEnd);
        long duration = currentDuration();
        if (state == 3 && playWhenReady && duration != TIME_UNSET) {
            long remaining = (long) ((duration - currentPosition()) / playbackParameters.speed);
            handler.postDelayed(windowEnd, Math.max(0, remaining));
        }
    }
}
