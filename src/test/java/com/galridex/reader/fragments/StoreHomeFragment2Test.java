/*
 * Checks how the store's tabs and toolbar follow the organisation's store flags. With every store
 * type on, there are five tabs, each backed by a page fragment, and the toolbar's collapse mode is
 * off. With only courses on, there is a single tab and a pinned toolbar. The second test changes
 * four shared organisation settings and restores each saved value in finally, so the five-tab
 * setup does not depend on the order the tests run in.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.StoreTestSupport.openStore;
import static com.galridex.reader.StoreTestSupport.organisationSetting;
import static com.galridex.reader.StoreTestSupport.storePage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.appcompat.widget.Toolbar;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreHomeFragment2Test {

    @Test
    public void storeShowsATabForEachStoreTypeTheOrganisationSells() throws Exception {
        backend();
        HomeScreenActivity home = openStore("asha@example.com", "reader123");
        TabLayout tabs = home.findViewById(R.id.tabs);
        // Tabs appear after loading, so the count is polled rather than read at once.
        waitFor(() -> tabs.getTabCount() == 5);

        // The labels are joined with newlines in tab order, so the order of store types is part of
        // the assertion.
        assertEquals("Courses\neBooks\nAssessments\nVideos\nPackages\n", texts(tabs));
        // storeTheme "filterview": the courses tab is the sectioned store home.
        assertNotNull(storePage(home, StoreFragment.class, "courses"));
        assertNotNull(storePage(home, StoreHomeFragment.class, "eBooks"));
        assertNotNull(storePage(home, StoreHomeFragment.class, "assessments"));
        assertNotNull(storePage(home, StoreHomeFragment.class, "packages"));
        // The videos page is found by class alone, with a null type.
        assertNotNull(storePage(home, StoreFragment2.class, null));
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // COLLAPSE_MODE_OFF lets the toolbar scroll away with the collapsing layout when several
        // tabs are shown.
        assertEquals(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_OFF,
                ((CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams()).getCollapseMode());
    }

    @Test
    public void aStoreSellingOnlyCoursesHasOneTabAndAPinnedToolbar() throws Exception {
        backend();
        // Each call returns the setting's previous value, and the array keeps the same order as
        // the restores in finally.
        Object[] saved = {organisationSetting("storeEbooks", false), organisationSetting("storeAssessments", false),
                organisationSetting("storeVideos", false), organisationSetting("storePackages", false)};
        try {
            HomeScreenActivity home = openStore("asha@example.com", "reader123");
            TabLayout tabs = home.findViewById(R.id.tabs);
            waitFor(() -> tabs.getTabCount() == 1);

            assertEquals("Courses", String.valueOf(tabs.getTabAt(0).getText()));
            Toolbar toolbar = home.findViewById(R.id.toolbar);
            // With one tab the toolbar is pinned, so it stays visible while the layout collapses.
            assertEquals(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN,
                    ((CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams()).getCollapseMode());
        } finally {
            organisationSetting("storeEbooks", saved[0]);
            organisationSetting("storeAssessments", saved[1]);
            organisationSetting("storeVideos", saved[2]);
            organisationSetting("storePackages", saved[3]);
        }
    }
}
