/*
 * Exercises the course media player against the test backend. Items are opened from the contents
 * screen, or built by courseIntent with the same extras a course item launch carries. The tests
 * then drive the control bar, the bottom sheets and the activity lifecycle. Seeks go through the
 * seek bar's own listener, and sheets are looked up by fragment tag after the main looper is
 * idled. Reporting happens on leaving, so tests pause and stop an ActivityController. They then
 * poll the backend data and the shared AppSettingsStore course report for watch time, position,
 * completion or a viewing session.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.CourseSupport.listenForItemActions;
import static com.galridex.reader.CourseSupport.find;
import static com.galridex.reader.CourseSupport.grantStorage;
import static com.galridex.reader.CourseSupport.libraryVideo;
import static com.galridex.reader.CourseSupport.myCourses;
import static com.galridex.reader.CourseSupport.openCourse;
import static com.galridex.reader.CourseSupport.openItem;
import static com.galridex.reader.CourseSupport.reportOf;
import static com.galridex.reader.HomeSupport.home;
import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.LiveClassPlayerView;
import com.galridex.reader.utility.AppSettingsStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivity2Test {

    /**
     * Action set on every intent courseIntent builds.
     */
    private static final String VIEW = "com.google.android.exoplayer.demo.action.VIEW";

    @Test
    public void courseVideoResumesTakesSpeedAndCaptionsAndReportsPositionAndCompletion() throws Exception {
        final Backend backend = backend();
        grantStorage();
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Foundations of Algebra");
        List<Intent> itemActions = listenForItemActions();
        // The contents screen keeps the course's report, which the player writes the position into.
        final AppSettingsStore store = AppSettingsStore.getInstance(ApplicationLevel.getInstance());
        // Built through a controller rather than launch so the same activity can later be paused,
        // stopped, restarted and resumed.
        ActivityController<VideoPlayerActivity2> controller = Robolectric.buildActivity(VideoPlayerActivity2.class,
                openItem(toc, "Welcome video")).setup();
        final VideoPlayerActivity2 screen = controller.get();
        final LiveClassPlayerView playerView = screen.findViewById(R.id.player_view);
        final TextView duration = screen.findViewById(R.id.control_duration);

        // Plays the stand-in's 95 s stream from the saved position; a seek moves it.
        waitFor(() -> duration.getText().toString().equals("01:35"));
        // Playback starts by itself at or past 40 s, the position held in the report, not at zero.
        assertTrue(playerView.getPlayer().getPlayWhenReady());
        assertTrue(playerView.getPlayer().getContentPosition() >= 40000);
        seek(screen, 30000);
        // The seek counts as applied if it lands within one second of 30 s.
        assertTrue(Math.abs(playerView.getPlayer().getContentPosition() - 30000) < 1000);

        screen.findViewById(R.id.speed_button).performClick();
        // Idling the main looper lets the sheet's fragment transaction commit so findFragmentByTag
        // can see it.
        shadowOf(Looper.getMainLooper()).idle();
        sheet(screen, "VideoSpeedBottomSheet").findViewById(R.id.speed3).performClick();
        // speed3 is the option the button then shows as 1.5x.
        assertEquals("1.5x", ((TextView) screen.findViewById(R.id.speed_button)).getText().toString());

        screen.findViewById(R.id.captions_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView captions = sheet(screen, "CaptionsBottomSheet").findViewById(R.id.captions_list);
        assertEquals(2, captions.getAdapter().getItemCount());
        // A RecyclerView creates no child views until it is measured and laid out, so getChildAt
        // would return null without these two calls.
        captions.measure(0, 0);
        captions.layout(0, 0, 400, 600);
        // Chooses the second caption track. The sheet is then opened again so its rows are rebuilt
        // from the current selection.
        captions.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.captions_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        captions = sheet(screen, "CaptionsBottomSheet").findViewById(R.id.captions_list);
        captions.measure(0, 0);
        captions.layout(0, 0, 400, 600);
        // Only the chosen track shows its check; the other keeps its space as INVISIBLE.
        assertEquals(View.VISIBLE, captions.getChildAt(1).findViewById(R.id.checked_icon).getVisibility());
        assertEquals(View.INVISIBLE, captions.getChildAt(0).findViewById(R.id.checked_icon).getVisibility());
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CaptionsBottomSheet")).dismiss();

        // A second of playing, then away: the time goes to the server, the position to the report.
        Thread.sleep(1100);
        // Pausing first fixes the position that is later compared with the saved report.
        screen.findViewById(R.id.control_play_pause).performClick();
        assertFalse(playerView.getPlayer().getPlayWhenReady());
        final long pausedAt = playerView.getPlayer().getContentPosition();
        // Pause then stop is the point at which the player sends watch time to the server and
        // writes the position into the report.
        controller.pause().stop();
        waitFor(() -> reportOf(backend, "course101", "it1012").getLong("totalTime") >= 41);
        // seekTime is in whole seconds, with integer division truncating: a pausedAt of 31750 ms
        // must show as 31750 / 1000 = 31.
        waitFor(() -> find(store.getCourseReport("course101").getJSONArray("courseItems"), "id", "it1012")
                .getLong("seekTime") == pausedAt / 1000);

        // Back again it goes on from there, and Complete and continue reports the completion.
        controller.restart().resume();
        // Across restart the player may be rebuilt, so the wait also needs it to exist before the
        // duration is read.
        waitFor(() -> playerView.getPlayer() != null && duration.getText().toString().equals("01:35"));
        // It resumes from the paused point, never earlier.
        assertTrue(playerView.getPlayer().getContentPosition() >= pausedAt);
        // For an item not yet completed, the next label reads Complete and continue.
        TextView next = nextPrevSheet(screen).findViewById(R.id.next_item_label);
        assertEquals("Complete and continue", next.getText().toString());
        next.performClick();
        waitFor(screen::isFinishing);
        assertTrue(reportOf(backend, "course101", "it1012").getBoolean("completed"));
        // The listener registered before the player opened records what was sent back: a next
        // action with ENABLE_NEXT_ITEM set.
        assertEquals("next", itemActions.get(0).getStringExtra("ACTION"));
        assertTrue(itemActions.get(0).getBooleanExtra("ENABLE_NEXT_ITEM", false));
    }

    @Test
    public void anUploadedVideoOfTheContentsPlaysFromTheServer() throws Exception {
        backend();
        grantStorage();
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Foundations of Algebra");
        // launch is enough here because no lifecycle step follows; only the duration and the start
        // position are checked.
        VideoPlayerActivity2 screen = launch(VideoPlayerActivity2.class, openItem(toc, "Welcome video"));
        TextView duration = screen.findViewById(R.id.control_duration);
        waitFor(() -> duration.getText().toString().equals("01:35"));
        // The uploaded stream starts from the reported position on an ordinary launch too.
        assertTrue(((LiveClassPlayerView) screen.findViewById(R.id.player_view)).getPlayer().getContentPosition() >= 40000);
    }

    @Test
    public void audioLeftPartWayGoesOnFromThereWhenOpenedAgainFromMyCourses() throws Exception {
        backend();
        grantStorage();
        HomeScreenActivity home = myCourses("asha@example.com", "reader123");
        CourseTocActivity2 toc = openCourse(home, "Foundations of Algebra");
        ActivityController<VideoPlayerActivity2> controller = Robolectric.buildActivity(VideoPlayerActivity2.class,
                openItem(toc, "Algebra podcast")).setup();
        TextView duration = controller.get().findViewById(R.id.control_duration);
        // The podcast item's duration is 10:00, so the test waits for it before seeking.
        waitFor(() -> duration.getText().toString().equals("10:00"));
        // The 22000 ms seek is the position that must come back when the item is opened again.
        seek(controller.get(), 22000);

        // Away from it: the position goes into the course's report, which My Courses sends when a course opens.
        controller.pause().stop();
        AppSettingsStore store = AppSettingsStore.getInstance(ApplicationLevel.getInstance());
        // An entry for the podcast in the course report means the position has been written on
        // leaving.
        waitFor(() -> find(store.getCourseReport("course101").getJSONArray("courseItems"), "id", "it1018") != null);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        // SEEK_TO is in seconds, so the 22000 ms position arrives as 22 when the item is reopened
        // from the same home screen.
        assertEquals(22L, openItem(openCourse(home, "Foundations of Algebra"), "Algebra podcast").getLongExtra("SEEK_TO", 0));
    }

    @Test
    public void qualityChoicePlaysTheOtherFileAndAudioShowsTheCover() throws Exception {
        Backend backend = backend();
        signIn("asha@example.com", "reader123");
        // Reads the item's quality map from the backend data; absolute turns each relative path
        // into a full URL.
        JSONObject qualities = item(backend, "course-media", "video-sprout").getJSONObject("qualities");
        JSONObject videoFiles = new JSONObject();
        videoFiles.put("360p", absolute(qualities.getString("360p")));
        videoFiles.put("720p", absolute(qualities.getString("720p")));
        Intent intent = courseIntent("course-media", "video-sprout", "Lighting a face", Uri.parse(videoFiles.getString("360p")));
        // VIDEO_FILES carries the whole map as JSON, and KEY names the file now playing, so the
        // player can offer the others.
        intent.putExtra("VIDEO_FILES", videoFiles.toString());
        intent.putExtra("KEY", "360p");
        final VideoPlayerActivity2 screen = launch(VideoPlayerActivity2.class, intent);
        final LiveClassPlayerView playerView = screen.findViewById(R.id.player_view);
        final TextView duration = screen.findViewById(R.id.control_duration);
        waitFor(() -> duration.getText().toString().equals("00:42"));
        seek(screen, 20000);

        View quality = screen.findViewById(R.id.control_quality);
        // The quality control is visible because VIDEO_FILES was supplied.
        assertEquals(View.VISIBLE, quality.getVisibility());
        quality.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = sheet(screen, "QualityBottomSheet").findViewById(R.id.course_items_list);
        list.measure(0, 0);
        list.layout(0, 0, 400, 600);
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Choosing a quality replaces the activity's intent data with the 720p URL rather than
        // opening another screen.
        assertEquals(videoFiles.getString("720p"), screen.getIntent().getData().toString());
        waitFor(() -> duration.getText().toString().equals("00:42"));
        // The position survives the switch: playback is still at or past the 20 s seek.
        assertTrue(playerView.getPlayer().getContentPosition() >= 20000);

        // Audio: the cover stands in for the picture.
        Intent audio = courseIntent("course-media", "audio-interview", "Interview with an editor",
                Uri.parse(absolute(item(backend, "course-media", "audio-interview").getJSONObject("resource")
                        .getString("galridex:link"))));
        // With IS_AUDIO set, the player places exactly one child, the cover, in the overlay frame,
        // as checked below.
        audio.putExtra("IS_AUDIO", true);
        final VideoPlayerActivity2 audioScreen = launch(VideoPlayerActivity2.class, audio);
        final TextView audioDuration = audioScreen.findViewById(R.id.control_duration);
        waitFor(() -> audioDuration.getText().toString().equals("00:18"));
        LiveClassPlayerView audioView = audioScreen.findViewById(R.id.player_view);
        assertEquals(1, audioView.getOverlayFrameLayout().getChildCount());
    }

    @Test
    public void libraryVideoReportsItsWatchTimeToAViewingSession() throws Exception {
        final Backend backend = backend();
        ActivityController<VideoPlayerActivity2> controller = Robolectric.buildActivity(VideoPlayerActivity2.class,
                libraryVideo(home("asha@example.com", "reader123"), "Newton's Laws")).setup();
        // The viewing session appears on the backend once playback starts, keyed by the video id.
        waitFor(() -> session(backend, "lv-401") != null);
        JSONObject session = session(backend, "lv-401");
        assertEquals("Newton's Laws", session.getString("videoTitle"));
        // Library videos show no tabs.
        assertEquals(View.GONE, controller.get().findViewById(R.id.tabs).getVisibility());

        // Leaving after a second of playing reports that second to the session.
        Thread.sleep(1100);
        controller.pause().stop();
        // time is in seconds, so a little over one second of play gives at least 1.
        waitFor(() -> session(backend, "lv-401").getLong("time") >= 1);
    }

    @Test
    public void unavailableForcedAndRefusedItemsStopWhereTheCodeSays() throws Exception {
        Backend backend = backend();
        signIn("asha@example.com", "reader123");

        // Not available now: only the message, and OK leaves without playing.
        Intent blocked = courseIntent("course-media", "video-later", "Colour grading", stream("course-media", "video-later"));
        blocked.putExtra("ERROR_MESSAGE", "This item opens later");
        VideoPlayerActivity2 blockedScreen = launch(VideoPlayerActivity2.class, blocked);
        // With ERROR_MESSAGE set, the newest dialog shows that message, and no player is created.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This item opens later", shadowOf(alert).getMessage().toString());
        assertEquals(null, ((LiveClassPlayerView) blockedScreen.findViewById(R.id.player_view)).getPlayer());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK finishes the screen without playing.
        assertTrue(blockedScreen.isFinishing());

        // Forced completion: no seeking past what was watched, and no moving on before the end.
        Intent forced = courseIntent("course-media", "video-forced", "Safety on set", stream("course-media", "video-forced"));
        forced.putExtra("FORCE_VIDEO_COMPLETION", true);
        final VideoPlayerActivity2 forcedScreen = launch(VideoPlayerActivity2.class, forced);
        final LiveClassPlayerView forcedView = forcedScreen.findViewById(R.id.player_view);
        final TextView duration = forcedScreen.findViewById(R.id.control_duration);
        waitFor(() -> duration.getText().toString().equals("00:36"));
        // A seek past the watched part is pulled back: the position stays under 5 s and a toast
        // gives the reason.
        seek(forcedScreen, 25000);
        assertTrue(forcedView.getPlayer().getContentPosition() < 5000);
        assertEquals("Watch the whole video to complete this item.", ShadowToast.getTextOfLatestToast());
        nextPrevSheet(forcedScreen).findViewById(R.id.next_item_label).performClick();
        // Next is refused before the end: the screen stays open, and the backend holds no progress
        // entry for the item.
        assertFalse(forcedScreen.isFinishing());
        assertEquals(null, progress(backend, "user-1", "course-media", "video-forced"));

        // A course the user is not enrolled in: the server's refusal is shown and the screen stays.
        final VideoPlayerActivity2 refused = launch(VideoPlayerActivity2.class,
                courseIntent("course-editing", "video-cuts", "Match cuts", stream("course-editing", "video-cuts")));
        // The refusal comes from the server, so the test waits for its toast; the screen must
        // still be open afterwards.
        nextPrevSheet(refused).findViewById(R.id.next_item_label).performClick();
        waitFor(() -> "You are not enrolled in Advanced Editing".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());
    }

    private static Intent courseIntent(String courseId, String itemId, String title, Uri uri) {
        // As CourseTocFragment's launchPlayer builds it.
        Intent intent = new Intent(VIEW);
        intent.setData(uri);
        intent.putExtra("FORCE_VIDEO_COMPLETION", false);
        intent.putExtra("IS_DOWNLOADED", false);
        intent.putExtra("IS_COMPLETED", false);
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("COURSE_TYPE", "normal");
        // SEEK_TO has to be a long: it is read back with getLongExtra, which returns the default
        // for an int extra.
        intent.putExtra("SEEK_TO", 0L);
        intent.putExtra("ITEM_TITLE", title);
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("ALLOW_DISCUSSION", true);
        intent.putExtra("ITEM_DESCRIPTION", "");
        intent.putExtra("ALLOW_WATER_MARK", true);
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("VIDEO_DURATION", 0);
        intent.putExtra("IS_ITEM_DOWNLOADED", false);
        intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
        intent.putExtra("IS_AUDIO", false);
        intent.putExtra("IS_LINK", false);
        return intent;
    }

    /** The stream URL CourseTocFragment builds for an uploaded item, on the stand-in's host. */
    private static Uri stream(String courseId, String itemId) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        // Builds the HLS playlist URL with the session's token, user and organisation as query
        // parameters. It is therefore called only after signIn.
        return Uri.parse(absolute("v1/courses/" + courseId + "/videos/" + itemId + "/index.m3u8")
                + "?authToken=" + app.getSessionAuthToken() + "&userId=" + app.getUserId()
                + "&orgId=" + app.getOrganisationId() + "&mobile=mobile");
    }

    private static String absolute(String path) {
        // Plain concatenation with the reader.api.url system property, so callers pass paths
        // without a leading slash, such as "v1/courses/…".
        return System.getProperty("reader.api.url") + path;
    }

    private static JSONObject item(Backend backend, String courseId, String itemId) throws Exception {
        // The course is found by _id in playerCourses, and then the item by _id inside that
        // course's items array.
        JSONObject course = find(backend.data().getJSONArray("playerCourses"), "_id", courseId);
        return find(course.getJSONArray("items"), "_id", itemId);
    }

    private static JSONObject progress(Backend backend, String userId, String courseId, String itemId) throws Exception {
        JSONArray all = backend.data().getJSONArray("playerProgress");
        // Linear scan in which an entry matches only when user, course and item all agree. It
        // returns the first match, or null when nothing was recorded.
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            if (entry.getString("userId").equals(userId) && entry.getString("courseId").equals(courseId)
                    && entry.getString("itemId").equals(itemId)) {
                return entry;
            }
        }
        return null;
    }

    private static JSONObject session(Backend backend, String videoId) throws Exception {
        // Sessions are matched by videoId; tests poll this until the backend has created one.
        return find(backend.data().getJSONArray("videoSessions"), "videoId", videoId);
    }

    /** Drags the control bar's seek bar to a position. */
    private static void seek(VideoPlayerActivity2 screen, int positionMs) {
        SeekBar seekBar = screen.findViewById(R.id.control_seek_bar);
        // The registered listener is called directly around setProgress. The start, move, release
        // order mirrors a user dragging the thumb.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        seekBar.setProgress(positionMs);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    private static View nextPrevSheet(VideoPlayerActivity2 screen) {
        // more_options opens the sheet that holds the previous and next controls.
        screen.findViewById(R.id.more_options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return sheet(screen, "NextPrevSheet");
    }

    private static View sheet(VideoPlayerActivity2 screen, String tag) {
        DialogFragment sheet = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message, so a missing sheet is named in the error.
        assertNotNull(tag, sheet);
        // Returns the sheet's root view so callers can find views inside it.
        return sheet.getView();
    }
}
