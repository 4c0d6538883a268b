/*
 * Assembles a player screen in code, stacking children in add order so later ones draw on top: the
 * spherical surface, the overlay frame that is also the ad view group, a centred buffering
 * spinner, a centred error text and a full-size LiveClassControlView. setPlayer attaches one
 * listener that drives the spinner and the error text, and hands the same player to the
 * controller, which tracks play state itself. Touches toggle the controller, key events go to it
 * first for back and media keys, and A, B, E and M forward screen lifecycle and chat setup to it.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.util.ErrorMessageProvider;

/**
 * Shows a player: the video surface, a buffering indicator, the error message of a failed
 * playback, a frame for overlays (ads), and a LiveClassControlView that a touch shows or hides.
 */
public class LiveClassPlayerView extends FrameLayout implements AdsLoader.AdViewProvider {

    private final com.google.android.exoplayer2.ui.spherical.SphericalSurfaceView surfaceView;
    private final FrameLayout overlayFrameLayout;
    private final ProgressBar bufferingView;
    private final TextView errorMessageView;
    private final LiveClassControlView controller;

    private Player player;
    /**
     * Null means errors are never shown as text, because showError needs a message from it.
     */
    private ErrorMessageProvider<? super ExoPlaybackException> errorMessageProvider;

    /**
     * Shows buffering and the error message of the player now set.
     */
    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onSeekProcessed() {
        }

        @Override
        public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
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
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // The spinner shows only while buffering (state 2) with playWhenReady set, so a paused
            // player that is buffering shows none.
            bufferingView.setVisibility(playbackState == 2 && playWhenReady ? VISIBLE : GONE);
            // Once the player is buffering or ready again, a shown error message is cleared.
            if (playbackState == 2 || playbackState == 3) {
                errorMessageView.setVisibility(GONE);
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            bufferingView.setVisibility(GONE);
            showError(error);
        }
    };

    public LiveClassPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);

        // A SurfaceView that can also take a 360-degree stereo mode.
        surfaceView = new com.google.android.exoplayer2.ui.spherical.SphericalSurfaceView(context);
        LayoutParams surfaceParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(surfaceView, surfaceParams);

        overlayFrameLayout = new FrameLayout(context);
        addView(overlayFrameLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        bufferingView = new ProgressBar(context);
        bufferingView.setVisibility(GONE);
        addView(bufferingView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        errorMessageView = new TextView(context);
        errorMessageView.setTextColor(Color.WHITE);
        errorMessageView.setGravity(Gravity.CENTER);
        errorMessageView.setVisibility(GONE);
        LayoutParams errorParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(errorMessageView, errorParams);

        // Added last, so the controls lie above the error text and the spinner.
        controller = new LiveClassControlView(context, null);
        addView(controller, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(Player player) {
        if (this.player == player) {
            return;
        }
        // The listener comes off the old player so that player no longer updates these views.
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        // Indicators from the previous player are cleared before the new one can report its own
        // state.
        errorMessageView.setVisibility(GONE);
        bufferingView.setVisibility(GONE);
        if (player != null) {
            player.addListener(playerListener);
            // A player that failed before it was set has its error shown at once, since that
            // failure happened before the listener was added.
            if (player.getPlaybackError() != null) {
                showError(player.getPlaybackError());
            }
        }
        controller.setPlayer(player);
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlaybackPreparer(PlaybackPreparer preparer) {
        controller.setPlaybackPreparer(preparer);
    }

    public void setErrorMessageProvider(ErrorMessageProvider<? super ExoPlaybackException> provider) {
        this.errorMessageProvider = provider;
    }

    public void setControllerVisibilityListener(LiveClassControlView.VisibilityListener listener) {
        controller.setVisibilityListener(listener);
    }

    public LiveClassControlView getController() {
        return controller;
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }

    public FrameLayout getOverlayFrameLayout() {
        return overlayFrameLayout;
    }

    @Override
    public ViewGroup getAdViewGroup() {
        return overlayFrameLayout;
    }

    /**
     * The screen went to the background.
     */
    public void A() {
        controller.onPause();
    }

    /**
     * The screen is in front again.
     */
    public void B() {
        controller.onResume();
    }

    /**
     * Sets up the controls: who handles the buttons, the title, whether the screen is in portrait,
     * and the chat state.
     */
    public void E(LiveClassControlView.ControlListener listener, String title, boolean portrait, boolean chatEnabled, boolean liveChat) {
        controller.setControlListener(listener);
        controller.setup(title, portrait, chatEnabled, liveChat);
    }

    /**
     * The chat state or the orientation changed.
     */
    public void M(boolean portrait, boolean chatEnabled, boolean liveChat) {
        controller.updateChatLayout(portrait, chatEnabled, liveChat);
    }

    /**
     * The back key goes first to the screen's own handling (closing an input); media keys control
     * playback; any other key shows the controls.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back is consumed only on key-up and only if the screen handled it; the down event
            // always returns false.
            return event.getAction() == KeyEvent.ACTION_UP && controller.handleBackPress();
        }
        // Media keys used by the controller are consumed and also bring up the controls.
        if (player != null && controller.dispatchMediaKeyEvent(event)) {
            controller.show();
            return true;
        }
        // Other keys reach the children as usual, and the controls appear only if a child used the
        // key.
        boolean handled = super.dispatchKeyEvent(event);
        if (handled) {
            controller.show();
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the touch-down toggles the controls; the rest of the gesture is ignored.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        if (controller.isVisible()) {
            controller.hide();
        } else {
            controller.show();
        }
        return true;
    }

    private void showError(ExoPlaybackException error) {
        String message = null;
        if (errorMessageProvider != null) {
            Pair<Integer, String> errorMessage = errorMessageProvider.getErrorMessage(error);
            message = errorMessage.second;
        }
        // Without a provider, or when it gives no text, the error view stays hidden and the
        // controls are not forced up.
        if (message == null) {
            errorMessageView.setVisibility(GONE);
            return;
        }
        errorMessageView.setText(message);
        errorMessageView.setVisibility(VISIBLE);
        // The controls are shown so the user can press play, which for an idle player prepares
        // playback again through the preparer.
        controller.show();
    }
}
