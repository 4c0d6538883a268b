/*
 * Lists the blog posts of one category, given by the intent's "category" extra, in a RecyclerView.
 * onCreate wires a BlogAdapter to the shared items list and, when that list is empty, starts
 * FetchBlogsTask. The task requests the category's posts, rebuilds items through parseItem in the
 * background, then either hands the list to the adapter, shows an empty-state message and icon, or
 * shows an error toast. Tapping a post opens NewsDetailActivity with the chosen RSSItem.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.BlogAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogsCategoryListActivity extends AppCompatActivity implements BlogAdapter.OnBlogClickListener {


    /**
     * The same list object is passed to the adapter in onCreate and refilled by FetchBlogsTask,
     * then handed back to the adapter through setPosts.
     */
    ArrayList<RSSItem> items = new ArrayList<>();

    private BlogAdapter adapter;
    private TextView emptyMessage;
    /**
     * Any earlier task is cancelled before a new one is assigned here, so at most one fetch
     * started by this activity is still running.
     */
    public BlogsCategoryListActivity.FetchBlogsTask fetchTask;
    private ImageView emptyIcon;
    private String category;
    private ProgressBar progressBar;

    @Override
    public void onBlogClick(RSSItem item) {
        // IS_FROM_BLOG marks the detail screen as opened from this list.
        Intent intent = new Intent(this, NewsDetailActivity.class);
        intent.putExtra("ITEM", item);
        intent.putExtra("IS_FROM_BLOG", true);
        startActivity(intent);
    }

    public class FetchBlogsTask extends AsyncTask<Void, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {

            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            // Stays "false" unless the response parses completely; only the exact string "true"
            // counts as success in onPostExecute.
            String flag = "false";
            // Empty by default and "false" after an IO error. It is returned only for non-200
            // responses; either value ends in the error toast.
            String errorFlag = "";
            // build request parameters to fetch posts

            Map<String, String> reqParams = new HashMap<>();
            // Requests a single page: the first 100 posts of the category.
            reqParams.put("limit", "100");//blogLimit
            reqParams.put("skip", "0");
            reqParams.put("category", category);
            try {
                response = ApiClient.sendGet("blogslist/get", reqParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                errorFlag = "false";
            }

            // An auth-mismatch body is returned as it stands. Because it is not "true",
            // onPostExecute shows the generic error toast for it too.
            if (response.getBody().equals("Auth token do not match")) {
                return response.getBody();
            } else if (response.getStatusCode() == 200) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response.getBody());
                    JSONObject jb = jsonObject.getJSONObject("blogs");
                    JSONArray jsonArray = jb.getJSONArray("data");
                    // Cleared before refilling so a repeated fetch does not duplicate posts. If
                    // parsing throws partway through, the list is left partly filled and the flag
                    // stays "false".
                    items.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        items.add(parseItem(jsonArray.getJSONObject(i)));
                    }
                    flag = "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                flag = errorFlag;
            }
            return flag;
        }

        @Override
        protected void onPostExecute(String flag) {
            progressBar.setVisibility(View.GONE);
            ApplicationLevel app = ApplicationLevel.getInstance();
            if (flag.equalsIgnoreCase("true")) {
                // A successful response with zero posts shows the no-data message and icon instead
                // of an empty list.
                if (items.size() > 0) {
                    emptyMessage.setVisibility(View.GONE);
                    emptyIcon.setVisibility(View.GONE);
                    adapter.setPosts(items);
                } else {
                    emptyMessage.setText(app.getLocalizedString(R.string.no_data_message, "no_data_message"));
                    emptyMessage.setVisibility(View.VISIBLE);
                    emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                    emptyIcon.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(BlogsCategoryListActivity.this, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Throws JSONException when any required key is missing: "galridex:resource", "_id",
     * "galridex:url" or "createdDate"."$date". Author, text and title default to empty strings.
     * Cover dimensions are read only for cover posts, defaulting to a height of 600 and a width of
     * 400.
     */
    private RSSItem parseItem(JSONObject object) throws JSONException {
        RSSItem item = new RSSItem();

        JSONObject resourceObject = object.getJSONObject("galridex:resource");

        item.setId(object.getString("_id"));
        item.setAuthor(resourceObject.optString("galridex:author", ""));
        item.setDescription(resourceObject.optString("galridex:text", ""));
        item.setLink(resourceObject.getString("galridex:url"));

        item.setTitle(resourceObject.optString("galridex:title", ""));
        item.setCover(resourceObject.optBoolean("galridex:cover", false));
        if (item.isCover()) {
            item.setImgHeight(resourceObject.optInt("galridex:coverHeight", 600));
            item.setImgWidth(resourceObject.optInt("galridex:coverWidth", 400));
        }

        JSONObject dateObject1 = object.getJSONObject("createdDate");
        // The ISO timestamp is reformatted by AppUtils.formatIsoDateTime before being stored as
        // the publication date.
        String date = AppUtils.formatIsoDateTime(dateObject1.getString("$date"));
        item.setPubdate(date);

        return item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_item_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        RecyclerView rvPosts = (RecyclerView) findViewById(R.id.rss_item_list);
        emptyMessage = (TextView) findViewById(R.id.rss_no_news);
        emptyIcon = (ImageView) findViewById(R.id.empty_list_icon);
        progressBar = (ProgressBar) findViewById(R.id.rss_progress_bar);

        // The category serves both as the toolbar title and as the "category" request parameter in
        // FetchBlogsTask.
        category = getIntent().getStringExtra("category");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(category);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        adapter = new BlogAdapter(this, items, this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvPosts.setLayoutManager(layoutManager);
        rvPosts.setAdapter(adapter);
        // On a fresh create the list is always empty, so a fetch starts each time the activity is
        // created.
        if (items.size() == 0) {
            if (fetchTask != null) {
                fetchTask.cancel(true);
            }
            fetchTask = new FetchBlogsTask();
            fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

}
