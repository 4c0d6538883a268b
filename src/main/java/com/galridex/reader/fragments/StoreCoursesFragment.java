/*
 * Lists store products of one type (courses by default) in a grid, fetched in pages of 12 from the
 * organisation's sub-filter endpoint. CourseListAdapter calls back through CourseListListener:
 * getTotalCount reports the current offset and setLoading(true) asks for the next page, while
 * setLoading(false) restarts from the first. CourseLoadTask shares skip and appendMode with the
 * fragment, so appendMode must be set before the task starts. Tapping an item opens its detail
 * screen.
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

import app.reader.adapters.CourseListAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.StoreCourseDetailActivity;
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

public class StoreCoursesFragment extends Fragment implements CourseListAdapter.CourseListListener {

    /**
     * Current page request; a new setLoading call cancels it so only the latest result reaches
     * onPostExecute.
     */
    public CourseLoadTask loadTask;
    private RecyclerView coursesList;
    private ProgressBar progressBar, footerProgressBar;
    private ArrayList<BookEntity> books = new ArrayList<BookEntity>();
    private CourseListAdapter courseAdapter;
    private AppSettingsStore sessionManager;
    private ApplicationLevel appLevel;
    /**
     * Sent as the request's type parameter and used to choose the empty-list message.
     */
    public String itemType = "courses";

    /**
     * Offset of the last requested page, moving in steps of 12; changed in onPreExecute and rolled
     * back on failure.
     */
    private int skip = 0;
    /**
     * Empty here, so requests send an empty JSON object as the filter.
     */
    private String queryData = "";
    private TextView emptyMessage;
    private int categoryLevel = 1;
    private Bundle arguments;
    /**
     * Read by onPreExecute to choose between the next page and a restart; reset after each result.
     */
    private boolean appendMode = false;
    /**
     * Stays null unless a default country code is selected, and then the country parameter is left
     * out of requests.
     */
    private String country;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null)
            getActivity().setTitle(appLevel.getLocalizedString(R.string.store, "store"));
        arguments = getArguments();
        if (arguments != null && arguments.containsKey("ITEM_TYPE")) {
            itemType = arguments.getString("ITEM_TYPE");
        }
        sessionManager = AppSettingsStore.getInstance(getActivity());
        // The stored country code is used only when the default country selection flag is on.
        if (sessionManager.isDefaultCountryCodeSelected()) {
            country = sessionManager.getCountryCode();
        }
        String currSymbol = sessionManager.getOrganisationCurrencyCode();

        // Falls back to the app's currency symbol resource when the organisation has no currency
        // code.
        if(currSymbol.isEmpty())    {
            currSymbol = getResources().getString(R.string.currency_symbol);
        }

        courseAdapter = new CourseListAdapter(getActivity(), books, currSymbol, false, this);
        coursesList.setAdapter(courseAdapter);

        // Starts the first load from offset 0 only while the list is empty.
        if (books.size() == 0)
            setLoading(false);
    }

    /**
     * Returns the page offset (0, 12, 24, ...) rather than a count of items shown.
     */
    @Override
    public int getTotalCount() {
        return skip;
    }

    /**
     * Called with false for a fresh load and with true by the adapter to append; cancelling the
     * previous task keeps its late result from arriving.
     */
    @Override
    public void setLoading(boolean appendData) {
        appendMode = appendData;
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new CourseLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appLevel = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_courses_fragment, container, false);

        coursesList = (RecyclerView) view.findViewById(R.id.course_items_list);

        progressBar = (ProgressBar) view.findViewById(R.id.course_progress_bar);
        footerProgressBar = (ProgressBar) view.findViewById(R.id.course_footer_progress_bar);

        emptyMessage = (TextView) view.findViewById(R.id.no_data_text);

        // Column count comes from a resource so it can differ by screen configuration.
        coursesList.setLayoutManager(new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.store_courses_columns_count_list)));

        return view;
    }

    /**
     * Passes the item's web URL id and product type so the detail screen can load that item.
     */
    @Override
    public void onBookClick(BookEntity book) {
        Intent i = new Intent(getActivity(), StoreCourseDetailActivity.class);
        i.putExtra("COURSE_WEB_URL", book.getWebUrlId());
        i.putExtra("ITEM_TYPE", book.getProductType());
        startActivity(i);
    }

    /**
     * Loads one page of 12 items; a null result means the request failed, an empty list means no
     * items or an unusable response.
     */
    public class CourseLoadTask extends AsyncTask<Void, String, ArrayList<BookEntity>> {
        @Override
        protected void onPostExecute(ArrayList<BookEntity> bookEntities) {
            // Skips all view work if the fragment was detached while the request ran.
            if (!isAdded() || getActivity() == null)    {
                return;
            }
            footerProgressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            appendMode = false;
            // The page is appended to the adapter; the empty message appears only when the adapter
            // still holds 0 items afterwards.
            if (bookEntities != null) {
                courseAdapter.addBooks(bookEntities);
                if (courseAdapter.getItemCount() == 0) {
                    if (itemType.equalsIgnoreCase("courses")) {
                        emptyMessage.setText(appLevel.getLocalizedString(R.string.no_course_found, "no_course_found"));
                    } else {
                        emptyMessage.setText(appLevel.getLocalizedString(R.string.no_data_found, "no_data_found"));
                    }
                    emptyMessage.setVisibility(View.VISIBLE);
                }
            } else {
                // A failed append gives back its page offset so the same page is requested again.
                if (skip > 0) {
                    skip = skip - 12;
                }
                Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
            // Clears the adapter's shared load-more flag so scrolling can trigger the next page.
            if(CourseListAdapter.loadingMore)   {
                CourseListAdapter.loadingMore = false;
            }
        }

        /**
         * Hides any previous empty message and fixes the offset before doInBackground reads it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyMessage.setVisibility(View.GONE);
            // Appending fetches the next page of 12; otherwise start from the first page
            if (appendMode) {
                skip = skip + 12;
                progressBar.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
            } else {
                skip = 0;
                progressBar.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Builds the request from the shared fields and parses the "data" array under "sub-home"
         * into BookEntity items.
         */
        @Override
        protected ArrayList<BookEntity> doInBackground(Void... params) {
            String url = "bs/organizations/" + ApplicationLevel.getInstance().getOrganisationId() + "/subFilters/v3";
            ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> params1 = new HashMap<String, String>();
            params1.put("type", itemType);
            params1.put("limit", "12");
            params1.put("skip", skip + "");
            params1.put("isVerticalFilters", "true");
            // With no query the filter is sent as "{}" rather than an empty string.
            params1.put("queryData", queryData.length() > 0 ? queryData : new JSONObject().toString());
            params1.put("categoryLevel", categoryLevel + "");
            params1.put("apiVersion", "6");
            if (country != null) {
                params1.put("country", country);
            }
            try {
                apiResponse = ApiClient.sendGet(url, params1);
            } catch (IllegalStateException | IOException e) {
                // A failed request returns null, so the error message is shown.
                e.printStackTrace();
                return null;
            }
            // A status other than 200 returns this list empty, which onPostExecute treats as
            // success with no items rather than as an error.
            ArrayList<BookEntity> books = new ArrayList<>();
            if (apiResponse.getStatusCode() == 200) {
                try {
                    // A JSON error stops parsing but keeps the items already added, so a partial
                    // page is returned.
                    JSONArray array = (new JSONObject(apiResponse.getBody())).getJSONObject("sub-home").getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject bookObject = array.getJSONObject(i);
                        // Each item is priced using the selected country, which may be null, and
                        // the stored GST rate.
                        BookEntity bookEnt = AppUtils.parseCourseProduct(sessionManager, bookObject, country, sessionManager.getGstRate());
                        books.add(bookEnt);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return books;
        }
    }
}
