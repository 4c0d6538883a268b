/*
 * Shows a live class's waiting, countdown or ended screen, and joins the class either through the
 * in-app Zoom SDK or by opening a decrypted join URL in a browser. onCreate picks the initial
 * screen from intent extras, which saved state can override. When the class has not started or
 * lacks data, fetchLiveClassInfo polls the server every five seconds and reapplies the same screen
 * rules to the refreshed fields. A countdown started for starts within a day triggers that fetch
 * when it finishes. launchMeeting either opens the browser or initializes the SDK, and the join
 * happens only in onZoomSDKInitializeResult.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.CourseDecryptManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import us.zoom.sdk.InMeetingAudioController;
import us.zoom.sdk.InMeetingChatMessage;
import us.zoom.sdk.InMeetingEventHandler;
import us.zoom.sdk.InMeetingService;
import us.zoom.sdk.InMeetingServiceListener;
import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.ZoomError;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKInitParams;
import us.zoom.sdk.ZoomSDKInitializeListener;

/**
 * Of the two SDK listener interfaces implemented here, only onZoomSDKInitializeResult and
 * onJoinWebinarNeedUserNameAndEmail have bodies; every other callback is empty.
 */
public class ZoomLiveClassActivity extends AppCompatActivity implements ZoomSDKInitializeListener, InMeetingServiceListener {

