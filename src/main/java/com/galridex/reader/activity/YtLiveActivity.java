/*
 * Plays a YouTube video in a WebView wrapped in a Plyr player, with a chat pane, a moving
 * watermark and periodic watch-time reports to the server. onCreate reads the intent extras, adds
 * the chat fragment and loads a generated HTML page. Script in that page calls VideoPlayerBridge,
 * whose methods show or hide overlays through the main-thread handler and start or stop the
 * timers. While timersRunning is set, a timer reports 60 seconds each minute, and the remainder
 * since the last tick is reported on pause, end, back or onPause. The chat fragment calls
 * setChatEnabled and setBlocked, and the layout changes with screen orientation.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.network.ApiClient;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.ChatFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class YtLiveActivity extends AppCompatActivity implements ChatFragment.ChatStateListener, View.OnClickListener {
    private FrameLayout playerContainer;
    private Handler handler;
    TimerTask chatTimerTask;
    private TextView debugText;
    /**
     * Set the first time a completion request is attempted, so the completed call is posted at
     * most once per activity and onBackPressed knows to flag a table-of-contents refresh.
     */
    private boolean completionSent = false;
    private boolean isDownloaded = false;
    private String itemId = "", itemTitle = "", courseId = "";
    TimerTask progressTimerTask;
    Timer progressTimer;
    Timer chatTimer;
    Map<String, String> requestParams = new HashMap<String, String>();
    private boolean allowWatermark = true;
    /**
     * Set in onCreate; the progress task and onBackPressed act only while it is true.
     */
    private boolean active = false;
    private boolean isSample = false;
    private ImageView brandLogo;
    private boolean isCompleted = false;
    /**
     * Guarded by the synchronized startTimers/stopTimers so repeated start calls from onResume and
     * the bridge never schedule a second pair of timers; reportWatchTimeAsync also skips when it
     * is false.
     */
    private boolean timersRunning = false;
    private boolean isLive = true;
    private LinearLayout progressContainer;
    private AppSettingsStore userPrefs;
    private ImageView backArrow;
    private ApplicationLevel appLevel;
    private boolean liveChatEnabled = true, chatEnabled = true;
    private LinearLayout chatContainer;
    private ImageView sendButton;
    private EditText inputMessage;
    private LinearLayout dummyChatContainer;
    private LinearLayout titleContainer;
    private RelativeLayout addMessageContainer;
    private String chatToken;
    /**
     * Start of the interval not yet reported; reset when timers start and at each 60-second tick,
     * so a partial report covers only the seconds since then.
     */
    long lastTickMillis = System.currentTimeMillis();
    /**
     * Makes onPlayButtonClicked act only on the first click.
     */
    private boolean playStarted = false;

    /**
     * Runs on a timer or pool thread, never the main thread. Returns before touching
     * completionSent when offline, so the completion call is retried on a later report. The first
     * report for an item not already marked completed also posts the completed call, then every
     * report posts the seconds to the time-update endpoint; any exception is printed and dropped.
     */
    private void reportProgress(int seconds) {
        if (!AppUtils.isNetworkConnected(this)) return;
        try {
            if (!isCompleted && !completionSent) {
                completionSent = true;
                ApiClient.postRequest("/courses/" + courseId + "/videos/" + itemId + "/completed", new HashMap<>());
            }
            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("itemId", itemId);
            requestParams.put("time", String.valueOf(seconds));
            requestParams.put("apiVersion", "2");
            ApiClient.postRequest("/courses/" + courseId + "/time/update", requestParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the seconds since lastTickMillis on a pool thread, truncated: 45,900 ms since the
     * last tick gives 45. Callers call this before stopTimers, because stopTimers clears
     * timersRunning and this method would then return without reporting.
     */
    private void reportWatchTimeAsync() {
        if (isSample || !timersRunning) return;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                long now = System.currentTimeMillis();
                int secondsWatched = (int) ((now - lastTickMillis) / 1000);
                reportProgress(secondsWatched);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    private void clearChatInput() {
        inputMessage.setText("");
    }

    private void hideProgressDelayed() {
        // Leaves the loading indicator up for 2 seconds after the player reports ready.
        handler.postDelayed(this::hideProgress, 2000L);
    }

    /**
     * Acts only while the input has focus: it discards the typed text, hides the keyboard and
     * swaps the real input row back for the dummy placeholder.
     */
    private void closeChatInput() {
        if (inputMessage.hasFocus()) {
            clearChatInput();
            inputMessage.clearFocus();
            hideKeyboard(inputMessage);
            dummyChatContainer.setVisibility(View.VISIBLE);
            addMessageContainer.setVisibility(View.GONE);
        }
    }

    private void postHideBackArrow() {
        handler.post(this::hideBackArrow);
    }

    private void hideBrandLogoDelayed() {
        handler.postDelayed(this::hideBrandLogo, 3500L);
    }

    private void postHideProgress() {
        handler.post(this::hideProgressOnUi);
    }

    /**
     * Passes the item id, title, the user's first name and the chat token to a new ChatFragment in
     * chat_frame, and registers this activity as its listener so the fragment can call
     * setChatEnabled and setBlocked.
     */
    private void showChatFragment() {
        FragmentTransaction f = getSupportFragmentManager().beginTransaction();
        ChatFragment chatFragment = new ChatFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ITEM_ID", itemId);
        bundle.putString("ITEM_TITLE", itemTitle);
        bundle.putString("FNAME", userPrefs.getUserJsonString("fname"));
        bundle.putString("CHAT_TOKEN", chatToken);
        chatFragment.setArguments(bundle);
        chatFragment.setStateListener(this);
        f.replace(R.id.chat_frame, chatFragment);
        f.commit();
    }

    /**
     * Despite the field name, the task only shows the watermark overlay; the Timer thread hands
     * the work to the main thread because it changes views.
     */
    private void createChatTask() {
        chatTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(this::showDebugOverlayOnUi);
            }

            private void showDebugOverlayOnUi() {
                showDebugOverlay();
            }
        };
    }

    /**
     * Ignores empty input and sends nothing when no fragment is in chat_frame. Line separators are
     * removed rather than replaced, so "hi" and "there" on two lines are sent as "hithere".
     */
    private void sendChatMessage() {
        String message = inputMessage.getText().toString();
        if (!message.equals("")) {
            String singleLineMessage = message.replaceAll(System.getProperty("line.separator"), "");
            clearChatInput();
            ChatFragment chatFragment = (ChatFragment) this.getSupportFragmentManager().findFragmentById(R.id.chat_frame);
            if (chatFragment != null) {
                chatFragment.sendMessage(singleLineMessage);
            }
        }
    }

    private void hideProgress() {
        progressContainer.setVisibility(View.GONE);
    }

    private void hideBackArrow() {
        backArrow.setVisibility(View.GONE);
    }

    private void hideBrandLogo() {
        brandLogo.setVisibility(View.GONE);
    }

    private void hideProgressOnUi() {
        progressContainer.setVisibility(View.GONE);
    }

    private void onBackArrowClicked(View v) {
        onBackPressed();
    }

    private void showBackArrow() {
        backArrow.setVisibility(View.VISIBLE);
    }

    private void showBrandLogo() {
        brandLogo.setVisibility(View.VISIBLE);
    }

    private void showProgress() {
        progressContainer.setVisibility(View.VISIBLE);
    }

    private void hideDebugText() {
        debugText.setVisibility(View.INVISIBLE);
    }

    private void showBackArrowDelayed() {
        // Posts without delay so the view change runs on the main thread even when a bridge method
        // calls it.
        handler.post(this::showBackArrow);
    }

    /**
     * Portrait layout: the real input row shows directly whenever both chat flags are true, and
     * the dummy placeholder is always hidden.
     */
    private void updateChatVisibility() {
        chatContainer.setVisibility(chatEnabled && liveChatEnabled ? View.VISIBLE : View.GONE);
        addMessageContainer.setVisibility(chatEnabled && liveChatEnabled ? View.VISIBLE : View.GONE);
        dummyChatContainer.setVisibility(View.GONE);
        findViewById(us.zoom.videomeetings.R.id.divider).setVisibility(chatEnabled && liveChatEnabled ? View.VISIBLE : View.GONE);
    }

    private void showBrandLogoDelayed() {
        handler.post(this::showBrandLogo);
    }

    private void showProgressDelayed() {
        handler.post(this::showProgress);
    }

    @Override
    public void setChatEnabled(boolean b) {
        // Both flags get the same value here, so chat shows exactly when b is true. Landscape uses
        // the placeholder-based layout of setChatEnabled2; portrait uses updateChatVisibility.
        this.chatEnabled = b;
        this.liveChatEnabled = b;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setChatEnabled2(this.chatEnabled);
        }
        else
            updateChatVisibility();
    }

    /**
     * Each tick, unless the item is a sample or the activity is inactive, moves lastTickMillis
     * forward on the main thread and reports a full 60 seconds from the timer thread.
     */
    public void createProgressTask() {
        progressTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (isSample) return;
                if(active) {
                    runOnUiThread(this::resetLastTick);
                    reportProgress(60);
                }
            }
            private void resetLastTick() {
                lastTickMillis = System.currentTimeMillis();
            }
        };
    }


    @Override
    public void setBlocked(boolean b) {
        // A blocked user loses the send button and gets a disabled input with a localized notice
        // as its hint; unblocking restores both and the normal hint.
        if (b) {
            sendButton.setVisibility(View.INVISIBLE);
            inputMessage.setHint(appLevel.getLocalizedString(R.string.chat_blocked_user_msg, "chat_blocked_user_msg"));
            inputMessage.setEnabled(false);
        } else {
            sendButton.setVisibility(View.VISIBLE);
            inputMessage.setHint(appLevel.getLocalizedString(R.string.enter_chat_hint, "enter_chat_hint"));
            inputMessage.setEnabled(true);
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the dummy placeholder instead of the input row; tapping it in onClick swaps in the
     * real input. When chat is off, both rows are hidden.
     */
    public void setChatEnabled2(boolean b) {
        this.chatEnabled = b;
        chatContainer.setVisibility(chatEnabled && liveChatEnabled ? View.VISIBLE : View.GONE);
        if (chatEnabled && liveChatEnabled) {
            dummyChatContainer.setVisibility(View.VISIBLE);
            addMessageContainer.setVisibility(View.GONE);
        } else {
            dummyChatContainer.setVisibility(View.GONE);
            addMessageContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Samples never flag a refresh or record local completion. The remaining time is reported
        // before the timers stop, for the reason given on reportWatchTimeAsync.
        if (active && !isSample) {
            if (completionSent) {
                CourseTocActivity2.refreshRequired = true;
            }
            if (isDownloaded)
                userPrefs.markCourseCompleted(courseId, itemId);
        }
        reportWatchTimeAsync();
        stopTimers();
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A tap on the dummy placeholder opens the real input row and focuses it; a tap on the
        // thumbnail or timer view closes the input when chat is enabled.
        switch (v.getId()) {
            case R.id.dummy_chat_container:
                dummyChatContainer.setVisibility(View.GONE);
                addMessageContainer.setVisibility(View.VISIBLE);
                inputMessage.requestFocus();
                break;
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.send_chat:
                sendChatMessage();
                break;
            case R.id.thumbnail:
            case R.id.timer_view:
                if (chatEnabled) closeChatInput();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The player, logo and chat sizes depend on orientation, so the layout is rebuilt whenever
        // the configuration changes.
        applyOrientationLayout();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        userPrefs = AppSettingsStore.getInstance(this);
        appLevel = ApplicationLevel.getInstance();
        // The secure-window flag, which keeps the window out of screenshots and non-secure
        // displays, is set only when appLevel.isMobileDataAllowed() returns true.
        if (appLevel.isMobileDataAllowed())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_yt_live);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        }
        handler = new Handler();
        Intent intent = getIntent();
        active = true;
        isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
        itemId = intent.getStringExtra("ITEM_ID");
        courseId = intent.getStringExtra("COURSE_ID");
        allowWatermark = intent.getBooleanExtra("ALLOW_WATER_MARK", true);
        isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        String url = intent.getStringExtra("VIDEO_ID");
        isLive = intent.getBooleanExtra("IS_LIVE", false);
        chatToken = intent.getStringExtra("CHAT_TOKEN");
        liveChatEnabled = intent.getBooleanExtra("IS_LIVE_CHAT", true);
        itemTitle = intent.getStringExtra("ITEM_TITLE");
        playerContainer = findViewById(R.id.player_container);
        debugText = findViewById(R.id.debug_text_view);
        brandLogo = findViewById(R.id.brand_logo_text);
        WebView mWebView = findViewById(R.id.secondary_webview);
        progressContainer = findViewById(R.id.progress_container);
        backArrow = findViewById(R.id.back_arrow);
        chatContainer = findViewById(R.id.chat_container);
        ImageView thumbnailPlaceHolder = findViewById(R.id.chat_profile_pic);
        inputMessage = findViewById(R.id.input_message);
        dummyChatContainer = findViewById(R.id.dummy_chat_container);
        titleContainer = findViewById(R.id.title_container);
        final TextView itemTitleText = findViewById(R.id.live_class_title);
        addMessageContainer = findViewById(R.id.add_message_container);
        sendButton = findViewById(R.id.send_chat);
        itemTitleText.setText(itemTitle);
        sendButton.setOnClickListener(this);
        dummyChatContainer.setOnClickListener(this);
        // On recreation the saved flags replace the intent extras, and the fragment manager brings
        // back the chat fragment, so a new one is only added on first creation.
        if (savedInstanceState != null) {
            isLive = savedInstanceState.getBoolean("is_live");
            chatEnabled = savedInstanceState.getBoolean("is_chat_enabled");
            liveChatEnabled = savedInstanceState.getBoolean("is_live_chat");
        } else {
            showChatFragment();
        }
        backArrow.setOnClickListener(v -> onBackArrowClicked(v));
        // The user's profile thumbnail is loaded circle-cropped, with the bundled avatar shown if
        // the load fails.
        Glide.with(this)
                .load("https://app-server.example/readerapi/profile/" + appLevel.getUserId() + "/thumb")
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar).transition(
                        DrawableTransitionOptions.withCrossFade()).
                into(thumbnailPlaceHolder);
        // The watermark text is the user's email alone when no phone is stored; otherwise the
        // phone and email are shown on two lines through an HTML line break.
        if (!isSample) {
            String phoneNum = userPrefs.getUserJsonString("phone");
            if (phoneNum.isEmpty())
                debugText.setText(userPrefs.getUserEmailWithoutAlias());
            else {
                String debugString = "<p>" + phoneNum + "<br>" + userPrefs.getUserEmailWithoutAlias() + "</p>";
                debugText.setText(Html.fromHtml(debugString));
            }
        }
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");    //setting webView encoding
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // JavaScript must stay on: the player script and the VideoPlayerBridge callbacks depend on
        // it. Media may play without a user gesture so the embedded player can start on its own.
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
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // The embedded player frame runs on a different site from the page, so its cookies count
        // as third-party and must be accepted separately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cm.setAcceptThirdPartyCookies(mWebView, true);
        }
        final String[] jsContent = new String[2];
        // Only onDoubleTap returns true, so the touch listener consumes double taps and keeps them
        // from reaching the WebView, while other touches pass through.
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }
        });
        // Page script reaches the bridge methods under this name; they run on a WebView thread,
        // not the main thread.
        mWebView.addJavascriptInterface(new VideoPlayerBridge(), "VideoPlayerJSInterFace");
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
        String content = null;
        // The first raw resource becomes an inline script placed after the player library; the
        // second becomes an inline style in the head.
        try {
            InputStream inputStream = getResources().openRawResource(R.raw.ayp_js);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            content = "\n\n<script type=\"text/javascript\">\n\n" + new String(buffer) + "\n</script>\n\n";
            inputStream.close();

            InputStream inputStream2 = getResources().openRawResource(R.raw.ayp);
            byte[] buffer2 = new byte[inputStream2.available()];
            inputStream2.read(buffer2);
            jsContent[0] = "<style type=\"text/css\">\n\n" + new String(buffer2) + "\n\n</style>";
            inputStream2.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The video id is HTML-escaped because it is placed inside the iframe src attribute. The
        // query separators are written as &amp; for the same reason.
        String code = "<html><head><meta name=\"viewport\" content=\"viewport-fit=cover, " +
                "width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>" + jsContent[0] +
                "<link rel=\"stylesheet\" href=\"https://cdn.plyr.io/3.6.1/plyr.css\">" +
                "</head><body style='margin:0' class=\"yt_galridex\"><div class=\"plyr__video-embed\" id=\"player\">\n" +
                "<iframe src=\n" +
                "\"https://www.youtube.com/embed/" + (url == null ? null : TextUtils.htmlEncode(url)) +
                "?iv_load_policy=3&amp;modestbranding=1&amp;playsinline=1&amp;showinfo=0&amp;rel=0&amp;enablejsapi=1\"" +
                "allowtransparency allow=\"autoplay\">\n" +
                "</iframe>\n" +
                "</div><script src=\"https://cdn.plyr.io/3.6.1/plyr.polyfilled.js\"></script>" + content + "</body></html>";
        // Called before the page loads so the player area already has its orientation-specific
        // size when the video appears.
        applyOrientationLayout();

        // The page is given a YouTube origin as its base URL instead of the empty origin loaded
        // data would otherwise get.
        mWebView.loadDataWithBaseURL("https://youtube.com", code, "text/html", "UTF-8", null);

    }


    @Override
    public void onDestroy() {
        // Wakes any thread waiting on this activity's monitor before the timers are cancelled.
        synchronized (this) {
            this.notifyAll();
        }
        stopTimers();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports before stopping the timers; onResume restarts them when the activity comes back.
        reportWatchTimeAsync();
        stopTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        startTimers();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones read back in onCreate when savedInstanceState is not null.
        outState.putBoolean("is_live", isLive);
        outState.putBoolean("is_live_chat", liveChatEnabled);
        outState.putBoolean("is_chat_enabled", chatEnabled);
    }

    /**
     * Moves the watermark to a random spot and hides it after 5 seconds, so with the 15-second
     * timer it shows for 5 of every 15 seconds. The left margin is below half the screen width. In
     * portrait the top is 0 to 159 px. In landscape it is 150 to 499 px above h/2 - 200: with h =
     * 1080 that gives 340 to 689. A negative result, possible only when h/2 is under 200, becomes
     * 10.
     */
    public void showDebugOverlay() {
        final Random rand = new Random();
        final int w = this.getResources().getDisplayMetrics().widthPixels;
        final int h = this.getResources().getDisplayMetrics().heightPixels;
        final int leftMargin = rand.nextInt(w / 2); // Position for random
        int topMargin;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            topMargin = rand.nextInt(160);
        } else {
            topMargin = rand.nextInt(350) + h / 2 - 200;
        }
        if (topMargin < 0) topMargin = 10;
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT); // Width , height
        params.setMargins(leftMargin, topMargin, 0, 0); // Left, top, right, bottom

        debugText.setLayoutParams(params);
        debugText.setVisibility(View.VISIBLE);
        new Handler().postDelayed(this::hideDebugText, 5000);
    }

    /**
     * Synchronized because both the main thread and the bridge thread call it. The first progress
     * report comes 60 seconds after start, and the watermark, if allowed, first appears after 15
     * seconds and then every 15 seconds.
     */
    public synchronized void startTimers() {
        if (timersRunning || isSample) return;
        timersRunning = true;
        progressTimer = new Timer();
        lastTickMillis = System.currentTimeMillis();
        createProgressTask();
        progressTimer.schedule(progressTimerTask, 60000, 60000);
        if (allowWatermark) {
            chatTimer = new Timer();
            createChatTask();
            chatTimer.schedule(chatTimerTask, 15000, 15000);
        }
    }

    public synchronized void stopTimers() {
        // The flag is cleared before the sample check so reportWatchTimeAsync stops reporting in
        // every case. A cancelled Timer cannot be scheduled again, which is why startTimers always
        // builds new ones.
        timersRunning = false;
        if (isSample) return;
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (chatTimer != null) {
            chatTimer.cancel();
            chatTimer = null;
        }
    }

    private void applyOrientationLayout() {
        // Portrait gives the player a 200 dp strip, an 85 dp logo, the title and chat under its
        // flags. Landscape uses immersive full screen with the player filling the window, a 130 dp
        // logo, and the title, chat, divider and input row hidden.
        dummyChatContainer.setVisibility(View.GONE);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(this, 200));
            playerContainer.setLayoutParams(lp);
            int size = AppUtils.dpToPx(this, 85);
            brandLogo.getLayoutParams().width = size;
            brandLogo.getLayoutParams().height = size;
            brandLogo.requestLayout();
            titleContainer.setVisibility(View.VISIBLE);
            updateChatVisibility();
        } else { // landscape
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);    // hide status bar
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            playerContainer.setLayoutParams(lp);
            int size = AppUtils.dpToPx(this, 130);
            brandLogo.getLayoutParams().width = size;
            brandLogo.getLayoutParams().height = size;
            brandLogo.requestLayout();
            titleContainer.setVisibility(View.GONE);
            chatContainer.setVisibility(View.GONE);
            findViewById(us.zoom.videomeetings.R.id.divider).setVisibility(View.GONE);
            addMessageContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Callbacks from the page's player script. Each view change is posted to the main-thread
     * handler because these methods run on a WebView thread.
     */
    public class VideoPlayerBridge {
        @JavascriptInterface
        public void onPlayerReady() {
            hideProgressDelayed();
            showBackArrowDelayed();
        }

        @JavascriptInterface
        public void onStartPlayback() {
            postHideProgress();
            // The brand logo stays visible for 3.5 seconds after playback starts.
            hideBrandLogoDelayed();
            postHideBackArrow();
            startTimers();
        }

        @JavascriptInterface
        public void onPlaybackPaused() {
            // Pausing and ending are handled the same way: report the partial minute, stop
            // counting, and bring the back arrow back.
            reportWatchTimeAsync();
            stopTimers();
            showBackArrowDelayed();
        }

        @JavascriptInterface
        public void onPlaybackEnded() {
            reportWatchTimeAsync();
            stopTimers();
            showBackArrowDelayed();
        }

        @JavascriptInterface
        public void onError() {
            postHideProgress();
        }

        @JavascriptInterface
        public void enterFullscreen() {
            // Requests the orientation change; the layout itself is redone in
            // applyOrientationLayout through onConfigurationChanged or onCreate.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        @JavascriptInterface
        public void exitFullScreen() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        /**
         * Gets called where we hit the actual play button in the javascript video player.
         */
        @JavascriptInterface
        public void onPlayButtonClicked() {
            if (playStarted) return;
            playStarted = true;
            showProgressDelayed();
            showBrandLogoDelayed();
            postHideBackArrow();
            startTimers();
            // After 6 seconds the overlays are cleared, so the logo, hidden 3.5 seconds after
            // that, stays up for about 9.5 seconds from the first click.
            handler.postDelayed(this::hideOverlaysDelayed, 6000L);
        }

        private void hideOverlaysDelayed() {
            postHideProgress();
            hideBrandLogoDelayed();
            postHideBackArrow();
        }
    }
}
