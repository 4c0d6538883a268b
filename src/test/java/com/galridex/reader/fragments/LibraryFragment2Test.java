/*
 * Drives the My eBooks section of the home screen, a three-tab pager of LibraryFragment2 pages
 * titled Recent, Downloaded and All eBooks, each holding a two-column book grid. The first test
 * covers loading twelve books a page, subject chips, opening a book online, the recent list and
 * the library search. The second follows a download from the Download tap, through a simulated
 * DownloadManager completion, to the device record the backend keeps. It then covers the
 * one-device limit and removal. The helpers find a tab by its tabTitle, scroll a row until it is
 * bound, run the search dialog and copy a URL into a file.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.HomeSupport.broadcast;
import static com.galridex.reader.HomeSupport.content;
import static com.galridex.reader.HomeSupport.drawer;
import static com.galridex.reader.HomeSupport.home;
import static com.galridex.reader.HomeSupport.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.FixedFormatReaderActivityTest;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.MainPdfReaderActivity;
import com.galridex.reader.activity.ReflowReaderActivity;
import com.galridex.reader.utility.AppSettingsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LibraryFragment2Test {

    @Test
    public void allEBooksPagesFiltersBySubjectAndOpensABookInTheReader() throws Exception {
        backend();
        HomeScreenActivity home = home("asha@example.com", "reader123");
        drawer(home, R.id.nav_my_books);
        ViewPager tabs = home.findViewById(R.id.organizationLibraryViewPager);
        assertEquals(3, tabs.getAdapter().getCount());
        // All eBooks is the third tab, at index 2.
        tabs.setCurrentItem(2);
        LibraryFragment2 all = page(home, "All eBooks");
        RecyclerView grid = all.getView().findViewById(R.id.org_book_gridview);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Twelve a page; the last row shown asks for the next page.
        waitFor(() -> grid.getAdapter().getItemCount() == 12);
        // Binding row 11, the last of the first page of twelve, makes the grid ask for the next
        // page, which brings the total to 16.
        row(grid, 11);
        waitFor(() -> grid.getAdapter().getItemCount() == 16);

        // A chip a subject after "All eBooks"; a subject shows its books only.
        RecyclerView chips = all.getView().findViewById(R.id.book_subject_category_list);
        // Six chips means All eBooks plus five subjects.
        waitFor(() -> chips.getAdapter().getItemCount() == 6);
        // Chip 1 is the first subject, and picking it replaces the grid with that subject's five
        // books, Algebra Workbook first.
        row(chips, 1).findViewById(R.id.store_category_tag_text).performClick();
        waitFor(() -> grid.getAdapter().getItemCount() == 5);
        assertTrue(texts(row(grid, 0)).contains("Algebra Workbook"));

        // A reflow eBook not on the device opens in the reader online, and joins the recent ones.
        row(grid, 0).performClick();
        Intent reader = nextScreen(home);
        assertEquals(ReflowReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("bk-301", reader.getStringExtra("BOOK_ID_EXIST"));
        // The download flag is read with a default of true, so a missing extra fails the check
        // instead of passing on the default.
        assertFalse(reader.getBooleanExtra("BOOK_DOWNLOAD_FLAG", true));
        // The reader intent is opened with the reader test's helper, and its first page must show
        // the book's text even though no file was downloaded.
        assertTrue(FixedFormatReaderActivityTest.page(FixedFormatReaderActivityTest.open(ReflowReaderActivity.class, reader), 0)
                .contains("A variable is a letter that stands for a number."));
        // The recent-book list in AppSettingsStore is updated in the background, so it is polled
        // before the Recent tab is checked.
        waitFor(() -> AppSettingsStore.getInstance(home).getRecentBooks().contains("bk-301"));
        tabs.setCurrentItem(0);
        RecyclerView recent = page(home, "Recent").getView().findViewById(R.id.org_book_gridview);
        // Recent holds exactly one book, the one just opened.
        waitFor(() -> recent.getAdapter().getItemCount() == 1);

        // The search of My eBooks: the matching books, or a message and the way back.
        search(home, "chemistry");
        LibraryFragment2 found = page(home, "All eBooks");
        // The banner quoting the query confirms the grid now shows search results.
        waitFor(() -> texts(found.getView()).contains("showing results for \"chemistry\""));
        RecyclerView results = found.getView().findViewById(R.id.org_book_gridview);
        // Only one book matches chemistry.
        assertEquals(1, results.getAdapter().getItemCount());
        found.getView().findViewById(R.id.clear_search_button).performClick();
        waitFor(() -> !texts(found.getView()).contains("showing results"));
        // Clearing the search brings back the first page: the wait for at least 12 followed by the
        // exact check of 12 rules out the 16 books loaded earlier.
        waitFor(() -> results.getAdapter().getItemCount() >= 12);
        assertEquals(12, results.getAdapter().getItemCount());
        search(home, "astronomy");
        LibraryFragment2 none = page(home, "All eBooks");
        // A query with no match shows a message with a Back to Library way out instead of a grid.
        waitFor(() -> texts(none.getView()).contains("Back to Library"));
    }

    @Test
    public void downloadRegistersTheDeviceWithinTheBookDeviceLimit() throws Exception {
        Backend backend = backend();
        // A fixed device id makes the backend's device record known in advance for the JSON check
        // further down.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("phone-asha-1");
        HomeScreenActivity home = home("asha@example.com", "reader123");
        drawer(home, R.id.nav_my_books);
        LibraryFragment2 all = page(home, "All eBooks");
        RecyclerView grid = all.getView().findViewById(R.id.org_book_gridview);
        waitFor(() -> grid.getAdapter().getItemCount() == 12);

        // A PDF eBook reads only once downloaded; a file left at its place from before is removed first.
        View pdf = row(grid, 1);
        // Row 1 is the PDF Organic Chemistry, and before it is downloaded its read button is
        // hidden.
        assertEquals("Organic Chemistry", ((TextView) pdf.findViewById(R.id.library_book_title)).getText().toString());
        assertEquals(View.GONE, pdf.findViewById(R.id.library_button_read).getVisibility());
        // The stale file sits where the package is saved, under the user's folder in the app's
        // downloads directory, named by book id with .spk; the Download click must delete it.
        File stale = new File(home.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "user-1/bk-302.spk");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());
        pdf.findViewById(R.id.library_button_download).performClick();
        assertFalse(stale.exists());
        // The button reads Downloading at once, before the manager has fetched anything.
        assertEquals("Downloading", ((Button) pdf.findViewById(R.id.library_button_download)).getText().toString());

        // The download manager fetches the package from the server, then tells the app it is done.
        DownloadManager manager = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        // AppSettingsStore keeps the pending download as a JSON string, and its download_id field
        // names the request queued in the shadow DownloadManager.
        long id = Long.parseLong(new JSONObject(AppSettingsStore.getInstance(home).getPendingDownloadId())
                .getString("download_id"));
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        // The shadow manager fetches nothing itself, so the test copies the request's URI into its
        // destination, marks it successful and sends the completion broadcast the app listens for.
        fetch(shadowOf(request).getUri().toString(), new File(shadowOf(request).getDestination().getPath()));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        // The downloaded list changes only after the broadcast has been handled, so it is polled.
        waitFor(() -> AppSettingsStore.getInstance(home).getDownloadedBooksIdList().contains("bk-302"));
        // The backend's record for this user and book now lists the device id set at the start.
        assertTrue(backend.data().getJSONArray("libraryBookDownloads").toString()
                .contains("{\"userId\":\"user-1\",\"bookId\":\"bk-302\",\"deviceId\":[\"phone-asha-1\"]}"));
        View downloaded = row(grid, 1);
        // Once downloaded, the button offers Remove, and Read starts the PDF reader for the same
        // book id.
        assertEquals("Remove", ((Button) downloaded.findViewById(R.id.library_button_download)).getText().toString());
        downloaded.findViewById(R.id.library_button_read).performClick();
        Intent reader = nextScreen(home);
        assertEquals(MainPdfReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("bk-302", reader.getStringExtra("BOOK_ID_EXIST"));

        ((ViewPager) home.findViewById(R.id.organizationLibraryViewPager)).setCurrentItem(1);
        RecyclerView onDevice = page(home, "Downloaded").getView().findViewById(R.id.org_book_gridview);
        // The Downloaded tab shows exactly one book, the one just fetched.
        waitFor(() -> onDevice.getAdapter().getItemCount() == 1);
        ((ViewPager) home.findViewById(R.id.organizationLibraryViewPager)).setCurrentItem(2);

        // World Atlas is already on another device, the most an eBook may be on: not here.
        View atlas = row(grid, 2);
        atlas.findViewById(R.id.library_button_download).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(refused).getMessage().toString().contains("download this book on 1 device only"));
        refused.dismiss();
        atlas.findViewById(R.id.library_button_read).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("You can read the book on one device"));
        // The refused read starts no screen.
        assertEquals(null, nextScreen(home));

        // Removing the eBook frees the device.
        row(grid, 1).findViewById(R.id.library_button_download).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> !AppSettingsStore.getInstance(home).getDownloadedBooksIdList().contains("bk-302"));
        // The record stays but its device list is now empty, which frees the slot.
        assertTrue(backend.data().getJSONArray("libraryBookDownloads").toString()
                .contains("{\"userId\":\"user-1\",\"bookId\":\"bk-302\",\"deviceId\":[]}"));
    }

    /** One tab of My eBooks, once its view is made. */
    private static LibraryFragment2 page(HomeScreenActivity home, String tab) throws Exception {
        final LibraryFragment2[] found = new LibraryFragment2[1];
        // Polls until the home content is a LibraryFragment and one of its children with this
        // tabTitle has a view, since the drawer change and the tab pages complete later.
        waitFor(() -> {
            if (!(content(home) instanceof LibraryFragment)) {
                return false;
            }
            for (androidx.fragment.app.Fragment fragment : content(home).getChildFragmentManager().getFragments()) {
                if (fragment instanceof LibraryFragment2 && tab.equals(((LibraryFragment2) fragment).tabTitle)
                        && fragment.getView() != null) {
                    found[0] = (LibraryFragment2) fragment;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The row at a position, scrolled to. */
    private static View row(RecyclerView list, int position) throws Exception {
        // RecyclerView binds only the rows near its visible range, so the list is scrolled first
        // and the holder is polled until layout creates it.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Searches My eBooks through the action bar's search and its dialog. */
    private static void search(HomeScreenActivity home, String query) throws Exception {
        // The search item opens an AlertDialog holding an edit text, and its positive button
        // submits the query.
        tapMenu(home, R.id.store_search);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(query);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /** What the download manager does: fetches the URL into the file. */
    private static void fetch(String url, File file) throws Exception {
        // Parent folders are made so that opening the destination file does not fail on a missing
        // directory.
        file.getParentFile().mkdirs();
        // The try-with-resources block closes both streams even if the copy throws, and the loop
        // ends when read returns -1 at end of stream.
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        }
    }
}
