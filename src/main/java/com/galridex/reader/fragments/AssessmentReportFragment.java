/*
 * Shows a scored assessment report as a fragment: onCreateView inflates the shared analytics
 * layout, hides the sections this screen does not use and binds the views, and onActivityCreated
 * then fills them from a serialized report entity passed in the arguments. The entity's JSON is
 * read under a key picked from the report title, giving marks, counts, accuracy, time, rank,
 * percentile, per-goal rows and up to five recent attempts. Those values land in fields that
 * updateDonutChart and drawAttemptChart read afterwards, so both must run only after parsing.
 * Tapping the view-solution label starts a background load task for the same assessment.
 */
package com.galridex.reader.fragments;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.GoalReportAdapter;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.DonutChart;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.entities.AssessmentReportEntity;
import com.galridex.reader.utility.AssessmentLoadTask;
import com.galridex.reader.utility.AppUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the fragment lifecycle calling onCreateView before onActivityCreated, so every view
 * field is bound before parsing writes into it.
 */
public class AssessmentReportFragment extends Fragment {

    private TextView marksObtainedText;
    private TextView skippedText;
    private TextView correctText;
    private TextView incorrectText;
    private TextView accuracyText;
    private TextView timeTakenText;
    private TextView rankText;
    private TextView percentileText;
    private TextView previousAttemptLabel;
    private TextView reportRemarkText;
    private TextView goalWiseLabel;

    /**
     * Identity of the assessment, read from the arguments and passed to the load task when the
     * solution view is opened.
     */
    private String assessmentId = "";
    private String assessmentTitle = "";

    /**
     * Slots hold total, correct, incorrect and skipped counts, in that order.
     */
    int[] questionCounts = new int[4];
    private ScrollView mainContainer;
    private DonutChart donutChart;
    private AssessmentLoadTask reportTask;

    private int correctCount;
    private int incorrectCount;
    private int skippedCount;

    private CardView comparisionCard;
    private LinearLayout comparisionChartContainer;
    private LinearLayout percentileContainer;
    private LinearLayout rankContainer;
    private LinearLayout bottomContainer;
    private int attemptCount;
    double maxMarks;

    /**
     * Marks for up to five attempts, indexed by chart position; slots past attemptCount keep old
     * values but are not plotted.
     */
    int[] recentMarks = new int[]{0,0,0,0,0};
    int[] attemptIndexes = new int[]{0,1,2,3,4};
    /**
     * Fixed x-axis labels; all five are always added, so the axis shows D1 to D5 even with fewer
     * attempts.
     */
    private String[] attemptLabels = new String[]{"D1","D2","D3","D4","D5"};
    /**
     * HTML list of attempt dates shown under the chart; rebuilt from "<body>" whenever attempts
     * are parsed.
     */
    private StringBuilder reportHtml = new StringBuilder("<body>");
    private TextView chartLegendsText;

    /**
     * Set to "liveReport" or "practiceReport" in onActivityCreated, then used both as the JSON key
     * and as the report kind handed to the load task.
     */
    private String reportType = "";
    private RecyclerView goalsRecyclerView;
    private ArrayList<AssessmentGoalsEntity> goalEntities;
    DecimalFormat percentFormat;

