/*
 * Checks the offline report screen, which is fed only by an AssessmentAnalyticsData in its intent.
 * It checks how that screen derives accuracy and score from the counts, and what its solution
 * button does when results are out or not yet declared. The backend and sign-in come first because
 * the solution button asks the server.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.AssessmentTestSupport.startedScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.models.AssessmentAnalyticsData;
import com.galridex.reader.utility.AssessmentSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AssessmentOfflineAnalyticsActivityTest {

    /**
     * Accuracy is correct over attempted: 3 of 3 + 1 gives 75%. The score is the marks string as
     * given, and one child in the chart holds the counts.
     */
    @Test
    public void theOfflineReportChartsTheCountsAndOpensTheSolutionOnceResultsAreOut() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        AssessmentOfflineAnalyticsActivity report = launch(AssessmentOfflineAnalyticsActivity.class,
                intent("a-506", "Trigonometry Drill", "3", "1", "0"));
        assertEquals("75%", text(report, R.id.offline_analytics_accuracy));
        assertEquals("11", text(report, R.id.offline_analytics_score));
        assertEquals(1, ((LinearLayout) report.findViewById(R.id.offline_chart)).getChildCount());
        report.findViewById(R.id.asmt_show_offline_solution_button).performClick();
        // Only checks that the player was started. The session is then already in review mode with
        // the assessment's title.
        startedScreen(report, AssessmentPlayerActivity2.class);
        assertTrue(AssessmentSession.getInstance().isReviewMode());
        assertEquals("Trigonometry Drill", AssessmentSession.getInstance().getName());
    }

    /**
     * With no correct or incorrect answers, nothing was attempted, so accuracy shows 0% rather
     * than a division by zero. For a-504 the solution is refused with a toast.
     */
    @Test
    public void undeclaredResultsKeepTheSolutionAndAllSkippedShowsNoAccuracy() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        AssessmentOfflineAnalyticsActivity report = launch(AssessmentOfflineAnalyticsActivity.class,
                intent("a-504", "Optics Olympiad", "0", "0", "1"));
        assertEquals("0%", text(report, R.id.offline_analytics_accuracy));
        report.findViewById(R.id.asmt_show_offline_solution_button).performClick();
        waitFor(() -> "Results not declared yet".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Nothing in the app starts this screen: the intent carries the result as the extras name it. */
    private static Intent intent(String id, String title, String correct, String incorrect, String skipped) {
        // Marks and time are fixed, and only the id, title and three counts vary from test to
        // test. IS_SHOW_SOLUTION is false.
        AssessmentAnalyticsData data = new AssessmentAnalyticsData();
        data.setAssessmentId(id);
        data.setAssessmentTitle(title);
        data.setCorrectQuestionsCount(correct);
        data.setInCorrectQuestionsCount(incorrect);
        data.setSkippedQuestionsCount(skipped);
        data.setMarksObtained("11");
        data.setTotalTimeTakenInSeconds("600");
        return new Intent().putExtra("assessment_analytics_data", data).putExtra("IS_SHOW_SOLUTION", false);
    }

    private static String text(AssessmentOfflineAnalyticsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
