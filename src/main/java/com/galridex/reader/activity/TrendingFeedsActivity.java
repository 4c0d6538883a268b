/*
 * Shows a paged hashtag feed in a RecyclerView. The feed id comes from the FEED_ID extra or from
 * the data URI, and FeedLoadTask fetches 12 items at a time at offset skip. Each fetch appends to
 * feeds, which is handed to the adapter. The loading flag tells onPreExecute whether this is a
 * fresh load, which resets skip, or a load-more, which advances it. skip and feeds are saved with
 * the instance state, so a recreated screen restores them instead of fetching again.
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

import app.reader.adapters.TrendingFeedsAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrendingFeedsActivity extends AppCompatActivity {

	public class FeedLoadTask extends AsyncTask<String, Void, String> {

	    /**
	     * Result code read back in onPostExecute: "true", "false", the auth-mismatch text, or ""
	     * when the response is neither a mismatch nor HTTP 200.
	     */
	    String status = "";

	    @Override
	    protected String doInBackground(String... params) {

		ApiResponse apiResponse = new ApiResponse("",
			AppUtils.sessionCounter);
		Map<String, String> paramsMap = new HashMap<String, String>();
		String url = feedId + "/hashtagfeed";

		// The page size of 12 must match the step used to move skip in onPreExecute and
		// onPostExecute.
		paramsMap.put("limit", "12");
		paramsMap.put("skip", "" + skip);

		try {
		    apiResponse = ApiClient.sendGetAfterLogin(url, paramsMap,
			    true);
		} catch (IllegalStateException e) {
		    e.printStackTrace();
		    status = "false";
		} catch (IOException e) {
		    e.printStackTrace();
		    status = "false";
		}

		// The auth-mismatch body is checked before the status code, so it wins even on HTTP 200.
		if (apiResponse.getBody().equals("Auth token do not match")) {

		    status = "Auth token do not match";
		} else if (apiResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {

		    try {
			JSONObject jRespObj = new JSONObject(apiResponse.getBody());

			JSONArray feedArray = jRespObj.getJSONArray("data");

			// Items are appended to the existing list, so each page extends what is already shown.
			for (int i = 0; i < feedArray.length(); i++) {
			    feeds.add(AppUtils
				    .parseDiscussionEntity(feedArray
					    .getJSONObject(i)));
			}

			status = "true";
		    } catch (org.json.JSONException e) {
			e.printStackTrace();
			status = "false";
		    }
		}

		return status;
	    }

	    @Override
	    protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Hides both bars and clears loading and the adapter's static loadingMore flag, so a later
		// scroll can request the next page.
		progressBar.setVisibility(View.GONE);
		footerProgressBar.setVisibility(View.GONE);
		loading = false;
		TrendingFeedsAdapter.loadingMore = false;

		if(status.equals("Auth token do not match")) {
		    // On a token mismatch the user is sent to login and this screen closes.
		    cancel(true);
		    AppUtils.redirectToLogin(TrendingFeedsActivity.this);
		    TrendingFeedsActivity.this.finish();
		} else if (status.equals("true")) {
		    adapter.setDiscussions(feeds);
		} else {
		    // Rolls back the advance made in onPreExecute so a retry asks for the same page; for
		    // example, skip 24 returns to 12, and 0 stays 0.
		    if (skip >= 12) {
			skip -= 12;
		    }
		    Toast.makeText(
			    TrendingFeedsActivity.this,
			    ApplicationLevel.getInstance().getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
			    Toast.LENGTH_SHORT).show();
		}

	    }

	    @Override
	    protected void onPreExecute() {
		super.onPreExecute();

		// loading true means a fresh load, so skip becomes 0 and the full-screen bar shows;
		// otherwise skip steps 0, 12, 24 and the footer bar shows.
		if (loading) {
		    skip = 0;
		    progressBar.setVisibility(View.VISIBLE);
		    footerProgressBar.setVisibility(View.GONE);
		} else {
		    skip += 12;
		    progressBar.setVisibility(View.GONE);
		    footerProgressBar.setVisibility(View.VISIBLE);
		}
	    }

	}

	public int getSkip() {
		return skip;
	}

	public FeedLoadTask loadTask;
	private ArrayList<DiscussionEntity> feeds = new ArrayList<>();
	private TrendingFeedsAdapter adapter;
	private int skip = 0;
	private ProgressBar progressBar;
	private ProgressBar footerProgressBar;
	private boolean loading = false;
	private String feedId = "";

	/**
	 * Cancels any task still running so only one request is active, then runs the new one on the
	 * thread pool executor.
	 */
	public void loadFeed(String year) {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new FeedLoadTask();
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, year);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Do not allow screenshot if WIFI_ONLY set
		if (ApplicationLevel.getInstance().isWifiOnly())
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);

		setContentView(R.layout.activity_trending_feeds);

		if (savedInstanceState != null) {

			// Restoring feeds and skip lets the size check below skip the initial fetch.
			skip = savedInstanceState.getInt("skip");
			feeds = (ArrayList<DiscussionEntity>) savedInstanceState
					.getSerializable("data");
		} else {
			skip = 0;
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		progressBar = (ProgressBar) findViewById(R.id.discussion_progress_bar);

		footerProgressBar = (ProgressBar) findViewById(R.id.discussion_footer_progress_bar);

		RecyclerView verticalList = (RecyclerView) findViewById(R.id.discussion_vertical_list);

		verticalList.setVisibility(View.VISIBLE);
		LinearLayoutManager llm = new LinearLayoutManager(this,
			LinearLayoutManager.VERTICAL, false);
		verticalList.setLayoutManager(llm);
		Intent intent = getIntent();
		if(intent.hasExtra("FEED_ID")) {
		    feedId = intent.getStringExtra("FEED_ID");
		} else {
		    feedId = getIntent().getData().toString().split("/")[3];
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle("#" + feedId);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		adapter = new TrendingFeedsAdapter(this, feeds);
		verticalList.setAdapter(adapter);

		// Fetches only when nothing was restored; setting loading first makes onPreExecute treat
		// this as a fresh load.
		if (feeds.size() == 0 && !loading) {
			loading = true;
			loadFeed("");
		}

	}

	@Override
	public void onDestroy() {
		// Cancels the pending request so its callbacks do not touch views after destruction.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		super.onDestroy();
	}

 	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 int id = item.getItemId();
		 if (id == android.R.id.home) {
	            onBackPressed();
	            return true;
	        }
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves the offset and loaded items so a recreated activity continues from the same page.
		savedInstanceState.putInt("skip", skip);
		savedInstanceState.putSerializable("data", feeds);
	}
}
