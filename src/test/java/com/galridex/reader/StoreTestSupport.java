package com.galridex.reader;

import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.Backend;

/** What the store tests share: the store opened from the start, its pages and sections, and lists laid out whole. */
public final class StoreTestSupport {

    private StoreTestSupport() {
    }

    /** Signs in from the app's start; the home screen it opens shows the store first. */
    public static HomeScreenActivity openStore(String email, String password) throws Exception {
        return launch(HomeScreenActivity.class, nextScreen(signIn(email, password)));
    }

    /** The store tab's page of the given class (and ITEM_TYPE argument, or null for pages without one). */
    public static <T extends Fragment> T storePage(HomeScreenActivity home, Class<T> type, String itemType) {
        Fragment store = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment page : store.getChildFragmentManager().getFragments()) {
            if (type.isInstance(page) && (itemType == null
                    || (page.getArguments() != null && itemType.equals(page.getArguments().getString("ITEM_TYPE"))))) {
                return type.cast(page);
            }
        }
        return null;
    }

    /** Lays a list out tall and wide enough that every row of its adapter is bound. */
    public static RecyclerView bindAll(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 20000, 20000);
        return list;
    }

    /** The item list of the store home section titled title, or null while it isn't shown. */
    public static RecyclerView section(RecyclerView home, String title) {
        bindAll(home);
        for (int i = 0; i < home.getChildCount(); i++) {
            View row = home.getChildAt(i);
            TextView titleView = row.findViewById(R.id.store_category_title);
            if (titleView != null && title.contentEquals(titleView.getText())) {
                return bindAll((RecyclerView) row.findViewById(R.id.item_horizontal_list));
            }
        }
        return null;
    }

    /** The view bound at an adapter position of a list laid out whole. */
    public static View row(RecyclerView list, int position) {
        bindAll(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of the rows of a list laid out whole, each row's texts on one line. */
    public static String rows(RecyclerView list) {
        bindAll(list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.append(AppTestSupport.texts(list.findViewHolderForAdapterPosition(i).itemView).replace('\n', '|')).append('\n');
        }
        return out.toString();
    }

    /** The first view under root that shows exactly this text. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Sets one of the organisation's settings (a dotted key reaches into an object) and returns the old value. */
    public static Object organisationSetting(String key, Object value) throws JSONException {
        JSONObject settings = Backend.get().data().getJSONObject("organisation").getJSONObject("response");
        String[] path = key.split("\\.");
        for (int i = 0; i < path.length - 1; i++) {
            settings = settings.getJSONObject(path[i]);
        }
        Object old = settings.opt(path[path.length - 1]);
        settings.put(path[path.length - 1], value == null ? JSONObject.NULL : value);
        if (value == null) {
            settings.remove(path[path.length - 1]);
        }
        return old;
    }

    /** The entries of the stand-in's store data under key whose field equals value. */
    public static JSONArray recorded(String key, String field, String value) throws JSONException {
        JSONArray all = Backend.get().data().getJSONArray(key);
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (value.equals(all.getJSONObject(i).optString(field))) {
                found.put(all.getJSONObject(i));
            }
        }
        return found;
    }

    /** Whether the stand-in recorded the item as added to the user's library. */
    public static boolean owns(String userId, String itemId) throws JSONException {
        JSONArray entries = recorded("storeLibrary", "itemId", itemId);
        for (int i = 0; i < entries.length(); i++) {
            if (userId.equals(entries.getJSONObject(i).getString("userId"))) {
                return true;
            }
        }
        return false;
    }
}
