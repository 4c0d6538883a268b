/*
 * Plays one video inside a WebView. It builds an HTML page for the video type: Vimeo, SproutVideo,
 * raw embed code, or YouTube wrapped in the Plyr player, with scripts and styles read from raw
 * resources. A JavaScript bridge calls back on ready, play, pause, end and fullscreen, and these
 * calls start or stop two timers. One timer reports watch time to the server each minute; the
 * other moves a watermark showing the user's phone or email to random spots. When opened from a
 * course, the activity adds discussion and description tabs, tracks remaining viewing time, and
 * completes items or moves to the next or previous one through a bottom sheet and a local
 * broadcast. onPause reports any unreported time and stops the timers; onResume reloads the
 * remaining time and restarts them.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.hardware.display.DisplayManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.callbacks.NetworkCallback;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.CourseListFragment;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.ItemDescriptionFragment;
import com.galridex.reader.fragments.NextPrevSheet;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.CompleteItemTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Serves as the network callback for item completion and as the navigation listener for the
 * next/previous sheet, so CompleteItemTask and NextPrevSheet both report back here.
 */
public class YouTubePlayerActivity extends AppCompatActivity implements NetworkCallback, NextPrevSheet.NavigationListener {
    /**
     * Holds the user's phone and/or email; showWatermark repositions it at random and hides it
     * again.
     */
    private TextView watermarkView;
    private ImageView brandLogo;
    private LinearLayout progressContainer;
    private FrameLayout playerContainer;
    private Handler mainHandler;
    private WebView webView;
    private AppSettingsStore appSettings;
    /**
     * True only when the intent carries COURSE_ID. It selects the course layout, the course
     * watch-time endpoint and the completion flow.
     */
    private boolean fromCourse = false;
    /**
     * For course items this is ITEM_ID, not the provider's video id. Broadcasts, discussion
     * arguments and completion checks all compare against it.
     */
    private String videoId = "";
    private String videoType = "";
    private String videoTitle = "";
    private String courseId = "";
    private String itemDescription = "";
    /**
     * Provider-specific source for the player page: a YouTube or Vimeo id, a SproutVideo embed
     * URL, or raw embed HTML, depending on videoType.
     */
    private String itemVideoId = "";
    /**
     * Reused on every minute tick for non-course videos and written from the timer thread.
     */
    Map<String, String> sessionParams = new HashMap<>();
    Timer sessionTimer;
    TimerTask sessionTimerTask;
    /**
     * Milliseconds the watermark stays visible after each move, taken from the
     * videoWatermarkDuration setting in seconds.
     */
    private int watermarkStartDelay;
    /**
     * Timer period between watermark moves, equal to twice the visible duration, so the mark is
     * shown for half of each cycle and hidden for the rest.
     */
    private int watermarkRepeatDelay;
    private TimerTask watermarkTimerTask;
    private Timer watermarkTimer;
    /**
     * Set once the item is completed, so onPause does not send another watch-time report for it.
     */
    private boolean movedOnToNext = false;
    private boolean allowWatermark = true;
    private boolean isSample = false;
    private ApplicationLevel appLevel;
    private ImageView backArrow;
    private boolean allowDiscussion = true;
    /**
     * True while a stored course validity exists. Only then do reports refresh remainingTime and
     * check for expiry.
     */
    private boolean hasRemainingTime = false;
    private boolean isCompleted = false;
    /**
     * Remaining viewing time loaded from settings on resume; null when the course has no stored
     * validity.
     */
    private Integer remainingTime;
    /**
     * Guard that makes startSessionTimers idempotent, because the bridge can signal ready, play
     * and start for the same playback.
     */
    private boolean sessionRunning = false;
    /**
     * At most one completion request is kept; onNext cancels the previous one before starting
     * another.
     */
    private CompleteItemTask itemSaveTask;
    /**
     * Pixel height of the portrait player, recomputed in onCreate from the screen width.
     */
    private int videoHeight = 200;

    private TextView titleView;
    /**
     * Makes the Plyr play-button handling run only once per activity.
     */
    private boolean playClicked = false;
    private ImageView moreOptions;
    private View topGradient;
    private ViewPager itemViewPager;
    private TabLayout tabLayout;
    /**
     * Sticky once an external display is found, so onResume keeps blocking playback.
     */
    private boolean screenCasting = false;

