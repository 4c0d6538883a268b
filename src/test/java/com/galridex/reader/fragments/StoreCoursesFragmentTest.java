/*
 * Checks that when the organisation's store theme is empty, the courses tab uses the plain grid
 * fragment rather than the sectioned store home. It also checks that the grid pages in twelves and
 * that a card opens course details. The theme is shared organisation state, so it is saved first
 * and written back in finally even when an assertion fails.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.StoreTestSupport.bindAll;
import static com.galridex.reader.StoreTestSupport.openStore;
import static com.galridex.reader.StoreTestSupport.organisationSetting;
import static com.galridex.reader.StoreTestSupport.row;
import static com.galridex.reader.StoreTestSupport.rows;
import static com.galridex.reader.StoreTestSupport.storePage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreCoursesFragmentTest {

    @Test
    public void plainStoreThemeShowsEveryCourseInAGridPagedByTwelve() throws Exception {
        backend();
        // organisationSetting returns the previous value, and the finally block writes that value
        // back.
        Object saved = organisationSetting("androidOptions.storeTheme", "");
        try {
            HomeScreenActivity home = openStore("asha@example.com", "reader123");
            waitFor(() -> storePage(home, StoreCoursesFragment.class, "courses") != null);
            // The sectioned StoreFragment must not exist for the courses tab under this theme.
            assertNull(storePage(home, StoreFragment.class, "courses"));
            RecyclerView grid = storePage(home, StoreCoursesFragment.class, "courses").getView().findViewById(R.id.course_items_list);
            waitFor(() -> grid.getAdapter().getItemCount() == 12);

            // Binding the twelfth card asks for the next page, which holds the last two.
            bindAll(grid);
            // The count rising from 12 to 14 means the second page holds exactly two courses.
            waitFor(() -> grid.getAdapter().getItemCount() == 14);
            // A card's texts appear pipe-separated: title, publisher, list price, discount and buy
            // label.
            assertTrue(rows(grid).startsWith("Spoken English|Reader Academy|INR299|(33% off)|Buy INR 199|\n"));

            row(grid, 0).performClick();
            Intent detail = nextScreen(home);
            assertEquals(StoreCourseDetailActivity.class.getName(), detail.getComponent().getClassName());
            // The detail screen receives the course's URL slug, not its title.
            assertEquals("spoken-english", detail.getStringExtra("COURSE_WEB_URL"));
            assertEquals("courses", detail.getStringExtra("ITEM_TYPE"));
        } finally {
            organisationSetting("androidOptions.storeTheme", saved);
        }
    }
}
