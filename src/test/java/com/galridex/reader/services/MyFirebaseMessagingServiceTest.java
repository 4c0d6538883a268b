/*
 * Delivers data messages to the messaging service off the main thread. It checks the list saved in
 * offline storage, the unread count, the system notifications shown, and the screen that a tap
 * opens through the click receiver. A second test records the analytics event sent when a
 * notification is dismissed through the cancel receiver. It also checks that taps the app can't
 * route, with nobody signed in or an unknown category, open the splash screen. deliver turns
 * key/value pairs into a RemoteMessage, find picks a notification by title, and tap replays its
 * content intent.
 */
package com.galridex.reader.services;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.NotificationActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.reciever.OnNotificationCancelReceiver;
import com.galridex.reader.reciever.OnNotificationClickedReceiver;
import com.galridex.reader.utility.AppSettingsStore;
import com.google.firebase.messaging.RemoteMessage;
import com.segment.analytics.Analytics;
import com.segment.analytics.integrations.BasePayload;
import com.segment.analytics.integrations.TrackPayload;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.storage.OfflineStore;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pushIsSavedShownListedAndItsTapOpensItsCategoryScreen() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        // One service instance receives every message in the test.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        deliver(service, "title", "New lesson", "message", "Lesson 3 of Media Basics is up", "category", "COURSE_PLAYER",
                "link", "https://reader.example/s/courses/course-media/take", "courseId", "course-media");
        // A later message without a course is not given the earlier one's.
        deliver(service, "title", "Notices", "message", "See what is new", "category", "NOTIFICATION");

        JSONArray saved = new JSONArray(OfflineStore.readData("notifications", app));
        // Messages are saved in the order they arrive, so index 0 is the lesson.
        assertEquals(2, saved.length());
        assertEquals("course-media", saved.getJSONObject(0).getString("courseId"));
        assertFalse(saved.getJSONObject(1).has("courseId"));
        // One unread notification is counted for each message received.
        assertEquals(2, AppSettingsStore.getInstance(app).getNotificationCount());

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(2, shown.size());
        Notification lesson = find(shown, "New lesson");
        assertEquals("Lesson 3 of Media Basics is up", lesson.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A tap opens the course the link names; the other message opens the notification list.
        Intent opened = tap(lesson);
        assertEquals(CourseTocActivity2.class.getName(), opened.getComponent().getClassName());
        assertEquals("course-media", opened.getStringExtra("COURSE_ID"));
        // NEW_TASK is set because a receiver starts this screen with a non-activity context.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent list = tap(find(shown, "Notices"));
        assertEquals(NotificationActivity.class.getName(), list.getComponent().getClassName());

        NotificationActivity screen = launch(NotificationActivity.class, list);
        RecyclerView rows = screen.findViewById(R.id.notification_recycler_view);
        // The list shows both messages with the newest, Notices, first, and opening it resets the
        // unread count to 0.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertTrue(texts(rows.getChildAt(0)).contains("Notices"));
        assertEquals(0, AppSettingsStore.getInstance(app).getNotificationCount());
        // A row of the list routes by its category too.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // the screens started before
        }
        // Row 1 is the older lesson message, so its click opens course-media's contents.
        rows.getChildAt(1).performClick();
        Intent fromList = shadowOf(screen).getNextStartedActivity();
        assertEquals(CourseTocActivity2.class.getName(), fromList.getComponent().getClassName());
        assertEquals("course-media", fromList.getStringExtra("COURSE_ID"));
    }

    @Test
    public void dismissalIsTrackedAndTapsWithoutATargetOpenTheStart() throws Exception {
        backend();
        final List<TrackPayload> tracked = new CopyOnWriteArrayList<>();
        // Analytics keeps a static singleton, and setSingletonInstance accepts an instance only
        // while none is set. It is therefore cleared by reflection first.
        Field singleton = Analytics.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // Building the analytics client requires the INTERNET permission.
        shadowOf(app).grantPermissions("android.permission.INTERNET");
        // Source middleware sees every payload before it goes out. Track payloads are collected in
        // a thread-safe list because the middleware may run off the test thread.
        Analytics.setSingletonInstance(new Analytics.Builder(app, "test-write-key").useSourceMiddleware(chain -> {
            BasePayload payload = chain.payload();
            if (payload instanceof TrackPayload) {
                tracked.add((TrackPayload) payload);
            }
        }).build());
        ApplicationLevel.getInstance().setAnalyticsEnabled(true);
        try {
            MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
            deliver(service, "title", "Wallet credited", "message", "50 credits added", "category", "WALLET");
            Notification wallet = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications().get(0);

            // Dismissing a notification delivers its deleteIntent, which targets the cancel
            // receiver.
            Intent dismissed = shadowOf(wallet.deleteIntent).getSavedIntent();
            assertEquals(OnNotificationCancelReceiver.class.getName(), dismissed.getComponent().getClassName());
            new OnNotificationCancelReceiver().onReceive(app, dismissed);
            // The tracked event arrives asynchronously; its title property comes from the
            // dismissed notification.
            waitFor(() -> !tracked.isEmpty());
            assertEquals("notification_deleted", tracked.get(0).event());
            assertEquals("Wallet credited", tracked.get(0).properties().getString("notification_title"));

            // No one is signed in: the wallet can't open, nor can an unknown category; the app starts instead.
            Intent opened = tap(wallet);
            assertEquals(SplashScreenActivity.class.getName(), opened.getComponent().getClassName());
            deliver(service, "title", "Hello", "category", "SOMETHING_NEW");
            Intent unknown = tap(find(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications(), "Hello"));
            assertEquals(SplashScreenActivity.class.getName(), unknown.getComponent().getClassName());
            assertFalse(WalletTransactionsActivity.class.getName().equals(opened.getComponent().getClassName()));
        } finally {
            // Clears the singleton again so that later tests don't inherit this recording client.
            singleton.set(null, null);
        }
    }

    /** Hands a data message to the service as the messaging library does: off the main thread. */
    private static void deliver(final MyFirebaseMessagingService service, String... keysAndValues) throws Exception {
        final Map<String, String> data = new HashMap<>();
        // Reads the varargs as key/value pairs; an odd count would throw on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Thread thread = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        thread.start();
        // Waits up to 20 s for the handler thread. If it is still running after that, the test
        // goes on regardless.
        thread.join(20000);
        waitFor(() -> true);
    }

    private static Notification find(List<Notification> notifications, String title) {
        for (Notification notification : notifications) {
            // String.valueOf turns a missing title into "null" instead of throwing.
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return notification;
            }
        }
        // Fails with the missing title named.
        throw new AssertionError("no notification " + title);
    }

    /** Taps a notification: the system hands its content intent to the click receiver, which opens a screen. */
    private Intent tap(Notification notification) throws Exception {
        Intent clicked = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OnNotificationClickedReceiver.class.getName(), clicked.getComponent().getClassName());
        new OnNotificationClickedReceiver().onReceive(app, clicked);
        // Returns the oldest activity start not yet read from the application.
        return shadowOf(app).getNextStartedActivity();
    }
}
