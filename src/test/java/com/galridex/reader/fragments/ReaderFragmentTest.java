/*
 * Tests the list of bookmarked course PDF pages in the second tab of My Bookmarks. pdfBookmarks
 * grants storage and phone permissions, signs in, opens the tab, waits until the ReaderFragment's
 * progress bar is gone and returns its list. bookmarksOf counts a user's records in the backend
 * under both bookmark keys, so the list size can be compared with the server's. The tests cover
 * loading in twelves, deletion from a row's popup menu, and opening a bookmark. A bookmark opens
 * through its course, or straight at the page when its PDF file is on the device. The last test
 * covers the message shown when there are no bookmarks.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.AnnotationsActivity2Test.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.utility.AppSettingsStore;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ReaderFragmentTest {

    /** Home, drawer "My Bookmarks", tab "pdfs": the list of bookmarked course PDF pages. */
    private static RecyclerView pdfBookmarks(String email, String password) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE");
        final HomeScreenActivity home = launch(HomeScreenActivity.class, nextScreen(signIn(email, password)));
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_bookmarks, 0);
        // The content frame becomes BlogsContainerFragment only after the menu action is handled,
        // so it is polled before tab 1 is selected.
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BlogsContainerFragment);
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        final Fragment container = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The list counts as loaded once a ReaderFragment has a view and its progress bar is GONE.
        waitFor(() -> {
            for (Fragment tab : container.getChildFragmentManager().getFragments()) {
                if (tab instanceof ReaderFragment && tab.getView() != null
                        && tab.getView().findViewById(R.id.course_progress_bar).getVisibility() == View.GONE) {
                    return true;
                }
            }
            return false;
        });
        // A second pass returns the list of the first ReaderFragment, which the wait above has
        // shown to exist.
        for (Fragment tab : container.getChildFragmentManager().getFragments()) {
            if (tab instanceof ReaderFragment) {
                return tab.getView().findViewById(R.id.course_items_list);
            }
        }
        return null;
    }

    private static int bookmarksOf(String userId) throws Exception {
        int count = 0;
        // Both keys are counted because the list shows both kinds of bookmark, and optJSONArray
        // yields null for a missing key, which the loop condition then skips.
        for (String key : new String[]{"readerPdfBookmarks", "pdfBookmarks"}) {
            JSONArray all = Backend.get().data().optJSONArray(key);
            for (int i = 0; all != null && i < all.length(); i++) {
                count += all.getJSONObject(i).getString("userId").equals(userId) ? 1 : 0;
            }
        }
        return count;
    }

    /** The position of the row showing this page of this PDF. */
    private static int rowOf(RecyclerView list, String title, int page) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            String text = texts(row(list, i));
            // The title must open the row's text and Page n must end a line, so looking for page 1
            // does not match Page 12.
            if (text.startsWith(title + "\n") && text.contains("Page " + page + "\n")) {
                return i;
            }
        }
        // A missing row fails the test, naming the title and page that were looked for.
        throw new AssertionError("No bookmark of " + title + " page " + page);
    }

    @Test
    public void bookmarkedPdfPagesPageInAndAreDeletedAndOpened() throws Exception {
        backend();
        final RecyclerView list = pdfBookmarks("asha@example.com", "reader123");
        // The first 12, newest first; showing the last row loads the rest.
        assertTrue(texts(row(list, rowOf(list, "Editing notes", 14))).startsWith("Editing notes\nShot 14\n"));
        // Row 11 is the last of the first twelve, and binding it loads the rest until the list
        // matches the backend count.
        row(list, 11);
        waitFor(() -> list.getAdapter().getItemCount() == bookmarksOf("user-1"));
        assertEquals(bookmarksOf("user-1"), list.getAdapter().getItemCount());

        // Deleted from the row's menu.
        int before = list.getAdapter().getItemCount();
        // The row's drop-down icon opens a popup whose list has delete as its first item.
        row(list, rowOf(list, "Editing notes", 14)).findViewById(R.id.drop_down_icon).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) menu.getContentView();
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        waitFor(() -> list.getAdapter().getItemCount() == before - 1);
        assertEquals("Bookmark removed.", ShadowToast.getTextOfLatestToast());
        // The backend count drops by one too, so the delete reached the server.
        assertEquals(before - 1, bookmarksOf("user-1"));

        // A PDF not on the device opens through its course; one on the device opens at the page.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Shot list handout page 13 has no file on the device, so the tap opens its course's table
        // of contents at item pdf-handout.
        row(list, rowOf(list, "Shot list handout", 13)).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent course = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CourseTocActivity2.class.getName(), course.getComponent().getClassName());
        assertEquals("course-media", course.getStringExtra("COURSE_ID"));
        assertEquals("pdf-handout", course.getStringExtra("OPEN_ITEM"));

        // An empty file at user-1/pdf-notes.pdf under base, with base stored as the downloads
        // path, makes Editing notes count as on the device.
        File base = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".Download");
        new File(base, "user-1").mkdirs();
        new File(base, "user-1/pdf-notes.pdf").createNewFile();
        AppSettingsStore.getInstance(RuntimeEnvironment.getApplication()).setDownloadedBooksBasePath(base.getPath(), "");
        row(list, rowOf(list, "Editing notes", 12)).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CoursePdfPlayerActivity.class.getName(), pdf.getComponent().getClassName());
        assertTrue(pdf.getBooleanExtra("FROM_BOOKMARKS", false));
        // GO_TO_PAGE carries the bookmarked page, 12, and PATH is the absolute path of the file
        // created above.
        assertEquals(12, pdf.getIntExtra("GO_TO_PAGE", 0));
        assertEquals(new File(base, "user-1/pdf-notes.pdf").getAbsolutePath(), pdf.getStringExtra("PATH"));
    }

    @Test
    public void aBookmarkDeletedFromTheFirstPageLeavesTheRestToLoad() throws Exception {
        backend();
        final RecyclerView list = pdfBookmarks("asha@example.com", "reader123");
        // Laid out short, so that the first page's last row is not shown before the delete.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // Scrolling before the layout pass makes that pass bind row 5, whose holder the next line
        // needs for the click.
        list.scrollToPosition(5);
        list.layout(0, 0, 480, 400);
        list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.drop_down_icon).performClick();
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        // Removing one of the first twelve leaves 11 rows, so row 10 is now the last row shown,
        // and binding it must still load the remaining bookmarks.
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        row(list, 10);
        waitFor(() -> list.getAdapter().getItemCount() == bookmarksOf("user-1"));
    }

    @Test
    public void aUserWithoutBookmarksIsToldSo() throws Exception {
        backend();
        RecyclerView list = pdfBookmarks("ravi@example.com", "books456");
        assertEquals(0, list.getAdapter().getItemCount());
        // The message sits two levels above the list, and once trimmed it is the tab's entire
        // text.
        View tab = (View) list.getParent().getParent();
        assertEquals("No data found.", texts(tab).trim());
    }
}
