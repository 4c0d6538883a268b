package com.galridex.reader.activity;

import static com.galridex.reader.CourseSupport.find;
import static com.galridex.reader.CourseSupport.playerProgress;
import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.LiveClassPlayerView;
import com.galridex.reader.fragments.QualityBottomSheet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void liveStreamPlaysWithChatQualityAndWatchTime() throws Exception {
        final Backend backend = backend();
        signIn("asha@example.com", "reader123");
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                liveIntent(backend, "live-stream", "chat-token-1", 0)).setup();
        final VideoPlayerActivity screen = controller.get();
        final LiveClassPlayerView playerView = screen.findViewById(R.id.player_view);

        // A live stream: it plays, with no duration and no seek bar.
        waitFor(() -> playerView.getPlayer() != null && playerView.getPlayer().y());
        assertEquals("", ((TextView) screen.findViewById(R.id.control_duration)).getText().toString());
        assertEquals("Directing live: Q and A", ((TextView) screen.findViewById(R.id.live_class_title)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.timer_view).getVisibility());

        // Chat: an empty message sends nothing; a message shows in the list.
        final RecyclerView messages = screen.findViewById(R.id.chat_message_recycler_view);
        waitFor(() -> messages.getAdapter() != null);
        EditText input = screen.findViewById(R.id.input_message);
        input.setText("");
        screen.findViewById(R.id.send_chat).performClick();
        input.setText("Which lens for close-ups?");
        screen.findViewById(R.id.send_chat).performClick();
        waitFor(() -> messages.getAdapter().getItemCount() == 1);
        assertEquals("", input.getText().toString());

        // Quality: the 720p stream plays instead.
        screen.findViewById(R.id.control_quality).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        QualityBottomSheet sheet = null;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof QualityBottomSheet) {
                sheet = (QualityBottomSheet) fragment;
            }
        }
        assertNotNull(sheet);
        RecyclerView qualities = sheet.getView().findViewById(R.id.course_items_list);
        qualities.measure(0, 0);
        qualities.layout(0, 0, 400, 600);
        assertEquals(2, qualities.getAdapter().getItemCount());
        qualities.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getIntent().getData().toString().endsWith("media/live-720p.m3u8"));
        waitFor(() -> playerView.getPlayer() != null && playerView.getPlayer().y());

        // Leaving reports the time watched.
        Thread.sleep(1100);
        controller.pause().stop();
        waitFor(() -> playerProgress(backend, "live-stream") != null && playerProgress(backend, "live-stream").getLong("timeSpent") >= 1);
    }

    @Test
    public void beforeTheClassTheCountdownShowsAndAnEmptyChatTokenIsRefused() throws Exception {
        Backend backend = backend();
        signIn("asha@example.com", "reader123");
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                liveIntent(backend, "live-stream", "", 90)).setup();
        VideoPlayerActivity screen = controller.get();
        LiveClassPlayerView playerView = screen.findViewById(R.id.player_view);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.timer_view).getVisibility());
        assertEquals("Time to go live", ((TextView) screen.findViewById(R.id.timer_label)).getText().toString());
        assertEquals("The class begins soon", ((TextView) screen.findViewById(R.id.message_text)).getText().toString());
        assertNull(playerView.getPlayer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(((TextView) screen.findViewById(R.id.timer_text)).getText().toString().matches("00h:0[01]m:\\d\\ds"));
        assertEquals("Chat is not supported.", ShadowToast.getTextOfLatestToast());

        // At zero the class goes live and the stream starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.GONE, screen.findViewById(R.id.timer_view).getVisibility());
        assertTrue(CourseTocActivity2.refreshRequired);
        assertNotNull(playerView.getPlayer());
    }

    /** As CourseTocFragment's openYoutubeLive starts the player, with the stand-in's streams. */
    private static Intent liveIntent(Backend backend, String itemId, String chatToken, long secondsToLive)
            throws Exception {
        JSONObject course = find(backend.data().getJSONArray("playerCourses"), "_id", "course-live");
        JSONObject item = find(course.getJSONArray("items"), "_id", itemId);
        String base = System.getProperty("reader.api.url");
        JSONObject videoFiles = new JSONObject()
                .put("360p", base + item.getJSONObject("qualities").getString("360p"))
                .put("720p", base + item.getJSONObject("qualities").getString("720p"));
        Intent intent = new Intent(ApplicationLevel.getInstance(), VideoPlayerActivity.class);
        intent.setData(Uri.parse(videoFiles.getString("360p")));
        intent.putExtra("IS_ITEM_DOWNLOADED", false);
        intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
        intent.putExtra("IS_DOWNLOADED", false);
        intent.putExtra("IS_COMPLETED", false);
        intent.putExtra("ITEM_TITLE", item.getString("title"));
        intent.putExtra("COURSE_ID", "course-live");
        intent.putExtra("COURSE_TYPE", "normal");
        intent.putExtra("SEEK_TO", 0);
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("ALLOW_DISCUSSION", true);
        intent.putExtra("ITEM_DESCRIPTION", "");
        intent.putExtra("ALLOW_WATER_MARK", true);
        intent.putExtra("VIDEO_FILES", videoFiles.toString());
        intent.putExtra("KEY", "360p");
        intent.putExtra("PRE_LIVE_MESSAGE", "The class begins soon");
        intent.putExtra("CHAT_TOKEN", chatToken);
        intent.putExtra("IS_LIVE_CHAT", true);
        intent.putExtra("IS_LIVE", true);
        intent.putExtra("TIME_TO_LIVE", secondsToLive);
        intent.putExtra("START_DATE", "16 Dec 2026, 10:00 AM");
        intent.putExtra("ITEM_ID", itemId).setAction("com.google.android.exoplayer.demo.action.VIEW");
        return intent;
    }
}
