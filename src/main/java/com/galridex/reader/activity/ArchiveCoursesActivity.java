/*
 * Lists the user's archived courses in a grid and lets a course be unarchived or its certificate
 * downloaded. onCreate turns the stored downloaded-course ids into a filter and starts
 * FetchArchivedCoursesTask. That task requests the archived list and parses it into the shared
 * courses list on its worker thread. It then returns a result string, which its onPostExecute
 * turns into the grid, an empty-state message, a toast or a login redirect. UnarchiveCourseTask
 * posts one course's unarchive, then drops that row and the stored archive record. A new request
 * of any kind first cancels the previous one.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.ApiClient;
import app.network.ApiResponse;
import app.reader.adapters.CourseAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.CourseListFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.CertificateDownloadTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveCoursesActivity extends AppCompatActivity implements CourseAdapter.CourseActionListener {

    /**
     * The adapter and both tasks share this one list. The fetch fills it on a worker thread, and
     * the unarchive result removes rows on the main thread.
     */
    private final ArrayList<BookEntity> courses = new ArrayList<>();
    private RecyclerView courseList;
    private ImageView noDataIcon;
    private TextView noDataText;
    private AppSettingsStore prefs;
    private ApplicationLevel appLevel;
    /**
     * Ids of downloaded courses, passed to the parser with every course entry, and left empty when
     * nothing is stored.
     */
    private List<String> archivedFilter = new ArrayList<>();
    private ProgressBar progressBar;
    private CourseAdapter courseAdapter;
    private UnarchiveCourseTask unarchiveTask;
    private CertificateDownloadTask courseTask;
    /**
     * Kept so loadCourses and onDestroy can cancel the running fetch.
     */
    public FetchArchivedCoursesTask fetchTask;

    /**
     * Cancelling with interruption before starting a new fetch means the older task gets
     * onCancelled instead of onPostExecute. Only the newest fetch updates the screen.
     */
    private void loadCourses() {
        if (fetchTask != null)
            fetchTask.cancel(true);
        fetchTask = new FetchArchivedCoursesTask();

        // execute uses AsyncTask's serial executor. The empty string argument is never read by
        // doInBackground.
        fetchTask.execute("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appLevel = ApplicationLevel.getInstance();

        // Blocks screenshots and screen recording of this window when the app-level wifi-only
        // setting is on.
        if (appLevel.isWifiOnly()) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_my_package_courses);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(appLevel.getLocalizedString(R.string.archived, "archived"));
        }
        prefs = AppSettingsStore.getInstance(this);
        noDataIcon = (ImageView) findViewById(R.id.empty_list_icon);
        noDataText = (TextView) findViewById(R.id.no_data_text);

        courseList = (RecyclerView) findViewById(R.id.course_items_list);
        progressBar = (ProgressBar) findViewById(R.id.course_progress_bar);
        // The number of grid columns comes from an integer resource.
        courseList.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.store_courses_columns_count_list)));

        if (!prefs.getDownloadedCoursesIdList().isEmpty()) {
            // The regex also trims spaces around commas, so "a, b ,c" becomes [a, b, c].
            // Arrays.asList returns a fixed-size list.
            archivedFilter = Arrays.asList(prefs.getDownloadedCoursesIdList().split("\\s*,\\s*"));
        }
        courseAdapter = new CourseAdapter(this, this, courses, true);
        courseList.setAdapter(courseAdapter);
        // The list is new and empty for each activity instance, so every creation starts a fetch.
        if (courses.size() == 0) {
            loadCourses();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the fetch so its result is not delivered after the views are destroyed.
        if (fetchTask != null)
            fetchTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true with no items shows an empty menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opening, importing and archiving are not offered on this screen, so these callbacks do
     * nothing.
     */
    @Override
    public void onCourseClicked(BookEntity book) {

    }

    @Override
    public void onImportCourse(BookEntity book) {

    }


    @Override
    public void onAddToArchive(String courseId, int position) {
    }

    @Override
    public void onUnhideCourse(String courseId, int position) {
        // A new unarchive request marks the previous one cancelled, and its result is still
        // applied once it returns. It runs on the thread pool, so it does not queue behind the
        // fetch started with execute().
        if (unarchiveTask != null)
            unarchiveTask.cancel(false);
        unarchiveTask = new ArchiveCoursesActivity.UnarchiveCourseTask(position, courseId);

        unarchiveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDownloadCertificate(String courseId, int position) {
        // A previous certificate download is cancelled with interruption. The new one runs on the
        // thread pool next to any fetch.
        if (courseTask != null)
            courseTask.cancel(true);
        courseTask = new CertificateDownloadTask(this, courseId);

        courseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * doInBackground returns "true", "false", "no_internet" or the auth-mismatch body text, and
     * onPostExecute branches on these strings.
     */
    public class UnarchiveCourseTask extends AsyncTask<Void, Void, String> {

        int position;
        String courseId;

        public UnarchiveCourseTask(int position, String courseId) {
            this.position = position;
            this.courseId = courseId;
        }

        private void showToast(String message) {
            Toast.makeText(ArchiveCoursesActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Stays "false" for a non-200 status or an IO or state exception.
            String result = "false";
            if (AppUtils.isNetworkConnected(ArchiveCoursesActivity.this)) {
                int sessionId = AppUtils.sessionCounter;

                Map<String, String> params = new HashMap<String, String>();

                try {
                    // The course id is placed in the path, for example "c1" gives
                    // "courses/c1/unarchive". The body params are empty.
                    ApiResponse response = ApiClient.postRequest("courses/" + courseId + "/unarchive", params);
                    // The auth-mismatch body is checked before the status code.
                    if (response.getBody().equals("Auth token do not match"))
                        result = "Auth token do not match";
                    else {
                        if (response.getStatusCode() == 200)
                            result = "true";
                    }

                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

            } else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {

            progressBar.setVisibility(View.GONE);
            switch (result) {
                case "Auth token do not match":
                    // Cancels itself, sends the user to login and closes this screen.
                    this.cancel(true);
                    AppUtils.redirectToLogin(ArchiveCoursesActivity.this);
                    finish();
                    break;
                case "true":
                    // Sets the static CourseListFragment.reloadOnResume flag, which is shared
                    // outside this activity.
                    CourseListFragment.reloadOnResume = true;
                    // Removes the stored archive record for the current user and this course.
                    prefs.removeArchivedCourse(appLevel.getUserId(), courseId);

                    // The row is found by id, so earlier removals do not shift it.
                    for (int i = 0; i < courses.size(); i++) {
                        if (courses.get(i).getBookId().equals(courseId)) {
                            courses.remove(i);
                            break;
                        }
                    }
                    // The adapter is handed the same list object after the row is removed.
                    courseAdapter.setCourses(courses);
                    // When the last row goes, the grid is hidden and the no-data icon and text are
                    // shown in its place.
                    if (courses.size() == 0) {
                        courseList.setVisibility(View.GONE);
                        noDataIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                        noDataText.setText(appLevel.getLocalizedString(R.string.no_data_message, "no_data_message"));
                        noDataIcon.setVisibility(View.VISIBLE);
                        noDataText.setVisibility(View.VISIBLE);
                    }


                    showToast(appLevel.getLocalizedString(R.string.unarchive_course_success_msg, "unarchive_course_success_msg"));

                    break;
                case "no_internet":
                    showToast(appLevel.getLocalizedString(R.string.nointernet, "nointernet"));
                    break;

                case "false":
                    showToast(appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"));
                    break;

            }
        }

        /**
         * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so forwarding here is
         * what lets a superseded unarchive still apply its result. A null result means no work
         * result exists, and then nothing is shown.
         */
        @Override
        protected void onCancelled(String result) {
            if (null != result) {
                onPostExecute(result);
            }
        }
    }

    /**
     * doInBackground returns "true", "false", "no_data", "no_internet" or the auth-mismatch text.
     * onPostExecute maps each of these to the grid, a message, a toast or a login redirect.
     */
    public class FetchArchivedCoursesTask extends AsyncTask<String, String, String> {

        /**
         * Starts false in every task, and loadCourses creates a new task for each fetch.
         * doInBackground reads it right after parsing.
         */
        private boolean parseFailed;

        /**
         * Expects {"data":{"data":[...]}}. The list is replaced only after the whole array parses,
         * so malformed JSON or a bad entry keeps the old list and marks the parse as failed.
         */
        private void parseCourses(String resultMessage) {

            try {
                JSONObject responseObj = new JSONObject(resultMessage);
                JSONObject dataObj = responseObj.getJSONObject("data");
                JSONArray coursesArray = dataObj.getJSONArray("data");
                ArrayList<BookEntity> parsed = new ArrayList<>();
                for (int i = 0; i < coursesArray.length(); i++) {
                    JSONObject bookObj = coursesArray.getJSONObject(i);
                    // Each entry is built by AppUtils.parseCourseBookEntity with the settings
                    // store and the downloaded-course filter.
                    parsed.add(AppUtils.parseCourseBookEntity(prefs, bookObj, archivedFilter));

                }
                // Runs on the worker thread and replaces the contents of the list the adapter
                // holds.
                courses.clear();
                courses.addAll(parsed);

            } catch (JSONException e) {
                parseFailed = true;
                e.printStackTrace();
            }
        }

        protected String doInBackground(String... params) {

            String result;
            if (AppUtils.isNetworkConnected(ArchiveCoursesActivity.this)) {
                int sessionId = AppUtils.sessionCounter;
                // Asks for up to 500 archived courses starting at offset 0, with an empty JSON
                // object as the query.
                Map<String, String> params1 = new HashMap<String, String>();
                params1.put("type", "courses");
                JSONObject query = new JSONObject();
                params1.put("queryData", query.toString());
                params1.put("categoryLevel", "1");
                params1.put("isVerticalFilters", "false");
                params1.put("limit", "500");
                params1.put("skip", "0");
                params1.put("apiVersion", "5");
                params1.put("archived", "true");

                try {
                    ApiResponse response = ApiClient.sendGetAfterLogin("v1/users/circleData/get", params1, true);

                    // The auth-mismatch body is checked before the status code.
                    if (response.getBody().equals("Auth token do not match"))
                        return "Auth token do not match";

                    if (response.getStatusCode() == 200) {
                        parseCourses(response.getBody());
                        // A parse failure becomes "false" even when the status was 200.
                        if (parseFailed)
                            return "false";

                        if (courses.size() > 0)
                            return "true";
                        else {
                            // For an empty list, a second request reads the organisation's active
                            // user count. Whatever it returns or throws, the result stays
                            // "no_data".
                            params1.clear();
                            try {
                                ApiResponse usersCountResponse = ApiClient.sendGetAfterLogin("organizations/" + appLevel.getOrganisationId() + "/activeUsers/count", params1, true);
                                if (usersCountResponse.getStatusCode() == 200) {
                                    JSONObject resObj = new JSONObject(usersCountResponse.getBody());
                                    int count = resObj.getInt("count");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return "no_data";
                        }
                    } else
                        return "false";

                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides any earlier empty-state message while the spinner is shown.
            noDataText.setVisibility(View.GONE);
            noDataIcon.setVisibility(View.GONE);

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {

            progressBar.setVisibility(View.GONE);

            switch (result) {
                case "Auth token do not match":
                    // Cancels itself, sends the user to login and closes this screen.
                    this.cancel(true);
                    AppUtils.redirectToLogin(ArchiveCoursesActivity.this);
                    finish();
                    break;

                case "true":
                    // The list is already filled by parseCourses, and this hands it to the
                    // adapter.
                    courseAdapter.setCourses(courses);
                    break;

                case "no_internet":
                    // With no connection, the grid is replaced by the no-connection icon and text.
                    courseList.setVisibility(View.GONE);
                    noDataIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                    noDataText.setText(appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"));
                    noDataIcon.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.VISIBLE);
                    break;

                case "no_data":
                    courseList.setVisibility(View.GONE);
                    noDataIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                    noDataText.setText(appLevel.getLocalizedString(R.string.donthavearchivedcourse, "donthavearchivedcourse"));
                    noDataIcon.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.VISIBLE);
                    break;

                // Covers "false" from any failed request or parse.
                default:
                    Toast.makeText(ArchiveCoursesActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

}
