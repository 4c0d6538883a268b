/*
 * Follows a course package from the home screen's My Courses list into MyPackageCoursesActivity.
 * It checks that the package lists only its own courses and that tapping one starts
 * CourseTocActivity2 with its id and title. It then relaunches the package with no active network
 * to see the list kept from the earlier load. CourseSupport helpers do the sign-in, the row
 * lookups and the taps, and each list is read only after loading has finished.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.CourseSupport.courseList;
import static com.galridex.reader.CourseSupport.loading;
import static com.galridex.reader.CourseSupport.myCourses;
import static com.galridex.reader.CourseSupport.row;
import static com.galridex.reader.CourseSupport.tapCourse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyPackageCoursesActivityTest {

    @Test
    public void packageListsItsCoursesOpensOneAndKeepsTheListForOffline() throws Exception {
        backend();
        HomeScreenActivity home = myCourses("asha@example.com", "reader123");
        // tapCourse clicks the row titled Science Bundle and returns the intent that click
        // started.
        Intent opened = tapCourse(home, (RecyclerView) courseList(home).getView().findViewById(R.id.course_items_list), "Science Bundle");
        assertEquals(MyPackageCoursesActivity.class.getName(), opened.getComponent().getClassName());

        MyPackageCoursesActivity bundle = launch(MyPackageCoursesActivity.class, opened);
        RecyclerView list = bundle.findViewById(R.id.course_items_list);
        // The package's courses arrive asynchronously; the wait ends when the list's parent no
        // longer shows loading.
        waitFor(() -> !loading((View) list.getParent()));
        assertEquals("Science Bundle", bundle.getSupportActionBar().getTitle().toString());
        assertEquals(2, list.getAdapter().getItemCount());
        // A course the user holds outside this package is absent, so the list is limited to the
        // package's own courses.
        assertNull(row(list, "Foundations of Algebra"));

        Intent course = tapCourse(bundle, list, "Biology Starter");
        assertEquals(CourseTocActivity2.class.getName(), course.getComponent().getClassName());
        assertEquals("course105", course.getStringExtra("COURSE_ID"));
        assertEquals("Biology Starter", course.getStringExtra("TITLE"));

        // Offline, the package shows the courses it listed last time.
        ConnectivityManager connectivity = (ConnectivityManager) bundle.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network reported, the relaunched activity sees itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A copy of the first intent opens the same package in a new activity.
        MyPackageCoursesActivity offline = launch(MyPackageCoursesActivity.class, new Intent(opened));
        RecyclerView offlineList = offline.findViewById(R.id.course_items_list);
        // The wait also needs a named row, because an empty list can finish loading too.
        waitFor(() -> !loading((View) offlineList.getParent()) && row(offlineList, "Chemistry Starter") != null);
        assertEquals(2, offlineList.getAdapter().getItemCount());
    }
}
