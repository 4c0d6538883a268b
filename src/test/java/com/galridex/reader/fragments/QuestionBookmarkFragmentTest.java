/*
 * Covers the question bookmarks list reached from the home drawer. Its cards render in WebViews,
 * and a tap on a card reaches the app through a JavaScript interface named bookmark. Each bookmark
 * opens alone in the assessment player, and Next starts a fresh player for the following bookmark.
 * The AssessmentSession singleton is read to check what the player loaded, and the main looper is
 * idled after Check so the result markup is in the page before it is read. The second test filters
 * the list by test through SearchActivity's persistent search box. find() walks fragment managers
 * depth first, because the list fragment can sit among a container's children.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.HomeSupport.tapMenu;
import static com.galridex.reader.activity.AssessmentTestSupport.bridge;
import static com.galridex.reader.activity.AssessmentTestSupport.html;
import static com.galridex.reader.activity.AssessmentTestSupport.page;
import static com.galridex.reader.activity.AssessmentTestSupport.row;
import static com.galridex.reader.activity.AssessmentTestSupport.startedScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.SearchActivity;
import com.galridex.reader.utility.AssessmentSession;
import com.quinny898.library.persistentsearch.SearchBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class QuestionBookmarkFragmentTest {

    @Test
    public void bookmarkedQuestionsOpenOneByOneWithTheirSolutions() throws Exception {
        backend();
        HomeScreenActivity home = launch(HomeScreenActivity.class, nextScreen(signIn("asha@example.com", "reader123")));
        // The drawer choice is made by calling onNavigationItemSelected with a RoboMenuItem,
        // without opening the drawer.
        home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_my_bookmarks));
        waitFor(() -> find(home.getSupportFragmentManager()) != null);
        RecyclerView list = find(home.getSupportFragmentManager()).getView().findViewById(R.id.course_items_list);
        // The adapter is set after the fragment's view exists, hence the null check, and Asha has
        // two bookmarks.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        WebView card = row(list, 0).findViewById(R.id.webview);
        String cardHtml = html(card);
        assertTrue(cardHtml.contains("Trigonometry Drill") && cardHtml.contains("sin^2 A + cos^2 A equals"));
        assertTrue("the card's style", cardHtml.contains(".question_text {"));

        // A tap on the card (its onclick calls bookmark.performClick()) opens the question alone.
        Object bookmark = shadowOf(card).getJavascriptInterface("bookmark");
        // The interface object's class is not referenced here, so performClick is looked up and
        // called by reflection, and setAccessible allows the call if the class or method is not
        // public.
        Method performClick = bookmark.getClass().getMethod("performClick");
        performClick.setAccessible(true);
        performClick.invoke(bookmark);
        AssessmentPlayerActivity2 first = launch(AssessmentPlayerActivity2.class,
                startedScreen(home, AssessmentPlayerActivity2.class));
        // The session holds a single question, with qb-2 as its note, so the player was started
        // for this one bookmark.
        assertEquals(1, AssessmentSession.getInstance().getQuestionCount());
        assertEquals("qb-2", AssessmentSession.getInstance().getNote());
        // The page's bridge is called as the page itself would, choosing o2 for question 0, and
        // Check then reports that answer as correct.
        bridge(page(first, 0)).updateUserSelectedOptions("0", "t1", "objective", "[\"o2\"]");
        first.findViewById(R.id.check_button).performClick();
        // Idling the main looper runs the posted work that writes the result into the page before
        // its HTML is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(html(page(first, 0)).contains("fg-green'>Correct answer"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.next_button).getVisibility());

        // The next bookmark is a question of a group; it is the last one.
        first.findViewById(R.id.next_button).performClick();
        // Next starts a new player for the following bookmark and finishes the current one.
        AssessmentPlayerActivity2 second = launch(AssessmentPlayerActivity2.class,
                startedScreen(first, AssessmentPlayerActivity2.class));
        assertTrue(first.isFinishing());
        // The loaded question's id, q5, is that of a grouped question, and its page also shows the
        // group's text.
        assertEquals("q5", AssessmentSession.getInstance().getQuestion(0).getQuestionId());
        assertTrue(html(page(second, 0)).contains("Use the equation x^2 - 5x + 6 = 0."));
        // With no option chosen, Check reports the question as skipped, and as this is the last
        // bookmark the bottom bar is hidden.
        second.findViewById(R.id.check_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(html(page(second, 0)).contains("fg-blue'>Skipped"));
        assertEquals(View.GONE, second.findViewById(R.id.bottom_container).getVisibility());
    }

    @Test
    public void aSearchListsOnlyTheBookmarksOfTheChosenTest() throws Exception {
        backend();
        HomeScreenActivity home = launch(HomeScreenActivity.class, nextScreen(signIn("ravi@example.com", "books456")));
        home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_my_bookmarks));
        tapMenu(home, R.id.store_search);
        SearchActivity search = launch(SearchActivity.class, nextScreen(home));
        SearchBox box = search.findViewById(R.id.searchbox);
        // The SearchBox's children are read by position: child 0 is the bar holding the edit text,
        // and child 1 is the suggestion list.
        ListView suggestions = (ListView) box.getChildAt(1);
        ViewGroup bar = (ViewGroup) box.getChildAt(0);
        // The bar's edit text is found by type rather than by id, and typing physics is what fills
        // the suggestions.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof EditText) {
                ((EditText) bar.getChildAt(i)).setText("physics");
            }
        }
        waitFor(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() == 1);
        // Clicking the first suggestion through performItemClick with the adapter's view stands in
        // for a tap on it.
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        waitFor(() -> find(search.getSupportFragmentManager()) != null);
        RecyclerView list = find(search.getSupportFragmentManager()).getView().findViewById(R.id.course_items_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // After the list first shows rows, the looper is idled once more so any pending update
        // lands before the exact count of 1 is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(html(row(list, 0).findViewById(R.id.webview)).contains("The SI unit of force is"));
    }

    private static QuestionBookmarkFragment find(FragmentManager manager) {
        // Each fragment is checked before its children, and a match must have a view so callers
        // can read its list straight away; null means no such fragment exists at any depth.
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof QuestionBookmarkFragment && fragment.getView() != null) {
                return (QuestionBookmarkFragment) fragment;
            }
            QuestionBookmarkFragment inner = find(fragment.getChildFragmentManager());
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }
}
