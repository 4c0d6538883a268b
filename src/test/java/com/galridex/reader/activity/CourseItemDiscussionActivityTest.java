package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.CourseSupport.layOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseItemDiscussionActivityTest {

    @Test
    public void itemDiscussionShowsThePostsOfThatItemOnly() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        // As the file screen's discussion button starts it.
        Intent intent = new Intent().putExtra("ITEM_ID", "it1013").putExtra("ITEM_TITLE", "Formula sheet")
                .putExtra("COURSE_ID", "course101").putExtra("IS_SAMPLE", false);
        CourseItemDiscussionActivity screen = launch(CourseItemDiscussionActivity.class, intent);
        assertEquals("Formula sheet", screen.getSupportActionBar().getTitle().toString());
        RecyclerView posts = screen.findViewById(R.id.discussion_vertical_list);
        waitFor(() -> texts(layOut(posts)).contains("Thanks for the sheet!"));

        String shown = texts(posts);
        assertTrue(shown, shown.contains("Is the quadratic formula on the sheet?"));
        assertFalse(shown, shown.contains("When is the worksheet due?"));
    }
}