    @Override
    public void onStart2() {
        Toast.makeText(this, appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onPrev() {
        broadcastLocalItemEvent(videoId, "prev", false);
        stopSessionTimers();
        finish();
    }

    @Override
    public void onNext() {

        if(isCompleted || isSample) {
            broadcastLocalItemEvent(videoId, "next", false);
            stopSessionTimers();
            finish();
        } else {
            // Cancelling first keeps two completion requests from racing for the same item.
            if(itemSaveTask != null) {
                itemSaveTask.cancel(true);
            }

            // Seconds watched since the last report, for example 95,400 ms since
            // sessionStartMillis becomes 95 seconds sent with the completion.
            long milliseconds = System.currentTimeMillis() - sessionStartMillis;
            long totalSeconds = milliseconds / 1000;
            // Resetting the start here keeps those seconds from being counted again by the next
            // minute tick or the onPause report.
            sessionStartMillis = System.currentTimeMillis();
            itemSaveTask = new CompleteItemTask(this, this, courseId, videoId, totalSeconds);
            itemSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Supplies the course tabs: discussion at position 0 and description at position 1. When
     * discussion is disabled, only the description page is offered.
     */
    private class CoursePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Built when the adapter is constructed, which happens in onCreate after appLevel has been
         * assigned.
         */
        private final String[] tabTitles = new String[] { appLevel.getLocalizedString(R.string.coursediscussion, "coursediscussion"), appLevel.getLocalizedString(R.string.coursedescription, "coursedescription")};

        private CoursePagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public int getCount() {
            return allowDiscussion ? 2 : 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // With discussion disabled the single page is position 0, and it is titled as the
            // description tab.
            return allowDiscussion ? tabTitles[position] : tabTitles[1];
        }

        @Override
        public Fragment getItem(int position) {
            // Remaps position 0 to 1 when discussion is off, so the only page created is the
            // description fragment.
            position = allowDiscussion ? position : 1;
            Bundle bundle;
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new DiscussionFragment();
                    bundle = new Bundle();
                    bundle.putString("FEED_TYPE", "All");
                    bundle.putBoolean("FROM_COURSE_TAB", true);
                    bundle.putBoolean("IS_SAMPLE", isSample);
                    bundle.putString("CIRCLE_ID",  "");
                    bundle.putString("ITEM_ID", videoId);
                    bundle.putString("COURSE_ID", courseId);
                    bundle.putString("DISCUSSION_TYPE", "");
                    bundle.putBoolean("IS_DOWNLOADED", false);
                    bundle.putBoolean("IS_VIDEO", true);
                    fragment.setArguments(bundle);
                    break;

                case 1:
                    fragment = new ItemDescriptionFragment();
                    bundle = new Bundle();
                    bundle.putSerializable("ITEM_DESCRIPTION", itemDescription);
                    bundle.putString("ITEM_ID", videoId);
                    bundle.putString("COURSE_ID", courseId);
                    bundle.putBoolean("IS_SAMPLE", isSample);
                    bundle.putBoolean("IS_ITEM_DOWNLOADED", false);
                    fragment.setArguments(bundle);
                    break;
            }
            return fragment;
        }
    }

    /**
     * When updateViewingHours returns true, the course is treated as expired: the task is cleared
     * and the home screen opens on the My Courses tab.
     */
    private void checkCourseExpired() {
        if (AppUtils.updateViewingHours(this, courseId, remainingTime)) {
            Toast.makeText(this, appLevel.getLocalizedString(R.string.course_expired_msg, "course_expired_msg"), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, HomeScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("GO_TO_TAB", "My Courses");
            startActivity(intent);
            finish();
        } else {
            // Clears tracking, so later reports stop updating remainingTime and onPause skips its
            // validity save.
            hasRemainingTime = false;
        }
    }

    /**
     * ENABLE_NEXT_ITEM carries showMessage, which is true only when the broadcast follows a
     * completed item.
     */
    private void broadcastLocalItemEvent(String currentItemId, String action, boolean showMessage) {
        Intent intent = new Intent("OPEN_COURSE_ITEM");

        intent.putExtra("CURRENT_ITEM_ID", currentItemId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", showMessage);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Portrait shows a 16:9 player above the title, divider and, for course items only, the tabs.
     * Landscape gives the whole screen to the player. The brand logo is sized 85 dp in portrait
     * and 130 dp in landscape.
     */
    private void applyOrientationLayout() {
        int iconSizeDp = 0;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait: video on top, then info/tabs beneath.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, videoHeight);
            playerContainer.setLayoutParams(videoParams);
            titleView.setVisibility(View.VISIBLE);
            findViewById(R.id.viewpager_divider).setVisibility(View.VISIBLE);
            if (fromCourse) {
                tabLayout.setVisibility(View.VISIBLE);
                itemViewPager.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
                itemViewPager.setVisibility(View.GONE);
            }
            iconSizeDp = 85;
        } else {
            // Landscape: fullscreen video, hide the course info panel.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            playerContainer.setLayoutParams(videoParams);
            titleView.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            itemViewPager.setVisibility(View.GONE);

            View divider = findViewById(R.id.viewpager_divider);
            divider.setVisibility(View.GONE);
            iconSizeDp = 130;
        }
        // dpToPx converts the chosen size for the current density before it is applied to both
        // dimensions.
        int iconSize = AppUtils.dpToPx(this, iconSizeDp);
        brandLogo.getLayoutParams().width = iconSize;
        brandLogo.getLayoutParams().height = iconSize;
        brandLogo.requestLayout();
    }

    private void postShowControls() {
        // The bridge methods call these post helpers so that view changes run on the thread that
        // owns mainHandler.
        mainHandler.post(() -> showControls());
    }

    private void postShowBrandLogo() {
        // The brand logo appears only over the default YouTube/Plyr player; the other three types
        // never show it.
        if (videoType.equals("vimeo") || videoType.equals("sproutvideo") || videoType.equals("embedCode")) {
            return;
        }

        mainHandler.post(() -> showBrandLogo());
    }

    private void postShowProgress() {
        mainHandler.post(() -> showProgress());
    }

    /**
     * Not cancelable, and its only button finishes the activity, so dismissing the dialog always
     * leaves the player.
     */
    private void showErrorDialog(String msg) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), (dialog, id) -> onErrorDialogDismissed(dialog, id))
                .show();
    }

