/*
 * Opens a course file item from the course contents and checks what the file screen shows and
 * where its buttons lead. It waits for the description to load into a WebView under the item's
 * title. The download button hands a browser an authenticated URL, which the test fetches itself
 * to confirm it serves a PDF. The discussion badge in the toolbar shows the item's post count and
 * opens the item discussion screen with its item and course ids.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.CourseSupport.myCourses;
import static com.galridex.reader.CourseSupport.openCourse;
import static com.galridex.reader.CourseSupport.openItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CourseFileDownloaderActivityTest {

    @Test
    public void fileShowsItsDescriptionDownloadsInTheBrowserAndLeadsToItsDiscussion() throws Exception {
        backend();
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Foundations of Algebra");
        CourseFileDownloaderActivity file = launch(CourseFileDownloaderActivity.class, openItem(toc, "Formula sheet"));
        // The progress bar hides once the item's details have loaded, so the title and description
        // are checked only after that.
        waitFor(() -> file.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals("Formula sheet", file.getSupportActionBar().getTitle().toString());
        assertEquals("<p>Every formula of the course on one page.</p>",
                shadowOf((WebView) file.findViewById(R.id.description_webview)).getLastLoadDataWithBaseURL().data);

        // The browser fetches the file from the stand-in with the learner's session.
        file.findViewById(R.id.download_button).performClick();
        // The download is not done in the app: the next started intent is the browser view of the
        // file URL.
        Intent browser = nextScreen(file);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The URL carries the session token as a query parameter, so a browser with no app cookies
        // can still fetch the file.
        assertTrue(browser.getDataString().contains("/courses/course101/files/it1013/download?authToken="));
        // Opening the URL directly confirms that the token in it is accepted and that the file is
        // a PDF.
        try (InputStream in = new URL(browser.getDataString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        }

        // The discussion badge counts the item's posts and opens them.
        waitFor(() -> discussionBadge(file).findViewById(R.id.discussion_count).getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) discussionBadge(file).findViewById(R.id.discussion_count)).getText().toString());
        discussionBadge(file).performClick();
        Intent posts = nextScreen(file);
        assertEquals(CourseItemDiscussionActivity.class.getName(), posts.getComponent().getClassName());
        assertEquals("it1013", posts.getStringExtra("ITEM_ID"));
        assertEquals("course101", posts.getStringExtra("COURSE_ID"));
    }

    /** The discussion button of the screen's action bar, as its menu shows it now. */
    private static View discussionBadge(CourseFileDownloaderActivity file) {
        // The action view is looked up again on every call instead of being stored.
        return ((Toolbar) file.findViewById(R.id.toolbar)).getMenu().findItem(R.id.discussion_action_button).getActionView();
    }
}
