package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.AssessmentPagerAdapter;

import static org.robolectric.Shadows.shadowOf;

/** What the assessment job tests share: the screens the app starts, and rows of lists. */
public final class AssessmentTestSupport {

    private AssessmentTestSupport() {
    }

    /** The next screen of this class the app started, passing over others started before it. */
    public static Intent startedScreen(Activity activity, Class<?> screen) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent next = nextScreen(activity); next != null; next = nextScreen(activity)) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** A list's row as its adapter makes and binds it. */
    @SuppressWarnings("unchecked")
    public static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The web view of the player's page at a position (the one on screen when the pages were rebuilt). */
    public static WebView page(FragmentActivity player, int position) {
        WebView found = null;
        for (Fragment fragment : player.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AssessmentPagerAdapter.QuestionFragment && fragment.getView() != null
                    && fragment.getArguments().getInt("num") == position) {
                found = fragment.getView().findViewById(com.galridex.neeraj.reader.R.id.webview);
            }
        }
        return found;
    }

    /** The HTML a page's web view was given. */
    public static String html(WebView page) {
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    /** The object a page's script calls as TestJsInterface (under Robolectric a web view runs no script). */
    public static AssessmentPagerAdapter.QuestionFragment.JsBridge bridge(WebView page) {
        return (AssessmentPagerAdapter.QuestionFragment.JsBridge) shadowOf(page).getJavascriptInterface("TestJsInterface");
    }
}
