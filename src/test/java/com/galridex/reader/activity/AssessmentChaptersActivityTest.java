/*
 * Walks from a subject's chapters to a chapter's goals and tests. The chapters load for
 * SUBJECT_NAME, and a chapter click starts AssessmentDetailActivity with its goals serialized in
 * GOALS. That screen's test row then starts either the report or the player. Each started intent
 * is taken with startedScreen and launched by hand, and server loads are awaited by polling
 * adapter counts. The second test covers an unattempted chapter and a subject with no chapters.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.AssessmentTestSupport.row;
import static com.galridex.reader.activity.AssessmentTestSupport.startedScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.utility.AssessmentSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AssessmentChaptersActivityTest {

    @Test
    @SuppressWarnings("unchecked")
    public void aSubjectsChaptersLeadToTheirGoalsAndTests() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        AssessmentChaptersActivity chapters = launch(AssessmentChaptersActivity.class,
                new Intent().putExtra("SUBJECT_NAME", "Mathematics"));
        ListView list = chapters.findViewById(R.id.assessment_chapters_list);
        // Chapters load from the server, so the test waits until all four Mathematics chapters are
        // in the adapter.
        waitFor(() -> list.getAdapter().getCount() == 4);
        // getView builds the row straight from the adapter, without laying out the ListView. The
        // row reads chapter number, title and the goals joined by commas.
        View trigonometry = list.getAdapter().getView(3, null, list);
        assertEquals("4\nTrigonometry\nIdentities,Heights and Distances\n", texts(trigonometry));

        // A chapter opens its goals, scored from the learner's latest attempt, and its tests.
        list.performItemClick(trigonometry, 3, 3);
        Intent intent = startedScreen(chapters, AssessmentDetailActivity.class);
        ArrayList<AssessmentGoalsEntity> goals = (ArrayList<AssessmentGoalsEntity>) intent.getSerializableExtra("GOALS");
        // The percentages come from the latest attempt: 100 for Identities and 50 for Heights and
        // Distances. The detail rows below label these Outstanding and Good performance.
        assertEquals("100", goals.get(0).getCompletePercentage());
        assertEquals("50", goals.get(1).getCompletePercentage());
        AssessmentDetailActivity detail = launch(AssessmentDetailActivity.class, intent);
        RecyclerView goalList = detail.findViewById(R.id.assessment_goals_list);
        assertEquals("Identities\nOutstanding\n", texts(row(goalList, 0)));
        assertEquals("Heights and Distances\nGood performance\n", texts(row(goalList, 1)));
        RecyclerView tests = detail.findViewById(R.id.assessment_tests_list);
        // Tests load separately from the goals, which arrive in the intent, so the list is
        // awaited.
        waitFor(() -> tests.getAdapter().getItemCount() == 1);
        View test = row(tests, 0);
        // A test already taken offers Retake Test and a report button, and that button starts the
        // report for a-506.
        assertEquals("Retake Test", ((TextView) test.findViewById(R.id.asmt_take_test_button)).getText().toString());
        assertEquals("4 questions", ((TextView) test.findViewById(R.id.asmt_question_count)).getText().toString());
        test.findViewById(R.id.asmt_show_report_button).performClick();
        assertEquals("a-506", startedScreen(detail, AssessmentAnalyticsActivity.class).getStringExtra("ASSESSMENT_id"));
        // Taking the test fills AssessmentSession with the test's name and question count, which
        // the player reads.
        test.findViewById(R.id.asmt_take_test_button).performClick();
        startedScreen(detail, AssessmentPlayerActivity2.class);
        assertEquals("Trigonometry Drill", AssessmentSession.getInstance().getName());
        assertEquals(4, AssessmentSession.getInstance().getQuestionCount());
    }

    @Test
    public void anUnattemptedChapterAndAnUnknownSubject() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        AssessmentChaptersActivity chapters = launch(AssessmentChaptersActivity.class,
                new Intent().putExtra("SUBJECT_NAME", "Mathematics"));
        ListView list = chapters.findViewById(R.id.assessment_chapters_list);
        waitFor(() -> list.getAdapter().getCount() == 4);
        // Position 2 is a chapter the learner never attempted.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        AssessmentDetailActivity detail = launch(AssessmentDetailActivity.class,
                startedScreen(chapters, AssessmentDetailActivity.class));
        // A goal never answered reads "nan": grey, 0 %, not attempted. An untaken test has no report.
        assertEquals("Angles\nNot attempted\n", texts(row((RecyclerView) detail.findViewById(R.id.assessment_goals_list), 0)));
        RecyclerView tests = detail.findViewById(R.id.assessment_tests_list);
        waitFor(() -> tests.getAdapter().getItemCount() == 1);
        View test = row(tests, 0);
        assertEquals("Take Test", ((TextView) test.findViewById(R.id.asmt_take_test_button)).getText().toString());
        // A test with no attempt reads Take Test and has no report button.
        assertEquals(View.GONE, test.findViewById(R.id.asmt_show_report_button).getVisibility());

        AssessmentChaptersActivity unknown = launch(AssessmentChaptersActivity.class,
                new Intent().putExtra("SUBJECT_NAME", "Geography"));
        TextView empty = unknown.findViewById(R.id.assessment_chapters_empty_text);
        // A subject with no chapters shows the empty text once the load ends, so the test waits
        // for it to become visible.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No data found.", empty.getText().toString());
    }
}
