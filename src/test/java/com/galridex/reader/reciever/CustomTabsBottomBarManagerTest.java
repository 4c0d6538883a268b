/*
 * Checks the receiver behind the prev/next bar shown under a course link item opened in a browser
 * tab. openLink launches the web view screen with the extras the course contents send for a link
 * item, waits for that screen to finish, and returns the VIEW intent it started toward the
 * browser. click() replays the bar's PendingIntent from that intent into a new
 * CustomTabsBottomBarManager, as the browser would on a tap, and returns the screen the receiver
 * started. installBrowser must run before openLink so that a web link has an activity to resolve
 * to.
 */
package com.galridex.reader.reciever;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.EmptyActivity;
import com.galridex.reader.activity.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsBottomBarManagerTest {

    /**
     * Custom Tabs extra keys: the id of the tapped bar view, and the PendingIntent the bar sends.
     */
    private static final String CLICKED_ID = "android.support.customtabs.extra.EXTRA_REMOTEVIEWS_CLICKED_ID";
    private static final String BAR = "android.support.customtabs.extra.EXTRA_REMOTEVIEWS_PENDINGINTENT";

    /**
     * One application instance serves as the receiver's context, the package manager's owner and
     * the record of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aLinkItemOpensInABrowserTabWhosePrevAndNextBarLeadBackToTheCourse() throws Exception {
        Backend backend = backend();
        installBrowser();
        signIn("asha@example.com", "reader123");

        // The link is marked complete, then opens in the browser with the bar under it.
        Intent tab = openLink("link-sources", "Judging a source");
        assertEquals("https://reader.example/s/pages/judging-a-source", tab.getDataString());
        // Opening the link records the item as done for this user. The record is matched as a JSON
        // substring, with time 0.
        assertTrue(backend.data().getJSONArray("browserCourses").toString()
                .contains("{\"userId\":\"user-1\",\"itemId\":\"link-sources\",\"time\":0}"));
        PendingIntent bar = tab.getParcelableExtra(BAR);

        // Prev: the course's contents, at the item before this one.
        Intent prev = click(bar, R.id.prev_item_label);
        assertEquals(CourseTocActivity2.class.getName(), prev.getComponent().getClassName());
        assertEquals("prev", prev.getStringExtra("ACTION"));
        assertEquals("link-sources", prev.getStringExtra("CURRENT_ITEM_ID"));
        assertEquals("course-links", prev.getStringExtra("COURSE_ID"));

        // Next: the item is done, so the contents open at the next item.
        Intent next = click(bar, R.id.next_item_label);
        assertEquals(EmptyActivity.class.getName(), next.getComponent().getClassName());
        EmptyActivity empty = launch(EmptyActivity.class, next);
        Intent toc = nextScreen(empty);
        assertEquals(CourseTocActivity2.class.getName(), toc.getComponent().getClassName());
        assertEquals("next", toc.getStringExtra("ACTION"));
        assertEquals("course-links", toc.getStringExtra("COURSE_ID"));
        assertEquals("link-sources", toc.getStringExtra("CURRENT_ITEM_ID"));
        assertTrue(empty.isFinishing());

        // The next link's bar speaks of that link, not the first.
        Intent second = openLink("link-citing", "Citing what you read");
        PendingIntent secondBar = second.getParcelableExtra(BAR);
        // The second link's bar must name link-citing. An extra left over from the first bar would
        // give link-sources here.
        assertEquals("link-citing", click(secondBar, R.id.prev_item_label).getStringExtra("CURRENT_ITEM_ID"));
    }

    @Test
    public void aLinkOfACourseTheUserIsNotInDoesNotOpen() throws Exception {
        backend();
        installBrowser();
        // This user is not in course-links, so the link fails with a toast and the screen stays
        // open.
        signIn("ravi@example.com", "books456");

        WebviewActivity screen = launch(WebviewActivity.class, linkIntent("link-sources", "Judging a source"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Drains every screen the activity started and checks that none was a browser VIEW intent.
        for (Intent started = nextScreen(screen); started != null; started = nextScreen(screen)) {
            assertFalse(Intent.ACTION_VIEW.equals(started.getAction()));
        }
    }

    /** What the course contents send for a link item not yet done. */
    private static Intent linkIntent(String itemId, String title) {
        // ITEM_TYPE "link" with IS_COMPLETED false is the case in which the link is marked
        // complete and handed to the browser.
        return new Intent().putExtra("TITLE", title).putExtra("IS_DOWNLOADED", false)
                .putExtra("URL", "https://content-api.example/readerapi//courses/course-links/articles/" + itemId + "/get")
                .putExtra("ITEM_ID", itemId).putExtra("ITEM_TYPE", "link").putExtra("COURSE_ID", "course-links")
                .putExtra("COURSE_TYPE", "normal").putExtra("INDEX", "middle").putExtra("IS_SAMPLE", false)
                .putExtra("ALLOW_DISCUSSION", true).putExtra("IS_COMPLETED", false);
    }

    private static Intent openLink(String itemId, String title) throws Exception {
        WebviewActivity screen = launch(WebviewActivity.class, linkIntent(itemId, title));
        waitFor(screen::isFinishing);
        Intent tab = nextScreen(screen);
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        // The tab must be aimed at the installed browser package, not left for the system to
        // resolve.
        assertEquals("com.android.chrome", tab.getPackage());
        return tab;
    }

    /**
     * A tap on the bar as the browser reports it: the bar's PendingIntent, with the tapped view's id added where
     * the PendingIntent lets it be added, reaches this receiver, which opens a screen.
     */
    private Intent click(PendingIntent bar, int viewId) {
        // The saved intent is copied so that fillIn changes only this delivery, not the
        // PendingIntent's own record.
        Intent delivered = new Intent(shadowOf(bar).getSavedIntent());
        // The clicked view's id is filled in only when the PendingIntent is mutable, as the system
        // does for a real tap. Extras are always merged by fillIn, even with flags 0.
        if (!shadowOf(bar).isImmutable()) {
            delivered.fillIn(new Intent().putExtra(CLICKED_ID, viewId), 0);
        }
        new CustomTabsBottomBarManager().onReceive(app, delivered);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Chrome, as the browser that handles web links. */
    private void installBrowser() {
        ComponentName chrome = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
        // addActivityIfNotPresent leaves an already registered browser as it is.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chrome);
        IntentFilter browsable = new IntentFilter(Intent.ACTION_VIEW);
        browsable.addCategory(Intent.CATEGORY_BROWSABLE);
        browsable.addCategory(Intent.CATEGORY_DEFAULT);
        browsable.addDataScheme("http");
        browsable.addDataScheme("https");
        // The filter matches http and https VIEW intents in the browsable and default categories,
        // which a web link sent for viewing carries.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chrome, browsable);
    }
}
