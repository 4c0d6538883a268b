/*
 * Runs the store search by launching the search screen with a preset query and reading the results
 * fragment it holds. A query matching two courses lists both and opens a course's details, while a
 * query with no match shows the empty-state text. The results helper waits for a
 * StoreItemsFragment with a created view, then returns the first StoreItemsFragment in the
 * fragment manager.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.StoreTestSupport.row;
import static com.galridex.reader.StoreTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.SearchActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreItemsFragmentTest {

    /**
     * Polls until some StoreItemsFragment in the search screen has a view, then returns the first
     * one the manager lists; the final null return is reached only if none is present.
     */
    private static StoreItemsFragment results(SearchActivity search) throws Exception {
        waitFor(() -> {
            for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof StoreItemsFragment && fragment.getView() != null) {
                    return true;
                }
            }
            return false;
        });
        for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StoreItemsFragment) {
                return (StoreItemsFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void searchListsTheCoursesWhoseTitleOrPublisherHasTheWords() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        // The query is passed as an intent extra, so nothing is typed into a search field.
        SearchActivity search = launch(SearchActivity.class, new Intent().putExtra("PRE_SEARCH_QUERY", "geometry"));
        StoreItemsFragment found = results(search);
        RecyclerView list = found.getView().findViewById(R.id.store_items_list);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Only the first title and the presence of the second title are checked, not publishers or
        // prices.
        assertTrue(rows(list).startsWith("Coordinate Geometry|"));
        assertTrue(rows(list).contains("\nGeometry Essentials|"));

        // Row 1 is Geometry Essentials because Coordinate Geometry is listed first.
        row(list, 1).performClick();
        Intent detail = nextScreen(search);
        assertEquals(StoreCourseDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("geometry-essentials", detail.getStringExtra("COURSE_WEB_URL"));

        // A second search screen is launched with a query that is expected to match nothing.
        SearchActivity none = launch(SearchActivity.class, new Intent().putExtra("PRE_SEARCH_QUERY", "astronomy"));
        TextView empty = results(none).getView().findViewById(R.id.no_data_text);
        // The empty-state view is polled until it becomes visible, since the results arrive after
        // launch.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No data found.", empty.getText().toString());
    }
}
