/*
 * Checks the store's book detail page, opened with a book's web URL slug and filled from the
 * backend. The free-book test follows the page's links: the contents and description read-more
 * screens, the sample reader chosen by the book's format, adding to the library, and a related
 * book that replaces this page. The paid-book test checks the struck-through list price, the
 * discount and the cart. It also checks that an unknown slug leaves the page empty and shows an
 * error toast.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.StoreTestSupport.owns;
import static com.galridex.reader.StoreTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.ShoppingCartDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreBookDetailActivityTest {

    private static String text(StoreBookDetailActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Launches the page for a slug and waits for the contents text to fill, taken as the sign that
     * the book has loaded; an unknown slug never fills it, so the error case launches directly.
     */
    private static StoreBookDetailActivity open(String webUrl) throws Exception {
        StoreBookDetailActivity page = launch(StoreBookDetailActivity.class, new Intent().putExtra("BOOK_WEB_URL", webUrl));
        waitFor(() -> text(page, R.id.toc_text).length() > 0);
        return page;
    }

    @Test
    public void freeBookPageShowsItsContentsAndRelatedBooksOpensItsSampleAndAddsItToTheLibrary() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        StoreBookDetailActivity page = open("physics-primer");

        assertEquals("Physics Primer", text(page, R.id.bs_book_detail_title));
        assertEquals("By: Arun Das", text(page, R.id.bs_book_detail_author));
        assertEquals("Type: Fixed Layout", text(page, R.id.bs_book_detail_type));
        assertEquals("Size: 2.0MB", text(page, R.id.bs_item_size));
        assertEquals("FREE", text(page, R.id.bs_item_discount));
        assertEquals("ADD", text(page, R.id.bs_book_buy));
        assertEquals("Physics Primer for self-study, with worked examples.", text(page, R.id.description_text));
        // The contents preview lists chapter labels one per line.
        assertEquals("Motion\nForces\nEnergy", text(page, R.id.toc_text));
        RecyclerView related = page.findViewById(R.id.similar_books_horizontal_list);
        // Related books arrive separately from the book, so their count is waited for on its own.
        waitFor(() -> related.getAdapter().getItemCount() == 2);

        page.findViewById(R.id.read_more_toc).performClick();
        Intent toc = nextScreen(page);
        assertEquals(StoreBookTocDetailActivity.class.getName(), toc.getComponent().getClassName());
        // The contents screen is handed the table of contents as JSON text, checked here by one of
        // its labels.
        assertTrue(toc.getStringExtra("BOOK_TOC").contains("\"label\":\"Motion\""));
        page.findViewById(R.id.read_more_description).performClick();
        Intent description = nextScreen(page);
        assertEquals(StoreBookDescriptionDetailActivity.class.getName(), description.getComponent().getClassName());
        assertEquals("Physics Primer", description.getStringExtra("BOOK_TITLE"));

        // The sample opens in the reader for its format.
        assertEquals(View.VISIBLE, page.findViewById(R.id.preview_sample_button).getVisibility());
        assertEquals("Read sample", text(page, R.id.preview_sample_button));
        page.findViewById(R.id.preview_sample_button).performClick();
        Intent sample = nextScreen(page);
        // A fixed-layout book opens its sample in the fixed-format reader, flagged as a sample and
        // carrying a book id.
        assertEquals(FixedFormatReaderActivity.class.getName(), sample.getComponent().getClassName());
        assertTrue(sample.getBooleanExtra("IS_SAMPLE", false));
        assertEquals("bk-202", sample.getStringExtra("BOOK_ID_EXIST"));

        // Checked first, so the wait that follows shows that the ADD click caused the ownership.
        assertFalse(owns("user-1", "b-202"));
        page.findViewById(R.id.bs_book_buy).performClick();
        waitFor(() -> owns("user-1", "b-202"));

        // A related book replaces this page.
        row(related, 0).findViewById(R.id.img_store_item).performClick();
        // The page finishes itself and starts a new detail page for the related book's slug.
        assertTrue(page.isFinishing());
        assertEquals("biology-basics", nextScreen(page).getStringExtra("BOOK_WEB_URL"));
    }

    @Test
    public void paidBookGoesToTheCartAndAnUnknownBookIsAnError() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        StoreBookDetailActivity page = open("calculus-made-simple");

        TextView mrp = page.findViewById(R.id.bs_item_price);
        assertEquals("INR500", mrp.getText().toString());
        // The list price is drawn with the strike-through paint flag; 30% off 500 gives the 350
        // shown on the buy button.
        assertTrue((mrp.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("(30% OFF)", text(page, R.id.bs_item_discount));
        assertEquals("BUY INR350", text(page, R.id.bs_book_buy));
        // Several authors are joined with a comma and no space.
        assertEquals("By: Meera Iyer,Vikram Rao", text(page, R.id.bs_book_detail_author));
        // The preview holds the first five chapters of six.
        assertEquals("Limits\nDerivatives\nRules of differentiation\nIntegrals\nAreas under curves", text(page, R.id.toc_text));
        page.findViewById(R.id.preview_sample_button).performClick();
        // This book's sample opens in the PDF reader, unlike the fixed-layout book above.
        assertEquals(PdfReaderActivity.class.getName(), nextScreen(page).getComponent().getClassName());

        page.findViewById(R.id.bs_book_buy).performClick();
        assertEquals("b-201", ShoppingCartDialogFragment.getInstance().getItems().get(0).getItemId());
        // Buying a paid book only fills the cart; the click grants no ownership.
        assertFalse(owns("user-2", "b-201"));

        // Launched without open() because the contents text never fills for a slug the backend
        // does not know.
        StoreBookDetailActivity missing = launch(StoreBookDetailActivity.class, new Intent().putExtra("BOOK_WEB_URL", "no-such-book"));
        waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the title stays empty.
        assertEquals("", text(missing, R.id.bs_book_detail_title));
    }
}
