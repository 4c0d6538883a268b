package com.galridex.reader;

import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.CourseSupport.layOut;
import static com.galridex.reader.HomeSupport.content;
import static com.galridex.reader.HomeSupport.drawer;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.fragments.PublicForumFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/**
 * What the discussion job tests share: the Public Forum of the home screen, its tabs' lists, the rows and group
 * tabs in them, popup menus, and the posts the stand-in keeps (stubs/backend/data/community.json).
 */
public final class DiscussionSupport {

    private DiscussionSupport() {
    }

    /** Opens the Public Forum from the home screen's drawer. */
    public static Fragment forum(HomeScreenActivity home) throws Exception {
        drawer(home, R.id.nav_discussion);
        waitFor(() -> content(home) instanceof PublicForumFragment);
        return content(home);
    }

    /** The list of a forum tab (0 All, 1 Mine, 2 Trending), laid out once it shows what the text names. */
    public static RecyclerView tab(Fragment forum, int position, String shown) throws Exception {
        waitFor(() -> forum.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.store_home_viewpager
                + ":" + position) != null);
        View page = forum.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.store_home_viewpager
                + ":" + position).getView();
        RecyclerView list = page.findViewById(R.id.discussion_vertical_list);
        waitFor(() -> AppTestSupport.texts(layOut(list)).contains(shown));
        return list;
    }

    /** The row of a list whose text has the given part, or null. */
    public static View row(RecyclerView list, String part) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppTestSupport.texts(list.getChildAt(i)).contains(part)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps a group tab of a feed's header, and waits for the feed to load (the list is laid out only then). */
    public static void tapGroup(RecyclerView feed, String name) throws Exception {
        RecyclerView groups = row(feed, name).findViewById(R.id.discussion_groups_recycler_view);
        for (int i = 0; i < groups.getChildCount(); i++) {
            TextView tab = groups.getChildAt(i).findViewById(R.id.tag_textview);
            if (tab.getText().toString().trim().equals(name)) {
                tab.performClick();
            }
        }
        View progress = ((View) feed.getParent()).findViewById(R.id.discussion_progress_bar);
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }

    /** Picks the entry of the popup list on screen (a popup menu or a dropdown) whose menu id or text is given. */
    public static void pick(Object idOrText) throws Exception {
        waitFor(() -> entry(idOrText) >= 0);
        ListView entries = popupList();
        int i = entry(idOrText);
        entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
        waitFor(() -> true);
    }

    private static int entry(Object idOrText) {
        ListView entries = popupList();
        for (int i = 0; entries != null && i < entries.getAdapter().getCount(); i++) {
            Object entry = entries.getAdapter().getItem(i);
            if (entry instanceof MenuItem && idOrText.equals(((MenuItem) entry).getItemId()) || idOrText.equals(entry.toString())) {
                return i;
            }
        }
        return -1;
    }

    private static ListView popupList() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup == null ? null : popup.getContentView();
        while (content instanceof ViewGroup && !(content instanceof ListView)) {
            content = ((ViewGroup) content).getChildAt(0);
        }
        return content instanceof ListView && ((ListView) content).getAdapter() != null ? (ListView) content : null;
    }

    /** A post as the stand-in keeps it, or null. */
    public static JSONObject post(String id) throws Exception {
        for (int i = 0; i < posts().length(); i++) {
            if (posts().getJSONObject(i).getString("_id").equals(id)) {
                return posts().getJSONObject(i);
            }
        }
        return null;
    }

    /** The posts the stand-in keeps. */
    public static JSONArray posts() throws Exception {
        return Backend.get().data().getJSONArray("discussions");
    }
}
