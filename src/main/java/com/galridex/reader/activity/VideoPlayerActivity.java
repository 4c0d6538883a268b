/*
 * Plays a course video or live class with ExoPlayer and runs the live chat, pre-live countdown and
 * watch-time reporting around it. onCreate reads the intent extras and restores saved state. It
 * parses the quality URLs from a JSON object, lays out the chat UI for the current orientation,
 * and shows a pre-live screen when timeToLive is positive. initializePlayer builds the player from
 * the intent's URI or URI list, with optional DRM, ABR choice and ads, and prepares it at a saved
 * window and position. releasePlayer saves that position, the track parameters and play-when-ready
 * first, so quality switches, recreation and new intents resume where playback stopped. Two Timers
 * started in onStart and cancelled in onStop post watch time each minute and, while live, move the
 * identity text over the player every 35 seconds.
 */
package com.galridex.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.PlaybackPreparer;

import app.network.ApiClient;
import com.bumptech.glide.RequestManager;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.LiveClassControlView;
import com.galridex.reader.customviews.LiveClassPlayerView;
import com.galridex.reader.entities.FiltersEntity;
import com.galridex.reader.fragments.ChatFragment;
import com.galridex.reader.fragments.QualityBottomSheet;
import com.galridex.reader.utility.AppSettingsStore;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerActivity extends androidx.appcompat.app.AppCompatActivity implements ChatFragment.ChatStateListener,
        LiveClassControlView.ControlListener, View.OnClickListener, QualityBottomSheet.QualitySelectionListener, PlaybackPreparer,
        LiveClassControlView.VisibilityListener {

    /**
     * Shared by every instance. The static block sets ACCEPT_ORIGINAL_SERVER on it, and onCreate
     * installs it as the process-wide CookieHandler, so java.net HTTP requests keep cookies only
     * from the servers that set them.
     */
    private static final CookieManager cookieManager = new CookieManager();

    /**
     * Kept across player rebuilds and saved in the instance state bundle.
     * saveTrackSelectorParameters copies the live selector's parameters here before each release,
     * and initializePlayer applies them to the new selector.
     */
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector.Parameters trackSelectorParameters;
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;

    private LiveClassPlayerView playerView;
    private TextView debugTextView;
    private ImageView chatIcon;
    private LinearLayout chatContainer;
    private TextView liveClassTitle;
    private ImageView thumbnailView;
    private CountDownTimer countdownTimer;
    private LinearLayout timerView;
    private TextView timerText;
    private TextView timerLabel;
    private TextView messageText;
    private ImageView sendChatButton;
    private DataSource.Factory dataSourceFactory;
    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    /**
     * Track groups last seen by onTracksChanged. Comparing by reference lets the unsupported-track
     * toasts fire once per new set of groups rather than on every callback.
     */
    private TrackGroupArray lastTimeline;
    /**
     * Gate for initializePlayer, which returns at once while this is true. onCreate and
     * startLiveCountdown set it; the live branch of onCreate and the countdown's onFinish clear
     * it.
     */
    private boolean playbackStarted = false;
    /**
     * Seconds until the class goes live. onCreate compares it with 24 * 60 * 60, and
     * startLiveCountdown multiplies it by 1000 for the CountDownTimer. Each tick decrements it, so
     * saved state holds the remaining count.
     */
    private long timeToLive = 0L;
    private RequestManager glideRequests;
    private String preLiveMessage;
    private String startDate;
    private FrameworkMediaDrm drmSession;

    private LinearLayout dummyChatContainer;
    private RelativeLayout addMessageContainer;
    Map<String, String> requestParams = new HashMap<>();

    boolean isLive = true;
    /**
     * isLiveChat says whether the class has chat at all, and isChatEnabled is the show or hide
     * choice; chat appears only when both are true. Samples skip the timers and watch-time
     * reports.
     */
    private boolean isLiveChat = true, isSample;
    private boolean isChatEnabled = true;
    private AppSettingsStore preferences;
    private String itemId = "", itemTitle = "", quality, courseId = "";
    private EditText chatInput;
    private ApplicationLevel applicationLevel;

    private boolean autoPlay;
    /**
     * Window index to seek to on the next prepare. The value -1 means no saved position, which
     * makes initializePlayer let prepare reset the position.
     */
    private int resumeWindow;
    private long resumePosition;
    private String chatToken;
    /**
     * One entry per playable quality, with the label from the JSON key and the URL stored through
     * setLanguageKey. It survives recreation through saved state and feeds QualityBottomSheet.
     */
    private ArrayList<FiltersEntity> qualityFiles;
    private QualityBottomSheet qualityDialog;

    /**
     * Created by reflection in buildAdsMediaSource and kept across player releases, so an
     * unchanged ad tag reuses it. releaseAdsLoader drops it together with its tag.
     */
    private com.google.android.exoplayer2.source.ads.AdsLoader adsLoader;
    private Uri adTagUri;

    /**
     * Receives player callbacks. Most forward to the interface defaults, while track changes,
     * position discontinuities and errors update resume state or rebuild the player.
     */
    private class PlayerEventListener implements com.google.android.exoplayer2.Player.EventListener {

        @Override
        public void onSeekProcessed() {
            com.google.android.exoplayer2.Player.EventListener.super.onSeekProcessed();
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
            // Reference comparison: the check runs only when the player reports a different
            // TrackGroupArray object. lastTimeline is updated afterwards, so the same groups do
            // not trigger the toasts again.
            if (trackGroups != lastTimeline) {
                // When no mapped track info is available yet, no toast is shown and only
                // lastTimeline is updated.
                com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (trackInfo != null) {
                    // 2 = video renderer, 1 = audio renderer; 1 means the tracks are unsupported
                    if (trackInfo.getTypeSupport(2) == 1) {
                        showToastResource(R.string.error_unsupported_video);
                    }
                    if (trackInfo.getTypeSupport(1) == 1) {
                        showToastResource(R.string.error_unsupported_audio);
                    }
                }
                lastTimeline = trackGroups;
            }
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            com.google.android.exoplayer2.Player.EventListener.super.onLoadingChanged(isLoading);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            com.google.android.exoplayer2.Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
        }

        @Override
        public void onPlaybackParametersChanged(com.google.android.exoplayer2.PlaybackParameters playbackParameters) {
            com.google.android.exoplayer2.Player.EventListener.super.onPlaybackParametersChanged(playbackParameters);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            com.google.android.exoplayer2.Player.EventListener.super.onRepeatModeChanged(repeatMode);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            com.google.android.exoplayer2.Player.EventListener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { }

        @Override
        public void onPositionDiscontinuity(int state) {
            // The position is captured only when the player holds a playback error, so a later
            // rebuild or retry resumes from the point of failure.
            if(player.getPlaybackError() != null){
                savePlayerState();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // Falling behind the live window restarts from the default position. resetResumeState
            // sets resumeWindow to -1, and because player is still non-null, initializePlayer
            // skips construction and re-prepares the same source with the position reset. Any
            // other error only records the position, so a retry through preparePlayback resumes
            // there.
            if (isBehindLiveWindow(e)) {
                resetResumeState();
                initializePlayer();
            } else {
                savePlayerState();
            }
        }

    }

    /**
     * Only errors whose type is 0 qualify; the whole cause chain is walked because a BehindLiveWindowException instance may
     * be wrapped at any depth.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != 0) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Posts one watch-time report of time seconds for itemId to the course's time-update path
     * through ApiClient. A failure is printed and dropped, so a lost report is never retried.
     */
    private void sendWatchTime(int time) {
        // Each call builds its own map, since calls come from both the AsyncTask pool and the
        // Timer thread.
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("itemId", itemId);
        requestParams.put("time", String.valueOf(time));
        requestParams.put("apiVersion", "2");

        try {
            ApiClient.postRequest("/courses/" + courseId + "/time/update", requestParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start of the interval not yet reported. startTimers and each minute tick reset it, and
     * reportWatchTimeAsync reads it to size the final partial report.
     */
    long watchStartTime = System.currentTimeMillis();

    Timer watchTimer, chatTimer;
    TimerTask watchTimerTask, chatTimerTask;

    /**
     * Sends the seconds since watchStartTime on a pool thread, keeping the network call off the UI
     * thread; samples are skipped. Example: stopping 150 s after startTimers, ticks at 60 s and
     * 120 s each send 60 and reset watchStartTime, so this sends (150000 - 120000) / 1000 = 30.
     */
    private void reportWatchTimeAsync() {
        if (isSample) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                long watchEndTime = System.currentTimeMillis();
                // Integer division drops any part of a second, e.g. 29999 ms counts as 29.
                int time = (int) ((watchEndTime - watchStartTime) / 1000);
                sendWatchTime(time);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * Called from onStart and paired with stopTimers in onStop. A new Timer is made each time
     * because a cancelled Timer cannot schedule again. The first watch tick and the first chat
     * tick fire one full period after the call, not immediately.
     */
    public void startTimers() {
        if (isSample) {
            return;
        }

        watchTimer = new Timer();
        watchStartTime = System.currentTimeMillis();
        createWatchTimerTask();

        // The first delay and the period are both 60000 ms, matching the flat 60 seconds each tick
        // reports.
        watchTimer.schedule(watchTimerTask, 60 * 1000, 60 * 1000);

        chatTimer = new Timer();
        createChatTimerTask();

        // Runs every 35 seconds, starting 35 seconds after onStart.
        chatTimer.schedule(chatTimerTask, (35 * 1000), (35 * 1000));
    }

    /**
     * Cancelling discards pending runs. Nulling the fields lets onDestroy call this again after
     * onStop with no effect.
     */
    public void stopTimers() {
        if (isSample) {
            return;
        }

        if (watchTimer != null) {
            watchTimer.cancel();
            watchTimer = null;
        }

        if (chatTimer != null) {
            chatTimer.cancel();
            chatTimer = null;
        }
    }

    /**
     * Each tick reports a flat 60 seconds from the Timer thread and resets watchStartTime on the
     * UI thread. The final report from reportWatchTimeAsync therefore covers only the time after
     * the last tick.
     */
    public void createWatchTimerTask() {

        watchTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    watchStartTime = System.currentTimeMillis();
                });

                sendWatchTime(60);
            }
        };

    }

    /**
     * The task body runs on the Timer thread, so it hops to the UI thread before moving the view.
     * When isLive is false the tick does nothing.
     */
    private void createChatTimerTask() {

        chatTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    if (isLive) {
                        showDebugTextRandomly();
                    }
                });
            }
        };

    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void clearChatInput() {
        chatInput.setText("");
    }

    /**
     * Sends the input text to the ChatFragment in R.id.chat_frame with line separators removed, so
     * each message goes out as one line. An empty field sends nothing, and the field is cleared
     * before the send.
     */
    private void sendChatMessage() {
        String val = chatInput.getText().toString();

        if (!val.equals("")) {
            val = val.replaceAll(System.getProperty("line.separator"), "");
            clearChatInput();

            // When no fragment is attached to the frame, the text is dropped after the field has
            // already been cleared.
            ChatFragment fragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.chat_frame);
            if (fragment != null) {
                fragment.sendMessage(val);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        releasePlayer();
        releaseAdsLoader();
        resetResumeState();
        setIntent(intent);
        super.onNewIntent(intent);
    }

    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate and setContentView so the theme is chosen before the layout
        // inflates. Any non-null value switches to the spherical theme, and an unrecognized value
        // later ends the activity.
        String spherialStereoMode = getIntent().getStringExtra("spherical_stereo_mode");
        if (spherialStereoMode != null) {
            setTheme(R.style.PlayerTheme_Spherical);
        }

        super.onCreate(savedInstanceState);

        // Factory supplied by the application and shared by every media source this activity
        // builds.
        dataSourceFactory = dataSourceFactory = getDataSourceFactory();

        // Replaces the process default only when it is not already this manager.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        // Keeps the screen on; onPause clears the flag and onResume adds it again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        preferences = AppSettingsStore.getInstance(this);
        applicationLevel = ApplicationLevel.getInstance();

        // FLAG_SECURE stops the window content from appearing in screenshots or on non-secure
        // displays.
        if (applicationLevel.isMobileDataAllowed()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        updateSystemUi();
        setContentView(R.layout.activity_video_player);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        }

        Intent i = getIntent();

        // Missing extras fall back to the defaults given here: TIME_TO_LIVE 0, IS_LIVE false,
        // IS_LIVE_CHAT true and IS_SAMPLE true.
        itemId = i.getStringExtra("ITEM_ID");
        courseId = i.getStringExtra("COURSE_ID");
        itemTitle = i.getStringExtra("ITEM_TITLE");
        timeToLive = i.getLongExtra("TIME_TO_LIVE", 0);
        preLiveMessage = i.getStringExtra("PRE_LIVE_MESSAGE");
        startDate = i.getStringExtra("START_DATE");
        isLive = i.getBooleanExtra("IS_LIVE", false);
        chatToken = i.getStringExtra("CHAT_TOKEN");
        isLiveChat = i.getBooleanExtra("IS_LIVE_CHAT", true);
        isSample = i.getBooleanExtra("IS_SAMPLE", true);

        // Chat starts shown only when the class has live chat; the chat icon can toggle it later.
        isChatEnabled = isLiveChat;

        debugTextView = findViewById(R.id.debug_text_view);

        playerView =  findViewById(R.id.player_view);
        liveClassTitle = findViewById(R.id.live_class_title);
        timerText = findViewById(R.id.timer_text);
        messageText = findViewById(R.id.message_text);
        timerLabel = findViewById(R.id.timer_label);
        timerView =  findViewById(R.id.timer_view);
        thumbnailView =  findViewById(R.id.thumbnail);

        chatIcon =  findViewById(R.id.chat_icon);

        chatContainer =  findViewById(R.id.chat_container);
        ImageView chatProfilePic =  findViewById(R.id.chat_profile_pic);
        chatInput =  findViewById(R.id.input_message);

        dummyChatContainer =  findViewById(R.id.dummy_chat_container);
        addMessageContainer =  findViewById(R.id.add_message_container);
        sendChatButton =  findViewById(R.id.send_chat);

        chatInput.setHint(applicationLevel.getLocalizedString(R.string.enter_chat_hint, "enter_chat_hint"));
        sendChatButton.setOnClickListener(this);

        dummyChatContainer.setOnClickListener(this);

        // Fills the text that showDebugTextRandomly moves around: the email alone, or the phone
        // and the email on two lines through an HTML line break.
        String phone = preferences.getUserJsonString("phone");
        if (phone.isEmpty()) {
            debugTextView.setText(preferences.getUserEmailWithoutAlias());
        } else {
            String html = "<p>" + phone + "<br>" + preferences.getUserEmailWithoutAlias() + "</p>";
            debugTextView.setText(Html.fromHtml(html));
        }

        // On recreation, the resume point, quality, chat flags, live state, time to live and
        // quality list come from the bundle written by onSaveInstanceState. The chat fragment is
        // not added again.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable("track_selector_parameters");
            autoPlay = savedInstanceState.getBoolean("auto_play");
            resumeWindow = savedInstanceState.getInt("window");
            resumePosition = savedInstanceState.getLong("position");

            isLive = savedInstanceState.getBoolean("is_live");
            quality = savedInstanceState.getString("QUALITY");
            timeToLive = savedInstanceState.getLong("time_to_live");
            isChatEnabled = savedInstanceState.getBoolean("is_chat_enabled");
            isLiveChat = savedInstanceState.getBoolean("is_live_chat");
            // Unchecked cast of the list stored with putSerializable in onSaveInstanceState.
            qualityFiles = (ArrayList<FiltersEntity>) savedInstanceState.getSerializable("video_file_obj");
        } else {
            qualityFiles = new ArrayList<>();
            quality = i.getStringExtra("KEY");

            try {
                // VIDEO_FILES maps quality labels to URLs. Example: {"720p":"u1","480p":""} with
                // KEY "720p" yields one entity, 720p, marked checked, because entries whose value
                // is empty or the text null are skipped. A parse failure is printed and leaves the
                // list as built so far.
                JSONObject videoFilesObj = new JSONObject(i.getStringExtra("VIDEO_FILES"));
                Iterator<String> keys = videoFilesObj.keys();

                String key;
                String val;

                while (keys.hasNext()) {
                    key = keys.next();

                    val = videoFilesObj.getString(key);

                    if (!val.isEmpty() && !val.equalsIgnoreCase("null")) {
                        FiltersEntity entity = new FiltersEntity();
                        entity.setLabel(key);
                        entity.setLanguageKey(val);
                        entity.setChecked(key.equals(quality));

                        qualityFiles.add(entity);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A first start gets default selector parameters and no resume point.
            trackSelectorParameters = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector.ParametersBuilder().build();
            resetResumeState();

            addChatFragment();
        }

        boolean landscape = false;

        // Landscape uses the collapsed chat bar, and taps on the timer or thumbnail close an open
        // input. Portrait uses the chat icon toggle and shows the input directly.
        if (getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = false;
            timerView.setOnClickListener(this);
            thumbnailView.setOnClickListener(this);
            updateChatVisibility(isChatEnabled);
        } else {
            landscape = true;
            chatIcon.setOnClickListener(this);
            updateChatUi();
        }

        liveClassTitle.setText(itemTitle);
        playerView.setControllerVisibilityListener(this);
        playerView.E(this, itemTitle, landscape, isChatEnabled, isLiveChat);
        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
        playerView.requestFocus();
        // Maps the extra to stereo modes 0, 1 and 2. Any other value shows a toast and finishes
        // the activity before the rest of setup runs.
        if (spherialStereoMode != null) {
            int stereoMode;
            switch (spherialStereoMode) {
                case "mono":
                    stereoMode = 0;
                    break;
                case "top_bottom":
                    stereoMode = 1;
                    break;
                case "left_right":
                    stereoMode = 2;
                    break;
                default:
                    showToastResource(R.string.error_unrecognized_stereo_mode);
                    finish();
                    return;
            }
            ((com.google.android.exoplayer2.ui.spherical.SphericalSurfaceView) playerView.getVideoSurfaceView())
                    .setDefaultStereoMode(stereoMode);
        }

        // Glide requests are tied to this activity, so loads stop with it. The cover and the
        // circle-cropped profile picture fall back to bundled drawables on error.
        glideRequests = com.bumptech.glide.Glide.with(this);

        String imgUrl = "https://media.example/readerapi/videos/"
                + itemId + "/cover";

        glideRequests
                .load(imgUrl)
                .error(R.drawable.bg_course_cover)
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .into(thumbnailView);

        String userImgUrl = "https://media.example/readerapi/profile/"
                + applicationLevel.getUserId() + "/thumb";

        glideRequests
                .load(userImgUrl)
                .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .into(chatProfilePic);

        // Blocks player creation before the pre-live check. Only the live branch below or the
        // countdown's onFinish clear it; until then onStart and onResume do not build the player.
        playbackStarted = true;

        // Pre-live screen for a class that starts in the future. Example: a timeToLive of 90000
        // exceeds 86400, so only the start-date label shows; 3600 starts a one-hour countdown.
        if (timeToLive > 0) {
            thumbnailView.setVisibility(View.VISIBLE);
            timerView.setVisibility(View.VISIBLE);
            timerLabel.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);

            // More than a day to go: show the start date instead of a countdown
            if (timeToLive > (24 * 60 * 60)) {
                timerLabel.setText(applicationLevel.getFormattedLocalizedString(R.string.live_class_timer_label,
                        "live_class_timer_label", startDate));
                timerText.setVisibility(View.GONE);
            } else {
                timerLabel.setText(applicationLevel.getLocalizedString(R.string.time_to_go_live, "time_to_go_live"));
                timerText.setVisibility(View.VISIBLE);
                startLiveCountdown();
            }

            messageText.setText(preLiveMessage);
        } else if (isLive) {
            playbackStarted = false;
            updateSystemUi();

            timerView.setVisibility(View.GONE);
            timerLabel.setVisibility(View.GONE);
            timerText.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);

            thumbnailView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onQualitySelected(FiltersEntity entity) {
        String qLabel = entity.getLabel();

        if (quality.equalsIgnoreCase(qLabel)) {
            return;
        }

        if(player == null){
            return;
        }

        quality = qLabel;

        if(playerView != null) {
            playerView.A();
        }

        releasePlayer();
        Uri uri =  Uri.parse(entity.getLanguageKey());

        getIntent().setData(uri);

        initializePlayer();

        if(playerView != null) {
            playerView.B();
        }

    }

    /**
     * Counts down timeToLive seconds in one-second ticks; the gate stays set until onFinish.
     */
    private void startLiveCountdown() {
        playbackStarted = true;

        countdownTimer = new LiveCountdownTimer(timeToLive * 1000, 1000);
        countdownTimer.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveTrackSelectorParameters();
        savePlayerState();

        outState.putParcelable("track_selector_parameters", trackSelectorParameters);
        outState.putBoolean("auto_play", autoPlay);
        outState.putInt("window", resumeWindow);
        outState.putLong("position", resumePosition);
        outState.putLong("time_to_live", timeToLive);
        outState.putBoolean("is_live", isLive);
        outState.putBoolean("is_live_chat", isLiveChat);
        outState.putString("QUALITY", quality);
        outState.putSerializable("video_file_obj", qualityFiles);
        outState.putBoolean("is_chat_enabled", isChatEnabled);
    }

    @Override
    public void onStart() {
        super.onStart();

        // When Util.SDK_INT is above 23 the player lives from onStart to onStop, otherwise from onResume
        // to onPause; the create and release sides must stay paired.
        if (com.google.android.exoplayer2.util.Util.SDK_INT > 23  && !playbackStarted) {
            initializePlayer();
            if(playerView != null) {
                playerView.B();
            }
        }

        // Timers run while the activity is started and are paired with stopTimers in onStop;
        // samples skip both.
        startTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The player == null test lets this also build the player on newer SDKs when onStart left
        // none.
        if ((com.google.android.exoplayer2.util.Util.SDK_INT <= 23 || player == null)  && !playbackStarted) {
            initializePlayer();
            if(playerView != null) {
                playerView.B();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases here only on SDK 23 and below, matching creation in onResume.
        if (com.google.android.exoplayer2.util.Util.SDK_INT <= 23) {
            if(playerView != null) {
                playerView.A();
            }

            releasePlayer();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Newer SDKs release here, matching onStart. The final watch report is queued while the
        // timers are still scheduled, then the timers stop.
        if (com.google.android.exoplayer2.util.Util.SDK_INT > 23) {
            if(playerView != null) {
                playerView.A();
            }

            releasePlayer();
        }

        reportWatchTimeAsync();

        stopTimers();
    }

    @Override
    public void onDestroy() {
        // stopTimers repeats with no effect after onStop. The ads loader and countdown live across
        // stop and start, so they are freed only here.
        super.onDestroy();

        stopTimers();
        releaseAdsLoader();

        if(countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The player view gets key events first; events it does not handle go through the normal
        // dispatch.
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /**
     * autoPlay true and resumeWindow -1 make the next prepare start playing from the default
     * position.
     */
    private void resetResumeState() {
        autoPlay = true;
        resumeWindow = -1;
        resumePosition = -9223372036854775807L;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted, so nothing changes. Only the first
        // result is checked, matching the single storage permission initializePlayer may request.
        if (grantResults.length == 0) {
            return;
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializePlayer();
        } else {
            showToastResource(R.string.storage_permission_denied);
            finish();
        }
    }

    @Override
    public void preparePlayback() {
        initializePlayer();
    }

    @Override
    public void onVisibilityChange(int visibility) { }

    @Override
    public boolean handleBackPress() {
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            if (addMessageContainer.getVisibility() == View.VISIBLE) {
                clearChatInput();
                chatInput.clearFocus();
                hideKeyboard(chatInput);

                dummyChatContainer.setVisibility(View.VISIBLE);
                addMessageContainer.setVisibility(View.GONE);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackClicked() {
        onBackPressed();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.timer_view:
            case R.id.thumbnail: {
                if (isChatEnabled) {
                    collapseChatInput();
                }

                break;
            }
            case R.id.chat_icon: {
                // Without live chat the icon does nothing, so chat cannot be turned on.
                if(!isLiveChat) {
                    return;
                }

                isChatEnabled = !isChatEnabled;
                updateChatUi();

                break;
            }
            case R.id.back_button: {
                onBackPressed();
                break;
            }
            case R.id.send_chat : {
                sendChatMessage();
                break;
            }
            // Landscape only: expands the collapsed bar into the real input and focuses it.
            case R.id.dummy_chat_container : {
                dummyChatContainer.setVisibility(View.GONE);
                addMessageContainer.setVisibility(View.VISIBLE);
                chatInput.requestFocus();

                break;
            }
        }
    }

    /**
     * Acts only while the input has focus, so a tap with the input already closed changes nothing.
     */
    private void collapseChatInput() {
        if (chatInput.hasFocus()) {
            clearChatInput();
            chatInput.clearFocus();
            hideKeyboard(chatInput);

            dummyChatContainer.setVisibility(View.VISIBLE);
            addMessageContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the chat fragment for this item with the user's first name and the chat token, and
     * registers this activity for chat state callbacks. Using replace keeps a single fragment in
     * the frame.
     */
    private void addChatFragment() {
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        ChatFragment chatFragment = new ChatFragment();
        Bundle bundle = new Bundle();

        bundle.putString("ITEM_ID", itemId);
        bundle.putString("ITEM_TITLE", itemTitle);
        bundle.putString("FNAME", preferences.getUserJsonString("fname"));
        bundle.putString("CHAT_TOKEN", chatToken);
        chatFragment.setArguments(bundle);
        chatFragment.setStateListener(this);

        fragmentTransaction.replace(R.id.chat_frame, chatFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void toggleOrientation() {
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void showToastResource(int resourceId) {
        showToast(getString(resourceId));
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showQualityDialog() {
        qualityDialog = new QualityBottomSheet();

        Bundle bundle = new Bundle();

        bundle.putString("QUALITY", quality);
        bundle.putSerializable("QUALITY_URLS", qualityFiles);

        qualityDialog.setArguments(bundle);
        qualityDialog.setListener(this);
        qualityDialog.show(getSupportFragmentManager(), qualityDialog.getTag());
    }

    @Override
    public void setChatEnabled(final boolean status) {
        runOnUiThread(() -> updateChatLayout(status));
    }

    @Override
    public void setBlocked(boolean blockUser) {
        if (blockUser) {
            sendChatButton.setVisibility(View.INVISIBLE);
            chatInput.setHint(applicationLevel.getLocalizedString(R.string.chat_blocked_user_msg, "chat_blocked_user_msg"));
            chatInput.setEnabled(false);
        } else {
            sendChatButton.setVisibility(View.VISIBLE);
            chatInput.setHint(applicationLevel.getLocalizedString(R.string.enter_chat_hint, "enter_chat_hint"));
            chatInput.setEnabled(true);
        }
    }

    @Override
    public void onCaptionsDismissed() {
        updateSystemUi();
    }

    /**
     * Sets both chat flags to status. Disabling chat here also stops the chat icon from turning it
     * back on until status becomes true again.
     */
    private void updateChatLayout(boolean status) {
        isChatEnabled = status;
        isLiveChat = status;

        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            playerView.M(false, isChatEnabled, isLiveChat);
            updateChatVisibility(isChatEnabled);
        } else {
            playerView.M(true, isChatEnabled, isLiveChat);
            updateChatUi();
        }
    }

    /**
     * Immersive fullscreen only in landscape while live; any other case restores the normal system
     * bars.
     */
    private void updateSystemUi() {
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE && isLive) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    @Override
    public void updateChatVisibility(boolean status) {
        isChatEnabled = status;
        chatContainer.setVisibility(isChatEnabled && isLiveChat ? View.VISIBLE : View.GONE);

        if (isChatEnabled && isLiveChat) {
            addMessageContainer.setVisibility(View.GONE);
            dummyChatContainer.setVisibility(View.VISIBLE);
        } else {
            addMessageContainer.setVisibility(View.GONE);
            dummyChatContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Portrait layout: the icon, chat list, input and divider all follow isChatEnabled &&
     * isLiveChat, and the collapsed bar is never used.
     */
    private void updateChatUi() {
        chatIcon.setImageDrawable(
                isChatEnabled && isLiveChat ? getResources().getDrawable(R.drawable.ic_chat) :
                        getResources().getDrawable(R.drawable.ic_chat_off));

        chatContainer.setVisibility(isChatEnabled && isLiveChat ? View.VISIBLE : View.GONE);
        addMessageContainer.setVisibility(isChatEnabled && isLiveChat ? View.VISIBLE : View.GONE);
        dummyChatContainer.setVisibility(View.GONE);

        View divider = findViewById(us.zoom.videomeetings.R.id.divider);
        divider.setVisibility((!isChatEnabled || !isLiveChat) ? View.GONE : View.VISIBLE);
    }


    /**
     * State is saved before release so the next initializePlayer resumes there; nulling player is
     * what makes initializePlayer build a new one. The ads loader is only detached so it can be
     * reused, and the DRM session is freed on every call.
     */
    private void releasePlayer() {

        if (player != null) {
            saveTrackSelectorParameters();
            savePlayerState();
            player.release();
            player = null;
            mediaSource = null;
            trackSelector = null;
        }

        if (adsLoader != null) {
            adsLoader.setPlayer(null);
        }

        releaseDrmSession();
    }

    private void releaseDrmSession() {
        if (drmSession != null) {
            drmSession.release();
            drmSession = null;
        }
    }

    /**
     * Also clears the views it placed in the player's overlay frame. Clearing adTagUri makes the
     * next tag count as new.
     */
    private void releaseAdsLoader() {
        if (adsLoader != null) {
            adsLoader.release();
            adsLoader = null;
            adTagUri = null;
            playerView.getOverlayFrameLayout().removeAllViews();
        }
    }

    /**
     * Builds the player if none exists, then prepares it. The action picks the source list: VIEW
     * plays the intent data with an optional extension, and VIEW_LIST plays uri_list. Without
     * extension_list, each extension is null and the type is inferred from the URI. Any other
     * action finishes the activity.
     */
    private void initializePlayer() {
        if (playbackStarted) {
            return;
        }

        if (player == null) {
            Intent intent = getIntent();
            String action = intent.getAction();

            Uri[] uris;
            String[] extensions;

            if ("com.google.android.exoplayer.demo.action.VIEW".equals(action)) {
                uris = new Uri[]{intent.getData()};
                extensions = new String[]{intent.getStringExtra("extension")};
            } else if ("com.google.android.exoplayer.demo.action.VIEW_LIST".equals(action)) {
                String[] uriStrings =
                        intent.getStringArrayExtra("uri_list");
                uris = new Uri[uriStrings.length];

                for (int i = 0; i < uriStrings.length; i++) {
                    uris[i] = Uri.parse(uriStrings[i]);
                }

                extensions = intent.getStringArrayExtra("extension_list");

                if (extensions == null) {
                    extensions = new String[uriStrings.length];
                }
            } else {
                showToast(getString(R.string.unexpected_intent_action, action));
                finish();
                return;
            }

            // A cleartext refusal returns without a player and without finishing. A pending
            // storage request also returns, and onRequestPermissionsResult calls this again.
            if (!com.google.android.exoplayer2.util.Util.checkCleartextTrafficPermitted(uris)) {
                showToastResource(R.string.error_cleartext_not_permitted);
                return;
            }

            if (com.google.android.exoplayer2.util.Util.maybeRequestReadExternalStoragePermission(this, uris)) {
                return;
            }

            com.google.android.exoplayer2.drm.DefaultDrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;
            // With a DRM extra, a null manager at the end means failure. errorStringId stays on
            // unsupported scheme when the scheme gives no UUID. An UnsupportedDrmException with
            // reason 1 keeps that message, and any other reason gives the unknown error.
            if (intent.hasExtra("drm_scheme")
                    || intent.hasExtra("drm_scheme_uuid")) {

                String drmLicenseUrl = intent.getStringExtra("drm_license_url");
                String[] keyRequestPropertiesArray =
                        intent.getStringArrayExtra("drm_key_request_properties");
                boolean multiSession =
                        intent.getBooleanExtra("drm_multi_session", false);
                int errorStringId = R.string.error_drm_unsupported_scheme;

                try {
                    // drm_scheme takes precedence over drm_scheme_uuid when both are present.
                    UUID drmSchemeUuid =
                            com.google.android.exoplayer2.util.Util.getDrmUuid(intent.getStringExtra(
                                    intent.hasExtra("drm_scheme") ? "drm_scheme" : "drm_scheme_uuid"));
                    if (drmSchemeUuid != null) {
                        drmSessionManager =
                                buildDrmSessionManager(
                                        drmSchemeUuid, drmLicenseUrl, keyRequestPropertiesArray, multiSession);
                        errorStringId = R.string.error_drm_unknown;
                    }
                } catch (UnsupportedDrmException e) {
                    errorStringId =
                            e.reason == 1
                                    ? R.string.error_drm_unsupported_scheme
                                    : R.string.error_drm_unknown;
                }

                if (drmSessionManager == null) {
                    showToastResource(errorStringId);
                    finish();
                    return;
                }
            }

            String abrAlgorithm = intent.getStringExtra("abr_algorithm");
            TrackSelection.Factory adaptiveTrackSelectionFactory;

            // A missing or default value picks adaptive selection and random picks random
            // selection; anything else finishes the activity.
            if (abrAlgorithm == null || "default".equals(abrAlgorithm)) {
                adaptiveTrackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
            } else if ("random".equals(abrAlgorithm)) {
                adaptiveTrackSelectionFactory = new com.google.android.exoplayer2.trackselection.RandomTrackSelection.Factory();
            } else {
                showToastResource(R.string.error_unrecognized_abr_algorithm);
                finish();
                return;
            }

            boolean preferExtensionDecoders =
                    intent.getBooleanExtra("prefer_extension_decoders", false);

            // 0 = extension renderers off, 1 = on, 2 = preferred
            int decoderMode = 0;
            // Extension renderers are turned on only when the application reports debug mode.
            if (((ApplicationLevel) getApplication()).isDebugMode()) {
                decoderMode = preferExtensionDecoders ? 2 : 1;
            }

            DefaultRenderersFactory renderersFactory =
                    new DefaultRenderersFactory(this, decoderMode);

            trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(adaptiveTrackSelectionFactory);
            trackSelector.setParameters(trackSelectorParameters);
            // Clearing the last seen track groups makes the first onTracksChanged callback of the new player
            // always run the unsupported-track check.
            lastTimeline = null;

            player = com.google.android.exoplayer2.ExoPlayerFactory.newSimpleInstance(this, renderersFactory, trackSelector, drmSessionManager);
            player.addListener(new PlayerEventListener());
            // autoPlay restores whether the player was set to play when its state was last saved.
            player.setPlayWhenReady(autoPlay);
            player.addAnalyticsListener(new EventLogger(trackSelector));

            playerView.setPlayer(player);
            playerView.setPlaybackPreparer(this);

            // Builds one source per URI with the matching extension entry. A single source is used
            // directly, and several are played in order through a ConcatenatingMediaSource.
            MediaSource[] mediaSources = new MediaSource[uris.length];

            for (int i = 0; i < uris.length; i++) {
                mediaSources[i] = buildMediaSourceWithExtension(uris[i], extensions[i]);
            }

            mediaSource = mediaSources.length == 1 ? mediaSources[0] : new com.google.android.exoplayer2.source.ConcatenatingMediaSource(mediaSources);

            String adTagUriString = intent.getStringExtra("ad_tag_uri");

            // A changed ad tag drops the old loader so buildAdsMediaSource creates one for the new
            // tag; the same tag reuses it. Without the IMA extension, the plain source plays and a
            // toast reports that ads were not loaded.
            if (adTagUriString != null) {
                Uri adTagUri = Uri.parse(adTagUriString);
                if (!adTagUri.equals(this.adTagUri)) {
                    releaseAdsLoader();
                    this.adTagUri = adTagUri;
                }

                MediaSource adsMediaSource = buildAdsMediaSource(mediaSource, Uri.parse(adTagUriString));

                if (adsMediaSource != null) {
                    mediaSource = adsMediaSource;
                } else {
                    showToastResource(R.string.ima_not_loaded);
                }
            } else {
                releaseAdsLoader();
            }

        }

        boolean haveResumePosition = resumeWindow != -1;

        if (haveResumePosition) {
            player.seekTo(resumeWindow, resumePosition);
        }

        // The seek to the saved window and position must happen before prepare receives the source; the
        // second argument is true only when nothing was saved, so a restored position is kept
        // rather than reset.
        player.prepare(mediaSource, !haveResumePosition, false);
    }

    // The IMA extension is optional, so its ads loader is looked up by reflection
    private MediaSource buildAdsMediaSource(MediaSource mediaSource, Uri adTagUri) {
        try {
            Class<?> loaderClass = Class.forName("com.google.android.exoplayer2.ext.ima.ImaAdsLoader");

            if (adsLoader == null) {
                adsLoader = (com.google.android.exoplayer2.source.ads.AdsLoader) loaderClass.asSubclass(com.google.android.exoplayer2.source.ads.AdsLoader.class)
                        .getConstructor(Context.class, Uri.class).newInstance(this, adTagUri);
            }

            // The loader is attached to the current player on each build because releasePlayer
            // detached it.
            adsLoader.setPlayer(player);

            com.google.android.exoplayer2.source.ads.AdsMediaSource.MediaSourceFactory adMediaSourceFactory =
                    new com.google.android.exoplayer2.source.ads.AdsMediaSource.MediaSourceFactory() {
                        @Override
                        public MediaSource createMediaSource(Uri uri) {
                            return buildMediaSource(uri);
                        }

                        @Override
                        public int[] getSupportedTypes() {
                            // Ad media may be any of the four types buildMediaSourceWithExtension
                            // handles.
                            return new int[]{0, 1, 2, 3};
                        }
                    };

            return new com.google.android.exoplayer2.source.ads.AdsMediaSource(mediaSource, adMediaSourceFactory, adsLoader, playerView);

        } catch (ClassNotFoundException e) {
            return null;
        } catch (Exception e) {
            // Any other reflection failure, such as a missing (Context, Uri) constructor, is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null for every URI, so the manifest and playlist parsers below receive null stream
     * keys.
     */
    private List<com.google.android.exoplayer2.offline.StreamKey> getSideloadedSubtitles(Uri uri) {
        return null;
    }

    @SuppressWarnings("ResourceType")
    private MediaSource buildMediaSource(Uri uri) {
        return buildMediaSourceWithExtension(uri, null);
    }

    /**
     * The content type comes from the extension when one is given, else from the URI. Type 0
     * builds a DASH source, 1 SmoothStreaming, 2 HLS and 3 progressive; any other value throws.
     * All four use the shared dataSourceFactory.
     */
    private MediaSource buildMediaSourceWithExtension(Uri uri, String overrideExtension) {
        int type = com.google.android.exoplayer2.util.Util.inferContentType(uri, overrideExtension);

        switch (type) {
            case 0:
                com.google.android.exoplayer2.source.dash.DashMediaSource.Factory dashMediaSourceFactory =
                        new com.google.android.exoplayer2.source.dash.DashMediaSource.Factory(dataSourceFactory);

                dashMediaSourceFactory.setManifestParser(new
                        com.google.android.exoplayer2.offline.FilteringManifestParser<>(new com.google.android.exoplayer2.source.dash.manifest.DashManifestParser(),
                        getSideloadedSubtitles(uri)));

                return dashMediaSourceFactory.createMediaSource(uri);

            case 1:
                com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource.Factory ssMediaSourceFactory =
                        new com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource.Factory(dataSourceFactory);

                ssMediaSourceFactory.setManifestParser(new
                        com.google.android.exoplayer2.offline.FilteringManifestParser<>(new com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser(),
                        getSideloadedSubtitles(uri)));

                return ssMediaSourceFactory.createMediaSource(uri);

            case 2:
                com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory hlsMediaSourceFactory =
                        new com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(dataSourceFactory);

                hlsMediaSourceFactory.setPlaylistParserFactory(new
                        DefaultHlsPlaylistParserFactory(getSideloadedSubtitles(uri)));

                return hlsMediaSourceFactory.createMediaSource(uri);

            case 3:
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    private DataSource.Factory getDataSourceFactory() {
        return ((ApplicationLevel) getApplication()).createDataSourceFactory();
    }

    /**
     * Builds a session manager whose license requests go to licenseUrl. Key request properties
     * come as name, value pairs and an odd trailing entry is ignored, e.g. [A, 1, B] sets only
     * A=1.
     */
    private com.google.android.exoplayer2.drm.DefaultDrmSessionManager<FrameworkMediaCrypto> buildDrmSessionManager(UUID uuid, String licenseUrl,
        String[] keyRequestPropertiesArray, boolean multiSession) throws UnsupportedDrmException {
        HttpDataSource.Factory httpDataSourceFactory = ((ApplicationLevel) getApplication()).createHttpDataSourceFactory();

        HttpMediaDrmCallback drmCallback =
                new HttpMediaDrmCallback(licenseUrl, httpDataSourceFactory);

        if (keyRequestPropertiesArray != null) {
            for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
                drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1]);
            }
        }

        // Only one DRM session is held at a time; the previous one is released before FrameworkMediaDrm.newInstance creates
        // the next.
        releaseDrmSession();

        drmSession = FrameworkMediaDrm.newInstance(uuid);

        return new com.google.android.exoplayer2.drm.DefaultDrmSessionManager<>(uuid, drmSession, drmCallback, null, multiSession);
    }

    /**
     * Does nothing when no selector exists, so the last saved parameters stay.
     */
    private void saveTrackSelectorParameters() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.getParameters();
        }
    }

    /**
     * Negative content positions are clamped to 0. Without a player nothing changes, so the values
     * from the last save remain.
     */
    private void savePlayerState() {
        if (player != null) {
            autoPlay = player.getPlayWhenReady();
            resumeWindow = player.getCurrentWindowIndex();
            resumePosition = Math.max(0, player.getContentPosition());
        }
    }

    /**
     * Moves the identity text to a random spot over the player and hides it again 5 seconds later,
     * through a Handler on the UI thread that runs this. Example: a 1080-pixel-wide display gives
     * x from 0 to 719, and a 600-pixel-high player gives y from 0 to 534.
     */
    public void showDebugTextRandomly() {
        Random rand = new Random();
        int randomX = rand.nextInt(getResources().getDisplayMetrics().widthPixels * 2 / 3);
        int randomY = rand.nextInt(playerView.getHeight() - 65);

        if(randomY < 0) {
            randomY = 10;
        }

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);

        params.setMargins(randomX, randomY, 0, 0);

        debugTextView.setLayoutParams(params);
        debugTextView.setVisibility(View.VISIBLE);

        new Handler().postDelayed(() -> {
            hideDebugText();
        }, 5000);
    }

    private void hideDebugText() {
        debugTextView.setVisibility(View.INVISIBLE);
    }

    private class PlayerErrorMessageProvider implements com.google.android.exoplayer2.util.ErrorMessageProvider<ExoPlaybackException> {

        /**
         * Only errors with type equal to 1 whose cause is a DecoderInitializationException get a specific
         * message; every other error gets the generic one.
         */
        @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            String errorString = getString(R.string.error_generic);
            if (e.type == 1) {
                Exception cause = e.getRendererException();

                if (cause instanceof com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) {
                    com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) cause;
                    // With no decoder name, the message says whether querying decoders failed, a
                    // secure decoder was needed, or none exists for the MIME type. Otherwise it
                    // names the decoder that failed to start.
                    if (decoderInitializationException.decoderName == null) {
                        if (decoderInitializationException.getCause()
                                instanceof com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString =
                                    getString(
                                            R.string.error_no_secure_decoder,
                                            decoderInitializationException.mimeType);
                        } else {
                            errorString =
                                    getString(
                                            R.string.error_no_decoder,
                                            decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString =
                                getString(
                                        R.string.error_instantiating_decoder,
                                        decoderInitializationException.decoderName);
                    }
                }
            }
            // The first element of the pair is 0 for every error; only the text varies.
            return Pair.create(0, errorString);
        }

    }

    /**
     * Updates the pre-live countdown each second and, on finish, switches the screen to live
     * playback.
     */
    private class LiveCountdownTimer extends CountDownTimer {

        private LiveCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: 3725000 ms left gives seconds 3725 % 60 = 5, minutes 62 % 60 = 2 and hours
            // 1, shown after zero padding as 01h:02m:05s.
            int seconds = (int) (millisUntilFinished / 1000) % 60;
            String formattedSeconds = seconds + "";

            int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
            String formattedMinutes = minutes + "";

            int hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);

            String formattedHour = hours + "";

            if (seconds < 10) {
                formattedSeconds = "0" + seconds;
            }

            if (minutes < 10) {
                formattedMinutes = "0" + minutes;
            }

            if (hours == 0) {
                formattedHour = "00";
            } else if (hours < 10) {
                formattedHour = "0" + hours;
            }

            // Decremented once per tick, so onSaveInstanceState stores roughly the seconds left.
            timeToLive--;
            timerText.setText(formattedHour + "h:" + formattedMinutes + "m:" + formattedSeconds + "s");
        }

        @Override
        public void onFinish() {
            // Sets the static refreshRequired flag, then clears the gate so the initializePlayer
            // call at the end builds the player.
            CourseTocActivity2.refreshRequired = true;
            playbackStarted = false;
            isLive = true;
            updateSystemUi();

            timerView.setVisibility(View.GONE);
            timerLabel.setVisibility(View.GONE);
            timerText.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);

            thumbnailView.setVisibility(View.GONE);
            initializePlayer();
        }
    }

}
