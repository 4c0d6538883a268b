/*
 * Tests the hashtag feed screen, opened both from the forum's trending tab and from a tag inside a
 * post. The feed fetches pages of 12 as its last post is shown and adds each page in the
 * background, so the test waits on the adapter's static loadingMore flag and the item count before
 * laying the list out. A tapped tag link is checked by which activity its intent resolves to, then
 * that feed is opened and its title and posts are checked.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.CourseSupport.layOut;
import static com.galridex.reader.DiscussionSupport.forum;
import static com.galridex.reader.DiscussionSupport.row;
import static com.galridex.reader.DiscussionSupport.tab;
import static com.galridex.reader.HomeSupport.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.TrendingFeedsAdapter;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.LinkClickMovementMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrendingFeedsActivityTest {

    @Test
    public void aTrendingHashtagOpensItsFeedPageByPage() throws Exception {
        backend();
        HomeScreenActivity home = home("leela.forum@example.com", "Forum123");
        // Tab 2 of the forum is the trending tab, polled until a "#optics" row is shown.
        RecyclerView tags = tab(forum(home), 2, "#optics");
        assertTrue(texts(tags).startsWith("#optics\n"));

        row(tags, "#optics").performClick();
        // The feed is launched from the intent the tapped row started.
        TrendingFeedsActivity screen = launch(TrendingFeedsActivity.class, nextScreen(home));
        assertEquals("#optics", screen.getSupportActionBar().getTitle());
        RecyclerView feed = screen.findViewById(R.id.discussion_vertical_list);

        // Pages of 12 come as the last post is shown, until all 27 posts of the tag Leela may see are there.
        // Each page is added to the shown list in the background, so the list is laid out only between loads.
        View progress = screen.findViewById(R.id.discussion_progress_bar);
        // A hidden progress bar and 12 items mean the first page has arrived.
        waitFor(() -> progress.getVisibility() != View.VISIBLE && feed.getAdapter().getItemCount() == 12);
        // layOut lays out the list so its rows are bound before texts reads them.
        assertTrue(texts(layOut(feed)).startsWith("Priya\n"));
        // Laying out shows the last post, which asks for the next page: 12 + 12 = 24, then 24 + 3
        // = 27.
        waitFor(() -> !TrendingFeedsAdapter.loadingMore && layOut(feed).getAdapter().getItemCount() == 24);
        waitFor(() -> !TrendingFeedsAdapter.loadingMore && layOut(feed).getAdapter().getItemCount() == 27);
        // Position 26 is the last of the 27 posts; scrolling binds it before its text is read.
        feed.scrollToPosition(26);
        assertTrue(texts(layOut(feed)).contains("Optics question 1 #optics"));
    }

    @Test
    public void aHashtagTappedInAFeedPostOpensItsFeed() throws Exception {
        backend();
        HomeScreenActivity home = home("leela.forum@example.com", "Forum123");
        RecyclerView feed = tab(forum(home), 0, "Why does a prism split white light?");
        TextView text = row(feed, "Why does a prism split white light?").findViewById(R.id.txt_question);

        // The row's link handler takes the tapped tag's link (Robolectric's text layout places no glyph where a
        // finger could find it).
        URLSpan link = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0];
        ((LinkClickMovementMethod) text.getMovementMethod()).onLinkClicked(link.getURL());
        Intent tag = nextScreen(home);
        // The intent is checked by how the package manager resolves it, not by its component, so
        // it passes whether it names the class or only matches an intent filter.
        assertEquals(TrendingFeedsActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(tag, 0).activityInfo.name);
        TrendingFeedsActivity screen = launch(TrendingFeedsActivity.class, tag);
        assertEquals("#optics", screen.getSupportActionBar().getTitle());
        // The tag's posts load after launch, so their text is polled.
        waitFor(() -> texts(layOut(screen.findViewById(R.id.discussion_vertical_list))).contains("Optics question"));
    }
}
