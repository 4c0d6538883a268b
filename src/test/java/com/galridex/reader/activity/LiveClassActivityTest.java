/*
 * Tests the live-class screen in its three phases by editing the live course's item in the
 * backend's data before or during each test. A start time in the future gives a countdown, then
 * polling until the class is live and its page loads. A start time in the past opens the class
 * page at once, asks for confirmation on leaving, and reports the time spent to the course report.
 * An end time in the past offers the recording, which is then played and downloaded. Time is moved
 * on by idling the main looper, and the liveClass and progress helpers read the backend's catalog
 * and report objects that the server answers from.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.dialog;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.CourseSupport.fetch;
import static com.galridex.reader.CourseSupport.find;
import static com.galridex.reader.CourseSupport.grantStorage;
import static com.galridex.reader.CourseSupport.myCourses;
import static com.galridex.reader.CourseSupport.openCourse;
import static com.galridex.reader.CourseSupport.openItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.reciever.DownloadService;
import com.galridex.reader.utility.AppSettingsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LiveClassActivityTest {

    @Test
    public void countdownThenThePollOpensTheClassPageOnceItIsLive() throws Exception {
        Backend backend = backend();
        grantStorage();
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Stage Lighting Live");
        JSONObject resource = liveClass(backend, "live-web-plot").getJSONObject("resource");
        // 600000 ms puts the start ten minutes ahead, so the countdown begins near 10 minutes.
        resource.put("galridex:startTime", System.currentTimeMillis() + 600000);
        LiveClassActivity screen = launch(LiveClassActivity.class, openItem(toc, "Reading a lighting plot"));
        TextView label = screen.findViewById(R.id.timer_label);
        WebView page = screen.findViewById(R.id.webview);

        assertEquals("Time to go live", label.getText().toString());
        assertEquals("Keep a printed plot at hand.", ((TextView) screen.findViewById(R.id.message_text)).getText().toString());
        // Idling the main looper for 30 s runs the timer's delayed ticks, taking the countdown
        // from 10:00 to about 09:30. The pattern accepts 09:20 to 09:39 to allow for the time
        // spent before the screen started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(((TextView) screen.findViewById(R.id.timer_text)).getText().toString().matches("00h:09m:[23]\\ds"));

        // At zero the server is asked; the class has not begun there yet, so the screen waits and asks again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(571));
        waitFor(() -> label.getText().toString().equals("The live class has not started yet."));
        // The web page stays unloaded while the class isn't live.
        assertNull(shadowOf(page).getLastLoadedUrl());

        // The host starts the class: the next poll opens its page, which the stand-in serves to the learner.
        resource.put("galridex:startTime", System.currentTimeMillis() - 1000);
        // Five seconds of looper time lets the screen's next poll run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // fetch downloads the loaded URL, so the page's contents are checked and not just its
        // address.
        assertTrue(fetch(shadowOf(page).getLastLoadedUrl()).contains("<h1>Reading a lighting plot</h1>"));
        assertEquals(View.GONE, screen.findViewById(R.id.timer_view).getVisibility());
    }

    @Test
    public void leavingALiveClassAsksFirstAndReportsTheTimeSpent() throws Exception {
        Backend backend = backend();
        grantStorage();
        // The class started a minute ago, so the screen opens the class page straight away.
        liveClass(backend, "live-web-plot").getJSONObject("resource").put("galridex:startTime", System.currentTimeMillis() - 60000);
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Stage Lighting Live");
        Intent intent = openItem(toc, "Reading a lighting plot");
        // buildActivity keeps the controller so the test can drive pause and stop later.
        ActivityController<LiveClassActivity> controller = Robolectric.buildActivity(LiveClassActivity.class, intent).setup();
        LiveClassActivity screen = controller.get();
        // The page loaded is the URL extra of the item's intent.
        assertEquals(intent.getStringExtra("URL"), shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());

        screen.onBackPressed();
        // Back shows a confirmation dialog instead of finishing.
        assertFalse(screen.isFinishing());
        // The neutral button's label is not forced into capitals.
        assertFalse(dialog().getButton(DialogInterface.BUTTON_NEUTRAL).isAllCaps());
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button dismisses the dialog, after which dialog() finds none showing.
        assertNull(dialog());

        // Pausing and stopping the screen sends the time spent, and the wait holds until the
        // report has an entry for the item.
        controller.pause().stop();
        waitFor(() -> progress(backend, "live-web-plot") != null);
    }

    @Test
    public void anEndedClassPlaysItsRecordingOnceProcessed() throws Exception {
        Backend backend = backend();
        grantStorage();
        liveClass(backend, "live-web-plot").getJSONObject("resource")
                .put("galridex:startTime", System.currentTimeMillis() - 7200000).put("galridex:endTime", System.currentTimeMillis() - 3600000);
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Stage Lighting Live");
        LiveClassActivity screen = launch(LiveClassActivity.class, openItem(toc, "Reading a lighting plot"));

        // The contents can't tell whether the recording is processed; the screen asks, and the server has it ready.
        waitFor(() -> screen.findViewById(R.id.view_recording_container).getVisibility() == View.VISIBLE);
        assertEquals("View Recording", ((TextView) screen.findViewById(R.id.view_recording_button)).getText().toString());
        screen.findViewById(R.id.view_recording_button).performClick();
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the started intent for the checks below.
        waitFor(() -> (started[0] = nextScreen(screen)) != null);
        assertEquals("Recording of the lighting plot walkthrough.", started[0].getStringExtra("ITEM_DESCRIPTION"));
        VideoPlayerActivity2 player = launch(VideoPlayerActivity2.class, started[0]);
        TextView duration = player.findViewById(R.id.control_duration);
        // 30:00 is the recording's length, shown once the player has loaded it.
        waitFor(() -> duration.getText().toString().equals("30:00"));

        // The course is one to download: so is the recording, which the download service fetches and unpacks.
        screen.findViewById(R.id.download_recording).performClick();
        Intent[] request = new Intent[1];
        // Each poll takes the next started service and keeps looking until one is the download
        // service, so services started before it are skipped.
        waitFor(() -> (request[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && new ComponentName(screen, DownloadService.class).equals(request[0].getComponent()));
        // The test creates the download service and runs its start command itself with flags 0 and
        // start id 1.
        Robolectric.buildService(DownloadService.class, request[0]).create().startCommand(0, 1);
        // The download's state is kept as JSON in the app settings, and DOWNLOADED appears once
        // the fetch and unpack are done.
        waitFor(() -> AppSettingsStore.getInstance(screen).getLiveClassDownloadJson().contains("\"status\":\"DOWNLOADED\""));
    }

    /** A class of the live course, as the stand-in keeps it in the course's contents. */
    static JSONObject liveClass(Backend backend, String itemId) throws Exception {
        // find returns the array element whose named field has the given value; here that element
        // is the live course's catalog entry.
        JSONObject course = find(backend.data().getJSONArray("courseCatalog"), "_id", "course-stage-live");
        return find(course.getJSONArray("items"), "id", itemId);
    }

    /** What the class screens recorded for asha's class, in her report of the live course, or null. */
    static JSONObject progress(Backend backend, String itemId) throws Exception {
        JSONObject report = find(backend.data().getJSONArray("courseReports"), "courseId", "course-stage-live");
        // A missing report for the course gives null, and so does an item with nothing recorded
        // yet, which is what the wait in the leaving test relies on.
        return report == null ? null : find(report.getJSONArray("courseItems"), "id", itemId);
    }
}
