/*
 * Checks the three tabs of the subscriptions screen, All, Active and Inactive; each tab is a
 * fragment whose ITEM_TYPE argument names it. The helpers chain together: fragment polls the
 * fragment manager until that tab's fragment has a view, list waits for its RecyclerView to hold
 * items and lays it out so rows exist as child views, and titles joins the row titles with
 * newlines. A buyer with no subscriptions gets the empty-state text and an empty adapter instead.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MySubscriptionsActivityTest {

    @Test
    public void theTabsListAllActiveAndInactiveSubscriptions() throws Exception {
        backend();
        // Sign-in is completed first, and the subscriptions screen is then launched directly with
        // an empty intent.
        nextScreen(signIn("kabir.wallet@example.com", "wallet135"));
        MySubscriptionsActivity subscriptions = launch(MySubscriptionsActivity.class, new Intent());

        // Titles come in row order, so All lists the active subscription before the inactive one.
        assertEquals("Data Science Bootcamp\nSpoken English Course", titles(subscriptions, "All"));
        assertEquals("Data Science Bootcamp", titles(subscriptions, "Active"));
        assertEquals("Spoken English Course", titles(subscriptions, "Inactive"));
        String running = texts(list(subscriptions, "Active"));
        // The assertion message shows the whole row text if either part is missing.
        assertTrue(running, running.contains("Plan: Online | Monthly") && running.contains("Next billing date: "));
    }

    @Test
    public void aBuyerWithoutSubscriptionsIsToldThereAreNone() throws Exception {
        backend();
        nextScreen(signIn("neha.cart@example.com", "cart2468"));
        MySubscriptionsActivity subscriptions = launch(MySubscriptionsActivity.class, new Intent());
        View all = fragment(subscriptions, "All").getView();
        // list() waits for at least one item, so the empty tab is reached through fragment() and
        // checked by its no-data text instead.
        waitFor(() -> all.findViewById(R.id.no_data_text).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) all.findViewById(R.id.course_items_list)).getAdapter().getItemCount());
    }

    private static String titles(MySubscriptionsActivity activity, String tab) throws Exception {
        RecyclerView list = list(activity, tab);
        StringBuilder titles = new StringBuilder();
        // Only child views that exist after layout are read, so a row below the 4000-pixel height
        // set in list would be missed.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(i > 0 ? "\n" : "").append(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.course_title)).getText());
        }
        return titles.toString();
    }

    private static RecyclerView list(MySubscriptionsActivity activity, String tab) throws Exception {
        RecyclerView list = fragment(activity, tab).getView().findViewById(R.id.course_items_list);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // measure(0, 0) passes UNSPECIFIED specs; layout then gives the list 1080 by 4000 pixels
        // so its layout manager creates row views for getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static Fragment fragment(MySubscriptionsActivity activity, String tab) throws Exception {
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand back the match.
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // A fragment whose view is not yet created is skipped, so callers get one they can
                // search for views.
                if (tab.equals(fragment.getArguments().getString("ITEM_TYPE")) && fragment.getView() != null) {
                    found[0] = fragment;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
