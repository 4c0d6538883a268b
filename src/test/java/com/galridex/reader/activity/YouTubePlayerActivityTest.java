/*
 * Checks the video player screen for a course video, a library video and two refusals. Intents
 * come from the contents screen through openItem, from a library helper, or are built by hand in
 * courseIntent the way a course's YouTube item is started. The video is played from HTML loaded
 * into a secondary WebView. Progress is driven through the page's JavaScript interface and the
 * next/previous sheet, and it is checked against what the backend stored. The intents captured by
 * listenForItemActions show which way the player told the contents screen to move.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.CourseSupport.listenForItemActions;
import static com.galridex.reader.CourseSupport.find;
import static com.galridex.reader.CourseSupport.grantStorage;
import static com.galridex.reader.CourseSupport.libraryVideo;
import static com.galridex.reader.CourseSupport.myCourses;
import static com.galridex.reader.CourseSupport.openCourse;
import static com.galridex.reader.CourseSupport.openItem;
import static com.galridex.reader.CourseSupport.reportOf;
import static com.galridex.reader.HomeSupport.home;
import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.NextPrevSheet;
import com.galridex.reader.utility.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class YouTubePlayerActivityTest {

    @Test
    public void courseVideoPlaysEmbeddedAndMovesOnThroughTheNextPrevSheet() throws Exception {
        Backend backend = backend();
        grantStorage();
        HomeScreenActivity home = myCourses("asha@example.com", "reader123");
        // The list fills as the player asks to move on, and later checks read ACTION,
        // ENABLE_NEXT_ITEM and CURRENT_ITEM_ID from it in the order the actions came.
        List<Intent> itemActions = listenForItemActions();
        final YouTubePlayerActivity screen = launch(YouTubePlayerActivity.class,
                openItem(openCourse(home, "Foundations of Algebra"), "Factoring explained"));

        WebView webView = screen.findViewById(R.id.secondary_webview);
        // The player embeds the YouTube embed URL for the item's video id inside HTML data rather
        // than loading a URL.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data
                .contains("https://www.youtube.com/embed/Fct0ring101?"));
        assertEquals("Factoring explained", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        // The pager under the video has two pages.
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.video_item_viewpager)).getAdapter().getCount());

        // The page tells the app playback started; a second later the item is completed from the sheet.
        Object page = shadowOf(webView).getJavascriptInterface("VideoPlayerJSInterFace");
        page.getClass().getMethod("onStartPlayback").invoke(page);
        // A real sleep of just over a second makes the watched time at least 1, which the
        // totalTime check below relies on.
        Thread.sleep(1100);
        View sheet = nextPrevSheet(screen);
        assertEquals("Complete and continue", ((TextView) sheet.findViewById(R.id.next_item_label)).getText().toString());
        assertEquals("Previous item", ((TextView) sheet.findViewById(R.id.prev_item_label)).getText().toString());
        sheet.findViewById(R.id.next_item_label).performClick();
        // Completing from the sheet reports progress to the server and then finishes the player,
        // so the report is read only after finishing.
        waitFor(screen::isFinishing);
        JSONObject progress = reportOf(backend, "course101", "it1015");
        assertTrue(progress.getBoolean("completed"));
        assertTrue(progress.getLong("totalTime") >= 1);
        assertEquals("next", itemActions.get(0).getStringExtra("ACTION"));
        // ENABLE_NEXT_ITEM true tells the contents screen it may open the next item now that this
        // one is complete.
        assertTrue(itemActions.get(0).getBooleanExtra("ENABLE_NEXT_ITEM", false));

        // A completed item only moves on; "previous" asks the contents screen for the item before.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        YouTubePlayerActivity again = launch(YouTubePlayerActivity.class,
                openItem(openCourse(home, "Foundations of Algebra"), "Factoring explained"));
        sheet = nextPrevSheet(again);
        // The item is now completed on the server, so the next label drops "Complete and continue"
        // for "Next item".
        assertEquals("Next item", ((TextView) sheet.findViewById(R.id.next_item_label)).getText().toString());
        sheet.findViewById(R.id.prev_item_label).performClick();
        // Running the main looper lets the click's posted work finish the activity and send the
        // prev action.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        assertEquals("prev", itemActions.get(itemActions.size() - 1).getStringExtra("ACTION"));
        assertEquals("it1015", itemActions.get(itemActions.size() - 1).getStringExtra("CURRENT_ITEM_ID"));
    }

    @Test
    public void libraryVideoOpensItsYouTubeLinkWithAViewingSession() throws Exception {
        // Declared final so that the waitFor lambda below can capture it.
        final Backend backend = backend();
        YouTubePlayerActivity screen = launch(YouTubePlayerActivity.class,
                libraryVideo(home("ravi@example.com", "books456"), "Camera movement"));

        WebView webView = screen.findViewById(R.id.secondary_webview);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data
                .contains("https://www.youtube.com/embed/aqz-KE-bpKQ?"));
        // A library video forces landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        // The viewing session is recorded asynchronously, so the test waits until the backend
        // holds one for lv-405.
        waitFor(() -> find(backend.data().getJSONArray("videoSessions"), "videoId", "lv-405") != null);
        JSONObject session = find(backend.data().getJSONArray("videoSessions"), "videoId", "lv-405");
        assertEquals("Camera movement", session.getString("videoTitle"));
        assertEquals("youtube", session.getString("videoType"));
    }

    @Test
    public void castScreenIsRefusedAndARefusedCompletionKeepsThePlayer() throws Exception {
        Backend backend = backend();
        signIn("asha@example.com", "reader123");
        // The home screen turns screenshot blocking on from the organisation's settings (on by default).
        ApplicationLevel.getInstance().setMobileDataAllowed(true);
        // Adds a second display and turns it on, which the player takes as the screen being cast.
        int castId = ShadowDisplayManager.addDisplay("w400dp-h300dp", "Living room TV");
        DisplayManager displays = (DisplayManager) ApplicationLevel.getInstance().getSystemService(Context.DISPLAY_SERVICE);
        shadowOf(displays.getDisplay(castId)).setState(Display.STATE_ON);
        Intent cast = courseIntent(backend, "video-embed", false);
        // courseIntent returns an Intent without a component, so the player class is set here
        // before building.
        cast.setClass(ApplicationLevel.getInstance(), YouTubePlayerActivity.class);
        // setup() runs create, start and resume, and the refusal dialog is shown during these
        // steps.
        ActivityController<YouTubePlayerActivity> controller = Robolectric.buildActivity(YouTubePlayerActivity.class, cast).setup();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("Screen casting is not allowed."));
        // Confirming the dialog closes the player.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        // The refused player is torn down and the extra display removed, so the launch below sees
        // no cast.
        controller.pause().stop().destroy();
        ShadowDisplayManager.removeDisplay(castId);

        // Not enrolled: the server's message is shown and the player stays.
        Intent refusedIntent = courseIntent(backend, "video-embed", false);
        // The course and item are swapped for a course the user is not enrolled in, with the other
        // extras left as built.
        refusedIntent.putExtra("COURSE_ID", "course-editing");
        refusedIntent.putExtra("ITEM_ID", "video-cuts");
        YouTubePlayerActivity refused = launch(YouTubePlayerActivity.class, refusedIntent);
        // Trying to complete and continue sends the completion, which the server refuses.
        nextPrevSheet(refused).findViewById(R.id.next_item_label).performClick();
        waitFor(() -> "You are not enrolled in Advanced Editing".equals(ShadowToast.getTextOfLatestToast()));
        // On a refused completion the player stays open.
        assertFalse(refused.isFinishing());
    }

    /** As CourseTocFragment's openYouTube starts it for a YouTube item played with plyr. */
    private static Intent courseIntent(Backend backend, String itemId, boolean completed) throws Exception {
        // Finds course-media among the backend's player courses, then the item by its _id; the
        // extras are filled from that item's resource.
        JSONObject course = find(backend.data().getJSONArray("playerCourses"), "_id", "course-media");
        JSONObject item = find(course.getJSONArray("items"), "_id", itemId);
        JSONObject resource = item.getJSONObject("resource");
        Intent intent = new Intent();
        intent.putExtra("COURSE_ID", "course-media");
        intent.putExtra("COURSE_TYPE", "normal");
        intent.putExtra("ITEM_ID", itemId);
        // The VIDEO_ID extra is the id that AppUtils extracts from the item's YouTube link, not
        // the full link.
        intent.putExtra("VIDEO_ID", AppUtils.extractYoutubeVideoId(resource.getString("galridex:youtubeLink")));
        intent.putExtra("ITEM_TYPE", "youtube");
        intent.putExtra("ITEM_TITLE", item.getString("title"));
        intent.putExtra("IS_DOWNLOADED", false);
        // IS_COMPLETED comes from the caller; the remaining flags are fixed for these tests.
        intent.putExtra("IS_COMPLETED", completed);
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("ITEM_DESCRIPTION", resource.getString("galridex:description"));
        intent.putExtra("ALLOW_WATER_MARK", true);
        intent.putExtra("ALLOW_DISCUSSION", true);
        return intent;
    }

    /**
     * Opens the more-options menu and idles the main looper so the sheet's fragment transaction
     * runs. It then returns the view of the first NextPrevSheet found, or fails the test if none
     * was added.
     */
    private static View nextPrevSheet(YouTubePlayerActivity screen) {
        screen.findViewById(R.id.more_options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NextPrevSheet) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no next/previous sheet");
    }
}
