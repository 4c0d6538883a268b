/*
 * Covers the eBooks, assessments and packages tabs, which share StoreHomeFragment and differ only
 * by item type. The page helper waits for the fragment for a type and returns its vertical list.
 * For each tab the test checks section rows and opens a detail screen from a card's image. For
 * eBooks it also checks the tag strip, the view-more screen, and that a section linking to
 * packages is left out. Each detail screen gets a different extra: a URL slug for books and
 * packages, and a serialized BookEntity for assessments.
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
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.entities.BookEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreHomeFragmentTest {

    /**
     * Waits until storePage finds the fragment for this type, then returns that fragment's
     * vertical store list.
     */
    private static RecyclerView page(HomeScreenActivity home, String itemType) throws Exception {
        waitFor(() -> storePage(home, StoreHomeFragment.class, itemType) != null);
        return storePage(home, StoreHomeFragment.class, itemType).getView().findViewById(R.id.store_home_vertical_list);
    }

    @Test
    public void eBookAssessmentAndPackageTabsShowTheirSectionsAndOpenTheDetailPages() throws Exception {
        backend();
        HomeScreenActivity home = openStore("asha@example.com", "reader123");

        RecyclerView eBooks = page(home, "eBooks");
        // Both sections are awaited together because the rows and view-more checks below rely on
        // the Science section, and the Latest section is sized too.
        waitFor(() -> section(eBooks, "Science eBooks").getAdapter().getItemCount() == 3
                && section(eBooks, "Latest eBooks").getAdapter().getItemCount() == 5);
        assertEquals("Biology Basics|Axis Press|Biology Basics|INR399|INR199|\n"
                + "Chemistry Notes|Lumen Books|Chemistry Notes|INR250|\n"
                + "Physics Primer|Lumen Books|Physics Primer|Free|\n", rows(section(eBooks, "Science eBooks")));
        // A section of the eBooks tab whose link is to packages is left out.
        assertNull(section(eBooks, "eBook Packages"));
        RecyclerView tags = row(eBooks, 0).findViewById(R.id.tags_horizontal_list);
        waitFor(() -> tags.getAdapter().getItemCount() == 3);
        // The eBooks tags differ from the courses tab's tags, so the tag list depends on the item
        // type.
        assertEquals("Humanities|\nMaths|\nScience|\n", rows(tags));

        // Index 2 is Physics Primer, the free book, in the title order asserted above.
        row(section(eBooks, "Science eBooks"), 2).findViewById(R.id.img_store_item).performClick();
        Intent book = nextScreen(home);
        assertEquals(StoreBookDetailActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("physics-primer", book.getStringExtra("BOOK_WEB_URL"));

        ((View) withText(eBooks, "Science eBooks").getParent()).findViewById(R.id.store_category_view_more_btn).performClick();
        Intent more = nextScreen(home);
        assertEquals(StoreEndLevelItemListActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("eBooks", more.getStringExtra("ITEMS_TYPE"));
        // Unlike the courses view-more, which is checked by query and level, this one is checked
        // by item type and title.
        assertEquals("Science eBooks", more.getStringExtra("ITEMS_TITLE"));

        RecyclerView assessments = page(home, "assessments");
        waitFor(() -> section(assessments, "Maths Tests").getAdapter().getItemCount() == 2);
        // Assessment cards show a question count where other cards show a publisher.
        assertEquals("Geometry Test Series|40 questions|Geometry Test Series|INR249|\n"
                + "Algebra Mock Test|25 questions|Algebra Mock Test|INR299|INR149|\n", rows(section(assessments, "Maths Tests")));
        row(section(assessments, "Maths Tests"), 1).findViewById(R.id.img_store_item).performClick();
        Intent test = nextScreen(home);
        assertEquals(StoreAssessmentDetailActivity.class.getName(), test.getComponent().getClassName());
        // The assessment screen receives the whole item as a serialized BookEntity, so that entity
        // must stay serializable for this extra to work.
        assertEquals("Algebra Mock Test", ((BookEntity) test.getSerializableExtra("BOOK_Entity")).getTitle());

        RecyclerView packages = page(home, "packages");
        waitFor(() -> section(packages, "Bundles").getAdapter().getItemCount() == 2);
        // Index 1 of Bundles is expected to be the maths bundle.
        row(section(packages, "Bundles"), 1).findViewById(R.id.img_store_item).performClick();
        Intent bundle = nextScreen(home);
        assertEquals(StorePackageDetailActivity.class.getName(), bundle.getComponent().getClassName());
        assertEquals("maths-bundle", bundle.getStringExtra("PACKAGE_URL"));
    }
}
