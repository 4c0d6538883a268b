/*
 * Robolectric tests that drive the course PDF player screen end to end and then check what the
 * backend stored after each action. pdfIntent copies the item's PDF from the server into the
 * signed-in user's download folder and builds the launch intent the contents screen would send.
 * bookmark reads the server's bookmark entry for one PDF. The path built by pdfIntent uses the
 * current user id, so signIn must run before it. The tests judge the screen by its toasts,
 * dialogs, started intents and the backend's JSON data.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.CourseSupport.grantStorage;
import static com.galridex.reader.CourseSupport.listenForItemActions;
import static com.galridex.reader.CourseSupport.find;
import static com.galridex.reader.CourseSupport.myCourses;
import static com.galridex.reader.CourseSupport.openCourse;
import static com.galridex.reader.CourseSupport.downloadAndOpen;
import static com.galridex.reader.CourseSupport.playerProgress;
import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.github.barteksc.pdfviewer.PDFView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CoursePdfPlayerActivityTest {

    /**
     * Covers three steps on one screen: adding a bookmark with a note, clearing the note, then
     * deleting the bookmark. It then covers the print link, and finally completion with the time
     * spent.
     */
    @Test
    public void pdfKeepsBookmarksAndReportsTimeAndCompletion() throws Exception {
        final Backend backend = backend();
        signIn("asha@example.com", "reader123");
        // The returned list fills as the player sends item actions; the last assertion reads its
        // first entry to confirm the player asked for the next item.
        List<Intent> itemActions = listenForItemActions();
        // setup() runs create, start and resume. GO_TO_PAGE 3 in the intent is why the bookmark
        // below is expected on page 3.
        ActivityController<CoursePdfPlayerActivity> controller = Robolectric.buildActivity(CoursePdfPlayerActivity.class,
                pdfIntent(backend, "pdf-handout", 3)).setup();
        final CoursePdfPlayerActivity screen = controller.get();

        assertEquals("Shot list handout", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Complete and continue", ((TextView) screen.findViewById(R.id.next_item_label)).getText().toString());
        // The intent sets INDEX to "first", and for that item the previous-item label is expected
        // to stay hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.prev_item_label).getVisibility());
        // ALLOW_WATER_MARK comes from the resource's allowWatermark flag; the watermark is
        // expected to carry the signed-in email.
        assertTrue(((TextView) screen.findViewById(R.id.water_mark_text_view)).getText().toString().contains("asha@example.com"));

        // Bookmark the page it opened at, with a note; then drop the note; then the bookmark.
        Thread.sleep(300);
        // The sleep gives the document's background loading time to run; idling the main looper
        // then runs the callbacks it queued, so the viewer sits on its page before the bookmark is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        // With no bookmark on the page, the bookmark menu item opens the note form whose submit
        // button is pressed next.
        shadowOf(screen).clickMenuItem(R.id.bookmark);
        ((EditText) screen.findViewById(R.id.notes_edittext)).setText("Wide, medium, close");
        screen.findViewById(R.id.submit_button).performClick();
        // The bookmark is saved asynchronously, so the test polls for the confirmation toast
        // before it reads the backend.
        waitFor(() -> "Bookmark added.".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject bookmark = bookmark(backend, "pdf-handout");
        assertEquals(3, bookmark.getInt("pdfPage"));
        assertEquals("Wide, medium, close", bookmark.getString("notes"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bookmark_image).getVisibility());

        // Once a bookmark exists, the same menu item opens a dialog showing the note. The negative
        // button clears only the note; the positive button below deletes the whole bookmark.
        shadowOf(screen).clickMenuItem(R.id.bookmark);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Wide, medium, close", shadowOf(options).getMessage().toString());
        options.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "Note removed.".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the note keeps the bookmark entry and leaves an empty notes string.
        assertEquals("", bookmark(backend, "pdf-handout").getString("notes"));
        shadowOf(screen).clickMenuItem(R.id.bookmark);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Bookmark removed.".equals(ShadowToast.getTextOfLatestToast()));
        // bookmark returns null once no entry for this PDF remains.
        assertNull(bookmark(backend, "pdf-handout"));

        // Share/print asks the server for the download link and opens it.
        while (nextScreen(screen) != null) {
            // the screens started before this one
        }
        // The loop above drains the intents started before now, so the next intent that nextScreen
        // returns is the one the print action starts.
        shadowOf(screen).clickMenuItem(R.id.print_pdf);
        // The link is fetched from the server first, so the started activity shows up only after
        // that request ends.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent view = nextScreen(screen);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link ends with the resource's media path, the same file pdfIntent downloaded.
        assertTrue(view.getDataString().endsWith("media/handout.pdf"));

        // A second on the page, then Complete and continue.
        Thread.sleep(1100);
        // The 1100 ms sleep above makes sure at least one whole second is counted as time spent
        // before completion is reported.
        screen.findViewById(R.id.next_item_label).performClick();
        waitFor(screen::isFinishing);
        // The player finishes only after it reports, so the progress record is read once
        // isFinishing holds.
        JSONObject progress = playerProgress(backend, "pdf-handout");
        assertTrue(progress.getBoolean("completed"));
        assertTrue(progress.getLong("timeSpent") >= 1);
        assertEquals("next", itemActions.get(0).getStringExtra("ACTION"));
    }

    /**
     * Covers three cases: the page surviving an activity recreation, an item blocked by an error
     * message, and completing an item offline.
     */
    @Test
    public void pageSurvivesRecreationAndUnavailableOrOfflineItemsTakeTheirOwnPaths() throws Exception {
        final Backend backend = backend();
        signIn("asha@example.com", "reader123");
        List<Intent> itemActions = listenForItemActions();

        // Rotated on page 2: a bookmark made afterwards is still on page 2.
        ActivityController<CoursePdfPlayerActivity> controller = Robolectric.buildActivity(CoursePdfPlayerActivity.class,
                pdfIntent(backend, "pdf-notes", 2)).setup();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys the instance and builds a new one, so page 2 can only come back from
        // saved state; controller.get then returns the new instance.
        controller.recreate();
        final CoursePdfPlayerActivity recreated = controller.get();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(recreated).clickMenuItem(R.id.bookmark);
        // Submitted with an empty note; only the page number is checked.
        recreated.findViewById(R.id.submit_button).performClick();
        waitFor(() -> bookmark(backend, "pdf-notes") != null);
        assertEquals(2, bookmark(backend, "pdf-notes").getInt("pdfPage"));
        // The first controller is torn down before the next screens start, so its dialogs and
        // toasts cannot be mistaken for theirs.
        controller.pause().stop().destroy();

        // Not available now: the message only, and OK goes back.
        Intent blocked = pdfIntent(backend, "pdf-notes", 0);
        // With ERROR_MESSAGE set, the screen is expected to show only an alert with that text, and
        // its OK button should finish the screen.
        blocked.putExtra("ERROR_MESSAGE", "This document opens on Monday");
        CoursePdfPlayerActivity blockedScreen = Robolectric.buildActivity(CoursePdfPlayerActivity.class, blocked).setup().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This document opens on Monday", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(blockedScreen.isFinishing());

        // Offline: no bookmarks, and the item is completed on the device only.
        ConnectivityManager connectivity = (ConnectivityManager) ApplicationLevel.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes every later screen in this test see the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CoursePdfPlayerActivity offline = Robolectric.buildActivity(CoursePdfPlayerActivity.class,
                pdfIntent(backend, "pdf-notes", 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // When offline, the bookmark menu item is hidden.
        assertFalse(((Toolbar) offline.findViewById(R.id.toolbar)).getMenu().findItem(R.id.bookmark).isVisible());
        offline.findViewById(R.id.next_item_label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.isFinishing());
        // Offline, the completion reaches the contents screen only through the ENABLE_NEXT_ITEM
        // extra of the last item action, while the server's progress stays not completed.
        assertTrue(itemActions.get(itemActions.size() - 1).getBooleanExtra("ENABLE_NEXT_ITEM", false));
        assertFalse(playerProgress(backend, "pdf-notes").getBoolean("completed"));
    }

    /**
     * Opens the handbook the way a learner does, through the library, the course contents and the
     * download, and then turns pages with the seek bar.
     */
    @Test
    public void theHandbookFromTheContentsShowsItsPagesAndTheBarTurnsThem() throws Exception {
        backend();
        // Storage permission is granted first, because downloadAndOpen saves the file through the
        // download manager.
        grantStorage();
        CoursePdfPlayerActivity screen = launch(CoursePdfPlayerActivity.class,
                downloadAndOpen(openCourse(myCourses("asha@example.com", "reader123"), "Foundations of Algebra"), "Course handbook"));
        final PDFView pdf = (PDFView) screen.findViewById(R.id.pdfView);
        TextView label = (TextView) screen.findViewById(R.id.pageNumber);
        // The document loads asynchronously; three pages are expected.
        waitFor(() -> pdf.getPageCount() == 3);
        // The label counts from one while getCurrentPage counts from zero, so page index 2 shows
        // "3 / 3".
        assertEquals("1 / 3", label.getText().toString());

        // Dragging the page bar to its end turns to the last page.
        SeekBar bar = (SeekBar) screen.findViewById(R.id.pdf_reader_seek_bar);
        // All three events share one timestamp. Moving to x = bar.getWidth() drags the thumb to
        // its maximum, which maps to the last page.
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth(), 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth(), 10, 0));
        waitFor(() -> pdf.getCurrentPage() == 2);
        assertEquals("3 / 3", label.getText().toString());
    }

    /**
     * Builds the intent with the same extras CourseTocFragment's openPdfPlayer sends, after
     * placing the item's PDF where the player looks for it. The item is looked up by _id among the
     * items of "course-media".
     */
    private static Intent pdfIntent(Backend backend, String itemId, int goToPage) throws Exception {
        ApplicationLevel app = ApplicationLevel.getInstance();
        JSONObject course = find(backend.data().getJSONArray("playerCourses"), "_id", "course-media");
        JSONObject item = find(course.getJSONArray("items"), "_id", itemId);
        // The contents screen gets the document's URL from the server and has DownloadManager fetch it
        // to <external files>/.Download/<userId>/<itemId>.pdf; here the test fetches it there.
        JSONObject resource = item.getJSONObject("resource");
        // The folder includes the user id, so a user must already be signed in.
        File file = new File(app.getExternalFilesDir(".Download/" + app.getUserId()), itemId + ".pdf");
        // The base URL comes from the reader.api.url system property and is joined with "media/"
        // and the resource's media name.
        try (InputStream in = new URL(System.getProperty("reader.api.url") + "media/" + resource.getString("media")).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            // Copies the stream in 4096-byte chunks until read returns a count below one, which is
            // -1 at end of stream.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        }
        // As CourseTocFragment's openPdfPlayer starts it.
        Intent intent = new Intent(app, CoursePdfPlayerActivity.class);
        intent.putExtra("TITLE", item.getString("title"));
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("IS_DOWNLOADED", false);
        intent.putExtra("ALLOW_DOWNLOAD", resource.getBoolean("allowDownload"));
        intent.putExtra("ALLOW_WATER_MARK", resource.getBoolean("allowWatermark"));
        intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
        intent.putExtra("PASS", "");
        intent.putExtra("PATH", file.getAbsolutePath());
        intent.putExtra("COURSE_ID", "course-media");
        intent.putExtra("COURSE_TYPE", "normal");
        intent.putExtra("INDEX", "first");
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("ALLOW_DISCUSSION", true);
        intent.putExtra("IS_COMPLETED", false);
        intent.putExtra("BOOKMARK_SUPPORT", true);
        // Page numbers here start at 1; any value of 0 or below opens the document at its default
        // page.
        if (goToPage > 0) {
            intent.putExtra("GO_TO_PAGE", goToPage);
        }
        return intent;
    }

    /**
     * Returns the first entry in pdfBookmarks whose pdfId matches, or null when there is none, as
     * the waits and assertNull above expect.
     */
    private static JSONObject bookmark(Backend backend, String pdfId) throws Exception {
        return find(backend.data().getJSONArray("pdfBookmarks"), "pdfId", pdfId);
    }
}
