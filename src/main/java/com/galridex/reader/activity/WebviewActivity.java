/*
 * Shows one course item in a WebView and moves the learner between items. onCreate reads intent
 * extras and picks one of four loading paths: a remote activity/form page with a JS bridge;
 * article HTML that ContentLoadTask fetches or decrypts from offline storage and wraps with
 * bundled CSS and JS; a scorm URL with session cookies; or a plain URL. While an item is in the
 * foreground, a Timer reports reading time in 60-second blocks, and onPause sends the partial
 * remainder. Previous/next actions send an OPEN_COURSE_ITEM local broadcast and finish; completion
 * goes through CompleteItemTask with this activity as its NetworkCallback, or through the offline
 * store. Reader settings take effect by calling JavaScript functions in the loaded page.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.ApiClient;
import app.network.ApiResponse;

import app.callbacks.NetworkCallback;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.NestedWebView;
import com.galridex.reader.reciever.CustomTabsBottomBarManager;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.CompleteItemTask;
import com.galridex.reader.utility.CourseDecryptManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class WebviewActivity extends AppCompatActivity implements NetworkCallback {
    /**
     * Pending file-chooser callback on API 21+. onShowFileChooser sets it, and onActivityResult
     * answers and clears it for request code 100.
     */
    public ValueCallback<Uri[]> uploadCallbackArray;
    /**
     * A new Timer is created on every startTimer, because a cancelled Timer cannot schedule again;
     * stopTimer cancels it and nulls it.
     */
    Timer timer;
    TimerTask timerTask;
    /**
     * Assigned only on ContentLoadTask's offline path. CustomWebViewClient serves resources of
     * downloaded courses through it, and stays on the network path while it is null.
     */
    private CourseDecryptManager decryptManager;
    private CompleteItemTask saveTimeTask;
    private ProgressBar progressBar;
    /**
     * The empty defaults let isActivityOrForm and itemType.length() run on plain-URL launches that
     * carry no ITEM_ID extra.
     */
    private String itemId = "", courseId = "", itemType = "", itemTitle, courseType;
    private NestedWebView webView;
    /**
     * itemMarkedCompleted and formSubmitted make saveTimeInBackground skip posting; allowPrint
     * comes from the article JSON; allowDiscussion defaults to true unless the intent says
     * otherwise.
     */
    private boolean isCompleted, hasItem = false, itemMarkedCompleted, formSubmitted = false, isSample = false, isDownloaded, allowPrint = false, allowDiscussion = true;
    Map<String, String> requestParams = new HashMap<>();
    private ApplicationLevel appLevel;
    private AppSettingsStore offlineManager;
    /**
     * Pre-Lollipop single-URI upload callback, answered and cleared in onActivityResult under
     * request code 1.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Start of the time not yet reported. startTimer, each timer tick and finishItem reset it;
     * saveTimeInBackground and finishItem measure from it.
     */
    long lastActiveTime = System.currentTimeMillis();
    /**
     * Null until showSettings first inflates the stub; the hide paths check for null before
     * touching it.
     */
    private View settingsView;
    private ViewStub settingsStub;
    /**
     * Written on the loadDiscussionCount worker thread and read in onPrepareOptionsMenu after
     * invalidateOptionsMenu runs on the UI thread.
     */
    private int discussionCount = 0;


    /**
     * Reads the current size back from the label text, so the label must hold an integer. At 15 or
     * below it only disables the button. For example, label 16 becomes 15 and the page receives
     * updateFontSize('15'); the button is disabled on the next click, not at the moment 15 is
     * reached.
     */
    private void decreaseFontSize(TextView textView, Button decrease, Button increase, View view) {
        int fontPos = Integer.parseInt(textView.getText().toString());
        if (fontPos <= 15) {
            decrease.setEnabled(false);
        } else {
            --fontPos;
            increase.setEnabled(true);
            textView.setText(String.valueOf(fontPos));
            updateFontSize2(fontPos);
        }

    }

    /**
     * Mirror of decreaseFontSize with an upper bound of 22. For example, 21 becomes 22 and is sent
     * to the page, and the following click disables the increase button without changing anything.
     */
    private void increaseFontSize(TextView textView, Button increase, Button decrease, View view) {
        int fontPos = Integer.parseInt(textView.getText().toString());
        if (fontPos >= 22) {
            increase.setEnabled(false);
        } else {
            ++fontPos;
            decrease.setEnabled(true);
            textView.setText(String.valueOf(fontPos));
            updateFontSize2(fontPos);
        }

    }

    /**
     * Moves the check mark to the chosen swatch by blanking the other two with a transparent
     * image, then asks the page script to switch to the "white" theme.
     */
    private void applyWhiteTheme(ImageView iv1, ImageView iv2, ImageView iv3, View view) {
        iv1.setImageResource(R.drawable.ic_right_gray);
        iv2.setImageResource(android.R.color.transparent);
        iv3.setImageResource(android.R.color.transparent);
        changeTheme2("white");
    }

    /**
     * Same pattern as applyWhiteTheme, with the second swatch checked and the "night" keyword sent
     * to the page.
     */
    private void applyNightTheme(ImageView iv1, ImageView iv2, ImageView iv3, View view) {
        iv1.setImageResource(android.R.color.transparent);
        iv2.setImageResource(R.drawable.ic_right);
        iv3.setImageResource(android.R.color.transparent);
        changeTheme2("night");

    }

    /**
     * Same pattern, with the third swatch checked and "sepia" sent to the page.
     */
    private void applySepiaTheme(ImageView iv1, ImageView iv2, ImageView iv3, View view) {
        iv1.setImageResource(android.R.color.transparent);
        iv2.setImageResource(android.R.color.transparent);
        iv3.setImageResource(R.drawable.ic_right_gray);
        changeTheme2("sepia");
    }

    /**
     * showSettings passes the icons in the order (justify, center, left), so iv3 here is the
     * left-align icon, and it is the one shown as enabled.
     */
    private void alignTextLeft(ImageView iv1, ImageView iv2, ImageView iv3, View view) {
        iv1.setBackgroundResource(R.drawable.bg_image_gray);
        iv2.setBackgroundResource(R.drawable.bg_image_gray);
        iv3.setBackgroundResource(R.drawable.bg_image_enabled);
        changeTextAlignment2("justify-left");
    }

    /**
     * Highlights the middle icon and sends the "justify-center" class name to the page script.
     */
    private void alignTextCenter(ImageView iv1, ImageView iv2, ImageView iv3, View view) {
        iv1.setBackgroundResource(R.drawable.bg_image_gray);
        iv2.setBackgroundResource(R.drawable.bg_image_enabled);
        iv3.setBackgroundResource(R.drawable.bg_image_gray);
        changeTextAlignment2("justify-center");
    }

    /**
     * iv1 is the justify icon given the call-site order, so it is the one highlighted before
     * "justify" is sent.
     */
    private void alignTextJustify(ImageView iv1, ImageView iv2, ImageView iv3, View view) {
        iv1.setBackgroundResource(R.drawable.bg_image_enabled);
        iv2.setBackgroundResource(R.drawable.bg_image_gray);
        iv3.setBackgroundResource(R.drawable.bg_image_gray);
        changeTextAlignment2("justify");
    }

    /**
     * The three line-height methods highlight one icon of (small, medium, large) and send the
     * matching class name to changeLineHeight in the page.
     */
    private void setLineHeightSmall(ImageView iv1, ImageView iv2, ImageView iv3, View view) {
        iv1.setBackgroundResource(R.drawable.bg_image_enabled);
        iv2.setBackgroundResource(R.drawable.bg_image_gray);
        iv3.setBackgroundResource(R.drawable.bg_image_gray);
        changeLineHeight2("line-height-small");
    }

    private void setLineHeightMedium(ImageView iv1, ImageView iv2, ImageView iv3, View view) {
        iv1.setBackgroundResource(R.drawable.bg_image_gray);
        iv2.setBackgroundResource(R.drawable.bg_image_enabled);
        iv3.setBackgroundResource(R.drawable.bg_image_gray);
        changeLineHeight2("line-height-medium");
    }

    private void setLineHeightLarge(ImageView iv1, ImageView iv2, ImageView iv3, View view) {
        iv1.setBackgroundResource(R.drawable.bg_image_gray);
        iv2.setBackgroundResource(R.drawable.bg_image_gray);
        iv3.setBackgroundResource(R.drawable.bg_image_enabled);
        changeLineHeight2("line-height-large");
    }

    /**
     * The broadcast goes through LocalBroadcastManager, so only receivers in this process see it.
     * ACTION is "next" or "prev", and ENABLE_NEXT_ITEM is true only on the paths where completion
     * has been recorded.
     */
    private void sendOpenItemBroadcast(String id, String action, boolean enableNext) {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", id);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", enableNext);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A ViewStub can inflate only once, so later calls just make the existing panel visible again.
     * The click listeners are set again on each call and replace the earlier ones. The controls do
     * not read the page's current state; the size label starts from whatever text the layout or an
     * earlier change left in it.
     */
    private void showSettings() {
        if (settingsView == null)
            settingsView = settingsStub.inflate();
        else
            settingsView.setVisibility(View.VISIBLE);

        final Button decreaseFont = settingsView.findViewById(R.id.decrease_font_btn);
        final Button increaseFont = settingsView.findViewById(R.id.increase_font_btn);

        final TextView fontSizeLabel = settingsView.findViewById(R.id.text_size_label);

        final TextView settingsLabel = settingsView.findViewById(R.id.setting_label);
        settingsLabel.setText(appLevel.getLocalizedString(R.string.settings, "settings"));

        decreaseFont.setOnClickListener(view -> decreaseFontSize(fontSizeLabel, decreaseFont, increaseFont, view));

        increaseFont.setOnClickListener(view -> increaseFontSize(fontSizeLabel, increaseFont, decreaseFont, view));

        final ImageView whiteBg = settingsView.findViewById(R.id.white_background);
        final ImageView blackBg = settingsView.findViewById(R.id.black_background);
        final ImageView sepiaBg = settingsView.findViewById(R.id.sepia_background);

        final ImageView lineHeightSmall = settingsView.findViewById(R.id.line_height_small);
        final ImageView lineHeightMedium = settingsView.findViewById(R.id.line_height_medium);
        final ImageView lineHeightLarge = settingsView.findViewById(R.id.line_height_large);

        final ImageView alignTextLeft = settingsView.findViewById(R.id.justify_left);
        final ImageView alignTextCenter = settingsView.findViewById(R.id.justify_center);
        final ImageView alignTextJustify = settingsView.findViewById(R.id.justify);


        whiteBg.setOnClickListener(view -> applyWhiteTheme(whiteBg, blackBg, sepiaBg, view));

        blackBg.setOnClickListener(view -> applyNightTheme(whiteBg, blackBg, sepiaBg, view));

        sepiaBg.setOnClickListener(view -> applySepiaTheme(whiteBg, blackBg, sepiaBg, view));

        alignTextLeft.setOnClickListener(view -> alignTextLeft(alignTextJustify, alignTextCenter, alignTextLeft, view));

        alignTextCenter.setOnClickListener(view -> alignTextCenter(alignTextJustify, alignTextCenter, alignTextLeft, view));

        alignTextJustify.setOnClickListener(view -> alignTextJustify(alignTextJustify, alignTextCenter, alignTextLeft, view));

        lineHeightSmall.setOnClickListener(view -> setLineHeightSmall(lineHeightSmall, lineHeightMedium, lineHeightLarge, view));

        lineHeightMedium.setOnClickListener(view -> setLineHeightMedium(lineHeightSmall, lineHeightMedium, lineHeightLarge, view));

        lineHeightLarge.setOnClickListener(view -> setLineHeightLarge(lineHeightSmall, lineHeightMedium, lineHeightLarge, view));

    }

    /**
     * Builds a custom tab whose bottom bar carries the localized next-item label for this course
     * item. When no tab intent is available it falls back to NewsLinkActivity. In both cases this
     * activity finishes, so the link replaces it.
     */
    void openLinkInTab(String url) {
        String nextItemText = appLevel.getLocalizedString(R.string.next_item, "next_item");
        CustomTabsIntent builder = CustomTabsBottomBarManager.createCustomTabsIntent(this, courseId,
                itemId, true, nextItemText, isSample);
        if (builder == null) {
            openNewsActivity(url);
        } else {
            builder.launchUrl(this, Uri.parse(url));
        }
        finish();
    }

    /**
     * Opens the URL in the in-app NewsLinkActivity under the item title, with the slide animation
     * used for other screens.
     */
    void openNewsActivity(String url) {
        Intent intent = new Intent(WebviewActivity.this, NewsLinkActivity.class);
        intent.putExtra("TITLE", itemTitle);
        intent.setData(Uri.parse(url));
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Online, it posts the seconds to /courses/{courseId}/time/update with apiVersion 2. Offline,
     * it records them locally only for downloaded courses; time for an offline, non-downloaded
     * item is dropped. The callers run it on the timer thread or an AsyncTask worker, which keeps
     * the network call off the UI thread. Request failures are only logged.
     */
    private void saveTimeSpent(int timeInSeconds) {
        if (AppUtils.isNetworkConnected(this)) {
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("itemId", itemId);
            requestParams.put("time", String.valueOf(timeInSeconds));
            requestParams.put("apiVersion", "2");
            String path = "/courses/" + courseId + "/time/update";
            try {
            ApiClient.postRequest(path,requestParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
        } else if (isDownloaded) {
            offlineManager.updateCourseItemTime(courseId, itemId, timeInSeconds);
        }
    }

    /**
     * The first tick fires 60 s after resume and then every 60 s. Sample items are never timed.
     */
    public void startTimer() {
        if (isSample)
            return;
        timer = new Timer();
        lastActiveTime = System.currentTimeMillis();
        initTimerTask();
        timer.schedule(timerTask, 60000, 60000);
    }

    /**
     * Sample items never start a timer, so there is nothing to cancel for them.
     */
    public void stopTimer() {
        if (isSample)
            return;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }

    /**
     * Each tick credits exactly 60 seconds. For example, resuming at t=0 posts 60 at t=60 and
     * again at t=120; pausing at t=150 makes saveTimeInBackground post the remaining 30. The reset
     * of lastActiveTime is posted to the UI thread, and the network post runs on the timer thread.
     */
    public void initTimerTask() {
        if (isSample)
            return;
        timerTask = new TimerTask() {
            public void run() {
                runOnUiThread(this::updateLastActiveTime);
                saveTimeSpent(60);
            }

            private void updateLastActiveTime() {
                lastActiveTime = System.currentTimeMillis();
            }
        };
    }

    /**
     * Nothing is posted once the form was submitted or the item was marked completed. The elapsed
     * time is cut to whole seconds, so 59.9 s counts as 59.
     */
    private void saveTimeInBackground() {
        if (formSubmitted || itemMarkedCompleted) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                long currentTime = System.currentTimeMillis();
                int sec = (int) ((currentTime - lastActiveTime) / 1000);
                saveTimeSpent(sec);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * Takes the seconds since the last report and resets the mark, so a following onPause only
     * counts time after this point. Online, any earlier CompleteItemTask is cancelled and a new
     * one reports back through this activity's NetworkCallback methods, with onItemCompleted
     * finishing the screen. Offline, completion and time are stored locally, next is enabled by
     * broadcast, and the activity finishes at once.
     */
    private void finishItem() {
        long currentTime = System.currentTimeMillis();
        long sec = (currentTime - lastActiveTime) / 1000;
        lastActiveTime = System.currentTimeMillis();
        if (AppUtils.isNetworkConnected(this)) {
            if (saveTimeTask != null) {
                saveTimeTask.cancel(true);
            }
            saveTimeTask = new CompleteItemTask(this, this, courseId, itemId, sec);
            saveTimeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            itemMarkedCompleted = true;
            offlineManager.markCourseItemCompleted(courseId, itemId, (int) sec, true);
            sendOpenItemBroadcast(itemId, "next", true);
            finish();
        }
    }

    /**
     * Prints the WebView's current content through the system print service, using default print
     * attributes and the app name plus " Document" as the job name.
     */
    private void printDocument() {
        PrintManager printManager = (PrintManager) this
                .getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

        printManager.print(getString(com.razorpay.R.string.app_name) + " Document", printAdapter,
                new PrintAttributes.Builder().build());
    }

    /**
     * Asks for one activity record (limit 1, skip 0) only to read the "total" count for this
     * course item. On a 200 response with valid JSON, the count is stored and onPostExecute
     * rebuilds the menu so the badge updates. Any other status or bad JSON leaves the count as it
     * was.
     */
    private void loadDiscussionCount() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> params2 = new HashMap<>();
                params2.put("limit", "1");
                params2.put("skip", "0");
                params2.put("courseId", courseId);
                params2.put("courseItemId", itemId);
                try {
                    String path = "activities/organization/" + appLevel.getOrganisationId();
                    response = ApiClient.sendGetAfterLogin(path,params2, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    JSONObject obj;
                    try {
                        obj = new JSONObject(response.getBody());
                        discussionCount = obj.optInt("total", 0);
                        return "true";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result != null && result.equalsIgnoreCase("true")) {
                    invalidateOptionsMenu();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Hides the panel only when it exists and is visible; settingsVisible is left to the caller.
     */
    private void hideSettings() {
        if (settingsView != null && settingsView.getVisibility() == View.VISIBLE) {
            settingsView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs JavaScript through a javascript: URL, so the loaded page must define updateFontSize.
     * The size reaches the page as a quoted string.
     */
    public void updateFontSize2(int size) {
        webView.loadUrl("javascript: updateFontSize('" + size + "');");
    }

    /**
     * Does nothing when the permission is already granted. When Android asks for a rationale, only
     * a toast is shown and no request is made in that call.
     */
    public void requestPermission(String origin, String perm, int reqId) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                perm)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    perm)) {
                Toast.makeText(this, "shouldShowRequestPermissionRationale", Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{perm},
                        reqId);
            }
        }
    }

    /**
     * Matching ignores case, so "Form" and "ACTIVITY" count as well.
     */
    private boolean isActivityOrForm() {
        return (itemType.equalsIgnoreCase("activity") || itemType.equalsIgnoreCase("form"));
    }

    /**
     * Returning false lets the WebView go on handling the touch for scrolling and taps; the touch
     * only closes an open settings panel.
     */
    private boolean onWebViewTouch(View v, MotionEvent event) {
        if (settingsView != null && settingsView.getVisibility() == View.VISIBLE) {
            settingsView.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * Cases in order: completed, sample or SD-card items just go next. An activity or form that
     * was not submitted also goes next without completion. A submitted one is marked in the
     * offline store and enables the next item. Any other item goes to finishItem and returns
     * early, so this screen stays open until the completion result arrives.
     */
    private void onNextClicked(View v) {
        String action;
        boolean enableNextItem = false;
        String currentItemId = itemId;
        if (isCompleted || isSample || AppUtils.isSdCardPath(courseType)) {
            action = "next";
        } else if (isActivityOrForm() && !formSubmitted) {
            action = "next";
        } else {
            if (isActivityOrForm() && formSubmitted) {
                offlineManager.markCourseCompleted(courseId, itemId);
                action = "next";
                enableNextItem = true;
            } else {
                finishItem();
                return;
            }
        }
        sendOpenItemBroadcast(currentItemId, action, enableNextItem);
        stopTimer();
        finish();
    }

    /**
     * Going back never records completion; it only stops the timer and tells the listener to open
     * the previous item.
     */
    private void onPrevClicked(View v) {
        sendOpenItemBroadcast(itemId, "prev", false);
        stopTimer();
        finish();
    }

    /**
     * Besides its NetworkCallback role, CompletionCheckTask calls this when there is no
     * connection; it hides the spinner and shows the no-internet toast.
     */
    @Override
    public void onStart2() {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this,
                appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Also used by CompletionCheckTask to show the server's refusal message or a generic error.
     */
    @Override
    public void onError(String error) {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the spinner, unlike the other callbacks, which hide it.
     */
    @Override
    public void onComplete() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Results for any other item id are ignored, so a completion meant for a different item cannot
     * close this screen. On a match, the item is marked in the offline store, next is enabled and
     * the activity finishes.
     */
    @Override
    public void onItemCompleted(String courseId, String itemId) {
        if (!itemId.equalsIgnoreCase(this.itemId)) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        itemMarkedCompleted = true;
        offlineManager.markCourseCompleted(this.courseId, this.itemId);
        sendOpenItemBroadcast(this.itemId, "next", true);
        finish();
    }

    /**
     * Like updateFontSize2, this depends on a changeTheme function in the page script; the theme
     * keyword is sent as a quoted string.
     */
    public void changeTheme2(String theme) {
        webView.loadUrl("javascript: changeTheme('" + theme + "');");
    }

    public void changeLineHeight2(String lineHeight) {
        webView.loadUrl("javascript: changeLineHeight('" + lineHeight + "');");
    }

    public void changeTextAlignment2(String alignment) {
        webView.loadUrl("javascript: changeTextAlignment('" + alignment + "');");
    }

    /**
     * Handles two callback styles by API level. On 21+, parseResult gives null on cancel, and the
     * callback is answered and then cleared so the page can open another chooser. Below 21,
     * request code 1 passes the single picked URI, or null when cancelled or when there is no
     * data. Any other code on that path only shows a failure toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT >= 21) {
            if (requestCode == 100) {
                if (null == uploadCallbackArray)
                    return;
                uploadCallbackArray.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                uploadCallbackArray = null;
            }
        } else {
            if (requestCode == 1) {
                if (null == uploadCallback)
                    return;
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                uploadCallback.onReceiveValue(result);
                uploadCallback = null;
            } else {
                Toast.makeText(this, "Failed to Upload Image", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * When AppUtils.isTopActivity reports true, the home screen is started with CLEAR_TOP and
     * NEW_TASK on the configured landing tab before the default back handling closes this screen.
     */
    @Override
    public void onBackPressed() {
        if (hasItem) {
            stopTimer();
        }

        boolean topActivity = AppUtils.isTopActivity(this);
        if (topActivity) {
            Intent intent = new Intent(WebviewActivity.this, HomeScreenActivity.class);
            String tab = AppUtils.getLandingTabName(WebviewActivity.this);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("GO_TO_TAB", tab);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // With IS_TAB set, the URL opens in a custom tab and finish() is requested when a tab
        // intent is available; onCreate still runs to the end afterwards.
        if(intent.hasExtra("IS_TAB")){
            CustomTabsIntent customTabsIntent = AppUtils.getCustomTabsIntent(WebviewActivity.this);
            if(null != customTabsIntent) {
                customTabsIntent.launchUrl(WebviewActivity.this, Uri.parse(intent.getStringExtra("URL")));
                finish();
            }
        }
        offlineManager = AppSettingsStore.getInstance(WebviewActivity.this);
        appLevel = ApplicationLevel.getInstance();
        // FLAG_SECURE is applied whenever isMobileDataAllowed() returns true; it keeps the window
        // out of screenshots and non-secure displays.
        if (appLevel.isMobileDataAllowed())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_webview2);
        webView = findViewById(R.id.webview);
        LinearLayout bottomView = findViewById(R.id.bottom_container);
        settingsStub = findViewById(R.id.stub_settings);
        TextView nextItem = findViewById(R.id.next_item_label);
        TextView prevItem = findViewById(R.id.prev_item_label);
        View separator = findViewById(R.id.view_seperator);
        progressBar = findViewById(R.id.webview_progress_bar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // getSupportActionBar is used here without the null check above, so the layout's toolbar
        // must have been set as the action bar.
        itemTitle = intent.getStringExtra("TITLE");
        getSupportActionBar().setTitle(itemTitle);
        // An ITEM_ID extra marks a course item. That enables the bottom navigation, the options
        // menu and time tracking, and all later hasItem checks depend on it.
        if (intent.hasExtra("ITEM_ID")) {
            hasItem = true;
            isSample = intent.getBooleanExtra("IS_SAMPLE", false);
            itemId = intent.getStringExtra("ITEM_ID");
            courseId = intent.getStringExtra("COURSE_ID");
            itemType = intent.getStringExtra("ITEM_TYPE");
            // INDEX is compared with equals, so a course-item intent must carry it; the value
            // "first" hides the previous button and its separator.
            String status = intent.getStringExtra("INDEX");
            isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
            courseType = intent.getStringExtra("COURSE_TYPE");
            isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
            if (intent.hasExtra("ALLOW_DISCUSSION"))
                allowDiscussion = intent.getBooleanExtra("ALLOW_DISCUSSION", true);
            // A non-empty ACTIVITY_DATA string means the form was already submitted, which changes
            // what the next button does.
            if (isActivityOrForm()) {
                if (intent.hasExtra("ACTIVITY_DATA")) {
                    String data = intent.getStringExtra("ACTIVITY_DATA");
                    formSubmitted = data != null && data.length() > 0;
                }
            }

            // Items that next will not complete get the plain next label; all others read as
            // complete-and-continue, which matches finishItem being called in onNextClicked.
            if (isCompleted || isSample || isActivityOrForm() || AppUtils.isSdCardPath(courseType)) {
                nextItem.setText(appLevel.getLocalizedString(R.string.next_item, "next_item"));
            } else {
                nextItem.setText(appLevel.getLocalizedString(R.string.complete_and_continue, "complete_and_continue"));
            }

            prevItem.setText(appLevel.getLocalizedString(R.string.prev_item, "prev_item"));

            if (status.equals("first")) {
                prevItem.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
            }

            nextItem.setOnClickListener(this::onNextClicked);
            prevItem.setOnClickListener(this::onPrevClicked);

        } else {
            bottomView.setVisibility(View.GONE);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Cookies must be accepted for the scorm branch, which sets session cookies below.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Branch order matters. Activity/form is tested before the generic non-scorm branch, which
        // would otherwise take them. An empty itemType, as on plain-URL launches, falls through to
        // the last branch.
        if (itemType.length() > 0 && isActivityOrForm()) {
            FormJsInterface formJsInterface = new FormJsInterface();
            webView.setWebViewClient(new CustomWebViewClient());
            webView.setWebChromeClient(new CustomWebChromeClient());
            webView.addJavascriptInterface(formJsInterface, "FormJsInterface");
            String url;
            // Sample items use the preview path with only the org id. Regular items add
            // apiVersion=2 and the session token, user id and org id as query parameters.
            if (isSample) {
                url = ApiClient.serverUrl("https://reader.example/readerapi/") + "preview/courses/mobile/" + courseId + "/activities/" + itemId + "/get?orgId=" + appLevel.getOrganisationId();
            } else {
                url = ApiClient.serverUrl("https://reader.example/readerapi/") + "/courses/mobile/" + courseId + "/activities/" + itemId + "/get?apiVersion=2&authToken=" + appLevel.getSessionAuthToken() + "&userId=" + appLevel.getUserId() + "&orgId=" + appLevel.getOrganisationId();
            }
            webView.loadUrl(url);
        } else if (itemType.length() > 0 && !itemType.equalsIgnoreCase("scorm")) {
            // Articles and links both come here. ContentLoadTask picks the content source and
            // decides between loading HTML and opening a link.
            ArticleJsInterface articleJsInterface = new ArticleJsInterface();
            webView.setWebViewClient(new CustomWebViewClient());
            webView.setWebChromeClient(new CustomWebChromeClient());
            webView.addJavascriptInterface(articleJsInterface, "JsInterface");
            String urlss;
            if (isSample) {
                urlss = "preview/courses/" + courseId + "/articles/" + itemId + "/get";
            } else {
                urlss = "v1/courses/" + courseId + "/articles/" + itemId + "/get";
            }
            new ContentLoadTask().execute(urlss);
            // Only this branch installs the touch listener that closes the settings panel.
            webView.setOnTouchListener(this::onWebViewTouch);
        } else if (itemType.equalsIgnoreCase("scorm")) {
            // Cookies for the user, org and session token are set on the host of the scorm URL
            // before loading it. If the URL is malformed, domain stays null.
            String domain = null;
            try {
                URL url = new URL(intent.getStringExtra("URL"));
                domain = url.getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            webView.setWebViewClient(new CustomWebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            cookieManager.setCookie(domain, "userId=" + appLevel.getUserId() + "; Path=/;");
            cookieManager.setCookie(domain, "orgId=" + appLevel.getOrganisationId() + "; Path=/;");
            cookieManager.setCookie(domain, "authToken=" + appLevel.getSessionAuthToken() + "; Path=/;");
            webView.loadUrl(intent.getStringExtra("URL"));
        } else {
            // The plain WebViewClient does not hide the spinner in onPageFinished, so it is hidden
            // at once.
            progressBar.setVisibility(View.GONE);
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            webView.loadUrl(intent.getStringExtra("URL"));
        }

        // The discussion badge is fetched only for logged-in article items while online, when
        // discussion is allowed.
        if (hasItem && itemType.equals("article") && offlineManager.isLoggedIn() && AppUtils.isNetworkConnected(this) && allowDiscussion) {
            loadDiscussionCount();
        }
    }

    /**
     * Only course items get the article menu; returning true still shows the menu, empty, for
     * plain pages.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (hasItem) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.course_article_menu, menu);
        }
        return true;
    }

    /**
     * Stops the timer so no tick runs after the activity is gone.
     */
    @Override
    public void onDestroy() {
        if (hasItem) {
            stopTimer();
        }
        super.onDestroy();
    }

    /**
     * The settings item toggles the panel using settingsVisible; home goes through onBackPressed,
     * so the up arrow stops the timer and may route to the home screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.settings:
                if (!settingsVisible) {
                    showSettings();
                    settingsVisible = true;
                } else {
                    hideSettings();
                    settingsVisible = false;
                }
                return true;
            case R.id.print_article:
                printDocument();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Tracks the toggle state for the settings menu item only; closing the panel by touching the
     * page does not change it.
     */
    public boolean settingsVisible = false;

    /**
     * Opens the discussion screen for this course item with the same ids, title and sample flag,
     * using the slide animation.
     */
    private void openDiscussion(View view) {
        Intent intent = new Intent(this, CourseItemDiscussionActivity.class);
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("ITEM_TITLE", itemTitle);
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("IS_SAMPLE", isSample);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * saveTimeInBackground reads lastActiveTime here, before onResume's startTimer resets it, so
     * the partial block since the last tick is captured. Stopping the timer afterwards prevents a
     * full 60-second tick from crediting background time.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (hasItem) {
            saveTimeInBackground();
            stopTimer();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Runs again after invalidateOptionsMenu, which is how allowPrint and discussionCount, set by
     * the background tasks, reach the menu. Settings is hidden for scorm, link and activity/form
     * items. The badge shows the count and is hidden at zero; for example, a total of 3 shows "3".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (hasItem) {
            menu.findItem(R.id.print_article).setVisible(allowPrint);

            if (itemType.equals("scorm") || itemType.equals("link") || isActivityOrForm()) {
                menu.findItem(R.id.settings).setVisible(false);
            }

            if (hasItem && itemType.equals("article") && allowDiscussion) {
                menu.findItem(R.id.discussion_action_button).setVisible(true);
                View actionView = menu.findItem(R.id.discussion_action_button).getActionView();
                TextView discussionBadge = actionView.findViewById(R.id.discussion_count);
                ImageView discussionIcon = actionView.findViewById(R.id.discussion_icom);
                discussionIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_chat_white));
                if (discussionCount > 0) {
                    discussionBadge.setVisibility(View.VISIBLE);
                    discussionBadge.setText(String.valueOf(discussionCount));
                } else {
                    discussionBadge.setVisibility(View.GONE);
                }
                actionView.setOnClickListener(this::openDiscussion);
            } else {
                menu.findItem(R.id.discussion_action_button).setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Restarts tracking from now, so time spent paused is not counted.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (hasItem) {
            startTimer();
        }
    }

    /**
     * Handles fullscreen video, web permission requests and file uploads for the activity/form and
     * article pages.
     */
    public class CustomWebChromeClient extends WebChromeClient {
        private View customView;
        private CustomViewCallback customViewCallback;
        private int savedOrientation;
        private int savedUiVisibility;

        private CustomWebChromeClient() {
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Supplies the poster shown before a video starts, decoded from the resource with this
            // integer id.
            return BitmapFactory.decodeResource(getResources(), 2130837573);
        }

        /**
         * A second show request while a view is already showing only hides the current one. The
         * current UI flags and orientation are saved for onHideCustomView, and the video view is
         * added full-size to the decor view with immersive fullscreen flags.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (customView != null) {
                onHideCustomView();
                return;
            }
            customView = view;
            savedUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            savedOrientation = getRequestedOrientation();
            customViewCallback = callback;

            FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
            decorView.addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        /**
         * Reverses onShowCustomView: removes the view, restores the saved flags and orientation,
         * then tells the WebView the view is gone. It relies on a callback saved by an earlier
         * show.
         */
        @Override
        public void onHideCustomView() {
            FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
            decorView.removeView(customView);
            customView = null;
            getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
            setRequestedOrientation(savedOrientation);
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        /**
         * Requests from any other origin are denied. Resources from an allowed origin are all
         * granted to the page, and for audio capture the app's own RECORD_AUDIO runtime permission
         * is also requested with code 101, since the web grant does not give it at OS level.
         */
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (!isReaderOrigin(request.getOrigin())) {
                request.deny();
                return;
            }
            request.grant(request.getResources());
            String[] perm = request.getResources();
            for (String aPerm : perm) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(aPerm)) {
                    requestPermission(request.getOrigin().toString(), Manifest.permission.RECORD_AUDIO, 101);
                }
            }
        }

        /**
         * Accepts only https origins whose host matches the API base host, ignoring case; port and
         * path are not compared. A null origin or host gives false.
         */
        private boolean isReaderOrigin(Uri origin) {
            if (origin == null || origin.getHost() == null) {
                return false;
            }
            Uri reader = Uri.parse("https://reader.example/readerapi/");
            return "https".equalsIgnoreCase(origin.getScheme())
                    && origin.getHost().equalsIgnoreCase(reader.getHost());
        }

        /**
         * An earlier pending callback is answered with null first so the WebView does not wait on
         * it. Returning true promises an answer later through onActivityResult. If no app can
         * handle the chooser intent, the callback is dropped and false is returned.
         */
        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            if (uploadCallbackArray != null) {
                uploadCallbackArray.onReceiveValue(null);
                uploadCallbackArray = null;
            }

            uploadCallbackArray = filePathCallback;

            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, 100);
            } catch (ActivityNotFoundException e) {
                uploadCallbackArray = null;
                Toast.makeText(WebviewActivity.this, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }

    }

    /**
     * Registered as "JsInterface" for articles; submitFormData has an empty body, so calls from
     * the page have no effect.
     */
    private static class ArticleJsInterface {
        @JavascriptInterface
        public void submitFormData(String data, String oId) {
        }

    }

    /**
     * Registered as "FormJsInterface" for activities and forms. onSubmit sets formSubmitted, which
     * makes next enable the following item and stops saveTimeInBackground from posting.
     */
    private class FormJsInterface {
        @JavascriptInterface
        public void onSubmit() {
            Toast.makeText(WebviewActivity.this,
                    appLevel.getLocalizedString(R.string.data_saved_successfully, "data_saved_successfully"),
                    Toast.LENGTH_SHORT).show();
            formSubmitted = true;
        }
    }

    /**
     * doInBackground returns a status string ("true", "false", "no_data" or "not_availabe",
     * spelled as written) that onPostExecute switches on. The fields are written on the worker
     * thread and read afterwards on the UI thread.
     */
    private class ContentLoadTask extends AsyncTask<String, Void, String> {
        String file, html;
        String availableFrom, availableUntil;

        @Override
        protected String doInBackground(String... strings) {
            // Online path: sample requests go without apiVersion. An IOException leaves the
            // placeholder ApiResponse, whose status then decides the switch.
            if (!isDownloaded) {
                ApiResponse apiResponse = new ApiResponse("",AppUtils.sessionCounter);
                Map<String, String> params = new HashMap<>();
                if (!isSample)
                    params.put("apiVersion", "2");
                try {
                    apiResponse = ApiClient.sendGet(strings[0], params);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                switch (apiResponse.getStatusCode()) {

                    case HttpURLConnection.HTTP_OK:
                        // For samples, the body itself is the content, and for links the body is
                        // the target URL.
                        if (isSample) {
                            if (itemType.equals("link")) {
                                html = apiResponse.getBody();
                                return "true";
                            } else {
                                file = apiResponse.getBody();
                            }
                        } else {
                            try {
                                JSONObject object = new JSONObject(apiResponse.getBody());
                                // When availability is "timebased" and isAvailable is false, the
                                // start and end times are formatted and the task stops with
                                // "not_availabe". A missing isAvailable defaults to true, so the
                                // item is shown.
                                if (object.has("galridex:availability") && object.getString("galridex:availability").equalsIgnoreCase("timebased")) {
                                    if (!object.optBoolean("galridex:isAvailable", true)) {
                                        availableFrom = AppUtils.formatTimestamp(object.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                                        availableUntil = AppUtils.formatTimestamp(object.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                                        return "not_availabe";
                                    }
                                }
                                // For links, the content field holds the URL, which goes straight
                                // back as html without being wrapped.
                                file = object.optString("galridex:content", "");
                                allowPrint = object.optBoolean("galridex:allowPrint", false);
                                if (itemType.equals("link")) {
                                    html = file;
                                    return "true";
                                }
                            } catch (JSONException e) {
                                return "false";
                            }
                        }
                        break;
                    default:
                        return "false";
                }
            } else {
                // Offline path: the download base path is a SAF tree URI ("content…"), a "file…"
                // path, or a plain directory. Any exception on this path leaves file empty, which
                // ends in "no_data".
                try {
                    String path = offlineManager.getDownloadBasePath(courseType);
                    // In the tree, a folder named exactly courseId is tried first, then the first
                    // entry whose name contains courseId.
                    if (path.startsWith("content")) {
                        Uri treeUri = Uri.parse(path);
                        DocumentFile selectedFolder = DocumentFile.fromTreeUri(WebviewActivity.this, treeUri);
                        DocumentFile courseDirectory = selectedFolder.findFile(courseId);
                        if (courseDirectory == null) {
                            DocumentFile[] cFile = selectedFolder.listFiles();
                            if (cFile != null) {
                                for (DocumentFile df : cFile) {
                                    if (df.getName().contains(courseId)) {
                                        courseDirectory = selectedFolder.findFile(df.getName());
                                        break;
                                    }
                                }
                            }
                        }
                        decryptManager = CourseDecryptManager.getDocumentInstance(WebviewActivity.this, courseId, courseDirectory);
                    } else if (path.startsWith("file")) {
                        String coursePath = path + File.separator + courseId;
                        File file = new File(coursePath);
                        if (!file.exists()) {
                            File[] dir = new File(path).listFiles();
                            if (dir != null) {
                                for (File f : dir) {
                                    if (f.getName().contains(courseId)) {
                                        coursePath = path + File.separator + f.getName();
                                        break;
                                    }
                                }
                            }
                        }
                        decryptManager = CourseDecryptManager.getFileInstance(courseId, coursePath);
                    } else {
                        path = offlineManager.getDownloadBasePath(courseType)
                                + File.separator
                                + appLevel.getUserId()
                                + File.separator + courseId;
                        decryptManager = CourseDecryptManager.getFileInstance(courseId, path);
                    }
                    // The decrypted item JSON must contain resource.content; a missing key throws
                    // and ends as "no_data".
                    JSONObject object = new JSONObject(decryptManager.readDecryptedJson(itemId));
                    file = object.getJSONObject("galridex:resource").getString("galridex:content");
                } catch (Exception e) {
                    e.printStackTrace();
                    file = "";
                }
            }
            // Empty content, from the offline failure path or an empty content field, gives
            // "no_data" instead of an empty page.
            if (!file.isEmpty()) {
                String css = "", jsMathJax = "", jsJquery = "", js = "", headerUser;
                // user values are quoted as JS string literals so that quotes in them cannot break the script
                headerUser = "\n<script>var SPUSER = {name: " + JSONObject.quote(offlineManager.getUserJsonString("fname")) + ",type: " + JSONObject.quote(offlineManager.getUserJsonString("type")) + ",segment: " + JSONObject.quote(offlineManager.getUserJsonString("segment")) + ", email: " + JSONObject.quote(offlineManager.getUserEmailWithoutAlias()) + "};</script>";
                InputStream is;
                // Each raw resource is read into a buffer sized by available() and wrapped in a
                // script or style tag. An exception leaves the parts not yet read as empty
                // strings, and the page is built without them.
                try {
                    Resources res = getResources();
                    is = res.openRawResource(R.raw.course_activity_js);
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    js = "\n<script type=\"text/javascript\">\n" + new String(buffer) + "\n</script>\n";
                    is.close();
                    is = res.openRawResource(R.raw.jquery_min);
                    buffer = new byte[is.available()];
                    is.read(buffer);
                    jsJquery = "\n<script type=\"text/javascript\">\n" + new String(buffer) + "\n</script>\n";
                    is.close();
                    is = res.openRawResource(R.raw.mathjax);
                    buffer = new byte[is.available()];
                    is.read(buffer);
                    jsMathJax = "\n<script type=\"text/javascript\">\n" + new String(buffer) + "\n</script>\n";
                    is.close();
                    is = res.openRawResource(R.raw.course_activity_css);
                    buffer = new byte[is.available()];
                    is.read(buffer);
                    css = "<style type=\"text/css\">\n\n";
                    css += new String(buffer);
                    css += "\n\n</style>";
                    // The regex matches a backslash followed by a double quote, so every `\"` in
                    // the CSS becomes `&quot;`.
                    css = css.replaceAll("\\\\\"", "&quot;");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Activities and forms wrap the content in a form with a Submit button whose
                // data-id is the item id, for the bundled script to act on; articles get the bare
                // content.
                if (isActivityOrForm()) {
                    html = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" +
                            css +
                            "\n" +
                            jsJquery +
                            js +
                            headerUser +
                            "\n\n<script type=\"text/javascript\" src=\"file:///android_asset/mathjax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script>\n\n" +
                            "\n</head><body><form><div id=\"articleHtml\">" + file + "</div>\n<div style=\"text-align:center\"><button id=\"submitBtn\" class=\"btn\" data-id='" + itemId + "'>Submit</button></div></form>" +
                            jsMathJax + "</body></html>";
                } else {
                    html = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" +
                            css +
                            "\n" +
                            jsJquery +
                            js +
                            headerUser +
                            "\n\n<script type=\"text/javascript\" src=\"file:///android_asset/mathjax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script>\n\n" +
                            "\n</head><body><div id=\"articleHtml\">" + file + "</div>" + jsMathJax + "</body></html>";
                }
                return "true";
            } else {
                return "no_data";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Toast toast;
            // The string comes from doInBackground; "false" and any other value fall to the
            // generic error toast.
            switch (s) {
                case "true":
                    // The print item's visibility depends on allowPrint, so the menu is rebuilt
                    // once the article JSON has set it.
                    if (allowPrint) {
                        invalidateOptionsMenu();
                    }
                    // html holds the link URL here. Completed items open it straight away;
                    // otherwise CompletionCheckTask records completion before opening.
                    if (itemType.equals("link")) {
                        if(isCompleted) {
                            openLinkInTab(html);
                        }else {
                            CompletionCheckTask task = new CompletionCheckTask(html);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        return;
                    }
                    // Using the API base as the base URL lets relative image and asset paths
                    // resolve to the server host, where shouldInterceptRequest recognises them.
                    String path = "https://reader.example/readerapi/";
                    webView.loadDataWithBaseURL(path, html, "text/html", "UTF-8", null);
                    break;
                case "no_data":
                    toast = Toast.makeText(WebviewActivity.this,
                            appLevel.getLocalizedString(R.string.no_data_found, "no_data_found"),
                            Toast.LENGTH_SHORT);
                    progressBar.setVisibility(View.GONE);
                    toast.show();

                    break;
                // OK closes the screen; the dialog is cancelable, so back dismisses only the
                // dialog.
                case "not_availabe":
                    progressBar.setVisibility(View.GONE);
                    String message = appLevel.getFormattedLocalizedString(R.string.item_availability_alert, "item_availability_alert", availableFrom, availableUntil);
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(WebviewActivity.this);
                    builder1.setMessage(message);
                    builder1.setCancelable(true);

                    builder1.setPositiveButton(
                            appLevel.getLocalizedString(R.string.ok, "ok"),
                            (dialog, id) -> {
                                dialog.dismiss();
                                finish();
                            });
                    builder1.show();

                    break;
                default:
                    toast = Toast.makeText(WebviewActivity.this,
                            appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                            Toast.LENGTH_SHORT);
                    progressBar.setVisibility(View.GONE);
                    toast.show();
                    break;
            }
        }
    }

    /**
     * Serves image and asset requests from decrypted local files or an authenticated fetch, and
     * routes link clicks by item type and scheme.
     */
    private class CustomWebViewClient extends WebViewClient {
        /**
         * Downloaded items are served by decryptManager from the decoded URL and its last path
         * segment; for example, ".../images/a%20b.png" gives the file name "a b.png". Online, only
         * URLs containing "articles" are rewritten, with each occurrence replaced, and get the
         * session query appended. They are then fetched over HTTPS with a 5 s connect timeout.
         * Returning null lets the WebView load the original URL itself.
         */
        private WebResourceResponse loadInterceptedResource(String url) {
            String modifiedUrl = null;
            if (isDownloaded && decryptManager != null) {
                try {
                    String decodedUrl = URLDecoder.decode(url, "UTF-8");
                    String fileName = decodedUrl.substring(decodedUrl.lastIndexOf('/') + 1);
                    return decryptManager.buildWebResourceResponse(decodedUrl, itemId, fileName);
                } catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException e) {
                    e.printStackTrace();
                }
            } else {
                if (url.contains("articles"))
                    modifiedUrl = url.replace("articles", "readerapi/articles");
                if (modifiedUrl != null) {
                    modifiedUrl += "?authToken=" + appLevel.getSessionAuthToken() + "&" + "userId=" + appLevel.getUserId() + "&" + "orgId=" + appLevel.getOrganisationId();
                    final String requestUrl = modifiedUrl;
                    try {
                        URL url1 = new URL(requestUrl);
                        HttpsURLConnection connection = (HttpsURLConnection) url1.openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("Accept-Charset", "UTF-8");
                        // A host passes only if it appears in the request URL or the API base, or
                        // equals the one named host, and the default verifier also accepts it.
                        connection.setHostnameVerifier((hostname, session) -> (requestUrl.contains(hostname)
                                || "https://reader.example/readerapi/".contains(hostname)
                                || hostname.equalsIgnoreCase("output-test-videos.s3.amazonaws.com"))
                                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));
                        connection.connect();
                        InputStream in = connection.getInputStream();
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            return new WebResourceResponse(AppUtils.getMimeTypeFromUrl(requestUrl), "UTF-8", in);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // The prefix is the API base with "/readerapi/" removed, which leaves the server's
            // scheme and host. Only image and asset URLs on that server are intercepted, and never
            // for scorm items.
            if (url.startsWith("https://reader.example/readerapi/".replace("/readerapi/", ""))) {
                if (!itemType.equals("scorm") && (url.contains("images") || url.contains("assets"))) {
                    return loadInterceptedResource(request.getUrl().toString());
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Older-API overload with the same matching as the request-based version above.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (url.startsWith("https://reader.example/readerapi/".replace("/readerapi/", ""))) {
                if (!itemType.equals("scorm") && (url.contains("images") || url.contains("assets"))) {
                    return loadInterceptedResource(url);
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Hides the spinner when any page load completes.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Link and scorm items navigate inside the WebView. Activity/form pages stay in the
         * WebView only for course activity URLs under the base (with the double slash built in
         * onCreate); other URLs open externally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (itemType.equals("link") || itemType.equals("scorm")) {
                return false;
            }

            if (isActivityOrForm()) {
                if (url.startsWith("https://reader.example/readerapi//courses/mobile/")) return false;
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(viewIntent);
                return true;
            }

            // A URL without a scheme is treated as http. Other non-web schemes go to whatever app
            // handles them, and a missing handler is only logged.
            String scheme = Uri.parse(url).getScheme();
            if (scheme == null) {
                url = "http://" + url;
            } else if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            // URLs containing this substring go to a specific browser package first, and to any
            // handler if that package is missing.
            if (url.contains("zoom")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                browserIntent.setPackage("com.android.chrome");
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException ex) {
                    browserIntent.setPackage(null);
                    startActivity(browserIntent);
                }
            } else {
                // Builds whose package name contains "partnerapp", or setups without a custom-tab
                // intent, use the in-app NewsLinkActivity. Every path below returns true, so the
                // WebView itself never loads these URLs.
                String packageName = getResources().getString(R.string.packageName);
                CustomTabsIntent customTabsIntent = AppUtils.getCustomTabsIntent(WebviewActivity.this);
                if (packageName.contains("partnerapp") || customTabsIntent == null) {
                    openNewsActivity(url);
                } else {
                    customTabsIntent.launchUrl(WebviewActivity.this, Uri.parse(url));
                }
            }
            return true;
        }
    }


    /**
     * Marks a link item completed on the server, with time 0, before opening it. doInBackground
     * returns "no_internet", "true" or "false" for onPostExecute.
     */
    private class CompletionCheckTask extends AsyncTask<Void, Void, String> {
        String message;
        String url = "";
        public CompletionCheckTask(String url) {
            this.url = url;
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (!AppUtils.isNetworkConnected(WebviewActivity.this)) {
                return "no_internet";
            }
            ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> params = new HashMap<>();
            params.put("time", "0");
            try {
                String requestUrl = "courses/" + courseId + "/items/" + itemId + "/completed";
                apiResponse = ApiClient.postRequest(requestUrl, params);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // "true" only means the response parsed; the boolean "response" field says whether
            // completion was accepted, and "message" is read only when it was refused.
            if (apiResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject object = new JSONObject(apiResponse.getBody());
                    itemMarkedCompleted = object.getBoolean("response");
                    if (!itemMarkedCompleted) {
                        message = (object.getString("message"));
                    }
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Accepted completion is also recorded in the offline store, and the link then opens
            // through openLinkInTab, which finishes this screen. A refusal shows the server
            // message.
            if (s.equalsIgnoreCase("true")) {
                if (itemMarkedCompleted) {
                    offlineManager.markCourseCompleted(courseId, itemId);
                    openLinkInTab(url);
                } else {
                    onError(message);
                }

            } else if (s.equalsIgnoreCase("no_internet")) {
                onStart2();
            } else {
                onError(appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"));
            }
        }
    }
}
