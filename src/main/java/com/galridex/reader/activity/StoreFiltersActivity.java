package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.ApiClient;
import app.network.ApiResponse;
import app.reader.adapters.FilterAdapter;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.FiltersEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filter picker for a store item list. One tab per filter type lists the values found for the
 * list's type and category with their counts; price takes one value, the others any number.
 * Apply returns the list's query with the picked values (under the same keys the store links use)
 * and a label such as " Lang, Price"; clear returns it without any. The caller reloads its list.
 */
public class StoreFiltersActivity extends AppCompatActivity {

    private static final String[] FILTER_TYPES = {"language", "author", "publisher", "price"};
    private static final String LANGUAGE_KEY = "galridex:resource.galridex:language";
    private static final String AUTHOR_KEY = "galridex:resource.galridex:authors.galridex:author";
    private static final String PUBLISHER_KEY = "galridex:resource.galridex:publisher";
    private static final String PRICE_KEY = "galridex:resource.galridex:price";

    private ApplicationLevel app;
    private String country;
    private String itemsType = "";
    /** The list's query without any filter key: its category path and anything else it holds. */
    private JSONObject baseQuery;

    private final HashMap<String, ArrayList<FiltersEntity>> filterValues = new HashMap<>();
    /** Picked values per filter type, in the order they were picked. */
    private final HashMap<String, LinkedHashSet<String>> selectedValues = new HashMap<>();
    private String currentType = FILTER_TYPES[0];
    private boolean loaded = false;

