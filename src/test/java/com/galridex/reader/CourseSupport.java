package com.galridex.reader;

import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.CourseGuideActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LibraryVideoCategoryActivity;
import com.galridex.reader.fragments.CourseListFragment;
import com.galridex.reader.fragments.CourseTocFragment;
import com.galridex.reader.fragments.StoreVideosFragment2;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/**
 * What the course job tests share: My Courses as a signed-in learner reaches it from the home screen's drawer, a
 * course opened from it, the rows of their lists, and what the players send and record.
 */
public final class CourseSupport {

    private CourseSupport() {
    }

    /** Signs in from the app's start, opens My Courses from the drawer and waits for its list or empty state. */
    public static HomeScreenActivity myCourses(String email, String password) throws Exception {
        final HomeScreenActivity home = launch(HomeScreenActivity.class, nextScreen(signIn(email, password)));
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_courses, 0);
        waitFor(() -> courseList(home) != null && courseList(home).getView() != null && !loading(courseList(home).getView()));
        return home;
    }

    /** Whether a list screen's own progress bar (a child of its root, not a row's) shows. */
    public static boolean loading(View root) {
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View child = ((ViewGroup) root).getChildAt(i);
            if (child.getId() == R.id.course_progress_bar) {
                return child.getVisibility() == View.VISIBLE;
            }
        }
        return false;
    }

    /** The My Courses fragment the home screen shows, or null. */
    public static CourseListFragment courseList(HomeScreenActivity home) {
        Fragment content = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return content instanceof CourseListFragment ? (CourseListFragment) content : null;
    }

    /** What a learner grants when the course screens ask: storage, and phone state for the device id. */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE");
    }

    /** The row of a list (course list, course contents) that shows the given text, or null. */
    public static View row(RecyclerView list, String text) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text + "\n")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Lays a list out on a screen tall enough for all its rows, and returns it. */
    public static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    /** Taps a course in a list of courses (My Courses, a package's, the archive) and returns the screen it starts. */
    public static Intent tapCourse(Activity screen, RecyclerView list, String title) throws Exception {
        row(list, title).performClick();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextScreen(screen)) != null);
        return next[0];
    }

    /** Opens a course of My Courses: its contents screen, once the contents are shown. */
    public static CourseTocActivity2 openCourse(HomeScreenActivity home, String title) throws Exception {
        Intent intent = tapCourse(home, (RecyclerView) courseList(home).getView().findViewById(R.id.course_items_list), title);
        return contents(intent);
    }

    /** The contents screen started with the given intent (past the course guide it shows once), once its contents are shown. */
    public static CourseTocActivity2 contents(Intent intent) throws Exception {
        final CourseTocActivity2 toc = launch(CourseTocActivity2.class, intent);
        Intent guide = shadowOf(toc).peekNextStartedActivity();
        if (guide != null && CourseGuideActivity.class.getName().equals(guide.getComponent().getClassName())) {
            nextScreen(toc);
        }
        waitFor(() -> toc.isFinishing() || (contentsFragment(toc) != null && contentsList(toc).getAdapter() != null));
        return toc;
    }

    public static CourseTocFragment contentsFragment(CourseTocActivity2 toc) {
        return (CourseTocFragment) toc.getSupportFragmentManager().findFragmentById(R.id.toc_frame);
    }

    public static RecyclerView contentsList(CourseTocActivity2 toc) {
        View view = contentsFragment(toc).getView();
        return view == null ? null : (RecyclerView) view.findViewById(R.id.course_item_list);
    }

    /**
     * Taps the title of an item of the course contents, a second after the last tap (the list and the contents
     * take one tap a second).
     */
    public static void tapItem(CourseTocActivity2 toc, String title) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        row(contentsList(toc), title).findViewById(R.id.title_container).performClick();
        waitFor(() -> true);
    }

    /** Taps an item of the course contents and returns the screen it starts. */
    public static Intent openItem(CourseTocActivity2 toc, String title) throws Exception {
        tapItem(toc, title);
        waitFor(() -> shadowOf(toc).peekNextStartedActivity() != null);
        return nextScreen(toc);
    }

    /** Opens My Videos from the home screen's drawer, taps a video of all the user's videos and returns the player's intent. */
    public static Intent libraryVideo(HomeScreenActivity home, String title) throws Exception {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_videos, 0);
        final LibraryVideoCategoryActivity videos = launch(LibraryVideoCategoryActivity.class, nextScreen(home));
        final RecyclerView[] grid = new RecyclerView[1];
        waitFor(() -> {
            for (Fragment page : videos.getSupportFragmentManager().getFragments()) {
                if (page instanceof StoreVideosFragment2 && page.getView() != null) {
                    grid[0] = page.getView().findViewById(R.id.videos_gridview);
                    return grid[0].getAdapter() != null && grid[0].getChildCount() > 0;
                }
            }
            return false;
        });
        row(grid[0], title).performClick();
        return nextScreen(videos);
    }

    /** The OPEN_COURSE_ITEM broadcasts the players send to the contents screen. */
    public static List<Intent> listenForItemActions() {
        final List<Intent> actions = new ArrayList<>();
        LocalBroadcastManager.getInstance(ApplicationLevel.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent);
            }
        }, new IntentFilter("OPEN_COURSE_ITEM"));
        return actions;
    }

    /** What the players recorded for user-1's item in the stand-in, or null. */
    public static JSONObject playerProgress(Backend backend, String itemId) throws Exception {
        JSONArray all = backend.data().getJSONArray("playerProgress");
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            if (entry.getString("userId").equals("user-1") && entry.getString("itemId").equals(itemId)) {
                return entry;
            }
        }
        return null;
    }

    /** What user-1's report of a course in the stand-in holds for an item, or null. */
    public static JSONObject reportOf(Backend backend, String courseId, String itemId) throws Exception {
        JSONArray all = backend.data().getJSONArray("courseReports");
        for (int i = 0; i < all.length(); i++) {
            JSONObject report = all.getJSONObject(i);
            if (report.getString("userId").equals("user-1") && report.getString("courseId").equals(courseId)) {
                return find(report.getJSONArray("courseItems"), "id", itemId);
            }
        }
        return null;
    }

    /** The page a web view gets from the stand-in for the URL, with the cookies the screen set for its host. */
    public static String fetch(String url) throws Exception {
        URLConnection page = new URL(url).openConnection();
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            page.setRequestProperty("Cookie", cookies);
        }
        try (InputStream in = page.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The item of a stand-in array whose key has the value, or null. */
    public static JSONObject find(JSONArray array, String key, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.getJSONObject(i).optString(key))) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Taps a PDF item of the contents, finishes the system download it asks for (the file fetched from the stand-in to
     * the destination the app chose) and returns the intent that opens the downloaded file.
     */
    public static Intent downloadAndOpen(CourseTocActivity2 toc, String title) throws Exception {
        tapItem(toc, title);
        DownloadManager downloads = (DownloadManager) toc.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor(() -> shadowOf(downloads).getRequestCount() > 0);
        long id = 0;
        while (shadowOf(downloads).getRequest(id) == null) {
            id++;
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        File pdf = new File(request.getDestination().getPath());
        pdf.getParentFile().mkdirs();
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                receiver.broadcastReceiver.onReceive(receiver.context, done);
            }
        }
        waitFor(() -> shadowOf(toc).peekNextStartedActivity() != null);
        Intent player = nextScreen(toc);
        assertEquals(pdf.getPath(), player.getStringExtra("PATH"));
        return player;
    }
}
