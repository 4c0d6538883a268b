/*
 * Checks the YouTube live class screen: its Firestore chat and the progress it reports when the
 * user leaves. Messages are written straight into the chat's messages collection under
 * chats/live-yt-qa. The screen is then launched from the course contents, and the RecyclerView's
 * rows are read after the main looper has run briefly. Chat tests compare what the list shows
 * against the stored messages. The progress test pauses the activity and reads the course report
 * from the backend.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.CourseSupport.grantStorage;
import static com.galridex.reader.CourseSupport.myCourses;
import static com.galridex.reader.CourseSupport.openCourse;
import static com.galridex.reader.CourseSupport.openItem;
import static com.galridex.reader.activity.LiveClassActivityTest.progress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.ChatMessage;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.reader.adapters.ChatAdapter;
import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class YtLiveActivityTest {

    @Test
    public void aSentChatMessageShowsAndGoesWhenAModeratorDeletesIt() throws Exception {
        backend();
        grantStorage();
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Stage Lighting Live");
        // The chat already holds a question asked before Asha came; it is read with the chat's history.
        CollectionReference messages = FirebaseFirestore.getInstance().collection("chats").document("live-yt-qa").collection("messages");
        // Fields date, txt, uname and uid give the time, text, sender name and sender id of a
        // stored message.
        Map<String, Object> asked = new HashMap<>();
        asked.put("date", new Date());
        asked.put("txt", "Is the stream on?");
        asked.put("uname", "Ravi");
        asked.put("uid", "user-2");
        messages.add(asked);
        YtLiveActivity screen = launch(YtLiveActivity.class, openItem(toc, "Ask the designer"));
        RecyclerView list = screen.findViewById(R.id.chat_message_recycler_view);
        // The adapter is attached asynchronously; each row reads as the sender name, then the
        // text, each on its own line.
        waitFor(() -> list.getAdapter() != null && shown(list).contains("Ravi\nIs the stream on?\n"));

        EditText input = screen.findViewById(R.id.input_message);
        input.setText("Which gel for moonlight?");
        screen.findViewById(R.id.send_chat).performClick();
        // The input is cleared at once on send, before the message comes back from the store.
        assertEquals("", input.getText().toString());
        // The sent message shows under the signed-in user's name, Asha.
        waitFor(() -> shown(list).contains("Asha\nWhich gel for moonlight?\n"));

        List<ChatMessage> shownMessages = ((ChatAdapter) list.getAdapter()).getMessages();
        // The sent message is the newest and so the last in the adapter; deleting its document by
        // id stands in for a moderator's deletion.
        messages.document(shownMessages.get(shownMessages.size() - 1).getId()).delete();
        waitFor(() -> !shown(list).contains("Which gel for moonlight?"));
        // Only the deleted message goes; the earlier question stays.
        assertTrue(shown(list).contains("Ravi\nIs the stream on?\n"));
    }

    @Test
    public void aChatsEarlierMessagesShowOnceEachInTheirOrder() throws Exception {
        backend();
        grantStorage();
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Stage Lighting Live");
        CollectionReference messages = FirebaseFirestore.getInstance().collection("chats").document("live-yt-qa").collection("messages");
        String[] asked = {"Is the rig hung?", "Which desk runs it?"};
        for (int i = 0; i < asked.length; i++) {
            Map<String, Object> message = new HashMap<>();
            // The two dates differ by i milliseconds, so their order is fixed even when both are
            // written within the same millisecond.
            message.put("date", new Date(System.currentTimeMillis() + i));
            message.put("txt", asked[i]);
            message.put("uname", "Ravi");
            message.put("uid", "user-2");
            messages.add(message);
        }
        YtLiveActivity screen = launch(YtLiveActivity.class, openItem(toc, "Ask the designer"));
        RecyclerView list = screen.findViewById(R.id.chat_message_recycler_view);
        // Waiting for the later message makes sure the history has loaded in full.
        waitFor(() -> list.getAdapter() != null && shown(list).contains("Ravi\nWhich desk runs it?\n"));

        List<String> stored = new ArrayList<>();
        // The stored messages ordered by date are the expected list.
        for (ChatMessage message : messages.orderBy("date").get().getResult().toObjects(ChatMessage.class)) {
            stored.add(message.getTxt());
        }
        List<String> listed = new ArrayList<>();
        for (ChatMessage message : ((ChatAdapter) list.getAdapter()).getMessages()) {
            listed.add(message.getTxt());
        }
        // Equal lists mean each history message is shown exactly once and in date order, with none
        // repeated by the live listener.
        assertEquals(stored, listed);
    }

    @Test
    public void leavingReportsTheClassWatchedAndItsTimeInTheCourseReport() throws Exception {
        Backend backend = backend();
        grantStorage();
        CourseTocActivity2 toc = openCourse(myCourses("asha@example.com", "reader123"), "Stage Lighting Live");
        // A controller is kept so the test can pause the activity itself.
        ActivityController<YtLiveActivity> controller = Robolectric.buildActivity(YtLiveActivity.class,
                openItem(toc, "Ask the designer")).setup();

        // A real sleep of just over a second gives a watched time of at least 1.
        Thread.sleep(1100);
        // Pausing the screen triggers the progress report.
        controller.pause();
        waitFor(() -> progress(backend, "live-yt-qa") != null && progress(backend, "live-yt-qa").getLong("totalTime") >= 1);
        // Leaving the live class marks it completed.
        assertTrue(progress(backend, "live-yt-qa").getBoolean("completed"));
    }

    /** The chat's rows as the screen shows them once it has drawn its next frame. */
    private static String shown(RecyclerView list) {
        // Running the main looper for 20 ms lets posted adapter updates and layout happen before
        // the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return texts(list);
    }
}
