/*
 * Exercises the home screen's navigation under Robolectric: the drawer's items and the fragment
 * each one puts in the content area, the offline page and its retry, the store tab's offers banner
 * and toolbar menu, and logout. Each test starts the test backend and signs in through
 * HomeSupport.home to get a running HomeScreenActivity. drawer, tapMenu and menuItem act on its
 * drawer and options menu, content returns the fragment shown, and nextScreen returns the intent
 * the screen started, or null when it started none. home.currentTab holds the key of the open tab,
 * which can differ from the title the organisation shows for it.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.HomeSupport.content;
import static com.galridex.reader.HomeSupport.drawer;
import static com.galridex.reader.HomeSupport.drawerMenu;
import static com.galridex.reader.HomeSupport.home;
import static com.galridex.reader.HomeSupport.menuItem;
import static com.galridex.reader.HomeSupport.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.BlogsContainerFragment;
import com.galridex.reader.fragments.HelpFragment;
import com.galridex.reader.fragments.LibraryFragment;
import com.galridex.reader.fragments.NoConnectionFragment;
import com.galridex.reader.fragments.ReferEarnFragment;
import com.galridex.reader.utility.AppSettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

    @Test
    public void drawerOpensEachTabByItsKey() throws Exception {
        backend();
        HomeScreenActivity home = home("asha@example.com", "reader123");
        // The same Menu object is queried after each drawer tap, so its checked state reflects the
        // screen's latest choice.
        Menu drawer = drawerMenu(home);

        // A signed-in student of an organisation that lets learners become affiliates: the apply button, no
        // affiliate menu; the library's items; Logout.
        assertNull(drawer.findItem(R.id.nav_affiliate));
        assertEquals("Earn as an affiliate", ((Button) home.findViewById(R.id.become_affiliate)).getText().toString());
        assertNotNull(drawer.findItem(R.id.nav_my_books));
        assertNotNull(drawer.findItem(R.id.nav_reffer_n_earn));
        assertEquals("Logout", drawer.findItem(R.id.nav_login_logout).getTitle().toString());

        drawer(home, R.id.nav_my_books);
        assertEquals("My eBooks", home.currentTab);
        assertTrue(content(home) instanceof LibraryFragment);
        // The tapped item becomes the checked one, so the drawer marks the tab that is open.
        assertTrue(drawer.findItem(R.id.nav_my_books).isChecked());

        drawer(home, R.id.nav_reffer_n_earn);
        assertTrue(content(home) instanceof ReferEarnFragment);
        drawer(home, R.id.nav_help);
        assertTrue(content(home) instanceof HelpFragment);

        // Offline, a tab shows the no-connection page; its retry opens the tab by its key once back online, also
        // a tab the organisation names otherwise.
        assertEquals("Saved Pages", drawer.findItem(R.id.nav_my_bookmarks).getTitle().toString());
        // The live network info is kept so it can be put back after the offline step.
        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With a null active network the shadowed ConnectivityManager reports no connection, which
        // the screen treats as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        // The organisation titles this item Saved Pages, but the tab opened is still keyed My
        // Bookmarks, as the check at the end of this test shows.
        drawer(home, R.id.nav_my_bookmarks);
        assertTrue(content(home) instanceof NoConnectionFragment);
        shadowOf(network).setActiveNetworkInfo(online);
        home.findViewById(R.id.retry_button).performClick();
        // The retry does not swap fragments at once, so the test polls until the blog container
        // replaces the no-connection page.
        waitFor(() -> content(home) instanceof BlogsContainerFragment);

        // My Videos is a screen of its own, opened at the top of the category tree; the tab stays.
        drawer(home, R.id.nav_my_videos);
        // My Videos starts another activity instead of swapping fragments. ITEM_LEVEL 0 marks the
        // top of the tree, and the default of -1 makes a missing extra fail the check.
        Intent videos = nextScreen(home);
        assertEquals(LibraryVideoCategoryActivity.class.getName(), videos.getComponent().getClassName());
        assertEquals(0, videos.getIntExtra("ITEM_LEVEL", -1));
        // Starting another screen leaves currentTab at the bookmarks tab that the retry opened.
        assertEquals("My Bookmarks", home.currentTab);
    }

    @Test
    public void storeShowsTheOffersBannerAndTheMenuOpensItsScreens() throws Exception {
        backend();
        HomeScreenActivity home = home("asha@example.com", "reader123");
        // Store is the tab shown first after sign-in.
        assertEquals("Store", home.currentTab);

        // One dot a configured offer; an offer's picture opens the course it advertises.
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.viewPagerCountDots)).getChildCount());
        ViewPager offers = home.findViewById(R.id.store_offers_pager);
        // Child 0 is the first page of the offers pager. Its image starts the course detail screen
        // with the course's store URL as the intent data.
        offers.getChildAt(0).findViewById(R.id.offer_image).performClick();
        Intent offer = nextScreen(home);
        assertEquals(StoreCourseDetailActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("https://reader.example/s/store/courses/description/c-101--algebra-basics",
                offer.getDataString());

        // The cart is empty: a message, no cart.
        tapMenu(home, R.id.store_cart_item);
        assertEquals("Your cart is empty.", ShadowToast.getTextOfLatestToast());
        // A null here shows that the empty-cart tap started no screen.
        assertNull(nextScreen(home));

        tapMenu(home, R.id.app_notification);
        assertEquals(NotificationActivity.class.getName(), nextScreen(home).getComponent().getClassName());
        tapMenu(home, R.id.store_search);
        assertEquals(SearchActivity.class.getName(), nextScreen(home).getComponent().getClassName());

        // The library item goes to the organisation's course library, which offers the access-code coupon and
        // the archived courses.
        assertFalse(menuItem(home, R.id.library_coupon_item).isVisible());
        tapMenu(home, R.id.go_to_library);
        assertEquals("My Courses", home.currentTab);
        assertTrue(menuItem(home, R.id.library_coupon_item).isVisible());
        assertFalse(menuItem(home, R.id.store_cart_item).isVisible());
        tapMenu(home, R.id.library_coupon_item);
        assertEquals(RedeemCouponActivity.class.getName(), nextScreen(home).getComponent().getClassName());
        assertTrue(menuItem(home, R.id.go_to_archive_courses).isVisible());
        tapMenu(home, R.id.go_to_archive_courses);
        assertEquals(ArchiveCoursesActivity.class.getName(), nextScreen(home).getComponent().getClassName());
    }

    @Test
    public void logoutFromTheDrawerEndsTheSession() throws Exception {
        backend();
        // A second account shows that logout works for another user as well. Finishing and the
        // cleared login flag are checked straight after the tap, without a wait.
        HomeScreenActivity home = home("ravi@example.com", "books456");

        drawer(home, R.id.nav_login_logout);

        assertTrue(home.isFinishing());
        assertFalse(AppSettingsStore.getInstance(home).isLoggedIn());
    }
}
