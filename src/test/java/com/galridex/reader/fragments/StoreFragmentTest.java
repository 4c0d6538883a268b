/*
 * Tests the sectioned courses store home. It covers the tag strip, the order of items in sections,
 * and the screens opened from a card, a section's view-more button and a tag. It also covers what
 * each card's buy button does, depending on price and plans. Both tests go through coursesHome,
 * which waits for the courses page and for Maths Courses to hold eleven items before any row index
 * is used. The buy test picks courses by position, so it depends on that section's newest-first
 * order.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.StoreTestSupport.openStore;
import static com.galridex.reader.StoreTestSupport.owns;
import static com.galridex.reader.StoreTestSupport.row;
import static com.galridex.reader.StoreTestSupport.rows;
import static com.galridex.reader.StoreTestSupport.section;
import static com.galridex.reader.StoreTestSupport.storePage;
import static com.galridex.reader.StoreTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.SingleClickCheckoutActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreFragmentTest {

    /**
     * The wait for 11 items protects the positional row lookups that follow, because a partly
     * loaded section would shift or miss rows.
     */
    private static RecyclerView coursesHome(HomeScreenActivity home) throws Exception {
        waitFor(() -> storePage(home, StoreFragment.class, "courses") != null);
        RecyclerView list = storePage(home, StoreFragment.class, "courses").getView().findViewById(R.id.store_home_vertical_list);
        waitFor(() -> section(list, "Maths Courses").getAdapter().getItemCount() == 11);
        return list;
    }

    @Test
    public void courseHomeShowsCategoryTagsAndSectionsThatOpenTheirScreens() throws Exception {
        backend();
        HomeScreenActivity home = openStore("asha@example.com", "reader123");
        RecyclerView list = coursesHome(home);

        RecyclerView tags = row(list, 0).findViewById(R.id.tags_horizontal_list);
        waitFor(() -> tags.getAdapter().getItemCount() == 3);
        assertEquals("Languages|\nMaths|\nScience|\n", rows(tags));
        // Newest first by default; a section's own sort (?sortBy=title) orders its strip as "view more" does.
        assertTrue(rows(section(list, "Maths Courses")).startsWith("Vectors Workshop|Axis Press|INR1299|(31% off)|Buy INR 899|\n"));
        // The A-Z section loads on its own, so its count is awaited before its rows are read.
        waitFor(() -> section(list, "All Courses A-Z").getAdapter().getItemCount() == 14);
        // Cards show different texts for each course: Algebra Basics shows two numbers and Add
        // with no price, while Calculus Foundations shows a rating, price, discount and buy label.
        assertTrue(rows(section(list, "All Courses A-Z")).startsWith("Algebra Basics|Reader Academy|120|8|Add|\n"
                + "Calculus Foundations|Reader Academy|3.9 (13 ratings)|INR1999|(35% off)|Buy INR 1299|\n"));

        row(section(list, "Maths Courses"), 0).performClick();
        Intent detail = nextScreen(home);
        assertEquals(StoreCourseDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("vectors-workshop", detail.getStringExtra("COURSE_WEB_URL"));

        ((View) withText(list, "Maths Courses").getParent()).findViewById(R.id.store_category_view_more_btn).performClick();
        // The view-more button is found through the parent of the section title. It opens the item
        // list for the Maths filter at level 1 with an empty home-items JSON.
        Intent more = nextScreen(home);
        assertEquals(StoreEndLevelItemListActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("", more.getStringExtra("HOME_ITEMS_JSON"));
        assertEquals("courses", more.getStringExtra("ITEMS_TYPE"));
        assertEquals("{\"galridex:resource.galridex:filter1\":\"Maths\"}", more.getStringExtra("QUERY_DATA"));
        assertEquals(1, more.getIntExtra("ITEM_LEVEL", 0));

        withText(tags, "Maths").performClick();
        Intent category = nextScreen(home);
        assertEquals(StoreCategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("Maths", category.getStringExtra("ITEM_TITLE"));
        assertEquals(1, category.getIntExtra("ITEM_LEVEL", 0));
        // A top-level tag starts with an empty breadcrumb, whereas a sub-category tag on the
        // videos tab carries its parent.
        assertTrue(category.getStringArrayListExtra("BREAD_CRUM").isEmpty());
    }

    @Test
    public void buyButtonsAddAFreeCourseToTheLibraryAPaidOneToTheCartAndPlansToTheCoursePage() throws Exception {
        backend();
        HomeScreenActivity home = openStore("asha@example.com", "reader123");
        RecyclerView maths = section(coursesHome(home), "Maths Courses");
        // Ownership is checked first, so the later owns() result shows that the free course was
        // added by the click.
        assertFalse(owns("user-1", "c-101"));

        // Algebra Basics (free) is last in the newest-first strip.
        row(maths, 10).findViewById(R.id.buy_button).performClick();
        // Ownership is waited for rather than asserted right after the click.
        waitFor(() -> owns("user-1", "c-101"));

        // Maths Olympiad Prep has two plans: its page lets the user pick one.
        row(maths, 1).findViewById(R.id.buy_button).performClick();
        Intent plans = nextScreen(home);
        assertEquals(StoreCourseDetailActivity.class.getName(), plans.getComponent().getClassName());
        assertTrue(plans.getBooleanExtra("SHOW_PRODUCT_VARIANT_MESSAGE", false));

        // Vectors Workshop is bought in one step.
        row(maths, 0).findViewById(R.id.buy_button).performClick();
        // Only the target class is checked here; the checkout intent's extras are not asserted.
        assertEquals(SingleClickCheckoutActivity.class.getName(), nextScreen(home).getComponent().getClassName());

        // Linear Equations goes to the cart; nothing is recorded as owned.
        row(maths, 9).findViewById(R.id.buy_button).performClick();
        // The cart is reached through the fragment's static getInstance, so item 0 is the course
        // just added only while the cart is empty before this click.
        assertEquals("c-102", ShoppingCartDialogFragment.getInstance().getItems().get(0).getItemId());
        assertFalse(owns("user-1", "c-102"));
    }
}
