/*
 * Checks the blog category screen. A helper goes Home, Blog, Categories, taps a category row,
 * launches the screen that tap started and waits until its posts have loaded. The test lists a
 * category's posts, opens one to check the URL its article view loads, and then unpublishes the
 * only post of another category in the backend data. It checks that category's screen shows an
 * empty list and its no-news message, and republishes the post in a finally block.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.fragments.BlogContainerFragmentTest.blog;
import static com.galridex.reader.fragments.BlogContainerFragmentTest.open;
import static com.galridex.reader.fragments.BlogContainerFragmentTest.row;
import static com.galridex.reader.fragments.BlogContainerFragmentTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class BlogsCategoryListActivityTest {

    /** Home, Blog, Categories: taps one and opens the screen it starts, once its posts are in. */
    private static BlogsCategoryListActivity category(HomeScreenActivity home, int position) throws Exception {
        // Tab 1 of the blog section is the category list; tapping a row starts the category's
        // screen from the home screen.
        row(tab(home, 1), position).performClick();
        BlogsCategoryListActivity screen = launch(BlogsCategoryListActivity.class, nextScreen(home));
        // The progress bar turns GONE only once the posts have been fetched, so callers can read
        // the list right away.
        waitFor(() -> screen.findViewById(R.id.rss_progress_bar).getVisibility() == View.GONE);
        return screen;
    }

    @Test
    public void aCategoryListsItsPostsAndOneWhosePostsWereTakenDownSaysSo() throws Exception {
        backend();
        HomeScreenActivity home = blog("asha@example.com", "reader123");
        BlogsCategoryListActivity tips = category(home, 1);
        assertEquals("Study Tips", tips.getSupportActionBar().getTitle().toString());
        RecyclerView posts = tips.findViewById(R.id.rss_item_list);
        assertEquals(2, posts.getAdapter().getItemCount());
        assertTrue(texts(row(posts, 0)).startsWith("Five habits of steady learners\n"));
        assertTrue(texts(row(posts, 1)).startsWith("How to read a proof\n"));
        // Opens the second post and checks that the article view loads its page with mobile=true
        // added.
        NewsDetailActivity article = open(tips, posts, 1);
        assertEquals("https://reader.example/blog/how-to-read-a-proof?mobile=true",
                shadowOf((WebView) article.findViewById(R.id.webview)).getLastLoadedUrl());

        // The category's only post is unpublished after the categories were listed.
        JSONObject news = Backend.get().data().getJSONArray("blogs").getJSONObject(1);
        // Guards the index: the change below must hit the post with this id, which is the only
        // post of the category at row 0.
        assertEquals("blog-2", news.getString("_id"));
        // Changes the backend's data directly, after the categories were listed, so the category
        // is still offered but its post is no longer returned.
        news.put("published", false);
        try {
            BlogsCategoryListActivity empty = category(home, 0);
            assertEquals(0, ((RecyclerView) empty.findViewById(R.id.rss_item_list)).getAdapter().getItemCount());
            assertEquals("Nothing to show here.", ((TextView) empty.findViewById(R.id.rss_no_news)).getText().toString());
        } finally {
            // Republishes the post even if an assertion fails, so the shared data is left as it
            // was found.
            news.put("published", true);
        }
    }
}
