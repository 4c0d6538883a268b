/*
 * Extends the Zoom SDK meeting screen to log viewing time to the course backend and to flash the
 * user's phone and email as a moving watermark. onCreate builds the watermark TextView from stored
 * user settings and works out how long it shows and how often it repeats. onStart calls
 * startTracking, which starts one timer that reports 60 seconds every minute. When timerEnabled is
 * set, it also starts a second timer that shows the watermark at a random spot. onStop first
 * reports the seconds since the last minute mark, then cancels both timers; startTime is the mark
 * they share, set when tracking starts and reset on each minute report.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;

import app.network.ApiClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import us.zoom.sdk.MeetingActivity;

public class ZoomNativeActivity extends MeetingActivity {

    private TextView watermarkView;
    private int watermarkDuration;
    private int watermarkInterval;

    Timer watermarkTimer;
    TimerTask watermarkTask;

    AppSettingsStore settings;

    Timer timeUpdateTimer;
    TimerTask timeUpdateTask;

    /**
     * Guards startTracking so repeated onStart calls do not create a second pair of timers;
     * stopTracking clears it.
     */
    private boolean started = false;

    Map<String, String> requestParams = new HashMap<>();

    public static String courseId;
    public static String itemId;
    public static boolean timerEnabled = true;
    public static boolean watermarkActive = false;

    /**
     * Start of the time not yet reported; reportElapsedTime measures from here in whole seconds.
     */
    long startTime = System.currentTimeMillis();

    private void scheduleWatermark() {
        // A fresh TimerTask is built on each start because a Java TimerTask can be scheduled only
        // once. The task runs on the Timer thread, so the view change is posted to the UI thread.
        watermarkTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> showWatermark());
            }
        };
    }

    private void hideWatermark() {
        // INVISIBLE keeps the view in the layout while hidden; it starts as GONE until its first
        // showing.
        watermarkView.setVisibility(View.INVISIBLE);
    }

    /**
     * Posts the seconds watched for the static itemId to the time update endpoint of the static
     * courseId. Both callers run it off the UI thread, on the Timer thread or an AsyncTask pool
     * thread. Failures are printed and dropped, so that time is not sent again.
     */
    private void sendTimeUpdate(int seconds) {
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("itemId", itemId);
        requestParams.put("time",String.valueOf(seconds));
        requestParams.put("apiVersion", "2");
        try {
            ApiClient.postRequest("/courses/" + courseId + "/time/update", requestParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reportElapsedTime() {
        // The network call runs on the shared thread pool rather than the UI thread; endTime is
        // read when the task runs, so it can fall a little after onStop.
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                long endTime = System.currentTimeMillis();
                // Integer division drops the remainder: 95400 ms since startTime gives 95 seconds.
                int seconds = (int) ((endTime-startTime)/1000L);
                sendTimeUpdate(seconds);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null,null,null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(ApplicationLevel.getInstance().isMobileDataAllowed()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // The watermark is added to the parent of the SDK's tipLayer view, which must be a
        // FrameLayout for the margin placement in showWatermark; without tipLayer the TextView is
        // never added and never seen.
        View view = findViewById(R.id.tipLayer);
        FrameLayout layout = null;
        if(view!= null) layout = (FrameLayout) view.getParent();
        // create the TextView
        this.watermarkView = new TextView(this);

        settings = AppSettingsStore.getInstance(this);
        String phone = settings.getUserJsonString("phone");

        String watermarkText;
        String emailPhone;
        // With no phone the email is set as plain text; otherwise the HTML line break puts phone
        // and email on two lines.
        if (phone.isEmpty()) {
            emailPhone = settings.getUserEmailWithoutAlias();
            watermarkText = emailPhone;
            watermarkView.setText(watermarkText);
        } else {
            emailPhone = phone + "<br>" + settings.getUserEmailWithoutAlias();
            watermarkText = "<p>" + emailPhone + "</p>";
            watermarkView.setText(Html.fromHtml(watermarkText));
        }

        // Both settings are in seconds and must be numeric when present, or parseInt throws and
        // onCreate fails. Duration defaults to 10 seconds.
        String watermarkDurationValue = settings.getResponseString("videoWatermarkDuration");
        int duration = 10000;
        if (!watermarkDurationValue.isEmpty()) {
            int time = Integer.parseInt(watermarkDurationValue);
            duration = time * 1000;
        }
        this.watermarkDuration = duration;

        String watermarkIntervalValue = settings.getResponseString("videoWatermarkTimeInterval");
        // First 10 seconds + delay of 10 seconds
        int interval = 20000;
        if (!watermarkIntervalValue.isEmpty()) {
            int time = Integer.parseInt(watermarkIntervalValue);
            // The interval is the hidden gap plus the showing time: a gap of 30 and a duration of
            // 5 give 35000 ms between starts, 30 s of it hidden. If only the duration is set, the
            // interval stays at the 20000 ms default.
            interval = time * 1000 + duration;
        }
        this.watermarkInterval = interval;

        watermarkView.setVisibility(View.GONE);
        if(layout != null)
        layout.addView(this.watermarkView);
    }

    @Override
    public void onStart() {
        super.onStart();
        startTracking();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Elapsed time is reported before stopTracking so the partial minute since the last timer
        // tick is not lost.
        reportElapsedTime();
        stopTracking();
    }

    public void scheduleTimeUpdate() {
        // Each tick reports a full 60 seconds and moves startTime to now, so the report from
        // onStop counts only the time after the last tick.
        timeUpdateTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(()-> {
                    startTime = System.currentTimeMillis();
                });
                sendTimeUpdate(60);
            }
        };
    }

    public void showWatermark() {
        Random random = new Random();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Find random coordinates
        int y = random.nextInt(metrics.heightPixels - 100);
        // nextInt needs a positive bound, so the screen must be taller than 100 px and wider than
        // 250 px. Example: a width of 1080 gives x from 0 to 829, and an x of 4 is raised to 10.
        int x = random.nextInt(metrics.widthPixels - 250);
        // Minimum distance from the edge is 10
        if(y < 10) {
            y = 10;
        }
        if(x < 10) {
            x = 10;
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.
                LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Left and top margins inside the FrameLayout set the position.
        layoutParams.setMargins(x, y, 0, 0);
        this.watermarkView.setLayoutParams(layoutParams);
        // make the TextView  visible
        this.watermarkView.setVisibility(View.VISIBLE);
        // The Handler posts to the UI thread and hides the text after watermarkDuration ms; the
        // next timer tick shows it again at a new spot.
        new Handler().postDelayed(()-> hideWatermark(), this.watermarkDuration);
    }

    public void startTracking() {
        if(this.started) {
            return;
        }
        this.started = true;
        // Start the timer to send time updates every minute
        this.timeUpdateTimer = new Timer();
        this.startTime = System.currentTimeMillis();
        scheduleTimeUpdate();
        // The first minute report comes 60 s after start, then every 60 s.
        this.timeUpdateTimer.schedule(this.timeUpdateTask, 60*1000, 60*1000);
        // watermark logic
        if(ZoomNativeActivity.timerEnabled) {
            watermarkTimer = new Timer();
            scheduleWatermark();
            // The first watermark appears after 15 s, then repeats with watermarkInterval ms
            // between runs.
            watermarkTimer.schedule(watermarkTask,15000, this.watermarkInterval);
        }
    }

    public void stopTracking() {
        // A cancelled Timer cannot be reused, so startTracking always builds new timers and tasks;
        // nulling the fields makes a second stop harmless.
        this.started = false;
        if(this.timeUpdateTimer != null) {
            this.timeUpdateTimer.cancel();
            this.timeUpdateTimer = null;
        }
        if(this.watermarkTimer != null) {
            this.watermarkTimer.cancel();
            this.watermarkTimer = null;
        }
    }
}