    private FilterAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyView;
    private LoadFiltersTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_filters);

        app = ApplicationLevel.getInstance();
        AppSettingsStore userSession = AppSettingsStore.getInstance(this);
        if (userSession.isDefaultCountryCodeSelected()) {
            country = userSession.getCountryCode();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(app.getLocalizedString(R.string.filters, "filters"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_clear));
        }

        Intent intent = getIntent();
        if (intent.getStringExtra("ITEMS_TYPE") != null) {
            itemsType = intent.getStringExtra("ITEMS_TYPE");
        }
        for (String type : FILTER_TYPES) {
            filterValues.put(type, new ArrayList<FiltersEntity>());
            selectedValues.put(type, new LinkedHashSet<String>());
        }
        readQuery(intent.getStringExtra("QUERY_DATA"));

        progressBar = (ProgressBar) findViewById(R.id.store_progress_bar);
        emptyView = (TextView) findViewById(R.id.no_data_text);
        emptyView.setText(app.getLocalizedString(R.string.no_data_found, "no_data_found"));

        RecyclerView valuesList = (RecyclerView) findViewById(R.id.filter_values_list);
        valuesList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FilterAdapter(this, filterValues.get(currentType), currentType);
        valuesList.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText(app.getLocalizedString(R.string.store_filter_language, "store_filter_language")));
        tabLayout.addTab(tabLayout.newTab().setText(app.getLocalizedString(R.string.store_filter_author, "store_filter_author")));
        tabLayout.addTab(tabLayout.newTab().setText(app.getLocalizedString(R.string.store_filter_publisher, "store_filter_publisher")));
        tabLayout.addTab(tabLayout.newTab().setText(app.getLocalizedString(R.string.store_filter_price, "store_filter_price")));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentType = FILTER_TYPES[tab.getPosition()];
                showValues();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        Button clearButton = (Button) findViewById(R.id.clear_filters_button);
        Button applyButton = (Button) findViewById(R.id.apply_filters_button);
        clearButton.setText(app.getLocalizedString(R.string.clear_filters, "clear_filters"));
        applyButton.setText(app.getLocalizedString(R.string.apply_filters, "apply_filters"));

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (String type : FILTER_TYPES) {
                    selectedValues.get(type).clear();
                }
                returnFilters();
            }
        });
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnFilters();
            }
        });

        loadTask = new LoadFiltersTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Called by FilterAdapter when a value is checked or unchecked. The adapter has already set
     * the row's checked state; this keeps the picked values that apply turns into the query.
     */
    public void updateFilter(String type, String label, boolean checked, int position) {
        LinkedHashSet<String> picked = selectedValues.get(type);
        if (picked == null) {
            return;
        }
        // The query takes the value key, which differs from the shown label for languages.
        String value = label;
        ArrayList<FiltersEntity> values = filterValues.get(type);
        if (values != null && position < values.size() && values.get(position).getLanguageKey() != null) {
            value = values.get(position).getLanguageKey();
        }
        // Price is single-choice: a new pick replaces the old one.
        if (type.equals("price")) {
            picked.clear();
        }
        if (checked) {
            picked.add(value);
        } else {
            picked.remove(value);
        }
    }

    /**
     * Splits the incoming query into the filters it already has, which start picked, and the rest,
     * which every returned query keeps.
     */
    private void readQuery(String queryData) {
        try {
            baseQuery = new JSONObject(queryData != null && !queryData.isEmpty() ? queryData : "{}");
        } catch (JSONException e) {
            e.printStackTrace();
            baseQuery = new JSONObject();
        }
        addPicked("language", baseQuery.optJSONArray(LANGUAGE_KEY));
        addPicked("author", baseQuery.optJSONArray(AUTHOR_KEY));
        addPicked("publisher", baseQuery.optJSONArray(PUBLISHER_KEY));
        String price = baseQuery.optString(PRICE_KEY, "");
        if (!price.isEmpty()) {
            selectedValues.get("price").add(price);
        }
        baseQuery.remove(LANGUAGE_KEY);
        baseQuery.remove(AUTHOR_KEY);
        baseQuery.remove(PUBLISHER_KEY);
        baseQuery.remove(PRICE_KEY);
    }

    private void addPicked(String type, JSONArray values) {
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.length(); i++) {
            String value = values.optString(i, "");
            if (!value.isEmpty()) {
                selectedValues.get(type).add(value);
            }
        }
    }

    private void showValues() {
        ArrayList<FiltersEntity> values = filterValues.get(currentType);
        adapter.setFilters(values, currentType);
        emptyView.setVisibility(loaded && values.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the query and label the same way the store links do (AppUtils.parseStoreHomeItem):
     * language, author and publisher as arrays, price as one value without spaces, and the label
     * " Lang, Author, Publisher, Price" for the ones present.
     */
    private void returnFilters() {
        JSONObject query;
        String label = "";
        try {
            query = new JSONObject(baseQuery.toString());
            if (!selectedValues.get("language").isEmpty()) {
                query.put(LANGUAGE_KEY, new JSONArray(selectedValues.get("language")));
                label += ", Lang";
            }
            if (!selectedValues.get("author").isEmpty()) {
                query.put(AUTHOR_KEY, new JSONArray(selectedValues.get("author")));
                label += ", Author";
            }
            if (!selectedValues.get("publisher").isEmpty()) {
                query.put(PUBLISHER_KEY, new JSONArray(selectedValues.get("publisher")));
                label += ", Publisher";
            }
            if (!selectedValues.get("price").isEmpty()) {
                String price = selectedValues.get("price").iterator().next();
                query.put(PRICE_KEY, price.replaceAll("\\s+", ""));
                label += ", Price";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the leading comma is removed, so the label keeps a leading space.
        if (label.length() > 0) {
            label = label.substring(1);
        }

        Intent result = new Intent();
        result.putExtra("QUERY_DATA", query.toString());
        result.putExtra("FILTER_LABEL", label);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Fetches the values of every filter type for the list's type and category, each with the
     * number of items that have it.
     */
    private class LoadFiltersTask extends AsyncTask<Void, Void, HashMap<String, ArrayList<FiltersEntity>>> {

        private final String query = baseQuery.toString();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected HashMap<String, ArrayList<FiltersEntity>> doInBackground(Void... voids) {
            // Kept if the request throws, so the status check below always has a response.
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> params = new HashMap<>();
            params.put("type", itemsType);
            params.put("queryData", query);
            if (country != null) {
                params.put("country", country);
            }

            try {
                response = ApiClient.sendGet("bs/organizations/" + ApplicationLevel.getInstance().getOrganisationId() + "/filters", params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            if (response == null || response.getStatusCode() != 200) {
                return null;
            }

            HashMap<String, ArrayList<FiltersEntity>> result = new HashMap<>();
            try {
                JSONObject body = new JSONObject(response.getBody());
                for (String type : FILTER_TYPES) {
                    ArrayList<FiltersEntity> values = new ArrayList<>();
                    JSONArray array = body.optJSONArray(type);
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject entry = array.getJSONObject(i);
                        String value = entry.optString("_id", "");
                        // Items without a value for this filter are not offered as a choice.
                        if (value.isEmpty() || value.equals("null")) {
                            continue;
                        }
                        FiltersEntity entity = new FiltersEntity();
                        if (type.equals("language")) {
                            // Language codes are shown by name; the code goes into the query.
                            String name = value.length() <= 3 ? new Locale(value).getDisplayLanguage() : value;
                            entity.setLabel(name.isEmpty() ? value : name);
                            entity.setLanguageKey(value);
                        } else {
                            entity.setLabel(value);
                        }
                        entity.setCount(entry.optInt("count", 0));
                        values.add(entity);
                    }
                    result.put(type, values);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(HashMap<String, ArrayList<FiltersEntity>> result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            loaded = true;
            if (result == null) {
                Toast.makeText(StoreFiltersActivity.this, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            } else {
                for (String type : FILTER_TYPES) {
                    ArrayList<FiltersEntity> values = filterValues.get(type);
                    values.clear();
                    values.addAll(result.get(type));
                    // Values already in the list's query start checked.
                    for (FiltersEntity entity : values) {
                        String value = entity.getLanguageKey() != null ? entity.getLanguageKey() : entity.getLabel();
                        if (type.equals("price")) {
                            value = value.replaceAll("\\s+", "");
                        }
                        entity.setChecked(selectedValues.get(type).contains(value));
                    }
                }
            }
            showValues();
        }
    }
}
