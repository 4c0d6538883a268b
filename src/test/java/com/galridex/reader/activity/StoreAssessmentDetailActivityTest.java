/*
 * Checks the store's assessment detail page in the two ways it can be opened. One passes a product
 * already parsed from a store list as an extra; the other passes a web link whose last path
 * segment names the assessment. Each test starts the backend and signs in. It then reads the
 * page's text views and the description HTML loaded into the description fragment's WebView, and
 * checks what the buy button does: a paid assessment goes into the shopping cart, a free one into
 * the user's library.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.StoreTestSupport.owns;
import static com.galridex.reader.StoreTestSupport.recorded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.BookDescriptionFragment;
import com.galridex.reader.fragments.ShoppingCartDialogFragment;
import com.galridex.reader.utility.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreAssessmentDetailActivityTest {

    /**
     * Current text of the view with this id; the id must belong to a TextView or the cast fails.
     */
    private static String text(StoreAssessmentDetailActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Returns the HTML last loaded into the description fragment's WebView, waiting until that
     * fragment has a view and its WebView has been given data.
     */
    private static String description(StoreAssessmentDetailActivity page) throws Exception {
        // A one-element array lets the lambda hand the found WebView back out, since a lambda can
        // only capture effectively final locals.
        WebView[] view = new WebView[1];
        waitFor(() -> {
            for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof BookDescriptionFragment && fragment.getView() != null) {
                    view[0] = fragment.getView().findViewById(R.id.bookstore_book_description_textview);
                    // Stops at the first description fragment that has a view; the wait goes on
                    // while its WebView has loaded nothing yet.
                    return shadowOf(view[0]).getLastLoadDataWithBaseURL() != null;
                }
            }
            return false;
        });
        // view[0] is set here, because the wait only returns true after assigning it.
        return shadowOf(view[0]).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void assessmentFromAStoreListShowsItsTitlePriceAndDescriptionAndGoesToTheCart() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        // The store lists hand over the test they parsed from the store's answer.
        Intent fromList = new Intent().putExtra("BOOK_Entity", AppUtils.parseStoreProduct(
                recorded("storeAssessments", "_id", "a-301").getJSONObject(0), "assessments", null));
        StoreAssessmentDetailActivity page = launch(StoreAssessmentDetailActivity.class, fromList);

        assertEquals("Algebra Mock Test", String.valueOf(page.getSupportActionBar().getTitle()));
        assertEquals("Algebra Mock Test", text(page, R.id.assessment_title));
        assertEquals("Meera Iyer", text(page, R.id.assessment_author));
        assertEquals("25 questions", text(page, R.id.question_count));
        // The list price, the discount and the buy label are separate views; the button shows the
        // price after the discount, 149, not the list price of 299.
        assertEquals("INR299", text(page, R.id.assessment_price));
        assertEquals("(50% off)", text(page, R.id.assessment_discount));
        assertEquals("Buy INR 149", text(page, R.id.assessment_buy));
        assertTrue(description(page).contains("Algebra Mock Test for self-study, with worked examples."));

        page.findViewById(R.id.assessment_buy).performClick();
        // Buying a paid assessment puts its id at the head of the shared cart's items.
        assertEquals("a-301", ShoppingCartDialogFragment.getInstance().getItems().get(0).getItemId());
    }

    @Test
    public void aLinkToAFreeAssessmentLoadsItAndAddsItToTheLibrary() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        // The intent carries only the URL, so the title fills in only after the assessment has
        // been loaded; the test waits for it.
        StoreAssessmentDetailActivity page = launch(StoreAssessmentDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://reader.example/store/assessments/description/physics-quiz")));
        waitFor(() -> text(page, R.id.assessment_title).length() > 0);
        assertEquals("Physics Quiz", String.valueOf(page.getSupportActionBar().getTitle()));
        assertEquals("10 questions", text(page, R.id.question_count));
        // A free assessment's button reads Add instead of a price.
        assertEquals("Add", text(page, R.id.assessment_buy));

        page.findViewById(R.id.assessment_buy).performClick();
        // Adding is checked in the backend's ownership records for this user, which may be updated
        // after the click returns.
        waitFor(() -> owns("user-2", "a-302"));
    }
}
