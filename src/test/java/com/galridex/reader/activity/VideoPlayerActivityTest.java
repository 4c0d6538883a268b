/*
 * Runs the live-class player against the backend, with the stream extractor primed to return two
 * qualities. openLiveClass sets the class start time relative to now, opens the class from My
 * Courses and returns the launching intent. One test opens the class already live and checks
 * playback, chat, switching quality and reporting watch time on leaving. The other opens it 90 s
 * early and advances the main looper through the countdown until the stream starts.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.CourseSupport.grantStorage;
import static com.galridex.reader.CourseSupport.myCourses;
import static com.galridex.reader.CourseSupport.openCourse;
import static com.galridex.reader.CourseSupport.openItem;
import static com.galridex.reader.activity.LiveClassActivityTest.liveClass;
import static com.galridex.reader.activity.LiveClassActivityTest.progress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.LiveClassPlayerView;
import com.galridex.reader.fragments.QualityBottomSheet;
import com.galridex.reader.spextractor.model.SPMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import app.reader.core.extractor.StreamExtractor;
import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void liveStreamPlaysWithChatQualityAndWatchTime() throws Exception {
        final Backend backend = backend();
        // 0 ms to live means the class has already started when the player opens.
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                openLiveClass(backend, 0)).setup();
        final VideoPlayerActivity screen = controller.get();
        final LiveClassPlayerView playerView = screen.findViewById(R.id.player_view);

        // A live stream: it plays, with no duration and no seek bar.
        waitFor(() -> playerView.getPlayer() != null && playerView.getPlayer().getPlayWhenReady());
        // A live stream has no length, so the duration text stays empty and the countdown is
        // hidden.
        assertEquals("", ((TextView) screen.findViewById(R.id.control_duration)).getText().toString());
        assertEquals("Ask the designer", ((TextView) screen.findViewById(R.id.live_class_title)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.timer_view).getVisibility());

        // Chat: an empty message sends nothing; a message shows in the list.
        final RecyclerView messages = screen.findViewById(R.id.chat_message_recycler_view);
        waitFor(() -> messages.getAdapter() != null);
        EditText input = screen.findViewById(R.id.input_message);
        // The empty send must add nothing; the later wait for exactly one message also confirms
        // that.
        input.setText("");
        screen.findViewById(R.id.send_chat).performClick();
        input.setText("Which lens for close-ups?");
        screen.findViewById(R.id.send_chat).performClick();
        waitFor(() -> messages.getAdapter().getItemCount() == 1);
        // A successful send clears the input.
        assertEquals("", input.getText().toString());

        // Quality: the 720p stream plays instead.
        screen.findViewById(R.id.control_quality).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        QualityBottomSheet sheet = null;
        // The quality sheet is found by type rather than by tag; if several matched, the last one
        // would win.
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
        // The choice rewrites the intent data to the second extractor entry, the 720p stream.
        assertTrue(screen.getIntent().getData().toString().endsWith("media/live-720p.m3u8"));
        waitFor(() -> playerView.getPlayer() != null && playerView.getPlayer().getPlayWhenReady());

        // Leaving reports the time watched.
        Thread.sleep(1100);
        controller.pause().stop();
        // Progress may not exist yet, so it is checked for null before totalTime is read.
        waitFor(() -> progress(backend, "live-yt-qa") != null && progress(backend, "live-yt-qa").getLong("totalTime") >= 1);
    }

    @Test
    public void beforeTheClassTheCountdownShowsThenTheStreamStarts() throws Exception {
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                openLiveClass(backend(), 90000)).setup();
        VideoPlayerActivity screen = controller.get();
        LiveClassPlayerView playerView = screen.findViewById(R.id.player_view);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.timer_view).getVisibility());
        assertEquals("Time to go live", ((TextView) screen.findViewById(R.id.timer_label)).getText().toString());
        assertEquals("Questions open at the start.", ((TextView) screen.findViewById(R.id.message_text)).getText().toString());
        // No player exists while the countdown runs.
        assertNull(playerView.getPlayer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // After 30 of the 90 s, about 60 s remain, so the minutes read 00 or 01 depending on
        // rounding; the pattern accepts both.
        assertTrue(((TextView) screen.findViewById(R.id.timer_text)).getText().toString().matches("00h:0[01]m:\\d\\ds"));

        // At zero the class goes live and the stream starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.GONE, screen.findViewById(R.id.timer_view).getVisibility());
        // The static flag is set when the class goes live, so the contents screen knows to reload.
        assertTrue(CourseTocActivity2.refreshRequired);
        assertNotNull(playerView.getPlayer());
    }

    /**
     * Opens the YouTube live class of Stage Lighting Live, starting in the given milliseconds, from My Courses; the
     * video site lists its stream in two qualities (the stand-in's), so the contents open it in the app's player.
     */
    private static Intent openLiveClass(Backend backend, long millisToLive) throws Exception {
        grantStorage();
        // The start time is written into the class's resource in the backend data before the
        // course opens, so the contents read the new value.
        liveClass(backend, "live-yt-qa").getJSONObject("resource").put("galridex:startTime", System.currentTimeMillis() + millisToLive);
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Stage Lighting Live");
        String base = System.getProperty("reader.api.url");
        // Queues the answer the next extraction returns: a 360 entry then a 720 entry. That order
        // is why row 1 of the quality sheet is 720p.
        StreamExtractor.answerNextForTest(Arrays.asList(new SPMedia(base + "media/live-360p.m3u8", 93, 360),
                new SPMedia(base + "media/live-720p.m3u8", 95, 720)));
        // Returns the intent the contents screen started; the caller builds the player from it.
        return openItem(toc, "Ask the designer");
    }
}
