/*
 * Shows a results summary for an assessment: marks, accuracy, time taken and a pie chart of
 * correct, incorrect and skipped answers. onCreate reads everything from an
 * AssessmentAnalyticsData passed in the intent; no network call is needed to draw the screen. The
 * view-solution button either opens the solution at once or first asks the server, through
 * ResultCheckTask, whether results may be shown. Both paths end in openSolution, which relies on
 * the assessment id and title fields that onCreate set.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.reader.adapters.AssessmentListAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.models.AssessmentAnalyticsData;
import com.galridex.reader.utility.AssessmentLoadTask;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentOfflineAnalyticsActivity extends AppCompatActivity {

    /**
     * Kept so that openSolution, which can be called from the AsyncTask callback, has a Context to
     * pass to AssessmentLoadTask.
     */
    private Context context;
    private ApplicationLevel app;
    private String assessmentId;
    /**
     * When true, the solution opens without asking the server; the intent default is true.
     */
    private boolean showSolution;
    private String assessmentTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_offline_analytics);
        app = ApplicationLevel.getInstance();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(app.getLocalizedString(R.string.reports,"reports"));
        }

        context = this;

        // The extra must be present: every getter call below dereferences it, so a missing extra
        // throws NullPointerException.
        AssessmentAnalyticsData aad = (AssessmentAnalyticsData) getIntent().getSerializableExtra("assessment_analytics_data");
        showSolution = getIntent().getBooleanExtra("IS_SHOW_SOLUTION", true);
        String correctAnswerCount = aad.getCorrectQuestionsCount();
        String marksObtained = aad.getMarksObtained();
        String incorrectAnswerCount = aad.getInCorrectQuestionsCount();
        String skippedAnswerCount = aad.getSkippedQuestionsCount();
        String totalTimeTakenInMS =  aad.getTotalTimeTakenInSeconds();
        assessmentId = aad.getAssessmentId();
        assessmentTitle = aad.getAssessmentTitle();

        LinearLayout chartLayout = (LinearLayout) findViewById(R.id.offline_chart);
        TextView accuracy = (TextView) findViewById(R.id.offline_analytics_accuracy);
        TextView totalTime = (TextView) findViewById(R.id.offline_analytics_total_time_taken);
        TextView timePerQuestion = (TextView) findViewById(R.id.offline_analytics_time_per_question);
        TextView score = (TextView) findViewById(R.id.offline_analytics_score);
        Button showSolutionBtn = (Button) findViewById(R.id.asmt_show_offline_solution_button);

        TextView resultSummaryLbl = (TextView) findViewById(R.id.result_summary_label);
        TextView yourMarksLbl = (TextView) findViewById(R.id.your_marks_label);
        TextView accuracyLbl = (TextView) findViewById(R.id.accuracy_label);
        TextView totalTimeAkenLbl = (TextView) findViewById(R.id.total_time_taken_label);
        TextView timePerQuesLb = (TextView) findViewById(R.id.time_per_question_label);
        TextView breakdownLbl = (TextView) findViewById(R.id.breakdown_label);

        resultSummaryLbl.setText(app.getLocalizedString(R.string.result_summary,"result_summary"));
        yourMarksLbl.setText(app.getLocalizedString(R.string.your_marks,"your_marks"));
        accuracyLbl.setText(app.getLocalizedString(R.string.accuracy,"accuracy"));
        totalTimeAkenLbl.setText(app.getLocalizedString(R.string.total_time_taken,"total_time_taken"));
        timePerQuesLb.setText(app.getLocalizedString(R.string.time_per_question,"time_per_question"));
        breakdownLbl.setText(app.getLocalizedString(R.string.breakdown,"breakdown"));

        showSolutionBtn.setText(app.getLocalizedString(R.string.view_solution,"view_solution"));

        showSolutionBtn.setOnClickListener(view -> {

            onSolutionClick(view);
        });

        // The counts arrive as strings and must parse as integers, or parseInt throws
        // NumberFormatException. Accuracy is correct divided by answered, with skipped answers
        // left out. For example, 6 correct and 2 incorrect gives 600 / 8 = 75, shown as "75%".
        // Integer division truncates, so 2 of 3 gives 66. Zero answered yields 0 instead of
        // dividing by zero.
        int answered = Integer.parseInt(correctAnswerCount) + Integer.parseInt(incorrectAnswerCount);
        int res = answered == 0 ? 0 : (Integer.parseInt(correctAnswerCount) * 100) / answered;
        accuracy.setText(res + "%");
        totalTime.setText(totalTimeTakenInMS + " Secs");
        timePerQuestion.setText("" + " Mins");
        score.setText(marksObtained);

        // The insertion order (correct, incorrect, skipped) must match the colour order below,
        // because renderer i styles category i.
        CategorySeries categorySeries = new CategorySeries("pie");

        categorySeries.add("CORRECT", Integer.parseInt(correctAnswerCount));
        categorySeries.add("INCORRECT ", Integer.parseInt(incorrectAnswerCount));
        categorySeries.add("SKIPPED ", Integer.parseInt(skippedAnswerCount));

        //general Custom Renderer define for all series every where any number you want
        int[] col = new int[]{
                Color.parseColor("#00BFC0"),//Right Answer Count the legend Color Set Here throw ColorCode
                Color.parseColor("#FF8497"),//Wrong Answer Count the legend Color Set Here throw ColorCode
                Color.parseColor("#56ADDB"),//Skipped Answer Count the legend Color Set Here throw ColorCode
        };

        List<Integer> colors = new ArrayList<Integer>();
        // The loop bound of 3 equals both the colour array length and the number of categories
        // added above.
        for (int i = 0; i < 3; i++) {
            colors.add(col[i]);
        }

        DefaultRenderer defaultRenderer = new DefaultRenderer();
        // One SimpleSeriesRenderer is added per colour, so the pie gets exactly one styled slice
        // per category.
        for (int i = 0; i < colors.size(); i++) {
            SimpleSeriesRenderer simpleSeriesRenderer = new SimpleSeriesRenderer();
            simpleSeriesRenderer.setColor(colors.get(i));
            simpleSeriesRenderer.setDisplayBoundingPoints(false);
            simpleSeriesRenderer.setDisplayChartValues(false);
            simpleSeriesRenderer.setChartValuesTextSize(18f);
            simpleSeriesRenderer.setStroke(BasicStroke.SOLID);
            defaultRenderer.addSeriesRenderer(simpleSeriesRenderer);
        }

        // Zoom and pan are off, making the chart a static summary inside the layout.
        defaultRenderer.setZoomEnabled(false);
        defaultRenderer.setPanEnabled(false);
        defaultRenderer.setZoomButtonsVisible(false);
        defaultRenderer.setApplyBackgroundColor(false);
        defaultRenderer.setBackgroundColor(Color.WHITE);
        defaultRenderer.setChartTitle("Result");
        defaultRenderer.setLabelsColor(Color.BLACK);
        defaultRenderer.setMargins(new int[]{20, 100, 20, 15});//free for space before Chart and attempted summary label
        defaultRenderer.setLabelsTextSize(20f);//text Size of the Attempted summary Pie Chart set Here
        defaultRenderer.setChartTitleTextSize(30f);//need for Title than this condition
        defaultRenderer.setShowLabels(false);//if it be true it display attempted summary in pie chart
        defaultRenderer.setLegendTextSize(25f);//need for the legend text size
        // Values stay displayed while slice labels are off, so the legend supplies the category
        // names.
        defaultRenderer.setDisplayValues(true);
        defaultRenderer.setStartAngle(90);

        GraphicalView graphicalView = ChartFactory.getPieChartView(this, categorySeries, defaultRenderer);

        // The chart view is created and painted in code and then added to the placeholder
        // LinearLayout from the XML layout.
        graphicalView.repaint();
        chartLayout.addView(graphicalView);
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

    /**
     * When solutions may be shown unconditionally, the server check is skipped. Otherwise each tap
     * starts a new ResultCheckTask, which also builds its own progress dialog.
     */
    private void onSolutionClick(View view) {

        if (showSolution) {
            openSolution();
        } else {
            new ResultCheckTask().execute();
        }
    }

    /**
     * Returns "true" or "false" from the server's showResult flag. It returns null when the
     * request fails, the status is not 200, the JSON does not parse or the flag is missing.
     * onPostExecute treats these three outcomes differently.
     */
    private class ResultCheckTask extends AsyncTask<Void, Void, String> {

        /**
         * Starts with a default response, so the status check below still has an object to read
         * when sendGet throws IOException.
         */
        ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(Void... voids) {

            Map<String, String> reqParams = new HashMap<>();
            reqParams.put("assessmentId", assessmentId);
            try {
                // The assessment id is sent both in the path and as a query parameter.
                response = ApiClient.sendGet("/assessments/" + assessmentId + "/info", reqParams);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A response with status 200 but no "galridex:showResult" key falls through to null,
            // the same outcome as a failed request.
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jb = new JSONObject(response.getBody());
                    JSONObject jb2 = jb.getJSONObject("galridex:resource");
                    if (jb2.has("galridex:showResult")) {

                        if (jb2.getBoolean("galridex:showResult")) {
                            return "true";
                        } else {
                            return "false";
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // The dialog is dismissed before the outcome is examined, so it disappears on every
            // outcome.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // result is null when the request or parsing failed
            if ("true".equals(result)) {

               openSolution();
            } else {

                String msg = null;

                // "false" means the server reports that results are hidden. The toast shows
                // AssessmentListAdapter.lastAssessmentId when it is non-empty; otherwise it shows
                // the localized results-not-declared text.
                if ("false".equals(result)) {

                    if (AssessmentListAdapter.lastAssessmentId.length() > 0) {
                        msg = AssessmentListAdapter.lastAssessmentId;
                    } else {
                        msg = app.getLocalizedString(R.string.resultsnotdeclared,"resultsnotdeclared");
                    }
                    Toast.makeText(AssessmentOfflineAnalyticsActivity.this, msg, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AssessmentOfflineAnalyticsActivity.this, app.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // The dialog is built lazily and cannot be cancelled, so the user waits until
            // onPostExecute dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(AssessmentOfflineAnalyticsActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(app.getLocalizedString(R.string.loading,"loading"));
            }
            if (!progressDialog.isShowing())
                progressDialog.show();
        }
    }

    private void openSolution() {

        // Uses AssessmentLoadTask's five-argument constructor with the title and id read from the
        // analytics data, and runs on the thread pool.
        AssessmentLoadTask task = new AssessmentLoadTask(context, assessmentTitle, assessmentId, true, "");
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
