/*
 * Pages through the user's wallet transactions, 12 rows per request, into a list shared with
 * WalletTransactionAdapter. The adapter receives this fragment as its LoadMoreListener:
 * setLoadingMore(true) asks for the next page, and setLoadingMore(false) reloads from the start,
 * as onActivityCreated does. Each TransactionsTask picks its offset in onPreExecute and parses
 * into its own list in the background. On success only, onPostExecute appends those rows and
 * stores the offset in skip. When the IS_EXPIRING argument is true, requests also filter and sort
 * the results.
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
import app.reader.adapters.WalletTransactionAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.WalletTransactionEntity;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment has the wallet transactions
 */

public class WalletTransactionsFragment extends Fragment implements WalletTransactionAdapter.LoadMoreListener {
    /**
     * Rows fetched so far. New pages are appended here in onPostExecute, right before the adapter
     * is notified.
     */
    private ArrayList<WalletTransactionEntity> transactions = new ArrayList<>();
    private WalletTransactionAdapter adapter;
    private RecyclerView recyclerView;
    private TransactionsTask loadTask;
    /**
     * Offset of the page last loaded. It is not the number of rows shown. It moves in steps of
     * 12, matching the "limit" sent with each request.
     */
    private int skip = 0;
    /**
     * progressBar covers a full reload, and footerProgressBar covers loading the next page.
     */
    private ProgressBar progressBar, footerProgressBar;
    /**
     * Set by setLoadingMore, read in onPreExecute, and reset in onPostExecute.
     */
    private boolean loadingMore = false;
    /**
     * From the IS_EXPIRING argument and read in doInBackground; it is passed to the adapter as
     * well.
     */
    private boolean expiring = false;
    private String orgCreditLabel;
    private TextView emptyText;

    /**
     * After the pages at 0 and 12 have loaded, this returns 12 while 24 rows may be shown.
     */
    @Override
    public int getLoadedCount() {
        return skip;
    }

    /**
     * Cancels any running request and starts a new one. The flag chosen here is read in
     * onPreExecute, either to request the page 12 past skip or to reset it to 0.
     */
    @Override
    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new TransactionsTask();
        // Tasks run on the thread pool. Cancelling the previous task keeps its onPostExecute from
        // running, so it cannot append stale rows or overwrite skip.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            expiring = bundle.getBoolean("IS_EXPIRING");
            orgCreditLabel = bundle.getString("ORG_CREDIT_LABEL");
        }

        // The column count comes from an integer resource.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));

        adapter = new WalletTransactionAdapter(getActivity(), this, transactions, expiring, orgCreditLabel);
        recyclerView.setAdapter(adapter);

        // The first load goes through the reset path, which clears the list and sets skip to 0.
        setLoadingMore(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View transactionsView = inflater.inflate(R.layout.store_courses_fragment, container, false);
        recyclerView = (RecyclerView) transactionsView.findViewById(R.id.course_items_list);
        progressBar = (ProgressBar) transactionsView.findViewById(R.id.course_progress_bar);
        footerProgressBar = (ProgressBar) transactionsView.findViewById(R.id.course_footer_progress_bar);
        emptyText = (TextView) transactionsView.findViewById(R.id.no_data_text);
        return transactionsView;
    }

    // Load Transactions with skip limit
    public class TransactionsTask extends AsyncTask<Void, String, String> {
        private final ArrayList<WalletTransactionEntity> fetched = new ArrayList<>();
        /**
         * Fixed in onPreExecute, sent in doInBackground, and written to skip only when the request
         * succeeds.
         */
        private int requestSkip;

        @Override
        protected String doInBackground(Void... params) {
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> paramsMap = new HashMap<>();
            // Page size must stay equal to the 12 added in onPreExecute. Otherwise pages
            // overlap or leave gaps.
            paramsMap.put("limit", "12");
            paramsMap.put("skip", "" + requestSkip);

            if (expiring) {
                // Keeps only transactions whose unused value is above 0 and sorts them by
                // validTill; the filter text is sent as it is.
                paramsMap.put("queryData", "{unused: {$gt: 0}}");
                paramsMap.put("sortBy", "validTill");
            }

            try {
                response = ApiClient.sendGet("users/wallet/transactions/get", paramsMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // After an exception, the placeholder response is judged by its status code like any
            // other.
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getBody());
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (byte i = 0; i < jsonArray.length(); i++) {
                        JSONObject transactionObject = jsonArray.getJSONObject(i);
                        WalletTransactionEntity entity = new WalletTransactionEntity();
                        entity.setAmount(transactionObject.getLong("amount"));
                        entity.setClosingBalance(transactionObject.getLong("balance"));
                        entity.setDate(AppUtils.formatIsoDateTime(transactionObject.getJSONObject("createdDate").getString("$date")));
                        // validTill is optional, and the expiry date is "" when it is absent.
                        // amount, balance, createdDate.$date and message are required.
                        if (transactionObject.has("validTill"))
                            entity.setExpiryDate(AppUtils.formatIsoDateTime(transactionObject.getJSONObject("validTill").getString("$date")));
                        else entity.setExpiryDate("");
                        entity.setTitle(transactionObject.getString("message"));
                        fetched.add(entity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Rows parsed before the error are dropped because onPostExecute appends them
                    // only on true, and skip stays unchanged.
                    return "false";
                }
            }
            return response.getStatusCode() == 200 ? "true" : "false";
        }

        @Override
        protected void onPostExecute(String result) {
            // Stops before touching views once the activity is gone or finishing.
            if (getActivity() == null || getActivity().isFinishing()) return;
            footerProgressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            loadingMore = false;
            final ApplicationLevel mApplicationLevel = ApplicationLevel.getInstance();
            if (result.equals("true")) {
                transactions.addAll(fetched);
                // The offset moves only on success. If skip is 12 and the request at 24 fails,
                // skip stays 12, so the next page request asks for 24 again.
                skip = requestSkip;
                adapter.notifyDataSetChanged();
                // The empty message appears only when the adapter reports no items after a
                // successful load.
                if(adapter.getItemCount() == 0) {
                    emptyText.setText(mApplicationLevel.getLocalizedString(R.string.no_transactions_found, "no_transactions_found"));
                    emptyText.setVisibility(View.VISIBLE);
                }
            } else
                Toast.makeText(getActivity(), mApplicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            // Clears the adapter's static flag whether the load succeeded or not.
            if (WalletTransactionAdapter.isLoadingMore)
                WalletTransactionAdapter.isLoadingMore = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyText.setVisibility(View.GONE);
            // Runs on the UI thread before doInBackground, so the new offset is in place before the
            // request reads it. For example, the second page sends skip=12 and gets rows 12–23.
            if (loadingMore) {
                // Request the page after the last one loaded
                requestSkip = skip + 12;
                progressBar.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
            } else {
                // Start again from the first page
                skip = 0;
                requestSkip = 0;
                // The list is cleared and the adapter notified before the request, so rows from
                // the earlier load disappear at once.
                transactions.clear();
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
            }
        }
    }
}
