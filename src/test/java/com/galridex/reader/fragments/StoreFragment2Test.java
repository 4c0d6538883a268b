/*
 * Exercises the videos tab, served by StoreFragment2, which is looked up with no item-type key. It
 * checks the rows of its Science Videos section and the category tags in the first row. It also
 * checks the screens opened from a tag and from a video's image. Because every video sits under
 * one top category, the tags are that category's children. Clicking a tag opens the category
 * screen one level down, with the parent in the breadcrumb.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.StoreTestSupport.openStore;
import static com.galridex.reader.StoreTestSupport.row;
import static com.galridex.reader.StoreTestSupport.rows;
import static com.galridex.reader.StoreTestSupport.section;
import static com.galridex.reader.StoreTestSupport.storePage;
import static com.galridex.reader.StoreTestSupport.withText;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreFragment2Test {

    @Test
    public void videosTabDrillsIntoItsOnlyTopCategoryAndListsItsSections() throws Exception {
        backend();
        HomeScreenActivity home = openStore("asha@example.com", "reader123");
        // The videos page is found with a null type, unlike the other store tabs, which pass their
        // item type.
        waitFor(() -> storePage(home, StoreFragment2.class, null) != null);
        RecyclerView videos = storePage(home, StoreFragment2.class, null).getView().findViewById(R.id.store_home_vertical_list);
        waitFor(() -> section(videos, "Science Videos").getAdapter().getItemCount() == 3);
        // A free video shows Free in place of a price, and the Newton row shows two prices where
        // the others show one.
        assertEquals("Cell Structure|Axis Press|Cell Structure|INR149|\n"
                + "Chemical Reactions|Lumen Books|Chemical Reactions|Free|\n"
                + "Newton's Laws Explained|Lumen Books|Newton's Laws Explained|INR199|INR99|\n", rows(section(videos, "Science Videos")));

        // Every video is under Science, so the tags are its sub-categories.
        RecyclerView tags = row(videos, 0).findViewById(R.id.tags_horizontal_list);
        // The tag strip lives inside the first row of the vertical list, ahead of the sections.
        waitFor(() -> tags.getAdapter().getItemCount() == 3);
        assertEquals("Biology|\nChemistry|\nPhysics|\n", rows(tags));
        withText(tags, "Physics").performClick();
        Intent category = nextScreen(home);
        assertEquals(StoreCategoryActivity.class.getName(), category.getComponent().getClassName());
        // The level is 2 because Physics sits under Science, whereas a top-level tag on the
        // courses tab opens at level 1.
        assertEquals(2, category.getIntExtra("ITEM_LEVEL", 0));
        assertEquals("[Science]", String.valueOf(category.getStringArrayListExtra("BREAD_CRUM")));
        // The query filters on the parent category Science, not on Physics itself.
        assertEquals("{\"galridex:resource.galridex:filter1\":\"Science\"}", category.getStringExtra("QUERY_DATA"));

        // The video is opened from the card's image view, not by clicking the whole row.
        row(section(videos, "Science Videos"), 0).findViewById(R.id.img_store_item).performClick();
        Intent video = nextScreen(home);
        assertEquals(StoreVideoDetailActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("cell-structure", video.getStringExtra("VIDEO_WEB_URL"));
    }
}
