/*
 * Wraps an ExoPlayer in an activity that rebuilds the player around lifecycle callbacks. Above API
 * 23 the player lives from onStart to onStop; on 23 and below, from onResume to onPause.
 * releasePlayer saves the window, position and play flag into fields that initializePlayer seeks
 * back to. PlayerEventListener drives the rest: the ready-and-playing state starts the handler
 * timers (a one-second position sample, a one-minute watch report and the watermark cycle), and
 * any other state stops them and folds the elapsed time into unreportedMillis. The samples grow
 * maxWatchedPosition, which the seek check enforces, while reportProgress and CompleteItemTask
 * carry time and completion on background tasks.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.callbacks.NetworkCallback;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.PlaybackPreparer;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.LiveClassControlView;
import com.galridex.reader.customviews.LiveClassPlayerView;
import com.galridex.reader.entities.FiltersEntity;
import com.galridex.reader.fragments.CaptionsBottomSheet;
import com.galridex.reader.fragments.CourseListFragment;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.ItemDescriptionFragment;
import com.galridex.reader.fragments.NextPrevSheet;
import com.galridex.reader.fragments.QualityBottomSheet;
import com.galridex.reader.fragments.VideoSpeedBottomSheet;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.CompleteItemTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a course video or audio item (streamed, linked or downloaded), or a library video. It
 * resumes at SEEK_TO (seconds), reports watch time and the position reached, offers quality,
 * speed and captions choices, keeps a forced-completion video from being skipped ahead, and moves
 * to the next or previous course item through the contents screen (OPEN_COURSE_ITEM).
 */
