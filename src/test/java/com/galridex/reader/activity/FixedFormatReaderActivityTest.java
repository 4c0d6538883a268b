/*
 * Robolectric tests for the fixed-format book reader. book builds the launch intent, open launches
 * a screen and waits for its pager adapter, and page reads the HTML loaded into one page's
 * WebView; other reader tests call these helpers too. The tests cover the sample with its buy
 * page, the sample opened from a store page, resuming a bought book at the last page read, and the
 * errors for a book not bought or a downloaded book that cannot be read.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.PdfReaderActivityTest.tapToc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import app.reader.adapters.BookSamplePagerAdapter;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.ReaderBookView;
import com.galridex.reader.customviews.treeviews.TreeViewList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FixedFormatReaderActivityTest {

    /** As StoreBookDetailActivity's "preview sample" (sample) or LibraryFragment2.openFixedReader starts it. */
    static Intent book(String bookId, String title, String webUrl, boolean sample, boolean downloaded) {
        return new Intent(RuntimeEnvironment.getApplication(), FixedFormatReaderActivity.class)
                .putExtra("BOOK_ID_EXIST", bookId).putExtra("BOOK_TITLE", title)
                .putExtra("BOOK_DOWNLOAD_FLAG", downloaded).putExtra("IS_SAMPLE", sample)
                .putExtra("BOOK_WEB_URL", webUrl);
    }

    public static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) throws Exception {
        final T reader = launch(screen, intent);
        // The adapter is set only after the contents have loaded, so callers get a reader whose
        // pages exist.
        waitFor(() -> ((ReaderBookView) reader.findViewById(R.id.reader_book_view)).getAdapter() != null);
        return reader;
    }

    /** The page's HTML once its WebView has it ("" while it has none). */
    public static String page(android.app.Activity reader, int position) throws Exception {
        ReaderBookView pages = reader.findViewById(R.id.reader_book_view);
        final Fragment page = ((BookSamplePagerAdapter) pages.getAdapter()).getFragment(position);
        final WebView web = page.getView().findViewById(R.id.reader_page_webview);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                || page.getView().findViewById(R.id.reader_page_progress_bar).getVisibility() != android.view.View.VISIBLE);
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /**
     * A sample shows its sample pages and then one buy page. A contents entry outside the sample
     * jumps to that buy page.
     */
    @Test
    public void sampleShowsItsSamplePagesThenTheBuyPage() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        FixedFormatReaderActivity reader = open(FixedFormatReaderActivity.class,
                book("rbk-401", "Atlas of Rivers", "atlas-of-rivers", true, false));
        ReaderBookView pages = reader.findViewById(R.id.reader_book_view);

        assertEquals("The Ganga\nTributaries\nThe delta\nMaps\n", texts(reader.findViewById(R.id.mainTreeView)));
        // Four contents entries but three pages: two sample pages plus the buy page at index 2.
        assertEquals(3, pages.getAdapter().getCount());
        assertTrue(page(reader, 0).contains("The Ganga flows east across the plains."));
        assertTrue(page(reader, 1).contains("The river rises in the Gangotri glacier."));

        // A page outside the sample opens the buy page.
        tapToc(reader, "Tributaries");
        assertEquals(2, pages.getCurrentItem());
        Fragment end = ((BookSamplePagerAdapter) pages.getAdapter()).getFragment(2);
        // The buy page shows the list price, the discount and the price to pay.
        assertEquals("INR400\n (25 % OFF)\nBuy INR 300\n", texts(end.getView()));
    }

    @Test
    public void theSampleOfAStoreBookOpensFromItsStorePageWithItsPages() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        StoreBookDetailActivity store = launch(StoreBookDetailActivity.class, new Intent().putExtra("BOOK_WEB_URL", "physics-primer"));
        // The preview button is tapped only after the store page has filled in its contents text.
        waitFor(() -> ((android.widget.TextView) store.findViewById(R.id.toc_text)).length() > 0);
        store.findViewById(R.id.preview_sample_button).performClick();
        // nextScreen returns the intent the preview button started, as the store page builds it.
        FixedFormatReaderActivity reader = open(FixedFormatReaderActivity.class, nextScreen(store));

        assertEquals("Motion\nForces\nEnergy\n", texts(reader.findViewById(R.id.mainTreeView)));
        assertEquals(2, ((ReaderBookView) reader.findViewById(R.id.reader_book_view)).getAdapter().getCount());
        assertTrue(page(reader, 0).contains("Motion: "));
    }

    /**
     * A bought book opens in full. After a page is chosen and the screen is destroyed, a second
     * launch with the same intent must reopen at that page.
     */
    @Test
    public void aBoughtBookReadOnlineOpensNextTimeAtThePageLastRead() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        Intent intent = book("rbk-401", "Atlas of Rivers", "atlas-of-rivers", false, false);
        ActivityController<FixedFormatReaderActivity> controller =
                Robolectric.buildActivity(FixedFormatReaderActivity.class, intent).setup();
        final FixedFormatReaderActivity reader = controller.get();
        waitFor(() -> ((ReaderBookView) reader.findViewById(R.id.reader_book_view)).getAdapter() != null);
        ReaderBookView pages = reader.findViewById(R.id.reader_book_view);

        // All five pages are present because the book is not a sample.
        assertEquals(5, pages.getAdapter().getCount());
        tapToc(reader, "The delta");
        assertEquals(3, pages.getCurrentItem());
        assertTrue(page(reader, 3).contains("The Sundarbans cover the delta."));
        // The first reader is fully destroyed, so the reopened one can only start at index 3
        // through the saved reading position.
        controller.pause().stop().destroy();

        FixedFormatReaderActivity again = open(FixedFormatReaderActivity.class, intent);
        assertEquals(3, ((ReaderBookView) again.findViewById(R.id.reader_book_view)).getCurrentItem());
    }

    /**
     * A book not bought loads its contents but no pages. A downloaded book whose contents file
     * cannot be read loads nothing.
     */
    @Test
    public void unboughtAndDownloadedBooksStopWithAnError() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        // The contents are shown, but the server refuses the pages of a book not bought.
        FixedFormatReaderActivity online = open(FixedFormatReaderActivity.class,
                book("rbk-401", "Atlas of Rivers", "atlas-of-rivers", false, false));
        // The page's loading ends without HTML, so page returns "" and an error toast follows.
        assertEquals("", page(online, 0));
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());

        // A downloaded book's encrypted contents ("<download base>/<user>/<bookId>/toc.json") need the key.
        File folder = MainPdfReaderActivityTest.downloadedBook("user-2", "rbk-401.spk").getParentFile();
        new File(folder, "rbk-401").mkdirs();
        try (FileOutputStream toc = new FileOutputStream(new File(folder, "rbk-401/toc.json"))) {
            // Writes a fixed 16-byte file as the book's contents file; the reader is expected to
            // fail on it.
            toc.write(new byte[]{12, 99, -3, 41, 7, 0, 88, -120, 5, 64, 3, 17, -9, 23, 1, 2});
        }
        // Toasts are cleared so the wait below sees only a toast from the downloaded book.
        ShadowToast.reset();
        FixedFormatReaderActivity downloaded = launch(FixedFormatReaderActivity.class,
                book("rbk-401", "Atlas of Rivers", "atlas-of-rivers", false, true));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        // No adapter is set and the contents tree stays empty.
        assertNull(((ReaderBookView) downloaded.findViewById(R.id.reader_book_view)).getAdapter());
        assertEquals(0, ((TreeViewList) downloaded.findViewById(R.id.mainTreeView)).getCount());
    }
}
