/*
 * Checks the reflowable reader on book "rbk-501". A sample shows the full contents, its sample
 * section and a buy page. A bought book read online has one page per section and moves to
 * sections, and to anchors within a section, through the contents tree. A downloaded book whose
 * stored contents file cannot be read shows an error and no pages. open, page and tapToc are
 * shared with the fixed-format and PDF reader tests.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.FixedFormatReaderActivityTest.open;
import static com.galridex.reader.activity.FixedFormatReaderActivityTest.page;
import static com.galridex.reader.activity.PdfReaderActivityTest.tapToc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.reader.adapters.BookSamplePagerAdapter;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.ReaderBookView;
import com.galridex.reader.customviews.treeviews.TreeViewList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReflowReaderActivityTest {

    /** As StoreBookDetailActivity's "preview sample" (sample) or LibraryFragment2.openReflowReader starts it. */
    private static Intent book(boolean sample, boolean downloaded) {
        return new Intent(RuntimeEnvironment.getApplication(), ReflowReaderActivity.class)
                .putExtra("BOOK_ID_EXIST", "rbk-501").putExtra("BOOK_TITLE", "Tales by the River")
                .putExtra("BOOK_DOWNLOAD_FLAG", downloaded).putExtra("IS_SAMPLE", sample)
                .putExtra("BOOK_WEB_URL", "tales-by-the-river");
    }

    @Test
    public void sampleShowsItsSampleSectionThenTheBuyPage() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        ReflowReaderActivity reader = open(ReflowReaderActivity.class, book(true, false));
        ReaderBookView pages = reader.findViewById(R.id.reader_book_view);

        // The sample's contents list all three sections, though only two pages exist.
        assertEquals("The Boatman\nThe Fisher's Daughter\nMonsoon\n", texts(reader.findViewById(R.id.mainTreeView)));
        // Two pages: the sample section and the buy page.
        assertEquals(2, pages.getAdapter().getCount());
        assertTrue(page(reader, 0).contains("Old Hari kept the ferry."));

        tapToc(reader, "Monsoon");
        assertEquals(1, pages.getCurrentItem());
        // Tapping a section outside the sample lands on page 1, the buy page: list price INR200,
        // 40% off, so the buy price is 200 − 80 = INR 120.
        assertEquals("INR200\n (40 % OFF)\nBuy INR 120\n",
                texts(((BookSamplePagerAdapter) pages.getAdapter()).getFragment(1).getView()));
    }

    @Test
    public void aBoughtBookReadOnlineGoesToTheSectionsAndPlacesOfItsContents() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        ReflowReaderActivity reader = open(ReflowReaderActivity.class, book(false, false));
        ReaderBookView pages = reader.findViewById(R.id.reader_book_view);
        // The bought book has one page for each of its three sections.
        assertEquals(3, pages.getAdapter().getCount());

        tapToc(reader, "Monsoon");
        // Monsoon is the third section, index 2.
        assertEquals(2, pages.getCurrentItem());
        assertTrue(page(reader, 2).contains("The rains came early that year."));

        // A place inside the section shown: its anchor is scrolled to once the section has loaded (the WebView
        // says so).
        tapToc(reader, "The Boatman");
        assertEquals(0, pages.getCurrentItem());
        assertTrue(page(reader, 0).contains("At dawn the river was still."));
        WebView web = ((BookSamplePagerAdapter) pages.getAdapter()).getFragment(0).getView().findViewById(R.id.reader_page_webview);
        // Robolectric's WebView loads nothing, so the page-finished callback is called by hand;
        // the reader waits for it before scrolling to an anchor.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        // The places are under the section's row: its indicator opens them.
        TreeViewList toc = reader.findViewById(R.id.mainTreeView);
        ((ViewGroup) toc.getAdapter().getView(0, null, toc)).getChildAt(0).performClick();
        // With the place rows now shown, the tap stays on page 0 instead of changing page.
        tapToc(reader, "At dawn");
        assertEquals(0, pages.getCurrentItem());
        // The scroll is done by JavaScript that looks up the element with id "p2", the anchor of
        // this place.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("getElementById(\"p2\")"));
    }

    @Test
    public void aDownloadedBookStopsAtTheKeyGate() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        // The folder that holds the downloaded book file for user-1 is also where the reader looks
        // for the book's unpacked files.
        File folder = MainPdfReaderActivityTest.downloadedBook("user-1", "rbk-501.spk").getParentFile();
        new File(folder, "rbk-501").mkdirs();
        try (FileOutputStream toc = new FileOutputStream(new File(folder, "rbk-501/toc.json"))) {
            // These bytes become the book's stored contents file, and the reader is expected to
            // fail on them.
            toc.write(new byte[]{44, -7, 19, 3, 120, -66, 8, 1, 0, 9, 90, -1, 31, 5, 77, 6});
        }
        ReflowReaderActivity reader = launch(ReflowReaderActivity.class, book(false, true));
        // Failure shows up as a toast, so the test polls until one appears.
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(((ReaderBookView) reader.findViewById(R.id.reader_book_view)).getAdapter());
        // No pages and no contents rows are shown after the failure.
        assertEquals(0, ((TreeViewList) reader.findViewById(R.id.mainTreeView)).getCount());
    }
}
