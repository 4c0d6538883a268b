/*
 * Drives the course-test flow end to end against the test backend: the instructions screen starts
 * the player, answers go in through the page's bridge, and the submit dialog opens the course
 * result screen. Each test first sets up the backend, then a signed-in learner, then the
 * instructions screen, in that order. The player and result screens are launched from the intents
 * the earlier screen started, so every step depends on the one before it. `pickedFile` and
 * `intent` build the content URI and the extras that the tests feed in.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.dialog;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.CourseSupport.grantStorage;
import static com.galridex.reader.CourseSupport.myCourses;
import static com.galridex.reader.CourseSupport.openCourse;
import static com.galridex.reader.CourseSupport.openItem;
import static com.galridex.reader.activity.AssessmentTestSupport.bridge;
import static com.galridex.reader.activity.AssessmentTestSupport.html;
import static com.galridex.reader.activity.AssessmentTestSupport.page;
import static com.galridex.reader.activity.AssessmentTestSupport.startedScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AssessmentSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AssessmentInstructionActivityTest {

    /**
     * Both answers are chosen correctly, so the expected score is the full 4.00 out of 4.00, and a
     * pass shows the next-item label.
     */
    @Test
    public void theInstructionsStartACourseTestWhoseSubmissionOpensItsResult() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        AssessmentInstructionActivity instructions = launch(AssessmentInstructionActivity.class,
                intent("ca-3", "Vectors Practice", "ac-1", "<p>Answer both questions on vectors.</p>"));
        // Reads the HTML the web view was last given. Because SHOW_DEFAULT_INSTRUCTIONS is true,
        // the default steps (with the swipe picture and a fourth numbered step) come first and the
        // item's own instruction text comes last.
        String page = shadowOf((WebView) instructions.findViewById(R.id.assessment_instruction_web_view))
                .getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("swipe.gif") && page.contains("<b>4.</b>") && page.endsWith("<p>Answer both questions on vectors.</p>"));

        instructions.findViewById(R.id.assessment_instruction_diaog_button).performClick();
        // The player is built from the intent the instructions screen started. The next line
        // checks that the instructions screen finishes itself once it hands over.
        AssessmentPlayerActivity2 player = launch(AssessmentPlayerActivity2.class,
                startedScreen(instructions, AssessmentPlayerActivity2.class));
        assertTrue(instructions.isFinishing());
        assertTrue(AssessmentSession.getInstance().isCourseAssessment());
        AssessmentPlayerActivity2Test.startTimer(player);
        bridge(page(player, 0)).updateUserSelectedOptions("0", "v1", "objective", "[\"o2\"]");
        bridge(page(player, 0)).updateUserSelectedOptions("1", "v2", "objective", "[\"o1\"]");
        // Tapping the timer opens the submit dialog. For a course test it also shows the time-left
        // text.
        player.findViewById(R.id.assessment_timer).performClick();
        Dialog submit = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, submit.findViewById(R.id.time_left_textview).getVisibility());
        submit.findViewById(R.id.submit_test).performClick();

        // The server grades the course test; a pass offers the next item.
        CourseAssessmentAnalyticsActivity result = launch(CourseAssessmentAnalyticsActivity.class,
                startedScreen(player, CourseAssessmentAnalyticsActivity.class));
        waitFor(() -> result.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        assertEquals("4.00/4.00", ((TextView) result.findViewById(R.id.marks_obtained)).getText().toString());
        assertEquals(View.VISIBLE, result.findViewById(R.id.next_item_label).getVisibility());
    }

    /**
     * A subjective answer and an attached file are saved to the backend as progress under user-1.
     * The test then takes the file off again, and on submit the learner is told that grading
     * happens later.
     */
    @Test
    public void aWrittenAnswerIsSubmittedForATeacherToGrade() throws Exception {
        Backend backend = backend();
        signIn("asha@example.com", "reader123");
        AssessmentInstructionActivity instructions = launch(AssessmentInstructionActivity.class,
                intent("ca-4", "Lab Writeup", "ac-1", "<p>Describe your experiment.</p>"));
        instructions.findViewById(R.id.assessment_instruction_diaog_button).performClick();
        AssessmentPlayerActivity2 player = launch(AssessmentPlayerActivity2.class,
                startedScreen(instructions, AssessmentPlayerActivity2.class));
        AssessmentPlayerActivity2Test.startTimer(player);
        assertTrue(html(page(player, 0)).contains("<textarea"));
        bridge(page(player, 0)).updateUserSelectedOptions("0", "w1", "subjective", "[\"I timed twenty swings.\"]");
        assertEquals("Answer saved.", ShadowToast.getTextOfLatestToast());
        // A file picked from the device goes with the answer; it can be taken off again.
        bridge(page(player, 0)).uploadSubjectiveQuizAnswerFile("0", "w1", "subjective", "");
        // Completes the pick the player started for a result, returning RESULT_OK with a content
        // URI just as the system picker would.
        shadowOf(player).receiveResult(shadowOf(player).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(pickedFile("swings.txt", "20 swings in 36 s")));
        // The answer text is 17 bytes long ("20 swings in 36 s"), so the page shows the name
        // followed by "(17". The backend's stored fileSize is checked against the same number.
        waitFor(() -> page(player, 0) != null && html(page(player, 0)).contains("swings.txt(17"));
        assertEquals(17, AssessmentPlayerActivity2Test.progress(backend, "user-1", "ca-4")
                .getJSONObject("userData").getJSONObject("w1").getInt("fileSize"));
        bridge(page(player, 0)).removeSubjectiveQuizAnswerFile("w1");
        waitFor(() -> page(player, 0) != null && !html(page(player, 0)).contains("swings.txt"));
        // Removing the file deletes the question's whole entry from the stored userData, not only
        // its file fields.
        assertFalse(AssessmentPlayerActivity2Test.progress(backend, "user-1", "ca-4").getJSONObject("userData").has("w1"));
        bridge(page(player, 0)).updateUserSelectedOptions("1", "w2", "objective", "[\"o2\"]");
        player.findViewById(R.id.assessment_timer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_test).performClick();
        waitFor(() -> dialog() != null);
        // Held so that the later wait can tell a new dialog apart from this submission notice.
        android.app.AlertDialog submitted = dialog();
        assertEquals("Subjective answers are graded after submission.",
                ((TextView) submitted.findViewById(android.R.id.message)).getText().toString());

        // Until a teacher grades it, the course test has no report.
        CourseAssessmentAnalyticsActivity result = launch(CourseAssessmentAnalyticsActivity.class, new Intent()
                .putExtra("ASSESSMENT_id", "ca-4").putExtra("ASSESSMENT_TITLE", "Lab Writeup").putExtra("COURSE_ID", "ac-1")
                .putExtra("COURSE_TYPE", "normal").putExtra("INDEX", "4").putExtra("ASSESSMENT_TYPE", "practice"));
        // The submission dialog may still be the latest dialog, so the wait accepts only a
        // different one. A hidden bottom container means no report is shown.
        waitFor(() -> dialog() != null && dialog() != submitted);
        assertEquals(View.GONE, result.findViewById(R.id.bottom_container).getVisibility());
    }

    /**
     * The test is reached through the real course contents, which needs storage permission first.
     * Ten questions worth 3.00 each give 30.00 in total, and one correct answer gives 3.00.
     */
    @Test
    public void aCourseTestOpensFromTheCourseContentsAndIsGraded() throws Exception {
        backend();
        grantStorage();
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Foundations of Algebra");
        AssessmentInstructionActivity instructions = launch(AssessmentInstructionActivity.class, openItem(toc, "Quiz 1"));
        instructions.findViewById(R.id.assessment_instruction_diaog_button).performClick();
        AssessmentPlayerActivity2 player = launch(AssessmentPlayerActivity2.class,
                startedScreen(instructions, AssessmentPlayerActivity2.class));
        assertEquals(10, AssessmentSession.getInstance().getQuestionCount());
        AssessmentPlayerActivity2Test.startTimer(player);
        bridge(page(player, 0)).updateUserSelectedOptions("0", "cq1", "objective", "[\"o2\"]");
        player.findViewById(R.id.assessment_timer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_test).performClick();
        CourseAssessmentAnalyticsActivity result = launch(CourseAssessmentAnalyticsActivity.class,
                startedScreen(player, CourseAssessmentAnalyticsActivity.class));
        waitFor(() -> result.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        assertEquals("3.00/30.00", ((TextView) result.findViewById(R.id.marks_obtained)).getText().toString());
    }

    /**
     * The learner from ac-2's other account is not enrolled. Starting the test should only show
     * the generic error toast and leave the instructions screen open.
     */
    @Test
    public void aLearnerOutsideTheCourseIsRefused() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        AssessmentInstructionActivity instructions = launch(AssessmentInstructionActivity.class,
                intent("sa-1", "Atoms Quiz", "ac-2", ""));
        instructions.findViewById(R.id.assessment_instruction_diaog_button).performClick();
        waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(instructions.isFinishing());
    }

    /** A file the system's picker hands over: a content URI of the app's file provider. */
    private static Uri pickedFile(String name, String content) throws Exception {
        // FileProvider.getUriForFile needs the provider to be attached under this authority with
        // its paths resource, so the provider is created before the file is mapped.
        Context app = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = app.getPackageName() + ".provider";
        info.packageName = app.getPackageName();
        info.applicationInfo = app.getApplicationInfo();
        // FileProvider refuses to attach unless URI permissions can be granted.
        info.grantUriPermissions = true;
        info.metaData = new Bundle();
        info.metaData.putInt("android.support.FILE_PROVIDER_PATHS", R.xml.file_paths);
        Robolectric.buildContentProvider(FileProvider.class).create(info);
        File file = new File(app.getFilesDir(), name);
        // The file sits in the app's files directory, which the paths resource must cover for a
        // URI to be produced.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return FileProvider.getUriForFile(app, info.authority, file);
    }

    /** The instructions as the course's table of contents opens them. */
    private static Intent intent(String id, String title, String courseId, String instruction) {
        // INDEX is a string, and IS_CONTROLLED_FLOW and SHOW_DEFAULT_INSTRUCTIONS are true, which
        // matches the extras the course contents pass.
        return new Intent().putExtra("TITLE", title).putExtra("ITEM_ID", id).putExtra("COURSE_ID", courseId)
                .putExtra("COURSE_TYPE", "normal").putExtra("IS_DOWNLOADED", false).putExtra("SOLUTION_MODE", false)
                .putExtra("IS_CONTROLLED_FLOW", true).putExtra("IS_COMPLETED", false).putExtra("INDEX", "2")
                .putExtra("ASSESSMENT_INSTRUCTION", instruction).putExtra("SHOW_DEFAULT_INSTRUCTIONS", true)
                .putExtra("BOOKMARK_SUPPORT", true).putExtra("IS_SAMPLE", false);
    }
}
