/*
 * Checks the Zoom live class screen before and after its start time, and an in-app meeting that
 * cannot get its key. The class resource in the backend's data is edited in place to move
 * galridex:startTime, which changes what the server returns. The main looper's clock is then
 * advanced past zero so the countdown asks the server again.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.CourseSupport.grantStorage;
import static com.galridex.reader.CourseSupport.myCourses;
import static com.galridex.reader.CourseSupport.openCourse;
import static com.galridex.reader.CourseSupport.openItem;
import static com.galridex.reader.activity.LiveClassActivityTest.liveClass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galridex.neeraj.reader.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ZoomLiveClassActivityTest {

    @Test
    public void aMeetingClassCountsDownThenOffersTheJoinWithItsPassword() throws Exception {
        Backend backend = backend();
        grantStorage();
        // The resource object belongs to the backend's data, so putting a new start time here
        // changes the class the screen is served.
        JSONObject resource = liveClass(backend, "live-zoom-focus").getJSONObject("resource");
        // A start one minute ahead makes the screen show the countdown instead of the join button.
        resource.put("galridex:startTime", System.currentTimeMillis() + 60000);
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Stage Lighting Live");
        ZoomLiveClassActivity screen = launch(ZoomLiveClassActivity.class, openItem(toc, "Focusing profile spots"));
        View join = screen.findViewById(R.id.join_meeting_button);

        assertEquals("Time to go live", ((TextView) screen.findViewById(R.id.timer_label)).getText().toString());
        assertEquals("Bring a spot to focus along.", ((TextView) screen.findViewById(R.id.message_text)).getText().toString());
        assertEquals(View.GONE, join.getVisibility());

        // The class starts; at zero the screen asks the server, which gives the meeting to join.
        resource.put("galridex:startTime", System.currentTimeMillis() - 1000);
        // Idling 61 seconds of looper time runs the countdown down through the 60 seconds set
        // above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> join.getVisibility() == View.VISIBLE);
        assertEquals("Join", ((TextView) join).getText().toString());
        assertEquals("Meeting password: spots42", ((TextView) screen.findViewById(R.id.zoom_password_label)).getText().toString());
        // Once the join is offered, the timer is hidden and the meeting password is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.timer_view).getVisibility());
    }

    @Test
    public void anInAppMeetingTakesTheServersKeysToTheKeyGate() throws Exception {
        Backend backend = backend();
        grantStorage();
        // A start a minute ago makes the screen go straight to joining on launch.
        liveClass(backend, "live-zoom-console").getJSONObject("resource").put("galridex:startTime", System.currentTimeMillis() - 60000);
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Stage Lighting Live");
        Intent intent = openItem(toc, "Programming the console");

        // The live class comes with the SDK's key, encrypted: the native key library refuses it, so the screen hands
        // the SDK no key, which it won't start without. The join stops there, at the content-key gate.
        NullPointerException refused = assertThrows(NullPointerException.class, () -> launch(ZoomLiveClassActivity.class, intent));
        // The exact message shows that the NullPointerException comes from the missing app key,
        // not from some other null.
        assertEquals("appKey cannot be null", refused.getMessage());
    }
}
