/*
 * Shows the signed-in user's course list in a grid and handles each action on a course row. A
 * background load task fetches the course list from the server when online, or reads a cached copy
 * when offline. It filters out archived course ids and builds the entities in its own list, then
 * copies them into the shared `courses` list on the main thread. The adapter calls back through
 * `CourseActionListener` to open, import, archive or fetch a certificate for a course, and each of
 * these starts its own task or activity. `onAttach` supplies `context` and `appLevel`, and
 * `onCreateView` supplies the views and `prefs`; later callbacks depend on both having run.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.CourseAdapter;
import app.storage.OfflineStore;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.MyPackageCoursesActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.VerifyEmailActivity;
import com.galridex.reader.customviews.TooltipBuilder;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.CertificateDownloadTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's action listener, so each row callback lands in one of the `on...` methods
 * below and reads or changes the same `courses` list the adapter renders.
 */
public class CourseListFragment extends Fragment implements CourseAdapter.CourseActionListener {

    /**
     * Backing list handed to the adapter by reference; only main-thread code (post-execute,
     * lifecycle and click callbacks) clears or edits it, while background work fills a separate
     * list.
     */
    private final ArrayList<BookEntity> courses = new ArrayList<>();
    private RecyclerView courseList;

    private ProgressBar progressBar;
    private Context context;
    private CourseAdapter adapter;
    /**
     * Set from outside this class; `onResume` reads it, resets it to false and reloads the list,
     * so each set causes one reload.
     */
    public static boolean reloadOnResume = false;
    private AppSettingsStore prefs;
    private TextView emptyMessageText;
    private TextView emptySubMessageText;
    private TextView forumMessageText;
    private Button storeButton;
    private Button primaryActionButton;
    private LinearLayout separatorOne;
    private LinearLayout separatorTwo;
    private Button forumButton;
    private ImageView emptyIcon;
    /**
     * Archived course ids for the current user as one string; `parseCourses` skips any course
     * whose `_id` appears inside it, and `loadCourses` re-reads it before each load.
     */
    private String excludedIds;
    private View tooltipAnchor;
    /**
     * At most one of each task is tracked; starting a new load, certificate download, archive or
     * open cancels the one stored here first.
     */
    private CourseLoadTask loadTask;
    private CertificateDownloadTask imageTask;
    private ArchiveCourseTask archiveTask;
    private OpenCourseTask openTask;
    /**
     * Set when the primary button opens coupon redemption, so `onResume` can reload an empty list
     * once the user comes back.
     */
    private boolean returnFromRedeem = false;
    private RelativeLayout parentContainer;
    /**
     * Course id remembered by `onImportCourse` until the folder picker returns to
     * `onActivityResult`.
     */
    private String pendingBookId = "";
    /**
     * When set, `onResume` updates progress values of the shown courses from the cached response
     * without a network call.
     */
    public static boolean refreshProgress = false;
    /**
     * Ids parsed from the saved comma-separated downloaded-course list; passed to
     * `parseCourseBookEntity` for every course built.
     */
    private List<String> enabledIds = new ArrayList<>();

    public static boolean needsRefresh = false;

    private ApplicationLevel appLevel;

    public CourseListFragment() {
    }

    /**
     * Starts a fresh load; any running load is cancelled first, so only the newest result reaches
     * the UI.
     */
    private void loadCourses() {

        if (null != loadTask)
            loadTask.cancel(true);

        // Refreshed here so a course archived or unarchived since the last load is filtered
        // correctly by this run.
        excludedIds = prefs.getArchivedCourseValue(appLevel.getUserId());
        loadTask = new CourseLoadTask();
        loadTask.execute();
    }

    /**
     * Loads the course list off the main thread and returns one of the status strings "true",
     * "no_data", "false" or the auth-mismatch text; `onPostExecute` picks the screen state from
     * it.
     */
    public class CourseLoadTask extends AsyncTask<Void, String, String> {

        /**
         * Written in `doInBackground` and read by `onPostExecute`; it holds the same value that
         * `doInBackground` returns.
         */
        String status = "";
        /**
         * Only fetched when the server returns an empty course list; it feeds the forum message in
         * the empty state.
         */
        int activeUserCount = 0;
        boolean parseFailed = false;
        /**
         * Entities are built here in the background and only copied into `courses` after the task
         * finishes, so the adapter's list is never changed off the main thread.
         */
        final ArrayList<BookEntity> loaded = new ArrayList<>();

