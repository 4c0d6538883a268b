/*
 * Checks the description tab of the video player. A description passed in the intent is shown as
 * given, a downloaded item gets its description from the server, and an empty or refused
 * description shows a message instead. playerIntent builds the launching intent for one course
 * item with discussion off. description() launches the player, waits until its WebView has been
 * given HTML through loadDataWithBaseURL, and returns the shadow's record of that call. The
 * assertions look for the text inside body tags, so they rely on the page wrapping the description
 * that way.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.VideoPlayerActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ItemDescriptionFragmentTest {

    @Test
    public void descriptionComesWithTheItemOrFromTheServerForADownloadedItem() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");

        // With a non-empty description that is not downloaded, the given HTML appears inside the
        // body and the base URL is the server root.
        ShadowWebView.LoadDataWithBaseURL shown = description(playerIntent("course-media", "video-lesson",
                "<p>Rule of thirds</p>", false));
        assertTrue(shown.data.contains("<body><p>Rule of thirds</p></body>"));
        assertEquals("https://reader.example", shown.baseUrl);

        // A downloaded item asks the server for its description.
        shown = description(playerIntent("course-media", "video-lesson", "", true));
        assertTrue(shown.data.contains("<body><p>Rule of thirds, headroom and lead room.</p></body>"));
    }

    @Test
    public void missingOrRefusedDescriptionsSaySo() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");

        // An empty description on an item that is not downloaded shows the fallback sentence as
        // the whole body.
        ShadowWebView.LoadDataWithBaseURL shown = description(playerIntent("course-media", "video-sprout", "", false));
        assertTrue(shown.data.contains("<body>No description available.</body>"));

        // Downloaded, but the user is not enrolled in that course any more: the server refuses.
        shown = description(playerIntent("course-editing", "video-cuts", "", true));
        assertTrue(shown.data.contains("No description found."));
    }

    /** The player's description tab (the only tab when discussion is off), once it has loaded. */
    private static ShadowWebView.LoadDataWithBaseURL description(Intent intent) throws Exception {
        VideoPlayerActivity2 player = launch(VideoPlayerActivity2.class, intent);
        ViewPager pager = player.findViewById(R.id.video_item_viewpager);
        final WebView webView = pager.findViewById(R.id.webview);
        // The HTML is set after launch, so the shadow's last loadDataWithBaseURL record is polled
        // until it exists.
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        return shadowOf(webView).getLastLoadDataWithBaseURL();
    }

    /** As CourseTocFragment starts the player: a course item, discussion off. */
    private static Intent playerIntent(String courseId, String itemId, String description, boolean downloaded) {
        Intent intent = new Intent("com.google.android.exoplayer.demo.action.VIEW");
        // The stream URL is the reader.api.url system property followed by the lesson path.
        intent.setData(Uri.parse(System.getProperty("reader.api.url") + "media/lesson.m3u8"));
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("COURSE_TYPE", "normal");
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("ITEM_TITLE", "Framing a shot");
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("IS_COMPLETED", false);
        intent.putExtra("ALLOW_DISCUSSION", false);
        intent.putExtra("ITEM_DESCRIPTION", description);
        intent.putExtra("IS_DOWNLOADED", false);
        // Of the two download flags, IS_DOWNLOADED stays false, and IS_ITEM_DOWNLOADED carries the
        // value the tests vary.
        intent.putExtra("IS_ITEM_DOWNLOADED", downloaded);
        return intent;
    }
}
