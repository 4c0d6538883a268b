/*
 * Tests PdfReaderActivity opening book samples. sample builds the intent the store's preview
 * sends; open launches the reader and waits until its page pager has an adapter; tapToc clicks a
 * contents row by its label. The tests cover the free pages followed by a buy page with locked
 * chapters, a sample opened from the store page, a second sample opened over the first, and a book
 * unknown to the server. Each test starts the backend and signs in before opening anything.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.ReaderBookView;
import com.galridex.reader.customviews.treeviews.TreeViewList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PdfReaderActivityTest {

    /** The intent StoreBookDetailActivity's "preview sample" sends for a PDF book. */
    static Intent sample(String bookId, String title, String webUrl) {
        // IS_SAMPLE is always true here; the title becomes the action bar's title.
        return new Intent().putExtra("BOOK_ID_EXIST", bookId).putExtra("BOOK_TITLE", title)
                .putExtra("IS_SAMPLE", true).putExtra("BOOK_WEB_URL", webUrl);
    }

    /** Opens a sample and waits until its pages are set up after its description and table of contents. */
    private static PdfReaderActivity open(Intent intent) throws Exception {
        final PdfReaderActivity reader = launch(PdfReaderActivity.class, intent);
        // If the adapter is never set, waitFor fails, so the unknown-book test calls launch
        // directly instead of open.
        waitFor(() -> ((ReaderBookView) reader.findViewById(R.id.pdfViewPager)).getAdapter() != null);
        return reader;
    }

    /** Taps the table-of-contents row with this label. */
    static void tapToc(Activity screen, String label) {
        TreeViewList toc = screen.findViewById(R.id.mainTreeView);
        ListAdapter adapter = toc.getAdapter();
        // Each row is built with getView and a null convertView instead of being read from the
        // list's children; only the first row whose label matches is clicked.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView title = adapter.getView(i, null, toc).findViewById(R.id.headerTitle);
            if (title.getText().toString().equals(label)) {
                ((View) title.getParent()).performClick();
                return;
            }
        }
        // Reached only when no row's label is exactly this one.
        throw new AssertionError("No table-of-contents row " + label);
    }

    @Test
    public void sampleShowsItsFreePagesThenTheBuyPage() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        PdfReaderActivity reader = open(sample("rbk-301", "Waves and Sound", "waves-and-sound"));
        ReaderBookView pages = reader.findViewById(R.id.pdfViewPager);

        assertEquals("Waves and Sound", reader.getSupportActionBar().getTitle());
        TreeViewList toc = reader.findViewById(R.id.mainTreeView);
        // The sample lists all four chapters, not only the free ones.
        assertEquals("Vibrations\nWaves\nSound\nResonance\n", texts(toc));
        // The chapters outside the sample are locked.
        assertNull(((TextView) toc.getAdapter().getView(0, null, toc).findViewById(R.id.headerTitle)).getCompoundDrawables()[0]);
        assertNotNull(((TextView) toc.getAdapter().getView(2, null, toc).findViewById(R.id.headerTitle)).getCompoundDrawables()[0]);
        // Two free pages and the buy page; the label counts the book's pages.
        assertEquals(3, pages.getAdapter().getCount());
        // The label shows page 1 of the book's 4, while the pager holds only 3 pages.
        assertEquals("1 / 4", ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString());
        final Fragment first = (Fragment) pages.getAdapter().instantiateItem(pages, 0);
        // The first page's progress layout is hidden once the page has loaded; then no toast means
        // no error was shown.
        waitFor(() -> first.getView().findViewById(R.id.progress_bar_layout).getVisibility() == View.GONE);
        assertNull(ShadowToast.getLatestToast());

        // A locked chapter opens the buy page.
        tapToc(reader, "Sound");
        // "Sound" is the third chapter, and with only two free pages its tap lands on position 2,
        // the buy page.
        assertEquals(2, pages.getCurrentItem());
        Fragment end = (Fragment) pages.getAdapter().instantiateItem(pages, 2);
        // A 25 % discount on INR240 gives 240 × 0.75 = INR180 on the Buy button.
        assertEquals("INR240\n (25 % OFF)\nBuy INR180\n", texts(end.getView()));
    }

    @Test
    public void theSampleOfAStoreBookOpensFromItsStorePageWithItsPages() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        StoreBookDetailActivity store = launch(StoreBookDetailActivity.class, new Intent().putExtra("BOOK_WEB_URL", "calculus-made-simple"));
        // The store page's contents text fills only after its details load, so the preview is
        // tapped after that.
        waitFor(() -> ((TextView) store.findViewById(R.id.toc_text)).length() > 0);
        store.findViewById(R.id.preview_sample_button).performClick();
        // nextScreen returns the intent the preview button started, which open launches.
        PdfReaderActivity reader = open(nextScreen(store));
        ReaderBookView pages = reader.findViewById(R.id.pdfViewPager);

        assertEquals("Limits\nDerivatives\nRules of differentiation\nIntegrals\nAreas under curves\nSeries\n",
                texts(reader.findViewById(R.id.mainTreeView)));
        assertEquals(3, pages.getAdapter().getCount());
        final Fragment first = (Fragment) pages.getAdapter().instantiateItem(pages, 0);
        waitFor(() -> first.getView().findViewById(R.id.progress_bar_layout).getVisibility() == View.GONE);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aSecondSampleOverTheFirstLoadsAndFollowsItsOwnContents() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        // The first sample stays open under the second (as after its Buy page led back to the store).
        PdfReaderActivity first = open(sample("rbk-301", "Waves and Sound", "waves-and-sound"));
        tapToc(first, "Sound");
        assertEquals(2, ((ReaderBookView) first.findViewById(R.id.pdfViewPager)).getCurrentItem());

        PdfReaderActivity second = open(sample("rbk-302", "Light and Optics", "light-and-optics"));
        assertEquals("Rays\nMirrors\nLenses\n", texts(second.findViewById(R.id.mainTreeView)));
        // The second book's pager has 2 pages, so the count follows that book, not the one beneath
        // it.
        assertEquals(2, ((ReaderBookView) second.findViewById(R.id.pdfViewPager)).getAdapter().getCount());

        // The same book opened again starts at its first page, and its contents lead where they say.
        PdfReaderActivity again = open(sample("rbk-301", "Waves and Sound", "waves-and-sound"));
        ReaderBookView pages = again.findViewById(R.id.pdfViewPager);
        // The same book opened again starts at position 0, although the earlier reader was left at
        // 2.
        assertEquals(0, pages.getCurrentItem());
        tapToc(again, "Sound");
        assertEquals(2, pages.getCurrentItem());
    }

    @Test
    public void aBookTheServerDoesNotKnowShowsAnErrorAndNoPages() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        // launch rather than open, since this reader never gets a pager adapter.
        PdfReaderActivity reader = launch(PdfReaderActivity.class, sample("rbk-999", "Gone", "no-such-book"));
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(((ReaderBookView) reader.findViewById(R.id.pdfViewPager)).getAdapter());
        // Neither the pages nor the contents are filled when the server does not know the book.
        assertEquals(0, ((TreeViewList) reader.findViewById(R.id.mainTreeView)).getCount());
    }
}
