/*
 * Shows one chapter's goal report and its tests, and starts taking or reviewing a test. The goals
 * come from the intent and go straight into a horizontal list. The tests are fetched by
 * AssessmentsTask, which onResume starts only while the static flags
 * AssessmentListAdapter.isFirstLoad is set and isRefreshing is clear; other classes read and write
 * these flags too. When a test has been submitted, lastSubmittedAssessmentId lets onResume mark
 * that row as attempted without reloading. startAssessment keeps at most one AssessmentLoadTask
 * running.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.ApiClient;
import app.network.ApiResponse;
import app.reader.adapters.AssessmentListAdapter;
import app.reader.adapters.GoalsAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.AssessmentLoadTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The goals and tests of one chapter (extras SUBJECT_NAME, CHAPTER_NAME, GOALS). A test row takes
 * or retakes the test through startAssessment, or opens its report.
 */
public class AssessmentDetailActivity extends AppCompatActivity {

    /**
     * Set by the player when a test of this list is submitted; the row shows as attempted on
     * return.
     */
    public static String lastSubmittedAssessmentId = "";

    private ApplicationLevel appLevel;
    private ProgressBar progressBar;
    private TextView emptyText;
    private AssessmentListAdapter listAdapter;
    /**
     * Not final because a successful load replaces it with the task's list. The adapter is then
     * given the new list through setAssessments.
     */
    private ArrayList<AssessmentEntity> assessments = new ArrayList<>();
    private String subjectName = "";
    private String chapterName = "";
    private AssessmentsTask assessmentsTask;
    private AssessmentLoadTask loadTask;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_detail);
        appLevel = ApplicationLevel.getInstance();

        if (getIntent().hasExtra("SUBJECT_NAME")) {
            subjectName = getIntent().getStringExtra("SUBJECT_NAME");
        }
        if (getIntent().hasExtra("CHAPTER_NAME")) {
            chapterName = getIntent().getStringExtra("CHAPTER_NAME");
        }
        // The unchecked cast matches the ArrayList that AssessmentChaptersActivity puts under
        // "GOALS". A missing extra becomes an empty list, which hides the goal section below.
        ArrayList<AssessmentGoalsEntity> goals = (ArrayList<AssessmentGoalsEntity>) getIntent().getSerializableExtra("GOALS");
        if (goals == null) {
            goals = new ArrayList<>();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(chapterName);
        }

        TextView goalsLabel = (TextView) findViewById(R.id.assessment_goals_label);
        RecyclerView goalsList = (RecyclerView) findViewById(R.id.assessment_goals_list);
        // Without goals, both the label and the goal list are hidden, so only the tests remain
        // visible.
        if (goals.isEmpty()) {
            goalsLabel.setVisibility(View.GONE);
            goalsList.setVisibility(View.GONE);
        } else {
            goalsLabel.setText(appLevel.getLocalizedString(R.string.goal_wise_report, "goal_wise_report"));
            goalsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            goalsList.setAdapter(new GoalsAdapter(this, goals));
        }

        progressBar = (ProgressBar) findViewById(R.id.assessment_tests_progress_bar);
        emptyText = (TextView) findViewById(R.id.assessment_tests_empty_text);
        RecyclerView testsList = (RecyclerView) findViewById(R.id.assessment_tests_list);
        // The column count comes from an integer resource, so it can differ between screen
        // configurations.
        testsList.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.assessment_catagory_columns)));
        listAdapter = new AssessmentListAdapter(this, assessments);
        testsList.setAdapter(listAdapter);

        // The list loads in onResume; the player sets the flag again when it closes, so the
        // attempted state is read afresh after a test.
        AssessmentListAdapter.isFirstLoad = true;
        // Cleared so that a stale true left in this static flag cannot block the first load in
        // onResume.
        AssessmentListAdapter.isRefreshing = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The submitted test is marked attempted in the list already loaded. The id is then
        // cleared, so the mark is applied once per submission.
        if (!lastSubmittedAssessmentId.isEmpty()) {
            for (AssessmentEntity entity : assessments) {
                if (entity.getAssessmentId().equals(lastSubmittedAssessmentId)) {
                    entity.setIsAttempted("true");
                }
            }
            lastSubmittedAssessmentId = "";
            listAdapter.notifyDataSetChanged();
        }
        // Together the two flags stop a second load while one is running, and stop a reload after
        // one has succeeded. Failed loads set isFirstLoad again, so the next resume retries.
        if (AssessmentListAdapter.isFirstLoad && !AssessmentListAdapter.isRefreshing) {
            AssessmentListAdapter.isFirstLoad = false;
            AssessmentListAdapter.isRefreshing = true;
            assessmentsTask = new AssessmentsTask();
            assessmentsTask.execute();
        }
    }

    /**
     * Takes (solutionMode false) or reviews a test; only the latest request is kept.
     */
    public void startAssessment(AssessmentEntity entity, boolean solutionMode, String reportType) {
        // The earlier load is cancelled so it cannot open a test after a newer tap.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new AssessmentLoadTask(this, entity.getTitle(), entity.getAssessmentId(), solutionMode, reportType);
        // Running on the thread pool means this does not wait behind an AssessmentsTask on the
        // serial executor.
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
    protected void onDestroy() {
        // Both tasks are cancelled, and isRefreshing is cleared here, because a cancelled task's
        // onPostExecute never runs to clear it. A later instance of this screen can therefore
        // load.
        if (assessmentsTask != null) {
            assessmentsTask.cancel(true);
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        AssessmentListAdapter.isRefreshing = false;
        super.onDestroy();
    }

    /**
     * GET v1/users/assessments {subject, chapter} → data[]{_id, isAttempted, galridex:resource{
     * galridex:title, galridex:type, galridex:totalQuestions, galridex:totaltime (minutes),
     * galridex:subject-category}}.
     */
    private class AssessmentsTask extends AsyncTask<Void, Void, String> {

        /**
         * Filled on the background thread and handed over only on success.
         */
        private final ArrayList<AssessmentEntity> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... params) {
            if (!AppUtils.isNetworkConnected(AssessmentDetailActivity.this)) {
                return "no_internet";
            }
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("subject", subjectName);
            paramsMap.put("chapter", chapterName);
            try {
                ApiResponse response = ApiClient.sendGetAfterLogin("v1/users/assessments", paramsMap, true);
                if (response == null || response.getStatusCode() != 200) {
                    return "false";
                }
                // The session-expired text arrives as a 200 reply, so it is caught before JSON
                // parsing.
                if (response.getBody().trim().equals("Auth token do not match")) {
                    return response.getBody().trim();
                }
                JSONArray data = new JSONObject(response.getBody()).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject testObj = data.getJSONObject(i);
                    // "galridex:resource", "_id" and "galridex:title" are required. If any one is
                    // missing, the whole load reports "false".
                    JSONObject resourceObj = testObj.getJSONObject("galridex:resource");
                    AssessmentEntity entity = new AssessmentEntity();
                    entity.setAssessmentId(testObj.getString("_id"));
                    entity.setTitle(resourceObj.getString("galridex:title"));
                    entity.setType(resourceObj.optString("galridex:type", ""));
                    // A test without a category falls back to this screen's subject.
                    entity.setSubject(resourceObj.optString("galridex:subject-category", subjectName));
                    // Question count and time are kept as strings, and default to "0" when absent.
                    entity.setTotalQuestionCount(resourceObj.optString("galridex:totalQuestions", "0"));
                    entity.setTotalTime(resourceObj.optString("galridex:totaltime", "0"));
                    // The boolean is stored as the string "true" or "false", the same form
                    // onResume writes when it marks a submitted test.
                    entity.setIsAttempted(String.valueOf(testObj.optBoolean("isAttempted", false)));
                    loaded.add(entity);
                }
                return "true";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Cleared first on every result, so onResume may start another load.
            AssessmentListAdapter.isRefreshing = false;
            progressBar.setVisibility(View.GONE);
            if (result.equals("Auth token do not match")) {
                AppUtils.redirectToLogin(AssessmentDetailActivity.this);
                finish();
            } else if (result.equals("no_internet")) {
                // Setting isFirstLoad again makes the next onResume retry the load.
                AssessmentListAdapter.isFirstLoad = true;
                emptyText.setText(appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"));
                emptyText.setVisibility(View.VISIBLE);
            } else if (result.equals("true")) {
                // The list reference itself is replaced, so onResume's attempted marking works on
                // the tests just loaded.
                assessments = loaded;
                listAdapter.setAssessments(assessments);
                // A successful load with no tests shows the no-assessment message.
                if (assessments.isEmpty()) {
                    emptyText.setText(appLevel.getLocalizedString(R.string.no_assessment_message, "no_assessment_message"));
                    emptyText.setVisibility(View.VISIBLE);
                }
            } else {
                // A failed load is retried on the next resume, in the same way as when offline.
                AssessmentListAdapter.isFirstLoad = true;
                Toast.makeText(AssessmentDetailActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
