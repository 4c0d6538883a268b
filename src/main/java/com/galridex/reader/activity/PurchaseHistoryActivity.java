/*
 * Shows the signed-in user's purchase history as a paged list, fetching twelve transactions per
 * server request. The activity implements PurchaseHistoryAdapter.PurchaseHistoryListener, whose
 * callbacks report the offset of the last loaded page (getPageSize), start a load (setLoadingMore)
 * and open shipment tracking (openTracking). Each load runs as a new LoadPurchasesTask that
 * cancels the previous one. The task parses the JSON page into PurchaseHistoryEntity rows off the
 * main thread, then on the main thread appends them and advances pageOffset. Depending on the
 * result, it then shows an empty state, sends the user to login or shows an error toast.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.PurchaseHistoryAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.PurchaseHistoryEntity;
import com.galridex.reader.entities.PurchaseItemEntity;
import com.galridex.reader.entities.TrackItem;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryActivity extends AppCompatActivity implements PurchaseHistoryAdapter.PurchaseHistoryListener {

    /**
     * This list is shared with the adapter. Rows are only appended, in onPostExecute on the main
     * thread, and each append is followed by notifyDataSetChanged.
     */
    private final ArrayList<PurchaseHistoryEntity> purchaseList = new ArrayList<>();
    private ApplicationLevel applicationLevel;
    private ProgressBar footerProgressBar;
    /**
     * The skip value of the last page that loaded successfully, starting at 0. It changes only on
     * success, so a failed page is requested again with the same skip on the next try.
     */
    private int pageOffset = 0;
    private PurchaseHistoryAdapter adapter;
    /**
     * Tells onPreExecute whether to fetch the next page or start from offset 0, and which spinner
     * to show. onPostExecute clears it after every result.
     */
    private boolean loadingMore = false;
    private ImageView emptyListIcon;
    private TextView emptyMessage;
    /**
     * Used as the currency for any transaction that has no currencyCode of its own.
     */
    private String currencySymbol;
    private ProgressBar progressBar;

    /**
     * Returns the offset, not a count of rows. For example, after two successful pages it returns
     * 12.
     */
    @Override
    public int getPageSize() {
        return pageOffset;
    }

    /**
     * Cancels any running task before starting a new one. A cancelled AsyncTask never reaches
     * onPostExecute, so only the newest request's rows are merged into the list.
     */
    @Override
    public void setLoadingMore(boolean loading) {
        this.loadingMore = loading;
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadPurchasesTask();
        loadTask.execute();
    }

    @Override
    public void openTracking(String trackingId) {

        CustomTabsIntent tabOpener = AppUtils.getCustomTabsIntent(this);
        if (tabOpener != null) {
            tabOpener.launchUrl(this, Uri.parse("https://www.pickrr.com/tracking/#/?tracking_id=" + trackingId));
        } else {
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra("TITLE", "");
            intent.putExtra("URL", "https://www.pickrr.com/tracking/#/?tracking_id=" + trackingId);
            startActivity(intent);
        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

         applicationLevel = ApplicationLevel.getInstance();

        if (applicationLevel.isWifiOnly())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_purchase_history);

        final Toolbar toolbar = findViewById(R.id.toolbar);

        final RecyclerView recyclerView = findViewById(R.id.recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        footerProgressBar = findViewById(R.id.footer_progress_bar);
        emptyListIcon = findViewById(R.id.empty_list_icon);
        emptyMessage = findViewById(R.id.no_purchase_message);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(applicationLevel.getLocalizedString(R.string.purchasehistory,"purchasehistory"));
        }

      AppSettingsStore appSettingsStore =AppSettingsStore.getInstance(this);
      currencySymbol = appSettingsStore.getOrganisationCurrencyCode();

        if (currencySymbol.isEmpty())
            currencySymbol = getResources().getString(R.string.currency_symbol);

        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PurchaseHistoryAdapter(this, purchaseList, this);
        recyclerView.setAdapter(adapter);
        // Starts the first load in fresh mode, which requests skip 0 and shows the full-screen
        // spinner.
        if (purchaseList.size() == 0) {
            setLoadingMore(false);
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops onPostExecute from running against views that are being destroyed.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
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

    /**
     * The most recently started task. setLoadingMore replaces it each time, because an AsyncTask
     * instance can be executed only once.
     */
    private PurchaseHistoryActivity.LoadPurchasesTask loadTask;


    /**
     * Each instance runs one request. Rows are collected into its own fetched list in the
     * background and copied into purchaseList only in onPostExecute, so the adapter's list is
     * never changed off the main thread.
     */
    public class LoadPurchasesTask extends AsyncTask<Void, Void, String> {
        private final ArrayList<PurchaseHistoryEntity> fetched = new ArrayList<>();
        /**
         * Each task starts with 0 here, so a fresh load keeps skip 0. Only onPreExecute in
         * load-more mode raises it.
         */
        private int requestOffset;

        @Override
        protected String doInBackground(final Void... params) {

            if (AppUtils.isNetworkConnected(PurchaseHistoryActivity.this)) {

                // A placeholder response keeps apiResponse non-null when the call throws. In that
                // case its status code decides the result below.
                ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> queryParam = new HashMap<>();
                // Must equal the step added in onPreExecute; for example, the third
                // page sends skip=24.
                queryParam.put("limit", "12");
                queryParam.put("skip", "" + requestOffset);
                try {
                    apiResponse = ApiClient.sendGetAfterLogin("/users/transactions/get", queryParam, true);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

                if (apiResponse.getStatusCode() == 200) {
                    String response = apiResponse.getBody();
                    // A token mismatch arrives as a 200 response with this exact body. It is
                    // returned unchanged so onPostExecute can match it and redirect to login.
                    if (response.trim().equals("Auth token do not match")) {
                        return response;
                    } else {

                        try {
                            JSONObject result = new JSONObject(response);

                            final JSONArray dataArray = result.getJSONArray("data");

                            // An empty data array, for example a request past the last page, still
                            // returns "true" and adds no rows.
                            if (dataArray.length() > 0) {

                                for (int i = 0; i < dataArray.length(); i++) {
                                    final JSONObject object = dataArray.getJSONObject(i);
                                    PurchaseHistoryEntity purchaseHistoryModel = new PurchaseHistoryEntity();

                                    // TXNAMOUNT, createdDate.$date and items are required fields.
                                    // A missing one throws, and the page returns "false" with
                                    // none of its rows shown.
                                    purchaseHistoryModel.setTransactionId(object.optString("TXNID", "NA"));
                                    purchaseHistoryModel.setOrderId(object.optString("ORDERID", ""));
                                    purchaseHistoryModel.setPaymentMode(object.optString("PAYMENTMODE", ""));
                                    purchaseHistoryModel.setAmount(AppUtils.getCurrencySymbol(object.optString("currencyCode", currencySymbol)) + " " + object.getString("TXNAMOUNT"));
                                    final JSONObject date = object.getJSONObject("createdDate");
                                    purchaseHistoryModel.setDate(AppUtils.formatIsoDateTime(date.getString("$date")));
                                    // promoDiscount is set only when present. A missing promocode
                                    // is stored as "NA".
                                    if (object.has("promoDiscount")) {
                                        purchaseHistoryModel.setPromoDiscount(object.getDouble("promoDiscount"));
                                    }

                                    if (object.has("promocode")) {
                                        purchaseHistoryModel.setPromoCode(object.getString("promocode"));
                                    } else {
                                        purchaseHistoryModel.setPromoCode("NA");
                                    }

                                    purchaseHistoryModel.setPickrrTrackingId(object.optString("pickrrTrackingId", ""));

                                    // An entry missing either item_name or pickrrTrackingId is
                                    // still added as an empty TrackItem, so the list keeps the
                                    // same length as the JSON array.
                                    if (object.has("newtransactionPickrrResponseDataArray")) {
                                        ArrayList<TrackItem> trackItems = new ArrayList<>();
                                        final JSONArray newtransactionPickrrResponseDataArray = object.getJSONArray("newtransactionPickrrResponseDataArray");
                                        for (int j = 0; j < newtransactionPickrrResponseDataArray.length(); j++) {
                                            final JSONObject object1 = newtransactionPickrrResponseDataArray.getJSONObject(j);
                                            TrackItem trackItem = new TrackItem();
                                            if (object1.has("item_name") && object1.has("pickrrTrackingId")) {
                                                trackItem.setItemName(object1.getString("item_name"));
                                                trackItem.setPickrrTrackingId(object1.getString("pickrrTrackingId"));
                                            }

                                            trackItems.add(trackItem);
                                        }
                                        purchaseHistoryModel.setTrackItemList(trackItems);

                                    }

                                    ArrayList<PurchaseItemEntity> purchasedItemsList = new ArrayList<>();

                                    JSONArray itemsArray = object.getJSONArray("items");
                                    // title, type, id and discount are also required for each
                                    // item, and a missing one fails the whole page. When items is
                                    // empty, neither the summary nor the item list is set on the
                                    // row.
                                    if (itemsArray.length() > 0) {
                                        StringBuilder stringBuilder = new StringBuilder();
                                        for (int j = 0; j < itemsArray.length(); j++) {
                                            final PurchaseItemEntity purchaseItemModel = new PurchaseItemEntity();
                                            final JSONObject itemObj = itemsArray.getJSONObject(j);

                                            stringBuilder.append(itemObj.getString("title"));
                                            stringBuilder.append(", ");

                                            purchaseItemModel.setType(itemObj.getString("type"));
                                            purchaseItemModel.setId(itemObj.getString("id"));
                                            purchaseItemModel.setTitle(itemObj.optString("title", ""));
                                            purchaseItemModel.setQuantity(itemObj.optString("quantity"));
                                            purchaseItemModel.setPrice(itemObj.optString("price"));
                                            purchaseItemModel.setDiscount(itemObj.getDouble("discount"));
                                            purchaseItemModel.setMrp(itemObj.optString("mrp"));
                                            purchaseItemModel.setPubProductId(itemObj.optString("pubProductId",""));
                                            if(itemObj.has("eid"))
                                                purchaseItemModel.setEid(itemObj.getString("eid"));
                                            purchasedItemsList.add(purchaseItemModel);
                                        }

                                        // Trims the trailing separator from the joined titles. For
                                        // example, "A, B, " becomes "A, B".
                                        stringBuilder.setLength(stringBuilder.length() - 2);
                                        purchaseHistoryModel.setItems(stringBuilder.toString());
                                        purchaseHistoryModel.setPurchasedItemsList(purchasedItemsList);
                                    }
                                    fetched.add(purchaseHistoryModel);
                                }
                            }
                            // Returned even when the page added no rows. The empty state is
                            // decided later from the adapter's total count.
                            return "true";
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return "false";
                        }
                    }
                } else return "false";

            } else return "no_internet";
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            emptyMessage.setVisibility(View.GONE);
            // Loading more requests the page 12 past the last one loaded and shows the footer
            // spinner; a fresh load resets to 0 and shows the full-screen spinner.
            if (loadingMore) {
                // For example, after pages at skip 0 and 12 have loaded, pageOffset is 12 and this
                // request uses skip 24.
                requestOffset = pageOffset + 12;
                progressBar.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
            } else {
                // Resets the stored offset. requestOffset stays at its initial 0, so the request
                // starts from the first page.
                pageOffset = 0;
                progressBar.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // Both spinners are hidden and the load-more flag is cleared whatever the result.
            footerProgressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            loadingMore = false;
            switch (result) {
                case "true":
                    // Rows are appended first and the offset advances to the one just fetched, so
                    // the next load-more request continues from there.
                    purchaseList.addAll(fetched);
                    pageOffset = requestOffset;
                    adapter.notifyDataSetChanged();
                    // The empty state appears only when the whole list has no rows, not merely
                    // when this page was empty.
                    if (adapter.getItemCount() == 0) {
                        emptyListIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                        emptyMessage.setText(applicationLevel.getLocalizedString(R.string.no_data_found,"no_data_found"));
                        emptyMessage.setVisibility(View.VISIBLE);
                        emptyListIcon.setVisibility(View.VISIBLE);
                    } else {
                        emptyMessage.setVisibility(View.GONE);
                        emptyListIcon.setVisibility(View.GONE);
                    }
                    break;
                case "Auth token do not match":
                    // A token mismatch sends the user to the login screen and closes this one.
                    cancel(true);
                    AppUtils.redirectToLogin(PurchaseHistoryActivity.this);
                    finish();
                    break;
                case "no_internet":
                    Toast.makeText(PurchaseHistoryActivity.this, applicationLevel.getLocalizedString(R.string.nointernet,"nointernet"), Toast.LENGTH_LONG).show();
                    // This case returns early, so it skips the reset of the adapter's static
                    // loadingMore flag below, unlike every other result.
                    return;
                default:
                    Toast.makeText(PurchaseHistoryActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
                    break;
            }

            // Clears the adapter's static flag so it can ask for the next page again.
            if(PurchaseHistoryAdapter.loadingMore)
                PurchaseHistoryAdapter.loadingMore = false;
        }
    }
}