    /**
     * Runs off the UI thread, from the minute timer or from reportWatchTimeAsync. With no network
     * it does nothing, and any failure is only logged.
     */
    private void reportWatchTime(int seconds) {
        if (AppUtils.isNetworkConnected(this)) {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("itemId", videoId);
                params.put("time", String.valueOf(seconds));
                params.put("apiVersion", "2");

                // Posts the seconds watched to the course time-update endpoint with apiVersion 2.
                ApiResponse watchTimeResponse = ApiClient.postRequest("/courses/" + courseId + "/time/update", params);

                if (hasRemainingTime) {
                    // A 200 response that contains timeRemaining replaces the local value; the
                    // value is then saved and the expiry check runs on the UI thread.
                    if (watchTimeResponse.getStatusCode() == 200 && watchTimeResponse.getBody().contains("timeRemaining")) {
                        JSONObject responseObj = new JSONObject(watchTimeResponse.getBody());
                        remainingTime = responseObj.getInt("timeRemaining");
                        appSettings.saveCourseValidity(courseId, remainingTime, false);
                        runOnUiThread(() -> checkCourseExpired());
                    } else {
                        // Without a usable response the remaining time is reduced locally, for
                        // example 1800 minus 60 reported seconds leaves 1740.
                        remainingTime -= seconds;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the span not yet reported when the activity pauses. Samples and items already
     * completed are skipped.
     */
    private void reportWatchTimeAsync() {
        if (isSample) {
            return;
        }

        if (movedOnToNext) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Because the minute task resets sessionStartMillis, this covers only the tail
                // since the last tick; pausing 25 seconds after a tick sends 25.
                long milliseconds = System.currentTimeMillis() - sessionStartMillis;
                int totalSeconds = (int) (milliseconds / 1000);
                reportWatchTime(totalSeconds);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * Registers a playback session for non-course videos with their id, title and type; failures
     * are only logged.
     */
    private void createVideoSession() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Map<String, String> params = new HashMap<>();
                params.put("videoId", videoId);
                params.put("videoTitle", videoTitle);
                params.put("videoType", videoType);
                params.put("pubId", "");

                try {
                    ApiClient.postRequest("users/videoSession/create", params);

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute(null, null, null);
    }

    private void postDelayedHideProgress() {
        // Gives the Plyr player two seconds after ready before its spinner is removed.
        mainHandler.postDelayed(() -> hideProgressDelayed(), 2000);
    }

    private void postHideControls() {
        mainHandler.post(() -> hideControls());
    }

    private void postDelayedHideBrandLogo() {
        // Leaves the logo visible for 3.5 seconds before hiding it.
        mainHandler.postDelayed(() -> hideBrandLogo(), 3500);
    }

    private void postHideProgress() {
        mainHandler.post(() -> hideProgress());
    }

    private void createWatermarkTask() {
        // A fresh task is needed for every start, because a TimerTask can be scheduled only once
        // and stopSessionTimers cancels the old Timer.
        watermarkTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread must not touch views, so the move is handed to the UI thread.
                runOnUiThread(() -> refreshWatermark());
            }

            private void refreshWatermark() {
                showWatermark();
            }
        };
    }

    /**
     * Counts as casting when more than one display exists and any display that is on has a name
     * outside the built-in, pen and screencap names. Matching names are gathered with a leading
     * comma each, and substring(1) drops the first comma before the names are shown in the
     * blocking dialog.
     */
    private boolean isScreenCasting() {
        if (DisplayManagerCompat.getInstance(this).getDisplays().length > 1) {
            String msg = "";
            for (Display display : DisplayManagerCompat.getInstance(this).getDisplays()) {
                if (display.getState() == Display.STATE_ON) {
                    if (!display.getName().contains("Built-in") && !display.getName().equalsIgnoreCase("Digital Pen off-screen display") && !display.getName().equalsIgnoreCase("screencap")) {
                        // Stays true for the life of the activity, so onResume shows the alert
                        // again.
                        screenCasting = true;
                        msg += "," + display.getName();
                    }
                }
            }

            if (screenCasting) {
                msg = msg.substring(1);
                showErrorDialog(getString(R.string.screen_cast_alert, msg));
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen awake while the player is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        appSettings = AppSettingsStore.getInstance(YouTubePlayerActivity.this);
        appLevel = ApplicationLevel.getInstance();

        if (appLevel.isMobileDataAllowed()) {
            // Screenshot blocking and the cast check are both applied only when
            // isMobileDataAllowed returns true.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

            if (isScreenCasting()) {
                // Returning here skips setContentView, so no views or player are created and the
                // dialog's button finishes the activity.
                return;
            }
        }

        setContentView(R.layout.activity_ytplayer);

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        }

        // Initialize video dimensions based on screen width and aspect ratio
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Sizes the portrait player at 16:9: a 1080 px wide screen gives 607 px. Narrow screens
        // are raised to a 200 px floor.
        videoHeight = (screenWidth * 9) / 16;

        if (videoHeight < 200) {
            videoHeight = 200;
        }

        // Created on the UI thread, so posts through it run there.
        mainHandler = new Handler();

        Intent intent = getIntent();

        // Extras from library playback, where the YouTube id is extracted from url_extra.
        if (intent.hasExtra("video_id")) {
            videoId = intent.getStringExtra("video_id");
            videoType = intent.getStringExtra("video_type");
            videoTitle =  intent.getStringExtra("video_title");
            itemVideoId = AppUtils.extractYoutubeVideoId(intent.getStringExtra("url_extra"));
        }

        // Course extras override the library ones; videoId becomes the course item id and
        // itemVideoId the provider source.
        if (intent.hasExtra("COURSE_ID")) {
            fromCourse = true;
            videoId = intent.getStringExtra("ITEM_ID");
            courseId = intent.getStringExtra("COURSE_ID");
            itemDescription = intent.getStringExtra("ITEM_DESCRIPTION");
            allowWatermark = intent.getBooleanExtra("ALLOW_WATER_MARK", true);
            isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
            isSample = intent.getBooleanExtra("IS_SAMPLE", false);
            videoTitle = intent.getStringExtra("ITEM_TITLE");
            itemVideoId = intent.getStringExtra("VIDEO_ID");
            videoType = intent.getStringExtra("ITEM_TYPE");

            if (intent.hasExtra("ALLOW_DISCUSSION")) {
                allowDiscussion = intent.getBooleanExtra("ALLOW_DISCUSSION", true);
            }
        }

        // Library videos keep the watermark too, so its timing is read for every caller.
        if (allowWatermark) {
            // With the setting at 10 seconds, the mark is visible for 10,000 ms and is moved every
            // 20,000 ms.
            watermarkStartDelay = appSettings.getResponseInt("videoWatermarkDuration", 10) * 1000;
            watermarkRepeatDelay = watermarkStartDelay + (appSettings.getResponseInt("videoWatermarkDuration", 10) * 1000);
        }

        playerContainer = findViewById(R.id.player_container);
        watermarkView = findViewById(R.id.debug_text_view);
        brandLogo = findViewById(R.id.brand_logo_text);
        itemViewPager = findViewById(R.id.video_item_viewpager);
        tabLayout = findViewById(R.id.tabs);
        webView = findViewById(R.id.secondary_webview);
        progressContainer = findViewById(R.id.progress_container);
        backArrow = findViewById(R.id.back_arrow);
        moreOptions = findViewById(R.id.more_options);
        topGradient = findViewById(R.id.top_gradient);
        titleView = findViewById(com.razorpay.R.id.title);
        titleView.setText(videoTitle);

        backArrow.setOnClickListener(v -> onBackButtonClicked(v));
        moreOptions.setOnClickListener(v -> onMoreOptionsClicked(v));

        // Samples leave the watermark text as laid out. For other videos it is the email alone, or
        // the phone above the email as two HTML lines.
        if (!isSample) {
            String phoneNo = appSettings.getUserJsonString("phone");
            if (phoneNo.isEmpty()) {
                watermarkView.setText(appSettings.getUserEmailWithoutAlias());
            } else {
                String html = "<p>" + phoneNo + "<br>" + appSettings.getUserEmailWithoutAlias() + "</p>";
                watermarkView.setText(Html.fromHtml(html));
            }
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // JavaScript is required for the player scripts and the bridge, and autoplay is allowed
        // without a user gesture.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are accepted because the players load in iframes from other
            // origins.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Course items set up the tabs and lay out immediately. Other videos in portrait are first
        // sent to landscape, and the layout is applied directly only when the screen is already
        // landscape.
        if (fromCourse) {
            CoursePagerAdapter coursePagerAdapter = new CoursePagerAdapter(getSupportFragmentManager());
            itemViewPager.setAdapter(coursePagerAdapter);
            tabLayout.setupWithViewPager(itemViewPager);
            applyOrientationLayout();
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                applyOrientationLayout();
            }
        }

        webView.setWebChromeClient(new FullscreenChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from following any navigation away from the
                // built player page.
                return true;
            }
        });

        // Each branch builds a complete HTML page around itemVideoId and loads it with a base URL.
        // Every branch registers the bridge under the same name, VideoPlayerJSInterFace, which the
        // bundled scripts call.
        switch (videoType) {
            case "vimeo":
                // The spinner is removed at once for this type; the logo hide is posted even
                // though postShowBrandLogo never shows the logo here.
                postHideProgress();
                postDelayedHideBrandLogo();

                webView.addJavascriptInterface(new VideoJsInterface(), "VideoPlayerJSInterFace");
                String jsScript = null;
                try {
                    // Raw resources are read in one call into a buffer sized by available(). If
                    // reading fails the exception is only logged, and the null script is
                    // concatenated as the text null.
                    InputStream jsInputStream = getResources().openRawResource(R.raw.vimeo);
                    int size = jsInputStream.available();
                    byte[] localByteArray = new byte[size];
                    jsInputStream.read(localByteArray);
                    jsScript = "\n\n<script type=\"text/javascript\">\n\n" + new String(localByteArray) + "\n</script>\n\n";
                    jsInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The Vimeo id is HTML-encoded into the iframe src, with title, byline, portrait
                // and badge turned off.
                String html = "<html><head><meta name='viewport' content='initial-scale=1.0'/></head><body style='margin:0;  background:black;'>"
                        + "<iframe style='margin: 0 auto;width:100%;height:100%;display:block;' src='https://player.vimeo.com/video/"
                        + TextUtils.htmlEncode(itemVideoId) + "?title=0&byline=0&portrait=0&badge=0' allow='autoplay;fullscreen;' frameborder='0' webkitallowfullscreen allowfullscreen></iframe>"
                        + "<script src='https://player.vimeo.com/api/player.js'></script>"
                        + jsScript + "</body></html>";

                // Loading with the app's domain as base URL gives the page an https origin rather
                // than a data URL.
                webView.loadDataWithBaseURL("https://" + appSettings.getDomainName(), html, "text/html", "UTF-8", null);
                break;

            case "sproutvideo":
                postHideProgress();
                postDelayedHideBrandLogo();
                webView.addJavascriptInterface(new VideoJsInterface(), "VideoPlayerJSInterFace");

                String SPROUT_JS = null;
                try {
                    InputStream jsInputStream = getResources().openRawResource(R.raw.sprout);
                    int size = jsInputStream.available();
                    byte[] localByteArray = new byte[size];
                    jsInputStream.read(localByteArray);
                    String str = new String(localByteArray);

                    // The script's video id is the path segment after /embed/, so
                    // ".../embed/abc123/def456" yields abc123. A URL without /embed/ throws here,
                    // which the catch only logs.
                    String videoIdAttr = itemVideoId.split("/embed/")[1];
                    videoIdAttr = videoIdAttr.split("/")[0];
                    // quote turns the id into a valid JavaScript string literal.
                    str = "\n\n<script type=\"text/javascript\" >" + "var spVideoId = " + JSONObject.quote(videoIdAttr) + ";\n\n" + str + "\n</script>\n\n";
                    SPROUT_JS = str;
                    jsInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String srcAttr = "";

                // playsinline is added with & when the URL already has a query string, and with ?
                // otherwise.
                if (itemVideoId.contains("?")) {
                    srcAttr = itemVideoId + "&playsinline=true";
                } else {
                    srcAttr = itemVideoId + "?playsinline=true";
                }

                String sproutHtml = "<!DOCTYPE html><html style='height:100%;'>"
                        + "<head><meta name='viewport' content='initial-scale=1.0, maximum-scale=1.0, user-scalable=no'/></head>"
                        + "<body style='margin:0;  background:black; height:100%;'><iframe class='sproutvideo-player' "
                        + "style='margin: 0 auto;width:100%;height:100%;display:block;border:none;' src='" + TextUtils.htmlEncode(srcAttr)
                        + "' allow='autoplay;fullscreen;' frameborder='0' webkitallowfullscreen allowfullscreen></iframe>"
                        + "<script src='https://c.sproutvideo.com/player_api.js'></script>"
                        + SPROUT_JS + "</body></html>";
                webView.loadDataWithBaseURL("https://" + appSettings.getDomainName(), sproutHtml, "text/html", "UTF-8", null);
                break;
            // For embed code, itemVideoId is the provider's own HTML and is inserted into the body
            // unescaped, followed by the bundled script.
            case "embedCode":
                postHideProgress();
                postDelayedHideBrandLogo();

                String EMBED_JS = null;
                String EMBED_CSS = null;
                try {
                    InputStream htmlInputStream = getResources().openRawResource(R.raw.embedcode);
                    int size = htmlInputStream.available();
                    byte[] localByteArray = new byte[size];
                    htmlInputStream.read(localByteArray);

                    String str = new String(localByteArray);
                    str = "\n\n<script type=\"text/javascript\">\n\n" + str + "\n</script>\n\n";
                    htmlInputStream.close();
                    EMBED_JS = str;

                    htmlInputStream = getResources().openRawResource(R.raw.embed);
                    size = htmlInputStream.available();
                    localByteArray = new byte[size];
                    htmlInputStream.read(localByteArray);
                    str = new String(localByteArray);
                    str = "<style type=\"text/css\">\n\n" + str + "\n\n</style>";
                    htmlInputStream.close();
                    EMBED_CSS = str;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                webView.addJavascriptInterface(new VideoJsInterface(), "VideoPlayerJSInterFace");

                String embedHtml = "<!DOCTYPE html><html style='height:100%;'><head><meta name='viewport' "
                        + "content='initial-scale=1.0, maximum-scale=1.0, user-scalable=no'/>"
                        + EMBED_CSS
                        + "</head>"
                        + "<body style='margin:0;  background:black; height:100%;'>"
                        + itemVideoId + EMBED_JS + "</body></html>";
                webView.loadDataWithBaseURL("https://" + appSettings.getDomainName(), embedHtml, "text/html", "UTF-8", null);
                break;
            // Any other type, including YouTube, embeds the iframe inside a Plyr container styled
            // by the bundled CSS. It uses PlayerJsInterface, which manages the progress overlay
            // and logo itself.
            default:
                String YT_JS = null;
                String YT_CSS = null;
                try {
                    InputStream inputStreamJs = getResources().openRawResource(R.raw.ayp_js);
                    int size = inputStreamJs.available();
                    byte[] localByteArray = new byte[size];
                    inputStreamJs.read(localByteArray);
                    String str = new String(localByteArray);
                    str = "\n\n<script type=\"text/javascript\">\n\n" + str + "\n</script>\n\n";
                    inputStreamJs.close();
                    YT_JS = str;

                    InputStream inputStreamCss = getResources().openRawResource(R.raw.ayp);
                    size = inputStreamCss.available();
                    localByteArray = new byte[size];
                    inputStreamCss.read(localByteArray);
                    str = new String(localByteArray);
                    str = "<style type=\"text/css\">\n\n" + str + "\n\n</style>";
                    inputStreamCss.close();
                    YT_CSS = str;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                webView.addJavascriptInterface(new PlayerJsInterface(), "VideoPlayerJSInterFace");

                String ytHtml = "<html><head><meta name=\"viewport\" content=\"viewport-fit=cover, width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>"
                        + YT_CSS
                        + "<link rel=\"stylesheet\" href=\"https://cdn.plyr.io/3.6.1/plyr.css\">"
                        + "</head>"
                        + "<body style='margin:0' class=\"yt_galridex\">"
                        + "<div class=\"plyr__video-embed\" id=\"player\">\n<iframe src=\n"
                        + "\"https://www.youtube.com/embed/" + TextUtils.htmlEncode(itemVideoId) + "?iv_load_policy=3&amp;modestbranding=1&amp;playsinline=1&amp;showinfo=0&amp;rel=0&amp;enablejsapi=1\""
                        + "allowtransparency allow=\"autoplay\">\n</iframe>\n</div>"
                        + "<script src=\"https://cdn.plyr.io/3.6.1/plyr.polyfilled.js\"></script>"
                        + YT_JS
                        + "</body></html>";
                // Uses the YouTube origin as the base URL instead of the app domain.
                webView.loadDataWithBaseURL("https://youtube.com", ytHtml, "text/html", "UTF-8", null);
                break;
        }
    }

    /**
     * The next label matches onNext: "next item" when no completion is needed, otherwise "complete
     * and continue".
     */
    public void showNextItemDialog() {
        NextPrevSheet dialog = new NextPrevSheet();
        Bundle args = new Bundle();
        args.putString("NEXT_LABEL", isCompleted || isSample ? appLevel.getLocalizedString(R.string.next_item, "next_item") : appLevel.getLocalizedString(R.string.complete_and_continue, "complete_and_continue"));
        args.putString("PREV_LABEL", appLevel.getLocalizedString(R.string.prev_item, "prev_item"));

        dialog.setArguments(args);
        dialog.setNavListener(this);
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    private void hideControls() {
        backArrow.setVisibility(View.GONE);
        moreOptions.setVisibility(View.GONE);
        topGradient.setVisibility(View.GONE);
    }

    private void hideBrandLogo() {
        brandLogo.setVisibility(View.GONE);
    }

    private void hideProgress() {
        progressContainer.setVisibility(View.GONE);
    }

    private void onBackButtonClicked(View view) {
        onBackPressed();
    }

    private void onMoreOptionsClicked(View view) {
        showNextItemDialog();
    }

    private void showControls() {
        backArrow.setVisibility(View.VISIBLE);
        moreOptions.setVisibility(View.VISIBLE);
        topGradient.setVisibility(View.VISIBLE);
    }

    private void showBrandLogo() {
        brandLogo.setVisibility(View.VISIBLE);
    }

    private void showProgress() {
        progressContainer.setVisibility(View.VISIBLE);
    }

    private void hideProgressDelayed() {
        progressContainer.setVisibility(View.GONE);
    }

    private void onErrorDialogDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void hideWatermark() {
        watermarkView.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves the watermark to a random spot and hides it after watermarkStartDelay. The x offset
     * falls between 0 and half the width. In portrait y is 0 to 159; in landscape it is 200 px
     * above center plus up to 349, so a 1080 px height gives 340 to 689.
     */
    public void showWatermark() {
        Random rand = new Random();
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int factorWidth = rand.nextInt(displaymetrics.widthPixels / 2);

        int factorHeight = 0;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            factorHeight = rand.nextInt(160);
        } else {
            // Landscape: random offset around the vertical center
            int centerTop = (displaymetrics.heightPixels / 2) - 200;
            factorHeight = centerTop + rand.nextInt(350);
        }

        // Very short landscape screens can make the center offset negative; the value is then
        // pinned to 10 px.
        if (factorHeight < 0) {
            factorHeight = 10;
        }

        int fHeight = factorHeight;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(factorWidth, fHeight, 0, 0);
        watermarkView.setLayoutParams(layoutParams);

        watermarkView.setVisibility(View.VISIBLE);

        // Runs on the UI thread through runOnUiThread, so this handler posts back there.
        new Handler().postDelayed(() -> hideWatermark(), watermarkStartDelay);
    }

    @Override
    public void onDestroy() {
        // Wakes any thread waiting on this activity's monitor before teardown.
        synchronized(this) {
            notifyAll();
        }

        stopSessionTimers();
        // A cast screen leaves onCreate before the layout is set, so there may be no web view.
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Synchronized because it is reached from the UI thread and from bridge calls on the WebView's
     * JavaScript thread. It does nothing while already running and never runs for samples.
     */
    public synchronized void startSessionTimers() {
        if (sessionRunning) {
            return;
        }

        if (isSample) {
            return;
        }

        if (!fromCourse && !videoId.isEmpty()) {
            // Non-course videos open a server session on every start, including each resume.
            createVideoSession();
        }

        sessionRunning = true;
        sessionTimer = new Timer();
        sessionStartMillis = System.currentTimeMillis();

        createSessionTask();
        // The first report fires after 60 seconds and then every 60 seconds.
        sessionTimer.schedule(sessionTimerTask, 60000, 60000);

        if (allowWatermark) {
            watermarkTimer = new Timer();
            createWatermarkTask();
            // The first watermark appears 15 seconds after start, then repeats every
            // watermarkRepeatDelay.
            watermarkTimer.schedule(watermarkTimerTask, 15000, watermarkRepeatDelay);
        }
    }

    /**
     * Clears the running flag even for samples, but returns early for them because they never
     * create timers. Cancelling a Timer discards its scheduled task.
     */
    public synchronized void stopSessionTimers() {
        sessionRunning = false;

        if (isSample) {
            return;
        }

        if (sessionTimer != null) {
            sessionTimer.cancel();
            sessionTimer = null;
        }

        if (watermarkTimer != null) {
            watermarkTimer.cancel();
            watermarkTimer = null;
        }
    }

    @Override
    public void onError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onItemCompleted(String message, String itemId) {
        if (itemId.equalsIgnoreCase(videoId)) {
            movedOnToNext = true;
            appSettings.markCourseCompleted(courseId, videoId);
            broadcastLocalItemEvent(videoId, "next", true);
            finish();
        }
    }

    /**
     * Start of the span not yet reported; it is reset on timer start, on each course minute tick
     * and in onNext.
     */
    long sessionStartMillis = System.currentTimeMillis();

    public void createSessionTask() {
        // Course videos reset the span start on the UI thread, then report a fixed 60 seconds
        // synchronously on the timer thread. Other videos post 60 seconds to the video session
        // endpoint when an id is known.
        sessionTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (isSample) {
                    return;
                }

                if (fromCourse) {
                    runOnUiThread(() -> resetSessionStart());

                    reportWatchTime(60);
                } else {
                    if (!videoId.isEmpty()) {
                        sessionParams.put("videoId", videoId);
                        sessionParams.put("time", String.valueOf(60));
                        try {
                            ApiClient.postRequest("users/videoSession/time/update", sessionParams);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            private void resetSessionStart() {
                sessionStartMillis = System.currentTimeMillis();
            }
        };
    }

    /**
     * Shows the WebView's HTML5 fullscreen view over the whole window, saving the UI flags and
     * orientation that were in effect so they can be restored on exit.
     */
    public class FullscreenChromeClient extends WebChromeClient {
        private View customView;
        private int savedSystemUiVisibility;
        private int savedOrientation;
        private CustomViewCallback customViewCallback;

        private FullscreenChromeClient() {
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while a view is already up is treated as a request to leave
            // fullscreen.
            if (customView != null) {
                onHideCustomView();
                return;
            }

            customView = view;
            // Saved before the immersive flags are set, so onHideCustomView can restore the exact
            // previous state.
            savedSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            savedOrientation = getRequestedOrientation();
            customViewCallback = callback;

            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            decor.addView(customView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));

            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        @Override
        public void onHideCustomView() {
            // 1. Remove the video view from the window decor
            ((FrameLayout) getWindow().getDecorView()).removeView(customView);
            customView = null;

            // 2. Restore the UI visibility and orientation
            getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
            setRequestedOrientation(savedOrientation);

            // 3. Notify the WebChromeClient that the view is hidden
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Drawable shown in place of the default poster before playback starts
            return BitmapFactory.decodeResource(getResources(), 2130837573);
        }
    }

    /**
     * Bridge for the Vimeo, SproutVideo and embed pages. Play, start and ready hide or show the
     * controls and start the timers; pause and end show the controls and stop them.
     */
    public class VideoJsInterface {
        @JavascriptInterface
        public void onPlayButtonClicked() {
            postHideControls();
            startSessionTimers();
        }

        @JavascriptInterface
        public void onPlaybackEnded() {
            postShowControls();
            stopSessionTimers();
        }

        @JavascriptInterface
        public void onPlaybackPaused() {
            postShowControls();
            stopSessionTimers();
        }

        @JavascriptInterface
        public void onPlayerReady() {
            // Unlike the Plyr bridge, ready already starts the session timers here.
            postShowControls();
            startSessionTimers();
        }

        @JavascriptInterface
        public void onStartPlayback() {
            postHideControls();
            startSessionTimers();
        }

        @JavascriptInterface
        public void onError() {
            postHideProgress();
        }

        /**
         * Fullscreen follows the sensor between both landscape directions; leaving it locks
         * portrait.
         */
        @JavascriptInterface
        public void enterFullscreen() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        @JavascriptInterface
        public void exitFullScreen() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Bridge for the YouTube/Plyr page. Readiness only shows the controls and hides the spinner
     * after two seconds; timers start when playback is clicked or starts.
     */
    public class PlayerJsInterface {
        @JavascriptInterface
        public void onPlayButtonClicked() {
            if (playClicked) {
                return;
            }

            playClicked = true;

            // After the first click, the spinner and logo stay up for six seconds before
            // resetPlayerOverlays clears them.
            postShowProgress();
            postShowBrandLogo();
            startSessionTimers();

            mainHandler.postDelayed(() -> resetPlayerOverlays(), 6000);
        }

        /**
         * Hides the spinner and controls at once and the logo 3.5 seconds later.
         */
        private void resetPlayerOverlays() {
            postHideProgress();
            postDelayedHideBrandLogo();
            postHideControls();
        }

        @JavascriptInterface
        public void onPlaybackEnded() {
            stopSessionTimers();
            postShowControls();
        }

        @JavascriptInterface
        public void onPlaybackPaused() {
            stopSessionTimers();
            postShowControls();
        }

        @JavascriptInterface
        public void onPlayerReady() {
            postDelayedHideProgress();
            postShowControls();
        }

        @JavascriptInterface
        public void onStartPlayback() {
            postHideProgress();
            postDelayedHideBrandLogo();
            postHideControls();
            startSessionTimers();
        }

        @JavascriptInterface
        public void onError() {
            postHideProgress();
        }

        @JavascriptInterface
        public void enterFullscreen() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        @JavascriptInterface
        public void exitFullScreen() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (fromCourse) {
            reportWatchTimeAsync();

            if (hasRemainingTime) {
                if (remainingTime != null) {
                    // Cleared before the check, so this save runs once per resume cycle.
                    hasRemainingTime = false;

                    if (AppUtils.updateViewingHours(this, courseId, remainingTime))  {
                        appSettings.saveCourseValidity(courseId, remainingTime, false);
                        // Tells the course list to reload when it is next shown.
                        CourseListFragment.reloadOnResume = true;
                    }
                }
            }
        }

        stopSessionTimers();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (screenCasting) {
            showErrorDialog(getString(R.string.screen_cast_alert, ""));
            return;
        } else if (appLevel.isMobileDataAllowed() && isScreenCasting()) {
            return;
        }

        if (fromCourse) {
            remainingTime = appSettings.getCourseValidity(courseId);

            if (remainingTime != null) {
                hasRemainingTime = true;
            }
        }

        startSessionTimers();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientationLayout();
    }

    @Override
    public void onCaptionsDismissed() {
        applyOrientationLayout();
    }

    @Override
    public void onBackPressed() {
        stopSessionTimers();
        finish();
        super.onBackPressed();
    }
}
