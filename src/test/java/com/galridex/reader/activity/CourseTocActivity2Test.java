/*
 * Robolectric tests for the course contents screen. Each test signs in, opens a course from the
 * library, and reads its rows through contentsList, row and layOut. Tapping items through openItem
 * returns the intent each tap starts, so every item type can be checked against its player and
 * extras. The tests also cover prerequisite locks, controlled-flow locks and opening times.
 * dialogMessage reads the latest alert's text, and itemReport reads the backend's per-item course
 * report.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.CourseSupport.contentsList;
import static com.galridex.reader.CourseSupport.layOut;
import static com.galridex.reader.CourseSupport.myCourses;
import static com.galridex.reader.CourseSupport.openCourse;
import static com.galridex.reader.CourseSupport.openItem;
import static com.galridex.reader.CourseSupport.row;
import static com.galridex.reader.CourseSupport.downloadAndOpen;
import static com.galridex.reader.CourseSupport.tapItem;
import static com.galridex.reader.CourseSupport.grantStorage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Backend;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CourseTocActivity2Test {

    /**
     * Checks section order, row states and tabs, then the player and extras of each item type, the
     * handbook download, and a prerequisite that blocks the certificate.
     */
    @Test
    public void contentsShowSectionsAndStatesAndOpenEachItemIntoItsPlayer() throws Exception {
        backend();
        // Granted up front because the handbook is later saved through the download manager.
        grantStorage();
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Foundations of Algebra");
        RecyclerView list = contentsList(toc);

        // layOut measures and lays out the rows so texts can read them. The check is on a prefix
        // only because more rows follow "Practice", and the section header comes before its items.
        assertTrue(texts(layOut(list)).startsWith("Getting started\nCourse handbook\nWelcome video\nFormula sheet\nPractice\n"));
        assertEquals(View.VISIBLE, row(list, "Course handbook").findViewById(R.id.item_circular_progress_bar).getVisibility());
        assertEquals(View.GONE, row(list, "Welcome video").findViewById(R.id.item_circular_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, row(list, "Quiz 1").findViewById(R.id.new_icon).getVisibility());
        // This container is visible on rows the screen keeps locked, here the certificate that
        // waits for a prerequisite.
        assertEquals(View.VISIBLE, row(list, "Course certificate").findViewById(R.id.download_icon_container).getVisibility());
        assertEquals(2, ((TabLayout) toc.findViewById(R.id.tabs)).getTabCount());

        // openItem taps a row and returns the intent it started. The video opens its HLS playlist
        // and resumes at SEEK_TO 40, with English captions listed.
        Intent video = openItem(toc, "Welcome video");
        assertEquals(VideoPlayerActivity2.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getDataString().contains("/courses/course101/videos/it1012/index.m3u8"));
        assertEquals(40L, video.getLongExtra("SEEK_TO", 0));
        assertEquals("Welcome video", video.getStringExtra("ITEM_TITLE"));
        assertTrue(video.getStringExtra("CAPTIONS").contains("English"));
        assertFalse(video.getBooleanExtra("IS_AUDIO", true));

        // Audio uses the same player as video and differs only by the IS_AUDIO flag.
        Intent audio = openItem(toc, "Algebra podcast");
        assertEquals(VideoPlayerActivity2.class.getName(), audio.getComponent().getClassName());
        assertTrue(audio.getBooleanExtra("IS_AUDIO", false));

        Intent youtube = openItem(toc, "Factoring explained");
        assertEquals(YouTubePlayerActivity.class.getName(), youtube.getComponent().getClassName());
        assertEquals("Fct0ring101", youtube.getStringExtra("VIDEO_ID"));

        Intent file = openItem(toc, "Formula sheet");
        assertEquals(CourseFileDownloaderActivity.class.getName(), file.getComponent().getClassName());
        assertTrue(file.getBooleanExtra("ALLOW_DISCUSSION", false));

        Intent assignment = openItem(toc, "Worksheet 1");
        assertEquals(CourseAssignmentActivity.class.getName(), assignment.getComponent().getClassName());
        assertEquals("it1014", assignment.getStringExtra("ITEM_ID"));

        Intent scorm = openItem(toc, "Interactive lesson");
        assertEquals(ScormActivity.class.getName(), scorm.getComponent().getClassName());
        assertTrue(scorm.getStringExtra("URL").contains("/courses/course101/scorms/it1016/render/index.html"));

        Intent article = openItem(toc, "Reading: variables");
        assertEquals(WebviewActivity.class.getName(), article.getComponent().getClassName());
        assertTrue(article.getStringExtra("URL").contains("/courses/course101/articles/it1017/get"));

        Intent quiz = openItem(toc, "Quiz 1");
        assertEquals(AssessmentInstructionActivity.class.getName(), quiz.getComponent().getClassName());
        assertEquals("<p>Ten questions, twenty minutes.</p>", quiz.getStringExtra("ASSESSMENT_INSTRUCTION"));

        // A session that has not started yet has IS_LIVE false, a positive TIME_TO_LIVE and the
        // pre-live message.
        Intent live = openItem(toc, "Live doubt session");
        assertEquals(LiveClassActivity.class.getName(), live.getComponent().getClassName());
        assertFalse(live.getBooleanExtra("IS_LIVE", true));
        assertTrue(live.getLongExtra("TIME_TO_LIVE", 0) > 0);
        assertEquals("The session starts soon.", live.getStringExtra("PRE_LIVE_MESSAGE"));

        // The handbook is fetched by the system's download manager first, then opens in the PDF player.
        Intent player = downloadAndOpen(toc, "Course handbook");
        File pdf = new File(player.getStringExtra("PATH"));
        assertEquals(CoursePdfPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("ALLOW_WATER_MARK", false));
        // The bytes are decoded as ISO-8859-1 so that each byte maps to one character and the
        // "%PDF" header can be compared whatever the file's content.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));

        // The certificate waits for the live class, a prerequisite not yet done.
        tapItem(toc, "Course certificate");
        assertEquals(ApplicationLevel.getInstance().getLocalizedString(R.string.prerequisite_item_msg, "prerequisite_item_msg"),
                ShadowToast.getTextOfLatestToast());
        // The tap must start no activity.
        assertEquals(null, shadowOf(toc).peekNextStartedActivity());
    }

    /**
     * A course with controlled flow: items unlock one by one, an item can still be closed until
     * its opening time, and the certificate stays locked.
     */
    @Test
    public void controlledFlowLocksTimeWindowsAndCompletionUnlockingTheNextItem() throws Exception {
        Backend backend = backend();
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Physics in Steps");
        RecyclerView list = contentsList(toc);
        // In these assertions the container is gone on open rows and visible on locked ones; here
        // the syllabus is open and the next item is locked.
        assertEquals(View.GONE, row(list, "Syllabus").findViewById(R.id.download_icon_container).getVisibility());
        assertEquals(View.VISIBLE, row(list, "Motion notes (opens in 2100)").findViewById(R.id.download_icon_container).getVisibility());
        // This course shows no tabs.
        assertEquals(View.GONE, toc.findViewById(R.id.tabs).getVisibility());

        tapItem(toc, "Motion notes (opens in 2100)");
        assertEquals(ApplicationLevel.getInstance().getLocalizedString(R.string.locked_item_msg, "locked_item_msg"),
                ShadowToast.getTextOfLatestToast());

        // Complete & continue on the syllabus: the server records it, the next item opens up and the contents move on
        // to it, which is not open before 2100.
        CourseFileDownloaderActivity syllabus = launch(CourseFileDownloaderActivity.class, openItem(toc, "Syllabus"));
        // The Robolectric clock moves forward 30 seconds so the item reports time spent before
        // completing.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        syllabus.findViewById(R.id.next_item_label).performClick();
        waitFor(syllabus::isFinishing);
        // After completion, the contents screen moves on to the now unlocked item, which is not
        // open yet; its alert shows the opening date. dialogMessage returns "" when no alert
        // exists, so the poll cannot hit a null.
        waitFor(() -> dialogMessage().contains("/2100 "));
        assertEquals(View.VISIBLE, row(list, "Syllabus").findViewById(R.id.item_circular_progress_bar).getVisibility());
        // The next item is unlocked, but the item after it stays locked.
        assertEquals(View.GONE, row(list, "Motion notes (opens in 2100)").findViewById(R.id.download_icon_container).getVisibility());
        assertEquals(View.VISIBLE, row(list, "Forces summary").findViewById(R.id.download_icon_container).getVisibility());
        assertTrue(itemReport(backend, "course102", "it1021").getBoolean("completed"));

        // The certificate stays locked while earlier items remain unfinished.
        tapItem(toc, "Certificate");
        assertEquals(ApplicationLevel.getInstance().getLocalizedString(R.string.locked_item_msg, "locked_item_msg"),
                ShadowToast.getTextOfLatestToast());
    }

    /** The message of the alert dialog shown last, or "". */
    static String dialogMessage() {
        // Returns "" when no alert has been shown. String.valueOf turns a null message into "null"
        // rather than throwing.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? ""
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The stand-in's record of the learner's item (asha's, the only learner of these courses). */
    static JSONObject itemReport(Backend backend, String courseId, String itemId) throws Exception {
        // Scans courseReports for the report with the given courseId and returns its first
        // courseItems entry whose id matches, or null. The course test sits in the inner loop's
        // condition, so items of other courses are never compared.
        JSONArray reports = backend.data().getJSONArray("courseReports");
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.getJSONObject(i);
            for (int k = 0; report.getString("courseId").equals(courseId) && k < report.getJSONArray("courseItems").length(); k++) {
                if (report.getJSONArray("courseItems").getJSONObject(k).getString("id").equals(itemId)) {
                    return report.getJSONArray("courseItems").getJSONObject(k);
                }
            }
        }
        return null;
    }
}
