/*
 * Drives the results screen of a course assessment for three saved attempts, each launched with
 * the extras the course contents send. For each attempt it waits for the screen to load, then
 * reads the marks, rank, percentile, leaderboard, remark and goals. It also follows the buttons:
 * the leaderboard button, next item, which broadcasts an item action, and re-attempt, which opens
 * the instructions again. The second test covers a failed attempt in a controlled course, which
 * may only be retried. The two helpers build the launch intent and read a TextView's text.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.CourseSupport.listenForItemActions;
import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.AssessmentTestSupport.startedScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CourseAssessmentAnalyticsActivityTest {

    @Test
    public void aPassedLiveCourseTestShowsRankRemarkLeadersAndMovesOn() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        // The extras name the attempt to show; the screen loads its report from the backend that
        // backend() started.
        CourseAssessmentAnalyticsActivity result = launch(CourseAssessmentAnalyticsActivity.class, intent("ca-1", "Kinematics Quiz"));
        // The main container becomes visible only once the report has loaded, so every check below
        // waits on it.
        waitFor(() -> result.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        assertEquals("12.00/12.00", text(result, R.id.marks_obtained));
        assertEquals("1/16", text(result, R.id.rank_textview));
        assertEquals("68.75", text(result, R.id.percentile_textview));
        // Sixteen learners are ranked here but the board holds six rows, so not everyone is shown,
        // and the button to view the full board stays visible.
        assertEquals(6, ((RecyclerView) result.findViewById(R.id.leader_board_recycler_view)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, result.findViewById(R.id.view_leaderboard_button).getVisibility());
        // The remark is HTML, so it is loaded into a WebView, and the check reads the data last
        // handed to it.
        assertTrue(shadowOf((WebView) result.findViewById(R.id.remark_text_view)).getLastLoadDataWithBaseURL().data
                .contains("Well done: you are ready for the next lesson."));
        assertEquals(2, ((RecyclerView) result.findViewById(R.id.goals_recycler_view)).getAdapter().getItemCount());

        result.findViewById(R.id.view_leaderboard_button).performClick();
        Intent leaders = startedScreen(result, LeaderBoardActivity.class);
        // The leaderboard screen receives the rank exactly as this screen displays it.
        assertEquals(text(result, R.id.rank_textview), leaders.getStringExtra("rank"));

        // The listener is registered before the tap so that the broadcast the tap sends is
        // captured.
        List<Intent> broadcasts = listenForItemActions();
        result.findViewById(R.id.next_item_label).performClick();
        // Running the main looper's pending tasks delivers the broadcast before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.isFinishing());
        assertEquals("next", broadcasts.get(0).getStringExtra("ACTION"));
        // A passed test lets the contents unlock the next item, which this extra carries as true.
        assertTrue(broadcasts.get(0).getBooleanExtra("ENABLE_NEXT_ITEM", false));
    }

    @Test
    public void aFailedTestInAControlledCourseOffersOnlyAReattempt() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        CourseAssessmentAnalyticsActivity result = launch(CourseAssessmentAnalyticsActivity.class, intent("ca-2", "Forces Quiz"));
        waitFor(() -> result.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        assertEquals("4.00/10.00", text(result, R.id.marks_obtained));
        assertEquals("3/4", text(result, R.id.rank_textview));
        // A failed attempt shows the passing threshold in the card above the results.
        assertTrue(texts(result.findViewById(R.id.pre_course_card)).contains("Minimum passing marks are 6.00"));
        // After a fail, the button that would show solutions reads Re-attempt, and next is hidden,
        // so the only way on is to retry.
        assertEquals("Re-attempt", text(result, R.id.view_solution_label));
        assertEquals(View.GONE, result.findViewById(R.id.next_item_label).getVisibility());
        assertEquals(View.VISIBLE, result.findViewById(R.id.pre_course_card).getVisibility());
        // Four learners fill the board: nothing more to view.
        assertEquals(5, ((RecyclerView) result.findViewById(R.id.leader_board_recycler_view)).getAdapter().getItemCount());
        // Four ranked learners give five rows, so the whole board already fits and the view-all
        // button is hidden.
        assertEquals(View.GONE, result.findViewById(R.id.view_leaderboard_button).getVisibility());

        result.findViewById(R.id.view_solution_label).performClick();
        // Re-attempting opens the instruction screen again with the assessment's HTML instructions
        // and the item id.
        Intent instructions = startedScreen(result, AssessmentInstructionActivity.class);
        assertEquals("<p>Two questions on forces.</p>", instructions.getStringExtra("ASSESSMENT_INSTRUCTION"));
        assertEquals("ca-2", instructions.getStringExtra("ITEM_ID"));
    }

    @Test
    public void aTestWithoutGoalsStillShowsItsMarksAndRank() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        CourseAssessmentAnalyticsActivity result = launch(CourseAssessmentAnalyticsActivity.class, intent("ca-5", "Units Quiz"));
        // With no goals, this test waits for the progress bar to go instead of waiting on the main
        // container.
        waitFor(() -> result.findViewById(R.id.course_report_progress_bar).getVisibility() == View.GONE);
        assertEquals("5.00/5.00", text(result, R.id.marks_obtained));
        assertEquals("1/1", text(result, R.id.rank_textview));
        assertEquals(View.GONE, result.findViewById(R.id.goals_recycler_view).getVisibility());
        assertEquals(View.VISIBLE, result.findViewById(R.id.main_container).getVisibility());
    }

    /** The result as the course's table of contents opens it. */
    private static Intent intent(String id, String title) {
        // Every assessment here is launched as a live test of course ac-1, at index "3", in
        // controlled flow and not downloaded; only the id and title vary.
        return new Intent().putExtra("ASSESSMENT_id", id).putExtra("ASSESSMENT_TITLE", title)
                .putExtra("IS_COURSE_DOWNLOADED", false).putExtra("IS_CONTROLLED_FLOW", true).putExtra("COURSE_ID", "ac-1")
                .putExtra("COURSE_TYPE", "normal").putExtra("INDEX", "3").putExtra("IS_COMPLETED", false)
                .putExtra("ASSESSMENT_TYPE", "livetest").putExtra("BOOKMARK_SUPPORT", true).putExtra("IS_LIVE_TEST", true);
    }

    /**
     * Reads the current text of a TextView on the results screen.
     */
    private static String text(CourseAssessmentAnalyticsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
