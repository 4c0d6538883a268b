/*
 * Checks ScormActivity, which shows a SCORM package in a WebView, against the test backend. The
 * first test opens an item from a course's table of contents. It checks the render URL, the
 * package page, the session cookies and the navigation labels. It then pauses and resumes the
 * activity to see the time spent reported. Tapping next should report the item complete and record
 * a "next" action with the next item enabled. The second test builds intents by hand, as the table
 * of contents does, for a first preview item and for an item in a course the user is not enrolled
 * in.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.CourseSupport.fetch;
import static com.galridex.reader.CourseSupport.grantStorage;
import static com.galridex.reader.CourseSupport.listenForItemActions;
import static com.galridex.reader.CourseSupport.myCourses;
import static com.galridex.reader.CourseSupport.openCourse;
import static com.galridex.reader.CourseSupport.openItem;
import static com.galridex.reader.CourseSupport.reportOf;
import static com.galridex.reader.CourseSupport.playerProgress;
import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;


import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ScormActivityTest {

    @Test
    public void scormOpensWithTheSessionAndReportsTimeAndCompletion() throws Exception {
        // The backend is kept so that reportOf can read what the activity reported for the item.
        final Backend backend = backend();
        grantStorage();
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Foundations of Algebra");
        List<Intent> itemActions = listenForItemActions();
        // setup() takes the activity through create, start and resume, and the controller is kept
        // to pause and resume it later.
        ActivityController<ScormActivity> controller = Robolectric.buildActivity(ScormActivity.class,
                openItem(toc, "Interactive lesson")).setup();
        final ScormActivity screen = controller.get();

        // The expected URL is the API base from the reader.api.url property plus the course id,
        // item id and apiVersion=2.
        String url = System.getProperty("reader.api.url") + "courses/course101/scorms/it1016/render/index.html?apiVersion=2";
        assertEquals(url, shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(fetch(url).contains("<h1>Interactive lesson</h1>"));
        ApplicationLevel app = ApplicationLevel.getInstance();
        // The activity places the session's auth token and user id in cookies for the package URL.
        String cookies = CookieManager.getInstance().getCookie(url);
        assertTrue(cookies.contains("authToken=" + app.getSessionAuthToken()));
        assertTrue(cookies.contains("userId=" + app.getUserId()));
        // On an item that is not a preview, the next label asks the learner to complete the item.
        assertEquals("Complete and continue", ((TextView) screen.findViewById(R.id.next_item_label)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.prev_item_label).getVisibility());

        // A second in the package, away and back: that second is reported.
        Thread.sleep(1100);
        // Pausing is what sends the time report for the session so far.
        controller.pause();
        // The report may not exist yet right after the pause, so its presence is checked before
        // totalTime is read.
        waitFor(() -> reportOf(backend, "course101", "it1016") != null
                && reportOf(backend, "course101", "it1016").getLong("totalTime") >= 1);
        controller.resume();

        // Tapping next completes the item and closes the activity.
        screen.findViewById(R.id.next_item_label).performClick();
        waitFor(screen::isFinishing);
        assertTrue(reportOf(backend, "course101", "it1016").getBoolean("completed"));
        // The first recorded action is "next", with the next item enabled because the item was
        // completed.
        assertEquals("next", itemActions.get(0).getStringExtra("ACTION"));
        assertTrue(itemActions.get(0).getBooleanExtra("ENABLE_NEXT_ITEM", false));
    }

    @Test
    public void firstPreviewAndRefusedItemsTakeTheirOwnPaths() throws Exception {
        Backend backend = backend();
        signIn("asha@example.com", "reader123");
        List<Intent> itemActions = listenForItemActions();
        ApplicationLevel app = ApplicationLevel.getInstance();

        // A preview, first in the course: no "previous", and "next" moves on without completing.
        String previewUrl = System.getProperty("reader.api.url") + "preview/courses/course-media/scorms/scorm-tour/render/index.html?orgId="
                + app.getOrganisationId() + "&mobile=mobile";
        ScormActivity preview = Robolectric.buildActivity(ScormActivity.class,
                scormIntent("course-media", "scorm-tour", previewUrl, "first", true, false)).setup().get();
        assertEquals(View.GONE, preview.findViewById(R.id.prev_item_label).getVisibility());
        assertEquals("Next item", ((TextView) preview.findViewById(R.id.next_item_label)).getText().toString());
        preview.findViewById(R.id.next_item_label).performClick();
        // Running the main looper's queued work lets the finish take effect before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.isFinishing());
        // Leaving a preview does not enable the next item, and no player progress is stored for
        // it.
        assertFalse(itemActions.get(0).getBooleanExtra("ENABLE_NEXT_ITEM", true));
        assertNull(playerProgress(backend, "scorm-tour"));

        // Not enrolled: the server's refusal is shown and the item stays open.
        String url = System.getProperty("reader.api.url") + "courses/course-editing/scorms/scorm-quiz/render/index.html?apiVersion=2";
        ScormActivity refused = Robolectric.buildActivity(ScormActivity.class,
                scormIntent("course-editing", "video-cuts", url, "", false, false)).setup().get();
        refused.findViewById(R.id.next_item_label).performClick();
        // The toast carries the server's refusal text, and the item is not closed.
        waitFor(() -> "You are not enrolled in Advanced Editing".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());
        // Going back still works after the refusal and records a "prev" action as the second
        // entry.
        refused.findViewById(R.id.prev_item_label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.isFinishing());
        assertEquals("prev", itemActions.get(1).getStringExtra("ACTION"));
    }

    /** As CourseTocFragment starts it for a SCORM item. */
    private static Intent scormIntent(String courseId, String itemId, String url, String index, boolean sample,
                                      boolean completed) {
        Intent intent = new Intent(ApplicationLevel.getInstance(), ScormActivity.class);
        intent.putExtra("TITLE", "Lenses quiz");
        intent.putExtra("IS_DOWNLOADED", false);
        intent.putExtra("URL", url);
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("COURSE_TYPE", "normal");
        intent.putExtra("INDEX", index);
        intent.putExtra("IS_SAMPLE", sample);
        intent.putExtra("ALLOW_DISCUSSION", true);
        intent.putExtra("IS_COMPLETED", completed);
        return intent;
    }
}
