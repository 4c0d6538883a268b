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

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrendingFeedsActivityTest {

    @Test
    public void aTrendingHashtagOpensItsFeedPageByPage() throws Exception {
        backend();
        HomeScreenActivity home = home("leela.forum@example.com", "Forum123");
        RecyclerView tags = tab(forum(home), 2, "#optics");
        assertTrue(texts(tags).startsWith("#optics\n"));

        row(tags, "#optics").performClick();
        TrendingFeedsActivity screen = launch(TrendingFeedsActivity.class, nextScreen(home));
        assertEquals("#optics", screen.getSupportActionBar().getTitle());
        RecyclerView feed = screen.findViewById(R.id.discussion_vertical_list);

        // Pages of 12 come as the last post is shown, until all 27 posts of the tag Leela may see are there.
        waitFor(() -> feed.getAdapter().getItemCount() == 12);
        assertTrue(texts(layOut(feed)).startsWith("Priya\n"));
        waitFor(() -> layOut(feed).getAdapter().getItemCount() == 24);
        waitFor(() -> layOut(feed).getAdapter().getItemCount() == 27);
        feed.scrollToPosition(26);
        assertTrue(texts(layOut(feed)).contains("Optics question 1 #optics"));
    }
}
