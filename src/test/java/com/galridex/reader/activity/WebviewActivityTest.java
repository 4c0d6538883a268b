/*
 * Checks how the in-app browser screen behaves in four cases: a page opened from a notification, a
 * tab link handed to an installed browser, an article of a course's contents, and a course
 * activity form. Each test starts the test backend, builds the launch Intent itself or gets it
 * from a tapped contents item, launches the activity and then reads Robolectric's shadows. The
 * shadows show what the WebView loaded, which screen was started next and whether the activity is
 * finishing. Started activities are queued on the application, so that queue is drained before the
 * browser's own next screen is read.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.CourseSupport.fetch;
import static com.galridex.reader.CourseSupport.grantStorage;
import static com.galridex.reader.CourseSupport.myCourses;
import static com.galridex.reader.CourseSupport.openCourse;
import static com.galridex.reader.CourseSupport.openItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;

import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    @Test
    public void aPageOpensInTheAppWithItsTitleAndBackGoesHome() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        // getNextStartedActivity removes one Intent per call and returns null once the queue is
        // empty, so this loop throws away every screen the sign-in started; nextScreen below then
        // sees only what the browser starts.
        while (started(RuntimeEnvironment.getApplication()) != null) {
            // what the sign-in started
        }

        // As a notification's custom page opens it, without the tab flag.
        WebviewActivity browser = launch(WebviewActivity.class, new Intent()
                .putExtra("TITLE", "Exam timetable").putExtra("URL", "https://reader.example/s/pages/timetable?mobile=true"));
        // The title comes from the TITLE extra, and the URL extra is loaded exactly as given,
        // query string included.
        assertEquals("Exam timetable", browser.getSupportActionBar().getTitle().toString());
        assertEquals("https://reader.example/s/pages/timetable?mobile=true",
                shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
        // Without IS_TAB the page stays in the app, and the bottom container is hidden.
        assertEquals(View.GONE, browser.findViewById(R.id.bottom_container).getVisibility());

        // Opened on its own (from a notification), Back goes to the home screen's landing tab.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numActivities = 1;
        task.topActivity = browser.getComponentName();
        shadowOf((ActivityManager) browser.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        browser.onBackPressed();
        Intent home = nextScreen(browser);
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        // The home Intent carries GO_TO_TAB set to "Store", which is the landing tab expected
        // here.
        assertEquals("Store", home.getStringExtra("GO_TO_TAB"));
        // The browser finishes itself after handing over to the home screen.
        assertTrue(browser.isFinishing());
    }

    @Test
    public void aTabLinkOpensInTheBrowserWhereOneIsInstalled() throws Exception {
        backend();
        // A browser activity is registered with a browsable VIEW filter for http and https, so an
        // ACTION_VIEW for an https link can be resolved to it.
        ComponentName chrome = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chrome);
        IntentFilter browsable = new IntentFilter(Intent.ACTION_VIEW);
        browsable.addCategory(Intent.CATEGORY_BROWSABLE);
        browsable.addDataScheme("http");
        browsable.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chrome, browsable);

        WebviewActivity browser = launch(WebviewActivity.class, new Intent().putExtra("TITLE", "Offer")
                .putExtra("URL", "https://partner.example/offer").putExtra("IS_TAB", true));

        // With IS_TAB true the activity does not load the page itself; it starts an ACTION_VIEW
        // for the URL and finishes.
        Intent tab = nextScreen(browser);
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://partner.example/offer", tab.getDataString());
        // The Intent is pinned to the registered browser's package rather than left to a chooser.
        assertEquals("com.android.chrome", tab.getPackage());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void anArticleOfTheContentsShowsItsText() throws Exception {
        backend();
        grantStorage();
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Foundations of Algebra");
        Intent intent = openItem(toc, "Reading: variables");
        // An article's URL points at the API base URL read from the reader.api.url system
        // property.
        assertTrue(intent.getStringExtra("URL").startsWith(System.getProperty("reader.api.url")));
        WebView page = launch(WebviewActivity.class, intent).findViewById(R.id.webview);
        // An article arrives as HTML passed to loadDataWithBaseURL, not as a loaded URL, and it is
        // loaded asynchronously, hence the wait.
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("A variable stands for a number we don't know yet."));
    }

    @Test
    public void aCourseActivityLoadsItsFormFromTheServer() throws Exception {
        backend();
        grantStorage();
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Geography Essentials");
        WebviewActivity activity = launch(WebviewActivity.class, openItem(toc, "Map quiz"));
        // A course activity form is loaded by URL; the test fetches that URL itself to check what
        // the server returns for it.
        String url = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(fetch(url).contains("Name the longest river of Africa."));
    }

    /**
     * Returns and removes the oldest activity Intent the application started, or null when none is
     * left.
     */
    private static Intent started(android.app.Application app) {
        return shadowOf(app).getNextStartedActivity();
    }
}
