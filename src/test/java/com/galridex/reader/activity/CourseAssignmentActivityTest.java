/*
 * Runs the course assignment screen end to end against the backend: it opens items from a course's
 * contents and checks how the screen loads, downloads, uploads and moves on. The first test
 * downloads the instruction template through the system download manager, then picks a file
 * through the content picker, adds a note and submits. It then checks that the backend stored the
 * file, the note and an under-review status. The second test checks a reviewed assignment's
 * history and the downloads from it. It also checks that next marks the item done and opens the
 * following item, and that next still moves on without marking anything when the assignment could
 * not load offline. The helpers build a picker URI through the app's file provider, find the
 * newest download request, read a URL, and look up stored submissions.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.CourseSupport.listenForItemActions;
import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.CourseSupport.grantStorage;
import static com.galridex.reader.CourseSupport.layOut;
import static com.galridex.reader.CourseSupport.myCourses;
import static com.galridex.reader.CourseSupport.openCourse;
import static com.galridex.reader.CourseSupport.openItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CourseAssignmentActivityTest {

    /**
     * The same authority registers the file provider and builds the picked file's URI, so the two
     * must match.
     */
    private static final String PROVIDER = "com.galridex.neeraj.reader.provider";

    @Test
    public void instructionsTemplateAndAnUploadThatWaitsForReview() throws Exception {
        // The backend handle is kept so that the stored submissions can be read back at the end.
        Backend backend = backend();
        // Storage permission is granted up front because the downloads below go to shared storage.
        grantStorage();
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Foundations of Algebra");
        CourseAssignmentActivity assignment = launch(CourseAssignmentActivity.class, openItem(toc, "Worksheet 1"));
        waitFor(() -> assignment.findViewById(R.id.assignment_progress_bar).getVisibility() == View.GONE);
        Button template = assignment.findViewById(R.id.instruction_download_button);
        assertTrue(template.getText().toString().startsWith("worksheet-1.pdf("));
        assertEquals(View.VISIBLE, assignment.findViewById(R.id.assignment_upload_card).getVisibility());
        assertEquals(View.GONE, assignment.findViewById(R.id.assignment_history_card).getVisibility());

        // Nothing to submit yet.
        assignment.findViewById(R.id.submit_assignment_button).performClick();
        // With no file picked, submit is refused with the localized alert and nothing is sent.
        assertEquals(ApplicationLevel.getInstance().getLocalizedString(R.string.submit_assignment_alert, "submit_assignment_alert"),
                ShadowToast.getTextOfLatestToast());

        // The template goes to the system's download manager from the URL the stand-in gives.
        template.performClick();
        DownloadManager downloads = (DownloadManager) assignment.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download is queued after the click returns, so the test polls until the shadow
        // manager holds at least one request.
        waitFor(() -> shadowOf(downloads).getRequestCount() > 0);
        String templateUrl = shadowOf(shadowOf(downloads).getRequest(lastRequest(downloads))).getUri().toString();
        // The base URL comes from the reader.api.url system property, so the template is fetched
        // from the backend's assignment file endpoint.
        assertTrue(templateUrl.startsWith(System.getProperty("reader.api.url") + "assignments/it1014/files/download?url=templates"));
        // ISO-8859-1 maps each byte to one char, so the raw file's header can be compared as text.
        assertTrue(new String(read(templateUrl), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        // A file picked and a note: the file goes up, the note joins it, and the assignment waits for review.
        assignment.findViewById(R.id.upload_button).performClick();
        // Upload opens a picker for a result; the test answers it with a content URI, just as the
        // system picker would.
        Intent picker = shadowOf(assignment).getNextStartedActivityForResult().intent;
        shadowOf(assignment).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(pickableFile("answers.txt", "x = 4")));
        // The picked file's display name appears as a tag before anything is sent.
        assertEquals("answers.txt", ((TextView) assignment.findViewById(R.id.tag_text)).getText().toString());
        ((EditText) assignment.findViewById(R.id.assignment_note)).setText("Question 7 was hard");
        assignment.findViewById(R.id.submit_assignment_button).performClick();
        waitFor(() -> assignment.findViewById(R.id.assignment_history_card).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, assignment.findViewById(R.id.confirmation_message).getVisibility());
        assertTrue(texts(layOut(assignment.findViewById(R.id.assignment_history_recycler_view))).contains("answers.txt ("));
        JSONObject submission = submissions(backend, "it1014").getJSONObject(0);
        // The file's content reaches the backend base64-encoded, so decoding it must give back
        // exactly the text written into the picked file.
        assertEquals("x = 4", new String(Base64.getDecoder().decode(submission.getString("content")), StandardCharsets.UTF_8));
        assertEquals("Question 7 was hard", submission.getString("notes"));
        assertEquals("under review", submission.getString("status"));
    }

    @Test
    public void reviewedAssignmentShowsItsHistoryAndCompletesOnNextAndAFailedLoadStillMovesOn() throws Exception {
        backend();
        grantStorage();
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Foundations of Algebra");
        // The launch intent is kept so that it can be copied for the offline relaunch below.
        Intent opened = openItem(toc, "Worksheet 2");
        CourseAssignmentActivity assignment = launch(CourseAssignmentActivity.class, opened);
        waitFor(() -> assignment.findViewById(R.id.assignment_progress_bar).getVisibility() == View.GONE);
        // Once reviewed, the assignment hides both the upload card and the submit button.
        assertEquals(View.GONE, assignment.findViewById(R.id.assignment_upload_card).getVisibility());
        assertEquals(View.GONE, assignment.findViewById(R.id.submit_assignment_button).getVisibility());
        RecyclerView history = assignment.findViewById(R.id.assignment_history_recycler_view);
        assertEquals(2, history.getAdapter().getItemCount());
        // layOut forces the list to lay out its rows, so the child lookups below find real views.
        assertTrue(texts(layOut(history)).contains("Show your working for line 3."));

        // A reviewed file of the history downloads from the stand-in too.
        TextView file = history.getChildAt(1).findViewById(R.id.file_text_view);
        file.performClick();
        DownloadManager downloads = (DownloadManager) assignment.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor(() -> shadowOf(downloads).getRequestCount() > 0);
        // The storage path of the reviewed file travels URL-encoded in the url query parameter.
        assertTrue(shadowOf(shadowOf(downloads).getRequest(lastRequest(downloads))).getUri().toString()
                .contains("url=submissions%2Fuser-1%2Fit1025%2F2%2Fgraphs-v2.pdf"));

        // Next: reviewed means done; the contents mark it and open the next item.
        List<Intent> actions = listenForItemActions();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assignment.findViewById(R.id.next_item_label).performClick();
        assertTrue(assignment.isFinishing());
        waitFor(() -> !actions.isEmpty());
        assertEquals("next", actions.get(0).getStringExtra("ACTION"));
        assertTrue(actions.get(0).getBooleanExtra("ENABLE_NEXT_ITEM", false));
        waitFor(() -> shadowOf(toc).peekNextStartedActivity() != null);
        // After the item is marked done, the contents screen opens the next item of the course, a
        // video here.
        assertEquals(YouTubePlayerActivity.class.getName(), shadowOf(toc).getNextStartedActivity().getComponent().getClassName());

        // Offline the assignment can't load; next still moves on, without marking anything done.
        ConnectivityManager connectivity = (ConnectivityManager) toc.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored once the offline check is done.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the screen cannot load, so it shows the generic error toast
        // instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The relaunch reuses the opened intent but points it at the first worksheet's item id.
        CourseAssignmentActivity offline = launch(CourseAssignmentActivity.class, new Intent(opened).putExtra("ITEM_ID", "it1014"));
        waitFor(() -> offline.findViewById(R.id.assignment_progress_bar).getVisibility() == View.GONE);
        assertEquals(ApplicationLevel.getInstance().getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                ShadowToast.getTextOfLatestToast());
        // Clearing the earlier action ensures the next check reads the one from the offline
        // screen.
        actions.clear();
        offline.findViewById(R.id.next_item_label).performClick();
        waitFor(() -> !actions.isEmpty());
        // The default is true, so the test passes only if the extra is sent explicitly as false.
        assertFalse(actions.get(0).getBooleanExtra("ENABLE_NEXT_ITEM", true));
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    /** A file the system's picker hands over: a content URI of the app's file provider. */
    private static Uri pickableFile(String name, String content) throws Exception {
        // Registers a FileProvider under the app's authority, configured with the app's file_paths
        // resource, writes the content as UTF-8 into a file in the app's files directory, and
        // returns that file's content URI.
        Context app = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = PROVIDER;
        info.packageName = app.getPackageName();
        info.applicationInfo = app.getApplicationInfo();
        info.grantUriPermissions = true;
        info.metaData = new Bundle();
        info.metaData.putInt("android.support.FILE_PROVIDER_PATHS", R.xml.file_paths);
        // The provider has to be created before getUriForFile can resolve its authority.
        Robolectric.buildContentProvider(FileProvider.class).create(info);
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return FileProvider.getUriForFile(app, PROVIDER, file);
    }

    /**
     * Scans ids from 0 up to and including the request count and keeps the highest id that has a
     * request; with one request stored at id 1, id 0 gives null and the result is 1, and -1 means
     * there is no request.
     */
    private static long lastRequest(DownloadManager downloads) {
        long last = -1;
        for (long id = 0; id <= shadowOf(downloads).getRequestCount(); id++) {
            last = shadowOf(downloads).getRequest(id) != null ? id : last;
        }
        return last;
    }

    /**
     * Reads the whole body the URL returns, closing the stream afterwards.
     */
    private static byte[] read(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** asha's submissions to an assignment, as the stand-in keeps them. */
    private static JSONArray submissions(Backend backend, String itemId) throws Exception {
        // Looks through the stored assignment reports for user-1's entry on the given item and
        // returns its data array; if there is no such entry the array is empty, and reading
        // element 0 of it then throws.
        JSONArray all = backend.data().getJSONArray("courseAssignmentReports");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("userId").equals("user-1") && all.getJSONObject(i).getString("itemId").equals(itemId)) {
                return all.getJSONObject(i).getJSONArray("data");
            }
        }
        return new JSONArray();
    }
}
