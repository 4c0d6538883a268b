/*
 * Lists the videos passed in the ITEM_LIST extra in a grid whose column count comes from an
 * integer resource, with ITEMS_TITLE as the toolbar title. The activity is the adapter's click
 * listener: YouTube links open YouTubePlayerActivity, and all other URLs open VideoPlayerActivity2
 * with the session credentials appended to the address.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.VideoAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookEntity;

import java.util.ArrayList;

public class LibraryEndLevelVideoListActivity extends AppCompatActivity  implements
        VideoAdapter.VideoClickListener {

    /**
     * Static, so onCreate replaces it for every new instance and the last list stays reachable
     * after the activity ends.
     */
    public static ArrayList<BookEntity> items = new ArrayList<BookEntity>();
    public ProgressBar videoProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_library_end_level_video_list);
        RecyclerView videoRecyclerView = (RecyclerView) findViewById(R.id.videos_gridview);
        videoProgressBar = (ProgressBar) findViewById(R.id.video_progress_bar);
        videoProgressBar.setVisibility(View.GONE);
        videoRecyclerView.setLayoutManager(new GridLayoutManager(LibraryEndLevelVideoListActivity.this, (getResources().getInteger(R.integer.video_columns_count_extra))));


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        // Unchecked cast: the sender must put an ArrayList of BookEntity under ITEM_LIST.
        items = (ArrayList<BookEntity>) intent.getSerializableExtra("ITEM_LIST");
        intent.getStringExtra("ITEMS_TYPE");
        String title = intent.getStringExtra("ITEMS_TITLE");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        VideoAdapter videoAdapter = new VideoAdapter(LibraryEndLevelVideoListActivity.this, items, LibraryEndLevelVideoListActivity.this);
        videoRecyclerView.setAdapter(videoAdapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onVideoClick(BookEntity item) {

        // A substring test, so any URL containing youtube.com anywhere takes the YouTube path.
        if (item.getVideoUrl().contains("youtube.com")) {
            Intent intent = new Intent(LibraryEndLevelVideoListActivity.this,
                    YouTubePlayerActivity.class);
            intent.putExtra("url_extra",
                    item.getVideoUrl());
            intent.putExtra("video_id", item.getBookId());
            intent.putExtra("video_title", item.getTitle());
            intent.putExtra("video_type", item.getBookType());
            startActivity(intent);

        } else {

            ApplicationLevel appLevel = ApplicationLevel.getInstance();
            // The auth token, user id and organisation id are appended as a query string that
            // begins with '?'. For example, a path ending in v.mp4 becomes
            // v.mp4?authToken=…&userId=…&orgId=…, and the player receives it as the intent data
            // along with the item's id, title and type.
            startActivity(new Intent(LibraryEndLevelVideoListActivity.this, VideoPlayerActivity2.class)
                    .setData(Uri.parse(item.getVideoUrl() + "?authToken=" + appLevel.getSessionAuthToken() + "&userId=" + appLevel.getUserId() + "&orgId=" + appLevel.getOrganisationId()))
                    .putExtra("ITEM_ID", item.getBookId())
                    .putExtra("ITEM_TITLE",item.getTitle())
                    .putExtra("ITEM_TYPE", item.getBookType())
                    .setAction("com.google.android.exoplayer.demo.action.VIEW"));
        }
    }
}
