/*
 * Shows a store item's description in a WebView, fetching it from the server once and reusing it
 * afterwards. onActivityCreated reads the item URL and type from the arguments, then either
 * restores HTML saved by onSaveInstanceState or starts FetchDescriptionTask. That task picks an
 * endpoint by item type and parses the first product in the background, then loads the description
 * or a localized no-data text. The instance is retained across configuration changes, and the task
 * needs webView and progressBar from onCreateView.
 */
package com.galridex.reader.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import app.network.ApiClient;
import app.network.ApiResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to hold view for displaying the description of a store item
 */
public class BookDescriptionFragment extends Fragment {
    /**
     * description holds the HTML last loaded and is what onSaveInstanceState writes out; it stays
     * empty until a fetch succeeds.
     */
    private String itemUrl = "", itemType = "", description = "";
    private ProgressBar progressBar;
    private String country;
    private BookEntity book;
    private WebView webView;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppSettingsStore appSettings = AppSettingsStore.getInstance(getActivity());
        // country is set only when a default country code has been chosen; otherwise it stays null
        // and the request is sent without a country parameter.
        if (appSettings.isDefaultCountryCodeSelected()) {
            country = appSettings.getCountryCode();
        }

        if (getArguments() != null) {
            itemUrl = getArguments().getString("ITEM_WEB_URL");
            itemType = getArguments().getString("ITEM_TYPE");
        }
        // A saved, non-empty description is shown directly and no request is made.
        String descriptionTemp = savedInstanceState != null ? savedInstanceState.getString("DESCRIPTION") : null;
        if (descriptionTemp != null && descriptionTemp.length() > 0) {
            description = descriptionTemp;
            webView.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
        } else {
            FetchDescriptionTask descriptionTask = new FetchDescriptionTask();
            descriptionTask.execute(itemUrl);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as description across configuration changes
        // while the view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookstore_book_description_fragment, container, false);
        webView = (WebView) view.findViewById(R.id.bookstore_book_description_textview);
        progressBar = (ProgressBar) view.findViewById(R.id.description_progress_bar);
        return view;
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty string is saved as well, and the restore check treats it as nothing saved.
        outState.putString("DESCRIPTION", description);
    }

    /**
     * Async Task fetching the item description
     */
    private class FetchDescriptionTask extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {
            String status;
            ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> data = new HashMap<>();
            String prefix = "";
            if (country != null) {
                data.put("country", country);
            }
            // itemType picks the endpoint prefix, ignoring case; any other type leaves the prefix
            // empty, so the path is just the encoded URL.
            if (itemType.equalsIgnoreCase("eBooks")) {
                prefix = "books/description/";
            } else if (itemType.equalsIgnoreCase("assessments")) {
                prefix = "assessments/description/";
            } else if (itemType.equalsIgnoreCase("packages")) {
                prefix = "packages/description/";
            } else if (itemType.equalsIgnoreCase("videos")) {
                prefix = "videos/description/";
            }
            try {
                // The item URL is encoded as one path segment, so a b/c becomes a+b%2Fc.
                apiResponse = ApiClient.sendGet(prefix + URLEncoder.encode(params[0], "UTF-8"), data);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject object = new JSONObject(apiResponse.getBody());
                    JSONArray data1 = object.getJSONArray("data");
                    // Only the first entry of data is used; an empty array throws here and the
                    // result is false.
                    JSONObject data_object = data1.getJSONObject(0);
                    book = AppUtils.parseStoreProduct(data_object, itemType, country);
                } catch (JSONException e) {
                    e.printStackTrace();
                    status = "false";
                    return status;
                }
                status = "true";
            } else {
                status = "false";
            }
            return status;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);
            if (s.equals("true")) {
                description = book.getDescription();
                // An empty or {} description is treated as absent and falls through to the no-data
                // text, as does any false status.
                if (description != null && description.length() > 0 && !description.equals("{}")) {
                    webView.loadDataWithBaseURL(null, BookDescriptionFragment.this.description, "text/html", "UTF-8", null);
                    return;
                }
            }
            webView.loadDataWithBaseURL(null, ApplicationLevel.getInstance().getLocalizedString(R.string.no_data_found,"no_data_found"), "text/html", "UTF-8", null);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