        @Override
        protected String doInBackground(Void... params) {

            if (AppUtils.isNetworkConnected(context)) {

                // Pending offline reports and analytics are pushed before the list is fetched, so
                // progress on the server is as current as possible when the list comes back.
                syncOfflineReports();
                // Placeholder response with an empty body; if the request throws, the checks below
                // run on this object instead of null.
                ApiResponse apiResponse = new ApiResponse("",AppUtils.sessionCounter);
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("type", "courses");
                paramsMap.put("queryData", (new JSONObject()).toString());
                paramsMap.put("categoryLevel", "1");
                paramsMap.put("isVerticalFilters", "false");
                // Asks for up to 500 courses from offset 0 in one page; courses beyond that count
                // are not fetched.
                paramsMap.put("limit", "500");
                paramsMap.put("skip", "0");
                paramsMap.put("apiVersion", "5");

                try {

                   apiResponse = ApiClient.sendGetAfterLogin("v1/users/circleData/get", paramsMap, true);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    status = "false";
                }

                // The server signals an expired session with this exact body text; returning at
                // once skips parsing and lets `onPostExecute` send the user to login.
                if (apiResponse.getBody().equals("Auth token do not match")) {
                    status = "Auth token do not match";
                    return status;
                }

                if (apiResponse.getStatusCode() != 200) {
                    status = "false";
                } else {

                    // Fills `loaded` and may set `parseFailed`; a JSON error maps to "false"
                    // instead of "no_data".
                    parseCourses(apiResponse.getBody());

                    if (parseFailed) {
                        status = "false";
                    } else if (loaded.size() <= 0) {

                        // The same map is reused for the second request, so the course query
                        // parameters are cleared first.
                        paramsMap.clear();
                        try {
                            // Extra request used only to fill the "discuss with learners" count in
                            // the empty state; any failure leaves the count at 0 and still returns
                            // "no_data".
                            ApiResponse activeUserApiResponse = ApiClient.sendGetAfterLogin("organizations/"+appLevel.getOrganisationId()+"/activeUsers/count",paramsMap,true);
                            if (activeUserApiResponse.getStatusCode()==200){
                                JSONObject activeUserJsonObject = new JSONObject(activeUserApiResponse.getBody());
                                activeUserCount = activeUserJsonObject.getInt("count");

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        status = "no_data";
                    }
                    else {
                        //set data offline
                        OfflineStore.writeData(appLevel.getUserId(), activity, apiResponse.getBody());
                        // The raw body is written to the offline store only when it produced at
                        // least one course, so an empty or broken response never replaces a good
                        // cached copy.
                        status = "true";
                    }

                }

            } else {
                // Offline path: the cached body from the last successful online load is parsed the
                // same way, and nothing is sent to the server.
                status = OfflineStore.readData(appLevel.getUserId(), activity);
                status = status.trim();
                if (status.isEmpty()) {
                    status = "no_data";
                } else {
                    parseCourses(status);
                }
                // Decides the result by what was parsed, not by the cache text, so an unparseable
                // or fully archived cache also ends as "no_data".
                if (loaded.size() <= 0) {
                    status = "no_data";
                }
                else
                    status = "true";
            }

            return status;
        }

        /**
         * Expects the courses at `data.data` in the response. It rebuilds `loaded` from scratch
         * and drops entries whose id is in `excludedIds`. Any JSON error, such as a missing key,
         * sets `parseFailed` and leaves whatever was parsed before the error in `loaded`.
         */
        private void parseCourses(String response) {

            try {

                JSONObject rootObject = new JSONObject(response);

                JSONArray data = rootObject.getJSONObject("data")
                        .getJSONArray("data");

                // Cleared first so a second parse in the same task cannot double the list.
                loaded.clear();
                // With no archived ids every course is kept; otherwise the id check is a substring
                // test on the stored string.
                if (null != excludedIds && !excludedIds.isEmpty()) {
                    for (int i = 0; i < data.length(); i++) {
                        if (!excludedIds.contains(data.getJSONObject(i).getString("_id"))) {
                            // Entities are only built while the fragment has an activity; if it
                            // detaches mid-parse, the rest are skipped and the list may end up
                            // empty.
                            if (null != getActivity()) {
                                BookEntity bk = AppUtils.parseCourseBookEntity(prefs, data.getJSONObject(i), enabledIds);
                                loaded.add(bk);
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < data.length(); i++) {
                        if (null != getActivity()) {
                            BookEntity bk = AppUtils.parseCourseBookEntity(prefs, data.getJSONObject(i), enabledIds);
                            loaded.add(bk);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                parseFailed = true;
            }
        }

        /**
         * Runs on the main thread. The spinner is hidden before the attached check, so it never
         * stays visible, but no other view is touched once the fragment is detached.
         */
        @Override
        protected void onPostExecute(String result) {

            progressBar.setVisibility(View.GONE);

            if (!isAdded()) {
                return;
            }

            // Switches on the field filled by `doInBackground`, which always equals `result` here.
            switch (status) {

                case "true":

                    // Replaces the shown list with the fresh one in a single step, then hands it
                    // to the adapter.
                    courses.clear();
                    courses.addAll(loaded);
                    updateData();

                    courseList.setVisibility(View.VISIBLE);
                    emptyIcon.setVisibility(View.GONE);
                    emptyMessageText.setVisibility(View.GONE);
                    primaryActionButton.setVisibility(View.GONE);
                    // The empty-state texts are reset even though their views are hidden, so they
                    // are ready if the list later becomes empty.
                    storeButton.setText(appLevel.getLocalizedString(R.string.gotostore,"gotostore"));
                    emptySubMessageText.setText(appLevel.getLocalizedString(R.string.donthavecourse,"donthavecourse"));
                    storeButton.setVisibility(View.GONE);
                    emptySubMessageText.setVisibility(View.GONE);
                    separatorOne.setVisibility(View.GONE);
                    forumButton.setVisibility(View.GONE);
                    forumMessageText.setVisibility(View.GONE);
                    separatorTwo.setVisibility(View.GONE);

                    // Online loads stamp the sync time now, which makes `days` below come out as
                    // 0; only an offline load from the cache can exceed the limits.
                    if (AppUtils.isNetworkConnected(context)){
                        prefs.updateLastSyncedDate();
                    }

                    // Checks how long the app has gone without an online sync against the
                    // server-supplied limit. For example, with a limit of 30 and the last sync 27
                    // days ago, 27 is above 25 (30 minus 5), so the dismissible warning shows. At
                    // 31 days the non-dismissible dialog shows and its button leaves the app. At
                    // 25 days or fewer nothing shows.
                    String lastDate = prefs.getLastSyncedDate();
                    if (!lastDate.isEmpty()) {

                        // The stored sync date is epoch milliseconds, compared against the current
                        // clock and turned into whole days.
                        long previous = (Long.parseLong(lastDate));
                        long now = System.currentTimeMillis();
                        long differ = (now - previous);
                        long days = TimeUnit.MILLISECONDS.toDays(differ);
                        int daysMaxLimit = 0;
                        int daysMinLimit = 0;
                        // An empty setting leaves the limit at 0.
                        String daysLimitFromServer = prefs.getResponseString("daysWithoutOnline");
                        if (!daysLimitFromServer.isEmpty()) {
                            daysMaxLimit = Integer.parseInt(daysLimitFromServer);
                        }
                        // A limit of 0 means no offline limit, so the check ends here with the
                        // list already shown.
                        if (daysMaxLimit == 0)
                            break;
                        if (days > daysMaxLimit) {
                            showForcedTimeErrorDialog(appLevel.getLocalizedString(R.string.days_without_login_forced_msg,"days_without_login_forced_msg"));
                        } else {
                            daysMinLimit = daysMaxLimit - 5;
                            if (days > daysMinLimit)
                                showTimeErrorDialog(appLevel.getLocalizedString(R.string.days_without_login_flexible_msg,"days_without_login_flexible_msg"));
                        }

                    }

                    break;

                // Empty list: the background is removed and the adapter is cleared before the
                // empty-state views are configured.
                case "no_data":

                    parentContainer.setBackground(null);
                    courses.clear();
                    updateData();
                    // Passes the active-user count fetched in the background, which stays 0 if
                    // that request failed or was not made.
                    showEmptyState(activeUserCount);

                    break;

                case "no_internet":

                    parentContainer.setBackground(null);
                    courseList.setVisibility(View.GONE);
                    emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                    emptyMessageText.setText(appLevel.getLocalizedString(R.string.no_internet_connection2,"no_internet_connection2"));
                    primaryActionButton.setText(appLevel.getLocalizedString(R.string.try_again,"try_again"));
                    emptyIcon.setVisibility(View.VISIBLE);
                    emptyMessageText.setVisibility(View.VISIBLE);
                    primaryActionButton.setVisibility(View.VISIBLE);
                    storeButton.setVisibility(View.GONE);
                    emptySubMessageText.setVisibility(View.GONE);
                    separatorOne.setVisibility(View.GONE);
                    forumButton.setVisibility(View.GONE);
                    forumMessageText.setVisibility(View.GONE);
                    separatorTwo.setVisibility(View.GONE);
                    break;

                // Expired session: the user is sent to login and the hosting activity is closed,
                // so the stale list is not left open.
                case "Auth token do not match":

                    cancel(true);
                    AppUtils.redirectToLogin(context);
                    if (null != getActivity()) {
                        getActivity().finish();
                    }

                    break;

                // Covers "false", which comes from network, status-code or parse failures; the
                // current list stays on screen and only a toast is shown.
                default:

                    Toast.makeText(context,appLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"),Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        /**
         * Hides any earlier empty message and shows the spinner before the background work starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyMessageText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a one-time hint anchored under the hidden tooltip view, telling the user how to
     * unarchive; it dismisses itself after 3000 ms.
     */
    private void showArchiveTooltip() {

        TooltipBuilder tooltip = TooltipBuilder.create(activity, tooltipAnchor);
        tooltip.setAutoDismiss(true, 3000L);
        tooltip.setColor(getResources().getColor(R.color.textColorPrimary));
        tooltip.setCornerRadius(30);
        tooltip.setCancelable(true);
        tooltip.setPosition(TooltipBuilder.TooltipPosition.BOTTOM);
        tooltip.setText(appLevel.getLocalizedString(R.string.unarchive_course_tooltip_msg,"unarchive_course_tooltip_msg"));
        tooltip.show();
    }

    /**
     * Archives one course on the server. On success it records the id locally and removes the row
     * whose id matches the archived course.
     */
    public class ArchiveCourseTask extends AsyncTask<Void, Void, String> {

        String courseId;
        int position;

        /**
         * Only the id is used to locate the row after archiving; the position is stored alongside
         * it.
         */
        public ArchiveCourseTask(int position, String id) {

            this.position = position;
            this.courseId = id;

        }

        @Override
        protected String doInBackground(Void... params) {

            // Stays "false" on an I/O failure or any non-200 status other than the session-expired
            // body.
            String status = "false";

            if (AppUtils.isNetworkConnected(context)) {

                Map<String, String> paramsMap = new HashMap<>();

                ApiResponse apiResponse;
                try {
                    // The archive request is a POST with an empty parameter map; the course id
                    // travels only in the path.
                    apiResponse = ApiClient.postRequest("courses/" + courseId + "/archive", paramsMap);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return status;
                }

                if (apiResponse.getBody().equals("Auth token do not match")) {
                    status = "Auth token do not match";
                    return status;
                }

                if (apiResponse.getStatusCode() == 200) {
                    status = "true";

                }
            } else {
                // Offline archiving is not queued; the user just gets a no-internet toast.
                status = "no_internet";
            }

            return status;

        }

        @Override
        protected void onPostExecute(String result) {

            // As in the load task, the spinner is hidden before the attached check.
            progressBar.setVisibility(View.GONE);
            if (!isAdded()) {

                return;
            }

            switch (result) {

                case "true": {
                    try {
                        // The id is added to the stored archived list first, so the next load
                        // filters this course out even if this screen is not reloaded now.
                        prefs.setArchivedCourseValue(appLevel.getUserId(), courseId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The row is found by id, so earlier removals do not shift it.
                    for (int i = 0; i < courses.size(); i++) {
                        if (courses.get(i).getBookId().equals(courseId)) {
                            courses.remove(i);
                            break;
                        }
                    }
                    adapter.setCourses(courses);
                    // Removing the last course switches straight to the empty state, with a zero
                    // learner count because no count was fetched.
                    if(courses.size()==0){
                        showEmptyState(0);
                    }


                    showToast(appLevel.getLocalizedString(R.string.archive_course_success_msg,"archive_course_success_msg"));

                    // The unarchive hint is shown only the first time any course is archived; the
                    // flag is set right after, so later archives skip it.
                    if (!prefs.isArchivedCourseFlag()) {
                        showArchiveTooltip();
                    }
                    prefs.setArchivedCourseFlag();

                    break;

                }
                case "false":

                    showToast(appLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"));

                    break;

                case "no_internet":

                    showToast(appLevel.getLocalizedString(R.string.nointernet,"nointernet"));

                    break;

                case "Auth token do not match":

                    cancel(true);
                    AppUtils.redirectToLogin(context);
                    if (null != getActivity()) {
                        getActivity().finish();
                    }

                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * A task cancelled with `cancel(false)` still finishes its work and lands here instead of
         * in `onPostExecute`; forwarding the non-null result means the server-side archive is
         * still reflected locally.
         */
        @Override
        protected void onCancelled(String result) {
            if (null != result) {
                onPostExecute(result);
            }
        }
    }

    /**
     * Dismissible warning used when the offline period is close to the limit.
     */
    private void showTimeErrorDialog(String msg) {
        new AlertDialog.Builder(context)
                .setTitle(appLevel.getLocalizedString(R.string.time_error_label,"time_error_label"))
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(appLevel.getLocalizedString(R.string.ok,"ok"), (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Non-cancellable dialog whose only button closes the activity and goes to the device home
     * screen, so the user cannot keep reading after the offline limit.
     */
    private void showForcedTimeErrorDialog(String msg) {
        new AlertDialog.Builder(context)
                .setTitle(appLevel.getLocalizedString(R.string.time_error_label,"time_error_label"))
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(appLevel.getLocalizedString(R.string.ok,"ok"), (this::exitToHome))
                .show();
    }

    /**
     * Builds the empty screen. If the store is enabled for the publisher or organisation, it shows
     * the store button and text. Only when the package name resource contains a particular marker
     * does it add the access-code button and the forum section, with the learner count formatted
     * into the message. Otherwise the store views are hidden.
     */
    private void showEmptyState(int activeUserCount) {
        courseList.setVisibility(View.GONE);
        emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
        emptyIcon.setVisibility(View.VISIBLE);

        if (prefs.isPublisherStore() || prefs.isOrganisationOptionEnabled("storeCourses")) {
            storeButton.setText(appLevel.getLocalizedString(R.string.gotostore,"gotostore"));
            emptySubMessageText.setText(appLevel.getLocalizedString(R.string.donthavecourse,"donthavecourse"));
            storeButton.setVisibility(View.VISIBLE);
            emptySubMessageText.setVisibility(View.VISIBLE);
            String packageName = getResources().getString(R.string.packageName);
            if (packageName.contains("suraasa")) {
                emptyMessageText.setText(getResources().getString(R.string.no_course_message));
                primaryActionButton.setText(appLevel.getLocalizedString(R.string.apply_access_code,"apply_access_code"));
                emptyMessageText.setVisibility(View.VISIBLE);
                primaryActionButton.setVisibility(View.VISIBLE);
                separatorOne.setVisibility(View.VISIBLE);
                // The learner count is inserted as a format argument into the string resource.
                forumMessageText.setText(getString(R.string.discuss_with_learners_msg, activeUserCount));
                forumButton.setVisibility(View.VISIBLE);
                forumMessageText.setVisibility(View.VISIBLE);
                separatorTwo.setVisibility(View.VISIBLE);
            } else {
                emptyMessageText.setVisibility(View.GONE);
                primaryActionButton.setVisibility(View.GONE);
                separatorOne.setVisibility(View.GONE);
                forumButton.setVisibility(View.GONE);
                forumMessageText.setVisibility(View.GONE);
                separatorTwo.setVisibility(View.GONE);
            }

        } else {
            storeButton.setVisibility(View.GONE);
            emptySubMessageText.setVisibility(View.GONE);
            separatorOne.setVisibility(View.GONE);
        }
    }

    /**
     * All screens for reading a course go through here; `isBookOffline` tells the contents screen
     * whether to use local downloaded files, and sample mode is always off from this list.
     */
    private void openCourseToc(BookEntity course, boolean isBookOffline) {

        Intent i = new Intent(getActivity(),CourseTocActivity2.class);
        i.putExtra("IS_DOWNLOADED", isBookOffline);
        i.putExtra("IS_ITEM_DOWNLOADABLE", course.isAllowOffLine());
        i.putExtra("TITLE", course.getTitle());
        i.putExtra("COURSE_ID", course.getBookId());
        i.putExtra("COURSE_TYPE", course.getCourseType());
        i.putExtra("IS_SAMPLE", false);
        i.putExtra("VALIDITY_TYPE", course.getValidityType());
        startActivity(i);
    }

    /**
     * Synchronized because the load task and the open task both call it from worker threads, and
     * the open task uses the thread pool; this keeps their report uploads from running at once. It
     * renews the session if the token is empty. It then uploads each saved course report marked as
     * updated, and finally posts stored analytics, clearing them only on a 200 reply.
     */
    private synchronized void syncOfflineReports() {

        // An empty token would make the uploads below fail, so the session is refreshed first.
        if (appLevel.getSessionAuthToken().isEmpty()) {
            try {
                ApiClient.refreshSession();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONArray creditsArray = prefs.getCourseReportArray();

        if (creditsArray != null && creditsArray.length() > 0) {

            try {

                for (int i = 0; i < creditsArray.length(); i++) {

                    JSONObject block = creditsArray.getJSONObject(i);

                    // Blocks without the updated flag are skipped, so unchanged reports are not
                    // re-sent on every call.
                    boolean reportUpdated = block.optBoolean("IS_REPORT_UPDATED", false);

                    if (reportUpdated) {
                        JSONObject reportJSON;

                        reportJSON = block.getJSONObject("report");
                        String courseId = block.getString("course_id");
                        // A JSON error in any block stops the loop, so later blocks wait until the
                        // next call.
                        AppUtils.syncCourseReport(reportJSON, courseId, prefs);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        Map<String, String> map = new HashMap<>();

        String response = prefs.getCourseAnalyticsJson();

        // Analytics are sent only when stored as a JSON object; an empty value or one starting
        // with "[" is left as it is and not sent.
        if (!response.isEmpty() && !response.startsWith("[")) {
            try {
                JSONObject eventData = new JSONObject(response);
                // The object's values are flattened into an array and sent as one string parameter
                // named "data".
                map.put("data", AppUtils.jsonObjectValuesToArray(eventData).toString());
                ApiResponse apiResponse = ApiClient.postRequest("courses/offline/sync", map);

                if (apiResponse != null) {
                    if (apiResponse.getStatusCode() == 200) {
                        prefs.clearCourseAnalytics();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Used when opening an online course: it syncs offline reports in the background first and
     * then opens the contents screen, so the server has the latest progress before the course
     * loads.
     */
    private class OpenCourseTask extends AsyncTask<Void, Void, String> {

        BookEntity course;

        public OpenCourseTask(BookEntity course) {

            this.course = course;
        }

        @Override
        protected String doInBackground(Void... params) {

            // The result is always "true"; errors inside the sync are printed and do not stop the
            // course from opening.
            syncOfflineReports();
            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressBar.setVisibility(View.GONE);
            if (!isAdded()) {
                return;
            }
            // Opens in online mode (`isBookOffline` false), even if the course also exists on the
            // device.
            openCourseToc(course, false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The same button serves two roles, told apart by its current label. When it reads "try again"
     * it reloads, but only if the network is back. Otherwise it opens coupon redemption and flags
     * that the list should reload on return.
     */
    private void onPrimaryClick(View v) {

        if (primaryActionButton.getText().toString().equalsIgnoreCase(appLevel.getLocalizedString(R.string.try_again,"try_again"))) {
            if (AppUtils.isNetworkConnected(context)) {
                loadCourses();
            }
        } else {
            returnFromRedeem = true;
            Intent intent = new Intent(activity, RedeemCouponActivity.class);
            startActivity(intent);
        }
    }

    /**
     * A configured default course URL takes priority and opens in the course detail screen;
     * without one the host activity switches to its store tab, which needs the host to be the home
     * screen activity.
     */
    private void onStoreClick(View v) {

        String storeUrl = prefs.getResponseString("defaultCourseURL");
        if (!storeUrl.isEmpty()) {
            Intent intent1 = new Intent(getActivity(), StoreCourseDetailActivity.class);
            intent1.putExtra("COURSE_WEB_URL", storeUrl);
            startActivity(intent1);
        } else {
            ((HomeScreenActivity) activity).goToTab("Store");
        }
    }

    /**
     * Assumes the hosting activity is the home screen, as the cast requires.
     */
    private void onForumClick(View v) {

        ((HomeScreenActivity) activity).goToTab("Public Forum");
    }

    private void showToast(String msg) {

        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    private void updateData() {
        adapter.setCourses(courses);
    }

    /**
     * Handler for the expired-course dialog; courses without a web URL id cannot be opened in the
     * store and show a generic error.
     */
    private void openStoreForCourse(BookEntity course, DialogInterface dialog, int i) {

        dialog.dismiss();
        if (!course.getWebUrlId().isEmpty()) {
            Intent intent = new Intent(getActivity(), StoreCourseDetailActivity.class);
            intent.putExtra("COURSE_WEB_URL", course.getWebUrlId());
            startActivity(intent);

        } else {
            showToast(appLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"));
        }
    }

    /**
     * Closes the current activity and then launches the launcher home intent;
     * `FLAG_ACTIVITY_NEW_TASK` puts home in its own task.
     */
    private void exitToHome(DialogInterface dialog, int i) {

        dialog.dismiss();
        if (null != getActivity()) {
            getActivity().finish();
        }

        Intent exitIntent = new Intent(Intent.ACTION_MAIN);
        exitIntent.addCategory(Intent.CATEGORY_HOME);
        exitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(exitIntent);

    }

    /**
     * Picks the action for a tapped row in this order: package, not available on this device,
     * expired, side-loaded ("sdcard") course, then a normal course opened online or from its
     * downloaded contents file.
     */
    @Override
    public void onCourseClicked(BookEntity course) {
        // Packages open their own list of courses.

        if(course.getCourseType().equalsIgnoreCase("package")){
            Intent intent = new Intent(context, MyPackageCoursesActivity.class);
            intent.putExtra("PACKAGE_ID", course.getBookId());
            intent.putExtra("PACKAGE_TITLE", course.getTitle());
            context.startActivity(intent);
        }
        else {

            // Unavailable courses stop here, before the expiry check, so they never offer the
            // store.
            if (!course.isAvailableOnAndroid()) {
                Toast.makeText(context, appLevel.getLocalizedString(R.string.course_not_available_on_device_alert,"course_not_available_on_device_alert"), Toast.LENGTH_SHORT).show();
                return;
            }


            String networkError = appLevel.getLocalizedString(R.string.nointernet,"nointernet");

            // Expired courses are never opened; if they are sold in the market, a dialog offers to
            // go to the store, otherwise a toast is shown.
            if (course.isExpired()) {

                if (!course.isAvailableForMarket()) {
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.course_expired_msg,"course_expired_msg"), Toast.LENGTH_SHORT).show();
                }
                else {

                    new AlertDialog.Builder(context)
                            .setTitle(course.getTitle())
                            .setMessage(appLevel.getLocalizedString(R.string.course_validity_expired_msg,"course_validity_expired_msg"))
                            .setCancelable(true)
                            .setNegativeButton(appLevel.getLocalizedString(R.string.cancel,"cancel"), (dialog, i) -> dialog.dismiss())
                            .setPositiveButton(appLevel.getLocalizedString(R.string.gotostore,"gotostore"), (dialog, i) -> openStoreForCourse(course, dialog, i))
                            .show();
                }

            } else {

                // Side-loaded courses open from local files if the adapter allows them. Otherwise
                // they may be imported, which needs the network, or an alert explains they cannot
                // be downloaded.
                if (course.getCourseType().equalsIgnoreCase("sdcard")) {

                    if (adapter.isCourseAllowed(course.getBookId())) {
                        openCourseToc(course, true);
                    } else {

                        if (adapter.canDownloadCourse(course.getBookId())) {
                            if (AppUtils.isNetworkConnected(context)) {
                                adapter.showImportDialog(course);
                            } else {
                                adapter.showNoInternetAlert();
                            }
                        } else {
                            adapter.showNotDownloadableAlert();
                        }
                    }

                } else {

                    // Online: any open still running is cancelled so two taps do not open two
                    // screens.
                    if (AppUtils.isNetworkConnected(getActivity())) {

                        if (null != openTask) {
                            openTask.cancel(true);
                        }

                        openTask = new OpenCourseTask(course);
                        openTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        // Offline: the course opens only if its contents file was saved earlier.
                        // For example, base path B, user U and course C give
                        // B/U/C/course_toc.json; if that file is missing or no base path is set, a
                        // no-internet toast is shown.
                        String tocPath = prefs.getDownloadBasePath("normal");

                        String mediaAssetFittingPath;

                        if (tocPath.length() > 0) {
                            mediaAssetFittingPath = tocPath + File.separator + appLevel.getUserId() + File.separator + course.getBookId() + File.separator + "course_toc.json";

                            File mediaFile = new File(mediaAssetFittingPath);

                            if (mediaFile.exists()) {
                                // Opened with `isBookOffline` false, the same flag as the online
                                // path.
                                openCourseToc(course, false);
                            } else {
                                showToast(networkError);
                            }
                        } else {
                            showToast(networkError);
                        }
                    }
                }
            }
        }

    }


    /**
     * Remembers the course and opens a folder picker to import it.
     *
     * @param book BookEntity type object
     */
    @Override
    public void onImportCourse(BookEntity book) {

        // Stored now because the picker result arrives later in `onActivityResult`, which has no
        // other way to know the course.
        pendingBookId = book.getBookId();
        // The document-tree picker needs Lollipop or later; older devices get a not-supported
        // toast.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 42);
        } else {

            Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.device_not_supported,"device_not_supported"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAddToArchive(String courseId, int adapterPosition) {

        // Only one archive request is kept; starting a new one marks the previous one cancelled,
        // and its result is still applied once it returns.
        if (null != archiveTask) {
            // `cancel(false)` lets the running request finish; see `onCancelled` in
            // `ArchiveCourseTask`.
            archiveTask.cancel(false);
        }

        archiveTask = new ArchiveCourseTask(adapterPosition, courseId);
        archiveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Unhiding is not handled on this screen; the callback does nothing.
     */
    @Override
    public void onUnhideCourse(String courseId, int adapterPosition) {

    }

    /**
     * Only one certificate download runs at a time; a new request interrupts the previous one.
     */
    @Override
    public void onDownloadCertificate(String courseId, int adapterPosition) {

        if (null != imageTask) {
            imageTask.cancel(true);
        }

        imageTask = new CertificateDownloadTask(context, courseId);
        imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs after `onCreateView`, so `prefs` and the views exist here. It asks for storage and
     * phone-state permissions if missing, sets the title and loads the archive and download id
     * lists. It then binds the adapter, loads courses if none are held, and may send the user to
     * verify phone or email.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Request code 1 for the permission request.
        String permissionArray[] = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        if (null != getActivity() && !AppUtils.hasPermissions(getActivity(), permissionArray)) {
            ActivityCompat.requestPermissions(getActivity(), permissionArray, 1);
        }

        if (null != getActivity()) {
            getActivity().setTitle(appLevel.getLocalizedString(R.string.mycourses,"mycourses"));
        }

        // The saved list is split on commas with surrounding spaces trimmed; when empty,
        // `enabledIds` stays as the empty list it started with.
        if (!prefs.getDownloadedCoursesIdList().isEmpty()) {
            String[] split = prefs.getDownloadedCoursesIdList().split("\\s*,\\s*");
            enabledIds = Arrays.asList(split);
        }

        String orgName = appLevel.getUserId();
        // Archived ids are read here and again at each load, so a course unarchived elsewhere shows
        // on the next reload.
        if (!prefs.getArchivedCourseValue(orgName).isEmpty()) {
            excludedIds = prefs.getArchivedCourseValue(orgName);
        }

        // The adapter receives `courses` itself, so `setCourses(courses)` calls elsewhere only
        // tell it to redraw the same list.
        adapter = new CourseAdapter(this, context, courses);
        courseList.setAdapter(adapter);

        // A retained fragment whose view is recreated keeps its list and skips the reload.
        if (courses.size() == 0) {
            loadCourses();
        }

        // Phone verification is checked first; if both are required and missing, only the phone
        // screen opens on this pass.
        String verifyMobile = prefs.isOrganisationOptionEnabled("userMobileVerify") ? "true" : "false";
        String verifyEmail = prefs.isOrganisationOptionEnabled("userEmailVerify") ? "true" : "false";

        if (verifyMobile.equals("true") && prefs.isLoggedIn() && !prefs.getUserJsonBoolean("phoneVerified")) {
            Intent i = new Intent(context, VerifyEmailActivity.class);
            i.putExtra("IS_MOBILE", true);
            context.startActivity(i);
        } else if (verifyEmail.equals("true") && prefs.isLoggedIn() && !prefs.getUserJsonBoolean("emailVerified")) {
            context.startActivity(new Intent(context, VerifyEmailActivity.class));
        }
    }

    /**
     * Handles the folder picker started by `onImportCourse`. On an OK result it keeps read and
     * write access to the chosen tree and hands it to the adapter's import with the remembered
     * course id.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        if (resultCode == Activity.RESULT_OK && null != adapter) {
            Uri treeUri = resultData.getData();
            context.grantUriPermission(context.getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Persisting the grant keeps access to the chosen folder after the app restarts, so an
            // import can read from it later.
            context.getContentResolver().takePersistableUriPermission(
                    treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            adapter.startImport(treeUri, pendingBookId);
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Stores the context and the application singleton before any view is built; `activity` is
     * only set when the context is an `Activity`, and stays null otherwise.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        this.context = context;
        appLevel = ApplicationLevel.getInstance();
        if (context instanceof Activity)
            activity = (Activity) context;
    }

    /**
     * Used for the offline store, tooltips, intents and the casts to the home screen activity;
     * null if the fragment was attached to a non-activity context.
     */
    public Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.my_courses_fragment, container, false);
        parentContainer = rootView.findViewById(R.id.parent_container);
        courseList = rootView.findViewById(R.id.course_items_list);
        progressBar = rootView.findViewById(R.id.course_progress_bar);
        emptyMessageText = rootView.findViewById(R.id.no_data_text);
        primaryActionButton = rootView.findViewById(R.id.no_content_button);
        emptySubMessageText = rootView.findViewById(R.id.no_data_text2);
        storeButton = rootView.findViewById(R.id.no_content_button2);
        separatorOne = rootView.findViewById(R.id.seprator);
        emptyIcon = rootView.findViewById(R.id.empty_list_icon);
        forumMessageText = rootView.findViewById(R.id.no_data_text3);
        forumButton = rootView.findViewById(R.id.no_content_button3);
        separatorTwo = rootView.findViewById(R.id.seprator2);
        tooltipAnchor = rootView.findViewById(R.id.tooltip_view);

        // The column count comes from a resource, so it can vary by screen configuration.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list));
        courseList.setLayoutManager(layoutManager);

        emptyIcon.setVisibility(View.GONE);
        emptyMessageText.setVisibility(View.GONE);
        primaryActionButton.setVisibility(View.GONE);

        // A string resource chooses between an image background and a plain colour; only the exact
        // text "true" selects the image.
        String bg = context.getString(R.string.is_my_course_bg_image);
        if (bg.equals("true")) {
            parentContainer.setBackground(getResources().getDrawable(R.drawable.bg_course_toc));
        } else {
            parentContainer.setBackgroundColor(getResources().getColor(R.color.bg_my_course));
        }

        // Created here rather than in `onAttach`, so nothing may use `prefs` before the view
        // exists.
        prefs = AppSettingsStore.getInstance(context);

        // Click handlers are set once; each reads the button's state when clicked, so their
        // behaviour follows what the empty state last showed.
        primaryActionButton.setOnClickListener(this::onPrimaryClick);
        storeButton.setOnClickListener(this::onStoreClick);
        forumButton.setOnClickListener(this::onForumClick);

        return rootView;

    }

    @Override
    public void onResume() {

        super.onResume();
        // After a coupon redemption the list is reloaded only if it was empty, because an already
        // populated list stays as it is.
        if (returnFromRedeem) {
            returnFromRedeem = false;
            if (courses.size() == 0) {
                loadCourses();
            }
        }

        // An external request to reload always refreshes, whatever is shown.
        if (reloadOnResume) {
            reloadOnResume = false;
            loadCourses();
        }

        // Progress refresh works from the cached response only; ids missing from the shown list
        // are skipped, and a broken cache leaves progress as it was.
        if (refreshProgress) {
            refreshProgress = false;
            try {
                JSONObject courseRoot, array;
                // Reads the same `data.data` layout that the load task writes to the offline
                // store; a missing `progress` field is treated as 0.
                courseRoot = new JSONObject(OfflineStore.readData(appLevel.getUserId(), activity));
                array = courseRoot.getJSONObject("data");
                JSONArray array1 = array.getJSONArray("data");
                for (int i = 0; i < array1.length(); i++) {
                    String courseId = array1.getJSONObject(i).getString("_id");
                    int progress = array1.getJSONObject(i).optInt("progress", 0);
                    for (BookEntity entity : courses) {
                        if (entity.getBookId().equals(courseId)) {
                            entity.setCourseProgress(progress);
                            break;
                        }
                    }

                }
                // Redraws once after all progress values have been set, not once per course.
                adapter.setCourses(courses);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Rebinds a non-empty list before calling `super.onStart()`, so returning to the screen shows
     * entity changes made while it was stopped; with an empty list the adapter is left alone.
     */
    @Override
    public void onStart() {

        if (courses.size() > 0)
            adapter.setCourses(courses);
        super.onStart();
    }

}
