/*
 * Runs a search screen whose behaviour depends on the FROM_TAB extra: discussion search, affiliate
 * course search, bookmarked assessment search, or the default catalogue search. SuggestionTask
 * fetches suggestions on a background thread, either from a cached comma-separated list or from an
 * endpoint chosen by the tab, and adds them to the SearchBox, which opens when the task succeeds.
 * Picking a suggestion or submitting a term sends the text, plus an id for bookmark suggestions,
 * to showResults. showResults builds a CourseTabsAdapter once and afterwards only updates its
 * query. Editing the term hides the results and fetches suggestions again.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.reader.adapters.CourseTabsAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.google.android.material.tabs.TabLayout;
import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchResult;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.UnScrollableViewPager;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    private SearchBox searchBox;
    private CourseTabsAdapter resultAdapter;
    private ApplicationLevel appLevel;
    private LinearLayout resultContainer;
    private TabLayout tabLayout;
    private UnScrollableViewPager resultViewPager;
    /**
     * Holds the newest suggestion request, so that it can be cancelled when a newer one starts.
     */
    private SuggestionTask suggestionTask;
    /**
     * Stays empty when the extra is absent, which selects the default catalogue behaviour in every
     * branch below.
     */
    private String fromTab = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appLevel = ApplicationLevel.getInstance();

         // FLAG_SECURE is applied only when appLevel.isWifiOnly() returns true.
         if(appLevel.isWifiOnly()){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
         }
        setContentView(R.layout.activity_search);
        searchBox = (SearchBox) findViewById(R.id.searchbox);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        resultViewPager =  (UnScrollableViewPager) findViewById(R.id.search_result_view_pager);
        resultContainer = (LinearLayout) findViewById(R.id.search_container);
        searchBox.enableVoiceRecognition(this);
        Intent intent = getIntent();
        if (intent.hasExtra("FROM_TAB")) {
            fromTab = intent.getStringExtra("FROM_TAB");
        }

        // A preset query skips the suggestion list and shows results straight away.
        if (intent.hasExtra("PRE_SEARCH_QUERY")) {
            searchBox.setSearchString(intent.getStringExtra("PRE_SEARCH_QUERY"));
            showResults(intent.getStringExtra("PRE_SEARCH_QUERY"), null);
        } else {
            // These three tabs only get a hint and load no suggestions up front. Any other tab
            // loads the default suggestions, and that task opens the box with search enabled.
            searchBox.openSearch(false);
            if (fromTab.equalsIgnoreCase("Public Forum")) {
                searchBox.setHint(appLevel.getLocalizedString(R.string.search_in_discussion_hint, "search_in_discussion_hint"));
            } else if (fromTab.equalsIgnoreCase("Affiliate Links")) {
                searchBox.setHint(appLevel.getLocalizedString(R.string.course_search_hint, "course_search_hint"));
            } else if (fromTab.equalsIgnoreCase("My Bookmarks")) {
                searchBox.setHint(appLevel.getLocalizedString(R.string.bookmark_search_hint, "bookmark_search_hint"));
            } else {
                fetchSuggestions("", true);
            }
        }

        searchBox.setMenuListener(() -> onBackPressed());

        searchBox.setSearchListener(new SearchBox.SearchListener() {

            @Override
            public void onResultClick(SearchResult option) {
                showResults(option.title, option.id);
            }

            @Override
            public void onSearch(String searchTerm) {
                showResults(searchTerm, null);
            }

            // Results are hidden as soon as the text changes. Discussion search never fetches
            // suggestions, while other tabs do so on every change.
            @Override
            public void onSearchTermChanged(String s) {
                hideResults();
                if (fromTab == null || !fromTab.equalsIgnoreCase("Public Forum"))
                    fetchSuggestions(s, false);
            }

            @Override
            public void onSearchOpened() {
            }

            @Override
            public void onSearchClosed() {
            }
        });
    }

    /**
     * The adapter is created only on the first call and keeps the fromTab given then. Later calls
     * pass the new query and id through updateSearch.
     */
    private void showResults(String query, String id) {
        if (resultAdapter != null) {
            resultAdapter.updateSearch(query, id);
        } else {
            resultAdapter = new CourseTabsAdapter(getSupportFragmentManager(), this, query, fromTab);
            if (fromTab.equalsIgnoreCase("Public Forum"))
                resultAdapter.setExtras(getIntent().getExtras());
            // Bookmark suggestions carry the assessment's _id as the id, so the adapter can open
            // that assessment's results.
            if (fromTab.equalsIgnoreCase("My Bookmarks"))
                resultAdapter.setAssessmentId(id);
            resultViewPager.setAdapter(resultAdapter);
            tabLayout.setupWithViewPager(resultViewPager);
        }

        // With a single page the tabs strip is hidden, because there is nothing to switch between.
        if (resultAdapter.getCount() == 1) {
            tabLayout.setVisibility(View.GONE);
        }
        resultContainer.setVisibility(View.VISIBLE);

    }

    private void hideResults() {
        resultContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Cancelling the earlier task stops its onPostExecute from running, so an older, slower
     * request cannot reopen the box after a newer one.
     */
    private void fetchSuggestions(String query, boolean enableSearch) {
        if (suggestionTask != null) {
            suggestionTask.cancel(true);
        }
        SuggestionTask sTask = new SuggestionTask(enableSearch);
        sTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
        suggestionTask = sTask;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with request code 1234 and RESULT_OK are used. The first recognized phrase
        // is put into the search box.
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            searchBox.populateEditText(results.get(0));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns "true" or "false" as a string; onPostExecute opens the search box only for "true".
     */
    private class SuggestionTask extends AsyncTask<String, Void, String> {

        private final boolean enableSearch;

        private SuggestionTask(boolean enableSearch) {
            this.enableSearch = enableSearch;
        }

        @Override
        protected String doInBackground(String... searchTerm) {

            AppSettingsStore dataStore = AppSettingsStore.getInstance(SearchActivity.this);
            boolean isAffiliateSearch = fromTab.equalsIgnoreCase("Affiliate Links");
            boolean isBookmarkSearch = fromTab.equalsIgnoreCase("My Bookmarks");

            // An empty term uses the cached default list when one exists; for example, "java,art"
            // adds two entries and skips the network. Affiliate search, or an empty cache, falls
            // through to the request below.
            if (searchTerm[0].equals("") && !isAffiliateSearch) {
                String response = dataStore.getResponseString("defaultSearchSuggest");
                if (response.length() > 0) {
                    for (String word : response.split(",")) {
                        SearchResult option = null;
                        option = new SearchResult(word, getResources().getDrawable(R.drawable.ic_history));
                        searchBox.addSearchable(option);
                    }
                    return "true";
                }
            }

            String SUGGESTION_URL = null;
            // If the request throws, resp keeps the value built here, and its status code decides
            // what happens next.
            ApiResponse resp = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> params = new HashMap<String, String>();
            // The default type follows the course-catalogue setting. Affiliate search then
            // overwrites it with "course" and adds its own filter keys.
            params.put("type", (dataStore.isCourseCatalogEnabled()) ? "courses" : "eBooks");
            if (isAffiliateSearch) {
                params.put("type", "course");
                params.put("key", "galridex:resource.galridex:title");
                params.put("pubId", "");
                params.put("circleId", "");
                // Every branch sends the term in lower case.
                params.put("value", searchTerm[0].toLowerCase());
                SUGGESTION_URL = "organizations/suggestions";
            } else if (isBookmarkSearch) {
                params.put("name", searchTerm[0].toLowerCase());
                SUGGESTION_URL = "assessments/suggestions/quizlivetest";
            } else {
                params.put("query", searchTerm[0].toLowerCase());
                SUGGESTION_URL = "bs/organizations/" + appLevel.getOrganisationId() + "/suggest";
            }

            try {
                resp = ApiClient.sendGet(SUGGESTION_URL, params);

            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (resp.getStatusCode() == 200) {
                try {
                    // Each endpoint returns a different shape. Bookmarks return an object whose
                    // "data" array holds items with a nested title and an _id. Affiliate search
                    // returns an array of strings. The default endpoint returns objects whose _id
                    // is shown as the suggestion text.
                    if (isBookmarkSearch) {
                        JSONArray retArr = new JSONObject(resp.getBody()).getJSONArray("data");
                        for (int i = 0; i < retArr.length(); i++) {
                            SearchResult option = null;

                            option = new SearchResult(retArr.getJSONObject(i).getJSONObject("galridex:resource").getString("galridex:title"), getResources().getDrawable(R.drawable.ic_history), retArr.getJSONObject(i).getString("_id"));
                            searchBox.addSearchable(option);
                        }
                    } else {
                        JSONArray retArr = new JSONArray(resp.getBody());
                        for (int i = 0; i < retArr.length(); i++) {
                            SearchResult option = null;
                            if (isAffiliateSearch) {
                                option = new SearchResult(retArr.getString(i), getResources().getDrawable(R.drawable.ic_history));
                            } else {
                                option = new SearchResult(retArr.getJSONObject(i).getString("_id"), getResources().getDrawable(R.drawable.ic_history));
                            }

                            searchBox.addSearchable(option);
                        }
                    }
                    return "true";
                } catch (Exception ex) {
                    return "false";
                }

            }
            // A non-200 status still returns "true", so the box opens with whatever suggestions it
            // already holds.
            return "true";
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (response.equals("true")) {
                searchBox.openSearch(enableSearch);
            }
        }

    }
}
