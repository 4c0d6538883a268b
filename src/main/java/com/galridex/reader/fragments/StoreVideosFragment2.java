/*
 * Shows a grid of videos passed in the arguments and starts playback when one is tapped.
 * youtube.com links go to YouTubePlayerActivity and everything else to VideoPlayerActivity2.
 * onAttach keeps the host activity, onCreate retains the instance across configuration changes,
 * onCreateView builds the grid and captures the arguments, and onActivityCreated attaches
 * VideoAdapter.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.VideoAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.YouTubePlayerActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.entities.BookEntity;

import java.util.ArrayList;

public class StoreVideosFragment2 extends Fragment implements VideoAdapter.VideoClickListener{

    private RecyclerView videosGrid;
    private ArrayList<BookEntity> videos = new ArrayList<BookEntity>();
    private ProgressBar progressBar;
    private VideoAdapter adapter;
    /**
     * Host activity kept from onAttach and used as the context for the adapter and both player
     * intents.
     */
    private Activity activity;
    Bundle arguments;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached only when ITEM_LIST is present; otherwise the grid stays empty.
        if (arguments != null
                && arguments.containsKey("ITEM_LIST")) {
            videos = (ArrayList<BookEntity>) arguments.getSerializable("ITEM_LIST");
            arguments.getString("ITEM_TYPE");
            arguments.getString("OUERY_DATA");
            arguments.getString("ITEM_LEVEL");
            adapter = new VideoAdapter(activity,videos,this);
            videosGrid.setAdapter(adapter);
        }
    }

    @Override
    public void onVideoClick(BookEntity item) {
        // A plain substring test on the URL: any URL containing youtube.com takes this branch.
        if(item.getVideoUrl().contains("youtube.com")){
            Intent intent = new Intent(activity,YouTubePlayerActivity.class);
            intent.putExtra("url_extra", item.getVideoUrl());
            intent.putExtra("video_id", item.getBookId());
            intent.putExtra("video_title", item.getTitle());
            intent.putExtra("video_type", item.getBookType());
            startActivity(intent);
        }else {
            ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
            // The stored URL gets a query string appended with the session token, user id,
            // organisation id and mobile=mobile. For values T, U and O, a URL ending in v.mp4
            // becomes v.mp4?authToken=T&userId=U&orgId=O&mobile=mobile.
            startActivity(new Intent(
                    activity, VideoPlayerActivity2.class)
                    .setData(Uri.parse(item.getVideoUrl()
                            + "?authToken=" + applicationLevel.getSessionAuthToken()
                            + "&userId=" + applicationLevel.getUserId()+"&orgId="+applicationLevel.getOrganisationId()+"&mobile=mobile"))
                    .putExtra("ITEM_ID", item.getBookId())
                    .putExtra("ITEM_TITLE", item.getTitle())
                    .putExtra("ITEM_TYPE", item.getBookType())
                    .setAction("com.google.android.exoplayer.demo.action.VIEW"));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object, including its adapter and fields, across configuration
        // changes; onAttach then replaces the activity field with the new host.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_videos_grid_layout, container, false);
        videosGrid = (RecyclerView) view.findViewById(R.id.videos_gridview);
        progressBar = (ProgressBar) view.findViewById(R.id.video_progress_bar);
        // Hidden from the start because this fragment does no loading of its own.
        progressBar.setVisibility(View.GONE);
        videosGrid.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.video_columns_count_extra)));
        arguments = getArguments();
        return view;
    }
}
