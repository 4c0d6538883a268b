/*
 * Tests the package detail page under Robolectric: a page opened by its web URL is ready once its
 * tabs exist, and its header, tab titles and each tab's list are then checked. The tab helper
 * moves the pager to a position and polls the fragment manager for a fragment of the given class,
 * and of the given ITEM_TYPE argument where one class serves several tabs, until that fragment's
 * list has items. Buying a priced package puts it in the shopping cart; a free package is added to
 * the user's library on the backend.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.StoreTestSupport.owns;
import static com.galridex.reader.StoreTestSupport.rows;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.BookstoreBooksFragment;
import com.galridex.reader.fragments.BookstoreBooksFragment2;
import com.galridex.reader.fragments.ShoppingCartDialogFragment;
import com.galridex.reader.fragments.StoreVideosFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorePackageDetailActivityTest {

    private static String text(StorePackageDetailActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Returns only once the package's tabs are built, which the tests take as the sign that the
     * page has loaded.
     */
    private static StorePackageDetailActivity open(String webUrl) throws Exception {
        StorePackageDetailActivity page = launch(StorePackageDetailActivity.class, new Intent().putExtra("PACKAGE_URL", webUrl));
        TabLayout tabs = page.findViewById(R.id.tabs);
        waitFor(() -> tabs.getTabCount() > 0);
        return page;
    }

    /** The list of the package tab at position, once the pager has made it and it has items. */
    private static RecyclerView tab(StorePackageDetailActivity page, int position, Class<? extends Fragment> type,
                                    String itemType, int listId) throws Exception {
        ((ViewPager) page.findViewById(R.id.bookStoreBookDetailViewPager)).setCurrentItem(position);
        // A one-element array lets the polling lambda hand the found list out, because a lambda
        // may only capture effectively final locals.
        RecyclerView[] list = new RecyclerView[1];
        waitFor(() -> {
            // The search starts over on each poll, since the pager may create the fragment later;
            // the first matching fragment decides, and an empty list makes the poll return false
            // and try again.
            for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.getView() != null && (itemType == null
                        || itemType.equals(fragment.getArguments().getString("ITEM_TYPE")))) {
                    list[0] = fragment.getView().findViewById(listId);
                    // The adapter can still be null before the fragment has set up its list.
                    return list[0].getAdapter() != null && list[0].getAdapter().getItemCount() > 0;
                }
            }
            return false;
        });
        return list[0];
    }

    @Test
    public void packagePageCountsItsItemsAndListsEachKindOnItsTab() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        StorePackageDetailActivity page = open("maths-bundle");
        assertEquals("Maths Bundle", String.valueOf(page.getSupportActionBar().getTitle()));
        // The expected text keeps the page's own spacing, with a space before the first comma
        // only.
        assertEquals("1 eBook(s) ,1 Assessment(s),1 Video(s),2 Course(s)", text(page, R.id.bs_item_count));
        assertEquals("INR2499", text(page, R.id.bs_item_price));
        // The list price is 2499 and the selling price 1499: (2499 - 1499) / 2499 = 0.400, shown
        // as 40% off.
        assertEquals("(40% off)", text(page, R.id.bs_item_discount));
        assertEquals("Buy INR 1499", text(page, R.id.bs_book_buy));
        // texts joins each tab's title with a trailing newline, in tab order.
        assertEquals("eBooks\nAssessments\nVideos\nCourses\nDescription\n", texts(page.findViewById(R.id.tabs)));

        // Positions 0 and 3 use the same fragment class, so the ITEM_TYPE argument picks the right
        // one.
        assertEquals(1, tab(page, 0, BookstoreBooksFragment2.class, "eBooks", R.id.bs_books_gridview).getAdapter().getItemCount());
        assertEquals(1, tab(page, 1, BookstoreBooksFragment.class, null, R.id.bs_books_gridview).getAdapter().getItemCount());
        assertEquals(1, tab(page, 2, StoreVideosFragment.class, null, R.id.videos_gridview).getAdapter().getItemCount());
        RecyclerView courses = tab(page, 3, BookstoreBooksFragment2.class, "courses", R.id.bs_books_gridview);
        assertEquals(2, courses.getAdapter().getItemCount());

        page.findViewById(R.id.bs_book_buy).performClick();
        // A priced package goes to the cart, not the library; the first cart item carries the
        // package's id.
        assertEquals("p-401", ShoppingCartDialogFragment.getInstance().getItems().get(0).getItemId());
    }

    @Test
    public void eBooksAndCoursesTabsOfOnePackageKeepTheirOwnItemsAndAFreePackageIsAdded() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        StorePackageDetailActivity page = open("science-starter-kit");
        // Kinds the package lacks get no tab, so only eBooks, Courses and Description are shown.
        assertEquals("eBooks\nCourses\nDescription\n", texts(page.findViewById(R.id.tabs)));
        // Both tabs are made together; each lists only its own kind.
        RecyclerView eBooks = tab(page, 0, BookstoreBooksFragment2.class, "eBooks", R.id.bs_books_gridview);
        // Position 0 is passed again, so the pager does not move; the courses fragment is found
        // because it already exists.
        RecyclerView courses = tab(page, 0, BookstoreBooksFragment2.class, "courses", R.id.bs_books_gridview);
        assertEquals(1, eBooks.getAdapter().getItemCount());
        assertEquals(1, courses.getAdapter().getItemCount());
        assertEquals(true, rows(eBooks).startsWith("Physics Primer"));
        assertEquals(true, rows(courses).startsWith("Physics Mechanics"));

        // "Add" in place of a price marks a free package.
        assertEquals("Add", text(page, R.id.bs_book_buy));
        page.findViewById(R.id.bs_book_buy).performClick();
        // The purchase lands on the backend after the click returns, so ownership is polled.
        waitFor(() -> owns("user-2", "p-402"));
    }
}
