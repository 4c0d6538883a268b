/*
 * Exercises the assessment player directly. It covers saving answers through the page bridge, the
 * question palette, error reports, submitting and server grading, step-wise grading on the device,
 * picture zooming, leaving and resuming a test, and the half-minute autosave. Most tests open a
 * chapter's first test with `open` and then call `startTimer` before answering, because the
 * countdown only runs once the instructions dialog is closed. `progress` and `lastAttempt` read
 * what the backend stored so the tests can check saved and submitted answers. Some of its helpers
 * are package-visible because the other assessment tests reuse them.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.AssessmentTestSupport.bridge;
import static com.galridex.reader.activity.AssessmentTestSupport.html;
import static com.galridex.reader.activity.AssessmentTestSupport.page;
import static com.galridex.reader.activity.AssessmentTestSupport.row;
import static com.galridex.reader.activity.AssessmentTestSupport.startedScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.fragments.AssessmentInstructionsDialogFragment;
import com.galridex.reader.fragments.AssessmentLeftFragment2;
import com.galridex.reader.fragments.ReportAbuseSheet;
import com.galridex.reader.utility.AssessmentSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AssessmentPlayerActivity2Test {

    /**
     * Six questions are used, and the test follows them from answering, through the palette and an
     * error report, to the server's grade.
     */
    @Test
    public void answersOfEachTypeAreSavedCountedAndGradedByTheServer() throws Exception {
        Backend backend = backend();
        signIn("asha@example.com", "reader123");
        AssessmentPlayerActivity2 player = open("Linear Equations");
        startTimer(player);
        TextView timer = player.findViewById(R.id.assessment_timer);
        // The test is 30 minutes long. After 5 seconds of looper time the clock reads 29:55, or
        // 29:54 if the tick lands late, which is why the pattern accepts both.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("00:29:5[45]"));

        // The first page in English, then in Hindi.
        assertTrue(html(page(player, 0)).contains("Solve 2x + 3 = 7."));
        // The language icon reloads the page in Hindi, and the looper must be idled before the new
        // HTML is present.
        player.findViewById(R.id.change_language_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(html(page(player, 0)).contains("2x + 3 = 7 को हल करें।"));

        // The page script saves each answer through the bridge.
        bridge(page(player, 0)).updateUserSelectedOptions("0", "q1", "objective", "[\"o2\"]");
        bridge(page(player, 0)).updateUserSelectedOptions("1", "q2", "multichoice", "[\"o1\"]");
        bridge(page(player, 0)).updateUserSelectedOptions("2", "q3", "numerical", "[\"2.5\"]");
        // Match answers join each left id to the chosen text, and "null" marks an unmatched pair.
        bridge(page(player, 0)).updateUserSelectedOptions("3", "q4", "match", "[\"m1(x - 1)(x + 1)\",\"m2null\"]");
        bridge(page(player, 0)).updateUserSelectedOptions("4", "q5", "objective", "[\"o3\"]");
        // Five of the six questions answered leaves one unattempted.
        assertEquals(5, AssessmentPlayerActivity2.answeredCount);
        assertEquals(1, AssessmentPlayerActivity2.unattemptedCount);

        // The palette shows each question's state and moves to a question. Roots allows two answers:
        // its third question is locked.
        ViewPager pager = player.findViewById(R.id.questionViewPager);
        RecyclerView palette = player.findViewById(R.id.left_fragment_recycler_view);
        player.findViewById(R.id.assessment_revise_icon).performClick();
        assertEquals(6, palette.getAdapter().getItemCount());
        assertEquals("not_visited", AssessmentLeftFragment2.reviseQuestions.get(5).getQuestionStatus());
        // Moving to index 5 shows the locked overlay, because that question's section allows two
        // answers and two are already given.
        row(palette, 5).findViewById(R.id.question_number_label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, pager.getCurrentItem());
        assertEquals(View.VISIBLE, player.findViewById(R.id.overlay_container).getVisibility());
        assertEquals("Only 2 questions of Roots can be answered.",
                ((TextView) player.findViewById(R.id.question_disabled_text)).getText().toString());
        // Leaving a question unanswered makes it skipped.
        player.findViewById(R.id.assessment_revise_icon).performClick();
        // Leaving index 5 without an answer turns its status from not_visited to skipped.
        row(palette, 0).findViewById(R.id.question_number_label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("skipped", AssessmentLeftFragment2.reviseQuestions.get(5).getQuestionStatus());

        // An error in a question is reported with a description.
        player.findViewById(R.id.report_question_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = null;
        for (Fragment fragment : player.getSupportFragmentManager().getFragments()) {
            // Keeps the view of the last ReportAbuseSheet found. If no sheet is open, `sheet`
            // stays null and the next line fails.
            sheet = fragment instanceof ReportAbuseSheet ? fragment.getView() : sheet;
        }
        sheet.findViewById(R.id.submit_error_button).performClick();
        assertEquals("Describe the error first.", ShadowToast.getTextOfLatestToast());
        ((EditText) sheet.findViewById(R.id.report_abuse_edit_text)).setText("The options repeat.");
        sheet.findViewById(R.id.submit_error_button).performClick();
        waitFor(() -> "Error reported.".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray reports = backend.data().getJSONArray("assessmentErrorReports");
        // Reports are read from the end of the array, so this checks the one just sent.
        assertEquals("The options repeat.", reports.getJSONObject(reports.length() - 1).getString("description"));

        // The result dialog counts the answers; submitting saves them and the server grades them.
        timer.performClick();
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("5", ((TextView) result.findViewById(R.id.answered_text_count)).getText().toString());
        assertEquals("1", ((TextView) result.findViewById(R.id.skipped_text_count)).getText().toString());
        assertEquals("0", ((TextView) result.findViewById(R.id.unattempted_text_count)).getText().toString());
        result.findViewById(R.id.submit_test).performClick();
        // The player starts the analytics screen with this assessment's id. The saved attempt is
        // then read back from the backend.
        Intent report = startedScreen(player, AssessmentAnalyticsActivity.class);
        assertEquals("a-501", report.getStringExtra("ASSESSMENT_id"));
        JSONObject attempt = lastAttempt(backend, "user-1", "a-501");
        assertEquals("[\"o3\"]", attempt.getJSONObject("answers").getJSONArray("q5").toString());
        // The report shows the server's grading: 4 + 1 (partial) + 3 + 2 (partial) - 1.
        AssessmentAnalyticsActivity analytics = launch(AssessmentAnalyticsActivity.class, report);
        waitFor(() -> analytics.findViewById(R.id.marks_obtained) != null);
        // Expected total: 4 + 1 + 3 + 2 - 1 = 9.0 out of 21.00.
        assertEquals("9.0/21.00", ((TextView) analytics.findViewById(R.id.marks_obtained)).getText().toString());
    }

    /**
     * In a step-wise test the revise icon is hidden, and each answer is checked before moving on.
     * The test has a one-minute limit.
     */
    @Test
    public void aStepWiseTestGradesEachAnswerOnTheDeviceAndEndsWhenTimeRunsOut() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        AssessmentPlayerActivity2 player = open("Triangles");
        startTimer(player);
        ViewPager pager = player.findViewById(R.id.questionViewPager);
        TextView check = player.findViewById(R.id.check_button);
        assertEquals(View.INVISIBLE, player.findViewById(R.id.assessment_revise_icon).getVisibility());
        assertEquals("Check answer", check.getText().toString());
        assertEquals(View.GONE, player.findViewById(R.id.next_button).getVisibility());

        // A wrong choice is graded at once: red for it, green for the key.
        bridge(page(player, 0)).updateUserSelectedOptions("0", "s1", "objective", "[\"o1\"]");
        // The remark is set as soon as the answer is saved, before Check is tapped.
        assertEquals("Wrong answer", AssessmentSession.getInstance().getQuestion(0).getSolutionRemark());
        check.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String solution = html(page(player, 0));
        assertTrue(solution.contains("fg-red'>Wrong answer") && solution.contains("A triangle's angles always sum to 180°."));
        assertTrue(solution.contains("bg-green'>B") && solution.contains("bg-red'>A"));
        assertEquals(View.GONE, check.getVisibility());
        player.findViewById(R.id.next_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());

        // A typed answer must be saved before its solution shows.
        bridge(page(player, 1)).updateUserAnswerFlag("true");
        check.performClick();
        assertEquals("Save your answer first.", ShadowToast.getTextOfLatestToast());
        bridge(page(player, 1)).updateUserSelectedOptions("1", "s2", "numerical", "[\"60\"]");
        check.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(html(page(player, 1)).contains("fg-green'>Correct answer"));
        // On the last question the check button turns into Submit.
        assertEquals("Submit", check.getText().toString());

        // When the minute is up the result dialog opens and the test can't go on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("00:00:00", ((TextView) player.findViewById(R.id.assessment_timer)).getText().toString());
        Dialog result = ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        result.findViewById(R.id.continue_test).performClick();
        // Continue has no effect once time is out, so the dialog stays open.
        assertTrue(result.isShowing());
    }

    @Test
    public void aQuestionsPictureComesFromTheServerOnItsPageAndZoomedIn() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        AssessmentPlayerActivity2 player = open("Linear Equations");
        startTimer(player);
        // The page's pictures resolve under its base; the page script zooms a picture or a table through the bridge.
        assertTrue(png(shadowOf(page(player, 0)).getLastLoadDataWithBaseURL().baseUrl + "images/balance.png"));
        bridge(page(player, 0)).openImageZoomer("images/balance.png");
        assertTrue(png(startedScreen(player, ImageZoomerActivity.class).getStringExtra("URL")));
        bridge(page(player, 0)).openTableZoomer("<table><tr><td><img src=\"images/balance.png\"/></td></tr></table>");
        // For a table, the zoomer gets the HTML and a base URL, and the image path resolves under
        // that base.
        assertTrue(png(startedScreen(player, ImageZoomerActivity.class).getStringExtra("IMG_BASE_URL") + "images/balance.png"));
    }

    @Test
    public void leavingATestSavesItsAnswersAndTheNextOpeningResumesThem() throws Exception {
        Backend backend = backend();
        signIn("ravi@example.com", "books456");
        AssessmentPlayerActivity2 player = open("Linear Equations");
        startTimer(player);
        bridge(page(player, 0)).updateUserSelectedOptions("0", "q1", "objective", "[\"o2\"]");
        bridge(page(player, 0)).updateUserSelectedOptions("2", "q3", "numerical", "[\"2.5\"]");
        // Back asks before leaving. The negative button is the one that leaves, and it saves
        // progress for user-2.
        player.onBackPressed();
        AlertDialog leave = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to leave this test? Your answers will be saved and restored when you open it again.",
                shadowOf(leave).getMessage().toString());
        leave.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
        // The save happens after the screen closes, so the test waits for the backend to record
        // it.
        waitFor(() -> progress(backend, "user-2", "a-501") != null);
        assertEquals("[\"2.5\"]", progress(backend, "user-2", "a-501").getJSONObject("answers").getJSONArray("q3").toString());

        // Opened again, the test starts from the saved answers with the time that is left.
        open("Linear Equations");
        assertEquals(2, AssessmentPlayerActivity2.answeredCount);
        assertEquals(4, AssessmentPlayerActivity2.unattemptedCount);
        assertTrue(AssessmentSession.getInstance().getDuration() < 30 * 60 * 1000);
    }

    @Test
    public void anOpenTestSavesItsAnswersEveryHalfMinute() throws Exception {
        Backend backend = backend();
        signIn("ravi@example.com", "books456");
        AssessmentPlayerActivity2 player = open("Triangles");
        startTimer(player);
        // Measured in wall-clock time, because the autosave is expected about 30 s after opening.
        // The main looper is idled every 100 ms so that posted work can run.
        long opened = System.currentTimeMillis();
        bridge(page(player, 0)).updateUserSelectedOptions("0", "s1", "objective", "[\"o2\"]");
        // No one saves: the player's timer does, thirty seconds on.
        while (progress(backend, "user-2", "a-502") == null) {
            assertTrue("no autosave", System.currentTimeMillis() - opened < 45000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Allows a second of slack under 30 s. The 45 s cap in the loop turns a missing autosave
        // into a failure instead of a hang.
        assertTrue(System.currentTimeMillis() - opened >= 29000);
        assertEquals("[\"o2\"]", progress(backend, "user-2", "a-502").getJSONObject("answers").getJSONArray("s1").toString());
        // An autosave must not close the player.
        assertTrue(!player.isFinishing());
    }

    /**
     * An sdcard course test is graded on the device. The result screen gets its marks in the
     * intent, and the solution reopens the attempt in review.
     */
    @Test
    public void anSdcardCourseTestIsGradedOnTheDeviceAndItsSolutionReplaysTheAttempt() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        AssessmentInstructionActivity instructions = launch(AssessmentInstructionActivity.class, new Intent()
                .putExtra("TITLE", "Atoms Quiz").putExtra("ITEM_ID", "sa-1").putExtra("COURSE_ID", "ac-2")
                .putExtra("COURSE_TYPE", "sdcard").putExtra("IS_DOWNLOADED", false).putExtra("SOLUTION_MODE", false)
                .putExtra("IS_CONTROLLED_FLOW", true).putExtra("IS_COMPLETED", false).putExtra("INDEX", "2")
                .putExtra("ASSESSMENT_INSTRUCTION", "").putExtra("SHOW_DEFAULT_INSTRUCTIONS", true)
                .putExtra("BOOKMARK_SUPPORT", true).putExtra("IS_SAMPLE", false));
        instructions.findViewById(R.id.assessment_instruction_diaog_button).performClick();
        AssessmentPlayerActivity2 player = launch(AssessmentPlayerActivity2.class,
                startedScreen(instructions, AssessmentPlayerActivity2.class));
        startTimer(player);
        bridge(page(player, 0)).updateUserSelectedOptions("0", "x1", "objective", "[\"o2\"]");
        bridge(page(player, 0)).updateUserSelectedOptions("1", "x2", "objective", "[\"o1\"]");
        player.findViewById(R.id.assessment_timer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_test).performClick();

        // Each question is worth 3 and loses 1 when wrong; nothing is sent to the server.
        Intent intent = startedScreen(player, CourseAssessmentAnalyticsActivity.class);
        // x1 is correct for +3 and x2 is wrong for -1, giving 2.00. Three questions at 3 each give
        // 9.0 in total.
        assertEquals("2.00", intent.getStringExtra("MARKS_OBTAINED"));
        assertEquals(9.0, intent.getDoubleExtra("TOTAL_MARKS", 0), 0.001);
        CourseAssessmentAnalyticsActivity result = launch(CourseAssessmentAnalyticsActivity.class, intent);
        assertEquals("2.00/9.00", ((TextView) result.findViewById(R.id.marks_obtained)).getText().toString());
        // Accuracy is 1 correct of 2 attempted, which is 50.00 %.
        assertEquals("50.00 %", ((TextView) result.findViewById(R.id.accuracy_textview)).getText().toString());
        assertEquals("1", ((TextView) result.findViewById(R.id.skipped_questions_label)).getText().toString());

        // The solution opens the same attempt in review.
        result.findViewById(R.id.view_solution_label).performClick();
        AssessmentPlayerActivity2 review = launch(AssessmentPlayerActivity2.class,
                startedScreen(result, AssessmentPlayerActivity2.class));
        // Review holds all three questions and shows the first one graded correct.
        assertEquals(3, ((ViewPager) review.findViewById(R.id.questionViewPager)).getAdapter().getCount());
        assertTrue(html(page(review, 0)).contains("fg-green'>Correct answer"));
        assertEquals("answered", AssessmentLeftFragment2.reviseQuestions.get(0).getQuestionStatus());
        assertEquals("skipped", AssessmentLeftFragment2.reviseQuestions.get(1).getQuestionStatus());
        assertEquals("not_visited", AssessmentLeftFragment2.reviseQuestions.get(2).getQuestionStatus());
    }

    /**
     * Returns the first stored progress record for this user and assessment, or null if none
     * exists yet. Callers poll this until it is not null.
     */
    static JSONObject progress(Backend backend, String userId, String assessmentId) throws Exception {
        JSONArray all = backend.data().getJSONArray("assessmentProgress");
        for (int i = 0; i < all.length(); i++) {
            JSONObject progress = all.getJSONObject(i);
            if (progress.getString("userId").equals(userId) && progress.getString("assessmentId").equals(assessmentId)) {
                return progress;
            }
        }
        return null;
    }

    /**
     * Scans every stored attempt and keeps the last match in array order, so a later attempt wins
     * over earlier ones. The result is null if there is none.
     */
    static JSONObject lastAttempt(Backend backend, String userId, String assessmentId) throws Exception {
        JSONArray all = backend.data().getJSONArray("assessmentAttempts");
        JSONObject last = null;
        for (int i = 0; i < all.length(); i++) {
            JSONObject attempt = all.getJSONObject(i);
            if (attempt.getString("userId").equals(userId) && attempt.getString("assessmentId").equals(assessmentId)) {
                last = attempt;
            }
        }
        return last;
    }

    /** Opens a chapter's first test from the chapter screen, as the take-test button does. */
    static AssessmentPlayerActivity2 open(String chapter) throws Exception {
        // An empty goals list is passed. The tests list loads asynchronously, so the helper waits
        // for at least one row before tapping.
        AssessmentDetailActivity detail = launch(AssessmentDetailActivity.class, new Intent()
                .putExtra("SUBJECT_NAME", "Mathematics").putExtra("CHAPTER_NAME", chapter)
                .putExtra("GOALS", new ArrayList<AssessmentGoalsEntity>()));
        RecyclerView tests = detail.findViewById(R.id.assessment_tests_list);
        waitFor(() -> tests.getAdapter().getItemCount() > 0);
        row(tests, 0).findViewById(R.id.asmt_take_test_button).performClick();
        return launch(AssessmentPlayerActivity2.class, startedScreen(detail, AssessmentPlayerActivity2.class));
    }

    /** Whether the URL gives a PNG picture, as a web view or the zoomer loads it. */
    private static boolean png(String url) throws Exception {
        // ImageIO.read gives null when the bytes are not a readable image, so a non-image response
        // yields false. The stream is closed in either case.
        try (InputStream in = new URL(url).openStream()) {
            return ImageIO.read(in) != null;
        }
    }

    /** Closes the instructions with OK, which starts the countdown. */
    public static void startTimer(AssessmentPlayerActivity2 player) {
        // Clicks OK only if the instructions dialog fragment is present. Idling afterwards lets
        // the posted countdown start run before the caller answers.
        for (Fragment fragment : player.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AssessmentInstructionsDialogFragment) {
                fragment.getView().findViewById(R.id.assessment_instruction_diaog_button).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
