/*
 * Checks that the PDF reader, given a downloaded book it cannot decrypt, reports a failure instead
 * of opening anything, and leaves the book file untouched through its whole lifecycle.
 * downloadedBook writes a zip of random entries where the reader looks for downloads and records
 * that base path in AppSettingsStore. The test then builds the reader with the extras the library
 * screen sends and inspects its views once the failure toast has appeared.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.treeviews.TreeViewList;
import com.galridex.reader.utility.AppSettingsStore;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainPdfReaderActivityTest {

    /**
     * What a finished download leaves: the book file "<download base>/<user>/<bookId>.spk", a zip whose entry
     * names and contents are encrypted (here: bytes no key opens), and the download base in the settings.
     */
    static File downloadedBook(String userId, String fileName) throws Exception {
        // The ".Download" folder becomes the base path recorded below, so the reader resolves the
        // book as base/user/fileName.
        File base = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".Download");
        File book = new File(base, userId + File.separator + fileName);
        book.getParentFile().mkdirs();
        // The fixed seed 7 makes entry names and contents the same on every run, so a failure can
        // be repeated.
        Random random = new Random(7);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            for (int entry = 0; entry < 3; entry++) {
                byte[] name = new byte[16];
                byte[] content = new byte[64];
                random.nextBytes(name);
                random.nextBytes(content);
                // Each name is 16 random bytes printed as unsigned hex, at most 32 characters;
                // signum 1 keeps the value positive, and leading zero bytes make the name shorter.
                zip.putNextEntry(new ZipEntry(new java.math.BigInteger(1, name).toString(16)));
                zip.write(content);
                zip.closeEntry();
            }
        }
        // Records the base path so the reader finds the book under it.
        AppSettingsStore.getInstance(RuntimeEnvironment.getApplication()).setDownloadedBooksBasePath(base.getPath(), "");
        return book;
    }

    @Test
    public void aDownloadedBookStopsAtTheKeyGateAndClosesCleanly() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        File book = downloadedBook("user-1", "rbk-301.spk");

        // As LibraryFragment2.openPdfReader starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPdfReaderActivity.class)
                .putExtra("BOOK_ID_EXIST", "rbk-301").putExtra("BOOK_TITLE", "Waves and Sound")
                .putExtra("BOOK_WEB_URL", "waves-and-sound");
        // setup() runs create, start and resume; the controller is kept so the test can drive
        // pause, stop and destroy at the end.
        ActivityController<MainPdfReaderActivity> controller = Robolectric.buildActivity(MainPdfReaderActivity.class, intent).setup();
        MainPdfReaderActivity reader = controller.get();
        // The failure is reported by a toast some time after setup, so the test polls for it.
        waitFor(() -> ShadowToast.getLatestToast() != null);

        // The table of contents can't be decrypted without the key: the reader says so and opens nothing.
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("Waves and Sound", reader.getSupportActionBar().getTitle());
        // Nothing was loaded: the contents tree is empty, its progress bar is hidden again, and
        // the PDF view has no pages.
        assertEquals(0, ((TreeViewList) reader.findViewById(R.id.mainTreeView)).getCount());
        assertEquals(View.GONE, reader.findViewById(R.id.bs_booktoc_progress_bar).getVisibility());
        assertEquals(0, ((PDFView) reader.findViewById(R.id.pdfView)).getPageCount());
        // Only the book file sits in the user's folder; the failed open left no other files beside
        // it.
        assertArrayEquals(new String[]{"rbk-301.spk"}, book.getParentFile().list());

        // Closing it leaves the book file as it was.
        controller.pause().stop().destroy();
        assertArrayEquals(new String[]{"rbk-301.spk"}, book.getParentFile().list());
    }
}
