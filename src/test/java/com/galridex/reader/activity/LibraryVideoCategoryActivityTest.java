/*
 * Walks the video library from the home drawer's My Videos item down the category tree to a video
 * and into its player. Each level is a LibraryVideoCategoryActivity launched with the intent the
 * previous level started. Its pager holds a categories page and a videos page, and the list helper
 * waits for a page's list to have an adapter and laid-out rows before the test reads or clicks
 * them. At the last level the category screen finishes itself and starts the end-level list, whose
 * items each start the player that matches the video's source.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.HomeSupport.drawer;
import static com.galridex.reader.HomeSupport.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.LibraryCategoriesFragment;
import com.galridex.reader.fragments.StoreVideosFragment2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryVideoCategoryActivityTest {

    @Test
    public void categoriesLeadDownToTheVideosWhichOpenInTheirPlayers() throws Exception {
        backend();
        HomeScreenActivity home = home("asha@example.com", "reader123");
        drawer(home, R.id.nav_my_videos);

        // The top level: a category a first-level filter of the user's videos, and all the videos.
        LibraryVideoCategoryActivity top = launch(LibraryVideoCategoryActivity.class, nextScreen(home));
        ViewPager pager = top.findViewById(R.id.store_category_viewpager);
        // The pager gets its adapter only once the level's data has arrived, so its pages can't be
        // searched before then.
        waitFor(() -> pager.getAdapter() != null);
        RecyclerView categories = list(top, LibraryCategoriesFragment.class, R.id.store_categories_list);
        // There are two top-level categories, while the videos page lists all four of the user's
        // videos.
        assertEquals(2, categories.getAdapter().getItemCount());
        assertTrue(texts(categories).contains("Science"));
        assertEquals(4, list(top, StoreVideosFragment2.class, R.id.videos_gridview).getAdapter().getItemCount());

        // Science, then Physics: the last level lists its videos.
        categories.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The clicked category's title is passed to the next level as ITEM_TITLE.
        LibraryVideoCategoryActivity science = launch(LibraryVideoCategoryActivity.class, nextScreen(top));
        assertEquals("Science", science.getIntent().getStringExtra("ITEM_TITLE"));
        ViewPager sciencePager = science.findViewById(R.id.store_category_viewpager);
        waitFor(() -> sciencePager.getAdapter() != null);
        RecyclerView subjects = list(science, LibraryCategoriesFragment.class, R.id.store_categories_list);
        // The regex drops a trailing count in parentheses, such as " (2)", so only the names are
        // compared.
        assertEquals("Physics\nChemistry\n", texts(subjects).replaceAll(" \\(\\d+\\)", ""));
        subjects.findViewHolderForAdapterPosition(0).itemView.performClick();
        LibraryVideoCategoryActivity physics = launch(LibraryVideoCategoryActivity.class, nextScreen(science));
        // Physics has no subcategories, so this level finishes and hands on to the end-level list
        // instead of showing pages.
        waitFor(physics::isFinishing);
        Intent endLevel = nextScreen(physics);
        assertEquals(LibraryEndLevelVideoListActivity.class.getName(), endLevel.getComponent().getClassName());

        LibraryEndLevelVideoListActivity videos = launch(LibraryEndLevelVideoListActivity.class, endLevel);
        RecyclerView grid = videos.findViewById(R.id.videos_gridview);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertTrue(texts(grid).contains("Newton's Laws"));

        // An uploaded video plays in the app's player with the session; a YouTube one in the YouTube player.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent player = nextScreen(videos);
        assertEquals(VideoPlayerActivity2.class.getName(), player.getComponent().getClassName());
        TextView duration = launch(VideoPlayerActivity2.class, player).findViewById(R.id.control_duration);
        // The duration reads 00:12 only after the player has loaded the uploaded video, so this
        // waits for playback to be set up.
        waitFor(() -> duration.getText().toString().equals("00:12"));
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent youtube = nextScreen(videos);
        assertEquals(YouTubePlayerActivity.class.getName(), youtube.getComponent().getClassName());
        // A YouTube item passes its watch URL to the YouTube player rather than playing a file.
        assertEquals("https://www.youtube.com/watch?v=lv-402", youtube.getStringExtra("url_extra"));
    }

    /** The list of one of the screen's pages, once laid out. */
    private static RecyclerView list(LibraryVideoCategoryActivity screen, Class<? extends Fragment> page, int listId)
            throws Exception {
        // A one-element array lets the lambda hand the list out, because a lambda can capture only
        // effectively final locals.
        final RecyclerView[] found = new RecyclerView[1];
        waitFor(() -> {
            // Fragments are scanned on every poll, since pages and their views appear only after
            // the pager gets its adapter.
            for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
                View view = fragment.getView();
                if (page.isInstance(fragment) && view != null) {
                    found[0] = view.findViewById(listId);
                    // The first page of the wanted class that has a view decides the poll. A child
                    // count above zero means rows are laid out, so
                    // findViewHolderForAdapterPosition can find them.
                    return found[0].getAdapter() != null && found[0].getChildCount() > 0;
                }
            }
            // No page of that class with a view yet, so polling goes on.
            return false;
        });
        return found[0];
    }
}
