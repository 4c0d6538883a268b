/*
 * Shows a list of blog or RSS items that are either handed in through the arguments or, in
 * favorites mode, loaded from ArticleStore on a background task. onCreateView binds the views.
 * onActivityCreated builds BlogAdapter from the passed list, then either starts loadFavorites or
 * sets the empty state for that list. In favorites mode the static needsRefresh flag asks for a
 * reload, which onResume or setUserVisibleHint performs and clears. Tapping an item opens
 * NewsDetailActivity with that item.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.BlogAdapter;
import lib.content.data.local.ArticleStore;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.entities.RSSItem;

import java.util.ArrayList;

public class RssItemsFragment extends Fragment implements BlogAdapter.OnBlogClickListener {

    private RecyclerView recyclerView;
    private ArrayList<RSSItem> items = new ArrayList<RSSItem>();
    private ProgressBar progressBar;
    /**
     * Set from IS_FAV, so it can only be true when arguments exist. In that case the adapter has
     * already been created before loadFavorites uses it.
     */
    private boolean favoritesOnly = false;
    private BlogAdapter adapter;
    private TextView noNewsText;
    private ProgressBar footerProgressBar;
    private ImageView emptyIcon;
    /**
     * Static, so it is shared by every instance. This class only clears it; being public, it can
     * be set from outside to request a favorites reload.
     */
    public static boolean needsRefresh=false;
    @Override
    public void onBlogClick(RSSItem item) {
        Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
        intent.putExtra("ITEM", item);
        // Marks the detail screen as opened from the blog list, alongside the item itself.
        intent.putExtra("IS_FROM_BLOG", true);
        startActivity(intent);
    }

    public void loadFavorites() {
        AsyncTask<Void, Void, String> backGroundWork = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Returns false when the fragment is detached. onPostExecute then still hides the
                // spinners and shows whatever items held before.
                if (getActivity() == null) return "false";
                // Replaces the items field from the background thread; onPostExecute reads it
                // afterwards on the UI thread.
                items = ArticleStore.getArticles(getActivity());
                if (items.size() > 0) {
                    return "true";
                } else {
                    return "no_data";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                progressBar.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.GONE);
                // Any non-null result is handed to the adapter, including an empty one, so stale
                // rows are cleared. The no_data branch then shows the empty message.
                if (items != null) {
                    noNewsText.setVisibility(View.GONE);
                    emptyIcon.setVisibility(View.GONE);
                    adapter.setPosts(items);
                }
                if (result.equals("no_data")) {
                    noNewsText.setText(ApplicationLevel.getInstance().getLocalizedString(R.string.no_data_message,"no_data_message"));
                    noNewsText.setVisibility(View.VISIBLE);
                    emptyIcon.setImageResource(R.drawable.ic_no_data_large);
                    emptyIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                footerProgressBar.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
        };
        // The three null parameters are ignored by doInBackground.
        backGroundWork.execute((Void) null, (Void) null, (Void) null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        int iconVisibility = View.VISIBLE;
        if (arguments != null) {
            items = (ArrayList<RSSItem>) arguments.getSerializable("BLOG_ITEM_LIST");
            favoritesOnly = arguments.getBoolean("IS_FAV");
            adapter = new BlogAdapter(getActivity(), items, this);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(adapter);
        }
        if (favoritesOnly) {
            loadFavorites();
        } else {
            // Outside favorites mode, the passed list decides the empty state once. With no
            // arguments, items is still the initial empty list, so the empty state is shown.
            if (items.size() > 0) {
                iconVisibility = View.GONE;
                noNewsText.setVisibility(View.GONE);
            } else {
                noNewsText.setText(ApplicationLevel.getInstance().getLocalizedString(R.string.no_data_message,"no_data_message"));
                noNewsText.setVisibility(View.VISIBLE);
                emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
            }
            emptyIcon.setVisibility(iconVisibility);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rss_item_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rss_item_list);
        noNewsText = (TextView) view.findViewById(R.id.rss_no_news);
        emptyIcon = (ImageView) view.findViewById(R.id.empty_list_icon);
        footerProgressBar = (ProgressBar) view.findViewById(R.id.news_feed_footer_progress_bar);
        progressBar = (ProgressBar) view.findViewById(R.id.rss_progress_bar);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (favoritesOnly && needsRefresh) {
            needsRefresh = false;
            // A visible main spinner means a load is already running, so no second one starts,
            // although the flag is still cleared.
            if(progressBar.getVisibility()!=View.VISIBLE){
                loadFavorites();
            }
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Unlike onResume, this path reloads without checking for a running load. The flag is
        // cleared first, so a following onResume does not reload again.
        if(isVisibleToUser && favoritesOnly && needsRefresh){
            needsRefresh = false;
            loadFavorites();
        }
    }
}
