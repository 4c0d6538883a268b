/*
 * Walks the store's category screen down one level at a time. A top category loads into two tabs,
 * one of sub-categories with counts and one of items. Tapping a sub-category finishes the screen
 * and starts it again one level deeper, with the breadcrumb extended. A category with no
 * sub-categories does not stay open: it forwards its level, filter query and item JSON to the
 * end-level item list, which the test then launches to see the same four items.
 */
package com.galridex.reader.activity;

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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.StoreCategoriesFragment;
import com.galridex.reader.fragments.StoreItemsFragment;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StoreCategoryActivityTest {

    /**
     * Returns the view with this id from the first attached fragment of the given class, or null
     * when no such fragment is attached.
     */
    private static RecyclerView list(StoreCategoryActivity screen, Class<? extends Fragment> page, int id) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return fragment.getView().findViewById(id);
            }
        }
        return null;
    }

    @Test
    public void aCategoryListsItsSubCategoriesAndItemsAndALeafOpensTheItemList() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        // As the Maths tag of the course store starts it.
        Intent tag = new Intent()
                .putExtra("ITEM_TYPE", "courses")
                .putExtra("ITEM_LEVEL", 1)
                .putExtra("ITEM_TITLE", "Maths")
                .putExtra("QUERY_DATA", "")
                .putStringArrayListExtra("BREAD_CRUM", new ArrayList<String>());
        StoreCategoryActivity maths = launch(StoreCategoryActivity.class, tag);
        TabLayout tabs = maths.findViewById(R.id.tabs);
        // The tabs appear only after the category data loads, so two tabs mark both lists as
        // ready.
        waitFor(() -> tabs.getTabCount() == 2);
        assertEquals("Maths", String.valueOf(maths.getSupportActionBar().getTitle()));

        RecyclerView categories = list(maths, StoreCategoriesFragment.class, R.id.store_categories_list);
        // Each row reads a name and its item count, for example Algebra (4).
        assertEquals("Algebra (4)|\nCalculus (1)|\nGeometry (4)|\nOlympiad (1)|\nStatistics (1)|\n", rows(categories));
        RecyclerView items = list(maths, StoreItemsFragment.class, R.id.store_items_list);
        // 11 items, equal to the summed sub-category counts 4+1+4+1+1.
        assertEquals(11, items.getAdapter().getItemCount());

        // A sub-category opens the same screen one level deeper, in place of this one.
        row(categories, 0).performClick();
        assertTrue(maths.isFinishing());
        Intent algebraIntent = nextScreen(maths);
        // The level goes from 1 to 2 and the parent's title is appended to the breadcrumb.
        assertEquals(2, algebraIntent.getIntExtra("ITEM_LEVEL", 0));
        assertEquals("[Maths]", String.valueOf(algebraIntent.getStringArrayListExtra("BREAD_CRUM")));

        // Algebra has no sub-categories: the screen hands its items to the item list and closes.
        StoreCategoryActivity algebra = launch(StoreCategoryActivity.class, algebraIntent);
        waitFor(algebra::isFinishing);
        Intent leaf = nextScreen(algebra);
        assertEquals(StoreEndLevelItemListActivity.class.getName(), leaf.getComponent().getClassName());
        // The end-level list gets level 3, one past the category it came from.
        assertEquals(3, leaf.getIntExtra("ITEM_LEVEL", 0));
        JSONObject query = new JSONObject(leaf.getStringExtra("QUERY_DATA"));
        // The query filters by each level's title: filter1 for the first level, filter2 for the
        // second.
        assertEquals("Maths", query.getString("galridex:resource.galridex:filter1"));
        assertEquals("Algebra", query.getString("galridex:resource.galridex:filter2"));
        // The forwarded item JSON holds the four items Algebra counted.
        assertEquals(4, new JSONObject(leaf.getStringExtra("HOME_ITEMS_JSON")).getJSONObject("sub-home").getJSONArray("data").length());

        StoreEndLevelItemListActivity list = launch(StoreEndLevelItemListActivity.class, leaf);
        RecyclerView algebraCourses = list.findViewById(R.id.store_items_list);
        assertEquals(4, algebraCourses.getAdapter().getItemCount());
        // The list screen takes its title from the leaf category.
        assertEquals("Algebra", String.valueOf(list.getSupportActionBar().getTitle()));
    }
}
