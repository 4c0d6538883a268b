/*
 * Exercises the home screen's discussion forum under Robolectric against the test backend. Each
 * test seeds the backend with backend() and the data helpers, signs a user in, finds the forum
 * fragment and reads its tab lists as joined text. Order is checked by comparing indexOf positions
 * in that text, and absence is checked with contains. The first test changes the shared
 * organisation record and puts it back in a finally block. The last test drives the
 * start-discussion screen, then resumes home and waits for both tabs to show the new post.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.DiscussionSupport.forum;
import static com.galridex.reader.DiscussionSupport.post;
import static com.galridex.reader.DiscussionSupport.row;
import static com.galridex.reader.DiscussionSupport.tab;
import static com.galridex.reader.DiscussionSupport.tapGroup;
import static com.galridex.reader.HomeSupport.grantPermissions;
import static com.galridex.reader.HomeSupport.home;
import static com.galridex.reader.HomeSupport.tapMenu;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.CourseSupport;
import com.galridex.reader.activity.AccountsData;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.StartDiscussionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DiscussionFragmentTest {

    @Test
    public void theForumShowsThePostsOfEachTabAndGroup() throws Exception {
        backend();
        // Groups are the discussion tabs of organisations that are not course platforms.
        AccountsData.organisation().put("type", "ebook-platform");
        // The type is restored in finally, so a failed assertion does not leave ebook-platform in
        // the organisation record for later tests.
        try {
            Fragment forum = forum(home("leela.forum@example.com", "Forum123"));

            // All: the pinned welcome first, the posts of Leela's groups, and her groups with discussions on.
            RecyclerView all = tab(forum, 0, "Maths");
            String shown = texts(all);
            // Order is read from positions in one joined string: the pinned welcome's text must
            // start before the first group post's text.
            assertTrue(shown.indexOf("Welcome to the forum!") < shown.indexOf("Why does a prism split white light?"));
            assertTrue(shown.contains("Physics") && !shown.contains("Chemistry"));

            // A group tab shows that group's posts only.
            tapGroup(all, "Maths");
            // The group's posts arrive after the tap, so the condition is polled until the Maths
            // post appears in the freshly laid-out list.
            waitFor(() -> texts(CourseSupport.layOut(all)).contains("Integration by parts"));
            shown = texts(all);
            assertTrue(shown.contains("Revision notes on #calculus"));
            // Neither the Physics post nor the pinned welcome may remain, which shows that a group
            // tab replaces the All list rather than adding to it.
            assertFalse(shown.contains("prism") || shown.contains("Welcome to the forum!"));

            // Mine: the posts Leela started, then those she commented on and those she was tagged in.
            RecyclerView mine = tab(forum, 1, "Is light a wave or a particle?");
            assertFalse(texts(mine).contains("prism"));
            // Each filter replaces the list's contents: after Commented her own post is gone, and
            // after Tagged the commented prism post is gone.
            tapGroup(mine, "Commented");
            waitFor(() -> texts(CourseSupport.layOut(mine)).contains("Why does a prism split white light?"));
            assertFalse(texts(mine).contains("Is light a wave"));
            tapGroup(mine, "Tagged");
            waitFor(() -> texts(CourseSupport.layOut(mine)).contains("can you share your lens diagrams?"));
            assertFalse(texts(mine).contains("prism"));
        } finally {
            AccountsData.organisation().put("type", "course-platform");
        }
    }

    @Test
    public void aPostWithAnEncodedApostropheShowsItAsWrittenInTheFeed() throws Exception {
        backend();
        // The stored post HTML carries the entity &#39;, and the feed must decode it to a plain
        // apostrophe.
        post("post-8").put("post-html-text", "<p>Where is the lab schedule? I&#39;m lost</p>");
        assertTrue(texts(tab(forum(home("leela.forum@example.com", "Forum123")), 0, "Where is the lab")).contains("I'm lost"));
    }

    @Test
    public void aDiscussionJustStartedShowsInMineOnReturn() throws Exception {
        backend();
        grantPermissions();
        // An ActivityController is used instead of a helper so the test can pause and resume the
        // same home screen around the second screen.
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class,
                nextScreen(signIn("leela.forum@example.com", "Forum123"))).setup();
        Fragment forum = forum(home.get());
        RecyclerView all = tab(forum, 0, "Start a discussion");
        // Both tabs are fetched before leaving home, so the waits after resume poll these same
        // list instances.
        RecyclerView mine = tab(forum, 1, "Is light a wave or a particle?");

        row(all, "Start a discussion").findViewById(R.id.post_question_container).performClick();
        Intent start = nextScreen(home.get());
        // Home is paused while the start screen runs, and the later resume is the step the test
        // relies on for both tabs to load again.
        home.pause();
        StartDiscussionActivity screen = launch(StartDiscussionActivity.class, start);
        ((TextView) screen.findViewById(R.id.add_post_edit_text)).append("Do lenses bend all colours alike?");
        tapMenu(screen, R.id.send_post);
        // The send is done once the start screen finishes itself, so isFinishing is polled.
        waitFor(screen::isFinishing);

        // Back on the forum, Mine loads again with it, as All does.
        home.resume();
        waitFor(() -> texts(CourseSupport.layOut(mine)).contains("Do lenses bend all colours alike?"));
        waitFor(() -> texts(CourseSupport.layOut(all)).contains("Do lenses bend all colours alike?"));
    }
}