    private TextView timerLabel;
    private LinearLayout timerLayout;
    private Button joinMeetingButton;
    private TextView zoomPasswordLabel;
    /**
     * In the native path this goes through decryptString before joining; in the browser path it is
     * shown on screen as received.
     */
    private String zoomPassword;
    private String zoomMeetingId;
    private TextView timerText;
    private TextView messageText;
    /**
     * Seconds until the class starts. Zero or less means the start time has passed; above 86400
     * only the start date is shown; each countdown tick decrements it so saved state tracks the
     * remaining time.
     */
    private long secondsToLive = 0;
    boolean isLive = false;
    private String liveClassId;
    private String liveClassName;
    private String courseName;
    private String courseId;
    private CourseDecryptManager decryptManager;
    /**
     * sdkKey and sdkSecret hold the encrypted SDK credentials; launchMeeting decrypts them before
     * initializing the SDK.
     */
    private String sdkKey;
    private String sdkSecret;
    private ApplicationLevel appLevel;
    /**
     * Encrypted browser join URL, decrypted in launchMeeting just before the view intent is built.
     */
    private String joinUrl;
    private String preClassMessage;
    private String postClassMessage;
    boolean isZoomNative;
    boolean isStreamEnded;
    private ZoomSDK zoomSdk;
    /**
     * Non-null only while a countdown runs; onDestroy cancels it.
     */
    private LiveCountdownTimer countdownTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_live_class);
        // Keeps the display awake while the user waits for the class to start.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        appLevel = ApplicationLevel.getInstance();
        if (appLevel.isMobileDataAllowed()){
            // When isMobileDataAllowed returns true, the window is marked secure, which blocks
            // screenshots and screen recording of this screen.
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        timerText = findViewById(R.id.timer_text);
        messageText = findViewById(R.id.message_text);
        timerLabel = findViewById(R.id.timer_label);
        timerLayout = findViewById(R.id.timer_view);
        zoomPasswordLabel = findViewById(R.id.zoom_password_label);
        joinMeetingButton = findViewById(R.id.join_meeting_button);
        ImageView mCover = findViewById(R.id.thumbnail);

        Intent intent = getIntent();
        liveClassId = intent.getStringExtra("ITEM_ID");
        liveClassName = intent.getStringExtra("ITEM_TITLE");
        courseName = intent.getStringExtra("TITLE");
        courseId = intent.getStringExtra("COURSE_ID");
        secondsToLive = intent.getLongExtra("TIME_TO_LIVE", 0);
        preClassMessage = intent.getStringExtra("PRE_LIVE_MESSAGE");
        postClassMessage = intent.getStringExtra("POST_LIVE_MESSAGE");
        String startDate = intent.getStringExtra("START_DATE");
        isLive = intent.getBooleanExtra("IS_LIVE", false);
        isZoomNative = intent.getBooleanExtra("IS_ZOOM_NATIVE", false);
        isStreamEnded = intent.getBooleanExtra("IS_STREAM_ENDED", false);
        joinUrl = intent.getStringExtra("URL");
        zoomMeetingId = intent.getStringExtra("ZOOM_MEETING_ID");
        zoomPassword = intent.getStringExtra("ZOOM_PASSWORD");

        // Cover image path is derived from the live class id; if loading fails, Glide shows
        // bg_course_cover instead.
        String imagePath = "https://media-server.example/readerapi/" + "videos" + "/" + liveClassId + "/" + "cover";
        Glide.with(this).load(imagePath).error(R.drawable.bg_course_cover).transition(DrawableTransitionOptions.withCrossFade()).into(mCover);

        joinMeetingButton.setOnClickListener(v -> {
            onJoinClick(v);
        });
        // Only these four values are restored from saved state; every other field is read from the
        // intent again, so values updated by a fetch or a tick survive recreation only for these
        // four.
        if (savedInstanceState != null) {
            isLive = savedInstanceState.getBoolean("is_live");
            isZoomNative = savedInstanceState.getBoolean("is_native_zoom");
            isStreamEnded = savedInstanceState.getBoolean("is_stream_ended");
            secondsToLive = savedInstanceState.getLong("time_to_live");
        }
        // An ended stream shows only the post-class text and returns, so no polling or countdown
        // starts. An empty server message falls back to the localized default in the label.
        if (isStreamEnded) {
            timerLayout.setVisibility(View.VISIBLE);
            timerText.setVisibility(View.GONE);
            joinMeetingButton.setVisibility(View.GONE);
            zoomPasswordLabel.setVisibility(View.GONE);
            if (postClassMessage.isEmpty()) {
                timerLabel.setText(appLevel.getLocalizedString(R.string.post_live_class_message,"post_live_class_message"));
                timerLabel.setVisibility(View.VISIBLE);
            } else {
                messageText.setText(postClassMessage);
            }
            return;
        }

        // Zero or negative secondsToLive means the start time has arrived; the branches below then
        // choose by the live and native flags.
        if (secondsToLive <= 0) {
            // Live and native: join at once if the SDK key came with the intent, otherwise poll
            // after 5 s to fetch it.
            if (isLive && isZoomNative) {
                sdkKey = intent.getStringExtra("KEY");
                sdkSecret = intent.getStringExtra("SECRET");
                decryptManager = new CourseDecryptManager();
                joinMeetingButton.setVisibility(View.GONE);
                if (sdkKey != null && sdkKey.length() > 0) {
                    launchMeeting();
                } else {
                    new Handler().postDelayed(this::fetchLiveClassInfo, 5000L);
                }
            } else if (isZoomNative && secondsToLive == 0) {
                timerLayout.setVisibility(View.VISIBLE);
                timerText.setVisibility(View.GONE);
                joinMeetingButton.setVisibility(View.GONE);
                zoomPasswordLabel.setVisibility(View.GONE);
                timerLabel.setText(appLevel.getLocalizedString(R.string.pre_live_class_message,"pre_live_class_message"));
                timerLabel.setVisibility(View.VISIBLE);
                messageText.setText(preClassMessage);
                new Handler().postDelayed(this::fetchLiveClassInfo, 5000L);
            } else if (secondsToLive == 0){
                timerLayout.setVisibility(View.GONE);
                timerLabel.setVisibility(View.GONE);
                timerText.setVisibility(View.GONE);
                messageText.setVisibility(View.GONE);
                if (zoomPassword != null && !zoomPassword.isEmpty()) {
                    if (!isZoomNative) {
                        zoomPasswordLabel.setText("Meeting password: " + zoomPassword);
                        zoomPasswordLabel.setVisibility(View.VISIBLE);
                    } else {
                        zoomPasswordLabel.setVisibility(View.GONE);
                    }
                } else {
                    zoomPasswordLabel.setVisibility(View.GONE);
                }
                joinMeetingButton.setVisibility(View.VISIBLE);
            } else {
                timerLayout.setVisibility(View.VISIBLE);
                timerText.setVisibility(View.GONE);
                joinMeetingButton.setVisibility(View.GONE);
                zoomPasswordLabel.setVisibility(View.GONE);
                timerLabel.setText(appLevel.getLocalizedString(R.string.pre_live_class_message,"pre_live_class_message"));
                timerLabel.setVisibility(View.VISIBLE);
                messageText.setText(preClassMessage);
                new Handler().postDelayed(this::fetchLiveClassInfo, 5000L);
            }
        } else {
            joinMeetingButton.setVisibility(View.GONE);
            zoomPasswordLabel.setVisibility(View.GONE);
            timerLayout.setVisibility(View.VISIBLE);
            timerLabel.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);


            // More than one day ahead (for example 90000 s) shows the formatted start date with no
            // ticking timer; 3600 s instead starts a live countdown.
            if (secondsToLive > 86400) {
                timerLabel.setText(appLevel.getFormattedLocalizedString(R.string.live_class_timer_label,"live_class_timer_label",startDate));
                timerText.setVisibility(View.GONE);
            } else {
                timerLabel.setText(appLevel.getLocalizedString(R.string.time_to_go_live,"time_to_go_live"));
                timerText.setVisibility(View.VISIBLE);
                startCountdown();
            }
            messageText.setText(preClassMessage);
        }
    }

    private void onJoinClick(View v) {
        launchMeeting();
    }

    private void startCountdown() {
        // Seconds become milliseconds for CountDownTimer, with a tick every second; 3600 s becomes
        // 3,600,000 ms and about 3600 ticks.
        countdownTimer = new LiveCountdownTimer(secondsToLive * 1000, 1000);
        countdownTimer.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick and onFinish from touching views or starting a fetch after the
        // activity is gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Runs one server request on a background task. doInBackground returns a status string
     * ("true", "false", "no_internet" or the auth-mismatch text) that onPostExecute turns into UI
     * and maybe another delayed fetch. The background thread writes the shared fields, and
     * onPostExecute reads them after it completes.
     */
    private void fetchLiveClassInfo() {
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> loadTask = new AsyncTask<Void, Void, String>() {
            String errorMessage;

            @Override
            protected String doInBackground(Void... params) {
                String responseString ;
                if (AppUtils.isNetworkConnected(ZoomLiveClassActivity.this)) {
                    HashMap<String, String> headerMap = new HashMap<>();
                    ApiResponse response;

                    try {
                        // Both IllegalStateException and IOException from the request map to
                        // "false", which only shows a toast.
                        response = ApiClient.sendGetAfterLogin("v1/courses"+"/"+courseId+"/liveclasses/"+liveClassId+"/get", headerMap, true);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return "false";
                    } catch (IOException e) {
                        e.printStackTrace();
                        return "false";
                    }

                    responseString = response.getBody();

                    // The body is checked for the auth-mismatch text before the status code, so
                    // that text leads to the login redirect whatever the status.
                    if (response.getBody().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    }

                    // Only status 200 is parsed; a missing "galridex:resource" object throws
                    // JSONException and also yields "false".
                    if (response.getStatusCode() == 200) {
                        try {
                            JSONObject loginResponse = new JSONObject(responseString);
                            JSONObject galridexResponse = loginResponse.getJSONObject("galridex:resource");
                            // secondsTillLive, sdkkey and sdksecret are read from the top-level
                            // object. The rest come from the nested "galridex:resource" object.
                            secondsToLive = loginResponse.optLong("secondsTillLive", 0);
                            preClassMessage = galridexResponse.optString("galridex:preClassMessage", "");
                            postClassMessage = galridexResponse.optString("galridex:postClassMessage", "");
                            isLive = galridexResponse.optBoolean("galridex:isLive",false);
                            // When the "error" key is absent, the localized pre-class message is
                            // used; a present but empty value gives an empty string.
                            errorMessage = galridexResponse.optString("error",appLevel.getLocalizedString(R.string.pre_live_class_message,"pre_live_class_message"));
                            isStreamEnded = galridexResponse.optBoolean("galridex:streamEnded",false);
                            // Type "zoom" (any case) fills the browser join data; "spayeezoom"
                            // switches to the native path with SDK credentials. Any other type
                            // leaves these fields as they were.
                            if (galridexResponse.optString("galridex:type","").equalsIgnoreCase("zoom")){
                                joinUrl = galridexResponse.optString("galridex:zoomJoinUrl", "");
                                zoomMeetingId = galridexResponse.optString("galridex:zoomMeetingId", "");
                                zoomPassword = galridexResponse.optString("galridex:zoomPassword", "");
                            } else if (galridexResponse.optString("galridex:type","").equalsIgnoreCase("spayeezoom")){
                                isZoomNative = true;
                                sdkKey = loginResponse.optString("sdkkey","");
                                sdkSecret = loginResponse.optString("sdksecret","");
                                zoomMeetingId = galridexResponse.optString("galridex:zoomMeetingId", "");
                                zoomPassword = galridexResponse.optString("galridex:zoomPassword", "");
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
                    return "no_internet";
                }
            }

            // The three retry helpers each call fetchLiveClassInfo, which builds a new task,
            // because an AsyncTask instance can execute only once.
            private void retryFetchForPre() {
                fetchLiveClassInfo();
            }

            private void retryFetchForLive() {
                fetchLiveClassInfo();
            }

            private void retryFetchForStart() {
                fetchLiveClassInfo();
            }

            @Override
            protected void onPostExecute(String responseString) {
                super.onPostExecute(responseString);
                // Retries are scheduled only from this method, so returning here once the activity
                // is finishing ends the polling chain.
                if (ZoomLiveClassActivity.this.isFinishing()) {
                    return;
                }
                // A token mismatch sends the user to login and closes this screen.
                if (responseString.equals("Auth token do not match")) {
                    cancel(true);
                    AppUtils.redirectToLogin(ZoomLiveClassActivity.this);
                    ZoomLiveClassActivity.this.finish();
                } else if (responseString.equals("false")) {
                    // The "false" and "no_internet" results only show a toast and schedule no
                    // retry, so polling stops there.
                    Toast.makeText(ZoomLiveClassActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                } else if (responseString.equals("no_internet")) {
                    Toast.makeText(ZoomLiveClassActivity.this, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                } else if (responseString.equals("true")) {
                    // Order matters: a live native class joins first, then an ended stream, then
                    // native waiting, then the browser-join cases. A live native response without
                    // a key polls again.
                    if (isLive && isZoomNative){
                        if (sdkKey!= null && sdkKey.length() > 0) {
                            launchMeeting();
                        } else {
                            new Handler().postDelayed(this::retryFetchForLive, 5000L);
                        }
                    } else if (isStreamEnded) {
                        // Sets the static refreshRequired flag on CourseTocActivity2 before
                        // switching to the ended-stream view.
                        CourseTocActivity2.refreshRequired = true;
                        timerLayout.setVisibility(View.VISIBLE);
                        joinMeetingButton.setVisibility(View.GONE);
                        zoomPasswordLabel.setVisibility(View.GONE);
                        timerText.setVisibility(View.GONE);
                        if (postClassMessage.isEmpty()) {
                            timerLabel.setText(appLevel.getLocalizedString(R.string.post_live_class_message,"post_live_class_message"));
                            timerLabel.setVisibility(View.VISIBLE);
                        } else {
                            messageText.setText(postClassMessage);
                        }
                    } else if (isZoomNative && secondsToLive == 0) {
                        timerLayout.setVisibility(View.VISIBLE);
                        timerText.setVisibility(View.GONE);
                        joinMeetingButton.setVisibility(View.GONE);
                        zoomPasswordLabel.setVisibility(View.GONE);
                        // The server's error text takes precedence; the localized default shows
                        // only when that text is empty.
                        if (errorMessage != null && !errorMessage.isEmpty()){
                            timerLabel.setText(errorMessage);
                        } else {
                            timerLabel.setText(appLevel.getLocalizedString(R.string.pre_live_class_message,"pre_live_class_message"));
                        }
                        timerLabel.setVisibility(View.VISIBLE);
                        messageText.setText(preClassMessage);
                        new Handler().postDelayed(this::retryFetchForPre, 5000L);
                    } else {
                        // Start time reached in the browser-join path: show the join button and
                        // password, matching the onCreate layout for this case.
                        if (secondsToLive == 0) {
                            CourseTocActivity2.refreshRequired = true;
                            timerLayout.setVisibility(View.GONE);
                            timerLabel.setVisibility(View.GONE);
                            timerText.setVisibility(View.GONE);
                            messageText.setVisibility(View.GONE);
                            if (zoomPassword != null && !zoomPassword.isEmpty()) {
                                if (!isZoomNative) {
                                    zoomPasswordLabel.setText("Meeting password: " + zoomPassword);
                                    zoomPasswordLabel.setVisibility(View.VISIBLE);
                                } else {
                                    zoomPasswordLabel.setVisibility(View.GONE);
                                }
                            } else {
                                zoomPasswordLabel.setVisibility(View.GONE);
                            }
                            joinMeetingButton.setVisibility(View.VISIBLE);
                        } else {
                            timerLayout.setVisibility(View.VISIBLE);
                            timerText.setVisibility(View.GONE);
                            joinMeetingButton.setVisibility(View.GONE);
                            zoomPasswordLabel.setVisibility(View.GONE);
                            if (errorMessage != null && !errorMessage.isEmpty()){
                                timerLabel.setText(errorMessage);
                            } else {
                                timerLabel.setText(appLevel.getLocalizedString(R.string.pre_live_class_message,"pre_live_class_message"));
                            }
                            timerLabel.setVisibility(View.VISIBLE);
                            messageText.setText(preClassMessage);
                            new Handler().postDelayed(this::retryFetchForStart, 5000L);
                        }
                    }
                }
            }
        };
        loadTask.execute(null, null, null);
    }

    /**
     * Saves the four values that onCreate reads back when savedInstanceState is non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("time_to_live", secondsToLive);
        outState.putBoolean("is_live", isLive);
        outState.putBoolean("is_native_zoom", isZoomNative);
        outState.putBoolean("is_stream_ended", isStreamEnded);
    }

    /**
     * Native path: sets static fields on ZoomNativeActivity, decrypts the SDK credentials and
     * starts SDK initialization, whose result arrives in onZoomSDKInitializeResult. Otherwise it
     * records an analytics event and opens the decrypted join URL.
     */
    public void launchMeeting() {
        if (isZoomNative){
            ZoomNativeActivity.courseId = courseId;
            ZoomNativeActivity.itemId = liveClassId;
            ZoomNativeActivity.timerEnabled = true;
            ZoomNativeActivity.watermarkActive = false;
            ZoomSDKInitParams params = new ZoomSDKInitParams();
            // decryptManager is created in onCreate only in the live-native branch, so a join
            // reached through polling or the button needs it created here.
            if (decryptManager == null) {
                decryptManager = new CourseDecryptManager();
            }
            String decryptedKey = decryptManager.decryptString(sdkKey);
            String decryptedSecret = decryptManager.decryptString(sdkSecret);

            params.appKey = decryptedKey;
            params.appSecret = decryptedSecret;
            zoomSdk = ZoomSDK.getInstance();
            // The listener receives the result of SDK initialization.
            zoomSdk.initialize(ZoomLiveClassActivity.this, ZoomLiveClassActivity.this, params);
        } else {

            if (appLevel.isAnalyticsEnabled()) {
                Analytics.with(this).track("live_class_attended",
                        new Properties().putValue("courseId", courseId)
                                .putValue("courseName", courseName)
                                .putValue("liveClassId",liveClassId)
                                .putValue("liveClassName", liveClassName));}

            // Local decryptor for the join URL; it shadows the field of the same name.
            CourseDecryptManager decryptManager = new CourseDecryptManager();
            String decryptedJoinUrl = decryptManager.decryptString(joinUrl);

            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(decryptedJoinUrl));
            // New-task flag so the browser opens as its own task.
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A fixed browser package is tried first; if it is not installed,
            // ActivityNotFoundException leads to clearing the package so any app that handles the
            // URL can open it.
            webIntent.setPackage("com.android.chrome");
            try {
                startActivity(webIntent);
            } catch (ActivityNotFoundException ex) {
                // Chrome browser presumably not installed so allow user to choose instead
                webIntent.setPackage(null);
                startActivity(webIntent);
            }
        }
    }

    @Override
    public void onZoomSDKInitializeResult(int i, int i1){
        // Proceeds only when the first argument equals ZoomError.ZOOM_ERROR_SUCCESS; any other
        // result does nothing and leaves this screen open.
        if(i == ZoomError.ZOOM_ERROR_SUCCESS){

            if (appLevel.isAnalyticsEnabled()) {
                Analytics.with(this).track("live_class_attended",
                        new Properties().putValue("courseId", courseId)
                                .putValue("courseName", courseName)
                                .putValue("liveClassId",liveClassId)
                                .putValue("liveClassName", liveClassName));}

            // Announces the join and records the same analytics event as the browser path.
            Toast.makeText(ZoomLiveClassActivity.this,appLevel.getLocalizedString(R.string.starting_class,"starting_class"),Toast.LENGTH_SHORT).show();

            MeetingService meetingService = zoomSdk.getMeetingService();
            // With no meeting service nothing is joined and the activity stays open.
            if(meetingService != null){
                InMeetingService inMeetingService = zoomSdk.getInMeetingService();
                // Registering the listener routes in-meeting callbacks, such as webinar
                // registration, to this activity.
                inMeetingService.addListener(this);
                JoinMeetingOptions opts = new JoinMeetingOptions();
                opts.no_driving_mode = true;
                opts.no_invite = true;
                opts.no_dial_in_via_phone = true;
                opts.no_webinar_register_dialog = true;
                opts.meeting_views_options = 96;
                JoinMeetingParams params = new JoinMeetingParams();
                // The display name comes from the stored user's "fname" value.
                params.displayName = AppSettingsStore.getInstance(ZoomLiveClassActivity.this).getUserJsonString("fname");
                params.meetingNo = zoomMeetingId;
                // decryptManager is non-null here because launchMeeting creates it before
                // initialization.
                params.password = decryptManager.decryptString(zoomPassword);
                meetingService.joinMeetingWithParams(ZoomLiveClassActivity.this, params, opts);
                // The activity closes right after the join request, so it is not left behind the
                // meeting.
                finish();
            }
        }
    }

    @Override
    public void onWebinarNeedRegister() {

    }

    @Override
    public void onJoinWebinarNeedUserNameAndEmail(InMeetingEventHandler inMeetingEventHandler) {
        // Answers a webinar registration prompt with the stored user's "fname" and the email from
        // getUserEmailWithoutAlias.
        AppSettingsStore settingsStore = AppSettingsStore.getInstance(ZoomLiveClassActivity.this);
        String name = settingsStore.getUserJsonString("fname");
        String email = settingsStore.getUserEmailWithoutAlias();
        inMeetingEventHandler.setRegisterWebinarInfo(name, email, false);

    }

    @Override
    public void onMeetingNeedPasswordOrDisplayName(boolean b, boolean b1, InMeetingEventHandler inMeetingEventHandler) {

    }

    @Override
    public void onMeetingNeedColseOtherMeeting(InMeetingEventHandler inMeetingEventHandler) {

    }

    @Override
    public void onMeetingFail(int i, int i1) {

    }

    @Override
    public void onMeetingLeaveComplete(long l) {

    }

    @Override
    public void onMeetingUserJoin(List<Long> list) {

    }

    @Override
    public void onMeetingUserLeave(List<Long> list) {

    }

    @Override
    public void onMeetingUserUpdated(long l) {

    }

    @Override
    public void onMeetingHostChanged(long l) {

    }

    @Override
    public void onMeetingCoHostChanged(long l) {

    }

    @Override
    public void onActiveVideoUserChanged(long l) {

    }

    @Override
    public void onActiveSpeakerVideoUserChanged(long l) {

    }

    @Override
    public void onSpotlightVideoChanged(boolean b) {

    }

    @Override
    public void onLowOrRaiseHandStatusChanged(long l, boolean b) {

    }

    @Override
    public void onChatMessageReceived(InMeetingChatMessage inMeetingChatMessage) {

    }

    @Override
    public void onSinkAllowAttendeeChatNotification(int i) {

    }

    @Override
    public void onSinkAttendeeChatPriviledgeChanged(int i) {

    }

    @Override
    public void onUserNameChanged(long l, String s) {

    }

    @Override
    public void onUserNetworkQualityChanged(long l) {

    }

    @Override
    public void onMicrophoneStatusError(InMeetingAudioController.MobileRTCMicrophoneError mobileRTCMicrophoneError) {

    }

    @Override
    public void onFreeMeetingReminder(boolean b, boolean b1, boolean b2) {

    }

    @Override
    public void onMeetingActiveVideo(long l) {

    }

    @Override
    public void onSilentModeChanged(boolean b) {

    }

    @Override
    public void onHostAskStartVideo(long l) {

    }

    @Override
    public void onHostAskUnMute(long l) {

    }

    @Override
    public void onZoomAuthIdentityExpired() {

    }

    @Override
    public void onUserVideoStatusChanged(long l) {

    }

    @Override
    public void onUserAudioStatusChanged(long l) {

    }

    @Override
    public void onUserAudioTypeChanged(long l) {

    }

    @Override
    public void onMyAudioSourceTypeChanged(int i) {

    }

    @Override
    public void onMeetingSecureKeyNotification(byte[] bytes) {

    }

    /**
     * Inner countdown that drives the timer text and uses the activity's views and fields
     * directly.
     */
    private class LiveCountdownTimer extends CountDownTimer {

        private LiveCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the countdown ends, the timer views are hidden and a fetch asks the server for
            // the current state instead of assuming the class is live.
            CourseTocActivity2.refreshRequired = true;
            timerLabel.setVisibility(View.GONE);
            timerText.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            fetchLiveClassInfo();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String str_seconds;
            String str_mins;
            String str_hours;
            // Worked example: 3,725,000 ms gives 3725 % 60 = 5 seconds, 62 % 60 = 2 minutes and 1
            // hour, shown as "01h:02m:05s".
            int seconds = (int) (millisUntilFinished / 1000) % 60;
            str_seconds = "" + seconds;
            int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
            str_mins = "" + minutes;
            int hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
            str_hours = "" + hours;

            // Pads single digits to two places so the text width stays fixed.
            if (seconds < 10) {
                str_seconds = "0" + seconds;
            }

            if (minutes < 10) {
                str_mins = "0" + minutes;
            }
            if (hours == 0){
                str_hours = "00";
            }else if (hours < 10){
                str_hours = "0" + hours;
            }

            // One decrement per tick keeps secondsToLive close to the remaining time, so a
            // recreated activity restarts the countdown from about where it stopped.
            secondsToLive--;
            timerText.setText(str_hours + "h:" + str_mins + "m:" + str_seconds + "s");
        }
    }
}
