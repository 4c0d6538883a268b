/*
 * Shows a paged leaderboard for one assessment of a course. It reads course_id, assessment_id and
 * the current user's own name, rank, marks and picture from the launching intent.
 * LeaderBoardLoadTask loads pages of 12 rows, appends them to entries and refreshes the adapter.
 * The shared skip offset moves forward in onPreExecute and is rolled back on failure, while
 * refreshing chooses between a reload from offset 0 and the next page. loadNextPage and getSkip
 * are public entry points, and LeaderBoardAdapter.loadingMore is cleared whenever a page finishes.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.LeaderBoardAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderBoardActivity extends AppCompatActivity {

    private ProgressBar discussionProgressBar, footerProgressBar;
    public int getSkip() {
        return skip;
    }

    private String courseId;
    private String assessmentId;
    private LeaderBoardAdapter adapter;
    /**
     * Cancels any running task before starting a new one on the thread pool. A cancelled AsyncTask
     * skips onPostExecute, so only the newest task appends rows.
     */
    public void loadNextPage() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LeaderBoardLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private final ArrayList<LeaderBoardEntity> entries = new ArrayList<>();

    private LeaderBoardLoadTask loadTask;
    private ApplicationLevel appLevel;
    /**
     * True only for the first load. onPostExecute clears it, so every later loadNextPage advances
     * the offset.
     */
    private boolean refreshing = false;
    /**
     * Offset of the page being requested, moved in steps of 12.
     */
    private int skip = 0;
    DecimalFormat marksFormat = new DecimalFormat("0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appLevel = ApplicationLevel.getInstance();
        // FLAG_SECURE keeps this window out of screenshots and screen recordings while the setting
        // returns true.
        if (appLevel.isMobileDataAllowed()) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_trending_feeds);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        appLevel = ApplicationLevel.getInstance();
        discussionProgressBar = (ProgressBar) findViewById(R.id.discussion_progress_bar);
        footerProgressBar = (ProgressBar) findViewById(R.id.discussion_footer_progress_bar);
        // The layout is shared with a feed screen, so its empty-state views are hidden and the
        // list is made visible.
        findViewById(R.id.no_data_message).setVisibility(View.GONE);
        findViewById(R.id.empty_list_icon).setVisibility(View.GONE);
        findViewById(R.id.no_content_button).setVisibility(View.GONE);
        RecyclerView discussionsLV = (RecyclerView) findViewById(R.id.discussion_vertical_list);
        discussionsLV.setVisibility(View.VISIBLE);
        discussionsLV.setLayoutManager(new LinearLayoutManager(LeaderBoardActivity.this, LinearLayoutManager.VERTICAL, false));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(appLevel.getLocalizedString(R.string.leaderboard, "leaderboard"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        Intent intent = getIntent();

        courseId = intent.getStringExtra("course_id");
        assessmentId = intent.getStringExtra("assessment_id");
        String marks = intent.getStringExtra("marks");
        String rank = intent.getStringExtra("rank");
        String name = intent.getStringExtra("name");
        String profilePicUrl = intent.getStringExtra("profile_pic_url");
        // The adapter gets the same entries list that pages are appended to, plus the current
        // user's own row.
        adapter = new LeaderBoardAdapter(LeaderBoardActivity.this, entries, name, rank, marks, profilePicUrl);
        discussionsLV.setAdapter(adapter);


        // An empty list means a first load, which is run as a refresh from offset 0.
        if (entries.size() == 0) {
            refreshing = true;
            loadNextPage();
        }

    }

    private class LeaderBoardLoadTask extends AsyncTask<Void, Void, String> {

        private final ArrayList<LeaderBoardEntity> pageEntries = new ArrayList<>();

        @Override
        protected String doInBackground(Void... arg0) {
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);

            Map<String, String> values = new HashMap<String, String>();

            // The limit must stay in step with the 12 that onPreExecute and onPostExecute add to
            // and subtract from skip.
            values.put("limit", "12");
            values.put("skip", String.valueOf(LeaderBoardActivity.this.skip));
            values.put("assessmentId", assessmentId);
            values.put("courseId", courseId);
            String api_call = "assessments/" + assessmentId + "/org/reports";

            try {
                response = ApiClient.sendGet(api_call, values);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject responseObject = new JSONObject(response.getBody());
                    JSONArray data = responseObject.getJSONArray("data");
                    for (byte index = 0; index < data.length(); index++) {
                        LeaderBoardEntity leaderBoardEntity = new LeaderBoardEntity();
                        JSONObject jsonObject = data.getJSONObject(index);
                        leaderBoardEntity.setName(jsonObject.getString("fname"));
                        // Marks are shown with two decimals. For example, 7.5 becomes "7.50" and
                        // 12 becomes "12.00".
                        leaderBoardEntity.setMarksObtainer(marksFormat.format(jsonObject.getDouble("marksObtained")));
                        leaderBoardEntity.setRank(jsonObject.getInt("rank"));
                        leaderBoardEntity.setProfileImageUrl("https://api.example/readerapi/profile/"+
                                jsonObject.getString("userId") +"/" + "thumb");
                        pageEntries.add(leaderBoardEntity);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A JSON error partway through the array still returns "true", so the rows parsed
                // before it are shown and the offset stays advanced.
                return "true";
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            footerProgressBar.setVisibility(View.GONE);
            discussionProgressBar.setVisibility(View.GONE);
            LeaderBoardActivity.this.refreshing = false;
            // The adapter's static flag is cleared whether the page loaded or failed.
            LeaderBoardAdapter.loadingMore = false;
            if (result.equalsIgnoreCase("true")) {
                entries.addAll(pageEntries);
                adapter.refresh();
            } else {
                // Undoes the step from onPreExecute, floored at 0. A failed request at 24 returns
                // skip to 12, so the next call asks for 24 again.
                skip = Math.max(0, skip - 12);
                Toast.makeText(LeaderBoardActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A refresh restarts at 0 under the full-screen spinner. A next-page load adds 12
            // before doInBackground reads skip (0 becomes 12) and shows the footer spinner.
            if (refreshing) {
                skip = 0;
                discussionProgressBar.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
            } else {
                skip += 12;
                discussionProgressBar.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
            }
        }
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
}
