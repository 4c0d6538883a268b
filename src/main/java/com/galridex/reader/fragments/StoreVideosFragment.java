/*
 * Lists the videos of one store package in a grid. onActivityCreated binds a VideoAdapter to the
 * static videoList and fetches only when that list is empty. BooksLoadTask requests the package's
 * videos, parses each entry through AppUtils.parseStoreProduct on a background thread, and appends
 * them to videoList on the main thread. onDestroyView clears the list and cancels a running task,
 * so the next view fetches again.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.VideoAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreVideosFragment extends Fragment implements VideoAdapter.VideoClickListener {

    /**
     * Static, so one list is shared by every instance of this fragment. An instance created while
     * the list holds items reuses them instead of fetching, and any instance's onDestroyView
     * empties it for all.
     */
    public static ArrayList<BookEntity> videoList = new ArrayList<BookEntity>();
    public Activity activity;
    public ProgressBar progressBar;
    BooksLoadTask loadTask;
    private RecyclerView videosRecyclerView;
    private AppSettingsStore userPrefs;
    /**
     * Read once, when the fragment object is created, from the static current package id.
     */
    String packageId = StorePackageDetailActivity.currentPackageId;
    /**
     * Stays null unless the default country code is selected. In that case no "country" parameter
     * is sent and parseStoreProduct receives null.
     */
    private String country;
    private VideoAdapter adapter;

    @Override
    public void onVideoClick(BookEntity item) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userPrefs = AppSettingsStore.getInstance(activity);
        if (userPrefs.isDefaultCountryCodeSelected()) {
            country = userPrefs.getCountryCode();
        }
        // The adapter shares videoList and reports clicks back to this fragment.
        adapter = new VideoAdapter(activity, videoList, this);
        videosRecyclerView.setAdapter(adapter);
        if (videoList.size() == 0) {
            loadTask = new BooksLoadTask();
            loadTask.execute(packageId);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.store_videos_grid_layout,
                container, false);
        videosRecyclerView = rootView.findViewById(R.id.videos_gridview);
        progressBar = rootView.findViewById(R.id.video_progress_bar);
        // The column count comes from an integer resource.
        videosRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.video_columns_count_extra)));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        videosRecyclerView = null;
        videoList.clear();
        // cancel(true) prevents onPostExecute, so a late result cannot refill the cleared shared
        // list.
        if (loadTask != null)
            loadTask.cancel(true);
        super.onDestroyView();
    }

    private class BooksLoadTask extends AsyncTask<String, Void, String> {

        /**
         * Collected off the main thread and merged into videoList only in onPostExecute.
         */
        private final ArrayList<BookEntity> loaded = new ArrayList<BookEntity>();

        @Override
        protected String doInBackground(String... arg) {
            ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> params = new HashMap<String, String>();
            // For package "p1" this is "/packages/p1/videos".
            String url = "/packages/" + arg[0] + "/videos";

            if (country != null)
                params.put("country", country);

            // If either exception is thrown, the response created above is kept and reaches the
            // status check.
            try {
                apiResponse = ApiClient.sendGet(url, params);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            int responseCode = apiResponse.getStatusCode();
            // A non-200 status leaves loaded empty, while a JSONException keeps the entries parsed
            // before it.
            if (responseCode == 200) {
                try {
                    JSONObject resObj = new JSONObject(apiResponse.getBody());
                    JSONArray data = resObj.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        BookEntity video = AppUtils.parseStoreProduct(data.getJSONObject(i), "videos", country);
                        loaded.add(video);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hidden whenever the task finishes uncancelled, even with no results.
            progressBar.setVisibility(View.GONE);
            videoList.addAll(loaded);
            // The adapter is given the list only when it has items.
            if (videoList != null && videoList.size() > 0) {
                adapter.setBooks(videoList);
            }
        }
    }
}
