/*
 * Opens the assessment report with intents shaped like its callers' intents, waits for the fields
 * loaded from the server, and reads them as text. The first test opens the solution, which starts
 * AssessmentPlayerActivity2 in review mode through AssessmentSession. It then bookmarks and
 * unbookmarks a question through the page's JavaScript bridge, checking the toasts and the
 * questionBookmarks records in Backend. The second test covers an instant live report, with its
 * message dialog and hidden rank, and a test that was never taken.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.dialog;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.AssessmentTestSupport.bridge;
import static com.galridex.reader.activity.AssessmentTestSupport.html;
import static com.galridex.reader.activity.AssessmentTestSupport.page;
import static com.galridex.reader.activity.AssessmentTestSupport.startedScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AssessmentSession;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AssessmentAnalyticsActivityTest {

    @Test
    public void theReportShowsTheLatestAttemptRankGoalsAndAttemptsAndOpensItsSolution() throws Exception {
        Backend backend = backend();
        signIn("asha@example.com", "reader123");
        // a-506 is not instant, so the rank, the percentile and the solution link are shown.
        AssessmentAnalyticsActivity report = launch(AssessmentAnalyticsActivity.class, intent("a-506", "Trigonometry Drill", false, ""));
        waitFor(() -> report.findViewById(R.id.marks_obtained) != null);
        // Figures come from the latest attempt: 3 correct out of 3 + 1 answered gives 75.00 %
        // accuracy, and 6m 40s is 400 seconds.
        assertEquals("6.0/10.00", text(report, R.id.marks_obtained));
        assertEquals("3", text(report, R.id.correct_questions_label));
        assertEquals("1", text(report, R.id.incorrect_questions_label));
        assertEquals("75.00 %", text(report, R.id.accuracy_textview));
        assertEquals("6m 40s", text(report, R.id.time_taken_textview));
        assertEquals("2", text(report, R.id.rank_textview));
        assertEquals("50", text(report, R.id.percentile_textview));
        assertEquals(2, ((RecyclerView) report.findViewById(R.id.goals_recycler_view)).getAdapter().getItemCount());
        assertEquals(1, ((LinearLayout) report.findViewById(R.id.comparision_chart_container)).getChildCount());
        String legend = text(report, R.id.chart_legends_text);
        // The legend must name D1 and D3 but not D4. Passing the legend as the message prints it
        // in full if the check fails.
        assertTrue(legend, legend.contains("D1: ") && legend.contains("D3: ") && !legend.contains("D4"));

        // The solution replays the latest attempt in review, with the learner's bookmarks.
        report.findViewById(R.id.view_solution_label).performClick();
        // The solution click starts the player, and startedScreen fetches that intent so it can be
        // launched here.
        AssessmentPlayerActivity2 review = launch(AssessmentPlayerActivity2.class,
                startedScreen(report, AssessmentPlayerActivity2.class));
        assertTrue(AssessmentSession.getInstance().isReviewMode());
        String first = html(page(review, 0));
        // Page 0 marks the correct answer in green and carries the bookmarked class, while page 1
        // starts unbookmarked.
        assertTrue(first.contains("fg-green'>Correct answer") && first.contains("class='bookmarked'"));
        assertTrue(html(page(review, 1)).contains("class='bookmark'"));
        // Calling the bridge as the page's script would adds one record with itemId t2. A second
        // call is refused with a toast, and the delete brings the count back to 0.
        bridge(page(review, 1)).bookMarkQuestion("1");
        waitFor(() -> "Question bookmarked".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, bookmarks(backend, "t2"));
        bridge(page(review, 1)).bookMarkQuestion("1");
        waitFor(() -> "This question is already bookmarked".equals(ShadowToast.getTextOfLatestToast()));
        bridge(page(review, 1)).deleteBookMarkedQuestion("1");
        waitFor(() -> "Bookmark removed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, bookmarks(backend, "t2"));
    }

    @Test
    public void anInstantLiveReportShowsTheMessageWithoutRankAndAnUntakenTestHasNoPages() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        AssessmentAnalyticsActivity live = launch(AssessmentAnalyticsActivity.class,
                intent("a-503", "Mechanics Live Test", true, "Results on Friday."));
        waitFor(() -> live.findViewById(R.id.marks_obtained) != null);
        assertEquals("4.0/10.00", text(live, R.id.marks_obtained));
        assertNotNull(dialog());
        // The POST_SUBMIT_MESSAGE from the intent is the dialog's message.
        assertEquals("Results on Friday.", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // An instant report hides both the rank container and the bottom container.
        assertEquals(View.GONE, live.findViewById(R.id.rank_container).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.bottom_container).getVisibility());

        AssessmentAnalyticsActivity untaken = launch(AssessmentAnalyticsActivity.class,
                intent("a-502", "Geometry Step Test", false, ""));
        waitFor(() -> untaken.findViewById(R.id.assessment_report_progress_bar).getVisibility() == View.GONE);
        // a-502 has no attempt, so once loading ends the report pager has no pages.
        assertEquals(0, ((androidx.viewpager.widget.ViewPager) untaken.findViewById(R.id.report_pager)).getAdapter().getCount());
    }

    /** The report as a test row, the recent card or the player opens it. */
    private static Intent intent(String id, String title, boolean instant, String message) {
        // ASSESSMENT_TYPE is empty. INSTANT_REPORT and POST_SUBMIT_MESSAGE choose between the full
        // report and the live message dialog.
        return new Intent().putExtra("ASSESSMENT_id", id).putExtra("ASSESSMENT_TITLE", title)
                .putExtra("ASSESSMENT_TYPE", "").putExtra("INSTANT_REPORT", instant).putExtra("POST_SUBMIT_MESSAGE", message);
    }

    private static String text(AssessmentAnalyticsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts the questionBookmarks records with a matching itemId. For example, t2 reads 1 after a
     * bookmark and 0 after its delete.
     */
    private static int bookmarks(Backend backend, String subQuestionOrItem) throws Exception {
        JSONArray all = backend.data().getJSONArray("questionBookmarks");
        int count = 0;
        for (int i = 0; i < all.length(); i++) {
            count += all.getJSONObject(i).getString("itemId").equals(subQuestionOrItem) ? 1 : 0;
        }
        return count;
    }
}
