/*
 * Shows a paged discussion feed in a RecyclerView, either the organisation-wide "All" feed, one of
 * the user's own feeds, a group's feed, or one tied to a course item. Pages of 12 are fetched off
 * the main thread by FeedLoadTask, which builds the URL from the feed type and then hands the
 * parsed page to both the local discussions list and the adapter. The skip offset and the
 * isLoading flag are shared with that task: isLoading set before a load makes onPreExecute restart
 * at page 0, and leaving it clear advances one page. Static flags let other screens ask for a
 * reload or push updated comments, which are applied on resume or when the page becomes visible.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.reader.adapters.DiscussionFeedAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.utility.AppSettingsStore;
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

public class DiscussionFragment extends Fragment {

    // Refresh requests and pending comment updates, consumed on resume
    public static boolean needsRefreshAll = false;
    /**
     * Set by other screens to ask feeds other than "All" to reload; both refresh flags are cleared
     * in onPause, so only requests made while this fragment is paused survive until onResume.
     */
    public static boolean needsRefreshOther = false;
    /**
     * Feed id whose comment list should be replaced with pendingComments on the next resume;
     * applied only when this is non-empty and pendingComments is non-null.
     */
    public static String pendingFeedId = "";
    public static ArrayList<CommentsEntity> pendingComments = null;
    /**
     * UTC pattern with milliseconds and a literal 'Z'; the literal is why the zone must be set to
     * UTC explicitly.
     */
    SimpleDateFormat dateFormat;
    /**
     * Current feed request; kept so a new load or view destruction can cancel it, and a cancelled
     * AsyncTask does not deliver onPostExecute.
     */
    public FeedLoadTask loadTask;
    private RecyclerView discussionList;
    private ProgressBar progressBar, footerProgressBar;
    private ImageView emptyListIcon;
    private Button contentButton;
    private Activity hostActivity;
    private DiscussionFeedAdapter feedAdapter;
    /**
     * "All", "Mine"/"Started"/empty, "Commented", "Tagged", or otherwise a group id; see
     * FeedLoadTask.doInBackground for how each maps to a URL.
     */
    private String feedType = "All";
    ApplicationLevel appLevel;
    private AppSettingsStore sessionManager;
    private TextView noDataMessage, feedEndMessage;
    private RelativeLayout rootLayout;
    private LinearLayout noDataView;
    /**
     * Every item loaded so far for this feed, kept alongside the adapter so it can be saved in
     * onSaveInstanceState and patched by applyCommentResult.
     */
    private ArrayList<DiscussionEntity> discussions = new ArrayList<DiscussionEntity>();
    /**
     * Offset of the last requested page, moving in steps of 12 (0, 12, 24, ...); changed only in
     * onPreExecute and rolled back on failure.
     */
    private int skip = 0;
    /**
     * True means the next load is a fresh one from the top; onPreExecute reads it and
     * onPostExecute clears it.
     */
    private boolean isLoading = false;
    private boolean fromCourse = false;
    private boolean courseDownloaded = false;
    private boolean isSample = false;
    private boolean isVideo = false;
    /**
     * Search feeds replace both lists on each successful load instead of appending.
     */
    private boolean isSearch = false;
    private String circleId = "";
    private String courseId = "";
    private String itemId = "";
    private String searchQuery = "";

    /**
     * Current page offset, exposed so callers such as the adapter can see how far the feed has
     * paged.
     */
    public int getSkip() {
        return skip;
    }


    /**
     * Cancelling the previous task stops its late result from reaching onPostExecute, so pages
     * from two requests cannot be appended out of order; the thread-pool executor lets this run
     * alongside other AsyncTasks instead of queueing behind them.
     */
    public void loadFeed(String feedType) {
        if(this.loadTask != null){
            this.loadTask.cancel(true);
        }

        this.loadTask = new FeedLoadTask();
        this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,feedType);
    }

    /**
     * Swaps the empty/error panel for the list and restores the normal window background.
     */
    private void showList() {
        rootLayout.setBackgroundColor(getResources().getColor(R.color.windowBackground));
        noDataView.setVisibility(View.GONE);
        discussionList.setVisibility(View.VISIBLE);
    }

    /**
     * Because isLoading is set here, the next load started will be treated as fresh by
     * onPreExecute, which then sets skip to 0.
     */
    public void setSkip(int arg) {
        isLoading = true;
        this.skip = arg;
    }

    /**
     * Called when no further pages exist: the footer spinner is replaced by the end-of-feed
     * message.
     */
    public void showFeedEnd() {
        footerProgressBar.setVisibility(View.INVISIBLE);
        feedEndMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the arguments, builds the adapter, then either shows the login prompt, starts the
     * first load, or refills the adapter from restored data; views from onCreateView must exist by
     * now.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        sessionManager = AppSettingsStore.getInstance(getActivity());
        Bundle args = getArguments();
        if (args != null && args.containsKey("FEED_TYPE")) {
            feedType = args.getString("FEED_TYPE");
            if (args.containsKey("FROM_COURSE_TAB")) {
                courseDownloaded = args.getBoolean("IS_DOWNLOADED");
                fromCourse = args.getBoolean("FROM_COURSE_TAB");
                circleId = args.getString("CIRCLE_ID");
                itemId = args.getString("ITEM_ID");
                courseId = args.getString("COURSE_ID");
                args.getString("DISCUSSION_TYPE");
            }

            if(args.containsKey("IS_SAMPLE"))   {
                isSample = args.getBoolean("IS_SAMPLE");
            }

            if(args.containsKey("SEARCH_QUERY"))    {
                isSearch = true;
                searchQuery = args.getString("SEARCH_QUERY");
                // A search fragment drops any restored list so it always runs the query again.
                discussions.clear();
            }
            if(args.containsKey("IS_VIDEO")) {
                isVideo = args.getBoolean("IS_VIDEO");
            }
        }

        // The adapter gets this fragment plus the course context so it can act on the feed itself.
        feedAdapter = new DiscussionFeedAdapter(this, feedType, fromCourse,
                circleId, courseId, itemId, courseDownloaded, isSample);
        discussionList.setAdapter(feedAdapter);
        // Course discussions need a session; logged-out users on the general "All" feed still load
        // the public feed.
        if(!sessionManager.isLoggedIn() && fromCourse) {
            showNotLoggedIn();
            return;
        }
        // Example: after a rotation onCreateView restored 20 items, so they are handed to the new
        // adapter without a network call; with an empty list a fresh load from page 0 starts.
        if (discussions.size() == 0 && !isLoading) {
            isLoading = true;
            loadFeed(feedType);
        } else {
            feedAdapter.addDiscussions(discussions);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.hostActivity = activity;
        appLevel = ApplicationLevel.getInstance();
    }

    /**
     * Restores skip, feed type and loaded items saved by onSaveInstanceState; a first creation
     * starts at offset 0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            skip = savedInstanceState.getInt("skip");
            feedType = savedInstanceState.getString("type");
            discussions = (ArrayList<DiscussionEntity>) savedInstanceState.getSerializable("data");
        } else
            skip = 0;

        View v = inflater.inflate(R.layout.discussion_fragment, container, false);

        progressBar = (ProgressBar) v.findViewById(R.id.discussion_progress_bar);
        footerProgressBar = (ProgressBar) v.findViewById(R.id.discussion_footer_progress_bar);
        feedEndMessage = (TextView) v.findViewById(R.id.feed_end_message);
        noDataMessage = (TextView) v.findViewById(R.id.no_data_message);
        emptyListIcon = (ImageView) v.findViewById(R.id.empty_list_icon);
        contentButton = (Button) v.findViewById(R.id.no_content_button);
        rootLayout = (RelativeLayout) v.findViewById(R.id.root);
        noDataView = (LinearLayout) v.findViewById(R.id.no_data_view);

        discussionList = (RecyclerView) v.findViewById(R.id.discussion_vertical_list);
        discussionList.setVisibility(View.VISIBLE);
        discussionList.setLayoutManager(new LinearLayoutManager(hostActivity, LinearLayoutManager.VERTICAL, false));

        // The same button serves as login, start-discussion or ask-doubts action depending on the
        // text set by the empty-state methods.
        contentButton.setOnClickListener(v1 -> onNoContentClick(container, v1));
        return v;
    }

    /**
     * Cancelling here keeps a running request from touching views that are about to be destroyed.
     */
    @Override
    public void onDestroyView() {
        if(this.loadTask != null)   {
            this.loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * Picks the action by comparing the button's current text with the localized strings, so it
     * must match what showNotLoggedIn or showNoData set.
     */
    private void onNoContentClick(ViewGroup container, View v1) {
        Intent i = null;
        // Login path: AppUtils.isOfflineMode is set before opening the login screen.
        if (contentButton.getText().toString().equalsIgnoreCase(appLevel.getLocalizedString(R.string.login, "login"))) {
            AppUtils.isOfflineMode = true;
            i = new Intent(getActivity(), LoginScreenActivity.class);
            i.putExtra("IS_CART_READY", "false");
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("IS_CART_READY", "false");
        } else if (contentButton.getText().toString().equalsIgnoreCase(appLevel.getLocalizedString(R.string.start_a_discussion, "start_a_discussion"))) {

            // Start-discussion path: course platforms get a course flag, other platforms get the
            // adapter's group list to choose from.
            i = new Intent(getActivity(), StartDiscussionActivity.class);
            i.putExtra("profile_url", "https://api.example/readerapi/profile/" +
                    appLevel.getUserId() + "/thumb");

            if (sessionManager.isCoursePlatform()) {
                i.putExtra("IS_COURSE", true);
            } else {
                i.putExtra("groups_data", feedAdapter.getGroups());
            }

        } else {
            // Any other text, for example "ask your doubts", ends here and returns early, so the
            // shared startActivity below is not reached.
            if(feedType.equalsIgnoreCase("All")) {
                ArrayList<GroupEntity> groups = feedAdapter.getGroups();
                // Outside a course, starting a discussion needs more than one group from the
                // adapter; with 0 or 1 groups the user is told they are not in any group.
                if(fromCourse || (groups != null && groups.size() > 1))  {
                    String profileUrl = "https://api.example/readerapi/profile/" +
                            appLevel.getUserId() + "/pic?userId=" + appLevel.getUserId() + "&authToken=" + appLevel.getSessionAuthToken();
                    i = new Intent(getActivity(), StartDiscussionActivity.class);
                    i.putExtra("profile_url", profileUrl);
                    if (fromCourse) {
                        i.putExtra("IS_COURSE_DOWNLOADED", courseDownloaded);
                        i.putExtra("IS_FROM_COURSE", true);
                        i.putExtra("CIRCLE_ID", circleId);
                        i.putExtra("COURSE_ID", courseId);
                        i.putExtra("ITEM_ID", itemId);
                    }
                    if (sessionManager.isCoursePlatform()) {
                        i.putExtra("IS_COURSE", true);
                    } else {
                        i.putExtra("groups_data", groups);
                    }
                    getActivity().startActivity(i);
                }else    {
                    Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.user_not_part_of_any_group_alert, "user_not_part_of_any_group_alert"), Toast.LENGTH_LONG).show();
                }
            }else if(container != null)    {
                // Non-"All" feeds instead jump the parent ViewPager back to its first page, if it
                // is found in the container.
                ViewPager vp = (ViewPager) container.findViewById(R.id.store_home_viewpager);
                if(vp != null)
                    vp.setCurrentItem(0);
            }
            return;
        }

        startActivity(i);
    }

    /**
     * Clearing here means refresh or comment requests only count if they arrive after this
     * fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        needsRefreshAll = false;
        needsRefreshOther = false;
        pendingFeedId = "";
        pendingComments = null;
    }

    /**
     * A pending comment update wins over a reload: it patches one item in place and returns,
     * leaving the refresh flags as they were.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!pendingFeedId.isEmpty() && pendingComments != null) {
            applyCommentResult();
            pendingFeedId = "";
            pendingComments = null;
            return;
        }
        // Each feed reacts only to its own flag, so a request for "All" does not reload the other
        // tabs and vice versa.
        if (feedType.equalsIgnoreCase("All") && needsRefreshAll) {
            reloadFeed();
        }
        if (!feedType.equalsIgnoreCase("All") && needsRefreshOther) {
            reloadFeed();
        }
    }

    /**
     * Replaces the comment list of the first discussion whose feed id matches; if none matches,
     * the adapter is left untouched.
     */
    private void applyCommentResult() {
        if (pendingFeedId.isEmpty() || pendingComments == null) {
            return;
        }
        boolean updated = false;
        for (DiscussionEntity d : discussions) {
            if (d.getFeedId().equals(pendingFeedId)) {
                d.setComments(pendingComments);
                updated = true;
                break;
            }
        }
        if (updated) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears local and adapter data and marks the load as fresh so skip restarts at 0.
     * Each feed clears only the flag it reacts to. If the adapter does not exist yet, the list is
     * cleared but nothing is loaded.
     */
    private void reloadFeed() {
        if (feedType.equalsIgnoreCase("All"))
            needsRefreshAll = false;
        else
            needsRefreshOther = false;
        discussions.clear();
        if (feedAdapter != null) {
            isLoading = true;
            feedAdapter.clearDiscussions();
            // Course feeds have no group selection to reset.
            if (!fromCourse)
                feedAdapter.resetGroupSelection();
            loadFeed(feedType);
        }
    }

    /**
     * discussions is stored as a Serializable, so DiscussionEntity instances need to be
     * serializable for this to survive.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("type", feedType);
        outState.putInt("skip", skip);
        outState.putSerializable("data", discussions);

    }

    /*Error/No data view stuff*/
    private void showNotLoggedIn() {
        rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
        noDataView.setVisibility(View.VISIBLE);
        emptyListIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_not_logged_in));
        this.noDataMessage.setText(appLevel.getLocalizedString(R.string.login_discussion_alert, "login_discussion_alert"));
        this.contentButton.setText(appLevel.getLocalizedString(R.string.login,"login"));
        this.contentButton.setVisibility(View.VISIBLE);
        discussionList.setVisibility(View.GONE);
        feedEndMessage.setVisibility(View.GONE);
    }

    /**
     * Unlike the other empty states, the list stays visible, and the button offers asking a
     * question inside a course or starting a discussion elsewhere.
     */
    public void showNoData() {
        rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
        noDataView.setVisibility(View.VISIBLE);
        emptyListIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
        this.noDataMessage.setText(appLevel.getLocalizedString(R.string.no_data_found, "no_data_found"));
        if (fromCourse) {
            this.contentButton.setText(appLevel.getLocalizedString(R.string.ask_your_doubts,
                    "ask_your_doubts"));
        } else {
            this.contentButton.setText(appLevel.getLocalizedString(R.string.start_a_discussion,
                    "start_a_discussion"));
        }
        this.contentButton.setVisibility(View.VISIBLE);
        // Video screens get the message without the action button.
        if(isVideo) {
            this.contentButton.setVisibility(View.GONE);
        }
        discussionList.setVisibility(View.VISIBLE);
        feedEndMessage.setVisibility(View.GONE);
    }

    /**
     * No retry button is offered; the list is hidden until another load succeeds.
     */
    private void showNoConnection() {
        rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
        noDataView.setVisibility(View.VISIBLE);
        emptyListIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
        this.noDataMessage.setText(appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"));
        this.contentButton.setVisibility(View.GONE);
        discussionList.setVisibility(View.GONE);
        feedEndMessage.setVisibility(View.GONE);
    }

    /**
     * Called by a ViewPager when this page becomes the visible one; applies the same flag check as
     * onResume so a tab shown without a resume still reloads.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (feedType.equalsIgnoreCase("All") && needsRefreshAll) {
                reloadFeed();
            }
            if (!feedType.equalsIgnoreCase("All") && needsRefreshOther) {
                reloadFeed();
            }
        }
    }

    /**
     * Fetches one page of 12 for the feed type given as the first parameter and reports an outcome
     * string that onPostExecute switches on.
     */
    public class FeedLoadTask extends AsyncTask<String, Void, String> {
        /**
         * "true", "false", "no_internet", the auth-mismatch text, or left empty when the server
         * answers with a status other than 200.
         */
        String status = "";
        /**
         * Holds only this request's page so a cancelled or failed task never changes the shared
         * list.
         */
        ArrayList<DiscussionEntity> pageItems = new ArrayList<DiscussionEntity>();

        @Override
        protected String doInBackground(String... params) {
            // The connectivity check is made before building the request, so with no network
            // nothing is sent.
            if (AppUtils.isNetworkConnected(hostActivity)) {
                ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
                String url;
                Map<String, String> params1 = new HashMap<String, String>();
                boolean loginRequired = true;
                // Logged-out users on "All" get the public feed without a login requirement. An
                // empty type is handled like "Mine", and any other value is a group id picked in the
                // "All" feed's group tabs: the organisation feed of that group.
                if (params[0].equalsIgnoreCase("All")) {
                    if(sessionManager.isLoggedIn()) {
                        url = "activities/organization/" + appLevel.getOrganisationId();
                    }else {
                        url = "organization/feeds/all";
                        loginRequired = false;
                    }
                }else if(params[0].isEmpty() || params[0].equalsIgnoreCase("Mine") || params[0].equalsIgnoreCase("Started"))  {
                    url = "userfeed/get";
                }else if(params[0].equalsIgnoreCase("Commented"))   {
                    url = "commentedUserfeed/get";
                }else if(params[0].equalsIgnoreCase("Tagged"))  {
                    url = "taggedUserfeed/get";
                } else {
                    url = "activities/organization/" + appLevel.getOrganisationId();
                    params1.put("circleId", params[0]);
                }

                // Page size 12 matches the step used in onPreExecute and the rollback in
                // onPostExecute; example: skip 24 asks for items 25 to 36.
                params1.put("limit", "12");
                params1.put("skip", skip + "");

                if(isSearch) {
                    params1.put("query", searchQuery);
                }

                // Course feeds are narrowed to the course and, when given, to one course item.
                if(fromCourse)   {
                    params1.put("courseId", courseId);
                    if(itemId != null && !itemId.isEmpty()) {
                        params1.put("courseItemId", itemId);
                    }
                }

                try {
                    apiResponse = ApiClient.sendGetAfterLogin(url, params1, loginRequired);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    status = "false";
                }
                // A session mismatch is detected from the body text before the status code is
                // checked.
                if (apiResponse.getBody().equals("Auth token do not match")) {
                    status = "Auth token do not match";
                    return status;
                }
                // Any other status code leaves status empty, which onPostExecute treats like a
                // failure.
                if (apiResponse.getStatusCode() == 200) {
                    try {
                        JSONArray array = (new JSONObject(apiResponse.getBody())).getJSONArray("data");
                        // This page is collected in the task's own list. onPostExecute then adds
                        // it to the shared list and the adapter.
                        pageItems.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            pageItems.add(AppUtils.parseDiscussionEntity(jsonObject));
                        }
                        status = "true";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        status = "false";
                    }
                }
                return status;
            } else {
                status = "no_internet";
                return status;
            }
        }

        /**
         * Runs on the main thread: resets both spinners and the loading flags, then updates the
         * views according to the outcome.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);
            footerProgressBar.setVisibility(View.GONE);
            isLoading = false;
            // Clears the adapter's shared load-more flag so scrolling can request another page.
            DiscussionFeedAdapter.loadingMore = false;
            switch (status) {
                case "true":
                    discussionList.setVisibility(View.VISIBLE);
                    if(isSearch) {
                        feedAdapter.clearDiscussions();
                    }
                    // A fresh load (skip 0) or a search replaces the local list; later pages
                    // append to it.
                    if(isSearch || skip == 0) {
                        discussions.clear();
                    }
                    discussions.addAll(pageItems);
                    feedAdapter.addDiscussions(pageItems);
                    // An empty first page leaves the adapter with 0 items and shows the no-data
                    // panel.
                    if (feedAdapter.getItemCount() > 0)
                        showList();
                    else
                        showNoData();
                    break;
                case "no_internet":
                    showNoConnection();
                    break;
                // Cancels this task and sends the user to log in, finishing the host activity.
                case "Auth token do not match":
                    cancel(true);
                    AppUtils.redirectToLogin(hostActivity);
                    getActivity().finish();
                    break;
                default:
                    // Rolls the offset back one page so the next append asks for the same page
                    // again; example: skip 24 fails, becomes 12, and the next append raises it to
                    // 24 again; at 0 it stays 0.
                    skip = Math.max(0, skip - 12);
                    Toast.makeText(hostActivity, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        /**
         * Decides which page this request fetches before doInBackground reads skip, and shows the
         * full-screen spinner for a fresh load or the footer spinner for an append.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh load starts at the first page; otherwise the next page of 12 is fetched
            if(isLoading){
                skip = 0;
                progressBar.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
            }else{
                skip = skip + 12;
                progressBar.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
