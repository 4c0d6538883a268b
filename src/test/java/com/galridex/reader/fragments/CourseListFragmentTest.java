/*
 * Checks archiving a course from My Courses end to end under Robolectric: the row leaves the list,
 * and both the backend's enrolment and the local settings store record the archive. A restart
 * while offline then rebuilds My Courses, and unarchiving from the archive screen brings the
 * course back once home resumes. The home activity is driven through an ActivityController so that
 * it can be paused, stopped, destroyed and rebuilt. showMyCourses, tapMenu and tapMenuItem open
 * the list, a row's popup menu and a toolbar entry, and enrolment reads the backend's JSON data to
 * confirm what the server stored.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.CourseSupport.courseList;
import static com.galridex.reader.CourseSupport.layOut;
import static com.galridex.reader.CourseSupport.loading;
import static com.galridex.reader.CourseSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.concurrent.atomic.AtomicBoolean;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.ArchiveCoursesActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.utility.AppSettingsStore;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CourseListFragmentTest {

    @Test
    public void archivedCourseLeavesMyCoursesEvenOfflineAndComesBackWhenUnarchived() throws Exception {
        // The backend is kept so that its stored enrolments can be read after each menu action.
        Backend backend = backend();
        Intent homeIntent = nextScreen(signIn("asha@example.com", "reader123"));
        // setClass aims the sign-in's Intent at HomeScreenActivity, and setup() takes the new
        // activity through create, start and resume.
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class,
                homeIntent.setClass(ApplicationLevel.getInstance(), HomeScreenActivity.class)).setup();
        HomeScreenActivity home = controller.get();
        RecyclerView list = showMyCourses(home);

        // Geography Essentials is the course the checks below look up as course107.
        tapMenu(row(list, "Geography Essentials"), R.id.menu_remove_item);
        waitFor(() -> row(list, "Geography Essentials") == null);
        // The expected toast is looked up the same way the screen looks it up, by resource id with
        // its key name.
        assertEquals(ApplicationLevel.getInstance().getLocalizedString(R.string.archive_course_success_msg, "archive_course_success_msg"),
                ShadowToast.getTextOfLatestToast());
        assertTrue(enrolment(backend, "course107").getBoolean("archived"));
        // The settings store keeps the archived course's id for user-1, the signed-in learner
        // checked in enrolment.
        assertEquals("course107", AppSettingsStore.getInstance(home).getArchivedCourseValue("user-1"));

        // Offline, My Courses comes from the copy kept at the last load, which still holds the course.
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Setting the active network to null makes the device look offline; the saved network is
        // put back below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The whole lifecycle is torn down so the rebuilt activity loads My Courses from scratch.
        controller.pause().stop().destroy();
        // A copy of the same home Intent starts the fresh activity.
        controller = Robolectric.buildActivity(HomeScreenActivity.class, new Intent(homeIntent)).setup();
        home = controller.get();
        RecyclerView offlineList = showMyCourses(home);
        assertNotNull(row(offlineList, "Foundations of Algebra"));
        assertNull(row(offlineList, "Geography Essentials"));
        // The network is restored before the archive screen so that it and the later reload run
        // online.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // The archive lists it; unarchived, it is back in My Courses when the learner returns there.
        controller.pause();
        tapMenuItem(home, R.id.go_to_archive_courses);
        ArchiveCoursesActivity archive = launch(ArchiveCoursesActivity.class, nextScreen(home));
        RecyclerView archived = archive.findViewById(R.id.course_items_list);
        // The loading check reads the list's parent, where the progress view lives.
        waitFor(() -> !loading((View) archived.getParent()) && row(archived, "Geography Essentials") != null);
        assertNotNull(row(archived, "World History"));
        tapMenu(row(archived, "Geography Essentials"), R.id.menu_remove_item);
        waitFor(() -> row(archived, "Geography Essentials") == null);
        assertEquals(ApplicationLevel.getInstance().getLocalizedString(R.string.unarchive_course_success_msg, "unarchive_course_success_msg"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(enrolment(backend, "course107").getBoolean("archived"));
        assertEquals("", AppSettingsStore.getInstance(home).getArchivedCourseValue("user-1"));
        // The reload fills the list in the background; it is laid out once the list is handed back.
        AtomicBoolean reloaded = new AtomicBoolean();
        // The observer goes on the adapter before resume(), so the onChanged raised by the reload
        // is not missed; waiting for it keeps rows from being read before the list is refilled.
        offlineList.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                reloaded.set(true);
            }
        });
        controller.resume();
        waitFor(reloaded::get);
        assertNotNull(row(offlineList, "Geography Essentials"));
    }

    /** Opens My Courses from the drawer and waits for the list. */
    private static RecyclerView showMyCourses(HomeScreenActivity home) throws Exception {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_courses, 0);
        // courseList is checked for null and for a view before loading is read, so the wait
        // survives the fragment not existing yet.
        waitFor(() -> courseList(home) != null && courseList(home).getView() != null && !loading(courseList(home).getView()));
        // layOut lays the list out and returns it, so row lookups find bound holders.
        return layOut((RecyclerView) courseList(home).getView().findViewById(R.id.course_items_list));
    }

    /** Opens a course row's overflow menu and picks an entry. */
    private static void tapMenu(View row, int itemId) throws Exception {
        // The archive icon on the row opens its popup menu.
        row.findViewById(R.id.archive_course_icon).performClick();
        waitFor(() -> true);
        // The shadow application reports the most recent popup window, which is the one just
        // opened.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content is either the ListView itself or a container whose first child is
        // the ListView.
        ListView entries = (ListView) (window.getContentView() instanceof ListView ? window.getContentView()
                : ((ViewGroup) window.getContentView()).getChildAt(0));
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Entries are matched by menu item id, and every matching entry is clicked.
            if (((MenuItem) entries.getAdapter().getItem(i)).getItemId() == itemId) {
                entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
            }
        }
        waitFor(() -> true);
    }

    /** Picks an entry of the home screen's action bar menu. */
    private static void tapMenuItem(HomeScreenActivity home, int itemId) throws Exception {
        // Invalidating the options menu has the toolbar's menu rebuilt so that findItem can find
        // the entry.
        home.invalidateOptionsMenu();
        waitFor(() -> true);
        // onOptionsItemSelected is called directly with the toolbar's item, the same path a tap on
        // it takes.
        home.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(itemId));
    }

    /** asha's enrolment in a course, as the stand-in keeps it. */
    private static JSONObject enrolment(Backend backend, String courseId) throws Exception {
        // Scans the courseEnrolments array for the entry with this user and course, returning null
        // when none matches.
        JSONArray all = backend.data().getJSONArray("courseEnrolments");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("userId").equals("user-1") && all.getJSONObject(i).getString("courseId").equals(courseId)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }
}
