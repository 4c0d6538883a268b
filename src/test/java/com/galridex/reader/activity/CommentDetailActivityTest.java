/*
 * Checks the comments screen of a discussion post. Comments are added, reported and refused there.
 * The screen is reached either as a notification opens a post, through PostDetailActivity and its
 * answer button, or from the forum feed's comment count. The tests read the backend's post record
 * to see what was stored, including tagged users, reports and a refused comment after the session
 * was ended. The tests also read the static pending fields DiscussionFragment uses to refresh the
 * feed when it is shown again. A comment typed with an @ mention is completed from the dropdown
 * the box shows.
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
import static com.galridex.reader.DiscussionSupport.row;
import static com.galridex.reader.DiscussionSupport.tab;
import static com.galridex.reader.HomeSupport.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.DiscussionFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import app.network.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class CommentDetailActivityTest {

    @Test
    public void aBlankCommentIsRefusedAndCommentsAreAddedTaggingTheUsersEachMentions() throws Exception {
        backend();
        signIn("leela.forum@example.com", "Forum123");
        CommentDetailActivity screen = openComments("post-8");
        // The post's existing comment is shown before anything is added.
        assertTrue(texts(layOut(screen.findViewById(R.id.comment_vertical_list))).contains("On the notice board."));
        MultiAutoCompleteTextView box = screen.findViewById(R.id.add_comment_edit_text);

        // Spaces only count as blank, so pressing add shows the minimum-length toast and sends
        // nothing.
        box.append("   ");
        screen.findViewById(R.id.add_comment_btn).performClick();
        // The expected toast is the app's localized message formatted with a minimum of 1
        // character.
        assertEquals(ApplicationLevel.getInstance().getFormattedLocalizedString(R.string.comments_minimum_character_msg,
                "comments_minimum_character_msg", 1), ShadowToast.getTextOfLatestToast());
        // The post still has only its one original comment.
        assertEquals(1, post("post-8").getJSONArray("comments").length());

        // "@ra" asks for the users named so; one more letter narrows the dropdown to Rahul.
        box.setText("");
        // Letters are appended one at a time, as typing does; the lookup for users starts after
        // "@ra", which is why the test waits for the popup only after the "a".
        box.append("Thanks @r");
        box.append("a");
        waitFor(box::isPopupShowing);
        // One more letter narrows the dropdown so that the pick below can choose Rahul.
        box.append("h");
        pick("Rahul");
        box.append("I will check");
        screen.findViewById(R.id.add_comment_btn).performClick();

        // Adding is asynchronous, so the test waits until the new comment shows in the list before
        // reading the backend.
        waitFor(() -> texts(layOut(screen.findViewById(R.id.comment_vertical_list))).contains("Thanks @Rahul I will check"));
        JSONArray comments = post("post-8").getJSONArray("comments");
        assertEquals(2, comments.length());
        JSONObject added = comments.getJSONObject(1);
        assertEquals("user-31", added.getString("userId"));
        // The stored HTML bolds the mention, and the picked name is followed by a space before the
        // rest of the text.
        assertTrue(added.getString("comment-html-text").contains("Thanks @<b>Rahul </b>I will check"));
        // The mention adds the picked user's id to taggedUsers.
        assertEquals("[\"user-34\"]", added.getJSONArray("taggedUsers").toString());

        // The next comment mentions no one, and tags no one.
        box.append("Found it");
        screen.findViewById(R.id.add_comment_btn).performClick();
        waitFor(() -> texts(layOut(screen.findViewById(R.id.comment_vertical_list))).contains("Found it"));
        // The third comment has no mention, so its tagged list is empty rather than carrying over
        // the previous one.
        assertEquals("[]", post("post-8").getJSONArray("comments").getJSONObject(2).getJSONArray("taggedUsers").toString());
        // The feed shows the post's comments as they are now when it comes back.
        assertEquals("post-8", DiscussionFragment.pendingFeedId);
        // The static pending fields hold this post's id and its three comments for the feed to
        // show when it comes back.
        assertEquals(3, DiscussionFragment.pendingComments.size());
    }

    @Test
    public void aCommentOfAPostOpenedFromTheFeedIsReported() throws Exception {
        backend();
        HomeScreenActivity home = home("leela.forum@example.com", "Forum123");
        // Opens the forum's first tab, the feed, and waits until it shows this post.
        RecyclerView feed = tab(forum(home), 0, "Where is the lab schedule?");
        // Tapping the comment count on the feed row starts the comments screen from the home
        // screen.
        row(feed, "Where is the lab schedule?").findViewById(R.id.txt_comments_count).performClick();
        CommentDetailActivity screen = launch(CommentDetailActivity.class, nextScreen(home));

        row(screen.findViewById(R.id.comment_vertical_list), "On the notice board.").findViewById(R.id.drop_down_icon).performClick();
        // Chooses Report from the comment's menu.
        pick(R.id.report_comment);
        waitFor(() -> "Comment reported.".equals(ShadowToast.getTextOfLatestToast()));
        // The report is stored on the comment with the signed-in user's id.
        assertEquals("[\"user-31\"]", post("post-8").getJSONArray("comments").getJSONObject(0).getJSONArray("reportedBy").toString());
    }

    @Test
    public void aCommentAfterTheSessionEndedSendsTheUserToSignIn() throws Exception {
        backend();
        signIn("leela.forum@example.com", "Forum123");
        CommentDetailActivity screen = openComments("post-2");
        // The server ends the session, as when the user signs out of it elsewhere.
        ApiClient.postRequest("users/user-31/logout", new HashMap<>());

        ((TextView) screen.findViewById(R.id.add_comment_edit_text)).append("Does glass do the same?");
        screen.findViewById(R.id.add_comment_btn).performClick();
        // A request refused for an ended session closes the screen and sends the user to sign in.
        waitFor(screen::isFinishing);
        assertEquals(LoginScreenActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
        // The comment text appears nowhere in the post's record, so nothing was saved.
        assertFalse(post("post-2").toString().contains("Does glass"));
    }

    /** Opens a post as a notification does, and its comments from there. */
    private static CommentDetailActivity openComments(String postId) throws Exception {
        // Empty item_type and comment_id extras open the post itself without pointing at a
        // comment.
        PostDetailActivity detail = launch(PostDetailActivity.class, new Intent().putExtra("post_id", postId)
                .putExtra("item_type", "").putExtra("comment_id", ""));
        // The answer button is used only after the question text has loaded, so the comments
        // screen is opened for the loaded post.
        waitFor(() -> ((TextView) detail.findViewById(R.id.txt_question)).length() > 0);
        detail.findViewById(R.id.btn_answer).performClick();
        return launch(CommentDetailActivity.class, nextScreen(detail));
    }
}
