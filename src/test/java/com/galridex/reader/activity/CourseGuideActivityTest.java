/*
 * Checks that the course contents show a two-page guide the first time a course is opened, and
 * never again afterwards. The test taps a course in My Courses and opens its contents screen,
 * whose next started intent must be the guide. Each page's Got it button moves forward; the first
 * only flips to the second page, and the second closes the guide. A second launch of the contents
 * then queues no further guide.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.CourseSupport.courseList;
import static com.galridex.reader.CourseSupport.myCourses;
import static com.galridex.reader.CourseSupport.tapCourse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseGuideActivityTest {

    @Test
    public void theFirstCourseOpenedShowsTheGuideOnceAndItClosesAfterItsSecondPage() throws Exception {
        backend();
        HomeScreenActivity home = myCourses("asha@example.com", "reader123");
        // Tapping the course in the list yields the contents intent, which is reused for the
        // second launch below.
        Intent course = tapCourse(home, (RecyclerView) courseList(home).getView().findViewById(R.id.course_items_list),
                "Foundations of Algebra");
        CourseTocActivity2 toc = launch(CourseTocActivity2.class, course);
        // Opening the contents for the first time queues the guide screen.
        Intent shown = nextScreen(toc);
        assertEquals(CourseGuideActivity.class.getName(), shown.getComponent().getClassName());

        CourseGuideActivity guide = launch(CourseGuideActivity.class, shown);
        ViewFlipper pages = guide.findViewById(R.id.course_guide_flipper);
        assertEquals(2, pages.getChildCount());
        // texts joins the text of every view on the page, each followed by a newline, so the
        // button label appears too.
        assertEquals("Tap a course item to open it.\nGot it\n", texts(pages.getCurrentView()));

        guide.findViewById(R.id.course_guide_got_it_button_1).performClick();
        assertEquals("Downloaded items can be opened offline.\nGot it\n", texts(pages.getCurrentView()));
        // The first Got it only flips to the second page and leaves the guide open.
        assertFalse(guide.isFinishing());

        guide.findViewById(R.id.course_guide_got_it_button_2).performClick();
        assertTrue(guide.isFinishing());

        launch(CourseTocActivity2.class, course);
        // After the guide has been closed, opening the contents again queues nothing on the first
        // contents screen.
        assertNull(nextScreen(toc));
    }
}
