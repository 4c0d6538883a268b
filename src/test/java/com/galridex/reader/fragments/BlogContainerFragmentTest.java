/*
 * Exercises the home screen's blog section under Robolectric: the posts, categories and favourites
 * tabs, and the article screen that saves or removes a post. blog signs in to the home screen,
 * opens the blog from the drawer and waits for its three tabs. tab selects a tab and waits until
 * that pager page's list has an adapter and its progress bar is hidden. row lays the list out so
 * its view holders exist, and open taps a row and launches the article screen it started. The
 * helpers are public and static, so other tests can build on them.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.HomeSupport.content;
import static com.galridex.reader.HomeSupport.drawer;
import static com.galridex.reader.HomeSupport.home;
import static com.galridex.reader.HomeSupport.menuItem;
import static com.galridex.reader.HomeSupport.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.BlogsCategoryListActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.NewsDetailActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlogContainerFragmentTest {

    /** Home, drawer "Blog", once the posts are in. */
    public static HomeScreenActivity blog(String email, String password) throws Exception {
        HomeScreenActivity home = home(email, password);
        drawer(home, R.id.nav_news);
        // The tab count reaching 3 marks the blog container as built.
        waitFor(() -> ((TabLayout) home.findViewById(R.id.tabs)).getTabCount() == 3);
        return home;
    }

    /** Selects a tab of the blog screen (0 posts, 1 categories, 2 favourites) and returns its list once loaded. */
    public static RecyclerView tab(HomeScreenActivity home, int position) throws Exception {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(position).select();
        // content returns the fragment the home screen is showing, here the blog container, whose
        // child manager holds the pages.
        Fragment container = content(home);
        // FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>; for
        // position 1 on a pager with id P the tag is android:switcher:P:1.
        String tag = "android:switcher:" + R.id.blogs_view_pager + ":" + position;
        // The page, its view, the list's adapter and the hidden progress bar are checked in that
        // order, so nothing is read from a page that does not exist yet.
        waitFor(() -> {
            Fragment page = container.getChildFragmentManager().findFragmentByTag(tag);
            return page != null && page.getView() != null && ((RecyclerView) page.getView().findViewById(R.id.rss_item_list)).getAdapter() != null
                    && page.getView().findViewById(R.id.rss_progress_bar).getVisibility() == View.GONE;
        });
        // The page is looked up again after the wait because the lambda's local page is not kept.
        return container.getChildFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.rss_item_list);
    }

    public static View row(RecyclerView list, int position) {
        // Measuring at an exact 480 by 4000 and laying out makes the RecyclerView bind enough
        // rows; without a layout, findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // A position that was not laid out has no holder, and reading itemView then fails.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a post of the list and opens the article screen it starts. */
    public static NewsDetailActivity open(Activity from, RecyclerView list, int position) {
        row(list, position).performClick();
        return launch(NewsDetailActivity.class, nextScreen(from));
    }

    @Test
    public void theBlogListsThePublishedPostsAndTheirCategories() throws Exception {
        backend();
        HomeScreenActivity home = blog("asha@example.com", "reader123");
        assertEquals("Blogs", home.getTitle().toString());

        // Newest first; the draft is not served. A post with a cover shows it.
        RecyclerView posts = tab(home, 0);
        // Three posts are listed, so the draft is not among them.
        assertEquals(3, posts.getAdapter().getItemCount());
        assertTrue(texts(row(posts, 0)).startsWith("Algebra exam dates announced\nThe spring algebra exam"));
        assertTrue(texts(row(posts, 1)).startsWith("Five habits of steady learners\n"));
        // The post at row 1 has a cover, so its thumbnail is shown; row 2 has none, so the
        // thumbnail is GONE.
        assertEquals(View.VISIBLE, row(posts, 1).findViewById(R.id.thumbnail).getVisibility());
        assertEquals(View.GONE, row(posts, 2).findViewById(R.id.thumbnail).getVisibility());

        // The categories with their counts; one opens that category's list.
        RecyclerView categories = tab(home, 1);
        // Each category row shows its name with the post count in brackets.
        assertEquals("Exam News (1)", ((TextView) row(categories, 0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Study Tips (2)", ((TextView) row(categories, 1).findViewById(android.R.id.text1)).getText().toString());
        row(categories, 1).performClick();
        Intent category = nextScreen(home);
        assertEquals(BlogsCategoryListActivity.class.getName(), category.getComponent().getClassName());
        // The category screen receives the bare name under "category", without the count.
        assertEquals("Study Tips", category.getStringExtra("category"));
    }

    @Test
    public void aSavedPostIsInTheFavouritesUntilDeleted() throws Exception {
        backend();
        HomeScreenActivity home = blog("asha@example.com", "reader123");
        // Position 1 is the post with a cover, which lets the favourites check below look for its
        // thumbnail.
        NewsDetailActivity article = open(home, tab(home, 0), 1);
        tapMenu(article, R.id.news_download);
        waitFor(() -> "Article saved.".equals(ShadowToast.getTextOfLatestToast()));
        // After saving, the menu swaps the download entry for the delete entry.
        assertTrue(menuItem(article, R.id.news_delete).isVisible());
        assertFalse(menuItem(article, R.id.news_download).isVisible());

        // The favourites tab shows it, with its cover.
        RecyclerView favourites = tab(home, 2);
        assertEquals(1, favourites.getAdapter().getItemCount());
        assertTrue(texts(row(favourites, 0)).startsWith("Five habits of steady learners\n"));
        assertEquals(View.VISIBLE, row(favourites, 0).findViewById(R.id.thumbnail).getVisibility());

        // Opened from there it is saved; deleting it empties the favourites when the tab is shown again.
        NewsDetailActivity saved = open(home, favourites, 0);
        assertTrue(menuItem(saved, R.id.news_delete).isVisible());
        tapMenu(saved, R.id.news_delete);
        waitFor(() -> "Article removed.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(menuItem(saved, R.id.news_download).isVisible());
        // Showing tab 1 and then tab 2 again makes the favourites page reload, which is what
        // empties it after the delete.
        tab(home, 1);
        RecyclerView after = tab(home, 2);
        waitFor(() -> after.getAdapter().getItemCount() == 0);
        // The empty message sits beside the list in its parent, not inside the list.
        assertEquals("Nothing to show here.", ((TextView) ((View) after.getParent()).findViewById(R.id.rss_no_news)).getText().toString());
    }
}
