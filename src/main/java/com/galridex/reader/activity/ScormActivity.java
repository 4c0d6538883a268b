/*
 * Shows one SCORM course item in a WebView, tracks how long the learner stays on it, and hands
 * navigation back to the course screen through local broadcasts. onCreate reads the item and
 * course ids from the launching intent, sets up the WebView, sets session cookies for the content
 * host and loads the URL. While the activity is resumed, a Timer reports sixty seconds every
 * minute. onPause reports the rest since the last report and stops the timer. The next control
 * either just navigates or starts CompleteItemTask, whose NetworkCallback results drive the
 * progress bar, the completion record and finishing the activity.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.callbacks.NetworkCallback;
import app.network.ApiClient;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.CompleteItemTask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ScormActivity extends AppCompatActivity implements NetworkCallback {

    private String itemId = "";
    private String courseId = "";
    private AppSettingsStore dataStore;
    private ProgressBar progressBar;
    private CompleteItemTask progressUploadTask;

    /**
     * Start of the span not yet reported as viewing time. It is reset by startTimer, by each timer
     * tick and by onNextClicked, and it is read on the UI thread, the timer thread and the pause
     * task's thread.
     */
    long lastTimeMillis = System.currentTimeMillis();

    /**
     * One request map is reused by every sendTimeUpdate call. That method is synchronized, so the
     * timer thread and the pause task never fill it at the same moment.
     */
    Map<String, String> params = new HashMap<String, String>();
    /**
     * Sample items are never timed or reported: startTimer, stopTimer and submitElapsedTime all
     * return early for them, and the next control only navigates.
     */
    private boolean isSample = false;
    private boolean isCompleted = false;
    /**
     * Set once the server confirms completion. After that, submitElapsedTime sends nothing,
     * because the time already went with CompleteItemTask.
     */
    private boolean isSubmitted = false;
    private ApplicationLevel appLevel;
    Timer timer;
    TimerTask timerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataStore = AppSettingsStore.getInstance(this);
        appLevel = ApplicationLevel.getInstance();
        // FLAG_SECURE is applied only when appLevel.isMobileDataAllowed() returns true; it blocks
        // screenshots and display on non-secure screens.
        if (appLevel.isMobileDataAllowed()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_scorm);
        WebView scorm_web_view = (WebView) findViewById(R.id.webview);
        View scorm_prev_item_seperator = findViewById(R.id.view_seperator);

        TextView nextField = (TextView) findViewById(R.id.next_item_label);
        TextView prevField = (TextView) findViewById(R.id.prev_item_label);
        progressBar = (ProgressBar) findViewById(R.id.scorm_progress_bar);

        Intent extras = getIntent();
        isSample = extras.getBooleanExtra("IS_SAMPLE", false);
        itemId = extras.getStringExtra("ITEM_ID");
        courseId = extras.getStringExtra("COURSE_ID");
        isCompleted = extras.getBooleanExtra("IS_COMPLETED", false);
        String position = extras.getStringExtra("INDEX");

        // Items that are already completed, and samples, only need navigation. Other items get a
        // label saying that the tap also marks the item complete.
        if (isCompleted || isSample) {
            nextField.setText(appLevel.getLocalizedString(R.string.next_item, "next_item"));
        } else {
            nextField.setText(appLevel.getLocalizedString(R.string.complete_and_continue, "complete_and_continue"));
        }

        prevField.setText(appLevel.getLocalizedString(R.string.prev_item, "prev_item"));

        // An INDEX of "first" hides the previous control together with its separator, since there
        // is no earlier item to open.
        if (position.equals("first")) {
            prevField.setVisibility(View.GONE);
            scorm_prev_item_seperator.setVisibility(View.GONE);
        }

        nextField.setOnClickListener(v -> onNextClicked(v));
        prevField.setOnClickListener(v -> onPrevClicked(v));

        WebSettings webSettings = scorm_web_view.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // enable cookies, including third-party ones, for the web view
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(scorm_web_view, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  // API 21
        {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // If the URL extra fails to parse, the stack trace is printed and mainDomain stays null;
        // the same extra is still passed to loadUrl below.
        URL url_items = null;
        String mainDomain = null;
        try {
           String  link = extras.getStringExtra("URL");
            url_items = new URL(link);
            mainDomain = url_items.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        scorm_web_view.setWebViewClient(new WebViewClient());
        scorm_web_view.setWebChromeClient(new WebChromeClient());

        // pass the session cookies to the SCORM content host
        cookieManager.setCookie(mainDomain, "userId=" + appLevel.getUserId() + "; Path=/;");
        cookieManager.setCookie(mainDomain, "orgId=" + appLevel.getOrganisationId() + "; Path=/;");
        cookieManager.setCookie("https://" + mainDomain, "authToken=" + appLevel.getSessionAuthToken() + "; Path=/; Secure;");

        scorm_web_view.loadUrl(extras.getStringExtra("URL"));
    }

    /**
     * Completed and sample items broadcast "next" and close at once. Otherwise, the seconds since
     * the last report are sent with CompleteItemTask, and this activity closes later, in
     * onItemCompleted.
     */
    private void onNextClicked(View scrom_next_item){
        if (isCompleted || isSample) {
            broadcastCourseItem(itemId, "next", false);
            stopTimer();
            finish();
        } else {
            // Only the newest completion request is kept; a repeated tap cancels the earlier task
            // before starting another.
            if (progressUploadTask != null) {
                progressUploadTask.cancel(true);
            }
            // Integer division drops partial seconds; for example, 89,999 ms gives 89. The clock
            // restarts here, so the timer's next report does not count these seconds again.
            long elapsedTime = (System.currentTimeMillis() - lastTimeMillis) / 1000;
            lastTimeMillis = System.currentTimeMillis();
            progressUploadTask = new CompleteItemTask(this, this, courseId, itemId, elapsedTime);
            progressUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    private void onPrevClicked(View scrom_prev_item){
        broadcastCourseItem(itemId, "prev", false);
        stopTimer();
        finish();
    }

    /**
     * Sends a local broadcast that only this app's receivers see. It carries the current item id,
     * the direction ("next" or "prev"), and whether the next item should be enabled; only
     * onItemCompleted sends true.
     */
    private void broadcastCourseItem(String itemId, String action, boolean enableNext) {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", itemId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", enableNext);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Does nothing when AppUtils reports no network. A failed post only prints its stack trace, so
     * the seconds for that call are not sent.
     */
    private synchronized void sendTimeUpdate(int elapsedTime) {
        if (AppUtils.isNetworkConnected(this)) {
            params.put("itemId", itemId);
            params.put("time", String.valueOf(elapsedTime));
            params.put("apiVersion", "2");
            try {
                ApiClient.postRequest("/courses/" + courseId + "/time/update", params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the post off the UI thread, because onPause must not wait on the network. For example,
     * the timer fires at 60 s (reports 60 and resets) and the pause comes at 95 s, so 35 is sent.
     */
    private void submitElapsedTime() {
        if (!isSample && !isSubmitted) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    long currentTime = System.currentTimeMillis();
                    int elapsedTime = (int) ((currentTime - lastTimeMillis) / 1000);
                    sendTimeUpdate(elapsedTime);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
        }
    }

    /**
     * Each tick counts as exactly sixty seconds, which matches the fixed period used in
     * startTimer.
     */
    public void initTimerTask() {
        timerTask = new TimerTask() {

            @Override
            public void run() {
                // The clock reset is posted to the UI thread, while the report itself goes out at
                // once on the timer's background thread.
                runOnUiThread(() -> this.resetStartTime());
                sendTimeUpdate(60);
            }

            private void resetStartTime() {
                lastTimeMillis = System.currentTimeMillis();
            }
        };
    }

    /**
     * Failure path of the NetworkCallback: hides the progress bar and shows the localized
     * no-connection message.
     */
    @Override
    public void onStart2() {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * A new Timer is built on each resume, because a cancelled Timer cannot schedule again.
     * Resetting lastTimeMillis here keeps time spent paused from being counted.
     */
    public void startTimer() {
        if (isSample) {
            return;
        }
        timer = new Timer();
        lastTimeMillis = System.currentTimeMillis();
        initTimerTask();
        // The first tick comes 60,000 ms after the start and then every 60,000 ms.
        timer.schedule(timerTask, 60000, 60000);
    }

    public void stopTimer() {
        if (isSample) {
            return;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Results for other items are ignored; the key is compared to itemId without regard to case.
     * On a match, the item is recorded as completed locally, the next item is opened with "next"
     * enabled, and the activity closes.
     */
    @Override
    public void onItemCompleted(String key, String value) {
        if (!value.equalsIgnoreCase(itemId)) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        // Set before finish(), so the onPause that follows does not report the same time a second
        // time.
        isSubmitted = true;
        dataStore.markCourseCompleted(courseId, itemId);
        broadcastCourseItem(itemId, "next", true);
        finish();
    }

    @Override
    public void onError(String error) {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    /**
     * If AppAppUtils.isTopActivity says nothing lies under this screen, HomeScreenActivity is
     * launched on the landing tab before the normal back handling closes this activity, so the
     * user does not leave the app.
     */
    @Override
    public void onBackPressed() {
        stopTimer();
        boolean isTop = AppUtils.isTopActivity(this);
        if (isTop) {
            Intent intent = new Intent(this, HomeScreenActivity.class);
            String landingTabName = AppUtils.getLandingTabName(this);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("GO_TO_TAB", landingTabName);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    /**
     * The remaining time is captured before the timer stops; submitElapsedTime reads
     * lastTimeMillis on its own thread.
     */
    @Override
    public void onPause() {
        super.onPause();
        submitElapsedTime();
        stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        startTimer();
    }

    /**
     * Shows the progress bar while the completion request is running; onItemCompleted, onError and
     * onStart2 hide it again.
     */
    @Override
    public void onComplete() {
        progressBar.setVisibility(View.VISIBLE);
    }
}
