/*
 * Checks the full-description page that store detail pages open. It shows the title passed in and
 * wraps the passed HTML with purchase guidance that depends on the organisation. On both exits the
 * test drives, it returns result code 2 with a flag saying whether add to cart was pressed.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreBookDescriptionDetailActivityTest {

    /**
     * Starts the page with only a title and an HTML description as extras.
     */
    private static StoreBookDescriptionDetailActivity open() {
        // As a store detail page's "read more" starts it.
        return launch(StoreBookDescriptionDetailActivity.class, new Intent()
                .putExtra("BOOK_TITLE", "Linear Equations")
                .putExtra("BOOK_DESCRIPTION", "<p>Linear Equations: lessons, practice sets and a final test.</p>"));
    }

    @Test
    public void descriptionPageShowsHowToUseAndAnswersWhetherTheUserChoseToBuy() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        StoreBookDescriptionDetailActivity page = open();
        assertEquals("Linear Equations", String.valueOf(page.getSupportActionBar().getTitle()));
        // The description is loaded with loadDataWithBaseURL, so the test reads the last data the
        // shadow WebView was given.
        String html = shadowOf((WebView) page.findViewById(R.id.book_description_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<p>Linear Equations: lessons, practice sets and a final test.</p>"));
        // A course platform speaks of courses, and its library is at the organisation's domain.
        assertTrue(html.contains("After successful purchase, Course(s) would be added to your Library."));
        assertTrue(html.contains("<a href=\"http://reader.example\">reader.example</a>"));

        page.findViewById(R.id.add_to_cart_button).performClick();
        // Add to cart sets result code 2 with IS_BUTTON_CLICKED true, which the opening page reads
        // to start a purchase.
        assertEquals(2, shadowOf(page).getResultCode());
        assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("IS_BUTTON_CLICKED", false));

        StoreBookDescriptionDetailActivity back = open();
        // Back gives the same result code with the flag false; reading it with a default of true
        // shows the extra is really present.
        back.onBackPressed();
        assertEquals(2, shadowOf(back).getResultCode());
        assertFalse(shadowOf(back).getResultIntent().getBooleanExtra("IS_BUTTON_CLICKED", true));
    }
}
