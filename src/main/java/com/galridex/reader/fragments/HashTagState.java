/*
 * Shows a list of tags with post counts fetched from the server and opens a tapped tag's feed.
 * Loading runs through loadTags, which clears the shared hashTagsChanged flag, cancels any earlier
 * request and starts TagLoadTask on the thread pool; the task fetches at most 20 tags off the main
 * thread and, only on success, swaps them into the tags list that TagAdapter reads. The tags list
 * lives on the fragment, not the view, so a recreated view reuses it and reloads only when it is
 * empty or the flag is set. View fields are null until onCreateView runs, so the later reload
 * paths check tagList first.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.TrendingFeedsActivity;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "Trending" tab of the discussions (FeedPagerAdapter position 2): the organisation's trending
 * hashtags, GET hashtags/trending/get {limit} → data[] {tag, count}. A tap opens that hashtag's
 * feed in TrendingFeedsActivity (FEED_ID). A post sent with hashtags sets hashTagsChanged, and the
 * list is loaded again the next time the tab is resumed or shown.
 */
public class HashTagState extends Fragment {

    // Set by StartDiscussionActivity when a post with hashtags is sent.
    public static boolean hashTagsChanged = false;

    private Activity hostActivity;
    private ApplicationLevel appLevel;
    private RecyclerView tagList;
    private ProgressBar progressBar;
    private LinearLayout noDataView;
    private ImageView emptyListIcon;
    private TextView noDataMessage;
    /**
     * Shared by TagAdapter and the task's result step; it is only replaced on the main thread in
     * onPostExecute, never while the request runs.
     */
    private final ArrayList<TrendingTag> tags = new ArrayList<>();
    private final TagAdapter adapter = new TagAdapter();
    /**
     * The running request, if any; kept so a new load or a destroyed view can cancel it.
     */
    private TagLoadTask loadTask;

    /**
     * One row: the tag text, shown with a # prepended, and how many posts use it (0 when the
     * server omits count).
     */
    private static class TrendingTag {
        String tag;
        int count;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
        appLevel = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.discussion_fragment, container, false);
        progressBar = (ProgressBar) v.findViewById(R.id.discussion_progress_bar);
        noDataView = (LinearLayout) v.findViewById(R.id.no_data_view);
        emptyListIcon = (ImageView) v.findViewById(R.id.empty_list_icon);
        noDataMessage = (TextView) v.findViewById(R.id.no_data_message);
        Button contentButton = (Button) v.findViewById(R.id.no_content_button);
        contentButton.setVisibility(View.GONE);
        tagList = (RecyclerView) v.findViewById(R.id.discussion_vertical_list);
        tagList.setLayoutManager(new LinearLayoutManager(hostActivity, LinearLayoutManager.VERTICAL, false));
        tagList.setAdapter(adapter);

        // Loads on first creation; when the view is recreated with tags still held and no change
        // flagged, the old list is shown without a request.
        if (tags.isEmpty() || hashTagsChanged)
            loadTags();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tagList check skips resumes before the view exists, since loadTags and showMessage
        // touch view fields.
        if (hashTagsChanged && tagList != null)
            loadTags();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before onCreateView; then tagList is null and onCreateView does the
        // load instead, since the flag is still set.
        if (isVisibleToUser && hashTagsChanged && tagList != null)
            loadTags();
    }

    @Override
    public void onDestroyView() {
        // Cancelling means the task's onPostExecute does not run, so it never touches views of a
        // destroyed layout.
        if (loadTask != null)
            loadTask.cancel(true);
        super.onDestroyView();
    }

    private void loadTags() {
        // Cleared before the network check, so an offline attempt also clears it; the list then
        // reloads only on a new change or when a recreated view finds no tags.
        hashTagsChanged = false;
        // A cancelled earlier task never reaches onPostExecute, so only the newest request updates
        // the list.
        if (loadTask != null)
            loadTask.cancel(true);
        if (!AppUtils.isNetworkConnected(hostActivity)) {
            showMessage(R.drawable.ic_no_connection_large, appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"));
            return;
        }
        loadTask = new TagLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showMessage(int iconId, String message) {
        // Shows the icon and text in the empty-state view and hides the list; the progress bar is
        // left as it is.
        emptyListIcon.setImageDrawable(getResources().getDrawable(iconId));
        noDataMessage.setText(message);
        noDataView.setVisibility(View.VISIBLE);
        tagList.setVisibility(View.GONE);
    }

    private void openTag(String tag) {
        Intent intent = new Intent(hostActivity, TrendingFeedsActivity.class);
        // The tag string goes unchanged as FEED_ID, without the # the list shows.
        intent.putExtra("FEED_ID", tag);
        startActivity(intent);
    }

    private class TagLoadTask extends AsyncTask<Void, Void, String> {

        /**
         * Filled on the background thread and copied into tags only after the whole response
         * parses.
         */
        final ArrayList<TrendingTag> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            params.put("limit", "20");
            ApiResponse response = null;
            try {
                // An IllegalStateException or IOException leaves response null, which is reported
                // as "false".
                response = ApiClient.sendGetAfterLogin("hashtags/trending/get", params, true);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response == null)
                return "false";
            // The body is compared before the status code, so this exact text sends the user to
            // login whatever the status.
            if (response.getBody().equals("Auth token do not match"))
                return "Auth token do not match";
            if (response.getStatusCode() != 200)
                return "false";
            try {
                JSONArray data = new JSONObject(response.getBody()).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject tagJson = data.getJSONObject(i);
                    TrendingTag tag = new TrendingTag();
                    // A tag without a tag field throws and fails the whole load, while a missing
                    // count becomes 0.
                    tag.tag = tagJson.getString("tag");
                    tag.count = tagJson.optInt("count", 0);
                    loaded.add(tag);
                }
                return "true";
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (result.equals("Auth token do not match")) {
                AppUtils.redirectToLogin(hostActivity);
            } else if (result.equals("true")) {
                // Replaced in place rather than reassigned, since TagAdapter reads this same list.
                tags.clear();
                tags.addAll(loaded);
                adapter.notifyDataSetChanged();
                if (tags.isEmpty()) {
                    showMessage(R.drawable.ic_no_data_large, appLevel.getLocalizedString(R.string.no_data_found, "no_data_found"));
                } else {
                    noDataView.setVisibility(View.GONE);
                    tagList.setVisibility(View.VISIBLE);
                }
            } else {
                showMessage(R.drawable.ic_no_data_large, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"));
            }
        }
    }

    private class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagHolder> {

        class TagHolder extends RecyclerView.ViewHolder {
            final TextView tagText;
            final TextView countText;

            TagHolder(View itemView) {
                super(itemView);
                tagText = (TextView) itemView.findViewById(R.id.hashtag_text);
                countText = (TextView) itemView.findViewById(R.id.hashtag_count);
            }
        }

        @NonNull
        @Override
        public TagHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TagHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.trending_hashtag_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TagHolder holder, int position) {
            // The tag is captured per bind, so a click opens the tag this row showed when it was
            // last bound.
            final TrendingTag tag = tags.get(position);
            holder.tagText.setText("#" + tag.tag);
            holder.countText.setText(appLevel.getFormattedLocalizedString(R.string.hashtag_posts_count, "hashtag_posts_count", tag.count));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTag(tag.tag);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }
    }
}
