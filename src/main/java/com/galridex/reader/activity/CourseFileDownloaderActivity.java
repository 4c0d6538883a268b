/*
 * Shows one downloadable course item: it loads the item's HTML description into a WebView, offers
 * a download link opened by another app, and lets the user step to the previous or next item by
 * broadcasting an OPEN_COURSE_ITEM action and finishing. For items that are neither completed nor
 * samples, moving next first runs a CompleteItemTask, and the NetworkCallback methods below handle
 * its spinner, errors and completed-item report, finishing only when the reported id matches this
 * item. While the screen is resumed, a repeating timer and the pause handler report time spent to
 * the server, except for samples and after completion. A background count of discussion posts
 * feeds the toolbar badge through invalidateOptionsMenu and onPrepareOptionsMenu.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.callbacks.NetworkCallback;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.CompleteItemTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseFileDownloaderActivity extends AppCompatActivity implements NetworkCallback {

	private String itemId = "";
	private String courseId = "";
	private String itemTitle = "";
	
	/**
	 * Set once from the IS_SAMPLE extra; sample items skip time tracking, use preview endpoints
	 * and move on without being marked complete.
	 */
	public boolean isSample = false;
	private boolean allowDiscussion = true;
	/**
	 * Written by the background fetch and read on the UI thread in onPrepareOptionsMenu; zero
	 * hides the badge.
	 */
	private int discussionCount = 0;
	private boolean isCompleted = false;

	private WebView descriptionWebView;
	private ProgressBar progressBar; 
	private ApplicationLevel applicationLevel;

	/**
	 * Holds the last started completion task so that another tap on next cancels it before
	 * starting a new one.
	 */
	private CompleteItemTask downloadTask;	
			
	/**
	 * Asks for at most one activity record, since only the "total" field of the reply is read; a
	 * 200 reply that parses stores the total and returns "true", and any other outcome returns
	 * null and leaves the count unchanged.
	 */
	private void fetchDiscussionCount() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
				Map<String, String> params_Map = new HashMap<String, String>();
				params_Map.put("limit", "1");
				params_Map.put("skip", "0");
				params_Map.put("courseId", courseId);
				params_Map.put("courseItemId", itemId);
				try {
					// If the request throws, the placeholder response built above is the one whose
					// status is checked next.
					response = ApiClient.sendGetAfterLogin("activities/organization/" + applicationLevel.getOrganisationId(), params_Map, true);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (response.getStatusCode() == 200) {
					try {
						JSONObject jsonObject = new JSONObject(response.getBody());
						discussionCount = jsonObject.optInt("total", 0);
						return "true";
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Re-running onPrepareOptionsMenu is what redraws the badge with the new count.
				if(result != null && result.equalsIgnoreCase("true")) {
					CourseFileDownloaderActivity.this.invalidateOptionsMenu();
				}
			}
		}.execute((Void) null);
	}
	
	/**
	 * Completed and sample items just move on, broadcasting with enableNextItem false and
	 * finishing. Otherwise nothing moves yet: a CompleteItemTask runs on the thread pool, and
	 * onItemCompleted does the broadcast and finish once the item is confirmed.
	 */
	private void onNextClick(View v) {
		if(isCompleted || isSample) {
			broadcastItemAction(itemId, "next", false);
			stopProgressTimer();
			finish();
		} else {
			if (downloadTask != null) {
				downloadTask.cancel(true);
			}
			downloadTask = new CompleteItemTask(this, this, courseId, itemId, 0L);
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Going back never changes completion state; the timer is stopped before finishing, and
	 * onPause still reports the time since the last tick.
	 */
	private void onPrevClick(View v) {
		broadcastItemAction(itemId, "prev", false);
		stopProgressTimer();
		finish();
	}

	/**
	 * Hands a download URL to whichever app handles ACTION_VIEW. Sample items use the preview path
	 * with only the organisation id, while other items also pass the session auth token and user
	 * id as query parameters.
	 */
	private void onDownloadClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if(isSample) {
			intent.setData(Uri.parse(ApiClient.serverUrl("https://api.example/readerapi/") + "preview/courses/" + courseId + "/files/" + itemId + "/download?orgId=" + applicationLevel.getOrganisationId() + "&mobile=mobile"));
		} else {
			intent.setData(Uri.parse(ApiClient.serverUrl("https://api.example/readerapi/") + "/courses/" + courseId + "/files/" + itemId + "/download?authToken=" + applicationLevel.getSessionAuthToken() + "&userId=" + applicationLevel.getUserId() + "&orgId=" + applicationLevel.getOrganisationId() + "&mobile" + "=mobile"));
		}
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		applicationLevel = ApplicationLevel.getInstance();
		AppSettingsStore appSettingsStore = AppSettingsStore.getInstance(this);
		
		// FLAG_SECURE, which keeps the window out of screenshots and non-secure displays, is set
		// only when isMobileDataAllowed returns true.
		if (applicationLevel.isMobileDataAllowed()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}

		setContentView(R.layout.activity_course_file_downloader);
		descriptionWebView = (WebView) findViewById(R.id.description_webview);
		Button downloadButton = (Button) findViewById(R.id.download_button);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		View seperatorView = findViewById(R.id.view_seperator);
		TextView nextItemTextView = (TextView) findViewById(R.id.next_item_label);
		TextView prevItemTextView = (TextView) findViewById(R.id.prev_item_label);
		
		setSupportActionBar(toolbar);

		Intent intent = getIntent();

		itemId = intent.getStringExtra("ITEM_ID");
		courseId = intent.getStringExtra("COURSE_ID");
		itemTitle = intent.getStringExtra("ITEM_TITLE");
		isSample = intent.getBooleanExtra("IS_SAMPLE", false);
		isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
		String itemIndex = intent.getStringExtra("INDEX");

		// Without this extra, discussion stays allowed, which drives both the menu button and the
		// count fetch.
		if (intent.hasExtra("ALLOW_DISCUSSION"))
			allowDiscussion = intent.getBooleanExtra("ALLOW_DISCUSSION", true);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setTitle(itemTitle);
		}

		downloadButton.setText(applicationLevel.getLocalizedString(R.string.download, "download"));
		// The label matches the branch onNextClick takes: next_item when it only moves on,
		// complete_and_continue when it first marks the item complete.
		if (isCompleted || isSample) {
			nextItemTextView.setText(applicationLevel.getLocalizedString(R.string.next_item, "next_item"));
		} else {
			nextItemTextView.setText(applicationLevel.getLocalizedString(R.string.complete_and_continue, "complete_and_continue"));
		}
		prevItemTextView.setText(applicationLevel.getLocalizedString(R.string.prev_item, "prev_item"));
		// An INDEX of "first" means there is no previous item, so the previous label and its
		// separator are removed.
		if (itemIndex.equals("first")) {
				prevItemTextView.setVisibility(View.GONE);
				seperatorView.setVisibility(View.GONE);
		}
		nextItemTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNextClick(v);
			}
		});

		prevItemTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPrevClick(v);
			}
		});
		// Samples load from the preview endpoint; other items use the v1 path, and ArticleLoadTask
		// adds apiVersion 2 only for them.
		if(isSample) {
			new ArticleLoadTask().execute("preview/courses/" + courseId + "/articles/" + itemId + "/get");
		} else {
			new ArticleLoadTask().execute("v1/courses/" + courseId + "/articles/" + itemId + "/get");
		}
		// The count is fetched only for a logged-in user with a connection and allowed discussion;
		// otherwise the badge keeps the initial zero and stays hidden.
		if (appSettingsStore.isLoggedIn() && AppUtils.isNetworkConnected(this) && allowDiscussion) {
			fetchDiscussionCount();
		}
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onDownloadClick(view);
			}
		});
	}

	/**
	 * Fetches the item description off the UI thread and returns one of four strings, "true",
	 * "false", "no_internet" or "not_availabe", which onPostExecute switches on; doInBackground
	 * never returns null, so the switch always gets a value.
	 */
	private class ArticleLoadTask extends AsyncTask<String, Void, String> {

		/**
		 * Filled by doInBackground and read in onPostExecute: the description on success, the two
		 * dates only when the item is outside its time window.
		 */
		String description;
		String availableFrom;
		String availableUntil;

		@Override
		protected String doInBackground(String... params) {
			if (AppUtils.isNetworkConnected(CourseFileDownloaderActivity.this)) {
				ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
				Map<String, String> params_Map = new HashMap<String, String>();
				if(!isSample)
					params_Map.put("apiVersion", "2");
				try {
					response = ApiClient.sendGet(params[0], params_Map);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (response.getStatusCode() == 200) {
					try {
						JSONObject jsonObject = null;
						jsonObject = new JSONObject(response.getBody());
						// A time-based item is blocked only when galridex:isAvailable is present
						// and false; a missing flag counts as available. Both timestamps must then
						// exist, or getLong throws and the result becomes "false".
						if(!isSample && jsonObject.has("galridex:availability")
								&& jsonObject.getString("galridex:availability").equalsIgnoreCase("timebased")
								&& !jsonObject.optBoolean("galridex:isAvailable", true)) {
							availableFrom = AppUtils.formatTimestamp(jsonObject.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
							availableUntil = AppUtils.formatTimestamp(jsonObject.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
							return "not_availabe";
						}
						// A missing description loads as an empty page rather than failing.
						description = jsonObject.optString("galridex:fileDescription", "");
						return "true";
					} catch (JSONException e) {
						e.printStackTrace();
						return "false";
					}
				} else {
					return "false";
				}
			} else {
				return "no_internet";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The spinner is hidden and the parent container is shown whatever the result.
			progressBar.setVisibility(View.GONE);
			switch (result) {
				case "true":
					// A base URL lets relative links and images in the description resolve against
					// the API server.
					descriptionWebView.loadDataWithBaseURL("https://api.example/readerapi/", description, "text/html", "UTF-8", null);
					break;
				case "no_internet":
					Toast.makeText(CourseFileDownloaderActivity.this, applicationLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
					break;
				// Pressing OK also finishes the activity; cancelling the dialog instead leaves the
				// screen open without a description.
				case "not_availabe":
					String message = applicationLevel.getFormattedLocalizedString(R.string.item_availability_alert, "item_availability_alert", availableFrom, availableUntil);
					new AlertDialog.Builder(CourseFileDownloaderActivity.this).setMessage(message).setCancelable(true).setPositiveButton(applicationLevel.getLocalizedString(R.string.ok, "ok"), (dialog, which) -> {
						dialog.dismiss();
						finish();
					}).show();
					break;
				default:
					Toast.makeText(CourseFileDownloaderActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
					break;
			}
			CourseFileDownloaderActivity.this.findViewById(R.id.parent_container).setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.course_pdf_player_menu, menu);
		// The menu resource also holds bookmark and print items, which this screen hides; the
		// discussion button follows allowDiscussion.
		menu.findItem(R.id.bookmark).setVisible(false);
		menu.findItem(R.id.print_pdf).setVisible(false);
		menu.findItem(R.id.discussion_action_button).setVisible(allowDiscussion);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Recreated on each resume and cancelled on pause; null when no timer is running.
	 */
	Timer progressTimer;
	TimerTask progressTimerTask;

	private void openDiscussion(View v) {
		Intent intent = new Intent(this, CourseItemDiscussionActivity.class);
		intent.putExtra("ITEM_ID", itemId);
		intent.putExtra("ITEM_TITLE", itemTitle);
		intent.putExtra("COURSE_ID", courseId);
		intent.putExtra("IS_SAMPLE", isSample);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The badge shows the count only when it is above zero. Clicks on a custom action view do
		// not reach onOptionsItemSelected, so the listener that opens the discussion is attached
		// here on each prepare.
		if (allowDiscussion) {
			menu.findItem(R.id.discussion_action_button).setVisible(true);
			View discussionActionView = menu.findItem(R.id.discussion_action_button).getActionView();
			TextView discussionCountTextView = (TextView) discussionActionView.findViewById(R.id.discussion_count);
			if (discussionCount > 0) {
				discussionCountTextView.setVisibility(View.VISIBLE);
				discussionCountTextView.setText(String.valueOf(discussionCount));
			} else {
				discussionCountTextView.setVisibility(View.GONE);
			}
			discussionActionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openDiscussion(v);
				}
			});
		} else {
			menu.findItem(R.id.discussion_action_button).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Set once the item is confirmed complete, so the onPause that follows finish skips
	 * reportTimeSpent.
	 */
	private boolean markedComplete = false;
	
	@Override
	public void onError(String string) {
		progressBar.setVisibility(View.GONE);
		Toast.makeText(this, string, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onComplete() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemCompleted(String key, String completedItemId) {

		if (completedItemId.equalsIgnoreCase(itemId)) {
			progressBar.setVisibility(View.GONE);
			markedComplete = true;
			AppSettingsStore.getInstance(this).markCourseCompleted(courseId, itemId);
			broadcastItemAction(itemId, "next", true);
			finish();
		}
	}

	@Override
	public void onStart2() {
		progressBar.setVisibility(View.GONE);
		Toast.makeText(this, applicationLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"),
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app process for
	 * OPEN_COURSE_ITEM get the item id, direction and enableNextItem flag.
	 */
	private void broadcastItemAction(String itemId, String action, boolean enableNextItem) {
		Intent intent = new Intent("OPEN_COURSE_ITEM");
		intent.putExtra("CURRENT_ITEM_ID", itemId);
		intent.putExtra("ACTION", action);
		intent.putExtra("ENABLE_NEXT_ITEM", enableNextItem);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		startProgressTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Time is reported before the timer stops, covering the seconds since the last tick or the
		// resume.
		reportTimeSpent();
		stopProgressTimer();
	}
	
	/**
	 * Creates the timer task that resets the start time and reports one
	 * minute spent by the user on this item to the server.
	 */
	public void createProgressTimerTask() {
		progressTimerTask = new TimerTask() {
			@Override
			public void run() {
				CourseFileDownloaderActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						startTime = System.currentTimeMillis();
					}
				});
				// Sending request in the timer's background thread to the server for
				// updating progress;
				sendTimeUpdate(60);
			}
		};
	}

	/**
	 * A cancelled java.util.Timer cannot schedule again, so each resume builds a new one. The
	 * first tick comes 60 seconds after resume and then every 60 seconds, and startTime is reset
	 * so the pause report counts only from here.
	 */
	public void startProgressTimer() {
		if (isSample)
			return;
		progressTimer = new Timer();
		startTime = System.currentTimeMillis();
		createProgressTimerTask();
		progressTimer.schedule(progressTimerTask, 60 * 1000, 60 * 1000);
	}

	/**
	 * Cancelling drops the pending task; setting the field to null makes a second call, such as
	 * the one in onPause after a prev or next tap, do nothing.
	 */
	public void stopProgressTimer() {
		if (isSample)
			return;
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
	}

	/**
	 * Start of the span not yet reported; reset on resume and on each timer tick.
	 */
	long startTime = System.currentTimeMillis();

	Map<String, String> timeUpdateParams = new HashMap<String, String>();

	/**
	 * Runs on the calling thread, either the timer thread or an AsyncTask worker. Without a
	 * connection the seconds are dropped, and request failures are only printed.
	 */
	private void sendTimeUpdate(int timeSpent) {
		if (AppUtils.isNetworkConnected(this)) {
			Map<String, String> timeUpdateParams = new HashMap<String, String>();
			timeUpdateParams.put("itemId", itemId);
			timeUpdateParams.put("time", String.valueOf(timeSpent));
			timeUpdateParams.put("apiVersion", "2");
			try {
				ApiClient.postRequest("/courses/" + courseId + "/time/update", timeUpdateParams);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the whole seconds since startTime. Example: pausing 150 seconds after resume, the
	 * ticks at 60 and 120 each sent 60 and reset startTime, so this sends 30, making 150 in all; a
	 * span of 59.9 seconds truncates to 59.
	 */
	private void reportTimeSpent() {
		if (isSample || markedComplete)
			return;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				long currentTime = System.currentTimeMillis();
				int timeSpent = (int) ((currentTime - startTime) / 1000L);
				sendTimeUpdate(timeSpent);
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
	}
}
