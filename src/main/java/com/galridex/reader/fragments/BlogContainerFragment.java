/*
 * Shows blogs in a three-page tabbed pager: a blog list, a category list and a favourites list. On
 * first creation it starts a background task that fetches one page of blogs plus category counts
 * from "blogslist/get" and parses them into the blogs and categories fields. Only after that task
 * succeeds is the pager adapter attached. If the lists already hold items when the activity is
 * created, the pager is set up right away. The tab strip is either the host activity's tab layout
 * (when opened from home) or one inside this fragment's layout, and onCreateView must have set
 * tabLayout and viewPager before setupPager runs.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.utility.AppUtils;

import app.network.ApiClient;
import app.network.ApiResponse;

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

public class BlogContainerFragment extends Fragment {

    /**
     * Shared with pages 0 and 2 through their arguments; when it is non-empty, onActivityCreated
     * skips the network fetch.
     */
    ArrayList<RSSItem> blogs = new ArrayList<>();
    /**
     * Category titles with counts, filled in the same task as blogs and handed to page 1.
     */
    private ArrayList<StoreCategoryEntity> categories = new ArrayList<>();
    /**
     * Kept so a fetch still running can be cancelled before a new one starts.
     */
    public BlogFetchTask blogTask;
    private ApplicationLevel appLevel;
    private ProgressBar progressBar;
    private Activity activity;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Pages are built on demand from whatever blogs and categories hold when the pager asks for
     * them.
     */
    private class BlogPagerAdapter extends FragmentPagerAdapter {

        public BlogPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Positions 0 and 2 both show RssItemsFragment over the same list and differ only in
            // IS_FAV (false for blogs, true for favourites); with getCount at 3, the default case
            // is position 2.
            switch (position) {
                case 0:
                    Fragment fragment1 = new RssItemsFragment();
                    Bundle bundle1 = new Bundle();
                    bundle1.putSerializable("BLOG_ITEM_LIST",blogs);
                    bundle1.putBoolean("IS_FAV",false);
                    fragment1.setArguments(bundle1);
                    return fragment1;

                case 1:
                    Fragment fragment2 = new BlogCategoriesFragment();
                    Bundle bundle2 = new Bundle();
                    bundle2.putSerializable("BLOG_CATEGORIES_LIST",categories);
                    fragment2.setArguments(bundle2);
                    return fragment2;

                default:
                    Fragment fragment = new RssItemsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("BLOG_ITEM_LIST",blogs);
                    bundle.putBoolean("IS_FAV",true);
                    fragment.setArguments(bundle);
                    return fragment;
            }

        }

        @Override
        public int getCount() {
            // Must stay in step with the cases in getItem and getPageTitle: 0 blogs, 1 categories,
            // 2 favourites.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // appLevel is set in onCreateView, which runs before the pager asks for titles; each
            // lookup passes both the resource id and its key name.
            switch (position) {
                case 0:
                    return appLevel.getLocalizedString(R.string.BLOGS_TAB,"BLOGS_TAB");

                case 1:
                    return appLevel.getLocalizedString(R.string.categories,"categories");

                default:
                    return appLevel.getLocalizedString(R.string.favourites,"favourites");
            }

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // An empty list means no fetch has filled it for this instance yet; an older task is
        // cancelled before the new one starts.
        if (blogs.size() == 0) {

            if (blogTask != null) {
                blogTask.cancel(true);
            }
            blogTask = new BlogFetchTask();
            // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of queueing
            // behind them on the default serial executor.
            blogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setupPager();
        }
    }

    /**
     * "_id", "galridex:resource" and createdDate.$date are required and throw JSONException when
     * absent, which aborts the whole parse in doInBackground; every other field falls back to an
     * empty string or false.
     */
    private RSSItem parseBlog(JSONObject blogObject) throws JSONException {

        RSSItem item = new RSSItem();
        JSONObject resourceObject = blogObject.getJSONObject("galridex:resource");
        item.setId(blogObject.getString("_id"));
        item.setAuthor(resourceObject.optString("galridex:author",""));
        item.setDescription(resourceObject.optString("galridex:text",""));
        item.setLink(resourceObject.optString("galridex:url",""));
        item.setTitle(resourceObject.optString("galridex:title",""));
        item.setDeepLink(resourceObject.optString("galridex:appDeepLink",""));
        item.setCover(resourceObject.optBoolean("galridex:cover",false));

        // Cover size is read only for cover items; missing values default to 600 high by 400 wide.
        if (item.isCover()) {
            item.setImgHeight(resourceObject.optInt("galridex:coverHeight",600));
            item.setImgWidth(resourceObject.optInt("galridex:coverWidth",400));
        }

        // createdDate is an object wrapping the timestamp string under "$date";
        // AppUtils.formatIsoDateTime turns it into the stored pubdate.
        String cDate = blogObject.getJSONObject("createdDate").getString("$date");
        item.setPubdate(AppUtils.formatIsoDateTime(cDate));

        return item;
    }

    // If the fragment is not attached yet, wait briefly and try once more
    private void setupPager() {
        // Called on the UI thread, from onActivityCreated or from onPostExecute.
        BlogPagerAdapter adapter;
        if (isAdded()) {
            adapter = new BlogPagerAdapter(getChildFragmentManager());
        } else {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // If still unattached after the pause, no adapter is set and nothing retries later, so
            // the pager stays empty.
            if (!isAdded()) return;
            adapter = new BlogPagerAdapter(getChildFragmentManager());
        }
        // The adapter is set first because the tab strip builds its tabs from the adapter's page
        // titles.
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Used in onCreateView to find the host's tab layout and set its title.
        this.activity = activity;
    }

