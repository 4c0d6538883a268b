/*
 * Lists the user's course subscriptions from the server in pages of 12, optionally filtered by
 * running or stopped status, and appends further pages when the adapter asks for more.
 * SubscriptionAdapter calls loadMore through PaginationListener; each call cancels any pending
 * SubscriptionLoadTask and starts a new one on the thread pool. The task's onPreExecute either
 * resets the list and offset or advances the offset by 12. doInBackground fetches and parses one
 * page into the task's own list, and onPostExecute merges it into the shared subscriptions list on
 * the UI thread or rolls the offset back. The fields skip and loadingMore carry paging state
 * between these steps.
 */
package com.galridex.reader.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.ApiClient;
import app.network.ApiResponse;
import app.reader.adapters.SubscriptionAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.SubscriptionEntity;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseSubscriptionsFragment extends Fragment implements SubscriptionAdapter.PaginationListener {

    private RecyclerView coursesList;
    /**
     * Backing list shared with the adapter by reference. It is only cleared or appended to, never
     * replaced, so notifyDataSetChanged reflects every change.
     */
    private ArrayList<SubscriptionEntity> subscriptions;
    private ProgressBar progressBar;
    private ProgressBar footerProgressBar;
    private String itemType;
    private SubscriptionLoadTask loadTask;
    /**
     * Offset of the page being requested. It moves in steps of 12 to match the limit parameter,
     * giving 0, 12 and 24 for the first three pages.
     */
    private int skip = 0;
    /**
     * True when the next task should append a page rather than reload from offset 0. It is read in
     * onPreExecute and cleared when a task's result is handled.
     */
    private boolean loadingMore = false;
    private SubscriptionAdapter adapter;
    private TextView noDataText;
    private ApplicationLevel applicationLevel;


    public CourseSubscriptionsFragment() {
        subscriptions = new ArrayList<SubscriptionEntity>();
    }

    @Override
    public int getPageSize() {
        // Returns the current offset rather than a fixed page size, so after two extra pages it is
        // 24.
        return skip;
    }

    @Override
    public void loadMore(boolean loadMore) {
        loadingMore = loadMore;
        // If the previous task already added 12 to skip but has not finished, its page will never
        // arrive, so the 12 is taken back here. Once a task is cancelled, AsyncTask does not run
        // its onPostExecute, which is where the rollback would otherwise happen.
        if (this.loadTask != null) {
            if (loadTask.advancedSkip && loadTask.getStatus() != AsyncTask.Status.FINISHED)
                skip = skip - 12;
            loadTask.cancel(true);
        }

        loadTask = new SubscriptionLoadTask();
        // The thread pool executor lets the new task start even while a cancelled one is still
        // running on another thread.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        applicationLevel=ApplicationLevel.getInstance();
        Bundle arguments = getArguments();
        if (arguments != null) {
            itemType = arguments.getString("ITEM_TYPE");
        }

        // The column count comes from a resource, so it can differ between screen configurations.
        coursesList.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));
        adapter = new SubscriptionAdapter(getActivity(), this, subscriptions);
        coursesList.setAdapter(adapter);
        // The first load runs with loadingMore false, which clears the list and fetches from
        // offset 0.
        loadMore(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_courses_fragment, container, false);
        coursesList = (RecyclerView) view.findViewById(R.id.course_items_list);
        progressBar = (ProgressBar) view.findViewById(R.id.course_progress_bar);
        footerProgressBar = (ProgressBar) view.findViewById(R.id.course_footer_progress_bar);
         noDataText = (TextView) view.findViewById(R.id.no_data_text);
        return view;
    }

    public class SubscriptionLoadTask extends AsyncTask<Void, String, String> {
        /**
         * Holds a default response so the status check below has an object to read when sendGet
         * throws and the assignment is skipped.
         */
        ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
        ArrayList<SubscriptionEntity> loaded = new ArrayList<SubscriptionEntity>();
        String activeText;
        String inactiveText;
        /**
         * Records that this task added 12 to skip, so only such tasks undo it on failure or
         * cancellation.
         */
        boolean advancedSkip = false;

        @Override
        protected String doInBackground(Void... params) {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("limit", "12");
            parameters.put("skip", skip + "");
            String queryData = "";
            try {
                // itemType is compared, ignoring case, with the localized active and inactive
                // labels read in onPreExecute. The active label sends status Running, the inactive
                // label sends Stopped, and any other value sends an empty JSON object as queries.
                if (itemType.equalsIgnoreCase(activeText)) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("status", "Running");
                    queryData = jsonObject.toString();
                } else if (itemType.equalsIgnoreCase(inactiveText)) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("status", "Stopped");
                    queryData = jsonObject.toString();
                }else {
                    queryData=new JSONObject().toString();
                }
                parameters.put("queries", queryData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                response = ApiClient.sendGet("user/courses/subscriptions/get", parameters);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            // Any status other than 200, including that of the default response, returns false
            // without parsing.
            if (response.getStatusCode() == 200) {
                try {

                    JSONObject responseObject = new JSONObject(response.getBody());
                    JSONArray jsonArray = responseObject.getJSONArray("data");
                    for (byte i =0; i < jsonArray.length(); i++) {
                        SubscriptionEntity subscriptionEntity;
                        JSONObject subscription = jsonArray.getJSONObject(i);
                        subscriptionEntity = new SubscriptionEntity();
                        // Only the title is optional. Every other field read with a get call must
                        // be present. A missing one fails the whole response with "false", and
                        // rows parsed before it are not shown.
                        subscriptionEntity.setTitle(subscription.optString("cname", ""));
                        subscriptionEntity.setPaidCount(subscription.getInt("paid"));
                        subscriptionEntity.setPlan(subscription.getString("planName"));
                        subscriptionEntity.setStatus(subscription.getString("status"));
                        // The subscription id comes from razorpaySubscriptionId when that key
                        // exists and otherwise from stripeSubscriptionId, which must then be
                        // present.
                        if(subscription.has("razorpaySubscriptionId"))
                            subscriptionEntity.setSubscriptionId(subscription.getString("razorpaySubscriptionId"));
                        else
                            subscriptionEntity.setSubscriptionId(subscription.getString("stripeSubscriptionId"));

                        subscriptionEntity.setNextBillingDate(subscription.getString("nextBillingDate"));

                        // startDate arrives as an object whose time field is formatted as
                        // day/month/year with a 12-hour clock and AM/PM marker.
                        JSONObject date=subscription.getJSONObject("startDate");
                        long startDate=date.getLong("time");
                        subscriptionEntity.setDate(AppUtils.formatTimestamp(startDate,"dd/MM/yyyy hh:mm aaa"));
                        loaded.add(subscriptionEntity);
                    }
                    // Parsed rows stay in loaded until onPostExecute, so the shared list is only
                    // changed on the UI thread.
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }

            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Skips all UI work when the fragment is detached or the activity is closing, so a
            // late result changes neither the views nor the list.
            if (getActivity() != null && !getActivity().isFinishing()) {
                footerProgressBar.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                // Cleared here so the next loadMore call decides paging afresh.
                loadingMore = false;
                if (result.equals("true")) {
                    subscriptions.addAll(loaded);
                    adapter.notifyDataSetChanged();
                    // The no-data text appears only after a successful load that leaves the whole
                    // list empty, not when a later page adds nothing to existing rows.
                    if (adapter.getItemCount() == 0) {
                        noDataText.setText(applicationLevel.getLocalizedString(R.string.no_data_found,"no_data_found"));
                        noDataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A failed extra page gives back its 12, so a retry requests the same offset.
                    // A failed first load leaves skip at 0.
                    if (advancedSkip)
                        skip = skip - 12;
                    Toast.makeText(getActivity(), applicationLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
                // Resets the adapter's shared static loadingMore flag once a page has been
                // handled, whatever the result.
                if (SubscriptionAdapter.loadingMore) {
                    SubscriptionAdapter.loadingMore = false;
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            noDataText.setVisibility(View.GONE);
            // Labels are read here, on the UI thread while the fragment is attached, for use in
            // the comparison in doInBackground.
            activeText = getString(R.string.active);
            inactiveText = getString(R.string.inactive);
            // Example: with skip at 12 and loadingMore true, this request uses skip 24 and shows
            // only the footer spinner. A fresh load clears the list, resets skip to 0 and shows
            // the main spinner.
            if (loadingMore) {
                skip = skip + 12;
                advancedSkip = true;
                progressBar.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
            } else {
                subscriptions.clear();
                skip = 0;
                progressBar.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
            }
        }
    }
}
