/*
 * Lists sales transactions fetched from the server in pages of 12, above summary figures for total
 * count, successful count, amount and affiliate commission. Status, channel and item filters come
 * from a bottom sheet or from removable tag chips, and an optional custom date range can also be
 * applied. Every change clears the shared list and calls onLoadMore, which cancels any running
 * TransactionsLoadTask and starts a new one. That task sets skip in onPreExecute, queries and
 * parses in the background, then merges rows and updates views on the main thread. onCreateView
 * must bind the views before onActivityCreated uses them.
 */
package com.galridex.reader.fragments;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.TransactionAdapter;

import com.google.android.material.textfield.TextInputEditText;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import app.network.ApiClient;
import app.network.ApiResponse;
import com.galridex.reader.entities.TransactionEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's paging callback and as the filter sheet's listener, so both paging and
 * filter changes end in onLoadMore.
 */
public class TransactionsFragment extends Fragment implements TransactionAdapter.TransactionLoadCallback,
        TransactionFilterSheet.FilterListener {
    /**
     * True when the DAYS argument is "date_range" or after a custom range is applied; it controls
     * whether the date picker row is visible.
     */
    private boolean dateRangeMode;
    private TextView totalCountText, successCountText, amountText, commissionText, noDataText;
    private TransactionAdapter adapter;
    private final ArrayList<TransactionEntity> transactions = new ArrayList<>();
    private boolean loadingMore = false;
    private RecyclerView transactionsRecycler;
    private ProgressBar transactionsProgress, footerProgress;
    private ApplicationLevel appLevel;
    private TextInputEditText fromDateField, toDateField;
    private HorizontalScrollView datePickerScrollView, tagsScrollView;
    private DatePickerDialog datePickerDialog;
    private LinearLayout statusTagParent, channelTagParent, itemTagParent;
    private TextView statusTagText, channelTagText, itemTagText;
    /**
     * Sent as the createdDate query value: either the DAYS argument or a "custom-" string built
     * from the two date fields.
     */
    private String daysParam;
    /**
     * Offset of the page being requested. onPreExecute adds 12 for load-more and resets it to 0
     * otherwise, and a failed load-more takes the 12 back.
     */
    private int skip = 0;
    /**
     * Written by the background task from the server's "total" and shown in onPostExecute.
     */
    private int totalCount = 0;
    private String currencySymbol;
    private int successCount = 0;
    /**
     * Only the latest task is kept, and onLoadMore cancels it before starting another.
     */
    private TransactionsLoadTask loadTask;
    /**
     * "All" and the empty string mean no filter and add nothing to the query.
     */
    private String statusFilter = "All", channelFilter = "All", itemIdFilter = "", itemTitleFilter = "";
    private TransactionFilterSheet filtersSheet;
    private AppSettingsStore prefs;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        appLevel = ApplicationLevel.getInstance();
        final Bundle bundle = getArguments();
        if (bundle != null) {
            daysParam = bundle.getString("DAYS");
        }
        // The comparison ignores case, so "DATE_RANGE" also turns on the picker row.
        dateRangeMode = daysParam != null && daysParam.equalsIgnoreCase("date_range");
        updateDateRangeVisibility();

        if (getActivity() != null) {
            getActivity().setTitle(appLevel.getLocalizedString(R.string.sales, "sales"));
        }
        currencySymbol = getString(R.string.currency_symbol);
        prefs = AppSettingsStore.getInstance(getActivity());
        adapter = new TransactionAdapter(
                getActivity(),
                transactions,
                this
        );
        // transactionsRecycler was bound in onCreateView, which runs before this callback.
        transactionsRecycler.setAdapter(adapter);
        // The first page loads automatically only when nothing is loaded yet. In date-range mode
        // it waits until the user picks both dates and presses the range button.
        if (transactions.size() == 0 && !dateRangeMode) {
            onLoadMore(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.transactions_fragment, container, false);
        transactionsRecycler = view.findViewById(R.id.transactions_recycler_view);
        transactionsProgress = view.findViewById(R.id.transactions_progress_bar);
        footerProgress = view.findViewById(R.id.footer_progress_bar);
        totalCountText = view.findViewById(R.id.total_transactions_text_view);
        successCountText = view.findViewById(R.id.successful_transactions_text_view);
        amountText = view.findViewById(R.id.transaction_amount_text_view);
        commissionText = view.findViewById(R.id.affiliate_commission_text_view);
        noDataText = view.findViewById(R.id.no_data_text);
        TextView filterBtn = view.findViewById(R.id.filter_btn);
        Button dateRangeButton = view.findViewById(R.id.date_range_button);
        fromDateField = view.findViewById(R.id.from_date);
        toDateField = view.findViewById(R.id.to_date);
        ImageView fromCal = view.findViewById(R.id.from_date_calendar);
        ImageView toCal = view.findViewById(R.id.to_date_calendar);
        datePickerScrollView = view.findViewById(R.id.date_picker_container);
        statusTagParent = view.findViewById(R.id.status_tag_parent);
        channelTagParent = view.findViewById(R.id.channel_tag_parent);
        itemTagParent = view.findViewById(R.id.item_tag_parent);
        ImageView statusCross = view.findViewById(R.id.status_tag_icon);
        ImageView channelCross = view.findViewById(R.id.channel_tag_icon);
        ImageView itemCross = view.findViewById(R.id.item_tag_icon);
        statusTagText = view.findViewById(R.id.status_tag_text);
        channelTagText = view.findViewById(R.id.channel_tag_text);
        itemTagText = view.findViewById(R.id.item_tag_text);
        tagsScrollView = view.findViewById(R.id.tags_parent);

        final TextView totalTransactionsLabelText = view.findViewById(R.id.total_transactions_label);
        final TextView successfulTransactionsLabelText = view.findViewById(R.id.successful_transactions_label);
        final TextView transactionsAmountLabelText = view.findViewById(R.id.transaction_amount_label);
        final TextView affiliateCommissionLabelText = view.findViewById(R.id.affiliate_commission_label);
        final TextView transactionsText = view.findViewById(R.id.transactions);

        appLevel = ApplicationLevel.getInstance();
        totalTransactionsLabelText.setText(appLevel.getLocalizedString(R.string.total_transactions_label, "total_transactions_label"));
        successfulTransactionsLabelText.setText(appLevel.getLocalizedString(R.string.successful_transactions_label, "successful_transactions_label"));
        transactionsAmountLabelText.setText(appLevel.getLocalizedString(R.string.transaction_amount_label, "transaction_amount_label"));
        affiliateCommissionLabelText.setText(appLevel.getLocalizedString(R.string.affiliate_commission_label, "affiliate_commission_label"));
        transactionsText.setText(appLevel.getLocalizedString(R.string.transactions, "transactions"));

        filterBtn.setText(appLevel.getLocalizedString(R.string.filters, "filters"));

        dateRangeButton.setOnClickListener(this::applyCustomRange);
        fromCal.setOnClickListener(this::onFromDateIconClick);
        toCal.setOnClickListener(this::onToDateIconClick);
        fromDateField.setOnClickListener(this::onFromDateFieldClick);
        toDateField.setOnClickListener(this::onToDateFieldClick);
        statusCross.setOnClickListener(this::clearStatusFilter);
        channelCross.setOnClickListener(this::clearChannelFilter);
        itemCross.setOnClickListener(this::clearItemFilter);
        filterBtn.setOnClickListener(this::openFilters);

        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        transactionsRecycler.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));
        return view;
    }

    // ------------------------------------------------------------
    // 1️⃣ Clear item filter
    // ------------------------------------------------------------
    private void clearItemFilter(View view) {
        // Both the id and the title are cleared, because updateTags decides visibility from the id
        // but shows the title. onApplyFilters then clears the list and reloads from the first
        // page.
        itemIdFilter = "";
        itemTitleFilter = "";
        itemTagParent.setVisibility(View.GONE);
        onApplyFilters(statusFilter, channelFilter, itemIdFilter, itemTitleFilter);
    }

    // ------------------------------------------------------------
    // 2️⃣ Open filter sheet
    // ------------------------------------------------------------
    private void openFilters(View view) {
        showFiltersSheet();
    }

    // ------------------------------------------------------------
    // 3️⃣ Update date text after picking
    // ------------------------------------------------------------
    private void setDateText(boolean isFrom, DatePicker p, int y, int m, int d) {
        if (isFrom) {
            // DatePicker months start at 0, so one is added. For example, d=5, m=2 gives "5/3/"
            // followed by the year.
            fromDateField.setText(d + "/" + (m + 1) + "/" + y);
        } else {
            toDateField.setText(d + "/" + (m + 1) + "/" + y);
        }
    }

    // ------------------------------------------------------------
    // 4️⃣ Unified date picker opener
    // ------------------------------------------------------------
    private void showDatePicker(boolean isFrom) {
        // A picker that is already open is closed first, so only one is on screen at a time.
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // The picker opens on today's date, and the listener captures isFrom so the chosen date
        // goes to the matching field.
        datePickerDialog = new DatePickerDialog(
                getActivity(),
                (DatePicker p, int y, int m, int d) -> setDateText(isFrom, p, y, m, d),
                year, month, day
        );
        datePickerDialog.show();
    }

    private void onFromDateIconClick(View view) {
        showDatePicker(true);
    }

    private void onToDateIconClick(View view) {
        showDatePicker(false);
    }

    private void onFromDateFieldClick(View view) {
        showDatePicker(true);
    }

    private void onToDateFieldClick(View view) {
        showDatePicker(false);
    }

    // ------------------------------------------------------------
    // 5️⃣ Update tags when filters change
    // ------------------------------------------------------------
    private void updateTags() {
        boolean show = false;

        // Each chip shows only for a filter that is not at its default. show tracks whether any
        // chip is visible so the chip row can be hidden when none are.
        if (!statusFilter.equalsIgnoreCase("All")) {
            statusTagParent.setVisibility(View.VISIBLE);
            show = true;
        } else {
            statusTagParent.setVisibility(View.GONE);
        }

        if (!channelFilter.equalsIgnoreCase("All")) {
            channelTagParent.setVisibility(View.VISIBLE);
            show = true;
        } else {
            channelTagParent.setVisibility(View.GONE);
        }

        if (!itemIdFilter.isEmpty()) {
            itemTagParent.setVisibility(View.VISIBLE);
            show = true;
        } else {
            itemTagParent.setVisibility(View.GONE);
        }

        // The texts are set even for hidden chips. This is harmless, because visibility alone
        // decides what is seen.
        statusTagText.setText(statusFilter);
        channelTagText.setText(channelFilter);
        itemTagText.setText(itemTitleFilter);

        tagsScrollView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // ------------------------------------------------------------
    // 6️⃣ Show/hide date-range UI based on dateRangeMode
    // ------------------------------------------------------------
    private void updateDateRangeVisibility() {
        datePickerScrollView.setVisibility(dateRangeMode ? View.VISIBLE : View.GONE);
    }

    // ------------------------------------------------------------
    // 7️⃣ Custom date range submit
    // ------------------------------------------------------------
    private void applyCustomRange(View view) {
        // Both fields must be filled. An empty one shows a localized toast and sends no request.
        if (fromDateField.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.from_date_empty, "from_date_empty"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (toDateField.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.to_date_empty, "to_date_empty"), Toast.LENGTH_SHORT).show();
            return;
        }

        // skip is not reset here because onLoadMore(false) makes onPreExecute set it to 0.
        transactions.clear();
        dateRangeMode = true;
        // The field texts are joined as "custom-" + from + "-" + to, each in the day/month/year
        // form written by setDateText.
        daysParam = "custom-" + fromDateField.getText() + "-" + toDateField.getText();
        onLoadMore(false);
    }

    private void clearStatusFilter(View view) {
        statusFilter = "All";
        statusTagParent.setVisibility(View.GONE);
        onApplyFilters(statusFilter, channelFilter, itemIdFilter, itemTitleFilter);
    }

    private void clearChannelFilter(View view) {
        channelFilter = "All";
        channelTagParent.setVisibility(View.GONE);
        onApplyFilters(statusFilter, channelFilter, itemIdFilter, itemTitleFilter);
    }

    /**
     * Gives the adapter the current page offset, skip, through the callback interface.
     */
    @Override
    public int getTotalCount() {
        return skip;
    }

    @Override
    public void onLoadMore(boolean loadMore) {
        // loadingMore is read in the new task's onPreExecute to choose between advancing skip and
        // starting over.
        this.loadingMore = loadMore;
        if (loadTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so an older request cannot add its
            // rows after a newer one starts.
            loadTask.cancel(true); // stop previous
        }
        loadTask = new TransactionsLoadTask();
        // The task runs on the shared thread pool instead of the serial executor, so it does not
        // wait behind other AsyncTasks.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each getX call throws JSONException when a key is missing. One bad row therefore makes the
     * whole page report failure.
     */
    private TransactionEntity parseTransaction(JSONObject transaction) throws JSONException {
        TransactionEntity transactionObj = new TransactionEntity();
        // The amount always uses the app's currency_symbol resource, unlike the summary, which
        // picks a symbol for each key.
        transactionObj.setAmount(currencySymbol + transaction.getDouble("TXNAMOUNT"));
        transactionObj.setChannel(transaction.getString("CHANNELID"));
        transactionObj.setDate(AppUtils.formatIsoDateTime(
                transaction.getJSONObject("createdDate").getString("$date")));
        transactionObj.setStatus(transaction.getString("STATUS"));
        transactionObj.setUserName(transaction.getString("userName"));
        transactionObj.setUserPhone(transaction.getString("userPhone"));
        transactionObj.setTxnId(transaction.getString("TXNID"));
        transactionObj.setOrderId(transaction.getString("ORDERID"));

        StringBuilder items = new StringBuilder();
        JSONArray itemsArr = transaction.getJSONArray("items");
        for (byte j = 0; j < itemsArr.length(); j++) {
            items.append(", ").append(itemsArr.getJSONObject(j).getString("title"));
        }
        // Each title is prefixed with ", ", and substring(1) drops the first character, the
        // leading comma. No items give an empty string.
        transactionObj.setItems(items.length() > 0 ? items.toString().substring(1) : "");

        // The thumbnail URL is built from the user's id under the profile path of the API host.
        transactionObj.setProfilePicUrl(
                "https://api-host.example/readerapi/profile/" + transaction.getString("userId") + "/thumb"
        );
        return transactionObj;
    }

    @Override
    public void onApplyFilters(String status, String channel, String itemId, String itemTitle) {
        // Called by the filter sheet and by the chip clear handlers. The chips are refreshed by
        // updateTags only after the next load succeeds.
        this.statusFilter = status;
        this.channelFilter = channel;
        this.itemIdFilter = itemId;
        this.itemTitleFilter = itemTitle;
        // Clear existing data and reload from beginning
        transactions.clear();
        skip = 0;
        onLoadMore(false);
    }

    @Override
    public void onClearFilters() {
        // Reset all filters to default
        statusFilter = "All";
        channelFilter = "All";
        itemIdFilter = "";
        itemTitleFilter = "";
        // Clear and reload
        transactions.clear();
        skip = 0;
        onLoadMore(false);
    }

    private void showFiltersSheet() {
        // One sheet instance is reused. A sheet already on screen is dismissed so it can be shown
        // again with fresh arguments.
        if (filtersSheet == null) {
            filtersSheet = new TransactionFilterSheet();
        } else if (filtersSheet.isAdded()) {
            // Dismiss first so it can be re-shown with new data
            filtersSheet.dismiss();
        }

        // Always update args with current filter values before showing
        Bundle args = new Bundle();
        // The sheet receives the current filter values under these keys each time it opens.
        args.putString("CHANNEL", channelFilter);
        args.putString("STATUS", statusFilter);
        args.putString("ITEM_ID", itemIdFilter);
        args.putString("ITEM_TITLE", itemTitleFilter);
        filtersSheet.setArguments(args);
        filtersSheet.setFilterListener(this);
        if (getFragmentManager() != null) {
            filtersSheet.show(getFragmentManager(), "TransactionFiltersBottomSheet");
        }
    }

    // Current UTC offset of the default time zone in minutes, sign inverted
    private int timezoneOffsetMinutes() {
        // For UTC+5:30 the offset is 19,800,000 ms, which is 330 minutes, and this returns
        // -330. Daylight saving in effect now is included.
        return -(int) TimeUnit.MILLISECONDS.toMinutes(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
    }

    /**
     * Holds per-request results. loaded, amt and commAmount are filled off the main thread and
     * used only in onPostExecute.
     */
    public class TransactionsLoadTask extends AsyncTask<Void, String, String> {
        String amt;
        String commAmount;
        /**
         * Rows collect here instead of in the shared list, so the adapter's list changes only on
         * the main thread.
         */
        final ArrayList<TransactionEntity> loaded = new ArrayList<>();
        /**
         * True only when this task's onPreExecute advanced skip, so a failure rolls back only what
         * this task added.
         */
        boolean advanced;

        @Override
        protected String doInBackground(Void... params) {
            String resp = "false";
            // r starts as an empty-bodied response, so the checks below still run when building or
            // sending the request throws.
            ApiResponse r = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> data = new HashMap<>();
            // The page size of 12 must match the step used for skip in onPreExecute and
            // onPostExecute.
            data.put("limit", "12");
            data.put("skip", "" + skip);
            data.put("sortBy", "createdDate");
            data.put("sortDir", "-1");
            // Sends the device's current UTC offset in minutes with its sign inverted, as computed
            // by timezoneOffsetMinutes.
            data.put("timezoneOffset", String.valueOf(timezoneOffsetMinutes()));

            try {
                // The status filter maps to a RESPCODE condition. "All" or any unlisted value adds
                // no condition.
                JSONObject qObj = new JSONObject();
                if (statusFilter.equalsIgnoreCase("Success")) {
                    qObj.put("RESPCODE", "01");
                } else if (statusFilter.equalsIgnoreCase("Initiated")) {
                    qObj.put("RESPCODE", "123456");
                } else if (statusFilter.equalsIgnoreCase("Refund")) {
                    qObj.put("RESPCODE", "REFUND");
                }

                // The "Android" channel maps to the server value "WAP". Other names pass through
                // in their server casing.
                if (channelFilter.equalsIgnoreCase("Web")) {
                    qObj.put("CHANNELID", "WEB");
                } else if (channelFilter.equalsIgnoreCase("Android")) {
                    qObj.put("CHANNELID", "WAP");
                } else if (channelFilter.equalsIgnoreCase("iOS")) {
                    qObj.put("CHANNELID", "iOS");
                }

                // The dotted key filters on the id field inside each transaction's items array.
                if (!itemIdFilter.isEmpty()) {
                    qObj.put("items.id", itemIdFilter);
                }

                // With a null daysParam, org.json removes the key instead of storing null, so no
                // date condition is sent.
                qObj.put("createdDate", daysParam);
                data.put("queryData", qObj.toString());
                // Transactions are fetched under the organisation id from ApplicationLevel.
                r = ApiClient.sendGet("/transactions/" + appLevel.getOrganisationId() + "/get", data);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A rejected session returns the server's text, which sends the user to login. Only an
            // HTTP 200 reply is parsed. Anything else returns "false" and shows the generic error
            // toast.
            if (r.getBody().equals("Auth token do not match")) {
                resp = r.getBody();
            } else if (r.getStatusCode() == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject root = new JSONObject(r.getBody());
                    // A missing total reads as 0.
                    totalCount = root.optInt("total", 0);

                    // The summary is keyed by values passed to AppUtils.getCurrencySymbol. With
                    // one key, count 4, amount 500 and a rate of 10, the successful count is 4,
                    // amt is that symbol plus "500.0", and the commission is the symbol plus
                    // "50.0".
                    JSONObject successMap = root.optJSONObject("successfulTransactionData");
                    // The rate is a percentage, so commission is amount × rate / 100.
                    double percent = prefs.getAffiliateRate(); // e.g., 10 for 10%
                    successCount = 0;
                    if (successMap != null) {
                        // With no keys, neither branch runs, so the successful count stays 0 and
                        // amt and commAmount stay unset.
                        if (successMap.length() == 1) {
                            Iterator<String> keys = successMap.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                JSONObject txData = successMap.getJSONObject(key);
                                successCount = txData.optInt("count", 0);
                                double totalAmt = txData.optDouble("amount", 0);
                                amt = AppUtils.getCurrencySymbol(key) + totalAmt;
                                // A zero amount shows "-" instead of a zero commission.
                                if (totalAmt > 0) {
                                    commAmount =
                                            AppUtils.getCurrencySymbol(key) +
                                                    (totalAmt * percent / 100);
                                } else {
                                    commAmount = "-";
                                }
                            }
                        } else if (successMap.length() > 1) {
                            successCount = 0;
                            StringBuilder moneyBuilder = new StringBuilder();
                            StringBuilder commBuilder = new StringBuilder();

                            Iterator<String> keys = successMap.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                JSONObject txData = successMap.getJSONObject(key);
                                successCount += txData.optInt("count", 0);
                                double totalAmt = txData.optDouble("amount", 0);

                                moneyBuilder.append("|")
                                        .append(AppUtils.getCurrencySymbol(key))
                                        .append(totalAmt);

                                if (totalAmt > 0) {
                                    commBuilder.append("|")
                                            .append(AppUtils.getCurrencySymbol(key))
                                            .append(totalAmt * percent / 100);
                                } else {
                                    commBuilder.append("|").append("-");
                                }
                            }

                            // substring(1) drops the leading "|" that each append adds.
                            amt = moneyBuilder.substring(1);
                            commAmount = commBuilder.substring(1);
                        }
                    }

                    // resp becomes "true" only after every row parses. A JSONException partway
                    // through leaves the rows already parsed to be added to the list but still reports failure.
                    JSONArray arr = root.getJSONArray("data");
                    for (byte i = 0; i < arr.length(); i++) {
                        loaded.add(parseTransaction(arr.getJSONObject(i)));
                    }
                    resp = "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String resp) {
            // Rows are merged before the isAdded check, so they stay in the list even if the
            // fragment has left its activity.
            transactions.addAll(loaded);
            // A detached fragment has no activity or usable views to update, so nothing further
            // runs.
            if (!isAdded() || getActivity() == null) return;

            footerProgress.setVisibility(View.GONE);
            transactionsProgress.setVisibility(View.GONE);
            loadingMore = false;

            // A rejected session sends the user to login and closes this activity.
            if (resp.equals("Auth token do not match")) {
                cancel(true);
                AppUtils.redirectToLogin(getActivity());
                getActivity().finish();
            } else if (resp.equalsIgnoreCase("true")) {
                // The adapter shares the transactions list, so refreshing it shows the rows
                // added above.
                adapter.refresh();
                updateDateRangeVisibility();
                updateTags();
                totalCountText.setText(String.valueOf(totalCount));
                successCountText.setText(String.valueOf(successCount));
                amountText.setText(amt);
                commissionText.setText(commAmount);
                // The no-data message shows only when a successful load leaves the list empty.
                // onPreExecute hides it again before the next request.
                if (adapter.getItemCount() == 0) {
                    noDataText.setText(
                            appLevel.getLocalizedString(R.string.no_data_found, "no_data_found")
                    );
                    noDataText.setVisibility(View.VISIBLE);
                }
            } else {
                // Taking back the 12 added in onPreExecute makes the next load-more request the
                // same page again.
                if (advanced) {
                    skip -= 12;
                }
                Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }

            // Clears the adapter's static loading flag so it can ask for another page, whatever
            // the result of this load.
            if (TransactionAdapter.isLoadingMore) {
                TransactionAdapter.isLoadingMore = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Any earlier no-data message is hidden while the new page loads.
            noDataText.setVisibility(View.GONE);
            // For load-more, skip advances before doInBackground reads it; a third page, for
            // example, goes from 12 to 24. A fresh load resets skip to 0 and shows the full-screen
            // spinner instead of the footer one.
            if (loadingMore) {
                skip += 12;
                advanced = true;
                transactionsProgress.setVisibility(View.GONE);
                footerProgress.setVisibility(View.VISIBLE);
            } else {
                skip = 0;
                transactionsProgress.setVisibility(View.VISIBLE);
                footerProgress.setVisibility(View.GONE);
            }
        }
    }

}
