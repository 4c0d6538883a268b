/*
 * Exercises the post detail screen under Robolectric against the backend that backend() sets up
 * for each test. The tests cover deleting an opened post from its owner's menu, turning hashtags
 * in a post body into sphashtag links that open the trending feed, showing an error for a post
 * that has no text, and closing the loading dialog when the activity is rebuilt mid-load. Every
 * test signs in before the screen opens. Results that are not ready when a call returns are polled
 * with waitFor.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.CourseSupport.layOut;
import static com.galridex.reader.DiscussionSupport.forum;
import static com.galridex.reader.DiscussionSupport.pick;
import static com.galridex.reader.DiscussionSupport.post;
import static com.galridex.reader.DiscussionSupport.posts;
import static com.galridex.reader.DiscussionSupport.row;
import static com.galridex.reader.DiscussionSupport.tab;
import static com.galridex.reader.HomeSupport.grantPermissions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PostDetailActivityTest {

    @Test
    public void aPostOpenedFromTheFeedIsDeletedByItsOwnerAndLeavesTheFeed() throws Exception {
        backend();
        grantPermissions();
        // The home screen is built from the intent that signing in started, so it opens the way a
        // signed-in user reaches it.
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class,
                nextScreen(signIn("leela.forum@example.com", "Forum123"))).setup();
        // This takes the feed of the forum's first tab, index 0, once it holds the post that this
        // test later deletes.
        RecyclerView feed = tab(forum(home.get()), 0, "Old question about mirrors");

        // The post's picture opens it; the feed's screen goes to the background.
        row(feed, "Old question about mirrors").findViewById(R.id.feed_image).performClick();
        // Robolectric starts no activity by itself, so the intent the home screen asked for is
        // taken here and launched by hand.
        Intent opened = nextScreen(home.get());
        // Pausing the home screen puts it in the background, so the resume below is what makes the
        // feed reload.
        home.pause();
        PostDetailActivity detail = launch(PostDetailActivity.class, opened);
        // The trailing newline ends a view's text, so the check matches a view holding exactly the
        // owner's name.
        assertTrue(texts(detail.findViewById(R.id.linearLayout)).contains("Leela\n"));

        detail.findViewById(R.id.drop_down_icon).performClick();
        // pick chooses the delete item in the menu that the drop-down icon opened; the screen
        // finishes after the delete, and post("post-7") then finds nothing in the backend.
        pick(R.id.delete_post);
        waitFor(detail::isFinishing);
        assertNull(post("post-7"));

        // Back on the feed, it is loaded again without the post.
        home.resume();
        // A RecyclerView has no rows until it is laid out, hence layOut. Both conditions are
        // needed so that an empty or unloaded feed cannot pass the wait.
        waitFor(() -> !texts(layOut(feed)).contains("Old question about mirrors") && texts(feed).contains("Welcome to the forum!"));
    }

    @Test
    public void aPostOpenedFromANotificationLinksEachHashtagToItsFeed() throws Exception {
        backend();
        signIn("leela.forum@example.com", "Forum123");
        // As a notification about a post opens it.
        PostDetailActivity detail = launch(PostDetailActivity.class, new Intent().putExtra("post_id", "post-3")
                .putExtra("item_type", "").putExtra("comment_id", ""));
        TextView text = detail.findViewById(R.id.txt_question);
        waitFor(() -> text.getText().toString().contains("Revision notes"));
        assertEquals("Revision notes on #calculus and #calc, more #calculus soon", text.getText().toString().trim());

        // Each tag, also one that begins another, is one link to its own feed.
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // There are three links, one per tag and in text order: "#calculus", "#calc", then
        // "#calculus" again. "#calc" gets its own URL even though it is the start of "calculus",
        // so a tag match ends where the tag ends.
        assertEquals(3, links.length);
        assertEquals("sphashtag://com.galridex.reader.activity/calculus/", links[0].getURL());
        assertEquals("sphashtag://com.galridex.reader.activity/calc/", links[1].getURL());
        assertEquals("sphashtag://com.galridex.reader.activity/calculus/", links[2].getURL());

        // A tap opens the hashtag's feed.
        links[1].onClick(text);
        // links[1] is the "#calc" link, so the screen started here belongs to that tag.
        Intent tag = nextScreen(detail);
        // The intent is resolved through the package manager, which checks that the manifest
        // routes the sphashtag URL to TrendingFeedsActivity without naming a component.
        assertEquals(TrendingFeedsActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(tag, 0).activityInfo.name);
        TrendingFeedsActivity feed = launch(TrendingFeedsActivity.class, tag);
        // The title puts back the "#" that the link's path leaves out.
        assertEquals("#calc", feed.getSupportActionBar().getTitle());
        waitFor(() -> texts(layOut(feed.findViewById(R.id.discussion_vertical_list))).contains("Revision notes on #calculus"));
    }

    @Test
    public void aPostWithAnEncodedApostropheAndAColourLinksOnlyItsHashtag() throws Exception {
        backend();
        // post-4 is copied through its JSON text, so changing _id and the body leaves the stored
        // post-4 as it was. The copy's HTML holds an escaped apostrophe and a coloured tag.
        posts().put(new JSONObject(post("post-4").toString()).put("_id", "post-quote")
                .put("post-html-text", "<p>I&#39;m revising <font color=\"#ff0000\">#optics</font></p>"));
        signIn("leela.forum@example.com", "Forum123");
        PostDetailActivity detail = launch(PostDetailActivity.class, new Intent().putExtra("post_id", "post-quote")
                .putExtra("item_type", "").putExtra("comment_id", ""));
        TextView text = detail.findViewById(R.id.txt_question);
        waitFor(() -> text.getText().toString().contains("revising"));
        // The entity is shown as an apostrophe.
        assertEquals("I'm revising #optics", text.getText().toString().trim());
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // One link only: neither the "#39" inside the entity nor the "#ff0000" colour value
        // becomes a hashtag link.
        assertEquals(1, links.length);
        assertEquals("sphashtag://com.galridex.reader.activity/optics/", links[0].getURL());
        // The font colour survives as one ForegroundColorSpan next to the link, so linking keeps
        // the styling already in the text.
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ForegroundColorSpan.class).length);
    }

    @Test
    public void aPostTheServerSendsWithoutItsTextIsReportedAndNotShown() throws Exception {
        backend();
        // Rahul's own post in a group of no one else, so only he sees it.
        posts().put(new JSONObject().put("_id", "post-no-text").put("ownerId", "user-34")
                .put("taggedCircles", new JSONArray().put("circle-rahul")).put("comments", new JSONArray()));
        signIn("rahul.forum@example.com", "Forum321");
        PostDetailActivity detail = launch(PostDetailActivity.class, new Intent().putExtra("post_id", "post-no-text")
                .putExtra("item_type", "").putExtra("comment_id", ""));
        // The stored post has no post-html-text, and the screen answers with its generic error
        // toast.
        waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // The body stays empty; nothing of the broken post is shown.
        assertEquals("", ((TextView) detail.findViewById(R.id.txt_question)).getText().toString());
    }

    @Test
    public void turningTheScreenWhileThePostLoadsClosesTheOldLoadingDialog() throws Exception {
        // The Backend object is kept because its monitor is held in the block below.
        Backend backend = backend();
        signIn("leela.forum@example.com", "Forum123");
        Intent opened = new Intent(RuntimeEnvironment.getApplication(), PostDetailActivity.class)
                .putExtra("post_id", "post-3").putExtra("item_type", "").putExtra("comment_id", "");
        ActivityController<PostDetailActivity> detail;
        Dialog loading;
        // The stand-in answers no one while this holds it, so the load is still running as the screen turns.
        synchronized (backend) {
            // setup runs create, start and resume. The load begins and shows its dialog, but it
            // cannot finish while the monitor is held.
            detail = Robolectric.buildActivity(PostDetailActivity.class, opened).setup();
            loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // recreate destroys the first instance and builds a new one, and the dialog the
            // destroyed instance showed must close with it.
            detail.recreate();
            assertFalse(loading.isShowing());
        }
        // Once the block releases the monitor, the new instance's own load completes and fills the
        // text.
        TextView text = detail.get().findViewById(R.id.txt_question);
        waitFor(() -> text.getText().toString().contains("Revision notes"));
    }
}
