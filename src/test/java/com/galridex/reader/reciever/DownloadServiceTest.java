/*
 * Follows an offline course's video from its download icon in the course contents through the
 * download service: the progress broadcasts, the finished notification and the server's device
 * record, and then its removal. A second test checks that an encrypted document stops before any
 * download service start. tapDownloadIcon moves the clock on before each tap, and statusOf reads
 * the item's state from the course109 repository. downloadRequest pops started services until it
 * reaches the download service, playerOf reads what the finished notification opens, and record
 * takes the newest device record.
 */
package com.galridex.reader.reciever;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.CourseSupport.contentsList;
import static com.galridex.reader.CourseSupport.grantStorage;
import static com.galridex.reader.CourseSupport.myCourses;
import static com.galridex.reader.CourseSupport.openCourse;
import static com.galridex.reader.CourseSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.entities.CourseTocParent;
import com.galridex.reader.utility.CourseTocRepository;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Test
    public void videoDownloadsWithProgressAndANotificationToPlayItAndIsRemovedAgain() throws Exception {
        Backend backend = backend();
        grantStorage();
        // The device's id, which every device has (Robolectric's has none): the server counts the devices by it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Chemistry Lab Offline");
        List<Intent> progress = new ArrayList<>();
        // Registered before the tap so that the first, QUEUED, broadcast is captured.
        LocalBroadcastManager.getInstance(toc).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent);
            }
        }, new IntentFilter("PUBLISH_DOWNLOAD_PROGRESS"));

        // The download icon hands the item to the download service, which the system then starts.
        tapDownloadIcon(toc, "Lab safety video");
        Intent[] request = new Intent[1];
        waitFor(() -> (request[0] = downloadRequest()) != null);
        // The tap only asks for the service. The test builds the service from the captured intent
        // and runs onCreate and one start command (flags 0, startId 1) itself.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, request[0])
                .create().startCommand(0, 1);
        waitFor(() -> !progress.isEmpty() && "DOWNLOADED".equals(last(progress).getStringExtra("STATUS")));
        List<String> statuses = new ArrayList<>();
        for (Intent update : progress) {
            statuses.add(update.getStringExtra("STATUS"));
        }
        // The last DOWNLOADING update must come after QUEUED and before PROCESSING, and report
        // 100. Example: statuses [QUEUED, DOWNLOADING, DOWNLOADING, PROCESSING, DOWNLOADED] give
        // index 2, which is before PROCESSING at index 3.
        int downloaded = statuses.lastIndexOf("DOWNLOADING");
        assertEquals("QUEUED", statuses.get(0));
        assertTrue(statuses.toString(), 0 < downloaded && downloaded < statuses.indexOf("PROCESSING"));
        assertEquals(100, progress.get(downloaded).getIntExtra("PROGRESS", 0));
        assertEquals("DOWNLOADED", statusOf("Lab safety video"));

        // Unpacked on the device, registered with the server, and the finished notification opens the player.
        File video = new File(Uri.parse(playerOf(last(progress).getIntExtra("DOWNLOAD_ID", 0)).getDataString()).getPath());
        assertTrue(video.getPath(), video.getPath().endsWith("/user-1/course109/it1091/index.m3u8") && video.exists());
        // The server's record lists the item and one device for the course.
        assertEquals("[\"it1091\"]", record(backend).getJSONArray("items").toString());
        assertEquals("[\"v1-9774d56d682e549c\"]", record(backend).getJSONArray("deviceId").toString());
        // Once the download is finished, the service has stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Removed from the device: the files go and the server lets the device go.
        tapDownloadIcon(toc, "Lab safety video");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> "NONE".equals(statusOf("Lab safety video")));
        assertEquals(ApplicationLevel.getInstance().getLocalizedString(R.string.delete_success_message, "delete_success_message"),
                ShadowToast.getTextOfLatestToast());
        // The whole item folder goes, not just the playlist file.
        assertFalse(video.getParentFile().exists());
        assertEquals(0, record(backend).getJSONArray("deviceId").length());
    }

    @Test
    public void anEncryptedDocumentStopsAtTheKeyGate() throws Exception {
        backend();
        grantStorage();
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Chemistry Lab Offline");
        // The document's package comes encrypted; without the native key its terms can't be read, so the
        // download stops before it starts.
        tapDownloadIcon(toc, "Lab manual");
        // The status goes back to NONE and the generic error toast is shown.
        waitFor(() -> "NONE".equals(statusOf("Lab manual")));
        assertEquals(ApplicationLevel.getInstance().getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                ShadowToast.getTextOfLatestToast());
        // null means no start of the download service was ever asked for.
        assertEquals(null, downloadRequest());
    }

    /** Taps an item's download icon in the course contents, a second after the last tap (the row shows it busy). */
    private static void tapDownloadIcon(CourseTocActivity2 toc, String title) throws Exception {
        // Each call moves the clock 1100 ms ahead, so taps within a test are always more than a
        // second apart.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        row(contentsList(toc), title).findViewById(R.id.download_course_imageview).performClick();
        waitFor(() -> true);
    }

    /** The download state the course contents show for an item. */
    private static String statusOf(String title) {
        // Matches on the exact title and returns the first hit, or null when no item has that
        // title.
        for (CourseTocParent parent : CourseTocRepository.forCourse("course109").getParents()) {
            if (parent.getItem().getTitle().equals(title)) {
                return parent.getItem().getDownloadStatus();
            }
        }
        return null;
    }

    /** The next start of the download service the app asked for (other services aside), or null. */
    private static Intent downloadRequest() {
        Intent started;
        do {
            // getNextStartedService removes each intent it returns, so the other services it skips
            // are gone from the queue. The loop ends with null once the queue is empty.
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class)
                .equals(started.getComponent()));
        return started;
    }

    private static Intent last(List<Intent> intents) {
        // Throws on an empty list, so callers check for at least one intent first.
        return intents.get(intents.size() - 1);
    }

    /** What the finished download's notification opens. */
    private static Intent playerOf(int downloadId) {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification returns null when no notification has that id, which would make this
        // line throw.
        Intent intent = shadowOf(shadowOf(notifications).getNotification(downloadId).contentIntent).getSavedIntent();
        assertEquals(VideoPlayerActivity2.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The stand-in's record of asha's devices holding the course. */
    private static JSONObject record(Backend backend) throws Exception {
        JSONArray all = backend.data().getJSONArray("courseDeviceDownloads");
        // The last entry is taken to be the newest record.
        return all.getJSONObject(all.length() - 1);
    }
}
