/*
 * Shows one level of a video category tree: a background task asks the server for the
 * sub-categories and videos that match the filters chosen so far. It then either shows them in two
 * tabs or, when no sub-categories come back, replaces itself with the end-level video list.
 * onCreate reads the level, title, filter JSON and breadcrumb trail from the launching intent and
 * starts CategoryLoadTask. That task fills categoryList and bookList and advances itemLevel,
 * queryData and breadCrumbs to describe the next level. CategoryPagerAdapter reads those shared
 * fields when it builds its fragments, which is why onPostExecute attaches it only after a
 * successful load.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.fragments.LibraryCategoriesFragment;
import com.galridex.reader.fragments.StoreVideosFragment2;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryVideoCategoryActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private CategoryPagerAdapter pagerAdapter;
    private ProgressBar progressBar;
    private TabLayout tabLayout;
    /**
     * Sub-categories for the next level; CategoryLoadTask clears and refills this list, and it is
     * passed to the categories tab.
     */
    private ArrayList<StoreCategoryEntity> categoryList = new ArrayList<>();
    /**
     * Videos returned with the category response; they are shown in the second tab or forwarded to
     * the end-level list.
     */
    private ArrayList<BookEntity> bookList = new ArrayList<>();
    private String itemType = "videos";
    /**
     * Filter values chosen at earlier levels, in order; entry i-1 becomes key suffix i in the
     * filter JSON. After a successful load, the current title is appended when the level is above
     * zero.
     */
    private ArrayList<String> breadCrumbs = new ArrayList<>();
    private String itemTitle = "";
    /**
     * Depth in the tree, where zero means no filter is applied. CategoryLoadTask increments it
     * after a successful load, so from then on it names the level of the listed sub-categories.
     */
    private int itemLevel = 0;
    /**
     * Filter JSON string; after a load it is replaced by the filters sent in that request.
     */
    private String queryData = "";
    private ApplicationLevel appLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_category);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        appLevel = ApplicationLevel.getInstance();
        viewPager = (ViewPager) findViewById(R.id.store_category_viewpager);
        pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        progressBar = (ProgressBar) findViewById(R.id.store_progress_bar);

        Intent intent = getIntent();
        itemTitle = intent.getStringExtra("ITEM_TITLE");
        queryData = intent.getStringExtra("QUERY_DATA");
        breadCrumbs = intent.getStringArrayListExtra("BREAD_CRUM");
        itemLevel = intent.getIntExtra("ITEM_LEVEL", 0);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(itemTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // On recreation the adapter is attached straight away and no request is made; pagerAdapter
        // is never null here because it was created just above.
        if (savedInstanceState != null && pagerAdapter != null) {
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
        } else {
            // A fresh start fetches this level, with the current title as the filter value for it.
            CategoryLoadTask categoryLoadTask = new CategoryLoadTask();
            categoryLoadTask.execute(itemTitle);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class CategoryPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Tab labels are localized once, when the adapter is built; getCount is their length, so a
         * new tab needs both a title here and a case in getItem.
         */
        final private String[] titles = {appLevel.getLocalizedString(R.string.categories, "categories"),
                appLevel.getLocalizedString(R.string.home, "home")};

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {

            // Positions other than 0 and 1 return null; getCount keeps the pager from asking for
            // them.
            Fragment frag = null;
            Bundle bundle;

            switch (position) {
                case 0:
                    frag = new LibraryCategoriesFragment();
                    bundle = new Bundle();
                    // The categories tab receives the sub-categories together with the advanced
                    // level, filter JSON and breadcrumbs.
                    bundle.putSerializable("ITEM_VRT_LIST", categoryList);
                    bundle.putInt("ITEM_LEVEL", itemLevel);
                    bundle.putString("QUERY_DATA", queryData);
                    bundle.putStringArrayList("BREAD_CRUM", breadCrumbs);
                    frag.setArguments(bundle);
                    break;
                case 1:
                    // The videos tab uses different keys from the categories tab: the filter goes
                    // under OUERY_DATA and the level is stored as a String.
                    frag = new StoreVideosFragment2();
                    bundle = new Bundle();
                    bundle.putSerializable("ITEM_LIST", bookList);
                    bundle.putString("ITEM_TYPE", itemType);
                    bundle.putString("OUERY_DATA", queryData);
                    bundle.putString("ITEM_LEVEL", "" + itemLevel);
                    frag.setArguments(bundle);
                    break;
            }

            return frag;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }


    private class CategoryLoadTask extends AsyncTask<String, Void, String> {

        JSONObject responseJson;

        @Override
        protected String doInBackground(String... params) {
            // This default is kept if the request throws, so the code below still has a response
            // whose status it can read.
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> postReq = new HashMap<String, String>();
            JSONObject json = new JSONObject();
            try {
                // At level 0 the filter stays {}. At level 2 with breadcrumbs ["Science"] and
                // title "Physics", the loop writes filter1=Science and the line below writes
                // filter2=Physics, each key prefixed by galridex:resource.galridex:filter.
                if (itemLevel > 0) {
                    for (byte i = 1; i <= breadCrumbs.size(); ++i) {
                        json.put("galridex:resource.galridex:filter" + i, breadCrumbs.get(i - 1));
                    }
                    json.put("galridex:resource.galridex:filter" + itemLevel, params[0]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Asks for up to 100 videos from offset 0, plus the filters and the level whose
            // vertical filters (sub-categories) are wanted.
            postReq.put("type", "videos");
            postReq.put("limit", "100");
            postReq.put("skip", "0");
            postReq.put("queryData", json.toString());
            postReq.put("categoryLevel", itemLevel + "");
            postReq.put("isVerticalFilters", "true");

            try {
                response = ApiClient.sendGetAfterLogin("v1/users/circleData/get", postReq, true);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            // "NULL" survives a non-200 status or any JSON error, and makes onPostExecute show an
            // error toast.
            String status = "NULL";
            int statusCode;

            statusCode = response.getStatusCode();
            JSONArray jsonArray, contentsJson;
            StoreCategoryEntity category;
            if (statusCode == 200) {
                try {
                    responseJson = new JSONObject(response.getBody());
                    jsonArray = responseJson.getJSONArray("verticalFilters");

                    categoryList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        category = new StoreCategoryEntity();
                        // Sub-category names sit in each entry's _id under the key for the next
                        // level, e.g. filter3 when itemLevel is 2. getString throws if the key is
                        // absent, which aborts the parse with status "NULL". Blank, "{}" and
                        // "null" names are skipped and the loop goes on.
                        String title = jsonArray.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter" + (itemLevel + 1));
                        if (title == null || title.isEmpty() || title.equals("{}") || title.equals("null"))
                            continue;
                        category.setTitle(title);
                        category.setCount(jsonArray.getJSONObject(i).getInt("count"));
                        categoryList.add(category);
                    }

                    // The body is parsed again to reach the videos at data.data, and each one
                    // becomes a BookEntity through AppUtils.parseStoreProduct.
                    contentsJson = new JSONObject(response.getBody()).getJSONObject("data").getJSONArray("data");
                    for (int i = 0; i < contentsJson.length(); i++) {
                        BookEntity book = AppUtils.parseStoreProduct(contentsJson.getJSONObject(i), "videos", null);
                        bookList.add(book);
                    }

                    // State advances to the next level only after both arrays have parsed. The
                    // sent filters become queryData, and the title joins the breadcrumbs unless
                    // the level is 0, which had no title filter. Then the level goes up by one.
                    queryData = json.toString();
                    if (itemLevel > 0)
                        breadCrumbs.add(params[0]);
                    itemLevel++;

                    // "true" means there are sub-categories to show; "false" means this is a leaf,
                    // and its videos go to the end-level list.
                    if (categoryList.size() > 0) {
                        status = "true";
                    } else {
                        status = "false";
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            // The spinner is hidden whatever the outcome.
            progressBar.setVisibility(View.GONE);

            if (status.equals("NULL")) {
                Toast.makeText(LibraryVideoCategoryActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            } else if (status.equals("true")) {
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setupWithViewPager(viewPager);
            } else {
                // For a leaf, the advanced level, filters and videos are handed to the list
                // activity. Finishing before starting it removes this screen, so back from the
                // list does not return here.
                Intent intent = new Intent(LibraryVideoCategoryActivity.this, LibraryEndLevelVideoListActivity.class);
                intent.putExtra("ITEMS_TYPE", itemType);
                intent.putExtra("ITEMS_TITLE", itemTitle);
                intent.putExtra("QUERY_DATA", queryData);
                intent.putExtra("ITEM_LEVEL", itemLevel);
                intent.putExtra("ITEM_LIST", bookList);
                finish();
                startActivity(intent);
            }

        }

    }

}
