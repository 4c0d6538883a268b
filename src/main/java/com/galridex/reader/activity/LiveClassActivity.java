/*
 * Shows one scheduled live class in one of several modes chosen at creation from intent extras: a
 * native recording panel, a recording or live page in a WebView, a countdown to the start, an
 * ended notice, or a waiting notice that polls the server every five seconds. Server calls run in
 * AsyncTasks that write shared fields such as timeToLive, isLive and liveUrl on a worker thread,
 * then switch the visible views in onPostExecute. Recording downloads are handed to
 * DownloadService, whose local broadcasts update downloadStatus and the download controls. Between
 * onStart and onStop a Timer reports watched time to the server every minute, with a final partial
 * report on stop.
 */
package com.galridex.reader.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.reciever.DownloadService;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.DownloadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/*
  Activity to show live class page with video.
 */


public class LiveClassActivity extends AppCompatActivity {

    private ApplicationLevel appLevel;
    private TextView messageText;
    private TextView timerText;
    private CountDownTimer countDownTimer;
    private LinearLayout timerView;
    /**
     * Page address for the live class or recording; fetchLiveClassStatus can replace it, and its
     * host is the only origin allowed to receive WebView permission grants.
     */
    private String liveUrl;
    private WebView webView;
    /**
     * Fullscreen view handed over by the page through WebChromeClient; it is non-null only while
     * attached to the decor view, which onShowCustomView uses to decide between showing and
     * hiding.
     */
    private View customView;
    private int originalSystemUiVisibility; // Original system UI visibility
    private int originalOrientation; // Original screen orientation
    private WebChromeClient.CustomViewCallback customViewCallback; // Callback for closing fullscreen

    private Button viewRecordingButton;
    private LinearLayout recordingContainer;
    private ImageView downloadRecordingIcon;
    private FrameLayout downloadIconContainer;

    /**
     * Last known download state for this item, one of the status strings handled in
     * onDownloadProgress; an empty string means nothing is downloaded, and onRecordingButtonClick
     * and onDownloadIconClick both branch on it.
     */
    private String downloadStatus;

    private AppSettingsStore prefs;
    /**
     * Decides only whether the download icon container is shown in updateViewState.
     */
    private boolean isItemDownloadable;
    private TextView timerLabel;
    private ImageView thumbnail;
    /**
     * Filled by playRecording from the server resource and forwarded to the player in both
     * playback paths.
     */
    String itemDescription;
    /**
     * Playlist address built by playRecording with the session token, user id and organisation id
     * as query parameters.
     */
    Uri streamUri;

    private String preLiveMessage;
    private String postLiveMessage;
    private String startDate;
    /**
     * Identifier of the recorded video; read from the intent only when SHOW_RECORDING2 is set, and
     * used in every recording lookup, local playback and deletion.
     */
    String recordingId;

    /**
     * Minute timer for time reporting; startRefreshTimer creates a new one each time and
     * stopRefreshTimer cancels and clears it, since a cancelled Timer cannot be scheduled again.
     */
    Timer refreshTimer;
    TimerTask refreshTask;

    /**
     * Reused parameter map for time updates; sendTimeUpdate locks on it because the timer thread
     * and the final-update task can both call that method.
     */
    Map<String, String> timeUpdateParams = new HashMap<>();
    private String itemId = "";
    private String itemTitle = "";
    private String courseId = "";
    /**
     * Seconds until the class goes live; set from the intent, saved state or the server, lowered
     * once per countdown tick, and multiplied by 1000 in startCountdown.
     */
    private long timeToLive = 0;
    boolean isLive = false;
    boolean isStreamEnded = false;
    /**
     * When set, the page is loaded in the WebView and most of its subresource requests are fetched
     * through createWebResponse.
     */
    boolean showRecording = false;
    /**
     * When set, the native recording panel is used instead of the WebView; playRecording also sets
     * it after a successful lookup.
     */
    boolean showRecording2 = false;
    /**
     * Hides the recording panel in updateViewState until RecordingCheckTask in refresh mode
     * reports the video ready.
     */
    boolean isRecordingInProgress = false;

    /**
     * Start of the current reporting interval; reset in startRefreshTimer and on every timer tick,
     * and subtracted from the current time in sendFinalTimeUpdate.
     */
    long lastTickMillis = System.currentTimeMillis();

    /**
     * Receives DownloadService progress broadcasts between onCreate and onDestroy; broadcasts for
     * any other course and item pair are dropped.
     */
    private BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String courseId = intent.getStringExtra("COURSE_ID");
            String itemId = intent.getStringExtra("ITEM_ID");

