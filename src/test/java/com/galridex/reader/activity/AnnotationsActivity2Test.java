/*
 * Drives the two-tab bookmarks and highlights screen under Robolectric against Backend's data. A
 * signed-in user opens the screen from the reader's menu or from a hand-built intent. The tests
 * wait for each tab to finish loading, then click rows and delete buttons. They check the lists on
 * screen, the readerAnnotations records in Backend, and the result intent that goes back to the
 * reader.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.FixedFormatReaderActivityTest.book;
import static com.galridex.reader.activity.FixedFormatReaderActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.ReaderBookView;
import com.galridex.reader.fragments.AnnotationsFragment;
import com.galridex.reader.fragments.AnnotationsFragment2;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AnnotationsActivity2Test {

    /** Opens the bookmarks and highlights from the reader's menu, as the reader starts them. */
    private static ShadowActivity.IntentForResult openFromMenu(FixedFormatReaderActivity reader) {
        // Clicking the menu item makes the reader start the screen for a result. Robolectric
        // records that request rather than running it, so the next line fetches it for launch, and
        // later for receiveResult.
        shadowOf(reader).clickMenuItem(R.id.reader_bookmarks);
        return shadowOf(reader).getNextStartedActivityForResult();
    }

    /**
     * The load counts as finished once the tab's fragment has a view and its progress bar is GONE.
     * Reading the list earlier would see an empty adapter.
     */
    private static <T extends Fragment> RecyclerView list(AnnotationsActivity2 screen, final Class<T> tab) throws Exception {
        waitFor(() -> tab(screen, tab) != null
                && tab(screen, tab).getView().findViewById(R.id.annotation_progress_bar).getVisibility() == View.GONE);
        return tab(screen, tab).getView().findViewById(R.id.annotations_recycler_view);
    }

    /**
     * Returns the first fragment of the class that already has a view, or null. list polls this
     * because the tabs appear only after setup.
     */
    private static Fragment tab(AnnotationsActivity2 screen, Class<?> tab) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment) && fragment.getView() != null) {
                return fragment;
            }
        }
        return null;
    }

    /** The row's view, laid out. */
    public static View row(RecyclerView list, int position) {
        // Lays the list out at 480 by 2400 so that RecyclerView binds the rows that fit.
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so a
        // longer list would fail on the next line. AnnotationsActivityTest reuses this helper.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2400);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Checks a delete against Backend's readerAnnotations array rather than against the list only.
     */
    private static boolean kept(String id) throws Exception {
        JSONArray all = Backend.get().data().getJSONArray("readerAnnotations");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("_id").equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bookmarksAndHighlightsAreListedDeletedAndLeadBackToTheirPage() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        // Book rbk-401 holds this user's two bookmarks and two highlights that are asserted below.
        FixedFormatReaderActivity reader = open(FixedFormatReaderActivity.class,
                book("rbk-401", "Atlas of Rivers", "atlas-of-rivers", false, false));
        ShadowActivity.IntentForResult request = openFromMenu(reader);
        AnnotationsActivity2 screen = launch(AnnotationsActivity2.class, request.intent);
        assertEquals("Atlas of Rivers", screen.getSupportActionBar().getTitle());

        // Bookmarks, newest first; one deleted.
        final RecyclerView bookmarks = list(screen, AnnotationsFragment.class);
        assertEquals(2, bookmarks.getAdapter().getItemCount());
        assertTrue(texts(row(bookmarks, 0)).startsWith("The delta\n"));
        assertTrue(texts(row(bookmarks, 1)).startsWith("Tributaries\n"));
        row(bookmarks, 1).findViewById(R.id.annotation_delete_btn).performClick();
        // The delete answers asynchronously, so the test waits for the adapter to shrink before it
        // checks the toast and the data.
        waitFor(() -> bookmarks.getAdapter().getItemCount() == 1);
        assertEquals("Bookmark removed.", ShadowToast.getTextOfLatestToast());
        // Deleting row 1, Tributaries, removes an-1 and keeps an-2.
        assertTrue(!kept("an-1") && kept("an-2"));

        // Highlights and notes: a note shows its own text.
        final RecyclerView highlights = list(screen, AnnotationsFragment2.class);
        assertEquals(2, highlights.getAdapter().getItemCount());
        assertTrue(texts(row(highlights, 0)).startsWith("Compare with the 1950 map\n"));
        assertTrue(texts(row(highlights, 1)).startsWith("rises in the Gangotri glacier\n"));
        // Two deleted one right after the other: both leave the list.
        View second = row(highlights, 0).findViewById(R.id.annotation_delete_btn);
        row(highlights, 1).findViewById(R.id.annotation_delete_btn).performClick();
        second.performClick();
        waitFor(() -> highlights.getAdapter().getItemCount() == 0);
        assertTrue(!kept("an-3") && !kept("an-4"));

        // Back hands the deletions to the reader.
        screen.onBackPressed();
        // Going back sets result code 1. The deleted bookmark id is sent alone, and the two
        // deleted annotation ids are sent joined by a comma.
        assertEquals(1, shadowOf(screen).getResultCode());
        assertEquals("an-1", shadowOf(screen).getResultIntent().getStringExtra("DELETED_BOOKMARK_LIST"));
        assertEquals(2, shadowOf(screen).getResultIntent().getStringExtra("DELETED_ANNOTATION_LIST").split(",").length);

        // A bookmark chosen opens its page in the reader.
        request = openFromMenu(reader);
        screen = launch(AnnotationsActivity2.class, request.intent);
        // A fresh screen lists only The delta, because an-1 was deleted. Clicking it finishes the
        // screen with page ar04 and its segments.
        row(list(screen, AnnotationsFragment.class), 0).performClick();
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("ar04", result.getStringExtra("GO_TO_PAGE"));
        assertEquals("[{\"start\":0,\"end\":12}]", result.getStringExtra("SEGMENTS"));
        // Handing the result to the reader turns its book view to item 3.
        shadowOf(reader).receiveResult(request.intent, shadowOf(screen).getResultCode(), result);
        assertEquals(3, ((ReaderBookView) reader.findViewById(R.id.reader_book_view)).getCurrentItem());
    }

    @Test
    public void leavingBeforeAHighlightsDeleteIsAnsweredDeletesItAndClosesCleanly() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        // ITEM_TITLE and BOOK_ID_EXIST are the extras the screen needs to load rbk-301's
        // annotations itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnnotationsActivity2.class)
                .putExtra("ITEM_TITLE", "Waves and Sound").putExtra("BOOK_ID_EXIST", "rbk-301");
        ActivityController<AnnotationsActivity2> controller = Robolectric.buildActivity(AnnotationsActivity2.class, intent).setup();
        RecyclerView highlights = list(controller.get(), AnnotationsFragment2.class);
        // The stand-in answers only once the user has gone back and the screen is gone.
        synchronized (Backend.get()) {
            row(highlights, 0).findViewById(R.id.annotation_delete_btn).performClick();
            controller.get().onBackPressed();
            controller.pause().stop().destroy();
        }
        // The test waits until an-8 is gone and no AsyncTask is active. Idling the main looper
        // then runs any posted callback, and the test passes if nothing throws.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> !kept("an-8") && tasks.getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emptyListsAndNoConnectionAreShown() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        // Ravi has one bookmark and no highlights on rbk-401, so the highlights tab shows its
        // no-data message.
        Intent intent = new Intent().putExtra("ITEM_TITLE", "Atlas of Rivers").putExtra("BOOK_ID_EXIST", "rbk-401");
        AnnotationsActivity2 screen = launch(AnnotationsActivity2.class, intent);
        assertEquals(1, list(screen, AnnotationsFragment.class).getAdapter().getItemCount());
        assertEquals(0, list(screen, AnnotationsFragment2.class).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, tab(screen, AnnotationsFragment2.class).getView()
                .findViewById(R.id.no_data_message).getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a new launch loads nothing. Toasts and recorded starts are
        // cleared first, so the checks see only this launch.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ShadowToast.reset();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        screen = launch(AnnotationsActivity2.class, intent);
        assertEquals(0, list(screen, AnnotationsFragment.class).getAdapter().getItemCount());
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        // Being offline starts no other activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
