/*
 * Opens a store package's detail screen under Robolectric and checks that its second pager page
 * lists the package's one test with its title and publisher. After sign-in the activity is
 * launched with a PACKAGE_URL extra. The test waits for the pager's five pages and selects index
 * 1, then polls the fragment manager for a BookstoreBooksFragment with a view until its grid holds
 * one item.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.AssessmentTestSupport.row;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.StorePackageDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookstoreBooksFragmentTest {

    @Test
    public void aPackagesAssessmentsTabShowsEachTestsPublisherAndTitle() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        StorePackageDetailActivity page = launch(StorePackageDetailActivity.class,
                new Intent().putExtra("PACKAGE_URL", "maths-bundle"));
        ViewPager pager = page.findViewById(R.id.bookStoreBookDetailViewPager);
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5);
        pager.setCurrentItem(1);
        // A one-element array lets the lambda below store the list it finds, since a captured
        // local must be effectively final.
        RecyclerView[] list = new RecyclerView[1];
        waitFor(() -> {
            for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
                // A fragment without a view is skipped; when several have views, the last one in
                // the manager's order is kept.
                if (fragment instanceof BookstoreBooksFragment && fragment.getView() != null) {
                    list[0] = fragment.getView().findViewById(R.id.bs_books_gridview);
                }
            }
            return list[0] != null && list[0].getAdapter().getItemCount() == 1;
        });
        // texts joins the row's texts with a newline after each one, hence the trailing newline
        // after the publisher.
        assertEquals("Algebra Mock Test\nReader Academy\n", texts(row(list[0], 0)));
    }
}
