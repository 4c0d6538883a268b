/*
 * Shows the courses inside one package in a grid and decides, for each tapped course, whether to
 * open its table of contents, send the user to the store, or start a folder import. CourseLoadTask
 * fetches the package's course list from the server when online, caches the raw response per
 * package id through OfflineStore, and falls back to that cache when offline. The shared courses
 * list is filled in the background and handed to the adapter on success. After a successful load,
 * the time since the last sync is checked against a configured day limit to warn the user or force
 * them out. Folder imports span two callbacks: onImportCourse remembers the course id, and
 * onActivityResult hands the picked tree to the adapter.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.CourseAdapter;
import app.storage.OfflineStore;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.CourseListFragment;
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

public class MyPackageCoursesActivity extends AppCompatActivity implements CourseAdapter.CourseActionListener
{
    private ApplicationLevel applicationLevel;
    private String packageId;
    /**
     * Filled by CourseLoadTask.parseCourses and passed to the adapter; each parse clears and
     * refills it, so it holds only the latest package response.
     */
    private ArrayList<BookEntity> courses = new ArrayList<>();
    /**
     * Ids from the stored downloaded-course list, passed into each parsed course; it stays empty
     * when nothing is stored.
     */
    private List<String>courseIds = new ArrayList<>();
    private CourseAdapter adapter;
    private ProgressBar progressBar;
    private TextView noDataText;
    private ImageView emptyIcon;
    /**
     * Only the newest load is kept, because refreshCourses cancels the previous one before
     * starting another.
     */
    public CourseLoadTask loadTask;
    private RecyclerView courseList;
    private CertificateDownloadTask downloadTask;
    private AppSettingsStore prefs;
    /**
     * Carries the course id from onImportCourse to onActivityResult, since the folder picker
     * returns without it.
     */
    private String selectedBookId = "";

    /**
     * The store detail screen needs the course's web URL id; when that id is empty the user only
     * gets a generic error toast.
     */
    private void openStoreDetail(final BookEntity bk, DialogInterface dialog, int which) {
        dialog.dismiss();
        if(!bk.getWebUrlId().isEmpty()) {
            Intent intent = new Intent(MyPackageCoursesActivity.this, StoreCourseDetailActivity.class);
            intent.putExtra("COURSE_WEB_URL", bk.getWebUrlId());
            startActivity(intent);
        }
        else
        {
            showToast(getResources().getString(R.string.somethingwentwrong));
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the intent for the course's table of contents; callers pass isDownloaded as true only
     * when the adapter reports the course as allowed.
     */
    private void openCourseToc(BookEntity course, boolean isDownloaded) {
        String packageName = getResources().getString(R.string.packageName);
        Intent intent = new Intent(MyPackageCoursesActivity.this, CourseTocActivity2.class);
        intent.putExtra("IS_DOWNLOADED", isDownloaded);
        intent.putExtra("IS_ITEM_DOWNLOADABLE", course.isAllowOffLine());
        intent.putExtra("TITLE", course.getTitle());
        intent.putExtra("COURSE_ID", course.getBookId());
        // The build's package name overrides the course's own type: a name containing "suraasa"
        // forces gamified, one containing "idams" forces sdcard (checked in that order), and any
        // other name keeps course.getCourseType().
        String courseType = packageName.contains("suraasa") ? "gamified" : (packageName.contains("idams") ? "sdcard" : course.getCourseType());
        intent.putExtra("COURSE_TYPE",
                courseType);
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("VALIDITY_TYPE", course.getValidityType());
        startActivity(intent);
    }

    private void refreshCourses() {

        // Cancelling the running load means its onPostExecute does not run, so only the new task's
        // result reaches the screen.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new CourseLoadTask();
        // execute uses AsyncTask's default serial executor; doInBackground ignores the empty
        // argument.
        loadTask.execute("");
    }

    /**
     * A dismissible warning, shown when the offline period is close to the limit.
     */
    private void showFlexibleExpiryWarning(String message) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.time_error_label))
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Not cancellable, so the user must press OK, which finishes this screen and opens the device
     * home screen.
     */
    private void showForcedLogoutDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.time_error_label))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Close this screen and go to the device home screen
                        dialog.dismiss();
                        finish();
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(homeIntent);
                    }
                })
                .show();
    }

    @Override
    public void onCourseClicked(BookEntity course) {

        String noInternetMessage = getString(R.string.nointernet);

        // Expired courses never open: they get a store prompt if still on sale, otherwise a toast,
        // and the method returns early.
        if (course.isExpired()) {
            if(course.isAvailableForMarket()) {
                AlertDialog ad = new AlertDialog.Builder(this)
                        .setTitle(course.getTitle())
                        .setMessage(getString(R.string.course_validity_expired_msg))
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(getString(R.string.gotostore), (dialog, which) -> openStoreDetail(course, dialog, which))
                        .show();
            }
            else
            {
                Toast.makeText(this, getString(R.string.course_expired_msg), Toast.LENGTH_SHORT).show();

            }
            return;
        }

        String packageName = getResources().getString(R.string.packageName);
        // The type checks run in order, so a "normal" course always takes this branch;
        // openCourseToc still rewrites the type it passes on from the package name.
        if (course.getCourseType().equalsIgnoreCase("normal")) {

            // Offline, a normal course opens only if its table of contents was saved earlier.
            if (!AppUtils.isNetworkConnected(this))
            {
                String basePath = prefs.getDownloadBasePath("normal");

                if (basePath.length() > 0) {

                    // The cached path is base/userId/bookId/course_toc.json; for example, base
                    // /data/x, user 7 and book 42 give /data/x/7/42/course_toc.json.
                    String tocPath = basePath + File.separator + (applicationLevel).getUserId() + File.separator +  course.getBookId() + File.separator + "course_toc.json";
                    File toc = new File(tocPath);
                    if (toc.exists()) {
                        openCourseToc(course, false);
                    } else {
                        showToast(noInternetMessage);
                    }
                } else {
                    showToast(noInternetMessage);
                }
            }
            else
            {
                openCourseToc(course, false);
            }
        }
        else if (course.getCourseType().equalsIgnoreCase("gamified") || packageName.contains("suraasa")) {

            // Reached for gamified courses, or for any non-normal course when the package name
            // contains "suraasa". A saved table of contents opens straight away, online or not.
            String basePath = prefs.getDownloadBasePath("gamified");
            if(basePath.length() > 0)
            {
                String tocPath = basePath + File.separator + (applicationLevel).getUserId() + File.separator +  course.getBookId() + File.separator + "course_toc.json";
                File toc = new File(tocPath);
                if (toc.exists()) {
                    openCourseToc(course, false);
                    return;
                }
            }

            // Without a saved table of contents, the adapter's allowed check decides whether the
            // course opens as downloaded.
            if (adapter.isCourseAllowed(course.getBookId())) {

                openCourseToc(course,true);
            } else {
                openCourseToc(course, false);
            }

        }
        else if (course.getCourseType().equalsIgnoreCase("sdcard") || packageName.contains("idams"))
        {
            // Reached for sdcard courses, or when the package name contains "idams" and no earlier
            // branch matched. Allowed courses open as downloaded; others can be imported only if
            // the adapter permits download and the device is online.
            if (adapter.isCourseAllowed(course.getBookId())) {

                openCourseToc(course,true);
            } else {
                if (adapter.canDownloadCourse(course.getBookId())) {
                    if (AppUtils.isNetworkConnected(this)) {
                        adapter.showImportDialog(course);
                    } else {
                        adapter.showNoInternetAlert();
                    }
                } else {
                    adapter.showNotDownloadableAlert();
                }
            }
        }

    }

    @Override
    public void onImportCourse(BookEntity course) {
        selectedBookId = course.getBookId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The document-tree picker is only available from API 21; the chosen folder comes back
            // in onActivityResult under request code 42.
            Intent openDirectoryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(openDirectoryIntent,42);
        } else {
            Toast.makeText(this, getString(R.string.device_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDownloadCertificate(String certId, int examId) {
        // Only one certificate download runs at a time; a new request cancels the one in flight.
        if(downloadTask != null)
        {
            downloadTask.cancel(true);
        }

        downloadTask = new CertificateDownloadTask(this, certId);
        // The thread-pool executor lets the download run alongside a course load on the serial
        // executor.
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAddToArchive(String entityId, int type) {}

    @Override
    public void onUnhideCourse(String courseId, int type) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // An OK result is taken as the folder picked for selectedBookId; a cancelled pick does
        // nothing.
        if (resultCode == Activity.RESULT_OK && adapter != null) {
            Uri uri = resultData.getData();

            grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Persisting the grant keeps read and write access to the chosen folder across app
            // restarts.
            getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            adapter.startImport(uri, selectedBookId);
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_package_courses);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        applicationLevel = ApplicationLevel.getInstance();

        prefs = AppSettingsStore.getInstance(this);

        emptyIcon = (ImageView) findViewById(R.id.empty_list_icon);
        noDataText = (TextView) findViewById(R.id.no_data_text);

        courseList = (RecyclerView) findViewById(R.id.course_items_list);


        progressBar = (ProgressBar) findViewById(R.id.course_progress_bar);
        // The column count comes from a resource, so it can differ by screen configuration.
        courseList.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.store_courses_columns_count_list)));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // PACKAGE_ID is the key for both the server query and the offline cache.
            packageId = extras.getString("PACKAGE_ID");
            getSupportActionBar().setTitle(extras.getString("PACKAGE_TITLE"));
        }


        if (!prefs.getDownloadedCoursesIdList().isEmpty()) {
            // Splits on commas and trims the spaces around them, so "a, b ,c" gives [a, b, c]; the
            // result is a fixed-size list.
            courseIds = Arrays.asList(prefs.getDownloadedCoursesIdList().split("\\s*,\\s*"));
        }

        adapter = new CourseAdapter(this, this, courses, false);

        courseList.setAdapter(adapter);

        // The list is empty on a fresh creation, so the first load starts here.
        if (courses.size() == 0) {
            refreshCourses();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);

    }

    @Override
    public void onResume() {

        super.onResume();

        // A static flag set elsewhere; it is cleared before reloading so that one request triggers
        // only one reload.
        if (CourseListFragment.reloadOnResume) {
            CourseListFragment.reloadOnResume = false;
            refreshCourses();
        }
    }

    /**
     * doInBackground returns "true", "false", "no_data" or "Auth token do not match";
     * onPostExecute reads the status field, which holds the same value.
     */
    public class CourseLoadTask extends AsyncTask<String, String, String> {

        String status = "";

        /**
         * If the body is not valid JSON, or parsing fails partway through the array, the list is
         * left empty, so the load ends as no_data and the offline cache is not overwritten.
         */
        private void parseCourses(String json) {

            try {
                JSONObject response = new JSONObject(json);
                JSONArray jsonArray = response.getJSONObject("data").getJSONArray("data");

                courses.clear();

                for (int i = 0; i < jsonArray.length(); i++) {
                    BookEntity item = AppUtils.parseCourseBookEntity(prefs, jsonArray.getJSONObject(i), courseIds);
                    courses.add(item);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                courses.clear();
            }
        }

        @Override
        protected String doInBackground(String... strings) {

            if (AppUtils.isNetworkConnected(MyPackageCoursesActivity.this)) {

                // An empty default response, kept if the request throws, so the checks below still
                // run.
                ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);

                Map<String, String> queryParams = new HashMap<>();
                queryParams.put("type", "courses");
                try {
                    JSONObject data = new JSONObject();
                    // packageId is sent inside a JSON-encoded queryData parameter, and limit 500
                    // with skip 0 fetches the package in a single page.
                    data.put("packageId", packageId);
                    queryParams.put("queryData", data.toString());
                } catch (JSONException e) {
                }
                queryParams.put("categoryLevel", String.valueOf(1));
                queryParams.put("isVerticalFilters", "false");
                queryParams.put("limit", "500");
                queryParams.put("skip", "0");
                queryParams.put("apiVersion", "5");

                try {
                    apiResponse = ApiClient.sendGetAfterLogin("v1/users/circleData/get", queryParams, true);

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    status = "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    status = "false";
                }

                // An auth mismatch is detected by the exact body text and returns at once, before
                // any parsing or caching.
                if (apiResponse.getBody().equals("Auth token do not match")) {

                    status = "Auth token do not match";
                    return status;
                } else if (apiResponse.getStatusCode() != 200) {

                    status = "false";
                } else {
                    // parse json and load data into list

                    parseCourses(apiResponse.getBody());

                    if (courses.size() <= 0) {

                        queryParams.clear();

                        try {
                            ApiResponse countResponse = ApiClient.sendGetAfterLogin("organizations/"+applicationLevel.getOrganisationId()+"/activeUsers/count", queryParams, true);

                            if (countResponse.getStatusCode() == 200) {

                                JSONObject result = new JSONObject(countResponse.getBody());
                                int count = result.getInt("count");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        status = "no_data";
                    } else {
                        // Only a response that produced at least one course is cached, keyed by
                        // packageId, so the offline path can replay it.
                        OfflineStore.writeData(packageId, MyPackageCoursesActivity.this, apiResponse.getBody());
                        status = "true";
                    }
                }

            } else {
                // no internet
                status = OfflineStore.readData(packageId, MyPackageCoursesActivity.this).trim();
                // If nothing is cached for this package the result is no_data; otherwise the
                // cached body is parsed exactly like a live one.
                if (status.isEmpty()) {
                    status = "no_data";
                } else {
                    // create course entities from it

                    parseCourses(status);
                }

                // The status is set from the parsed count, so a cache that fails to parse also
                // ends as no_data.
                if (courses.size() <= 0) {
                    status = "no_data";
                } else {
                    status = "true";
                }
            }

            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            // An auth failure sends the user to login and closes this screen.
            if (status.equals("Auth token do not match")) {

                cancel(true);
                AppUtils.redirectToLogin(MyPackageCoursesActivity.this);
                finish();
            } else if (status.equals("true")) {
                adapter.setCourses(courses);

                // The sync time is updated only when online; offline loads keep the older value,
                // so the gap measured below grows while the device stays offline.
                if (AppUtils.isNetworkConnected(MyPackageCoursesActivity.this)) {
                    prefs.updateLastSyncedDate();
                }

                String lastSyncedDateStr = prefs.getLastSyncedDate();
                if(!lastSyncedDateStr.isEmpty())
                {
                    // Stored as epoch milliseconds and compared with System.currentTimeMillis.
                    long lastSyncTimestamp = Long.parseLong(lastSyncedDateStr);
                    long currentTimestamp = System.currentTimeMillis();

                    long timeDifference = currentTimestamp - lastSyncTimestamp;

                    // toDays truncates, so a gap of 2.9 days counts as 2.
                    long daysSinceLastSync = TimeUnit.MILLISECONDS.toDays(timeDifference);

                    String daysWithoutLoginStr = prefs.getResponseString("daysWithoutOnline");
                    int daysWithoutLogin = 0;

                    if(!daysWithoutLoginStr.isEmpty())
                    {
                        daysWithoutLogin = Integer.parseInt(daysWithoutLoginStr);
                    }

                    // A limit of 0, or no stored limit, turns the check off.
                    if(daysWithoutLogin == 0)
                        return;

                    // With a limit of 30, a gap of 31 or more days forces logout, 26 to 30 shows
                    // the warning, and 25 or fewer shows nothing.
                    if (daysSinceLastSync > daysWithoutLogin) {
                        String msg = getString(R.string.days_without_login_forced_msg);
                        showForcedLogoutDialog(msg);
                    } else if (daysSinceLastSync > daysWithoutLogin-5) {
                        String msg = getString(R.string.days_without_login_flexible_msg);
                        showFlexibleExpiryWarning(msg);
                    }
                }
            } else if (status.equals("no_internet")) {
                courseList.setVisibility(View.GONE);
                emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                noDataText.setText(applicationLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"));
                emptyIcon.setVisibility(View.VISIBLE);
                noDataText.setVisibility(View.VISIBLE);
            } else {
                // Any other status, including "false" and "no_data", shows a generic error toast.
                Toast.makeText(MyPackageCoursesActivity.this, getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the empty-state text before each load and shows the spinner, which
            // onPostExecute hides again.
            noDataText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
