package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.dialog;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galridex.neeraj.reader.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LiveClassActivityTest {

    private static final String PAGE = "https://classroom.reader.example/rooms/lighting-plot";

    @Test
    public void countdownThenThePollOpensTheClassPageOnceItIsLive() throws Exception {
        Backend backend = backend();
        signIn("asha@example.com", "reader123");
        JSONObject resource = liveClass(backend, "live-web-plot").getJSONObject("resource");
        resource.put("galridex:startTime", System.currentTimeMillis() + 600000);
        LiveClassActivity screen = launch(LiveClassActivity.class, classIntent(600, false, false));
        TextView label = screen.findViewById(R.id.timer_label);
        WebView page = screen.findViewById(R.id.webview);

        assertEquals("Time to go live", label.getText().toString());
        assertEquals("Keep a printed plot at hand.", ((TextView) screen.findViewById(R.id.message_text)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(((TextView) screen.findViewById(R.id.timer_text)).getText().toString().matches("00h:09m:[23]\\ds"));

        // At zero the server is asked; the class has not begun there yet, so the screen waits and asks again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(571));
        waitFor(() -> label.getText().toString().equals("The live class has not started yet."));
        assertNull(shadowOf(page).getLastLoadedUrl());

        // The host starts the class: the next poll opens its page.
        resource.put("galridex:startTime", System.currentTimeMillis() - 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> PAGE.equals(shadowOf(page).getLastLoadedUrl()));
        assertEquals(View.GONE, screen.findViewById(R.id.timer_view).getVisibility());
    }

    @Test
    public void leavingALiveClassAsksFirstAndReportsTheTimeSpent() throws Exception {
        Backend backend = backend();
        signIn("asha@example.com", "reader123");
        liveClass(backend, "live-web-plot").getJSONObject("resource").put("galridex:startTime", System.currentTimeMillis() - 60000);
        ActivityController<LiveClassActivity> controller = Robolectric.buildActivity(LiveClassActivity.class,
                classIntent(0, true, false).putExtra("URL", PAGE)).setup();
        LiveClassActivity screen = controller.get();
        assertEquals(PAGE, shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());

        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertFalse(dialog().getButton(DialogInterface.BUTTON_NEUTRAL).isAllCaps());
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog());

        controller.pause().stop();
        waitFor(() -> progress(backend, "live-web-plot") != null);
    }

    @Test
    public void anEndedClassPlaysItsRecordingOnceProcessed() throws Exception {
        backend();
        nextScreen(signIn("asha@example.com", "reader123"));
        Intent intent = classIntent(0, false, true).putExtra("SHOW_RECORDING2", true).putExtra("RECORDING_ID", "rec-plot");
        LiveClassActivity screen = launch(LiveClassActivity.class, intent);

        // The recording was still processing when the contents were loaded; the server now has it ready.
        waitFor(() -> screen.findViewById(R.id.view_recording_container).getVisibility() == View.VISIBLE);
        assertEquals("View Recording", ((TextView) screen.findViewById(R.id.view_recording_button)).getText().toString());
        screen.findViewById(R.id.view_recording_button).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextScreen(screen)) != null);
        Intent player = started[0];
        assertEquals(VideoPlayerActivity2.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getDataString().contains("/courses/course-stage-live/liveclasses/live-web-plot/videos/rec-plot/index.m3u8?"));
        assertEquals("Recording of the lighting plot walkthrough.", player.getStringExtra("ITEM_DESCRIPTION"));
    }

    static JSONObject liveClass(Backend backend, String itemId) throws Exception {
        JSONArray items = backend.data().getJSONArray("liveCourses").getJSONObject(0).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("_id").equals(itemId)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    static JSONObject progress(Backend backend, String itemId) throws Exception {
        JSONArray all = backend.data().getJSONArray("liveProgress");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("itemId").equals(itemId)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** As CourseTocFragment's openLiveActivity starts the screen for the web class, in the state the server gave. */
    private static Intent classIntent(long secondsTillLive, boolean live, boolean ended) {
        return new Intent().putExtra("URL", "").putExtra("COURSE_ID", "course-stage-live").putExtra("COURSE_TYPE", "normal")
                .putExtra("ITEM_TITLE", "Reading a lighting plot").putExtra("TITLE", "Stage Lighting Live")
                .putExtra("TIME_TO_LIVE", secondsTillLive).putExtra("IS_LIVE", live).putExtra("IS_ITEM_DOWNLOADABLE", false)
                .putExtra("SHOW_RECORDING", false).putExtra("SHOW_RECORDING2", false)
                .putExtra("IS_RECORDING_IN_PROGRESS", true).putExtra("RECORDING_ID", (String) null)
                .putExtra("IS_STREAM_ENDED", ended).putExtra("PRE_LIVE_MESSAGE", "Keep a printed plot at hand.")
                .putExtra("POST_LIVE_MESSAGE", "The plot walkthrough has ended.")
                .putExtra("START_DATE", "16 December 2026 10:00").putExtra("ITEM_ID", "live-web-plot");
    }
}