    /**
     * Runs the load task on the shared thread pool, so it can run alongside other AsyncTasks
     * instead of queuing behind them on the default serial executor.
     */
    private void loadReport(View view){
        reportTask = new AssessmentLoadTask(getActivity(), assessmentTitle, assessmentId, true, reportType);
        reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Turns counts into degrees of a full circle with integer division; the divisor is at least 1,
     * so an empty report gives 0 and 0. For example, 3 correct, 1 incorrect and 0 skipped give
     * 3*360/4 = 270 and 1*360/4 = 90.
     */
    private void updateDonutChart(){
        int donutProgressA = (int) Math.floor(correctCount * 360 / Math.max(1, correctCount + incorrectCount + skippedCount));
        int donutProgressB = (int) Math.floor(incorrectCount * 360 / Math.max(1, correctCount + incorrectCount + skippedCount));
        donutChart.setProgress(donutProgressA, donutProgressB);

    }

    /**
     * Builds a line chart of recentMarks for the first attemptCount slots, with the y axis capped
     * at maxMarks, so both fields must already be set by parsing.
     */
    private void drawAttemptChart(){

        XYSeries seriesA = new XYSeries("Last "+attemptCount+" attempt(s)");
        int count = attemptCount;
        for (int i = 0; i < count; i++) {

            seriesA.add(i, recentMarks[i]);

        }
        XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();

        dataSet.addSeries(seriesA);

        XYSeriesRenderer rendererA = new XYSeriesRenderer();
        rendererA.setColor(0xFF009D48);
        rendererA.setPointStyle(PointStyle.CIRCLE);
        rendererA.setPointStrokeWidth(6);
        rendererA.setFillPoints(false);
        rendererA.setChartValuesSpacing(8);
        rendererA.setChartValuesTextSize(25);
        rendererA.setChartValuesTextAlign(Paint.Align.RIGHT);
        rendererA.setLineWidth(3);
        rendererA.setDisplayChartValues(true);

        // Create MultiRenderer to customize Graphical View
        XYMultipleSeriesRenderer multipleRenderer = new XYMultipleSeriesRenderer();
        multipleRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        multipleRenderer.setXLabels(0);

        //Setting Chart Title
        multipleRenderer.setChartTitle("");
        multipleRenderer.setXTitle("");
        multipleRenderer.setYTitle("");
        //Setting of Text Size of the Chart
        multipleRenderer.setChartTitleTextSize(32);
        multipleRenderer.setAxisTitleTextSize(30);
        multipleRenderer.setLabelsTextSize(30);
        multipleRenderer.setLegendTextSize(25);

        //Disable Pan on two axis
        multipleRenderer.setZoomButtonsVisible(false);
        multipleRenderer.setPanEnabled(false, false);
        multipleRenderer.setClickEnabled(false);
        multipleRenderer.setZoomEnabled(false, false);
        multipleRenderer.setShowGridY(false);
        multipleRenderer.setShowGridX(false);
        multipleRenderer.setFitLegend(true);
        multipleRenderer.setShowGrid(false);
        multipleRenderer.setZoomEnabled(false);
        multipleRenderer.setExternalZoomEnabled(false);
        multipleRenderer.setAntialiasing(true);
        multipleRenderer.setInScroll(false);
        multipleRenderer.setLegendHeight(30);
        multipleRenderer.setXLabelsAlign(Paint.Align.CENTER);
        multipleRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        multipleRenderer.setTextTypeface("sans_serif", Typeface.NORMAL);

        multipleRenderer.setYLabels(8);
        multipleRenderer.setYLabelsPadding(5f);
        multipleRenderer.setYAxisMax(maxMarks);
        multipleRenderer.setXAxisMin(-0.5);
        // The x range from -0.5 to 5 leaves room for all five label positions, 0 to 4, plus a
        // margin on both sides.
        multipleRenderer.setXAxisMax(5);
        multipleRenderer.setBarSpacing(1d);
        multipleRenderer.setBackgroundColor(Color.WHITE);

        multipleRenderer.setMarginsColor(getResources().getColor(R.color.white));
        multipleRenderer.setApplyBackgroundColor(true);
        multipleRenderer.setMargins(new int[]{40, 40, 40, 40});
        for (int i = 0; i < attemptIndexes.length; i++){
            multipleRenderer.addXTextLabel(i, attemptLabels[i]);
        }
        multipleRenderer.addSeriesRenderer(rendererA);


        // Clearing the container first keeps repeated calls from stacking several charts.
        comparisionChartContainer.removeAllViews();
        View chartView ;


        chartView = ChartFactory.getLineChartView(getActivity(), dataSet, multipleRenderer);
        comparisionChartContainer.addView(chartView);

        // The date list built during parsing becomes the legend that maps each D label to its
        // time.
        chartLegendsText.setText(Html.fromHtml(reportHtml.toString()));
        comparisionChartContainer.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        boolean showMessageDialog = false;

        // A blank entity stands in when no arguments exist, but the casts below replace it with
        // whatever entity was serialized under REPORT_ENTITY.
        AssessmentReportEntity entity = new AssessmentReportEntity();
        if (args != null){
            entity = (AssessmentReportEntity)args.getSerializable("REPORT_ENTITY");
            showMessageDialog = args.getBoolean("SHOW_MESSAGE_FLAG");
        }
        assessmentId= args.getString("ASSESSMENT_ID");
        assessmentTitle = args.getString("ASSESSMENT_TITLE");

        String courseReport = entity.getReportData();

        // A title containing "Live" selects the live report; only that branch may show the
        // post-submit message, and only when the entity says the report is instant, the message is
        // not empty and the caller set the flag.
        if (entity.getReportTitle().contains("Live")) {
            reportType = "liveReport";
            if (entity.isInstantReport() && !(entity.getPostSubmitMessage()).isEmpty() && showMessageDialog){
                AppUtils.showAlertDialog(getActivity(), "", entity.getPostSubmitMessage());
            }
        }
        else {
            reportType = "practiceReport";
            reportRemarkText.setVisibility(View.VISIBLE);
        }

        // Instant reports hide the bottom section; all other reports show it.
        if (entity.isInstantReport()){
            bottomContainer.setVisibility(View.GONE);
        }
        else {
            bottomContainer.setVisibility(View.VISIBLE);
        }



        percentFormat = new DecimalFormat("#.00");
        JSONArray reportArr=null;
        JSONObject reportObj = null;

        try {
            // When the chosen key is missing, reportArr becomes empty, so no attempts are charted
            // and courseReportObj stays null, which throws below and skips the rest of the
            // filling.
            if (new JSONObject(courseReport).has(reportType)){
                reportObj = new JSONObject(courseReport).getJSONObject(reportType);
            }
            else {
                reportArr = new JSONArray();
            }


            JSONObject courseReportObj=null;
            if (reportObj != null){
                // Goal rows are built only when both goal-level and question-level reports exist,
                // and only rows whose questionLevelId matches the _id of the first question-level
                // entry are kept.
                if (reportObj.has("userGoalLevelReport") && reportObj.has("userQuestionLevelReport")){
                    JSONArray assessmentQuestionsArr = reportObj.getJSONArray("userQuestionLevelReport");
                    String questionReportId = assessmentQuestionsArr.getJSONObject(0).getString("_id");
                    goalEntities = new ArrayList<>();
                    JSONArray goalLevelReportArray = reportObj.getJSONArray("userGoalLevelReport");
                    for (byte i=0; i < goalLevelReportArray.length(); i++){
                        AssessmentGoalsEntity entity1 = new AssessmentGoalsEntity();
                        JSONObject goalReportObj = goalLevelReportArray.getJSONObject(i);
                        if (goalReportObj.getString("questionLevelId").equals(questionReportId)){
                            entity1.setGoalTitle(goalReportObj.getString("goalName"));
                            entity1.setCorrectQuestions(goalReportObj.optInt("correctQuestions", 0));
                            entity1.setIncorrectQuestions(goalReportObj.optInt("incorrectQuestions", 0));
                            entity1.setSkipped(goalReportObj.optInt("skipped", 0));
                            entity1.setTotalMarks(goalReportObj.optInt("totalMarks", 0));
                            entity1.setTotalQuestions(goalReportObj.optInt("totalQuestions", 0));
                            entity1.setMarksObtained(goalReportObj.optInt("marksObtained", 0));
                            goalEntities.add(entity1);
                        }
                    }


                }
                reportArr = reportObj.getJSONArray("userAssessmentLevelReport");
                // The first assessment-level entry supplies the headline figures used further
                // down.
                courseReportObj = reportArr.getJSONObject(0);

                // Rank appears only when the report carries one and is not instant; otherwise its
                // whole container is hidden.
                if (reportObj.has("rank") && !entity.isInstantReport()){
                    rankText.setText(reportObj.getString("rank"));
                }
                else {
                    rankContainer.setVisibility(View.GONE);
                }

                // Percentile is shown only when more than one student took the assessment.
                if (reportObj.has("percentile") && reportObj.has("totalStudents") && reportObj.getInt("totalStudents") > 1){
                    percentileText.setText(reportObj.getString("percentile"));
                }
                else {
                    percentileContainer.setVisibility(View.GONE);
                }
            }


            //COMPARISION CHART CODE

            boolean drawCompareChart = false;

            // Caps the number of charted attempts at five, the size of recentMarks and the label
            // arrays.
            if (reportArr.length() < 5){
                attemptCount = reportArr.length();
            }
            else {
                attemptCount = 5;
            }

            if (attemptCount > 0){
                reportHtml = new StringBuilder("<body>");
                byte j = 0;
                // Walks the first attemptCount entries backwards so the highest index becomes D1;
                // with three entries, reportArr[2] becomes D1, [1] becomes D2 and [0] becomes D3.
                // The date line is appended after j is incremented, so its label matches the
                // 1-based chart label.
                for (int i = attemptCount-1 ;i >= 0; i--){
                    attemptIndexes[j] = j;
                    long timeStamp = (long) reportArr.getJSONObject(i).getJSONObject("createdDate").getLong("time");
                    recentMarks[j] = (int) reportArr.getJSONObject(i).getInt("marksObtained");
                    j++;
                    reportHtml.append("<p>").append("D").append(String.valueOf(j)).append(": ")
                            .append(AppUtils.formatTimestamp(timeStamp, "yyyy-MM-dd HH:mm")).append("</p>");

                }
                reportHtml.append("</body>");
                drawCompareChart = true;
            }

            // Without an assessment-level entry no headline figures exist, so control jumps to the
            // catch and only the container visibility change below still runs.
            if (courseReportObj == null){
                throw new JSONException("Missing " + reportType);
            }
            double obtainedMarks = courseReportObj.getDouble("marksObtained");
            maxMarks = courseReportObj.getDouble("assessmentTotalMarks");

            correctCount = courseReportObj.optInt("correctQuestions", 0);
            incorrectCount  = courseReportObj.optInt("incorrectQuestions", 0);
            skippedCount  = courseReportObj.optInt("skippedQuestions", 0);

            long reportTime = courseReportObj.getLong("totalTime");
            // The cast applies before the division, so milliseconds become whole seconds: 95000
            // becomes 95.
            int totalTime = (int)reportTime/1000;

            String timeTaken = AppUtils.formatDurationHms(totalTime);

            String accuracy;
            // The guard avoids dividing by zero when every question was skipped. The division
            // keeps the fraction before formatting, so 2 correct and 1 incorrect give
            // 200/3, shown as "66.67".
            if ((correctCount+incorrectCount) > 0)
                accuracy = percentFormat.format((correctCount*100.0)/(correctCount + incorrectCount));
            else
                accuracy = "0";

            questionCounts[0] = courseReportObj.getInt("totalQuestions");
            questionCounts[1] = correctCount;
            questionCounts[2] = incorrectCount;
            questionCounts[3] = skippedCount;


            // Obtained marks print as the raw double and the maximum through the "#.00" pattern,
            // so 12 out of 20 shows as "12.0/20.00".
            String marksStr = obtainedMarks + "/"+percentFormat.format(maxMarks);

            marksObtainedText.setText(marksStr);
            correctText.setText(String.valueOf(correctCount));
            incorrectText.setText(String.valueOf(incorrectCount));
            skippedText.setText(String.valueOf(skippedCount));
            accuracyText.setText(accuracy+" %");
            timeTakenText.setText(timeTaken);

            // Reads the three counts assigned just above, so it must follow them.
            updateDonutChart();
            // Hides the goal label and list together when no goal row matched, so no empty header
            // is left.
            if (goalEntities != null && goalEntities.size() > 0){
                GoalReportAdapter adapter = new GoalReportAdapter(goalEntities);
                goalsRecyclerView.setAdapter(adapter);
            }
            else {
                goalWiseLabel.setVisibility(View.GONE);
                goalsRecyclerView.setVisibility(View.GONE);
            }

            // The chart is drawn only when at least one attempt was parsed; otherwise both the
            // card and its label are hidden.
            if (drawCompareChart)
                drawAttemptChart();
            else {
                comparisionCard.setVisibility(View.GONE);
                previousAttemptLabel.setVisibility(View.GONE);
            }
        }
        catch (JSONException e){

        }

        // Runs whether or not parsing succeeded, so the layout is always shown.
        mainContainer.setVisibility(View.VISIBLE);
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable  ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The shared analytics layout serves several screens, so the sections below are switched
        // off or on to match this report.
        View rootView = inflater.inflate(R.layout.activity_course_assessment_analytics, container, false);

        mainContainer = (ScrollView) rootView.findViewById(R.id.main_container);



        (rootView.findViewById(R.id.toolbar)).setVisibility(View.GONE);
        (rootView.findViewById(R.id.pre_course_card)).setVisibility(View.GONE);
        (rootView.findViewById(R.id.course_report_progress_bar)).setVisibility(View.GONE);
        (rootView.findViewById(R.id.remark_textview_label)).setVisibility(View.GONE);
        (rootView.findViewById(R.id.remark_card)).setVisibility(View.GONE);
        (rootView.findViewById(R.id.next_item_label)).setVisibility(View.GONE);
        (rootView.findViewById(R.id.leader_board_label)).setVisibility(View.GONE);
        (rootView.findViewById(R.id.leader_board_card)).setVisibility(View.GONE);
        (rootView.findViewById(R.id.marks_card)).setVisibility(View.VISIBLE);


        chartLegendsText = (TextView) rootView.findViewById(R.id.chart_legends_text);
        goalWiseLabel = (TextView) rootView.findViewById(R.id.goal_wise_report_label);
        TextView viewSolutionLabel = (TextView) rootView.findViewById(R.id.view_solution_label);
        marksObtainedText = (TextView) rootView.findViewById(R.id.marks_obtained);

        correctText = (TextView) rootView.findViewById(R.id.correct_questions_label);
        incorrectText = (TextView) rootView.findViewById(R.id.incorrect_questions_label);
        skippedText = (TextView) rootView.findViewById(R.id.skipped_questions_label);
        timeTakenText = (TextView) rootView.findViewById(R.id.time_taken_textview);
        accuracyText = (TextView) rootView.findViewById(R.id.accuracy_textview);
        rankText = (TextView) rootView.findViewById(R.id.rank_textview);
        percentileText = (TextView) rootView.findViewById(R.id.percentile_textview);

        donutChart = (DonutChart) rootView.findViewById(R.id.donutChart);

        previousAttemptLabel = (TextView) rootView.findViewById(R.id.previous_attempt_comparision_label);
        reportRemarkText = (TextView) rootView.findViewById(R.id.report_remark);
        comparisionCard = (CardView) rootView.findViewById(R.id.comparision_card);
        comparisionChartContainer = (LinearLayout) rootView.findViewById(R.id.comparision_chart_container);
        percentileContainer = (LinearLayout) rootView.findViewById(R.id.percentile_container);
        rankContainer = (LinearLayout) rootView.findViewById(R.id.rank_container);
        goalsRecyclerView = (RecyclerView) rootView.findViewById(R.id.goals_recycler_view);
        bottomContainer = (LinearLayout) rootView.findViewById(R.id.bottom_container);

        // Goal rows scroll horizontally.
        goalsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        viewSolutionLabel.setVisibility(View.VISIBLE);

        // Each tap starts a new load task for this assessment with the report type chosen during
        // parsing.
        viewSolutionLabel.setOnClickListener(view1 -> loadReport(view1));

    return rootView;
    }
}