@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.blog_container_fragment, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.rss_progress_bar);

        viewPager = (ViewPager) view.findViewById(R.id.blogs_view_pager);

        appLevel = ApplicationLevel.getInstance();
        Bundle bundle = getArguments();
        // With IS_FROM_HOME true, the activity's R.id.tabs strip is reused and the fragment's own
        // tabScrollable is hidden; otherwise the fragment's strip is used, and either one is made
        // visible below.
        if (bundle != null && bundle.containsKey("IS_FROM_HOME") && bundle.getBoolean("IS_FROM_HOME")) {
            tabLayout = (TabLayout) activity.findViewById(R.id.tabs);
            view.findViewById(R.id.tabScrollable).setVisibility(View.GONE);
            activity.setTitle(appLevel.getLocalizedString(R.string.BLOGS_TAB,"BLOGS_TAB"));
        } else {
            tabLayout = (TabLayout) view.findViewById(R.id.tabScrollable);
        }
        tabLayout.setVisibility(View.VISIBLE);



        return view;
    }

    /**
     * onPreExecute shows the spinner, doInBackground fills blogs and categories, and onPostExecute
     * hides the spinner and either builds the pager or shows a toast. The result flag is "true" on
     * success, "Auth token do not match" when the body says so, and otherwise "false" or an empty
     * string.
     */
    public class BlogFetchTask extends AsyncTask<Void, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "false";
            String errorResult = "";
            // Fallback object used if sendGet throws, so the body and status checks below still
            // run on a non-null response.
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> parameters = new HashMap<>();
            // A single request with limit 100 and skip 0; no further pages are requested.
            parameters.put("limit", "100");
            parameters.put("skip", "0");

            try {
                response = ApiClient.sendGet("blogslist/get", parameters);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                errorResult = "false";
            }

            // The auth message is returned unchanged, and since onPostExecute only tests for
            // "true", it lands in the toast branch like any other failure.
            if (response.getBody().equals("Auth token do not match")) {

                return "Auth token do not match";

            } else {
                if (response.getStatusCode() == 200) {

                    try {
                        // Expected shape:
                        // {"blogs":{"data":[...]},"categories":[{"_id":{"filter":...},"count":n},...]};
                        // the body is parsed once for each section.
                        JSONArray blogsArray = new JSONObject(response.getBody()).getJSONObject("blogs").getJSONArray("data");
                        // Cleared just before refilling; if a later record fails to parse, blogs
                        // keeps the items added so far and result stays "false".
                        blogs.clear();
                        for (int i = 0; i < blogsArray.length(); i++) {
                            blogs.add(parseBlog(blogsArray.getJSONObject(i)));
                        }

                        JSONArray categoryArray = new JSONObject(response.getBody()).getJSONArray("categories");
                        categories.clear();

                        for (int i = 0; i < categoryArray.length(); i++) {
                            StoreCategoryEntity entity = new StoreCategoryEntity();
                            entity.setTitle(categoryArray.getJSONObject(i).getJSONObject("_id").getString("filter"));
                            entity.setCount(categoryArray.getJSONObject(i).getInt("count"));
                            categories.add(entity);
                        }

                        // Reached only after both arrays have parsed completely.
                        result = "true";


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    result = errorResult;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            // Example: "true" builds the pager; "", "false" or the auth message shows a localized
            // toast, but only while the fragment is still added.
            if (result.equalsIgnoreCase("true")) {
                setupPager();
            } else {
                if (isAdded())
                    Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_SHORT).show();

            }
        }
    }
}
