/*
 * Checks the single-list bookmarks screen, which receives its bookmarks in the BOOKMARKS_LIST
 * extra instead of loading them. The test builds BookmarkEntity objects and launches the screen
 * with them. It then deletes one bookmark through the server and checks three things: the list
 * handed back on going back, the page handed back when a row is chosen, and the empty message.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.AnnotationsActivity2Test.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookmarkEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AnnotationsActivityTest {

    /**
     * The course id carries the page to go to, and the notes are the row's title. The fixed
     * created date shows verbatim as the row's second line.
     */
    private static BookmarkEntity bookmark(String id, String page, String text) {
        BookmarkEntity bookmark = new BookmarkEntity();
        bookmark.setId(id);
        bookmark.setCourseId(page);
        bookmark.setNotes(text);
        bookmark.setCreatedDate("1 month(s) ago");
        return bookmark;
    }

    /** The screen as a reader would start it: the book's title and its bookmarks. */
    private static Intent list(ArrayList<BookmarkEntity> bookmarks) {
        return new Intent().putExtra("ITEM_TITLE", "Tales by the River").putExtra("BOOKMARKS_LIST", bookmarks);
    }

    @Test
    public void aBookmarkDeletedOnTheServerLeavesTheListAndAChosenOneIsHandedBack() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        ArrayList<BookmarkEntity> bookmarks = new ArrayList<>();
        bookmarks.add(bookmark("an-7", "tr01", "The Boatman"));
        bookmarks.add(bookmark("an-6", "tr03", "Monsoon"));
        AnnotationsActivity screen = launch(AnnotationsActivity.class, list(bookmarks));
        final RecyclerView rows = screen.findViewById(R.id.store_items_list);
        // A row's text is the title, the created date and the delete button's label, one per line.
        assertEquals("The Boatman\n1 month(s) ago\nDelete\n", texts(row(rows, 0)));

        row(rows, 1).findViewById(R.id.annotation_delete_btn).performClick();
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        // The deleted id must be gone from readerAnnotations, which shows the delete reached the
        // server and not just the adapter.
        assertTrue(Backend.get().data().getJSONArray("readerAnnotations").toString().indexOf("\"an-6\"") < 0);
        screen.onBackPressed();
        assertEquals(1, shadowOf(screen).getResultCode());
        // Going back sets result code 1 and sends the remaining bookmarks in
        // REFRESH_BOOKMARK_LIST: after an-6 is deleted, only an-7 is left.
        ArrayList<?> refreshed = (ArrayList<?>) shadowOf(screen).getResultIntent().getSerializableExtra("REFRESH_BOOKMARK_LIST");
        assertEquals(1, refreshed.size());
        assertEquals("an-7", ((BookmarkEntity) refreshed.get(0)).getId());

        // Chosen: its page goes back to the reader.
        screen = launch(AnnotationsActivity.class, list(bookmarks));
        // Clicking row 0 finishes the screen and hands back that bookmark's course id, tr01, as
        // GO_TO_PAGE.
        row((RecyclerView) screen.findViewById(R.id.store_items_list), 0).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("tr01", shadowOf(screen).getResultIntent().getStringExtra("GO_TO_PAGE"));

        // None: the screen says so.
        screen = launch(AnnotationsActivity.class, list(new ArrayList<BookmarkEntity>()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_data_message).getVisibility());
    }
}
