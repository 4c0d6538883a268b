package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ViewFlipper;

import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseGuideActivityTest {

    @Test
    public void guideShowsItsTwoPagesAndClosesAfterTheSecond() throws Exception {
        CourseGuideActivity guide = launch(CourseGuideActivity.class, new Intent());
        ViewFlipper pages = guide.findViewById(R.id.course_guide_flipper);
        assertEquals(2, pages.getChildCount());
        assertEquals("Tap a course item to open it.\nGot it\n", texts(pages.getCurrentView()));

        guide.findViewById(R.id.course_guide_got_it_button_1).performClick();
        assertEquals("Downloaded items can be opened offline.\nGot it\n", texts(pages.getCurrentView()));
        assertFalse(guide.isFinishing());

        guide.findViewById(R.id.course_guide_got_it_button_2).performClick();
        assertTrue(guide.isFinishing());
    }
}
