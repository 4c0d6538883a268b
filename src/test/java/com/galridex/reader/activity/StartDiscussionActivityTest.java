/*
 * Drives the new-post screen end to end. It signs in to the home screen and taps the Maths group's
 * row in the forum, which starts the post screen. It then checks three things: an empty post is
 * refused with a toast, the group label changes when a group is picked, and the sent post reaches
 * the backend's post list with its owner, text, tagged circle and hashtag. The organisation type
 * is switched before the run and set back in the finally block.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.DiscussionSupport.forum;
import static com.galridex.reader.DiscussionSupport.pick;
import static com.galridex.reader.DiscussionSupport.posts;
import static com.galridex.reader.DiscussionSupport.row;
import static com.galridex.reader.DiscussionSupport.tab;
import static com.galridex.reader.HomeSupport.home;
import static com.galridex.reader.HomeSupport.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.HashTagState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartDiscussionActivityTest {

    @Test
    public void anEmptyPostIsRefusedAndAPostGoesToTheGroupPickedForIt() throws Exception {
        backend();
        // Groups are the discussion tabs of organisations that are not course platforms.
        AccountsData.organisation().put("type", "ebook-platform");
        try {
            HomeScreenActivity home = home("leela.forum@example.com", "Forum123");
            RecyclerView feed = tab(forum(home), 0, "Maths");
            row(feed, "Maths").findViewById(R.id.post_question_container).performClick();
            StartDiscussionActivity screen = launch(StartDiscussionActivity.class, nextScreen(home));
            TextView group = screen.findViewById(R.id.privacy_level_txt);
            // The label does not follow the row the post was started from; it opens on Physics, so
            // picking Maths later is a visible change.
            assertEquals("Physics", group.getText().toString());
            // Counting posts first lets the later check find the new post at index before,
            // whatever number of posts the backend starts with.
            int before = posts().length();

            // Sending with nothing written must raise the localized please-write-something toast.
            tapMenu(screen, R.id.send_post);
            assertEquals(ApplicationLevel.getInstance().getLocalizedString(R.string.please_write_something,
                    "please_write_something"), ShadowToast.getTextOfLatestToast());

            group.performClick();
            pick("Maths");
            assertEquals("Maths", group.getText().toString());
            ((TextView) screen.findViewById(R.id.add_post_edit_text)).append("Which book explains #limits well?");
            tapMenu(screen, R.id.send_post);
            // Sending completes on its own schedule, so the posts are read only after the screen
            // is finishing.
            waitFor(screen::isFinishing);

            assertEquals(before + 1, posts().length());
            JSONObject sent = posts().getJSONObject(before);
            assertEquals("user-31", sent.getString("ownerId"));
            assertTrue(sent.getString("post-html-text").contains("Which book explains #limits well?"));
            // The picked group is stored by its circle id, not its display name, and the hashtag
            // is taken from the text without its # sign.
            assertEquals("[\"circle-maths\"]", sent.getJSONArray("taggedCircles").toString());
            assertEquals("[\"limits\"]", sent.getJSONArray("hashTags").toString());
            // The feeds and the trending hashtags load again when they are next shown.
            assertTrue(DiscussionFragment.needsRefreshAll && HashTagState.hashTagsChanged);
        } finally {
            // Runs even when an assertion fails, so the type set at the start does not outlast
            // this test.
            AccountsData.organisation().put("type", "course-platform");
        }
    }
}
