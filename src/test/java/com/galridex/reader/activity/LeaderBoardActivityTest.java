/*
 * Tests the leaderboard screen of a course assessment against the test backend. The intent built
 * by intent carries the signed-in learner's own name, marks, rank and picture, which the list
 * shows as its first row ahead of the server's ranked entries. The list loads the next page once
 * its last row is shown. A second test asks for an assessment whose board the backend hides, and
 * expects an error toast with only the learner's row left.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.AssessmentTestSupport.row;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LeaderBoardActivityTest {

    @Test
    public void theLeaderboardListsTheLearnerFirstThenPagesOfTwelve() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        LeaderBoardActivity board = launch(LeaderBoardActivity.class, intent("ca-1"));
        RecyclerView list = board.findViewById(R.id.discussion_vertical_list);
        // 13 rows are the learner's own row plus a first page of twelve ranked entries.
        waitFor(() -> list.getAdapter().getItemCount() == 13);
        // Row 0 shows the rank, name and marks from the intent, each followed by a newline, with
        // the rank kept as 1/16.
        assertEquals("1/16\nAsha\n12.00\n", texts(row(list, 0)));
        // Row 2 is a ranked entry from the server, which shows a plain rank rather than rank over
        // total.
        assertEquals("1\nTara\n12.00\n", texts(row(list, 2)));
        // Showing the last row asks for the next page.
        row(list, 12);
        // The board has sixteen entries, so the second page adds the last four: 13 + 4 = 17 rows.
        waitFor(() -> list.getAdapter().getItemCount() == 17);
        assertEquals("16\nMeera\n-3.00\n", texts(row(list, 16)));
    }

    @Test
    public void aHiddenLeaderboardIsRefused() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        LeaderBoardActivity board = launch(LeaderBoardActivity.class, intent("a-507"));
        waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // The refused page adds nothing, so only the learner's own row remains.
        assertEquals(1, ((RecyclerView) board.findViewById(R.id.discussion_vertical_list)).getAdapter().getItemCount());
    }

    /** The board as the course test result's "view more" opens it. */
    private static Intent intent(String assessmentId) {
        // The extras copy what the course test result passes. A rank of 1/16 is first of the
        // sixteen entries the board pages through.
        return new Intent().putExtra("course_id", "ac-1").putExtra("assessment_id", assessmentId).putExtra("name", "Asha")
                .putExtra("marks", "12.00").putExtra("profile_pic_url", "https://content.example/readerapi/profile/user-1/thumb?&v=1")
                .putExtra("rank", "1/16");
    }
}