            // Only process if it's for THIS item
            if (LiveClassActivity.this.courseId.equals(courseId) &&
                    LiveClassActivity.this.itemId.equals(itemId)) {

                int progress = intent.getIntExtra("PROGRESS", 0);
                String status = intent.getStringExtra("STATUS");

                // The status is stored before onDownloadProgress runs because that method switches
                // on the field, not on its argument.
                LiveClassActivity.this.downloadStatus = status;
                onDownloadProgress(progress);
            }
        }
    };

    /**
     * Renders the ended-class state: the thumbnail and post-class label always, then either the
     * recording panel with download controls when a recording exists and is no longer in progress,
     * or the post-class message text. The recording branch reloads the stored download status and
     * replays it through onDownloadProgress with -1 as the progress, a value only the DOWNLOADING
     * case would print.
     */
    private void updateViewState(){

        thumbnail.setVisibility(View.VISIBLE);
        timerView.setVisibility(View.VISIBLE);
        timerText.setVisibility(View.GONE);

        timerLabel.setText(appLevel.getLocalizedString(R.string.post_live_class_message, "post_live_class_message"));
        timerLabel.setVisibility(View.VISIBLE);

        if(showRecording2 && !isRecordingInProgress){
            recordingContainer.setVisibility(View.VISIBLE);
            if(isItemDownloadable){
                downloadIconContainer.setVisibility(View.VISIBLE);
            }   else {
                downloadIconContainer.setVisibility(View.GONE);
            }
            messageText.setVisibility(View.GONE);

            downloadStatus = getDownloadStatus(courseId, itemId);
            onDownloadProgress(-1);

            // Called last, so the button text, enabled state and both click listeners are set
            // after the status-driven update.
            setupRecordingButtons();
        } else {
            messageText.setText(postLiveMessage);
            recordingContainer.setVisibility(View.GONE);

        }

    }

    /**
     * Looks up the recording on the server in the background and, when it is processed and
     * complete, opens VideoPlayerActivity2 on the streamed playlist. The worker returns a result
     * string that onPostExecute branches on; only "true" launches playback, and showRecording2,
     * itemDescription and streamUri are written on the worker thread before that.
     */
    private void playRecording(){

        new AsyncTask<Void, Void, String> (){

            @Override
            protected String doInBackground(Void... voids) {
                if(AppUtils.isNetworkConnected(LiveClassActivity.this)) {
                    Map<String, String> params = new HashMap<>();

                    ApiResponse response = null;
                    try {
                        // Any IllegalStateException or IOException ends the task with "false", so
                        // response is non-null in the checks below.
                        response = ApiClient.sendGetAfterLogin("courses/"+courseId+"/liveclasses/"+itemId+"/videos/" + recordingId + "/get", params, true);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return "false";


                    } catch (IOException e) {
                        e.printStackTrace();
                        return "false";
                    }

                    // A body equal to the token-mismatch text is checked before the status code,
                    // and onPostExecute turns it into a redirect to login and finish.
                    if (!response.getBody().equals("Auth token do not match")) {
                        if (response.getStatusCode() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.getBody());

                                JSONObject oResource = jsonObject.getJSONObject("galridex:resource");

                                // Missing flags default so that an absent underProcess counts as
                                // ready and an absent completed counts as complete; underProcess
                                // is checked first, so a resource with underProcess true and
                                // completed false returns "underProcess".
                                boolean underProcessing = oResource.optBoolean("galridex:underProcess", false);


                                if(underProcessing){
                                    return "underProcess";
                                }

                                boolean completed = oResource.optBoolean("galridex:completed", true);
                                if(!completed){
                                    return "not_completed";

                                }

                                showRecording2 = true;
                                itemDescription = oResource.optString("galridex:description", "");
                                // For example, course c1, item i9 and recording r2 give the base
                                // followed by courses/c1/liveclasses/i9/videos/r2/index.m3u8 and
                                // the authToken, userId, orgId and mobile query parameters.
                                streamUri = Uri.parse(ApiClient.serverUrl("https://api.readerhost.example/readerapi/") + "courses/"+courseId+"/liveclasses/"+itemId+"/videos/"+recordingId+"/index.m3u8?authToken=" + appLevel.getSessionAuthToken() + "&userId=" + appLevel.getUserId() + "&orgId=" + appLevel.getOrganisationId() +   "&mobile=mobile");

                                return "true";

                            } catch (JSONException e) {
                                e.printStackTrace();
                                return "false";
                            }
                        } else {
                            return "false";
                        }
                    } else {
                        return "Auth token do not match";
                    }
                } else {
                    return "no_internet";
                }



            }

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);

                // Skips all view work when the activity is already finishing, since the task can
                // complete after the user has left.
                if(isFinishing())
                    return;


                if (result.equals("Auth token do not match")){
                    this.cancel(true);
                    AppUtils.redirectToLogin(LiveClassActivity.this);
                    finish();
                }else if (result.equals("false")){
                    Toast.makeText(LiveClassActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();

                }else if (result.equals("no_internet")) {
                    Toast.makeText(LiveClassActivity.this, appLevel.getLocalizedString(R.string.nointernet,"nointernet"), Toast.LENGTH_SHORT).show();
                }else if(result.equals("true")){
                    // Streaming playback: the download flags are false and ITEM_ID carries the
                    // recording id, unlike playDownloadedVideo, which passes the live class item
                    // id and allows discussion.
                    Intent i = new Intent(LiveClassActivity.this, VideoPlayerActivity2.class);
                    i.setData(streamUri);

                    i.putExtra("IS_ITEM_DOWNLOADED",false);
                    i.putExtra("IS_ITEM_DOWNLOADABLE",false);
                    i.putExtra("IS_DOWNLOADED", false);
                    i.putExtra("IS_COMPLETED", false);
                    i.putExtra("COURSE_ID",courseId);
                    i.putExtra("COURSE_TYPE","normal");
                    i.putExtra("SEEK_TO",0L);
                    i.putExtra("ITEM_TITLE", itemTitle);
                    i.putExtra("IS_SAMPLE",false);
                    i.putExtra("ALLOW_DISCUSSION", false);
                    i.putExtra("ITEM_DESCRIPTION",itemDescription);

                    i.putExtra("ITEM_ID",recordingId).setAction("com.google.android.exoplayer.demo.action.VIEW");
                    startActivity(i);
                }

            }
        }.execute(null, null, null);

    }

    /**
     * Maps downloadStatus to the icon, button text and enabled state; progress is used only in the
     * DOWNLOADING case, and a status not listed here leaves the views unchanged.
     */
    private void onDownloadProgress(int progress){
        switch(downloadStatus){
            case "PROCESSING": {
                // The system download drawable is cast to AnimationDrawable and started so the
                // icon animates while the server prepares the file.
                downloadRecordingIcon.setBackgroundResource(android.R.drawable.stat_sys_download);
                ((AnimationDrawable) downloadRecordingIcon.getBackground()).start();
                viewRecordingButton.setText(appLevel.getLocalizedString(R.string.processing, "processing"));
                break;
            }

            case "DOWNLOADING": {
                showDownloadingProgress(progress);
                break;
            }

            case "PAUSED":{
                downloadRecordingIcon.setBackgroundResource(R.drawable.exo_icon_play);
                viewRecordingButton.setText(appLevel.getLocalizedString(R.string.download_paused, "download_paused"));
                break;
            }


            // A finished download and no download share the idle button setup;
            // setupRecordingButtons picks the icon from whether the status is empty.
            case "DOWNLOADED":
            case "": {
                setupRecordingButtons();
                break;
            }

            // Each terminal failure shows the generic error and resets the controls through
            // showDownloadError.
            case "ERROR":
            case "FAILED":
            case "REMOVED":
            case "DELETED" : {
                showDownloadError(appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"));
                break;
            }

            case "CANCELLED" : {
                showDownloadError(appLevel.getLocalizedString(R.string.download_cancelled, "download_cancelled"));
                break;
            }

            // NONE is the status startDownloadService stores before the service starts, so a
            // status reload before the first broadcast also shows the starting state.
            case "NONE" :
            case "QUEUED" : {
                viewRecordingButton.setText(appLevel.getLocalizedString(R.string.starting_download, "starting_download"));
                downloadRecordingIcon.setBackgroundResource(R.drawable.ic_timer_sand_white);
                break;
            }


        }
    }

    /**
     * Clears downloadStatus to empty so the next icon tap runs the server check again and the
     * button streams instead of opening a local file; both controls are re-enabled.
     */
    private void showDownloadError(String message){
        downloadStatus = "";
        downloadRecordingIcon.setEnabled(true);
        viewRecordingButton.setEnabled(true);
        downloadRecordingIcon.setBackgroundResource(R.drawable.stat_sys_download_anim0);
        viewRecordingButton.setText(appLevel.getLocalizedString(R.string.view_recording, "view_recording"));
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Disables both controls while downloading, so a tap can neither stream nor start or delete a
     * download; for example, progress 42 shows "Downloading... 42%".
     */
    private void showDownloadingProgress(int progress){
        downloadRecordingIcon.setBackgroundResource(android.R.drawable.stat_sys_download);
        ((AnimationDrawable) downloadRecordingIcon.getBackground()).start();

        viewRecordingButton.setText("Downloading... " + progress + "%");
        viewRecordingButton.setEnabled(false); // disable while downloading
        downloadRecordingIcon.setEnabled(false);

    }

    /**
     * Asks before deleting; only the neutral button calls deleteRecording, while cancel or a tap
     * outside just closes the dialog.
     */
    private void confirmDeleteDownload(){

        new AlertDialog.Builder(this)
                .setTitle(appLevel.getLocalizedString(R.string.delete_item_label, "delete_item_label"))
                .setMessage(appLevel.getLocalizedString(R.string.delete_course_item_alert, "delete_course_item_alert"))
                .setCancelable(true)
                .setNeutralButton(appLevel.getLocalizedString(R.string.ok, "ok"), (dialog, which) -> {
                    deleteRecording(dialog, which);
                })
                .setNegativeButton(appLevel.getLocalizedString(R.string.cancel, "cancel"), (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }


    /**
     * Stores the item as NONE with progress -1 before starting DownloadService, so status reads
     * before the first broadcast see a pending download. Files go to
     * downloadDir/userId/courseId/itemId, for example /d/u1/c1/i9, and the download URL carries
     * the device, organisation, user and session values as query parameters. Many of the extras
     * use the same keys onCreate reads, carrying the activity's live-class state along.
     */
    private void startDownloadService(){
        DownloadUtils.putDownloadStatus(prefs, courseId, itemId, "NONE", -1);
        String pathName = DownloadUtils.getDownloadDirectory(this);
        String coursePath = pathName + "/" + appLevel.getUserId() + "/" + courseId + "/" + itemId;


        String downloadrUrl = ApiClient.serverUrl("https://api.readerhost.example/readerapi/") + "courses" + File.separator + courseId + File.separator + "videos"  +File.separator + itemId + "/download/v1";

        downloadrUrl += "?deviceId=" + AppUtils.getOrCreateDeviceId(this) + "&orgId=" + appLevel.getOrganisationId() + "&userId=" + appLevel.getUserId()+"&authToken="+appLevel.getSessionAuthToken()+"&mobile=mobile" + "&apiVersion=2";


        Intent serviceIntent = new Intent(this, DownloadService.class);
        serviceIntent.putExtra("COURSE_ID", courseId);
        serviceIntent.putExtra("ITEM_ID", itemId);
        serviceIntent.putExtra("COURSE_PATH", coursePath);
        serviceIntent.putExtra("DOWNLOAD_URL", downloadrUrl);
        serviceIntent.putExtra("URL", liveUrl);
        serviceIntent.putExtra("COURSE_TYPE", "normal");
        serviceIntent.putExtra("ITEM_TITLE", itemTitle);
        serviceIntent.putExtra("TIME_TO_LIVE", timeToLive);
        serviceIntent.putExtra("IS_LIVE", isLive);
        serviceIntent.putExtra("SHOW_RECORDING", showRecording);
        serviceIntent.putExtra("SHOW_RECORDING2", showRecording2);
        serviceIntent.putExtra("RECORDING_ID", recordingId);
        serviceIntent.putExtra("IS_STREAM_ENDED", isStreamEnded);
        serviceIntent.putExtra("PRE_LIVE_MESSAGE", preLiveMessage);
        serviceIntent.putExtra("POST_LIVE_MESSAGE", postLiveMessage);
        serviceIntent.putExtra("START_DATE", startDate);
        serviceIntent.putExtra("ITEM_TYPE", "liveclass");

        startService(serviceIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home button goes through onBackPressed, so a live class still asks for
        // confirmation before leaving.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks whether the recording is processed and complete. In refresh mode, started from
     * onCreate while a recording is in progress, only a "true" result matters: it clears the
     * in-progress flag and re-renders the ended state, and every other result is ignored.
     * Otherwise, started by a download icon tap, each result shows a toast, and "true" starts the
     * download.
     */
    private class RecordingCheckTask extends AsyncTask<String, Void, String> {
        boolean refresh = false;

        RecordingCheckTask(boolean refresh){
            super();
            this.refresh = refresh;
        }
        @Override
        protected String doInBackground(String... voids) {
            if(AppUtils.isNetworkConnected(LiveClassActivity.this)) {
                // Starts from an empty response, so a failed request falls through to the body and
                // status checks below instead of returning early.
                ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> params = new HashMap<>();

                try {
                    response = ApiClient.sendGetAfterLogin("courses/" + courseId + "/liveclasses/" + itemId + "/videos/" + recordingId + "/get", params, true);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();

                }


                if (!response.getBody().equals("Auth token do not match")) {
                    if (response.getStatusCode() == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.getBody());

                            JSONObject oResource = jsonObject.getJSONObject("galridex:resource");

                            boolean underProcessing = oResource.optBoolean("galridex:underProcess", false);
                            if(underProcessing){
                                return "underProcess";
                            }

                            boolean completed = oResource.optBoolean("galridex:completed", true);
                            if(!completed){
                                return "not_completed";

                            }
                            return "true";

                        } catch (JSONException e) {
                            e.printStackTrace();
                            return "false";
                        }
                    } else {
                        return "false";
                    }
                } else {
                    return "Auth token do not match";
                }
            } else {
                return "no_internet";
            }


        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(refresh){
                if(result.equalsIgnoreCase("true")) {
                    isRecordingInProgress = false;
                    updateViewState();
                }
            } else {
                switch (result){
                    case "Auth token do not match":
                        // Unlike playRecording and fetchLiveClassStatus, a token mismatch here
                        // only shows the generic error and does not redirect to login.
                        cancel(true);
                        Toast.makeText(LiveClassActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();

                        break;

                    case "false":
                        Toast.makeText(LiveClassActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                        break;

                    case "underProcess":
                        Toast.makeText(LiveClassActivity.this, appLevel.getLocalizedString(R.string.video_in_process_error, "video_in_process_error"), Toast.LENGTH_LONG).show();
                        break;

                    case "not_completed":
                        Toast.makeText(LiveClassActivity.this, appLevel.getLocalizedString(R.string.video_processing_failed_error, "video_processing_failed_error"), Toast.LENGTH_LONG).show();
                        break;

                    case "no_internet" :
                        Toast.makeText(LiveClassActivity.this, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                        break;

                    case "true":
                        startDownloadService();
                        break;
                }

            }

        }
    }

    /**
     * Reads the status for one course and item from the JSON map kept in AppSettingsStore, keyed
     * as courseId-itemId, for example "c1-i9". Returns an empty string when the stored JSON is
     * empty, the key is missing, or the JSON cannot be parsed.
     */
    private String getDownloadStatus(String courseId, String itemId){
        String status = "";

        String json = prefs.getLiveClassDownloadJson();
        if(json.isEmpty()){
            return status;
        }

        try {
            JSONObject map = new JSONObject(json);
            String key = courseId+"-"+itemId;
            if(map.has(key)){
                JSONObject data = map.getJSONObject(key);
                status = data.getString("status");
                return status;

            } else {

                return "";
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return status;

    }

    /**
     * Fetches a WebView subresource itself. URLs under the API base, or under the host with
     * /readerapi removed, get the session token, user id, organisation id and mobile flag
     * appended. Any URL that matches neither rule returns null, which leaves the request to the
     * WebView's own loading. The MIME type is taken from the final URL.
     */
    private WebResourceResponse createWebResponse(String url) {
        String baseUrl = ApiClient.serverUrl("https://api.readerhost.example/readerapi/");
        String hostUrl = baseUrl.replace("/readerapi", "");
        InputStream stream = null;
        String authorizedUrl = null;

        // Only our own resources get the session parameters appended; logos from other hosts are loaded as they are
        if (url.startsWith(baseUrl) || url.startsWith(hostUrl)) {
            // Picks the joiner from whether a query already exists: .../a.png becomes
            // .../a.png?authToken=..., while .../a.png?v=1 becomes .../a.png?v=1&authToken=....
            String separator = url.contains("?") ? "&authToken=" : "?authToken=";
            authorizedUrl = url + separator + appLevel.getSessionAuthToken() + "&userId=" + appLevel.getUserId() + "&orgId=" + appLevel.getOrganisationId() + "&mobile=mobile";
        } else if (url.endsWith("logo.png")) {
            authorizedUrl = url;
        }

        if (authorizedUrl == null) {
            return null;
        }

        try {
            stream = ApiClient.openStream(new URL(authorizedUrl));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new WebResourceResponse(AppUtils.getMimeTypeFromUrl(authorizedUrl), "UTF-8", stream);
    }

    /**
     * Resets the recording controls to their idle state and wires both click handlers; the icon
     * shows the completed drawable whenever downloadStatus is non-empty.
     */
    private void setupRecordingButtons() {
        // Default UI state
        downloadRecordingIcon.setBackgroundResource(
                downloadStatus.isEmpty() ? R.drawable.stat_sys_download_anim0 : R.drawable.ic_stat_download_complete
        );

        downloadRecordingIcon.setEnabled(true);
        viewRecordingButton.setEnabled(true);
        viewRecordingButton.setText(appLevel.getLocalizedString(R.string.view_recording, "view_recording"));

        viewRecordingButton.setOnClickListener(v -> onRecordingButtonClick(v));

        // Download icon → starts download OR deletes
        downloadRecordingIcon.setOnClickListener(v -> onDownloadIconClick(v));
    }

    /**
     * An empty status streams from the server, DOWNLOADED plays the local copy, and any other
     * status does nothing. The local base is the stored download base path or the default download
     * directory, followed by /userId/courseId, for example /d/u1/c1, and CourseDecryptManager
     * resolves the recording id to a URI under it.
     */
    private void onRecordingButtonClick(View v) {
        if(downloadStatus.isEmpty()){
            playRecording();
        } else if(downloadStatus.equals("DOWNLOADED")){
            String pathName = prefs.getDownloadBasePath("");

            if(pathName.isEmpty()){
                pathName = DownloadUtils.getDownloadDirectory(LiveClassActivity.this) + "/" + appLevel.getUserId() + "/" + courseId;
            } else {

                pathName +=  "/" + appLevel.getUserId() + "/" + courseId;
            }

            CourseDecryptManager fileObj = CourseDecryptManager.getFileInstance(courseId, pathName);

            Uri downloadedVideoUri = fileObj.getVideoUri(recordingId);

            playDownloadedVideo(downloadedVideoUri, true);
        }

    }

    /**
     * A downloaded item offers deletion, an item with no status first checks the recording on the
     * server before downloading, and in-progress statuses ignore the tap.
     */
    private void onDownloadIconClick(View v) {
        switch (downloadStatus) {

            case "DOWNLOADED":
                confirmDeleteDownload();
                break;

            case "": // Not downloaded yet
                RecordingCheckTask task = new RecordingCheckTask(false);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                break;
        }
    }

    /**
     * Calls the superclass back handling directly, because this class's onBackPressed would show
     * the confirmation dialog again while isLive is set.
     */
    private void leaveClass(DialogInterface dialogInterface, int i){
        dialogInterface.dismiss();
        super.onBackPressed();

    }

    /**
     * Clears the stored video id, the course files and the stored status, then resets the icon and
     * text. downloadStatus is read back from the store so it follows the removal instead of being
     * set by hand.
     */
    private void deleteRecording(DialogInterface dialogInterface, int i){

        prefs.removeDownloadedVideoId(recordingId);

        // Delete the files
        DownloadUtils.deleteCourseFiles(courseId, itemId, LiveClassActivity.this);
        DownloadUtils.removeDownloadStatus(prefs, courseId, itemId);

        downloadRecordingIcon.setBackgroundResource(R.drawable.stat_sys_download_anim0);
        viewRecordingButton.setText(appLevel.getLocalizedString(R.string.view_recording, "view_recording"));
        downloadStatus = getDownloadStatus(courseId, itemId);


    }

    /**
     * Counts down to the class start in one-second ticks, showing hours, minutes and seconds; at
     * zero it switches to the message view and asks the server whether the class is live.
     */
    private class LiveCountdownTimer extends CountDownTimer{

        private LiveCountdownTimer(long millisInFuture, long countDownInterval){
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Sets the static refreshRequired flag on CourseTocActivity2 before querying, as the
            // live and ended branches of fetchLiveClassStatus also do.
            CourseTocActivity2.refreshRequired = true;
            thumbnail.setVisibility(View.VISIBLE);
            timerLabel.setVisibility(View.GONE);
            timerText.setVisibility(View.GONE); // hide countdown
            messageText.setVisibility(View.VISIBLE);

            fetchLiveClassStatus();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each field is padded to two digits: 3,723,000 ms is 3,723 s, so seconds 3, minutes
            // 62 % 60 = 2 and hours 1, shown as 01h:02m:03s. Hours wrap at 24, which matters
            // little because onCreate starts the countdown only at 86,400 seconds or less.
            String second = ((millisUntilFinished / 1000) % 60) + "";
            String minute = ((millisUntilFinished / (1000 * 60)) % 60) + "";
            String hour = ((millisUntilFinished / (1000 * 60 * 60)) % 24) + "";
            if ((millisUntilFinished / 1000 % 60) < 10) {
                second = "0" + ((millisUntilFinished / 1000) % 60) + "";
            }
            if ((millisUntilFinished / (1000 * 60) % 60) < 10) {

                minute = "0" + ((millisUntilFinished / (1000 * 60)) % 60) + "";
            }
            if (((millisUntilFinished / (1000 * 60 * 60)) % 24) == 0) {
                hour = "00";
            } else {
                if (((millisUntilFinished / (1000 * 60 * 60)) % 24) < 10) {
                    hour = "0" + ((millisUntilFinished / (1000 * 60 * 60)) % 24) + "";

                }
            }

            // Keeps timeToLive in step with the countdown, so onSaveInstanceState stores the
            // remaining seconds.
            --timeToLive;

            timerText.setText(hour + "h:" + minute + "m:" + second + "s");

        }
    }

    /**
     * Reads the class state from the intent, lets saved state override the flags and remaining
     * time, sets up the WebView, then chooses one display mode in a fixed order: native recording
     * panel, recording page, countdown, live page, ended notice, or waiting notice with polling.
     * The first two modes return early, so only the others reach the camera and microphone request
     * at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_class);

        // Keeps the display on while the class is shown; onPause clears the flag and onResume adds
        // it back.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        prefs = AppSettingsStore.getInstance(this);
        appLevel = ApplicationLevel.getInstance();

        // FLAG_SECURE blocks screenshots and screen recording of this window, and it is applied
        // only when isMobileDataAllowed returns true.
        if(appLevel.isMobileDataAllowed()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Status bar color on Lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.live_class_bg_color));
        }

        webView = findViewById(R.id.webview);
        Intent intent = getIntent();

        itemId = intent.getStringExtra("ITEM_ID");
        courseId = intent.getStringExtra("COURSE_ID");
        itemTitle = intent.getStringExtra("ITEM_TITLE");
        String title = intent.getStringExtra("TITLE");

        timeToLive = intent.getLongExtra("TIME_TO_LIVE", 0);
        preLiveMessage = intent.getStringExtra("PRE_LIVE_MESSAGE");
        postLiveMessage =intent.getStringExtra("POST_LIVE_MESSAGE");
        startDate = intent.getStringExtra("START_DATE");
        isLive = intent.getBooleanExtra("IS_LIVE", false);
        isItemDownloadable = intent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", false);
        isStreamEnded = intent.getBooleanExtra("IS_STREAM_ENDED", false);
        showRecording2 = intent.getBooleanExtra("SHOW_RECORDING2", false);
        // A missing extra counts as in progress, so the recording panel stays hidden until
        // RecordingCheckTask in refresh mode confirms the video.
        isRecordingInProgress = intent.getBooleanExtra("IS_RECORDING_IN_PROGRESS", true);


        showRecording = intent.getBooleanExtra("SHOW_RECORDING", false);
        liveUrl = intent.getStringExtra("URL");
        // The recording id is read only for the native recording mode; other modes leave it null.
        if(showRecording2){
            recordingId = intent.getStringExtra("RECORDING_ID");
        }

        timerText = findViewById(R.id.timer_text);

        messageText = findViewById(R.id.message_text);

        timerLabel = findViewById(R.id.timer_label);
        timerView = findViewById(R.id.timer_view);
        thumbnail = findViewById(R.id.thumbnail);
        viewRecordingButton = findViewById(R.id.view_recording_button);
        recordingContainer = findViewById(R.id.view_recording_container);
        downloadRecordingIcon = findViewById(R.id.download_recording);
        downloadIconContainer = findViewById(R.id.download_icon_container);

        // Registered here and unregistered in onDestroy, so progress updates arrive for the whole
        // life of the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                downloadProgressReceiver,
                new IntentFilter("PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS")
        );

        // Values from a recreated instance replace the intent's, so a rotated countdown resumes
        // from the saved remaining seconds instead of the original extra.
        if (savedInstanceState != null) {

            isLive = savedInstanceState.getBoolean("is_live");
            isStreamEnded = savedInstanceState.getBoolean("is_stream_ended");
            showRecording2 = savedInstanceState.getBoolean("SHOW_RECORDING2");
            showRecording = savedInstanceState.getBoolean("SHOW_RECORDING");
            timeToLive = savedInstanceState.getLong("time_to_live");


        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        // LOAD_NO_CACHE makes each load go to the network; JavaScript, DOM storage and media
        // playback without a user gesture are enabled below.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView only on Lollipop and above, where the
        // call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        webView.setWebChromeClient(new WebChromeClient() {

            // Reverses onShowCustomView: removes the fullscreen view, restores the saved system UI
            // flags and orientation, and notifies the page through the stored callback before
            // clearing it.
            @Override
            public void onHideCustomView() {
                // Remove the custom view from the window
                FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
                decorView.removeView(customView);
                customView = null;

                getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.live_class_bg_color));

                // Restore the original system UI visibility and orientation
                getWindow().getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
                setRequestedOrientation(originalOrientation);

                // Call the custom view callback to exit fullscreen
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }


            @Override
            public void onPermissionRequest(final PermissionRequest request) {

                // Grants page permission requests only when the requesting origin has the same
                // host as liveUrl; a null liveUrl, host or origin leads to a denial. After every
                // requested resource is granted, an audio capture request also triggers the
                // Android RECORD_AUDIO runtime request with code 101 if it is not yet held.
                String liveHost = liveUrl == null ? null : Uri.parse(liveUrl).getHost();
                if (liveHost == null || request.getOrigin() == null || !liveHost.equals(request.getOrigin().getHost())) {
                    request.deny();
                    return;
                }

                request.grant(request.getResources());

                for (String permission : request.getResources()) {

                    switch (permission) {
                        case "android.webkit.resource.AUDIO_CAPTURE":
                            String origin = request.getOrigin().toString();
                            int requestCode = 101;
                            requestPermissionIfNeeded(origin, "android.permission.RECORD_AUDIO", requestCode);
                            break;
                    }
                }
            }


            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second show while a custom view is attached acts as a toggle: it hides the
                // current view and ignores the new one.
                if (customView != null) {
                    onHideCustomView();
                    return;
                }

                // Save the current system UI visibility and orientation
                customView = view;
                // The current UI flags and orientation are saved before going fullscreen so
                // onHideCustomView can put them back.
                originalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                originalOrientation = getRequestedOrientation();

                customViewCallback = callback;

                // Add the custom view to the window's decor view
                FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
                decorView.addView(customView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));

                // Set the system UI to fullscreen mode
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                );

            }
        });

        webView.setWebViewClient(new WebViewClient() {

            // Runs off the UI thread, so the view update for a meetingEnded URL is posted with
            // runOnUiThread. In recording-page mode, each URL except inline HTML, index.html and
            // resources/ paths is answered by createWebResponse, and those URLs return before the
            // meetingEnded check.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    String url = request.getUrl().toString();
                    if (showRecording && !url.contains("data:text/html") && !url.contains("index.html") && !url.contains("resources/")) {
                        return createWebResponse(url);
                    }
                    if(url.contains("meetingEnded")){

                        runOnUiThread(() -> {
                            recheckStatus();
                        });

                    }
                }

                return super.shouldInterceptRequest(view, request);
            }

            // Shows the ended-class state once the page requests a meetingEnded URL.
            private void  recheckStatus(){
                updateViewState();
            }

        });
        // Loads the cover image for this item into the thumbnail, falling back to the default
        // course cover on error.
        Glide.with(this).load("https://api.readerhost.example/readerapi/videos/" + itemId + "/cover").error(R.drawable.bg_course_cover).transition(DrawableTransitionOptions.withCrossFade()).into(thumbnail);

        // The branch order sets the priority: for example, an intent with both IS_LIVE and a
        // positive TIME_TO_LIVE shows the countdown, not the live page.
        if(showRecording2){

            updateViewState();

            // While a recording is still in progress, a background check re-renders the panel once
            // the server reports it complete.
            if(isRecordingInProgress){
                RecordingCheckTask checkTask = new RecordingCheckTask(true);
                checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            return;
        } else if (showRecording) {
            timerView.setVisibility(View.GONE);
            timerLabel.setVisibility(View.GONE);
            timerText.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            thumbnail.setVisibility(View.GONE);
            recordingContainer.setVisibility(View.GONE);
            webView.loadUrl(liveUrl);
            return;
        } else if (timeToLive > 0) {
            thumbnail.setVisibility(View.VISIBLE);
            timerView.setVisibility(View.VISIBLE);

            timerLabel.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);
            recordingContainer.setVisibility(View.GONE);

            // More than a day away (86,400 seconds) shows the start date instead of a running
            // timer; for example, 90,000 seconds shows the date, while 3,600 starts a one-hour
            // countdown.
            if (timeToLive > 60 * 60 * 24) {
                timerLabel.setText(appLevel.getFormattedLocalizedString(R.string.live_class_timer_label, "live_class_timer_label", startDate));
                timerText.setVisibility(View.GONE);
            } else {
                timerLabel.setText(appLevel.getLocalizedString(R.string.time_to_go_live, "time_to_go_live"));
                timerText.setVisibility(View.VISIBLE);
                startCountdown();
            }
            messageText.setText(preLiveMessage);
        } else if (isLive) {
            timerView.setVisibility(View.GONE);
            timerLabel.setVisibility(View.GONE);
            timerText.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            thumbnail.setVisibility(View.GONE);
            recordingContainer.setVisibility(View.GONE);
            webView.loadUrl(liveUrl);
            // The attendance event is tracked only when onCreate opens the live page, and only if
            // analytics is enabled.
            if(appLevel.isAnalyticsEnabled()) {
                Analytics.with(this).track("live_class_attended", new Properties()
                        .putValue("courseId", courseId)
                        .putValue("courseName", title)
                        .putValue("liveClassId", itemId)
                        .putValue("liveClassName", itemTitle)
                );
            }
        } else if (isStreamEnded) {

            updateViewState();

        } else {
            thumbnail.setVisibility(View.VISIBLE);
            timerView.setVisibility(View.VISIBLE);
            timerText.setVisibility(View.GONE);

            recordingContainer.setVisibility(View.GONE);
            timerLabel.setText(appLevel.getLocalizedString(R.string.pre_live_class_message, "pre_live_class_message"));
            timerLabel.setVisibility(View.VISIBLE);
            messageText.setText(preLiveMessage);
            // When the class is neither live, ended nor counting down, the waiting notice is shown
            // and the server is asked again after five seconds, which starts the polling loop in
            // fetchLiveClassStatus.
            new Handler().postDelayed(this::fetchLiveClassStatus, 5000);
        }

        String[] permissions = {
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO
        };
        // Camera and microphone are requested together with request code 1 when
        // AppUtils.hasPermissions reports that they are not held.
        if (!AppUtils.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(
                    this,
                    permissions,
                    1
            );
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels both timers and unregisters the receiver registered in onCreate.
        stopRefreshTimer();

        if(countDownTimer!=null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        LocalBroadcastManager.getInstance(LiveClassActivity.this).unregisterReceiver(downloadProgressReceiver);

    }

    @Override
    public void onPause() {
        super.onPause();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(showRecording2){
            return;
        }
        // In live or recording-page mode, the WebView loads a local placeholder page while paused,
        // which unloads the class page, and onResume loads liveUrl again; the native recording
        // mode leaves its views as they are.
        if(isLive || showRecording) {
            webView.loadUrl("file:///android_asset/loading.html");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the WebView history and state saved in onSaveInstanceState; the mode flags are
        // restored earlier, in onCreate.
        webView.restoreState(savedInstanceState);

    }


    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(showRecording2){
            return;
        }
        if(isLive || showRecording){
            webView.loadUrl(liveUrl);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the state of the WebView
        super.onSaveInstanceState(savedInstanceState);
        webView.saveState(savedInstanceState);

        // Stores the mode flags and remaining seconds under the keys onCreate reads back.
        savedInstanceState.putLong("time_to_live", timeToLive);
        savedInstanceState.putBoolean("is_live", isLive);
        savedInstanceState.putBoolean("SHOW_RECORDING", showRecording);
        savedInstanceState.putBoolean("SHOW_RECORDING2", showRecording2);
        savedInstanceState.putBoolean("is_stream_ended", isStreamEnded);
    }


    /**
     * Converts the remaining seconds to milliseconds with one-second ticks; for example, 3,600 s
     * becomes 3,600,000 ms.
     */
    private void startCountdown() {
        countDownTimer = new LiveCountdownTimer(timeToLive * 1000, 1000);
        countDownTimer.start();
    }

    /**
     * Polls the class state in the background. The worker thread writes timeToLive and liveUrl
     * from the top level of the response, and the messages and flags from the resource object;
     * onPostExecute then shows the live page, the ended notice, or the waiting notice. Only the
     * waiting case schedules another call five seconds later, so an error, a missing connection or
     * a token mismatch ends the polling.
     */
    private void fetchLiveClassStatus(){
        new AsyncTask<Void, Void, String> (){
            String message = "";

            @Override
            protected String doInBackground(Void... voids) {
                if(AppUtils.isNetworkConnected(LiveClassActivity.this)) {
                    Map<String, String> params = new HashMap<>();

                    ApiResponse response = null;
                    try {
                        response = ApiClient.sendGetAfterLogin("v1/courses/" + courseId + "/liveclasses/" + itemId + "/get", params, true);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return "false";


                    } catch (IOException e) {
                        e.printStackTrace();
                        return "false";
                    }

                    if (!response.getBody().equals("Auth token do not match")) {
                        if (response.getStatusCode() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.getBody());

                                JSONObject oResource = jsonObject.getJSONObject("galridex:resource");

                                // Missing fields fall back to defaults: no secondsTillLive gives
                                // 0, and no url gives an empty liveUrl.
                                timeToLive = jsonObject.optLong("secondsTillLive", 0);
                                liveUrl = jsonObject.optString("url","");
                                preLiveMessage = oResource.optString("galridex:preClassMessage", "");
                                postLiveMessage = oResource.optString("galridex:postClassMessage", "");
                                isLive = oResource.optBoolean("galridex:isLive", false);
                                // An error text from the server, when present, becomes the waiting
                                // label; otherwise the localized pre-class message is used.
                                message = oResource.optString("error", appLevel.getLocalizedString(R.string.pre_live_class_message, "pre_live_class_message"));
                                isStreamEnded = oResource.optBoolean("galridex:streamEnded", false);

                                return "true";

                            } catch (JSONException e) {
                                e.printStackTrace();
                                return "false";
                            }
                        } else {
                            return "false";
                        }
                    } else {
                        return "Auth token do not match";
                    }
                } else {
                    return "no_internet";
                }



            }

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);

                if(isFinishing())
                    return;


                if (result.equals("Auth token do not match")){
                    this.cancel(true);
                    AppUtils.redirectToLogin(LiveClassActivity.this);
                    finish();
                }else if (result.equals("false")){
                    Toast.makeText(LiveClassActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();

                }else if (result.equals("no_internet")) {
                    Toast.makeText(LiveClassActivity.this, appLevel.getLocalizedString(R.string.nointernet,"nointernet"), Toast.LENGTH_SHORT).show();
                } else if(result.equals("true") && isLive){
                    CourseTocActivity2.refreshRequired = true;

                    timerView.setVisibility(View.GONE);
                    timerLabel.setVisibility(View.GONE);
                    timerText.setVisibility(View.GONE);
                    messageText.setVisibility(View.GONE);
                    thumbnail.setVisibility(View.GONE);
                    webView.loadUrl(liveUrl);
                } else if (result.equals("true") && isStreamEnded) {
                    CourseTocActivity2.refreshRequired = true;

                    thumbnail.setVisibility(View.VISIBLE);
                    timerView.setVisibility(View.VISIBLE);
                    timerText.setVisibility(View.GONE);

                    // Show the message that the live class has ended
                    timerLabel.setText(appLevel.getLocalizedString(R.string.post_live_class_message, "post_live_class_message"));
                    timerLabel.setVisibility(View.VISIBLE);
                    messageText.setText(postLiveMessage);
                }else if(result.equals("true")){
                    thumbnail.setVisibility(View.VISIBLE);
                    timerView.setVisibility(View.VISIBLE);
                    timerText.setVisibility(View.GONE);

                    if(message!=null && !message.isEmpty()) {
                        timerLabel.setText(message);
                    } else {
                        timerLabel.setText(appLevel.getLocalizedString(R.string.pre_live_class_message, "pre_live_class_message"));
                    }

                    timerLabel.setVisibility(View.VISIBLE);
                    messageText.setText(preLiveMessage);


                    // Retry after 5 seconds
                    new Handler().postDelayed(() -> {
                        fetchLiveClassStatus();

                    }, 5000);


                }

            }
        }.execute(null, null, null);
    }

    /**
     * Plays a local copy; a null URI only shows an error toast. Unlike streaming, this passes the
     * live class item id as ITEM_ID, allows discussion and sets the watermark flag from the
     * argument.
     */
    private void playDownloadedVideo(Uri result, boolean allowWaterMark){
        if(result==null){
            Toast.makeText(this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent i = new Intent(this, VideoPlayerActivity2.class);
        i.setData(result);

        i.putExtra("IS_ITEM_DOWNLOADED",true);
        i.putExtra("IS_ITEM_DOWNLOADABLE",true);
        i.putExtra("IS_DOWNLOADED", false);
        i.putExtra("IS_COMPLETED", false);
        i.putExtra("COURSE_ID",courseId);
        i.putExtra("COURSE_TYPE","normal");
        i.putExtra("SEEK_TO",0L);
        i.putExtra("ITEM_TITLE", itemTitle);
        i.putExtra("IS_SAMPLE",false);
        i.putExtra("ALLOW_DISCUSSION", true);
        i.putExtra("ITEM_DESCRIPTION",itemDescription);
        i.putExtra("ALLOW_WATER_MARK", allowWaterMark);

        i.putExtra("ITEM_ID",itemId).setAction("com.google.android.exoplayer.demo.action.VIEW");
        startActivity(i);
    }


    private void forceLogoutAndFinish() {
        AppUtils.redirectToLogin(LiveClassActivity.this);
        finish();
    }



    /**
     * Posts the seconds watched for this item to the time update endpoint. The shared parameter
     * map is filled and sent under its lock, so the minute timer and the final update on stop
     * cannot mix values. Any exception leaves response null and is only logged; a token-mismatch
     * body logs out on the UI thread.
     */
    private void sendTimeUpdate(int seconds){


        ApiResponse response = null;
        synchronized (timeUpdateParams) {
            timeUpdateParams.put("itemId", itemId);
            timeUpdateParams.put("time", String.valueOf(seconds));
            timeUpdateParams.put("apiVersion", "2");

            try {
                response = ApiClient.postRequest("/courses/" + courseId + "/time/update", timeUpdateParams);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        if (response != null && response.getBody().equals("Auth token do not match")) {


            runOnUiThread(LiveClassActivity.this::forceLogoutAndFinish);

        }

    }

    /**
     * Reports the seconds since the last minute tick when the activity stops; for example,
     * stopping 25 seconds after a tick sends 25. The call runs on the thread pool.
     */
    private void sendFinalTimeUpdate() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                long now = System.currentTimeMillis();
                // Integer division drops partial seconds, so 25.9 seconds is sent as 25.
                int timeSpent = (int) ((now - lastTickMillis) / 1000);
                sendTimeUpdate(timeSpent );
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Time reporting runs only while the activity is started; onStop sends the partial
        // interval and cancels the timer.
        startRefreshTimer();
    }

    @Override
    public void onStop() {
        super.onStop();


        sendFinalTimeUpdate();
        // The partial update is queued before the timer is cancelled, and lastTickMillis is read
        // only when that task runs.
        stopRefreshTimer();
    }


    public void startRefreshTimer(){
        refreshTimer = new Timer();
        lastTickMillis = System.currentTimeMillis(); // Init current time
        createRefreshTask();
        // The first report comes after 60 seconds, then one every 60 seconds; each tick sends a
        // full minute.
        refreshTimer.schedule(refreshTask, 60000, 60000);
    }

    public void stopRefreshTimer(){
        if(refreshTimer!=null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Requests one runtime permission only when it is not held; when the system says a rationale
     * should be shown, a toast appears instead of the request.
     */
    public void requestPermissionIfNeeded(String origin, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {

                Toast.makeText(this, "shouldShowRequestPermissionRationale", Toast.LENGTH_LONG).show();

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);

            }
        }
    }

    /**
     * Builds the minute task: it resets lastTickMillis on the UI thread and sends 60 seconds from
     * the timer thread, so the final update on stop counts only the time after the last tick.
     */
    public void createRefreshTask() {
        refreshTask = new TimerTask() {

            private void updateTick() {
                lastTickMillis = System.currentTimeMillis();
            }

            @Override
            public void run() {

                    runOnUiThread(() -> updateTick());

                    int interval = 60;
                    sendTimeUpdate(interval );


            }
        };
    }

    /**
     * During a live class, back asks for confirmation: leaving goes through leaveClass, and
     * staying just dismisses the dialog. In other modes back behaves as usual.
     */
    @Override
    public void onBackPressed() {

        if (isLive) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(appLevel.getLocalizedString(R.string.leave_class_title, "leave_class_title"))
                    .setMessage(appLevel.getLocalizedString(R.string.leave_class_alert, "leave_class_alert"))
                    .setCancelable(true)

                    .setNeutralButton(appLevel.getLocalizedString(R.string.leave_class_button_label, "leave_class_button_label"), (dialogInterface, i) -> {
                        leaveClass(dialogInterface, i);
                    })

                    .setNegativeButton(appLevel.getLocalizedString(R.string.no, "no"), (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    })


                    .create();

            dialog.show();

            // The dialog's buttons are available only after show(), so their all-caps styling is
            // turned off afterwards.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setAllCaps(false);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);

        } else {

            super.onBackPressed();

        }
    }

}