public class VideoPlayerActivity2 extends AppCompatActivity implements PlaybackPreparer, NetworkCallback,
        LiveClassControlView.ControlListener, LiveClassControlView.VisibilityListener,
        NextPrevSheet.NavigationListener, QualityBottomSheet.QualitySelectionListener,
        VideoSpeedBottomSheet.SpeedSelectionListener, CaptionsBottomSheet.CaptionSelectListener {

    /**
     * initializePlayer refuses to build a player for any intent whose action differs from this
     * one.
     */
    private static final String ACTION_VIEW = "com.google.android.exoplayer.demo.action.VIEW";
    /**
     * Marks "no saved position". lastSampledPosition and savePlayerState clamp positions to at
     * least 0, so this value never counts as watched.
     */
    private static final long TIME_UNSET = -9223372036854775807L;
    private static final int WATCH_INTERVAL_MS = 60 * 1000;
    private static final int SAMPLE_INTERVAL_MS = 1000;

    private ApplicationLevel appLevel;
    private AppSettingsStore preferences;
    /**
     * Created while the activity is being constructed on the main thread, so every runnable posted
     * here runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private LiveClassPlayerView playerView;
    private FrameLayout playerContainer;
    private LinearLayout topControls;
    private TextView watermarkView;
    private TextView titleView;
    private TextView speedButton;
    private TextView captionsButton;
    private TabLayout tabLayout;
    private ViewPager itemViewPager;
    private View pagerDivider;

    private DataSource.Factory dataSourceFactory;
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector.Parameters trackSelectorParameters;
    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    private TrackGroupArray lastTrackGroups;

    private boolean autoPlay = true;
    /**
     * -1 means initializePlayer does not seek, and prepare then resets the position to the
     * default.
     */
    private int resumeWindow = -1;
    private long resumePosition = TIME_UNSET;

    private String itemId = "";
    private String itemTitle = "";
    private String itemType = "";
    private String courseId = "";
    private String courseType = "normal";
    private String itemDescription = "";
    private boolean fromCourse;
    private boolean fromNotification;
    private boolean isSample;
    private boolean isCompleted;
    private boolean isAudio;
    private boolean isDownloaded;
    private boolean isItemDownloaded;
    private boolean isItemDownloadable;
    private boolean allowDiscussion = true;
    private boolean allowWatermark = true;
    private boolean forceCompletion;
    /**
     * Set when the item must not play now (ERROR_MESSAGE).
     */
    private boolean playbackBlocked;

    /**
     * Each entry holds a quality label and its URL; the URL is stored in the language-key field.
     */
    private ArrayList<FiltersEntity> qualityFiles = new ArrayList<>();
    private String quality = "";
    /**
     * When captions exist, the first entry is always the "Off" choice.
     */
    private ArrayList<FiltersEntity> captions = new ArrayList<>();
    private String caption = "";
    /**
     * Applied to playback and also used to widen the seek tolerance above 1x.
     */
    private float speed = 1.0f;

    /**
     * The furthest point reached by playing (ms); with forced completion no seek goes past it.
     */
    private long maxWatchedPosition;
    /**
     * The position at the last sample or seek. The step from here decides whether growth counts as
     * playing.
     */
    private long lastSampledPosition;
    /**
     * Set on reaching the ended state. It lifts the forced-completion limits for the rest of the
     * session and is kept across recreation.
     */
    private boolean watchedToEnd;
    /**
     * Set when a completion has taken the unreported seconds itself, so onStop does not report
     * them a second time.
     */
    private boolean movedOnToNext;

    /**
     * Playing time not yet reported: the closed spans, plus the running one since playStartTime.
     */
    private long unreportedMillis;
    /**
     * Wall-clock time in milliseconds at which the current playing span started; it moves forward
     * on each takeUnreportedSeconds call.
     */
    private long playStartTime;
    /**
     * 1 is ExoPlayer's idle state. The previous state is kept so that the move into ended is seen
     * only once.
     */
    private int lastPlaybackState = 1;
    private boolean timersRunning;
    /**
     * Set when the viewing session is requested, so it is asked for at most once per activity
     * instance.
     */
    private boolean videoSessionCreated;
    /**
     * Read from preferences on each onResume. hasRemainingTime is true only when a value was found
     * then.
     */
    private Integer remainingTime;
    private boolean hasRemainingTime;
    private int videoHeight;
    /**
     * The time in milliseconds that the watermark stays visible; the whole show-and-hide cycle is
     * twice this.
     */
    private int watermarkDuration;

    private CompleteItemTask completeTask;
    /**
     * Reused by every sendWatchTime call. Report tasks run in parallel on the thread pool, so it
     * is locked while filled and sent.
     */
    private final Map<String, String> requestParams = new HashMap<>();

    /**
     * Sends the whole seconds played every minute and reposts itself until stopTimers removes it.
     */
    private final Runnable watchTick = new Runnable() {
        @Override
        public void run() {
            reportProgress(takeUnreportedSeconds());
            handler.postDelayed(this, WATCH_INTERVAL_MS);
        }
    };

    /**
     * Samples the position every second while playing; see samplePosition.
     */
    private final Runnable sampleTick = new Runnable() {
        @Override
        public void run() {
            samplePosition();
            handler.postDelayed(this, SAMPLE_INTERVAL_MS);
        }
    };

    /**
     * With the default 10 s duration, the watermark is shown for 10 s, hidden by hideWatermark,
     * and shown again 20 s after it appeared, at a new place.
     */
    private final Runnable watermarkTick = new Runnable() {
        @Override
        public void run() {
            showWatermark();
            handler.postDelayed(this, watermarkDuration * 2L);
        }
    };

    private final Runnable hideWatermark = new Runnable() {
        @Override
        public void run() {
            watermarkView.setVisibility(View.INVISIBLE);
        }
    };

    private class PlayerEventListener implements com.google.android.exoplayer2.Player.EventListener {

        @Override
        public void onSeekProcessed() {
            // A seek past the furthest point watched is taken back there when the item must be
            // watched to the end.
            if (mustWatchToEnd() && player != null && player.getContentPosition() > maxWatchedPosition + SAMPLE_INTERVAL_MS * 3 * Math.max(1f, speed)) {
                // With maxWatchedPosition at 60000 ms and speed 1x, a seek to 64000 is pulled back
                // to 60000 but a seek to 62000 stands. At 2x the tolerance is 6000 ms.
                player.seekTo(player.getCurrentWindowIndex(), maxWatchedPosition);
                Toast.makeText(VideoPlayerActivity2.this, appLevel.getLocalizedString(R.string.video_force_completion_msg, "video_force_completion_msg"), Toast.LENGTH_SHORT).show();
            }
            // Resetting the sample base after every seek keeps the next samplePosition call from
            // treating the jump as playing.
            lastSampledPosition = player != null ? player.getContentPosition() : 0;
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
            // Compared by identity, so the unsupported-track toasts appear once for each new set
            // of tracks rather than on every selection change.
            if (trackGroups != lastTrackGroups) {
                com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (trackInfo != null) {
                    // 2 = video renderer, 1 = audio renderer; 1 means the tracks are unsupported
                    if (trackInfo.getTypeSupport(2) == 1) {
                        showToast(getString(R.string.error_unsupported_video));
                    }
                    if (trackInfo.getTypeSupport(1) == 1) {
                        showToast(getString(R.string.error_unsupported_audio));
                    }
                }
                lastTrackGroups = trackGroups;
            }
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        @Override
        public void onPlaybackParametersChanged(com.google.android.exoplayer2.PlaybackParameters playbackParameters) {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // ExoPlayer state 3 (ready) with playWhenReady is the only playing case. Buffering,
            // pausing, ending and idle all stop the timers, so only real playback time is counted.
            if (playbackState == 3 && playWhenReady) {
                startTimers();
            } else {
                stopTimers();
            }
            // State 4 is ended. Only the move into it counts, so later callbacks while still
            // ended, such as play-flag changes, do not open the dialog again.
            boolean ended = playbackState == 4 && lastPlaybackState != 4;
            lastPlaybackState = playbackState;
            if (ended) {
                watchedToEnd = true;
                if (player != null) {
                    // Reaching the end counts the final position as watched.
                    maxWatchedPosition = Math.max(maxWatchedPosition, player.getContentPosition());
                }
                // Only a course item offers next or previous navigation at the end.
                if (fromCourse && !isFinishing()) {
                    showNextItemDialog();
                }
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // A discontinuity caused by an error saves the position, so the rebuilt player can
            // resume there.
            if (player != null && player.getPlaybackError() != null) {
                savePlayerState();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // Behind the live window a saved position is stale, so playback starts again at the
            // default position.
            if (isBehindLiveWindow(e)) {
                resetResumeState();
                initializePlayer();
            } else {
                savePlayerState();
            }
        }
    }

    /**
     * Type 0 is ExoPlayer's source error. The whole cause chain is searched because the
     * live-window exception can be wrapped.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appLevel = ApplicationLevel.getInstance();
        preferences = AppSettingsStore.getInstance(this);
        // Every media source built below reads through this factory.
        dataSourceFactory = ((ApplicationLevel) getApplication()).createDataSourceFactory();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (appLevel.isMobileDataAllowed()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_video_player2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        }

        // A 16:9 box at the screen's width, with at least 200 px: a screen 1080 px wide gives 1080
        // × 9 / 16 = 607.
        videoHeight = Math.max(200, getResources().getDisplayMetrics().widthPixels * 9 / 16);

        Intent intent = getIntent();
        itemId = valueOrEmpty(intent.getStringExtra("ITEM_ID"));
        itemTitle = valueOrEmpty(intent.getStringExtra("ITEM_TITLE"));
        itemType = valueOrEmpty(intent.getStringExtra("ITEM_TYPE"));
        courseId = valueOrEmpty(intent.getStringExtra("COURSE_ID"));
        // An empty or absent COURSE_ID means a library video. Tabs, navigation, completion and
        // course reports all depend on this flag.
        fromCourse = !courseId.isEmpty();
        if (intent.hasExtra("COURSE_TYPE")) {
            courseType = intent.getStringExtra("COURSE_TYPE");
        }
        itemDescription = valueOrEmpty(intent.getStringExtra("ITEM_DESCRIPTION"));
        fromNotification = intent.getBooleanExtra("FROM_NOTIFICATION", false);
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
        isAudio = intent.getBooleanExtra("IS_AUDIO", false);
        isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
        isItemDownloaded = intent.getBooleanExtra("IS_ITEM_DOWNLOADED", false);
        isItemDownloadable = intent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", false);
        allowDiscussion = intent.getBooleanExtra("ALLOW_DISCUSSION", true);
        allowWatermark = intent.getBooleanExtra("ALLOW_WATER_MARK", true);
        forceCompletion = intent.getBooleanExtra("FORCE_VIDEO_COMPLETION", false);

        playerContainer = findViewById(R.id.player_container);
        playerView = findViewById(R.id.player_view);
        topControls = findViewById(R.id.top_controls);
        watermarkView = findViewById(R.id.debug_text_view);
        titleView = findViewById(R.id.video_title);
        speedButton = findViewById(R.id.speed_button);
        captionsButton = findViewById(R.id.captions_button);
        ImageView moreOptions = findViewById(R.id.more_options);
        tabLayout = findViewById(R.id.tabs);
        itemViewPager = findViewById(R.id.video_item_viewpager);
        pagerDivider = findViewById(R.id.viewpager_divider);

        titleView.setText(itemTitle);

        // Saved state takes precedence over the extras. The saved DATA replaces the intent's URI,
        // so a quality chosen before recreation is kept.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable("track_selector_parameters");
            autoPlay = savedInstanceState.getBoolean("auto_play");
            resumeWindow = savedInstanceState.getInt("window");
            resumePosition = savedInstanceState.getLong("position");
            quality = savedInstanceState.getString("QUALITY", "");
            qualityFiles = (ArrayList<FiltersEntity>) savedInstanceState.getSerializable("QUALITY_URLS");
            caption = savedInstanceState.getString("CAPTION", "");
            captions = (ArrayList<FiltersEntity>) savedInstanceState.getSerializable("CAPTIONS");
            speed = savedInstanceState.getFloat("SPEED", 1.0f);
            maxWatchedPosition = savedInstanceState.getLong("MAX_WATCHED");
            watchedToEnd = savedInstanceState.getBoolean("WATCHED_TO_END");
            // Falls back to the extra's value when the key is absent from the saved state.
            isCompleted = savedInstanceState.getBoolean("IS_COMPLETED", isCompleted);
            String data = savedInstanceState.getString("DATA");
            if (data != null) {
                intent.setData(Uri.parse(data));
            }
        } else {
            trackSelectorParameters = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector.ParametersBuilder().build();
            readQualityFiles(intent);
            readCaptions(intent);
            // SEEK_TO is in seconds; callers put it as an int or a long.
            Object seekTo = intent.getExtras() != null ? intent.getExtras().get("SEEK_TO") : null;
            long seekSeconds = seekTo instanceof Number ? ((Number) seekTo).longValue() : 0;
            if (seekSeconds > 0) {
                // SEEK_TO 90 gives window 0 and 90000 ms, and this point also counts as already
                // watched, so forced completion allows seeking anywhere up to it.
                resumeWindow = 0;
                resumePosition = seekSeconds * 1000;
                maxWatchedPosition = resumePosition;
            }
        }
        // Clamps TIME_UNSET to 0 when there is no resume position.
        lastSampledPosition = Math.max(0, resumePosition);

        playerView.setControllerVisibilityListener(this);
        playerView.E(this, itemTitle, isPortrait(), false, false);
        // Choosing a quality makes sense only when more than one is available.
        playerView.getController().setQualityEnabled(qualityFiles.size() > 1);
        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
        playerView.requestFocus();

        if (isAudio) {
            // Audio has no picture; the course cover stands in for it.
            ImageView artwork = new ImageView(this);
            artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
            artwork.setImageResource(R.drawable.bg_course_cover);
            playerView.getOverlayFrameLayout().addView(artwork, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        speedButton.setText(getString(R.string.video_speed_label, formatSpeed(speed)));
        speedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpeedDialog();
            }
        });
        // Shown only when at least one language exists besides "Off".
        captionsButton.setVisibility(captions.size() > 1 ? View.VISIBLE : View.GONE);
        captionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCaptionsDialog();
            }
        });
        // Next and previous exist only inside a course.
        moreOptions.setVisibility(fromCourse ? View.VISIBLE : View.GONE);
        moreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextItemDialog();
            }
        });

        // The watermark shows the phone number and email on two lines, or the email alone when no
        // phone is stored. Samples, guests and items that do not allow it get none.
        if (allowWatermark && !isSample && preferences.isLoggedIn()) {
            String phone = preferences.getUserJsonString("phone");
            if (phone.isEmpty()) {
                watermarkView.setText(preferences.getUserEmailWithoutAlias());
            } else {
                watermarkView.setText(Html.fromHtml("<p>" + phone + "<br>" + preferences.getUserEmailWithoutAlias() + "</p>"));
            }
            // The setting is in seconds and defaults to 10, giving 10000 ms. A value of 0 or less
            // turns the watermark off.
            watermarkDuration = preferences.getResponseInt("videoWatermarkDuration", 10) * 1000;
            allowWatermark = watermarkDuration > 0;
        } else {
            allowWatermark = false;
        }

        // The discussion and description tabs exist only for a course item.
        if (fromCourse) {
            itemViewPager.setAdapter(new ItemPagerAdapter(getSupportFragmentManager()));
            tabLayout.setupWithViewPager(itemViewPager);
        }
        applyOrientationLayout();

        if (intent.hasExtra("ERROR_MESSAGE")) {
            // The item is not available now: only the message is shown, and OK leaves.
            playbackBlocked = true;
            new AlertDialog.Builder(this)
                    .setMessage(intent.getStringExtra("ERROR_MESSAGE"))
                    .setCancelable(false)
                    .setPositiveButton(appLevel.getLocalizedString(R.string.ok, "ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .show();
        }
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * VIDEO_FILES maps a quality label to its URL; KEY is the one playing.
     */
    private void readQualityFiles(Intent intent) {
        // {"720p":"A","360p":"null"} with KEY "720p" gives one entry, "720p", checked. Empty or
        // "null" URLs are skipped. A malformed object leaves the list empty, and a bad value
        // partway through keeps the entries read before it.
        qualityFiles = new ArrayList<>();
        quality = valueOrEmpty(intent.getStringExtra("KEY"));
        String videoFiles = intent.getStringExtra("VIDEO_FILES");
        if (videoFiles == null || videoFiles.isEmpty()) {
            return;
        }
        try {
            JSONObject files = new JSONObject(videoFiles);
            Iterator<String> keys = files.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String url = files.getString(key);
                if (url.isEmpty() || url.equalsIgnoreCase("null")) {
                    continue;
                }
                FiltersEntity entity = new FiltersEntity();
                entity.setLabel(key);
                entity.setLanguageKey(url);
                entity.setChecked(key.equals(quality));
                qualityFiles.add(entity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * CAPTIONS lists the caption languages of the stream ({"label", "language"}); an "Off" choice
     * comes first.
     */
    private void readCaptions(Intent intent) {
        captions = new ArrayList<>();
        caption = "";
        String captionsJson = intent.getStringExtra("CAPTIONS");
        if (captionsJson == null || captionsJson.isEmpty()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(captionsJson);
            if (array.length() == 0) {
                return;
            }
            // The "Off" entry has no language and starts checked, so captions are off until the
            // user chooses one.
            FiltersEntity off = new FiltersEntity();
            off.setLabel(appLevel.getLocalizedString(R.string.captions_off, "captions_off"));
            off.setLanguageKey("");
            off.setChecked(true);
            captions.add(off);
            caption = off.getLabel();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                FiltersEntity entity = new FiltersEntity();
                // An entry without a label is named by its language, and an entry without a
                // language is dropped. For example, [{"language":"en"},{"label":"Hindi"}] adds
                // only "en".
                entity.setLanguageKey(entry.optString("language", ""));
                entity.setLabel(entry.optString("label", entity.getLanguageKey()));
                if (!entity.getLanguageKey().isEmpty()) {
                    captions.add(entity);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On API 24 and up a paused activity can stay visible in multi-window mode, so the player
        // is built in onStart and released in onStop.
        if (com.google.android.exoplayer2.util.Util.SDK_INT > 23) {
            initializePlayer();
            playerView.B();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On API 23 and below the player follows onResume and onPause. A player that is still
        // null, for example after a failed start, is also retried here.
        if (com.google.android.exoplayer2.util.Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
            playerView.B();
        }
        if (fromCourse) {
            // Refreshed on every resume, so the time update in onStop starts from the latest
            // stored validity.
            remainingTime = preferences.getCourseValidity(courseId);
            hasRemainingTime = remainingTime != null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (com.google.android.exoplayer2.util.Util.SDK_INT <= 23) {
            playerView.A();
            releasePlayer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (com.google.android.exoplayer2.util.Util.SDK_INT > 23) {
            // Releasing stops the timers and saves the position before the report below reads it.
            playerView.A();
            releasePlayer();
        }
        // The part of a minute since the last report, and the position reached.
        stopTimers();
        // Taken whether or not it is reported, so seconds already sent with a completion are
        // dropped rather than counted twice.
        int seconds = takeUnreportedSeconds();
        if (!movedOnToNext) {
            reportProgress(seconds);
        }
        // hasRemainingTime is cleared so that a second stop without a resume does not apply the
        // time again. The validity is saved and the course list marked for reload only when
        // AppUtils.updateViewingHours returns true.
        if (fromCourse && hasRemainingTime && remainingTime != null) {
            hasRemainingTime = false;
            if (AppUtils.updateViewingHours(this, courseId, remainingTime)) {
                preferences.saveCourseValidity(courseId, remainingTime, false);
                CourseListFragment.reloadOnResume = true;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every pending tick and the watermark hide, so none run after destruction.
        handler.removeCallbacksAndMessages(null);
        if (completeTask != null) {
            completeTask.cancel(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fields are refreshed from the live player first, so the bundle holds the current
        // position and selections.
        saveTrackSelectorParameters();
        savePlayerState();
        outState.putParcelable("track_selector_parameters", trackSelectorParameters);
        outState.putBoolean("auto_play", autoPlay);
        outState.putInt("window", resumeWindow);
        outState.putLong("position", resumePosition);
        outState.putString("QUALITY", quality);
        outState.putSerializable("QUALITY_URLS", qualityFiles);
        outState.putString("CAPTION", caption);
        outState.putSerializable("CAPTIONS", captions);
        outState.putFloat("SPEED", speed);
        outState.putLong("MAX_WATCHED", maxWatchedPosition);
        outState.putBoolean("WATCHED_TO_END", watchedToEnd);
        outState.putBoolean("IS_COMPLETED", isCompleted);
        if (getIntent().getData() != null) {
            outState.putString("DATA", getIntent().getData().toString());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The player view gets each key event first; the activity handles it only when the view
        // does not.
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted; the screen stays as it is.
        if (grantResults.length == 0) {
            return;
        }
        // Only the first result is read. A grant retries building the player, and a denial closes
        // the screen.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializePlayer();
        } else {
            showToast(getString(R.string.storage_permission_denied));
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientationLayout();
    }

    private boolean isPortrait() {
        // Any orientation that is not landscape, undefined included, counts as portrait.
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Portrait: the player on top, then the title and (for a course item) the discussion and
     * description tabs. Landscape: the player alone, full screen.
     */
    private void applyOrientationLayout() {
        boolean portrait = isPortrait();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                portrait ? videoHeight : LinearLayout.LayoutParams.MATCH_PARENT);
        playerContainer.setLayoutParams(params);
        titleView.setVisibility(portrait ? View.VISIBLE : View.GONE);
        int tabsVisibility = portrait && fromCourse ? View.VISIBLE : View.GONE;
        tabLayout.setVisibility(tabsVisibility);
        pagerDivider.setVisibility(tabsVisibility);
        itemViewPager.setVisibility(tabsVisibility);
        playerView.M(portrait, false, false);
        updateSystemUi();
    }

    private void updateSystemUi() {
        if (!isPortrait()) {
            // Landscape hides the status and navigation bars in immersive mode. Portrait restores
            // them.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    private void resetResumeState() {
        autoPlay = true;
        resumeWindow = -1;
        resumePosition = TIME_UNSET;
    }

    /**
     * Builds the player for the intent's data URI (VIEW action); an existing player is only
     * prepared again.
     */
    private void initializePlayer() {
        if (playbackBlocked) {
            return;
        }
        if (player == null) {
            Intent intent = getIntent();
            if (!ACTION_VIEW.equals(intent.getAction())) {
                showToast(getString(R.string.unexpected_intent_action, intent.getAction()));
                finish();
                return;
            }
            Uri[] uris = new Uri[]{intent.getData()};
            if (uris[0] == null) {
                showToast(appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"));
                finish();
                return;
            }
            // A cleartext address that the platform does not permit leaves the screen open with a
            // toast and no player.
            if (!com.google.android.exoplayer2.util.Util.checkCleartextTrafficPermitted(uris)) {
                showToast(getString(R.string.error_cleartext_not_permitted));
                return;
            }
            // True means a storage permission request was started; onRequestPermissionsResult
            // calls this method again after it is granted.
            if (com.google.android.exoplayer2.util.Util.maybeRequestReadExternalStoragePermission(this, uris)) {
                return;
            }

            // 0 = extension renderers off, 1 = on
            int decoderMode = ((ApplicationLevel) getApplication()).isDebugMode() ? 1 : 0;
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this, decoderMode);

            trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory());
            trackSelector.setParameters(trackSelectorParameters);
            // Cleared so that the unsupported-track warnings are checked again for the new player.
            lastTrackGroups = null;

            player = com.google.android.exoplayer2.ExoPlayerFactory.newSimpleInstance(this, renderersFactory, trackSelector, null);
            player.addListener(new PlayerEventListener());
            player.setPlayWhenReady(autoPlay);
            player.addAnalyticsListener(new EventLogger(trackSelector));
            // Sets the saved speed with pitch 1, so a rebuilt player keeps the chosen speed.
            player.setPlaybackParameters(new com.google.android.exoplayer2.PlaybackParameters(speed, 1f));

            playerView.setPlayer(player);
            playerView.setPlaybackPreparer(this);

            mediaSource = buildMediaSource(uris[0], intent.getStringExtra("extension"));
        }

        boolean haveResumePosition = resumeWindow != -1;
        if (haveResumePosition) {
            player.seekTo(resumeWindow, resumePosition);
        }
        // The position is reset only when there was no resume point; otherwise the seek above sets
        // where playback starts.
        player.prepare(mediaSource, !haveResumePosition, false);
    }

    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        // ExoPlayer content types: 0 is DASH, 1 is SmoothStreaming, 2 is HLS and 3 is any other
        // progressive file. A null key list in the manifest parsers means no filtering.
        int type = com.google.android.exoplayer2.util.Util.inferContentType(uri, overrideExtension);
        switch (type) {
            case 0:
                com.google.android.exoplayer2.source.dash.DashMediaSource.Factory dashFactory = new com.google.android.exoplayer2.source.dash.DashMediaSource.Factory(dataSourceFactory);
                dashFactory.setManifestParser(new com.google.android.exoplayer2.offline.FilteringManifestParser<>(new com.google.android.exoplayer2.source.dash.manifest.DashManifestParser(), null));
                return dashFactory.createMediaSource(uri);
            case 1:
                com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource.Factory ssFactory = new com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource.Factory(dataSourceFactory);
                ssFactory.setManifestParser(new com.google.android.exoplayer2.offline.FilteringManifestParser<>(new com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser(), null));
                return ssFactory.createMediaSource(uri);
            case 2:
                com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory hlsFactory = new com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(dataSourceFactory);
                hlsFactory.setPlaylistParserFactory(new DefaultHlsPlaylistParserFactory(null));
                return hlsFactory.createMediaSource(uri);
            case 3:
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private void releasePlayer() {
        // The timers are stopped first, so the playing span is closed before the player goes away.
        stopTimers();
        if (player != null) {
            saveTrackSelectorParameters();
            savePlayerState();
            player.release();
            player = null;
            mediaSource = null;
            trackSelector = null;
        }
        // Reset to idle, so the first ended state of a rebuilt player is seen as new.
        lastPlaybackState = 1;
    }

    private void saveTrackSelectorParameters() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.getParameters();
        }
    }

    private void savePlayerState() {
        if (player != null) {
            autoPlay = player.getPlayWhenReady();
            resumeWindow = player.getCurrentWindowIndex();
            // Clamped at 0, so a negative or unset position is never saved.
            resumePosition = Math.max(0, player.getContentPosition());
        }
    }

    @Override
    public void preparePlayback() {
        // ExoPlayer calls this through the player view when playback must be prepared again, for
        // example on retry after an error.
        initializePlayer();
    }

    private boolean mustWatchToEnd() {
        // All five must hold: a course item with forced completion, not already completed, not a
        // sample, and not yet watched to the end.
        return fromCourse && forceCompletion && !isCompleted && !isSample && !watchedToEnd;
    }

    private void samplePosition() {
        if (player == null) {
            return;
        }
        long position = player.getContentPosition();
        // Only a step the clock could have played counts; a jump is a seek.
        if (position > maxWatchedPosition && position - lastSampledPosition <= SAMPLE_INTERVAL_MS * 3 * Math.max(1f, speed)) {
            // At 1x, a move from 10000 to 11000 ms is a 1000 ms step within 3000 ms and counts; a
            // jump to 40000 is a 30000 ms step, counts as a seek, and does not.
            maxWatchedPosition = position;
        }
        lastSampledPosition = position;
    }

    /**
     * The whole seconds played since the last report; the remainder is kept for the next one.
     */
    private int takeUnreportedSeconds() {
        // For example, 400 ms kept plus a 2700 ms running span gives 3100 ms: 3 is returned and
        // 100 ms is kept for the next report.
        long now = System.currentTimeMillis();
        long millis = unreportedMillis;
        if (timersRunning) {
            millis += now - playStartTime;
            playStartTime = now;
        }
        unreportedMillis = millis % 1000;
        return (int) (millis / 1000);
    }

    private void startTimers() {
        // A ready state can be reported more than once; without this guard each repost would
        // double the ticks and the reports.
        if (timersRunning) {
            return;
        }
        timersRunning = true;
        playStartTime = System.currentTimeMillis();
        handler.postDelayed(sampleTick, SAMPLE_INTERVAL_MS);
        if (!isSample) {
            // A viewing session is opened only for a library video with an id, and only once per
            // activity instance.
            if (!fromCourse && !videoSessionCreated && !itemId.isEmpty()) {
                videoSessionCreated = true;
                createVideoSession();
            }
            // Samples never post watch time.
            handler.postDelayed(watchTick, WATCH_INTERVAL_MS);
        }
        if (allowWatermark) {
            // The first watermark appears after 15 s of playing, then follows the watermarkTick
            // cycle.
            handler.postDelayed(watermarkTick, 15000);
        }
    }

    private void stopTimers() {
        if (!timersRunning) {
            return;
        }
        timersRunning = false;
        // The running span is folded in so that the paused time is not lost before the next report
        // takes it.
        unreportedMillis += System.currentTimeMillis() - playStartTime;
        // A last sample, so the position just before the pause still counts as watched.
        samplePosition();
        handler.removeCallbacks(sampleTick);
        handler.removeCallbacks(watchTick);
        handler.removeCallbacks(watermarkTick);
    }

    /**
     * A library video opens a viewing session that its watch time is reported to.
     */
    private void createVideoSession() {
        final Map<String, String> params = new HashMap<>();
        params.put("videoId", itemId);
        params.put("videoTitle", itemTitle);
        params.put("videoType", itemType);
        params.put("pubId", "");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    ApiClient.postRequest("users/videoSession/create", params);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reports the seconds watched and the position reached. A course item posts the time online
     * (a viewing-hours course gets its remaining time back) and keeps the position in the saved
     * course report, which the contents screen reads and the course list sends to the server;
     * offline the time is kept in the report too. A library video reports to its viewing session.
     */
    private void reportProgress(final int seconds) {
        // Samples send nothing. A zero-second call still saves the position for a course item.
        if (isSample || seconds < 0) {
            return;
        }
        // Uses the live player's position, or after release the position releasePlayer saved, in
        // whole seconds.
        final long positionSeconds = (player != null ? Math.max(0, player.getContentPosition()) : Math.max(0, resumePosition)) / 1000;
        // Connectivity is read on the main thread before the task starts, and it picks the path
        // below.
        final boolean online = AppUtils.isNetworkConnected(this);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                if (!fromCourse) {
                    if (online && !itemId.isEmpty() && seconds > 0) {
                        Map<String, String> params = new HashMap<>();
                        params.put("videoId", itemId);
                        params.put("time", String.valueOf(seconds));
                        try {
                            ApiClient.postRequest("users/videoSession/time/update", params);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return false;
                }
                boolean expired = false;
                if (online && seconds > 0) {
                    expired = sendWatchTime(seconds);
                } else if (!online && seconds > 0) {
                    preferences.updateCourseAnalytics(courseId, seconds);
                }
                // The time is passed here only when offline; online it has already been posted.
                preferences.updateCourseItemSeekTime(courseId, itemId, positionSeconds, online ? 0 : seconds);
                return expired;
            }

            @Override
            protected void onPostExecute(Boolean expired) {
                // The expiry check and any screen change run on the main thread, and only while
                // the activity is not finishing.
                if (expired && !isFinishing()) {
                    checkCourseExpired();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns true when a viewing-hours course has run out of time.
     */
    private boolean sendWatchTime(int seconds) {
        // The shared map is filled and sent under its own lock, so parallel reports cannot mix
        // their values.
        synchronized (requestParams) {
            requestParams.put("itemId", itemId);
            requestParams.put("time", String.valueOf(seconds));
            requestParams.put("apiVersion", "2");
            try {
                ApiResponse response = ApiClient.postRequest("/courses/" + courseId + "/time/update", requestParams);
                if (hasRemainingTime && remainingTime != null) {
                    // A 200 reply containing timeRemaining sets the value from the server.
                    // Otherwise the time is subtracted locally, for example 300 − 60 = 240.
                    // Without a tracked remaining time the result is always false.
                    if (response.getStatusCode() == 200 && response.getBody().contains("timeRemaining")) {
                        remainingTime = new JSONObject(response.getBody()).getInt("timeRemaining");
                        preferences.saveCourseValidity(courseId, remainingTime, false);
                    } else {
                        remainingTime -= seconds;
                    }
                    return remainingTime <= 0;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void checkCourseExpired() {
        // Only when AppUtils.updateViewingHours returns true does the user go to the home screen's
        // course tab, with a cleared task.
        if (AppUtils.updateViewingHours(this, courseId, remainingTime)) {
            Toast.makeText(this, appLevel.getLocalizedString(R.string.course_expired_msg, "course_expired_msg"), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, HomeScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("GO_TO_TAB", "My Courses");
            startActivity(intent);
            finish();
        } else {
            // No further expiry checks, and no update in onStop, for the rest of this session.
            hasRemainingTime = false;
        }
    }

    private void showWatermark() {
        Random random = new Random();
        // x falls within the first two thirds of the width and y is at least 10. Math.max(1, …)
        // keeps nextInt's bound positive before the view has a size.
        int x = random.nextInt(Math.max(1, playerContainer.getWidth() * 2 / 3));
        int y = random.nextInt(Math.max(1, playerContainer.getHeight() - 65));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(x, Math.max(10, y), 0, 0);
        watermarkView.setLayoutParams(params);
        watermarkView.setVisibility(View.VISIBLE);
        // A pending hide is removed first, so a new show is not cut short.
        handler.removeCallbacks(hideWatermark);
        handler.postDelayed(hideWatermark, watermarkDuration);
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private static String formatSpeed(float value) {
        // Whole speeds print without decimals: 1.0f gives "1" and 1.5f gives "1.5".
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }

    private void broadcastItemAction(String action, boolean enableNext) {
        // Carries the current item id, the direction, and whether the next item should be opened
        // as unlocked.
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", itemId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", enableNext);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void showNextItemDialog() {
        // Showing a fragment after the state is saved throws, so the sheet is skipped then, for
        // example when playback ends in the background.
        if (getSupportFragmentManager().isStateSaved()) {
            return;
        }
        NextPrevSheet sheet = new NextPrevSheet();
        Bundle args = new Bundle();
        // These are the same conditions under which onNext marks the item completed, so the label
        // matches what "next" will do.
        boolean willComplete = !isCompleted && !isSample && !AppUtils.isSdCardPath(courseType);
        args.putString("NEXT_LABEL", willComplete
                ? appLevel.getLocalizedString(R.string.complete_and_continue, "complete_and_continue")
                : appLevel.getLocalizedString(R.string.next_item, "next_item"));
        args.putString("PREV_LABEL", appLevel.getLocalizedString(R.string.prev_item, "prev_item"));
        sheet.setArguments(args);
        sheet.setNavListener(this);
        sheet.show(getSupportFragmentManager(), "NextPrevSheet");
    }

    private void showSpeedDialog() {
        VideoSpeedBottomSheet sheet = new VideoSpeedBottomSheet();
        sheet.setSpeed(speed);
        sheet.setSpeedListener(this);
        sheet.show(getSupportFragmentManager(), "VideoSpeedBottomSheet");
    }

    private void showCaptionsDialog() {
        CaptionsBottomSheet sheet = new CaptionsBottomSheet();
        Bundle args = new Bundle();
        args.putString("CAPTION", caption);
        args.putSerializable("CAPTIONS", captions);
        sheet.setArguments(args);
        sheet.setListener(this);
        sheet.show(getSupportFragmentManager(), "CaptionsBottomSheet");
    }

    @Override
    public void showQualityDialog() {
        if (qualityFiles.isEmpty()) {
            return;
        }
        QualityBottomSheet sheet = new QualityBottomSheet();
        Bundle args = new Bundle();
        args.putString("QUALITY", quality);
        args.putSerializable("QUALITY_URLS", qualityFiles);
        sheet.setArguments(args);
        sheet.setListener(this);
        sheet.show(getSupportFragmentManager(), "QualityBottomSheet");
    }

    /**
     * Another quality is another URL: the player is built again on it at the same position.
     */
    @Override
    public void onQualitySelected(FiltersEntity entity) {
        // Choosing the current quality (compared ignoring case), or choosing while no player
        // exists, does nothing.
        if (quality.equalsIgnoreCase(entity.getLabel()) || player == null) {
            return;
        }
        quality = entity.getLabel();
        // Releasing saves the position, so the player built on the new URL resumes at the same
        // point.
        playerView.A();
        releasePlayer();
        getIntent().setData(Uri.parse(entity.getLanguageKey()));
        initializePlayer();
        playerView.B();
    }

    @Override
    public void onSpeedChanged(float newSpeed) {
        speed = newSpeed;
        speedButton.setText(getString(R.string.video_speed_label, formatSpeed(speed)));
        if (player != null) {
            player.setPlaybackParameters(new com.google.android.exoplayer2.PlaybackParameters(speed, 1f));
        }
    }

    /**
     * Captions in the chosen language are preferred; "Off" (no language) prefers none.
     */
    @Override
    public void onCaptionSelected(FiltersEntity selected, boolean isSelectedInCC) {
        caption = selected.getLabel();
        // Built from default parameters, so any other track-selection setting made earlier is
        // replaced. An "Off" choice gives a null language.
        trackSelectorParameters = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector.ParametersBuilder()
                .setPreferredTextLanguage(isSelectedInCC ? selected.getLanguageKey() : null)
                .build();
        if (trackSelector != null) {
            // Applied at once when a player exists; otherwise the stored parameters are used by
            // the next player.
            trackSelector.setParameters(trackSelectorParameters);
        }
    }

    @Override
    public void onCaptionsDismissed() {
        updateSystemUi();
    }

    @Override
    public void onVisibilityChange(int visibility) {
        topControls.setVisibility(visibility);
    }

    @Override
    public void onBackClicked() {
        onBackPressed();
    }

    @Override
    public void toggleOrientation() {
        if (isPortrait()) {
            // The requested orientation fixes the screen until toggled again;
            // onConfigurationChanged then lays out the new form.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void updateChatVisibility(boolean status) {
        // A recorded item has no chat.
    }

    /**
     * Back in full screen returns to portrait first.
     */
    @Override
    public boolean handleBackPress() {
        if (!isPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return true;
        }
        return false;
    }

    @Override
    public void onPrev() {
        // Opened from a notification, "previous" simply goes back.
        if (fromNotification) {
            onBackPressed();
            return;
        }
        broadcastItemAction("prev", false);
        finish();
    }

    /**
     * Moves on to the next item; an item not yet completed is marked completed first (on the
     * server when online, else in the saved report). A forced-completion video must have been
     * watched to the end.
     */
    @Override
    public void onNext() {
        // Nothing needs completing here: the broadcast asks for the next item without unlocking
        // it.
        if (isCompleted || isSample || AppUtils.isSdCardPath(courseType)) {
            if (fromNotification) {
                onBackPressed();
                return;
            }
            broadcastItemAction("next", false);
            finish();
            return;
        }
        // The video has not been watched to the end, so the user stays on it with a message.
        if (mustWatchToEnd()) {
            Toast.makeText(this, appLevel.getLocalizedString(R.string.video_force_completion_msg, "video_force_completion_msg"), Toast.LENGTH_SHORT).show();
            return;
        }
        // Taken now so the seconds travel with the completion instead of being reported again in
        // onStop.
        int seconds = takeUnreportedSeconds();
        if (AppUtils.isNetworkConnected(this)) {
            // A previous completion still running is cancelled, so only one is pending.
            if (completeTask != null) {
                completeTask.cancel(true);
            }
            completeTask = new CompleteItemTask(this, this, courseId, itemId, seconds);
            completeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            movedOnToNext = true;
            preferences.markCourseItemCompleted(courseId, itemId, seconds, true);
            finishWithNext();
        }
    }

    @Override
    public void onItemCompleted(String courseId, String completedItemId) {
        // Callbacks for other items are ignored.
        if (!completedItemId.equalsIgnoreCase(itemId)) {
            return;
        }
        movedOnToNext = true;
        isCompleted = true;
        preferences.markCourseCompleted(this.courseId, itemId);
        finishWithNext();
    }

    /**
     * From a download notification the contents screen may not be open: it is opened instead.
     */
    private void finishWithNext() {
        if (fromNotification) {
            // The contents screen is opened only when AppUtils.isTopActivity returns true; this
            // screen finishes either way.
            if (AppUtils.isTopActivity(this)) {
                Intent intent = new Intent(this, CourseTocActivity2.class);
                intent.putExtra("IS_DOWNLOADED", isDownloaded);
                intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
                intent.putExtra("TITLE", "");
                intent.putExtra("COURSE_ID", courseId);
                intent.putExtra("COURSE_TYPE", courseType);
                intent.putExtra("IS_SAMPLE", false);
                startActivity(intent);
            }
        } else {
            // The next item is asked for with its unlocking enabled, since this item is now
            // completed.
            broadcastItemAction("next", true);
        }
        finish();
    }

    @Override
    public void onError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStart2() {
        // Shows the no-connection message as a short toast.
        Toast.makeText(this, appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onComplete() {
    }

    private class ItemPagerAdapter extends FragmentStatePagerAdapter {

        private ItemPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // When discussion is allowed it is the first tab, before the description.
            return allowDiscussion ? 2 : 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (allowDiscussion && position == 0) {
                return appLevel.getLocalizedString(R.string.coursediscussion, "coursediscussion");
            }
            return appLevel.getLocalizedString(R.string.coursedescription, "coursedescription");
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            Fragment fragment;
            if (allowDiscussion && position == 0) {
                fragment = new DiscussionFragment();
                bundle.putString("FEED_TYPE", "All");
                bundle.putBoolean("FROM_COURSE_TAB", true);
                bundle.putBoolean("IS_SAMPLE", isSample);
                bundle.putString("CIRCLE_ID", "");
                bundle.putString("ITEM_ID", itemId);
                bundle.putString("COURSE_ID", courseId);
                bundle.putString("DISCUSSION_TYPE", "");
                bundle.putBoolean("IS_DOWNLOADED", isDownloaded);
                bundle.putBoolean("IS_VIDEO", true);
            } else {
                fragment = new ItemDescriptionFragment();
                bundle.putSerializable("ITEM_DESCRIPTION", itemDescription);
                bundle.putString("ITEM_ID", itemId);
                bundle.putString("COURSE_ID", courseId);
                bundle.putBoolean("IS_SAMPLE", isSample);
                bundle.putBoolean("IS_ITEM_DOWNLOADED", isItemDownloaded);
            }
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    private class PlayerErrorMessageProvider implements com.google.android.exoplayer2.util.ErrorMessageProvider<ExoPlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            String errorString = getString(R.string.error_generic);
            // Type 1 is ExoPlayer's renderer error; only a decoder initialization failure gets a
            // specific message.
            if (e.type == 1) {
                Exception cause = e.getRendererException();
                if (cause instanceof com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) {
                    com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException decoderException = (com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) cause;
                    // Without a decoder name, the message depends on the cause: the decoder query
                    // failed, a secure decoder was needed, or no decoder exists for the MIME type.
                    // With a name, the named decoder could not be created.
                    if (decoderException.decoderName == null) {
                        if (decoderException.getCause() instanceof com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderException.secureDecoderRequired) {
                            errorString = getString(R.string.error_no_secure_decoder, decoderException.mimeType);
                        } else {
                            errorString = getString(R.string.error_no_decoder, decoderException.mimeType);
                        }
                    } else {
                        errorString = getString(R.string.error_instantiating_decoder, decoderException.decoderName);
                    }
                }
            }
            // The integer part of the pair is always 0; only the text varies.
            return Pair.create(0, errorString);
        }
    }
}
