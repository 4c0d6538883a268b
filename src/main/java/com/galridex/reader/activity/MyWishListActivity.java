/*
 * Shows the user's wishlist as a paged grid of twelve items per request, and opens a store detail
 * screen when an item is tapped. The adapter drives paging through setLoading, which starts a
 * WishListLoadTask. onPreExecute moves the skip offset forward for a next page or back to zero for
 * a fresh load, doInBackground fetches and parses one page, and onPostExecute appends it or rolls
 * the offset back on failure. The static needsRefresh flag lets another screen request a full
 * reload on the next resume, and the adapter's static loadingMore flag is cleared when a load
 * ends.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.CourseListAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWishListActivity extends AppCompatActivity implements CourseListAdapter.CourseListListener {

    private ProgressBar progressBar;
    private TextView noDataText;
    private ArrayList<BookEntity> wishList = new ArrayList<>();
    private ApplicationLevel applicationLevel;
    private AppSettingsStore prefs;
    private String country;
    private CourseListAdapter adapter;
    /**
     * Offset of the last requested page, in steps of 12; it is moved only in onPreExecute and
     * rolled back in onPostExecute.
     */
    private int skip = 0;
    /**
     * True when the current load is a next page rather than a first page.
     */
    private boolean loadingMore = false;
    private ProgressBar footerProgressBar;
    public WishListLoadTask loadTask;
    /**
     * Static so other screens can set it; it is consumed in onResume.
     */
    public static boolean needsRefresh = false;

    @Override
    public int getTotalCount() {
        // Returns the current offset, not the number of items shown.
        return skip;
    }

    @Override
    public void setLoading(boolean state) {
        // A state of true asks for the next page and false asks for a reload from the start; the
        // previous task is cancelled so only one page request is in flight.
        loadingMore = state;

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new WishListLoadTask();
        // Runs on the thread-pool executor rather than the serial default.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBookClick(BookEntity item) {
        Intent intent = new Intent(MyWishListActivity.this, StoreCourseDetailActivity.class);
        intent.putExtra("COURSE_WEB_URL", item.getWebUrlId());
        intent.putExtra("ITEM_TYPE", item.getProductType());
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationLevel = ApplicationLevel.getInstance();
        if (applicationLevel.isWifiOnly()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_my_wallet_transactions);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(applicationLevel.getLocalizedString(R.string.wishlist, "wishlist"));
        }

        RecyclerView courseList = (RecyclerView) findViewById(R.id.course_items_list);
        progressBar = (ProgressBar) findViewById(R.id.course_progress_bar);
        footerProgressBar = (ProgressBar) findViewById(R.id.course_footer_progress_bar);
        noDataText = (TextView) findViewById(R.id.no_data_text);
        courseList.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.store_courses_columns_count_list)));
        prefs = AppSettingsStore.getInstance(this);

        // The country is sent with the request only when a default country code is selected;
        // otherwise it stays null and is left out.
        if (prefs.isDefaultCountryCodeSelected()) {
            country = prefs.getCountryCode();
        }

        String sign = prefs.getOrganisationCurrencyCode();

        // Falls back to the app's currency symbol when the organisation has no currency code.
        if (sign.isEmpty()) {
            sign = getResources().getString(R.string.currency_symbol);
        }

        adapter = new CourseListAdapter(this, wishList, sign, false, this);
        courseList.setAdapter(adapter);

        if (wishList.size() == 0) {
            // The first load starts from zero anyway, so a pending refresh request is dropped
            // here.
            if (needsRefresh) {
                needsRefresh = false;
            }
            setLoading(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);

    }

    @Override
    public void onResume() {

        super.onResume();

        // Clears the list and the offset before reloading so that stale pages are not kept.
        if (needsRefresh) {
            needsRefresh = false;
            skip = 0;
            wishList.clear();
            setLoading(false);
        }
    }


    @Override
    protected void onDestroy() {
        // A cancelled task skips onPostExecute, so the adapter's shared flag is cleared here.
        if (loadTask != null && loadTask.cancel(true)) {
            CourseListAdapter.loadingMore = false;
        }
        super.onDestroy();
    }

    public class WishListLoadTask extends AsyncTask<Void, String, ArrayList<BookEntity>> {

        @Override
        protected ArrayList<BookEntity> doInBackground(Void... voids) {

            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);

            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("limit", "12");
            // onPreExecute has already moved skip, so it holds this page's offset.
            queryParams.put("skip", "" + skip);

            if(country != null)
                queryParams.put("country", country);

            try {

                response = ApiClient.sendGetAfterLogin("wishlist/get", queryParams, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            ArrayList<BookEntity> newEntries = new ArrayList<>();

            // A failed request or a thrown exception yields null.
            if (response.getStatusCode() == 200) {


                try {

                    JSONObject jsonObject = new JSONObject(response.getBody());

                    // Items sit in a top-level data array; each is parsed with the stored GST rate
                    // and the country, which may be null.
                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        newEntries.add(AppUtils.parseCourseProduct(prefs, jsonArray.getJSONObject(i), country, prefs.getGstRate()));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
            // An empty array yields an empty list rather than null, and counts as success.
            return newEntries;
        }

        @Override
        protected void onPostExecute(ArrayList<BookEntity> bookItems) {

            footerProgressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            loadingMore = false;

            // On success the page is appended, and the empty-state text shows only when the
            // adapter has no items at all afterwards.
            if (bookItems != null) {

                adapter.addBooks(bookItems);
                if (adapter.getItemCount() == 0) {
                    noDataText.setText(applicationLevel.getLocalizedString(R.string.no_course_found   , "no_course_found"));
                    noDataText.setVisibility(View.VISIBLE);
                }

            } else {
                // A failure undoes the advance made in onPreExecute, for example 24 back to 12, so
                // a retry asks for the same page; an offset of 0 stays 0.
                if (skip >= 12) {
                    skip -= 12;
                }
                Toast.makeText(MyWishListActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }

            // Clears the adapter's static paging flag so that it can request another page.
            if (CourseListAdapter.loadingMore) {
                CourseListAdapter.loadingMore = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            noDataText.setVisibility(View.GONE);
            // For a next page, advance by one page of 12 and show the footer spinner; for a first
            // page, restart at 0 with the full-screen spinner.
            if (loadingMore) {
                skip += 12;
                progressBar.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
            } else {
                skip = 0;
                progressBar.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
            }

        }
    }
}
