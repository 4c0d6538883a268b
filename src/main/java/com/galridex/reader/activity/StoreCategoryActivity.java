/*
 * Shows one level of the store's category tree. On first creation it reads the current title,
 * breadcrumb trail and level from the launching intent, and LoadCategoriesTask then asks the
 * server for the sub-filters and home items under that path. When subcategories come back, a
 * two-tab pager shows them beside the items; when none do, the screen hands the fetched JSON to
 * StoreEndLevelItemListActivity and closes itself. The task writes the lists, breadcrumbs, level
 * and query string that CategoryPagerAdapter packs into fragment arguments, so the adapter is
 * attached only after the task succeeds or on recreation.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.fragments.ShoppingCartDialogFragment;
import com.galridex.reader.fragments.StoreCategoriesFragment;
import com.galridex.reader.fragments.StoreItemsFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreCategoryActivity extends AppCompatActivity {

    private ApplicationLevel applicationLevel;
    private ViewPager viewPager;
    private CategoryPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ProgressBar progressBar;
    /**
     * Filled by LoadCategoriesTask on a background thread and passed whole to the categories tab;
     * cleared before each parse so a repeated load does not append.
     */
    private ArrayList<StoreCategoryEntity> categoryEntities = new ArrayList<StoreCategoryEntity>();
    /**
     * Home items for this level, passed whole to the items tab; also cleared before each parse.
     */
    private ArrayList<BookEntity> bookEntities = new ArrayList<BookEntity>();
    private String itemType = "";
    /**
     * Titles chosen on earlier levels, in order; replaced in onCreate by the intent's list, then
     * extended with the current title after a successful load.
     */
    private ArrayList<String> breadCrumbs = new ArrayList<String>();
    private String itemTitle = "";
    /**
     * Depth of the current category; starts at the intent's value (1 if absent) and is raised by
     * one after a successful load, so the tabs and the end-level screen get the next level.
     */
    private int itemLevel = 1;
    private String queryData = "";
    private AppSettingsStore userSession;
    /**
     * Stays null unless the user picked a default country; when set, it is added to the request
     * and passed to product parsing.
     */
    private String country;

    /**
     * Opens the cart dialog, or only shows a localized toast when the cart has no items.
     */
    private void onCartClick(View v) {
        ShoppingCartDialogFragment cartFragment = ShoppingCartDialogFragment.getInstance();
        if(cartFragment.isCartEmpty()) {
            Toast.makeText(this, applicationLevel.getLocalizedString(R.string.cartnoitems, "cartnoitems"), Toast.LENGTH_SHORT).show();
        } else {
            cartFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
        }

    }

    @Override
    public void onBackPressed() {

        // When AppUtils.isTopActivity reports true, the home screen is started first so that
        // backing out lands there; the normal back handling then finishes this screen.
        boolean topActivity = AppUtils.isTopActivity(this);
        if (topActivity) {
            Intent intent = new Intent(this, HomeScreenActivity.class);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_category);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must be set before the pager adapter is built, because the adapter's title array reads
        // localized strings from it when constructed.
        applicationLevel = ApplicationLevel.getInstance();

        viewPager = (ViewPager) findViewById(R.id.store_category_viewpager);
        pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        progressBar = (ProgressBar) findViewById(R.id.store_progress_bar);

        userSession = AppSettingsStore.getInstance(this);
        if(userSession.isDefaultCountryCodeSelected() ) {
            country = userSession.getCountryCode();
        }

        Intent intent = getIntent();

        // The title is also the filter value requested for this level, passed to the task below.
        itemType = intent.getStringExtra("ITEM_TYPE");
        itemTitle = intent.getStringExtra("ITEM_TITLE");
        queryData = intent.getStringExtra("QUERY_DATA");
        breadCrumbs = intent.getStringArrayListExtra("BREAD_CRUM");
        itemLevel = intent.getIntExtra("ITEM_LEVEL", 1);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(itemTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // On recreation the task is not rerun; the adapter is attached at once, and
        // FragmentPagerAdapter reuses the tab fragments still held by the fragment manager instead
        // of building new ones from the empty lists.
        if (savedInstanceState != null) {
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            return;
        }

        new LoadCategoriesTask().execute(itemTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);
        // Sharing is hidden here and its menu case does nothing.
        menu.findItem(R.id.share).setVisible(false);

        // Course platforms get no store search entry.
        if (userSession.isCoursePlatform()) {
            menu.findItem(R.id.store_search).setVisible(false);
        }

        menu.findItem(R.id.store_cart_item).setTitle(applicationLevel.getLocalizedString(R.string.view_cart, "view_cart"));
        View cart = menu.findItem(R.id.store_cart_item).getActionView();
        TextView countTv = (TextView) cart.findViewById(R.id.txtCount);
        // The badge shows the cart's item count or is gone when the cart is empty; it is read only
        // when the menu is built.
        if (ShoppingCartDialogFragment.getInstance().getItems().size() > 0) {
            countTv.setVisibility(View.VISIBLE);
            countTv.setText(String.valueOf(ShoppingCartDialogFragment.getInstance().getItems().size()));
        } else {
            countTv.setVisibility(View.GONE);
        }

        // A custom action view takes its own clicks, so they never reach onOptionsItemSelected and
        // need this listener.
        cart.setOnClickListener(v -> {
            onCartClick(v);
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar's up arrow acts like back, including the home-screen launch.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.store_search:
                Intent gotoSeaarch = new Intent(StoreCategoryActivity.this, SearchActivity.class);
                startActivity(gotoSeaarch);
                return true;
            case R.id.share:
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds each tab from the activity's fields when its fragment is first requested, so it must
     * not be attached until LoadCategoriesTask has filled them.
     */
    private class CategoryPagerAdapter extends FragmentPagerAdapter {

        /**
         * The length of this array is the tab count; position 0 is categories and 1 is items,
         * matching getItem.
         */
        private final String[] pageTitles = {
                applicationLevel.getLocalizedString(R.string.categories, "categories"),
                applicationLevel.getLocalizedString(R.string.home, "home")
        };

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageTitles.length;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment;
            Bundle bundle;

            // Each tab gets a fresh Bundle; only the categories tab gets the breadcrumb trail, and
            // the items tab gets the level as a string rather than an int.
            switch (position) {
                case 0:
                    fragment = new StoreCategoriesFragment();
                    bundle = new Bundle();
                    bundle.putSerializable("ITEM_VRT_LIST", categoryEntities);
                    bundle.putInt("ITEM_LEVEL", itemLevel);
                    bundle.putString("ITEM_TYPE", itemType);
                    bundle.putString("QUERY_DATA", queryData);
                    bundle.putStringArrayList("BREAD_CRUM", breadCrumbs);
                    break;
                case 1:
                    fragment = new StoreItemsFragment();
                    bundle = new Bundle();
                    bundle.putSerializable("ITEM_LIST", bookEntities);
                    bundle.putString("ITEM_TYPE", itemType);
                    bundle.putString("OUERY_DATA", queryData);
                    bundle.putString("ITEM_LEVEL", itemLevel + "");
                    break;
                default:
                    return null;
            }

            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }

    }

    /**
     * Fetches the sub-filters below the current path and the home items for it, and reports one of
     * three strings to onPostExecute: "true" when subcategories exist, "false" when none do,
     * "NULL" when the request or parsing fails.
     */
    private class LoadCategoriesTask extends AsyncTask<String, Void, String> {

        /**
         * If sendGet throws, this initial response is what the status check below sees.
         */
        ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
        JSONObject homeJson;

        @Override
        protected String doInBackground(String... params) {

            Map<String, String> map = new HashMap<String, String>();
            JSONObject queryObject = new JSONObject();
            try {
                // Crumb i goes under the filter key ending in i, and the current title under the
                // key ending in itemLevel; crumbs [Fiction], level 2 and title Mystery give
                // filter1=Fiction and filter2=Mystery.
                for (byte i = 1; i <= breadCrumbs.size(); i++) {
                    queryObject.put("galridex:resource.galridex:filter" + i, breadCrumbs.get(i - 1));
                }
                queryObject.put("galridex:resource.galridex:filter" + itemLevel, params[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            map.put("type", itemType);
            // Requests the first 12 items, newest first by created date.
            map.put("limit", "12");
            map.put("skip", "0");
            map.put("isVerticalFilters", "true");
            map.put("queryData", queryObject.toString());
            map.put("categoryLevel", itemLevel + "");
            map.put("apiVersion", "6");
            map.put("sortBy", "createdDate");
            map.put("sortDir", "-1");

            // The country filter is sent only when a default country was chosen.
            if(country != null) {
                map.put("country", country);
            }

            try {
                response = ApiClient.sendGet("bs/organizations/" + ApplicationLevel.getInstance().getOrganisationId() + "/subFilters/v3", map);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {

                try {
                    homeJson = new JSONObject(response.getBody());

                    // Parse Filter Data
                    JSONArray filterArray = homeJson.getJSONArray("verticalFilters");
                    categoryEntities.clear();

                    for (int i = 0; i < filterArray.length(); i++) {
                        StoreCategoryEntity entity = new StoreCategoryEntity();
                        // Subcategory names sit under the next level's key in each entry's _id; at
                        // level 2 that is the key ending in 3. A missing key yields an empty
                        // string, and empty, "{}" or "null" names are dropped so they never become
                        // tabs.
                        String categoryName = filterArray.getJSONObject(i).getJSONObject("_id").optString("galridex:resource.galridex:filter" + (itemLevel + 1));

                        if (categoryName == null || categoryName.isEmpty() || categoryName.equals("{}") || categoryName.equals("null"))
                            continue;

                        entity.setTitle(categoryName);
                        entity.setCount(filterArray.getJSONObject(i).getInt("count"));

                        categoryEntities.add(entity);
                    }

                    // Parse Home Product Items
                    JSONArray itemsArray = homeJson.getJSONObject("sub-home").getJSONArray("data");
                    bookEntities.clear();

                    // Courses are parsed with the session's GST rate; every other type goes
                    // through parseStoreProduct.
                    if( itemType.equalsIgnoreCase("courses")) {
                        for(byte i = 0; i < itemsArray.length(); i++) {
                            BookEntity bookEntity = AppUtils.parseCourseProduct(userSession, itemsArray.getJSONObject(i), country, userSession.getGstRate());
                            bookEntities.add(bookEntity);
                        }
                    } else {
                        for (byte i = 0; i < itemsArray.length(); i++) {
                            BookEntity bookEntity = AppUtils.parseStoreProduct(itemsArray.getJSONObject(i), itemType, country);
                            bookEntities.add(bookEntity);
                        }
                    }

                    // Kept so the tabs or the end-level screen query with the same filter path.
                    queryData = queryObject.toString();

                    // Update Breadcrumb and item level
                    breadCrumbs.add(params[0]);
                    // This and the crumb added above run only after a full parse, so a JSON
                    // failure leaves the path unchanged; [Fiction] at level 2 becomes [Fiction,
                    // Mystery] at level 3.
                    itemLevel++;

                    // Any surviving subcategory keeps the user on a category screen.
                    if (categoryEntities.size() > 0)
                        return "true";
                    else
                        return "false";

                } catch (JSONException e) {
                    e.printStackTrace();
                    return "NULL";
                }

            }

            // Reached for any status other than 200.
            return "NULL";
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);

            // "NULL" shows a localized error; "true" attaches the tabs; "false" moves to the
            // end-level list.
            if (!s.equals("NULL")) {
                if (s.equals("true")) {
                    viewPager.setAdapter(pagerAdapter);
                    tabLayout.setupWithViewPager(viewPager);
                } else {
                    // homeJson is set on this path, since "false" is returned only after parsing.
                    // The next screen gets the raw JSON, the same sort as the request, and the
                    // already raised level.
                    Intent intent = new Intent(StoreCategoryActivity.this, StoreEndLevelItemListActivity.class);
                    intent.putExtra("HOME_ITEMS_JSON", homeJson.toString());
                    intent.putExtra("ITEMS_TYPE", itemType);
                    intent.putExtra("ITEMS_TITLE", itemTitle);
                    intent.putExtra("QUERY_DATA", queryData);
                    intent.putExtra("ITEM_LEVEL", itemLevel);
                    intent.putExtra("SORT_BY", "createdDate");
                    intent.putExtra("SORT_DIR", "-1");
                    intent.putExtra("FILTER_LABEL", "");
                    // Finishing before starting replaces this screen, so back from the item list
                    // does not return to this tabless view.
                    finish();
                    startActivity(intent);
                }
            } else {
                Toast.makeText(StoreCategoryActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }

        }
    }
}
