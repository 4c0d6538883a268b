package com.google.android.exoplayer2;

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
public class SimpleExoPlayer implements Player {

    private static final long TIME_UNSET = -9223372036854775807L;

    private final Handler handler;
    private final com.google.android.exoplayer2.trackselection.MappingTrackSelector trackSelector;
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private PlaybackParameters playbackParameters = new PlaybackParameters(1f, 1f);

    private Timeline timeline;
    private int state = 1;
    private boolean playWhenReady;
    private ExoPlaybackException playbackError;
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

    SimpleExoPlayer(com.google.android.exoplayer2.trackselection.MappingTrackSelector trackSelector) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        this.handler = new Handler(looper);
        this.trackSelector = trackSelector;
    }

    @Override
    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    /** An event logger gets the player's events as a listener does. */
    public void addAnalyticsListener(Player.EventListener analyticsListener) {
        // This takes a plain event listener and passes it the player's events, while ExoPlayer's
        // addAnalyticsListener takes an AnalyticsListener, which also gets event times.
        listeners.add(analyticsListener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        holdPosition();
        this.playWhenReady = playWhenReady;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        scheduleWindowEnd();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        if (timeline != null && (windowIndex < 0 || windowIndex >= timeline.getWindowCount())) {
            // ExoPlayer throws IllegalSeekPositionException, a subclass, where this stub throws a
            // plain IllegalStateException.
            throw new IllegalStateException("Illegal seek position: window " + windowIndex);
        }
        this.windowIndex = windowIndex;
        this.positionMs = positionMs == TIME_UNSET ? 0 : Math.max(0, positionMs);
        this.positionRealtime = SystemClock.elapsedRealtime();
        for (Player.EventListener listener : listeners) {
            listener.onPositionDiscontinuity(1);
        }
        if (state == 4) {
            // A seek from the ended state goes straight to ready, and onSeekProcessed fires at
            // once. ExoPlayer buffers first and reports the seek after its playback thread has
            // handled it.
            setState(3);
        }
        for (Player.EventListener listener : listeners) {
            listener.onSeekProcessed();
        }
        scheduleWindowEnd();
    }

    @Override
    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    @Override
    public long getContentPosition() {
        return currentPosition();
    }

    @Override
    public ExoPlaybackException getPlaybackError() {
        return playbackError;
    }

    /**
     * Loads the source and becomes ready at the current window and
     * position (the start, when resetPosition), or reports the error and goes idle.
     */
    public void prepare(final com.google.android.exoplayer2.source.MediaSource mediaSource, boolean resetPosition, boolean resetState) {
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
        for (Player.EventListener listener : listeners) {
            listener.onLoadingChanged(true);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Timeline loaded = null;
                ExoPlaybackException error = null;
                try {
                    loaded = mediaSource.prepareSource();
                } catch (IOException e) {
                    error = new ExoPlaybackException(0, e);
                } catch (RuntimeException e) {
                    error = new ExoPlaybackException(2, e);
                }
                final Timeline result = loaded;
                final ExoPlaybackException failure = error;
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
    public void release() {
        released = true;
        prepareCount++;
        handler.removeCallbacks(windowEnd);
        listeners.clear();
        state = 1;
    }

    private void onPrepared(int prepareId, Timeline loaded) {
        if (released || prepareId != prepareCount) {
            return;
        }
        timeline = loaded;
        if (windowIndex >= timeline.getWindowCount()) {
            windowIndex = 0;
            positionMs = 0;
        }
        for (Player.EventListener listener : listeners) {
            listener.onLoadingChanged(false);
        }
        for (Player.EventListener listener : listeners) {
            listener.onTimelineChanged(timeline, null, 0);
        }
        announceTracks();
        positionRealtime = SystemClock.elapsedRealtime();
        setState(3);
        scheduleWindowEnd();
    }

    private void onLoadError(int prepareId, ExoPlaybackException error) {
        if (released || prepareId != prepareCount) {
            return;
        }
        playbackError = error;
        for (Player.EventListener listener : listeners) {
            listener.onLoadingChanged(false);
        }
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(error);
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
            // A window of unknown duration never ends or moves on here, while ExoPlayer moves on
            // when the media runs out.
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
            for (Player.EventListener listener : listeners) {
                listener.onPositionDiscontinuity(0);
            }
            announceTracks();
            scheduleWindowEnd();
        } else {
            holdPosition();
            setState(4);
        }
    }

    private void announceTracks() {
        com.google.android.exoplayer2.source.TrackGroupArray trackGroups = new com.google.android.exoplayer2.source.TrackGroupArray(timeline.getTrackTypes(windowIndex));
        com.google.android.exoplayer2.trackselection.TrackSelectionArray selections = trackSelector.selectTracks(trackGroups);
        for (Player.EventListener listener : listeners) {
            listener.onTracksChanged(trackGroups, selections);
        }
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        holdPosition();
        state = newState;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, newState);
        }
    }

    public void setPlaybackParameters(PlaybackParameters parameters) {
        // Null is not swapped for the default parameters as in ExoPlayer, so a later position read
        // during playback throws.
        holdPosition();
        playbackParameters = parameters;
        for (Player.EventListener listener : listeners) {
            listener.onPlaybackParametersChanged(parameters);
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
