/*
 * Drives the My Assessments screen of the home activity under Robolectric, checking its Recent,
 * All Assessments and Upcoming tabs, a learner with no results, and a store purchase that then
 * shows up under a subject's chapters and a chapter's tests. Each test calls backend() first,
 * signs in, opens a screen, and then polls with waitFor until an asynchronously filled list
 * reaches an expected size before reading its texts. The helpers tab and find locate a tab's
 * AssessmentListFragment by its tabTitle anywhere in the nested fragment tree. count turns that
 * fragment into an item count, or -1 when it is not ready. position finds a row by its text.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.dialog;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.HomeSupport.drawer;
import static com.galridex.reader.activity.AssessmentTestSupport.row;
import static com.galridex.reader.activity.AssessmentTestSupport.startedScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.activity.AssessmentChaptersActivity;
import com.galridex.reader.activity.AssessmentDetailActivity;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.utility.AssessmentSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric runs the activities, fragments and toasts on the JVM, so every screen here is built
 * and clicked without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AssessmentListFragmentTest {

    @Test
    public void myAssessmentsShowRecentResultsSubjectsAndUpcomingTests() throws Exception {
        backend();
        // nextScreen turns the sign-in call's result into the Intent that sign-in started, and
        // launch starts the home activity with that Intent.
        HomeScreenActivity home = launch(HomeScreenActivity.class, nextScreen(signIn("asha@example.com", "reader123")));
        drawer(home, R.id.nav_my_assessments);

        // Recent: the latest graded attempt of each test, with its score and percentage.
        waitFor(() -> count(tab(home, "Recent")) >= 2);
        RecyclerView recent = tab(home, "Recent").recyclerView;
        String recentTexts = texts(recent);
        assertTrue(recentTexts, recentTexts.contains("Trigonometry Drill\nYour Score : 6.00/10\nPercentage : 60.00%"));
        assertTrue(recentTexts, recentTexts.contains("Mechanics Live Test\nYour Score : 4.00/10\nPercentage : 40.00%"));
        // A live test can't be taken again; its report opens the analytics screen.
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> cards = (RecyclerView.Adapter<RecyclerView.ViewHolder>) recent.getAdapter();
        // The holder is created and bound by hand rather than through layout, so the same card can
        // be rebound to another position below; view type 0 is used for it.
        RecyclerView.ViewHolder card = cards.createViewHolder(recent, 0);
        // position returns -1 when no row contains the text, so the title must be present for this
        // bind to target the live test.
        cards.bindViewHolder(card, position(recent, "Mechanics Live Test"));
        assertEquals(View.GONE, card.itemView.findViewById(R.id.asmt_take_test_button).getVisibility());
        card.itemView.findViewById(R.id.asmt_show_report_button).performClick();
        Intent report = startedScreen(home, AssessmentAnalyticsActivity.class);
        // The analytics screen gets the live test's id under the ASSESSMENT_id extra.
        assertEquals("a-503", report.getStringExtra("ASSESSMENT_id"));
        // The card, recycled for a practice test, offers the test again.
        cards.bindViewHolder(card, position(recent, "Trigonometry Drill"));
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.asmt_take_test_button).getVisibility());

        // All: one card a subject, with its chapters, tests and goals.
        waitFor(() -> count(tab(home, "All Assessments")) == 2);
        RecyclerView subjects = tab(home, "All Assessments").recyclerView;
        String subjectTexts = texts(subjects);
        assertTrue(subjectTexts, subjectTexts.contains("Mathematics\n4 Chapter(s)\n3 Test(s)\n"));
        // The Physics card also shows a percentage and a goal count after its test count; the
        // Mathematics check stops after its test count.
        assertTrue(subjectTexts, subjectTexts.contains("Physics\n3 Chapter(s)\n3 Test(s)\n33 %\n3 Goal(s)"));
        // Row 0 is the Mathematics card, and the chapters screen receives the subject's name under
        // SUBJECT_NAME.
        row(subjects, 0).performClick();
        assertEquals("Mathematics", startedScreen(home, AssessmentChaptersActivity.class).getStringExtra("SUBJECT_NAME"));

        // Upcoming: a live test that has started can be taken; one that has not is refused by the server.
        ((ViewPager) home.findViewById(R.id.organizationLibraryViewPager)).setCurrentItem(2);
        waitFor(() -> count(tab(home, "Upcoming")) == 2);
        RecyclerView upcoming = tab(home, "Upcoming").recyclerView;
        String upcomingTexts = texts(upcoming);
        assertTrue(upcomingTexts, upcomingTexts.contains("Electricity Live Quiz\nPhysics\n10 minutes\nTake Test"));
        assertTrue(upcomingTexts, upcomingTexts.contains("Optics Olympiad\nPhysics\n60 minutes\nJan 01,2100 "));
        // Row 1 is the live test that has not started; the server refuses it, and the refusal
        // appears as the generic error toast.
        row(upcoming, 1).performClick();
        waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // Row 0 has started, so its own Take Test button opens the player and fills the shared
        // AssessmentSession.
        row(upcoming, 0).findViewById(R.id.take_test_button).performClick();
        startedScreen(home, AssessmentPlayerActivity2.class);
        assertEquals("Electricity Live Quiz", AssessmentSession.getInstance().getName());
        // The session keeps the duration in milliseconds: 10 minutes is 10 × 60 × 1000 = 600000.
        assertEquals(10 * 60 * 1000, AssessmentSession.getInstance().getDuration());
    }

    @Test
    public void aLearnerWithoutResultsSeesTheEmptyRecentTab() throws Exception {
        backend();
        HomeScreenActivity home = launch(HomeScreenActivity.class, nextScreen(signIn("ravi@example.com", "books456")));
        drawer(home, R.id.nav_my_assessments);
        // The tab is checked for null before its view is read; the progress bar turning GONE marks
        // the finished load, because an empty list never changes the count that the other waits
        // poll.
        waitFor(() -> tab(home, "Recent") != null
                && tab(home, "Recent").getView().findViewById(R.id.assessment_progress_bar).getVisibility() == View.GONE);
        View view = tab(home, "Recent").getView();
        assertEquals(0, count(tab(home, "Recent")));
        assertEquals(View.VISIBLE, view.findViewById(R.id.library_no_assessment_message).getVisibility());
        // The no-assessment message must carry some text rather than being blank.
        assertFalse(texts(view).isEmpty());
    }

    @Test
    public void aTestAddedFromTheStoreIsTakenFromMyAssessments() throws Exception {
        backend();
        // Only the sign-in runs here; the store screen is opened next by a VIEW intent with a
        // store URL, the way an incoming link would open it.
        signIn("ravi@example.com", "books456");
        StoreAssessmentDetailActivity store = launch(StoreAssessmentDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://reader.example/store/assessments/description/physics-quiz")));
        // The title filling in shows that the test's details have arrived before buying.
        waitFor(() -> ((TextView) store.findViewById(R.id.assessment_title)).length() > 0);
        store.findViewById(R.id.assessment_buy).performClick();
        waitFor(() -> dialog() != null);
        // The positive button of the dialog raised by the buy button confirms the purchase.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming starts the home screen; that Intent is launched so the home activity and its
        // tabs exist to be read.
        HomeScreenActivity home = launch(HomeScreenActivity.class, startedScreen(store, HomeScreenActivity.class));

        // The test joins its subject's chapters, and its chapter's tests.
        waitFor(() -> count(tab(home, "All Assessments")) == 2);
        // Row 1 is the second subject card; its chapters screen is launched from the Intent the
        // click started.
        row(tab(home, "All Assessments").recyclerView, 1).performClick();
        AssessmentChaptersActivity chapters = launch(AssessmentChaptersActivity.class,
                startedScreen(home, AssessmentChaptersActivity.class));
        ListView list = chapters.findViewById(R.id.assessment_chapters_list);
        // Five chapters, the bought test's chapter included.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        // getView(3, null, list) builds a fresh row from the adapter because the ListView is never
        // laid out here.
        assertTrue(texts(list.getAdapter().getView(3, null, list)).contains("Force and Laws of Motion"));
        // The item click uses 3 as both position and id, which opens that chapter's tests screen.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        AssessmentDetailActivity detail = launch(AssessmentDetailActivity.class,
                startedScreen(chapters, AssessmentDetailActivity.class));
        RecyclerView tests = detail.findViewById(R.id.assessment_tests_list);
        // The new chapter holds only the bought test.
        waitFor(() -> tests.getAdapter().getItemCount() == 1);
        row(tests, 0).findViewById(R.id.asmt_take_test_button).performClick();
        startedScreen(detail, AssessmentPlayerActivity2.class);
        assertEquals("Physics Quiz", AssessmentSession.getInstance().getName());
        assertEquals(10, AssessmentSession.getInstance().getQuestionCount());
    }

    /** The position of the row that shows a text. */
    private static int position(RecyclerView list, String text) {
        // Walks adapter positions in order and returns the first one whose row text contains the
        // given text, or -1 when no row does.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (texts(row(list, i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    static AssessmentListFragment tab(FragmentActivity activity, String title) {
        // The search starts at the activity's own fragment manager, so tabs nested inside the home
        // screen's fragments are found; the result is null until the tab exists.
        return find(activity.getSupportFragmentManager(), title);
    }

    private static AssessmentListFragment find(FragmentManager manager, String title) {
        for (Fragment fragment : manager.getFragments()) {
            // A tab is recognised by its tabTitle field, not by a fragment tag or position.
            if (fragment instanceof AssessmentListFragment && title.equals(((AssessmentListFragment) fragment).tabTitle)) {
                return (AssessmentListFragment) fragment;
            }
            // If this fragment is not the tab, its child fragments are searched depth-first before
            // the next sibling.
            AssessmentListFragment inner = find(fragment.getChildFragmentManager(), title);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    static int count(AssessmentListFragment tab) {
        // Returning -1 for a missing tab or adapter keeps "not ready yet" apart from a loaded
        // empty list, which gives 0.
        return tab == null || tab.recyclerView.getAdapter() == null ? -1 : tab.recyclerView.getAdapter().getItemCount();
    }
}
