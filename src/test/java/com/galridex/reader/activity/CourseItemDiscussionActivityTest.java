/*
 * Checks the discussion screen of a single course item. The first test launches it with the extras
 * the file screen's badge sends and checks that only that item's posts appear. The second reaches
 * it from the file screen and starts a new question from the first row. It posts the question from
 * the compose screen, then resumes the discussion to see the question in its feed. An
 * ActivityController drives the discussion through pause and resume around the compose screen,
 * which is how a real switch of screens would run.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.CourseSupport.grantStorage;
import static com.galridex.reader.CourseSupport.layOut;
import static com.galridex.reader.CourseSupport.myCourses;
import static com.galridex.reader.CourseSupport.openCourse;
import static com.galridex.reader.CourseSupport.openItem;
import static com.galridex.reader.HomeSupport.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CourseItemDiscussionActivityTest {

    @Test
    public void itemDiscussionShowsThePostsOfThatItemOnly() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        // As the file screen's discussion button starts it.
        Intent intent = new Intent().putExtra("ITEM_ID", "it1013").putExtra("ITEM_TITLE", "Formula sheet")
                .putExtra("COURSE_ID", "course101").putExtra("IS_SAMPLE", false);
        // The item title extra becomes the action bar's title.
        CourseItemDiscussionActivity screen = launch(CourseItemDiscussionActivity.class, intent);
        assertEquals("Formula sheet", screen.getSupportActionBar().getTitle().toString());
        RecyclerView posts = screen.findViewById(R.id.discussion_vertical_list);
        // Posts load after launch, so the test waits until a known post of this item is laid out.
        waitFor(() -> texts(layOut(posts)).contains("Thanks for the sheet!"));

        String shown = texts(posts);
        assertTrue(shown, shown.contains("Is the quadratic formula on the sheet?"));
        // A post from another item of the same course must not appear, so the feed is filtered by
        // item id.
        assertFalse(shown, shown.contains("When is the worksheet due?"));
    }

    @Test
    public void aQuestionPostedFromAnItemsDiscussionJoinsItsFeed() throws Exception {
        backend();
        grantStorage();
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Foundations of Algebra");
        CourseFileDownloaderActivity file = launch(CourseFileDownloaderActivity.class, openItem(toc, "Formula sheet"));
        waitFor(() -> badge(file).findViewById(R.id.discussion_count).getVisibility() == View.VISIBLE);
        badge(file).performClick();
        // A controller keeps the discussion alive so that it can be paused and resumed around the
        // compose screen.
        ActivityController<CourseItemDiscussionActivity> discussion = Robolectric.buildActivity(
                CourseItemDiscussionActivity.class, nextScreen(file)).setup();
        RecyclerView posts = discussion.get().findViewById(R.id.discussion_vertical_list);
        waitFor(() -> texts(layOut(posts)).contains("Thanks for the sheet!"));

        // The question area of the first row opens the compose screen.
        layOut(posts).getChildAt(0).findViewById(R.id.post_question_container).performClick();
        // The discussion is paused while the compose screen is in front, as it would be on a
        // device.
        discussion.pause();
        StartDiscussionActivity start = launch(StartDiscussionActivity.class, nextScreen(discussion.get()));
        ((TextView) start.findViewById(R.id.add_post_edit_text)).append("Is the sheet allowed in the exam?");
        // Sending goes through the compose screen's menu action, and the screen finishes once the
        // post is saved.
        tapMenu(start, R.id.send_post);
        waitFor(start::isFinishing);
        // The new question is expected in the feed only once the discussion is resumed.
        discussion.resume();
        waitFor(() -> texts(layOut(posts)).contains("Is the sheet allowed in the exam?"));
    }

    /** The file screen's discussion button, as its action bar shows it now. */
    private static View badge(CourseFileDownloaderActivity file) {
        return ((Toolbar) file.findViewById(R.id.toolbar)).getMenu().findItem(R.id.discussion_action_button).getActionView();
    }
}
