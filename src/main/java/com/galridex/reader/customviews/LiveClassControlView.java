/*
 * Runs a player control overlay. It listens to the Player for state, timeline and seek events,
 * mirrors them in the play/pause icon, position text and seek bar, and forwards button taps to a
 * ControlListener supplied by the host screen. Two runnables posted on this view drive the timing:
 * hideAction hides the bar SHOW_TIMEOUT_MS after the last interaction while playing, and
 * updateProgressAction reposts itself every second while the bar is visible, attached, resumed and
 * playing. show, hide, onPause, onResume and the attach and detach callbacks add or remove these
 * posts. Playback states are compared as raw ints, with 1 for idle and 4 for ended, as
 * togglePlayback treats them.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galridex.neeraj.reader.R;

import java.util.Locale;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackPreparer;

/**
 * The control bar over a LiveClassPlayerView: back and title at the top, play/pause in the middle,
 * position, seek bar and duration at the bottom with the chat, quality and orientation buttons.
 * It hides itself a few seconds after the last touch while the player plays.
 */
public class LiveClassControlView extends FrameLayout {

    /**
     * What the buttons ask of the screen.
     */
    public interface ControlListener {
        void onBackClicked();

        void toggleOrientation();

        void showQualityDialog();

        void updateChatVisibility(boolean status);

