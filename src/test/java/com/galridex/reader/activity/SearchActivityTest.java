/*
 * Tests SearchActivity opened from the home screen's store search menu item. Typing into the
 * SearchBox narrows the title suggestions. A search action from the keyboard shows the store's
 * matching courses in a StoreItemsFragment list, or a no-data message. Two helpers reach inside
 * the views: findEditText finds the text field within the SearchBox, and resultList polls the
 * fragment manager for the results page on screen.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.HomeSupport.home;
import static com.galridex.reader.HomeSupport.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.StoreItemsFragment;
import com.quinny898.library.persistentsearch.SearchBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Text the results container shows when a search matches nothing.
     */
    private static final String NO_DATA = "No data found";

    @Test
    public void suggestionsFollowTheTextAndASearchListsTheStoresMatches() throws Exception {
        backend();
        HomeScreenActivity home = home("asha@example.com", "reader123");
        tapMenu(home, R.id.store_search);
        SearchActivity search = launch(SearchActivity.class, nextScreen(home));
        SearchBox box = search.findViewById(R.id.searchbox);
        // The suggestions list is the SearchBox's second child, so this cast depends on that child
        // order.
        ListView suggestions = (ListView) box.getChildAt(1);

        // The catalogue's titles are suggested as the text is typed.
        waitFor(() -> suggestions.getVisibility() == View.VISIBLE);
        EditText text = findEditText(box);
        // "geo" matches exactly one title in the catalogue, so the suggestion adapter ends with a
        // single entry.
        text.setText("geo");
        waitFor(() -> suggestions.getAdapter().getCount() == 1);
        assertEquals("Geometry Essentials", texts(suggestions).trim());

        // A search shows the store's courses that match it.
        text.setText("algebra");
        // Sending IME_ACTION_SEARCH runs the search as the keyboard's search key would.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> search.findViewById(R.id.search_container).getVisibility() == View.VISIBLE);
        RecyclerView results = resultList(search);
        // The results arrive asynchronously, so the test waits for the adapter to hold at least
        // one item.
        waitFor(() -> results.getAdapter().getItemCount() > 0);
        assertTrue(texts(results).contains("Algebra Basics"));

        // A search with no match says so.
        text.setText("zoology");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> texts(search.findViewById(R.id.search_container)).contains(NO_DATA));
    }

    private static EditText findEditText(SearchBox box) {
        // The SearchBox's first child is the bar that holds the field, and its first EditText
        // child is returned, or an AssertionError is thrown if it has none.
        android.view.ViewGroup bar = (android.view.ViewGroup) box.getChildAt(0);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof EditText) {
                return (EditText) bar.getChildAt(i);
            }
        }
        throw new AssertionError("no search field");
    }

    /** The list of the results page that is shown. */
    private static RecyclerView resultList(SearchActivity search) throws Exception {
        // A one-element array lets the polling lambda hand the found list back out.
        final RecyclerView[] found = new RecyclerView[1];
        waitFor(() -> {
            for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
                // Only a StoreItemsFragment that has a view and is resumed counts, which picks the
                // page on screen over any other instance the manager holds.
                if (fragment instanceof StoreItemsFragment && fragment.getView() != null && fragment.isResumed()) {
                    found[0] = fragment.getView().findViewById(R.id.store_items_list);
                    // The first matching fragment ends the scan, and the poll succeeds only once
                    // that list has its adapter.
                    return found[0].getAdapter() != null;
                }
            }
            return false;
        });
        return found[0];
    }
}
