/*
 * Shows one course's reviews in a RecyclerView and loads them from the server in pages of 12. The
 * skip field holds the offset of the page being fetched. onPreExecute sets it to 0 for a refresh
 * or adds 12 for the next page, and doInBackground sends it with limit 12. onPostExecute parses
 * the page on the UI thread and appends it to the list the adapter shares, or moves skip back by
 * 12 on failure. Each completion clears CourseReviewAdapter.loadMoreRequested and the refreshing
 * flag. loadReviews and getSkip are public, so the next page can be requested from outside the
 * activity.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.CourseReviewAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.ReviewsEntity;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewDetailActivity extends AppCompatActivity {

    /**
     * Offset of the page most recently requested: 0 for the first page, then 12, 24 and so on.
     */
    private int skip = 0;
    private RecyclerView recyclerView;
    /**
     * The same list instance is handed to the adapter, which reads the parsed reviews after
     * refreshReviews.
     */
    private ArrayList<ReviewsEntity> reviews = new ArrayList<>();
    /**
     * True only for the first load from onCreate. It makes onPreExecute restart at offset 0 with
     * the centre progress bar instead of the footer bar.
     */
    private boolean refreshing = false;
    private ProgressBar progressBar,footerProgressBar;

    private CourseReviewAdapter adapter;
    private FetchReviewsTask reviewsTask;
    private String courseId;

    /**
     * The user's own review, when present, is added before the page entries and is flagged true
     * for AppUtils.parseReview. A missing "data" array throws a JSONException, which onPostExecute
     * handles. Timestamps are read as ISO-8601 in UTC with milliseconds and a literal Z.
     */
    private void parseReviews(JSONObject response) throws JSONException{
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        if(response.has("userReview"))
        {
            JSONObject reviewObj = response.getJSONObject("userReview");
            ReviewsEntity entity = AppUtils.parseReview(reviewObj, utcFormat,true);
            reviews.add(entity);
        }
        JSONArray list = response.getJSONArray("data");

        for(byte i = 0; i<list.length(); i++)
        {
            JSONObject reviewObj = list.getJSONObject(i);
            ReviewsEntity entity = AppUtils.parseReview(reviewObj, utcFormat,false);
            reviews.add(entity);
        }
    }

    public int getSkip() {
        return skip;
    }

    /**
     * Keeps the parsed JSON in a field so the reviews can be added to the shared list on the UI
     * thread rather than in the background.
     */
    private class FetchReviewsTask extends AsyncTask<Void,Void,String>{
        private JSONObject response;

        @Override
        protected String doInBackground(Void... voids) {
            // "true" means HTTP 200 with a body that parses as JSON. The reviews themselves are
            // added on the UI thread in onPostExecute.
            String message = "false";
            ApiResponse result = new ApiResponse("",AppUtils.sessionCounter);

            Map<String,String> params = new HashMap<>();
            params.put("limit","12");

            params.put("skip",String.valueOf(skip));

            String apiCall = "/courses/"+courseId+"/description/reviews/get";
            try {
                // An IOException is only logged, and the result then depends on the status code of
                // the placeholder response built above.
                result = ApiClient.sendGet(apiCall,params);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(result.getStatusCode() == 200)
            {
                try {
                    response = new JSONObject(result.getBody());
                    message = "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return  message;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            footerProgressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            refreshing = false;
            CourseReviewAdapter.loadMoreRequested = false;
            if(result.equalsIgnoreCase("true"))
            {
                // Records the list size before parsing, so a page that fails midway can be removed
                // and no partial page stays. For example, with 24 reviews and a failure after 5
                // new ones, entries 24 to 28 are removed.
                int start = reviews.size();
                try {
                    parseReviews(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    reviews.subList(start, reviews.size()).clear();
                    result = "false";
                }
            }
            if(result.equalsIgnoreCase("true"))
            {
                adapter.refreshReviews();
            }
            else{
                // The page was not loaded, so the next load-more asks for the same offset again.
                if(skip > 0)
                {
                    skip -= 12;
                }
                ApplicationLevel appLevel = ApplicationLevel.getInstance();
                Toast.makeText(ReviewDetailActivity.this,appLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"),Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A refresh starts from the first page; otherwise the next page of 12 is requested.
            if(refreshing)
            {
                skip = 0;
                progressBar.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
            }
            else{
                skip += 12;
                progressBar.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Any running load is cancelled first, so only the newest task posts its page. A cancelled
     * AsyncTask does not run onPostExecute.
     */
    public void loadReviews(){
        if(reviewsTask != null)
        {
            reviewsTask.cancel(true);
        }
        reviewsTask = new FetchReviewsTask();
        reviewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void) null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trending_feeds);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = (ProgressBar)findViewById(R.id.discussion_progress_bar);
        footerProgressBar = (ProgressBar)findViewById(R.id.discussion_footer_progress_bar);

        findViewById(R.id.no_data_message).setVisibility(View.GONE);
        findViewById(R.id.empty_list_icon).setVisibility(View.GONE);
        findViewById(R.id.no_content_button).setVisibility(View.GONE);

        recyclerView = (RecyclerView)findViewById(R.id.discussion_vertical_list);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(ReviewDetailActivity.this,LinearLayoutManager.VERTICAL,false));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(ApplicationLevel.getInstance().getLocalizedString(R.string.course_reviews, "course_reviews"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        courseId = getIntent().getStringExtra("course_id");

        adapter = new CourseReviewAdapter(this,reviews,courseId);
        recyclerView.setAdapter(adapter);
        // The first page is loaded as a refresh, so skip starts at 0 and the centre progress bar
        // shows.
        if(reviews.size() == 0)
        {
            refreshing = true;
            loadReviews();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
