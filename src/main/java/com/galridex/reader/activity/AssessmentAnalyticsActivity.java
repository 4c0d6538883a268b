/*
 * Shows report pages for one assessment. onCreate reads the title, id, instant-report flag and
 * post-submit message from the intent extras, then starts ReportFetchTask. That task requests the
 * assessment's users report. It adds one AssessmentReportEntity for each "liveReport" or
 * "practiceReport" key present, and each entity carries the whole response body. On success
 * setupPager builds the pager over those reports. An auth mismatch starts the login redirect, and
 * any other failure shows a toast.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.network.ApiClient;
import app.network.ApiResponse;
import app.reader.adapters.AssessmentReportPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.AssessmentReportEntity;
import com.galridex.reader.utility.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AssessmentAnalyticsActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ArrayList<AssessmentReportEntity> reports = new ArrayList<>();
    private ApplicationLevel appLevel;
    private String assessmentTitle = "";
    private String assessmentId = "";
    private boolean instantReport = false;
    private String postSubmitMessage = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assessment_report);
        appLevel = ApplicationLevel.getInstance();

        // Blocks screenshots and screen recording of this window when isMobileDataAllowed returns
        // true.
        if (appLevel.isMobileDataAllowed()) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(appLevel.getLocalizedString(R.string.reports, "reports"));
        }
        progressBar = (ProgressBar) findViewById(R.id.assessment_report_progress_bar);
        viewPager = (ViewPager) findViewById(R.id.report_pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The extras are required: with none, getExtras returns null and the next line throws.
        Bundle b = getIntent().getExtras();
        assessmentTitle = b.getString("ASSESSMENT_TITLE");
        assessmentId = b.getString("ASSESSMENT_id");
        // getBoolean gives false when the extra is missing.
        instantReport = b.getBoolean("INSTANT_REPORT");
        postSubmitMessage = b.getString("POST_SUBMIT_MESSAGE");
        // The assessment id becomes params[0] in doInBackground.
        new ReportFetchTask().execute(assessmentId);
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
     * Called only from onPostExecute after a "true" result, once reports has been filled.
     */
    private void setupPager() {
        AssessmentReportPagerAdapter adapter = new AssessmentReportPagerAdapter(getSupportFragmentManager(), reports, assessmentId, assessmentTitle);

        viewPager.setAdapter(adapter);

        final int PAGER_MARGIN_DIMENSION_IN_DP = 4;
        // Converts 4 dp to pixels, so a display density of 2.0 gives 8 px. The cast drops any
        // fraction.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                PAGER_MARGIN_DIMENSION_IN_DP, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        tabLayout.setupWithViewPager(viewPager);
        // Tabs are linked, so their titles come from the adapter, and then hidden, which leaves
        // swiping as the only way to change pages.
        tabLayout.setVisibility(View.GONE);
    }

    private class ReportFetchTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            Map<String, String> data = new HashMap<>();
            // The id is sent both in the path and as a parameter.
            data.put("assessmentId", params[0]);
            try {
                ApiResponse response = ApiClient.sendGet("v1/assessments/" + params[0] + "/users", data);
                // A non-200 status skips to the final "false".
                if (response.getStatusCode() == 200) {

                    // The auth text is compared after trimming and is checked only on a 200
                    // response.
                    if (response.getBody().trim().equals("Auth token do not match")) {
                        return response.getBody().trim();
                    }
                    JSONObject responseObj = new JSONObject(response.getBody());
                    // Both keys may be present, which adds live and then practice. If neither is
                    // present, the result is still "true" and the pager has no pages.
                    if (responseObj.has("liveReport")) {
                        AssessmentReportEntity reportEntity = new AssessmentReportEntity();
                        // Each entity gets the full response body, not only its own section.
                        reportEntity.setReportData(response.getBody());
                        reportEntity.setReportTitle(appLevel.getLocalizedString(R.string.live_test_report, "live_test_report"));
                        reportEntity.setInstantReport(instantReport);
                        reportEntity.setPostSubmitMessage(postSubmitMessage);
                        reports.add(reportEntity);
                    }
                    if (responseObj.has("practiceReport")) {
                        AssessmentReportEntity reportEntity = new AssessmentReportEntity();
                        reportEntity.setReportData(response.getBody());
                        reportEntity.setReportTitle(appLevel.getLocalizedString(R.string.practice_test_report, "practice_test_report"));
                        reportEntity.setInstantReport(instantReport);
                        reportEntity.setPostSubmitMessage(postSubmitMessage);
                        reports.add(reportEntity);
                    }
                    return "true";
                }
            } catch (Exception ex) {
                // Any exception, including a JSON parse error, ends as "false".
                ex.printStackTrace();
            }
            return "false";
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (result.equals("Auth token do not match")) {
                // Cancels itself and starts the login redirect. This activity is not finished
                // here.
                this.cancel(true);
                AppUtils.redirectToLogin(AssessmentAnalyticsActivity.this);
            } else if (result.equals("true")) {
                setupPager();
            } else {
                Toast.makeText(AssessmentAnalyticsActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
