/*
 * Shows store items in a grid and opens the detail activity that matches the item type when one is
 * tapped. The arguments choose between two modes. IS_SEARCH creates an empty adapter and fetches
 * the first page with LoadStoreItemsTask. ITEM_LIST shows a list passed in and keeps the type,
 * query data and category level for later fetches. LoadStoreItemsTask pages 12 items at a time: it
 * moves skip forward in onPreExecute, before the request is built, and appends the results to the
 * adapter. The instance is retained across configuration changes, and skip is also saved into the
 * state bundle.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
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

import app.reader.adapters.StoreListAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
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

public class StoreItemsFragment extends Fragment implements StoreListAdapter.StoreItemListener {
    Activity activity;
    private RecyclerView itemsList;
    private ProgressBar footerProgress;
    private TextView noDataText;
    private StoreListAdapter adapter;
    public LoadStoreItemsTask loadTask;
    /**
     * Compared case-insensitively against "courses", "eBooks", "packages", "assessments" and
     * "videos", both here and when parsing results.
     */
    public String storeType = "";
    /**
     * Offset of the page being requested; onPreExecute adds 12 to it before each request.
     */
    private int skip = 0;
    private String queryData = "";
    private String categoryLevel = "";
    private boolean searchMode = false;
    private String searchQuery = "";
    private Bundle arguments;
    private AppSettingsStore prefs;
    private String country;
    private ApplicationLevel appLevel;

    public int getSkip() {
        return skip;
    }

    @Override
    public void onBookClick(BookEntity book) {
        Intent detailIntent = null;
        if (storeType.equalsIgnoreCase("courses")) {
            detailIntent = new Intent(activity, StoreCourseDetailActivity.class);
            detailIntent.putExtra("COURSE_WEB_URL", book.getWebUrlId());
        } else if (storeType.equalsIgnoreCase("eBooks")) {
            detailIntent = new Intent(activity, StoreBookDetailActivity.class);
            detailIntent.putExtra("BOOK_WEB_URL", book.getWebUrlId());
        } else if (storeType.equalsIgnoreCase("packages")) {
            detailIntent = new Intent(activity, StorePackageDetailActivity.class);
            detailIntent.putExtra("PACKAGE_URL", book.getWebUrlId());
        } else if (storeType.equalsIgnoreCase("assessments")) {
            detailIntent = new Intent(activity, StoreAssessmentDetailActivity.class);
            detailIntent.putExtra("BOOK_Entity", book);
        } else if (storeType.equalsIgnoreCase("videos")){
            detailIntent = new Intent(activity, StoreVideoDetailActivity.class);
            detailIntent.putExtra("VIDEO_WEB_URL", book.getWebUrlId());
        }
        if (detailIntent != null) {
            activity.startActivity(detailIntent);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        appLevel = ApplicationLevel.getInstance();
        prefs = AppSettingsStore.getInstance(activity);
        // country is set only when a default country is selected; otherwise it stays null and is
        // left out of the request.
        if (prefs.isDefaultCountryCodeSelected()) {
            country = prefs.getCountryCode();
        }
        // IS_SEARCH is checked first, so it wins when both keys are present.
        if (arguments != null && arguments.containsKey("IS_SEARCH")) {
            searchMode = true;
            queryData = new JSONObject().toString();
            categoryLevel = "1";
            // Starting at -12 means onPreExecute raises it to 0, so the first search request
            // starts at offset 0 and later runs ask for 12, 24 and so on.
            skip = -12;
            storeType = arguments.getString("ITEM_TYPE");
            searchQuery = arguments.getString("SEARCH_QUERY");
            adapter = new StoreListAdapter(activity, new ArrayList<BookEntity>(), this, this);
            itemsList.setAdapter(adapter);
            // Any running task is cancelled before it is replaced, so two tasks do not append to
            // the adapter at once.
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new LoadStoreItemsTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else if (arguments != null && arguments.containsKey("ITEM_LIST")) {
            ArrayList<BookEntity> bookList = (ArrayList<BookEntity>) arguments.getSerializable("ITEM_LIST");
            storeType = arguments.getString("ITEM_TYPE");
            queryData = arguments.getString("OUERY_DATA");
            categoryLevel = arguments.getString("ITEM_LEVEL");
            adapter = new StoreListAdapter(activity, bookList, this, this);
            itemsList.setAdapter(adapter);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for building intents and toasts; it is reassigned whenever the fragment attaches
        // again.
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as skip, adapter and loadTask across
        // configuration changes, while the views are rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.store_items_grid_view, container, false);
        if (savedInstanceState != null) {
            skip = savedInstanceState.getInt("skip");
        } else {
            skip = 0;
        }
        itemsList = root.findViewById(R.id.store_items_list);
        footerProgress = root.findViewById(R.id.store_footer_progress_bar);
        noDataText = root.findViewById(R.id.no_data_text);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_columns_count_list));
        itemsList.setLayoutManager(layoutManager);
        // Cached here and read in onActivityCreated, which runs after onCreateView.
        arguments = getArguments();
        return root;
    }

    @Override
    public void onDestroyView() {
        // Cancelling keeps onPostExecute from running against destroyed views, because a cancelled
        // AsyncTask calls onCancelled in its place.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the paging offset is saved; onCreateView reads it back when the state is restored.
        outState.putInt("skip", skip);
    }

    public class LoadStoreItemsTask extends AsyncTask<String, String, ArrayList<BookEntity>> {
        @Override
        protected ArrayList<BookEntity> doInBackground(String... args) {
            // Default response that is kept if sendGet throws, so the status check below still has
            // a value to test.
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> params = new HashMap<>();
            try {
                String data;
                // App packages whose packageName resource contains "gate" or "mba" add that value
                // as filter1 in the query JSON; any other package sends queryData unchanged. If
                // queryData does not parse as JSON, the exception is caught and the queryData
                // parameter is left out.
                if (getResources().getString(R.string.packageName).contains("gate")) {
                    JSONObject qObj = new JSONObject(queryData);
                    qObj.put("galridex:resource.galridex:filter1", "gate");
                    data = qObj.toString();
                } else if (getResources().getString(R.string.packageName).contains("mba")) {
                    JSONObject qObj = new JSONObject(queryData);
                    qObj.put("galridex:resource.galridex:filter1", "mba");
                    data = qObj.toString();
                } else {
                    data = queryData;
                }
                params.put("queryData", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (searchMode) {
                params.put("searchQuery", searchQuery);
            }
            params.put("type", storeType);
            // The limit of 12 matches the step onPreExecute adds to skip, so pages follow on
            // without gaps.
            params.put("limit", "12");
            params.put("skip", skip + "");
            params.put("isVerticalFilters", "false");
            params.put("categoryLevel", categoryLevel + "");
            params.put("apiVersion", "6");
            if (country != null) {
                params.put("country", country);
            }

            try {
                response = ApiClient.sendGet("bs/organizations/" + appLevel.getOrganisationId() + "/subFilters/v3", params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            ArrayList<BookEntity> books = new ArrayList<>();
            // Only status 200 is parsed. A JSONException partway through the array keeps the items
            // parsed so far. Courses are parsed with the GST rate, and other types by storeType.
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject parser = new JSONObject(response.getBody());
                    JSONObject dataJson = parser.getJSONObject("sub-home");
                    JSONArray array = dataJson.getJSONArray("data");
                    if (storeType.equalsIgnoreCase("courses")) {
                        BookEntity b;
                        for (byte i = 0; i < array.length(); i++) {
                            b = AppUtils.parseCourseProduct(prefs, array.getJSONObject(i), country, prefs.getGstRate());
                            books.add(b);
                        }
                    } else {
                        BookEntity b;
                        for (byte i = 0; i < array.length(); i++) {
                            JSONObject storeProductJSON = array.getJSONObject(i);
                            b = AppUtils.parseStoreProduct(storeProductJSON, storeType, country);
                            books.add(b);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            return books;
        }

        @Override
        protected void onPostExecute(ArrayList<BookEntity> books) {
            // Skips all UI work once the fragment is detached. doInBackground always returns a
            // list, so a failed request shows the same "no data found" text as an empty page, and
            // a non-empty page is appended.
            if (getActivity() != null && isAdded()) {
                footerProgress.setVisibility(View.GONE);
                if (books != null) {
                    if (books.size() > 0) {
                        noDataText.setVisibility(View.GONE);
                        adapter.addBooks(books);
                    } else {
                        noDataText.setText(appLevel.getLocalizedString(R.string.no_data_found, "no_data_found"));
                        noDataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(activity, appLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
                // Clears the adapter's static loadingMore flag after each result, whatever the
                // outcome.
                if (StoreListAdapter.loadingMore) {
                    StoreListAdapter.loadingMore = false;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the request already sees the new
            // offset. For example, skip 0 becomes 12 and the task asks for items 12 to 23.
            super.onPreExecute();
            skip = skip + 12;
            footerProgress.setVisibility(View.VISIBLE);
        }
    }
}