        /**
         * Returns true when the screen used the back key itself (closing an open input).
         */
        boolean handleBackPress();
    }

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }

    /**
     * Compared against the timeline's getDurationMs in updateProgress; a duration equal to it
     * hides the seek bar and the duration text.
     */
    private static final long TIME_UNSET = -9223372036854775807L;
    private static final int SHOW_TIMEOUT_MS = 5000;
    private static final int PROGRESS_INTERVAL_MS = 1000;

    private final TextView titleView;
    private final ImageView playPauseButton;
    private final TextView positionView;
    private final TextView durationView;
    private final SeekBar seekBar;
    private final ImageView chatButton;
    private final ImageView qualityButton;

    private Player player;
    private PlaybackPreparer playbackPreparer;
    private ControlListener controlListener;
    private VisibilityListener visibilityListener;

    private Timeline timeline;
    /**
     * Last state reported by the player. It stays 1 (idle) until a state change arrives and is
     * reset to 1 by setPlayer and onPlayerError, so isPlaying reads false then.
     */
    private int playbackState = 1;
    /**
     * chatEnabled is the chat state the screen last set or the chat button last toggled; liveChat
     * gates the chat button entirely.
     */
    private boolean chatEnabled;
    private boolean liveChat;
    private boolean portrait = true;
    /**
     * True while the user holds the seek bar thumb; updateProgress then leaves the thumb and the
     * position text alone so the player's position does not fight the drag.
     */
    private boolean dragging;
    /**
     * Cleared by onPause; while it is false, updateProgress refreshes once but does not repost
     * itself.
     */
    private boolean resumed = true;

    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Follows the player's state for the play button and the duration.
     */
    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onSeekProcessed() {
            updateProgress();
        }

        @Override
        public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onTimelineChanged(Timeline newTimeline, Object manifest, int reason) {
            timeline = newTimeline;
            updateProgress();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            // Stored before the updates because isPlaying, which both of them use, reads this
            // field.
            playbackState = state;
            updatePlayPauseButton();
            updateProgress();
            if (!isPlaying()) {
                // Paused, ended or failed: the controls stay until the user acts.
                removeCallbacks(hideAction);
                show();
            } else if (isVisible()) {
                hideAfterTimeout();
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            updateProgress();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Forcing state 1 makes the button show play and routes the next press through the
            // preparer in togglePlayback.
            playbackState = 1;
            updatePlayPauseButton();
            show();
        }
    };

    public LiveClassControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.live_class_control_view, this, true);

        titleView = findViewById(R.id.control_title);
        playPauseButton = findViewById(R.id.control_play_pause);
        positionView = findViewById(R.id.control_position);
        durationView = findViewById(R.id.control_duration);
        seekBar = findViewById(R.id.control_seek_bar);
        chatButton = findViewById(R.id.control_chat);
        qualityButton = findViewById(R.id.control_quality);
        ImageView backButton = findViewById(R.id.control_back);
        ImageView fullscreenButton = findViewById(R.id.control_fullscreen);

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlListener != null) {
                    controlListener.onBackClicked();
                }
            }
        });
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlListener != null) {
                    controlListener.toggleOrientation();
                }
            }
        });
        qualityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlListener != null) {
                    controlListener.showQualityDialog();
                }
            }
        });
        chatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing unless the class has live chat. The listener gets the new state
                // before the field flips, and then the icon follows it.
                if (controlListener != null && liveChat) {
                    controlListener.updateChatVisibility(!chatEnabled);
                    chatEnabled = !chatEnabled;
                    updateChatButton();
                }
            }
        });
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarting the timer after a tap keeps the bar up for five seconds from the last
                // interaction.
                togglePlayback();
                hideAfterTimeout();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    // While dragging, only the text follows the thumb; the player seeks once, on
                    // release.
                    positionView.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
                // There is no auto-hide while the thumb is held.
                removeCallbacks(hideAction);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                if (player != null) {
                    // Progress is in milliseconds, because updateProgress sets the bar's max to
                    // the duration in ms.
                    player.seekTo(player.getCurrentWindowIndex(), bar.getProgress());
                }
                hideAfterTimeout();
            }
        });

        updateChatButton();
        updatePlayPauseButton();
    }

    public void setPlayer(Player player) {
        // Setting the same player again does nothing, so its listener is not added twice.
        if (this.player == player) {
            return;
        }
        this.player = player;
        // The old timeline belongs to the previous player, so it is cleared until
        // onTimelineChanged reports one; meanwhile updateProgress shows no seek bar.
        timeline = null;
        playbackState = 1;
        if (player != null) {
            player.addListener(playerListener);
        }
        updatePlayPauseButton();
        updateProgress();
    }

    public void setPlaybackPreparer(PlaybackPreparer preparer) {
        this.playbackPreparer = preparer;
    }

    public void setControlListener(ControlListener listener) {
        this.controlListener = listener;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    /**
     * The title shown at the top, the orientation the screen is in, and the chat state; the chat
     * button is shown only in landscape for a class with live chat, where the chat list is not
     * beside the video.
     */
    public void setup(String title, boolean portrait, boolean chatEnabled, boolean liveChat) {
        titleView.setText(title);
        updateChatLayout(portrait, chatEnabled, liveChat);
    }

    public void updateChatLayout(boolean portrait, boolean chatEnabled, boolean liveChat) {
        this.portrait = portrait;
        this.chatEnabled = chatEnabled;
        this.liveChat = liveChat;
        updateChatButton();
    }

    public void setQualityEnabled(boolean enabled) {
        qualityButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        if (!isVisible()) {
            setVisibility(VISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(VISIBLE);
            }
        }
        // Refreshing here also restarts the per-second updates that hide stopped.
        updateProgress();
        // Paused controls get no timeout; only a playing player hides them again.
        if (isPlaying()) {
            hideAfterTimeout();
        }
    }

    public void hide() {
        if (isVisible()) {
            // Both timers are dropped so nothing runs while the bar is gone; show starts them
            // again.
            setVisibility(GONE);
            removeCallbacks(hideAction);
            removeCallbacks(updateProgressAction);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(GONE);
            }
        }
    }

    /**
     * The screen is in front again: the position updates start again.
     */
    public void onResume() {
        resumed = true;
        updateProgress();
    }

    /**
     * The screen went to the background: the position updates stop.
     */
    public void onPause() {
        resumed = false;
        removeCallbacks(updateProgressAction);
    }

    /**
     * Play/pause and seek keys from a remote or keyboard; returns whether the key was used.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (player == null) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                break;
            default:
                return false;
        }
        // Each accepted media key is consumed, but it acts only on the first down event, so
        // auto-repeat and key-up do nothing.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                togglePlayback();
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                player.setPlayWhenReady(true);
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                player.setPlayWhenReady(false);
            } else {
                // Fast forward jumps 15 s and rewind 5 s back, clamped at 0: from a position of
                // 3000 ms, rewind seeks to 0.
                long step = keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ? 15000 : -5000;
                player.seekTo(player.getCurrentWindowIndex(), Math.max(0, player.getContentPosition() + step));
            }
        }
        return true;
    }

    public boolean handleBackPress() {
        return controlListener != null && controlListener.handleBackPress();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching removed both timers, so they are started again here when their conditions
        // hold.
        if (isVisible() && isPlaying()) {
            hideAfterTimeout();
        }
        updateProgress();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(hideAction);
        removeCallbacks(updateProgressAction);
    }

    private boolean isPlaying() {
        // Playing means the player wants to play and is neither ended (4) nor idle (1); buffering
        // still counts, so the pause icon stays during a stall.
        return player != null && player.getPlayWhenReady() && playbackState != 4 && playbackState != 1;
    }

    /**
     * An idle player (never prepared, or stopped by an error) is prepared again through the
     * preparer; an ended one starts from the beginning.
     */
    private void togglePlayback() {
        if (player == null) {
            return;
        }
        if (playbackState == 1) {
            if (playbackPreparer != null) {
                playbackPreparer.preparePlayback();
            }
            player.setPlayWhenReady(true);
        } else if (playbackState == 4) {
            player.seekTo(player.getCurrentWindowIndex(), 0);
            player.setPlayWhenReady(true);
        } else {
            // Buffering or ready: a plain play/pause toggle.
            player.setPlayWhenReady(!player.getPlayWhenReady());
        }
    }

    private void hideAfterTimeout() {
        // Removing first keeps at most one pending hide, so each call restarts the full five
        // seconds.
        removeCallbacks(hideAction);
        postDelayed(hideAction, SHOW_TIMEOUT_MS);
    }

    private void updatePlayPauseButton() {
        playPauseButton.setImageResource(isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    private void updateChatButton() {
        // The icon tracks chatEnabled even while the button is hidden, so it is already right when
        // the button appears.
        chatButton.setVisibility(!portrait && liveChat ? VISIBLE : GONE);
        chatButton.setImageResource(chatEnabled ? R.drawable.ic_chat_white : R.drawable.ic_chat_off);
    }

    /**
     * A live stream (no known duration) shows no seek bar.
     */
    private void updateProgress() {
        // Any pending update is removed first, so calls from many events never stack several
        // one-second loops.
        removeCallbacks(updateProgressAction);
        if (player == null) {
            positionView.setText(formatTime(0));
            durationView.setText("");
            seekBar.setVisibility(INVISIBLE);
            return;
        }
        long duration = TIME_UNSET;
        // The window index is checked against the window count because the timeline may be empty
        // or belong to other content; the duration then stays unset.
        if (timeline != null && player.getCurrentWindowIndex() < timeline.getWindowCount()) {
            duration = timeline.getDurationMs(player.getCurrentWindowIndex());
        }
        long position = player.getContentPosition();
        if (duration == TIME_UNSET) {
            seekBar.setVisibility(INVISIBLE);
            durationView.setText("");
        } else {
            seekBar.setVisibility(VISIBLE);
            // Max and progress are both milliseconds cast to int.
            seekBar.setMax((int) duration);
            durationView.setText(formatTime(duration));
            if (!dragging) {
                seekBar.setProgress((int) position);
            }
        }
        if (!dragging) {
            positionView.setText(formatTime(position));
        }
        // The loop continues only while all four conditions hold; when playback pauses,
        // onPlayerStateChanged calls this again and it stops reposting.
        if (resumed && isVisible() && isAttachedToWindow() && isPlaying()) {
            postDelayed(updateProgressAction, PROGRESS_INTERVAL_MS);
        }
    }

    private static String formatTime(long ms) {
        // Negative input shows 00:00; 3,725,000 ms is 3725 s and gives 1:02:05, while 65,000 ms
        // gives 01:05.
        long totalSeconds = Math.max(0, ms) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
