/*
 * Shows the result of a finished course assessment: marks, accuracy, time taken, a donut of
 * correct, incorrect and skipped answers and, for server-backed courses, rank, percentile,
 * goal-wise figures, a remark page, a live-test leader board and a chart of up to five attempts.
 * onCreate reads the assessment identity from the intent. Locally stored courses fill the views
 * straight from intent extras, while others run FetchReportTask, whose background step parses the
 * report into the activity's fields and whose onPostExecute copies those fields into the views.
 * The passed, completed, controlledFlow and reAttemptShown flags set along the way decide the
 * bottom buttons, and whether leaving the screen records the item as completed in AppSettingsStore
 * and announces it through a local broadcast. The solution button opens review through
 * AssessmentLoadTask or the player, or, once relabelled for a re-attempt, runs FetchMetaTask to
 * open the instruction screen.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.GoalReportAdapter;
import app.reader.adapters.LeaderBoardAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.DonutChart;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.galridex.reader.utility.AssessmentLoadTask;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.AssessmentSession;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most report fields below are written by FetchReportTask.doInBackground on a worker thread and
 * read by its onPostExecute, which AsyncTask runs on the UI thread after the background step
 * returns.
 */
public class CourseAssessmentAnalyticsActivity extends AppCompatActivity {

    private TextView nextItemLabel;
    private TextView viewSolutionLabel;
    private TextView timeTakenView;
    private TextView accuracyView;
    private TextView preCourseView;
    private TextView rankView;
    private TextView leaderBoardLabel;
    private TextView percentileView;
    private TextView remarkLabel;
    private TextView goalReportLabel;
    private ProgressBar progressBar;
    /**
     * Remark HTML picked from the assessment's custom messages by score range; it stays null when
     * messages are off or no range matches, which hides the remark card.
     */
    private String customMessage;
    private int correctCount;
    /**
     * Correct answers as a percentage of attempted (correct plus incorrect) questions with two
     * decimals, or "0" when nothing was attempted.
     */
    private String accuracyText;
    private int skippedCount;
    private int incorrectCount;
    private String timeTakenText;
    private String assessmentId = "";
    private String courseType;
    private String courseId = "";
    /**
     * The value "last", compared without case, hides the next-item button in onCreate; it is also
     * passed on to the load and instruction screens.
     */
    private String index = "";
    private CardView marksCard;
    private CardView preCourseCard;
    private CardView remarkCard;
    private CardView leaderBoardCard;
    private String marksText;
    /**
     * Marks alone with two decimals; only the report task sets it, and openLeaderBoard sends it to
     * the leader board screen.
     */
    private String marksObtainedText;
    private TextView marksObtainedView;
    private TextView correctView;
    private TextView incorrectView;
    private TextView skippedView;
    private LinearLayout rankContainer;
    private LinearLayout percentileContainer;
    /**
     * Full marks of the assessment; it is the divisor for the score percentage and the top of the
     * attempts chart's y axis.
     */
    double totalMarks;
    private TextView chartLegendsView;
    private WebView remarkWebView;
    private LinearLayout bottomContainer;
    private ScrollView mainContainer;
    /**
     * Kept so that startInstructionTask can cancel a running meta fetch before starting another.
     */
    private FetchMetaTask metaTask;
    private AppSettingsStore userPrefs;
    private ApplicationLevel appLevel;
    DecimalFormat decimalFormat;
    private AssessmentSession appSession;
    private Button viewLeaderBoardButton;
    private RecyclerView goalsRecycler;
    private RecyclerView leaderBoardRecycler;
    private String assessmentTitle = "";
    private AssessmentLoadTask reportTask;
    private boolean isLiveTest = false;
    private DonutChart donutChart;
    /**
     * Decided by the report's passing percentage, and true when none is set; with completed,
     * controlledFlow and reAttemptShown it decides whether leaving the screen records completion.
     */
    private boolean passed = false;
    private boolean courseDownloaded = false;
    /**
     * Defaults to true when the intent lacks IS_CONTROLLED_FLOW.
     */
    private boolean controlledFlow = false;
    private boolean bookmarkSupported = false;
    private boolean showSolutions = true;
    /**
     * Set only when a failed attempt in a controlled, not yet completed flow shows the re-attempt
     * card; while set, leaving never records completion.
     */
    private boolean reAttemptShown = false;
    private boolean completed = false;
    /**
     * Slots hold total, correct, incorrect and skipped question counts, in that order.
     */
    int[] scoreCounts = new int[4];
    /**
     * Marks of up to five attempts by chart position, oldest at 0; slots at or past
     * previousAttemptCount are not plotted.
     */
    int[] attemptMarks = {0, 0, 0, 0, 0};
    /**
     * Number of entries in userAssessmentLevelReport, capped at 5 to fit the five chart positions.
     */
    private int previousAttemptCount;
    int[] attemptIndexes = {0, 1, 2, 3, 4};
    /**
     * Fixed x-axis labels for the five chart positions; the report task numbers its legend lines
     * the same way.
     */
    private final String[] attemptLabels = new String[]{"D1", "D2", "D3", "D4", "D5"};
    /**
     * Legend for the attempts chart: it opens with a body tag here, and the report task appends
     * one paragraph per attempt and the closing tag.
     */
    private final StringBuilder chartHtml = new StringBuilder("<body>");
    /**
     * Stays null unless the report holds both goal-level and question-level reports; null or empty
     * hides the goal section.
     */
    private ArrayList<AssessmentGoalsEntity> goalEntries;
    /**
     * Filled on the worker thread for live tests only and handed to LeaderBoardAdapter in
     * onPostExecute.
     */
    private final ArrayList<LeaderBoardEntity> leaderBoardEntries = new ArrayList<>();

    /**
     * hidePercentileView and hideRankView are called from the report task's worker thread, so they
     * post the change to the UI thread, where views may be touched.
     */
    private void hidePercentileView() {
        runOnUiThread(this::hidePercentileContainer);
    }

    private void hideRankView() {
        runOnUiThread(this::hideRankContainer);
    }

    private void hidePercentileContainer() {
        percentileContainer.setVisibility(View.GONE);
    }

    private void hideRankContainer() {
        rankContainer.setVisibility(View.GONE);
    }

    /**
     * Records completion only for a passed, not yet completed, server-backed item with no
     * re-attempt pending, then tells the course screen to move on and closes this one. For
     * example, passed on a server course with completed false and reAttemptShown false marks the
     * item and broadcasts enable=true; the same result on a local course broadcasts enable=false.
     */
    private void onNextItemClicked(View view) {

        String currentItemId;
        boolean enable = false;

        if (this.passed && !this.completed && !(controlledFlow && this.reAttemptShown) && !AppUtils.isSdCardPath(this.courseType)) {
            userPrefs.markCourseCompleted(this.courseId, assessmentId);
            currentItemId = assessmentId;
            enable = true;
        } else {
            currentItemId = assessmentId;
        }
        broadcastOpenCourseItem(currentItemId, "next", enable);
        finish();
    }

    /**
     * The label text selects the action. It starts as the localized view-solution string and the
     * report task may relabel it to re-attempt, so comparing with that same localized string tells
     * the two modes apart.
     */
    private void onViewSolutionClicked(View view) {
        if (viewSolutionLabel.getText().equals(appLevel.getLocalizedString(R.string.view_solution, "view_solution"))) {
            // Local courses review from the shared session directly: it is locked and put in
            // review mode before the player opens and reads it.
            if (AppUtils.isSdCardPath(courseType)) {
                appSession.setLocked(true);
                appSession.setReviewMode(true);
                Intent intent = new Intent(CourseAssessmentAnalyticsActivity.this, AssessmentPlayerActivity2.class);
                startActivity(intent);
            } else {
                // Clearing first makes the load task start from an empty shared session rather
                // than the finished attempt's state.
                appSession.clearSession();
                reportTask = new AssessmentLoadTask(this, assessmentTitle, assessmentId, courseId, courseType, true, bookmarkSupported, courseDownloaded, controlledFlow, index, false, completed);
                reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // Re-attempt path: the session is cleared and the meta fetch opens the instruction
            // screen for a fresh attempt.
            appSession.clearSession();
            startInstructionTask(assessmentTitle, assessmentId, index, courseDownloaded);
        }
    }

    /**
     * Uses the same completion rule as the next-item button, but without the local-course check
     * and with the "refresh" action. When completion is recorded, super.onBackPressed is skipped;
     * in both cases finish closes the screen.
     */
    @Override
    public void onBackPressed() {

        if (this.passed && !this.completed && !(controlledFlow && this.reAttemptShown)) {
            this.userPrefs.markCourseCompleted(this.courseId, assessmentId);
            broadcastOpenCourseItem(assessmentId, "refresh", true);
        } else {
            super.onBackPressed();
        }
        finish();
    }

    /**
     * Sends the user's own name, marks and rank text, and a profile thumbnail address built from
     * the user id and stored picture version, so the full leader board can show the current user.
     */
    private void openLeaderBoard(View view) {
        String profileImageUrl = "https://content.example/readerapi/profile/" + appLevel.getUserId() + "/thumb" + "?&v=" + userPrefs.getUserJsonString("profilePicVersion");
        Intent intent = new Intent(this, LeaderBoardActivity.class);
        intent.putExtra("course_id", this.courseId);
        intent.putExtra("assessment_id", this.assessmentId);
        intent.putExtra("name", userPrefs.getUserJsonString("fname"));
        intent.putExtra("marks", this.marksObtainedText);
        intent.putExtra("profile_pic_url", profileImageUrl);
        // Whatever rankView shows at this point, such as "3/40" after a live report.
        intent.putExtra("rank", rankView.getText());
        startActivity(intent);
    }

    /**
     * Reads the launch extras, sets localized labels and click handlers, then either shows
     * intent-supplied results at once or starts the report fetch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_assessment_analytics);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        donutChart = findViewById(R.id.donutChart);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        userPrefs = AppSettingsStore.getInstance(this);
        appLevel = ApplicationLevel.getInstance();
        // Blocks screenshots and screen recording of the report
        if (appLevel.isMobileDataAllowed()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        mainContainer = findViewById(R.id.main_container);
        bottomContainer = findViewById(R.id.bottom_container);
        progressBar = findViewById(R.id.course_report_progress_bar);
        remarkLabel = findViewById(R.id.remark_textview_label);
        chartLegendsView = findViewById(R.id.chart_legends_text);
        goalReportLabel = findViewById(R.id.goal_wise_report_label);
        nextItemLabel = findViewById(R.id.next_item_label);
        viewSolutionLabel = findViewById(R.id.view_solution_label);
        marksObtainedView = findViewById(R.id.marks_obtained);
        correctView = findViewById(R.id.correct_questions_label);
        incorrectView = findViewById(R.id.incorrect_questions_label);
        skippedView = findViewById(R.id.skipped_questions_label);
        timeTakenView = findViewById(R.id.time_taken_textview);
        accuracyView = findViewById(R.id.accuracy_textview);
        preCourseView = findViewById(R.id.pre_course_textview);
        rankView = findViewById(R.id.rank_textview);
        percentileView = findViewById(R.id.percentile_textview);
        leaderBoardLabel = findViewById(R.id.leader_board_label);
        TextView quickSummaryLabel = findViewById(R.id.quick_summary_textview_label);
        TextView previousAttemptLabel = findViewById(R.id.previous_attempt_comparision_label);
        remarkWebView = findViewById(R.id.remark_text_view);
        TextView breakDownLabel = findViewById(R.id.break_down_label);
        marksCard = findViewById(R.id.marks_card);
        preCourseCard = findViewById(R.id.pre_course_card);
        FrameLayout comparisonCard = findViewById(R.id.comparision_card);
        remarkCard = findViewById(R.id.remark_card);
        leaderBoardCard = findViewById(R.id.leader_board_card);
        percentileContainer = findViewById(R.id.percentile_container);
        rankContainer = findViewById(R.id.rank_container);

        viewLeaderBoardButton = findViewById(R.id.view_leaderboard_button);
        leaderBoardRecycler = findViewById(R.id.leader_board_recycler_view);
        goalsRecycler = findViewById(R.id.goals_recycler_view);
        goalsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        Bundle extras = getIntent().getExtras();

        // Read only when present, so the field keeps its false default otherwise.
        if (getIntent().hasExtra("IS_LIVE_TEST")) {
            this.isLiveTest = extras.getBoolean("IS_LIVE_TEST");
        }

        assessmentTitle = extras.getString("ASSESSMENT_TITLE");
        assessmentId = extras.getString("ASSESSMENT_id");
        courseDownloaded = extras.getBoolean("IS_COURSE_DOWNLOADED", false);
        // Controlled flow and bookmark support default to true when the caller leaves them out.
        controlledFlow = extras.getBoolean("IS_CONTROLLED_FLOW", true);
        bookmarkSupported = extras.getBoolean("BOOKMARK_SUPPORT", true);
        courseId = extras.getString("COURSE_ID");
        courseType = extras.getString("COURSE_TYPE");
        index = extras.getString("INDEX");
        completed = extras.getBoolean("IS_COMPLETED", false);
        getSupportActionBar().setTitle(assessmentTitle);
        appSession = AssessmentSession.getInstance();
        decimalFormat = new DecimalFormat("0.00");

        TextView rankLabel = findViewById(R.id.rank_label);
        TextView percentileLabel = findViewById(R.id.percentile_label);
        TextView yourMarksLabel = findViewById(R.id.your_marks_label);
        TextView accuracyLabel = findViewById(R.id.accuracy_label);
        TextView totalTimeLabel = findViewById(R.id.total_time_taken_label);
        TextView answeredText = findViewById(R.id.answered_text);
        TextView rankRemark = findViewById(R.id.rank_remark);
        TextView unAnswerText = findViewById(R.id.unanswered_text);
        TextView notVisitedText = findViewById(R.id.not_visited_text);
        TextView reportRemark = findViewById(R.id.report_remark);

        remarkLabel.setText(appLevel.getLocalizedString(R.string.remarks, "remarks"));
        quickSummaryLabel.setText(appLevel.getLocalizedString(R.string.quick_summary, "quick_summary"));
        leaderBoardLabel.setText(appLevel.getLocalizedString(R.string.leaderboard, "leaderboard"));
        viewLeaderBoardButton.setText(appLevel.getLocalizedString(R.string.course_view_more, "course_view_more"));
        breakDownLabel.setText(appLevel.getLocalizedString(R.string.breakdown, "breakdown"));
        goalReportLabel.setText(appLevel.getLocalizedString(R.string.goal_wise_report, "goal_wise_report"));
        previousAttemptLabel.setText(appLevel.getLocalizedString(R.string.comparison_with_previous_attempts, "comparison_with_previous_attempts"));

        viewSolutionLabel.setText(appLevel.getLocalizedString(R.string.view_solution, "view_solution"));
        rankLabel.setText(appLevel.getLocalizedString(R.string.rank_label, "rank_label"));
        percentileLabel.setText(appLevel.getLocalizedString(R.string.percentile, "percentile"));
        yourMarksLabel.setText(appLevel.getLocalizedString(R.string.your_marks, "your_marks"));

        accuracyLabel.setText(appLevel.getLocalizedString(R.string.accuracy, "accuracy"));
        totalTimeLabel.setText(appLevel.getLocalizedString(R.string.total_time_taken, "total_time_taken"));
        rankRemark.setText(appLevel.getLocalizedString(R.string.rank_remark, "rank_remark"));
        answeredText.setText(appLevel.getLocalizedString(R.string.correct, "correct"));
        unAnswerText.setText(appLevel.getLocalizedString(R.string.incorrect, "incorrect"));
        notVisitedText.setText(appLevel.getLocalizedString(R.string.skipped, "skipped"));
        reportRemark.setText(appLevel.getLocalizedString(R.string.report_remark_note, "report_remark_note"));

        nextItemLabel.setText(appLevel.getLocalizedString(R.string.next_item, "next_item"));

        // Only the item marked "last" hides the next button here; onPostExecute may change its
        // visibility again.
        if (!index.equalsIgnoreCase("last")) {
            nextItemLabel.setVisibility(View.VISIBLE);
        } else {
            nextItemLabel.setVisibility(View.GONE);
        }
        nextItemLabel.setOnClickListener(this::onNextItemClicked);
        viewSolutionLabel.setOnClickListener(this::onViewSolutionClicked);
        viewLeaderBoardButton.setOnClickListener(this::openLeaderBoard);

        // Locally stored courses carry their results in the intent instead of fetching a report
        if (AppUtils.isSdCardPath(courseType)) {

            // Nothing is fetched on this path, so the spinner is hidden at once.
            this.progressBar.setVisibility(View.GONE);
            String marksObtained = extras.getString("MARKS_OBTAINED");
            totalMarks = extras.getDouble("TOTAL_MARKS");
            this.correctCount = extras.getInt("CORRECT_COUNT");
            this.incorrectCount = extras.getInt("INCORRECT_COUNT");
            this.skippedCount = extras.getInt("SKIPPED_COUNT");
            // The intent gives time in whole seconds, which AppUtils turns into an hours, minutes
            // and seconds text.
            this.timeTakenText = AppUtils.formatDurationHms(extras.getInt("TIME_TAKEN_IN_SECS"));
            // The division keeps the fraction before formatting: 2 correct and 1 incorrect give
            // 200 / 3, shown as "66.67".
            this.accuracyText = (correctCount + incorrectCount) == 0 ? "0" : decimalFormat.format((correctCount * 100.0 / (correctCount + incorrectCount)));
            this.scoreCounts[0] = extras.getInt("TOTAL_QUESTION");
            this.scoreCounts[1] = extras.getInt("CORRECT_COUNT");
            this.scoreCounts[2] = extras.getInt("INCORRECT_COUNT");
            this.scoreCounts[3] = extras.getInt("SKIPPED_COUNT");
            // The marks extra is used as given and only the total is formatted: "12" with 20.0
            // gives "12/20.00".
            marksText = marksObtained + "/" + decimalFormat.format(totalMarks);
            marksObtainedView.setText(marksText);
            accuracyView.setText(accuracyText + " %");
            timeTakenView.setText(timeTakenText);
            correctView.setText(String.valueOf(correctCount));
            incorrectView.setText(String.valueOf(incorrectCount));
            skippedView.setText(String.valueOf(skippedCount));

            // Rank, percentile, goals, remarks, comparison and leader board need server data, so
            // this path hides them and shows only the marks card and the bottom bar.
            rankContainer.setVisibility(View.GONE);
            percentileContainer.setVisibility(View.GONE);
            preCourseCard.setVisibility(View.GONE);
            marksCard.setVisibility(View.VISIBLE);
            comparisonCard.setVisibility(View.GONE);
            goalReportLabel.setVisibility(View.GONE);
            goalsRecycler.setVisibility(View.GONE);
            remarkCard.setVisibility(View.GONE);
            remarkLabel.setVisibility(View.GONE);
            leaderBoardCard.setVisibility(View.GONE);
            leaderBoardLabel.setVisibility(View.GONE);
            previousAttemptLabel.setVisibility(View.GONE);
            viewSolutionLabel.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
        } else {
            // execute runs on AsyncTask's serial executor, while the meta and load tasks in this
            // class use the thread pool executor.
            FetchReportTask task = new FetchReportTask();
            task.execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The toolbar's up arrow goes through onBackPressed, so it follows the same completion
        // rule as the back key.
        if (i == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancelling the previous meta task first leaves at most one pending launch of the instruction
     * screen from this method.
     */
    private void startInstructionTask(String title, String itemId, String index, boolean isDownloaded) {
        if (metaTask != null) {
            metaTask.cancel(true);
        }
        metaTask = new FetchMetaTask(title, itemId, index, isDownloaded);
        metaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Converts counts into sweep angles in degrees, e.g. 3 correct, 1 incorrect and 2 skipped give
     * 180 and 60, leaving the rest for skipped. When the sum of the three counts is zero, both
     * angles are zero.
     */
    private void drawDonutChart() {
        int totalValue = correctCount + incorrectCount + skippedCount;
        // Integer division truncates, so 1 correct out of 7 gives 360 / 7 = 51 degrees.
        int degree1 = totalValue == 0 ? 0 : ((correctCount * 360) / totalValue);
        int degree2 = totalValue == 0 ? 0 : ((incorrectCount * 360) / totalValue);
        donutChart.setProgress(degree1, degree2);
    }

    /**
     * Plots attemptMarks for the first previousAttemptCount positions as one line series, titled
     * with the localized attempts-count text, against the fixed D1 to D5 labels.
     */
    private void drawPreviousAttemptsChart() {
        XYSeries series1 = new XYSeries(appLevel.getFormattedLocalizedString(R.string.prev_attempts_count, "prev_attempts_count", this.previousAttemptCount));
        for (int i = 0; i < previousAttemptCount; i++) {
            // x is the chart position, so attempt D1 sits at 0 and D5 at 4.
            series1.add(i, attemptMarks[i]);
        }
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        dataset.addSeries(series1);
        XYSeriesRenderer renderer1 = new XYSeriesRenderer();
        renderer1.setColor(0xFF009D48);
        renderer1.setPointStyle(PointStyle.CIRCLE);
        renderer1.setPointStrokeWidth(6);
        renderer1.setFillPoints(false);
        renderer1.setChartValuesSpacing(8.0f);
        renderer1.setChartValuesTextSize(25.0f);
        renderer1.setChartValuesTextAlign(Paint.Align.RIGHT);
        renderer1.setLineWidth(3.0f);
        renderer1.setDisplayChartValues(true);

        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);

        // Zero numeric x labels leaves only the text labels added below.
        renderer.setXLabels(0);
        renderer.setChartTitle("");
        renderer.setXTitle("");
        renderer.setYTitle("");
        renderer.setChartTitleTextSize(32);
        renderer.setAxisTitleTextSize(30);
        renderer.setLabelsTextSize(30);
        renderer.setLegendTextSize(25);
        renderer.setZoomButtonsVisible(false);
        renderer.setPanEnabled(false, false);
        renderer.setClickEnabled(false);
        renderer.setZoomEnabled(false, false);

        renderer.setShowGridY(false);
        renderer.setShowGridX(false);
        renderer.setFitLegend(true);
        renderer.setShowGrid(false);
        renderer.setZoomEnabled(false);
        renderer.setExternalZoomEnabled(false);
        renderer.setAntialiasing(true);
        renderer.setInScroll(false);
        renderer.setLegendHeight(30);
        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setTextTypeface("sans_serif", Typeface.NORMAL);
        renderer.setYLabels(8);
        renderer.setYLabelsPadding(5.0f);

        // The y axis runs up to full marks, and the x range -0.5 to 5 leaves room around the five
        // positions 0 to 4.
        renderer.setYAxisMax(totalMarks);
        renderer.setXAxisMin(-0.5);
        renderer.setXAxisMax(5);
        renderer.setBarSpacing(1);
        renderer.setBackgroundColor(Color.WHITE);
        renderer.setMarginsColor(getResources().getColor(R.color.white));
        renderer.setApplyBackgroundColor(true);
        renderer.setMargins(new int[]{40, 40, 40, 40});

        // All five labels are added even when fewer attempts are plotted.
        for (int i = 0; i < attemptIndexes.length; i++) {
            renderer.addXTextLabel(i, attemptLabels[i]);
        }

        renderer.addSeriesRenderer(renderer1);
        LinearLayout chartLayoutContainer = findViewById(R.id.comparision_chart_container);
        // Clearing the container first keeps a redraw from stacking a second chart under the
        // first.
        chartLayoutContainer.removeAllViews();
        GraphicalView chart = ChartFactory.getLineChartView(this, dataset, renderer);
        chartLayoutContainer.addView(chart);
        // The legend HTML comes from chartHtml, filled and closed by the report task.
        chartLegendsView.setText(Html.fromHtml(chartHtml.toString()));
        chartLayoutContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Tells the course screen which item this report belongs to, whether to go to the "next" item
     * or "refresh", and whether the next item may be enabled.
     */
    private void broadcastOpenCourseItem(String itemIdToOpen, String action, boolean enableNextItem) {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", itemIdToOpen);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", enableNextItem);
        // LocalBroadcastManager delivers only to receivers in this app's process registered for
        // "OPEN_COURSE_ITEM".
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fetches the assessment's title and instructions, then replaces this screen with the
     * instruction screen for a new attempt.
     */
    private class FetchMetaTask extends AsyncTask<Void, Void, String> {

        String title;
        String itemId;
        String instruction;
        boolean showDefaultInstructions = false;
        boolean isDownloaded;

        private FetchMetaTask(String title, String itemId, String index, boolean isDownloaded) {
            this.title = title;
            this.itemId = itemId;
            this.isDownloaded = isDownloaded;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            Map<String, String> requestParams = new HashMap<String, String>();
            try {
                ApiResponse response = ApiClient.sendGetAfterLogin("assessments/" + itemId + "/meta", requestParams, true);
                JSONObject json = new JSONObject(response.getBody());
                JSONArray resourceArray = json.getJSONArray("data");
                // Reads only the first element of "data"; an empty array throws and ends in
                // "false".
                JSONObject resourceJson = resourceArray.getJSONObject(0).getJSONObject("galridex:resource");
                // The server title replaces the one passed in, so the instruction screen shows the
                // fetched title.
                title = resourceJson.getString("galridex:title");
                // Instruction text and the default-instructions flag are optional, falling back to
                // "" and false.
                instruction = resourceJson.optString("galridex:instruction", "");
                showDefaultInstructions = resourceJson.optBoolean("galridex:showInstructions", false);

            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Skips every view update and launch when the activity is already finishing.
            if (!CourseAssessmentAnalyticsActivity.this.isFinishing()) {
                progressBar.setVisibility(View.GONE);

                if (result.equals("true")) {
                    Intent assessmentInstructionIntent = new Intent(CourseAssessmentAnalyticsActivity.this, AssessmentInstructionActivity.class);
                    assessmentInstructionIntent.putExtra("TITLE", title);
                    assessmentInstructionIntent.putExtra("ITEM_ID", itemId);
                    assessmentInstructionIntent.putExtra("COURSE_ID", courseId);
                    assessmentInstructionIntent.putExtra("COURSE_TYPE", courseType);
                    assessmentInstructionIntent.putExtra("IS_DOWNLOADED", isDownloaded);
                    assessmentInstructionIntent.putExtra("SOLUTION_MODE", false);
                    assessmentInstructionIntent.putExtra("IS_COMPLETED", completed);
                    assessmentInstructionIntent.putExtra("IS_CONTROLLED_FLOW", controlledFlow);
                    assessmentInstructionIntent.putExtra("INDEX", index);
                    assessmentInstructionIntent.putExtra("ASSESSMENT_INSTRUCTION", instruction);
                    assessmentInstructionIntent.putExtra("SHOW_DEFAULT_INSTRUCTIONS", showDefaultInstructions);
                    assessmentInstructionIntent.putExtra("BOOKMARK_SUPPORT", bookmarkSupported);
                    startActivity(assessmentInstructionIntent);
                    // This report closes once the instruction screen starts, so back from there
                    // does not return here.
                    finish();
                } else {
                    Toast.makeText(CourseAssessmentAnalyticsActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Downloads the user's report for this assessment (and the top of the leader board for live
     * tests), parses it into the activity's fields, then lays out the report screen from them.
     */
    private class FetchReportTask extends AsyncTask<Void, Void, String> {

        /**
         * Per-run results passed from doInBackground to onPostExecute.
         */
        boolean hasPreviousAttempts = false;
        boolean showLeaderBoard = true;
        String failureSummaryHtml = "";
        String passingMarks = "";

        /**
         * The dialog cannot be cancelled, so this OK handler is its only way out; it clears the
         * shared session and closes the screen.
         */
        private void onSubjectiveDialogOk(DialogInterface dialog, int which) {
            CourseAssessmentAnalyticsActivity.this.appSession.clearSession();
            dialog.dismiss();
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mainContainer.setVisibility(View.INVISIBLE);
            bottomContainer.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            Map<String, String> requestParams = new HashMap<String, String>();
            try {
                // Live tests first load the top five leader board rows (limit 5, skip 0).
                if (isLiveTest) {
                    requestParams.put("assessmentId", assessmentId);
                    requestParams.put("courseId", courseId);
                    requestParams.put("limit", "5");
                    requestParams.put("skip", "0");
                    ApiResponse response = ApiClient.sendGet("assessments/" + assessmentId + "/org/reports", requestParams);

                    // Any status other than 200 leaves the leader board list empty and the report
                    // request still runs.
                    if (response.getStatusCode() == 200) {
                        JSONObject responseJson = new JSONObject(response.getBody());
                        JSONArray dataJson = responseJson.getJSONArray("data");
                        for (int i = 0; i < dataJson.length(); i++) {
                            LeaderBoardEntity entry = new LeaderBoardEntity();
                            JSONObject temp = dataJson.getJSONObject(i);
                            entry.setName(temp.getString("fname"));
                            entry.setMarksObtainer(decimalFormat.format(temp.getDouble("marksObtained")));
                            entry.setRank(temp.getInt("rank"));
                            entry.setProfileImageUrl("https://content.example/readerapi/profile/" + temp.getString("userId") + "/thumb");
                            leaderBoardEntries.add(entry);
                        }
                    }
                }

                // The same map is reused, so it is cleared to keep the leader board paging values
                // out of the report request.
                requestParams.clear();
                requestParams.put("assessmentId", assessmentId);
                requestParams.put("courseId", courseId);

                ApiResponse response = ApiClient.sendGet("v1/assessments/" + assessmentId + "/users", requestParams);

                // Any status other than 200 falls through to "false" at the end.
                if (response.getStatusCode() == 200) {

                    // A rejected token comes back as this plain-text body with status 200, so it
                    // is checked before JSON parsing.
                    if (response.getBody().trim().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    } else {
                        JSONObject responseJson = new JSONObject(response.getBody());
                        JSONObject reportJson;
                        String totalStudents = "";
                        String questionLevelId = "";
                        int totalTimeSecs = 0;
                        // A live report gets its student total only when orgAssessmentLevelReport
                        // is an array; otherwise totalStudents stays empty.
                        if (responseJson.has("liveReport")) {
                            reportJson = (new JSONObject(response.getBody())).getJSONObject("liveReport");
                            if (reportJson.has("orgAssessmentLevelReport") && (reportJson.get("orgAssessmentLevelReport") instanceof JSONArray)) {
                                JSONArray assessmentReportJsonArr = reportJson.getJSONArray("orgAssessmentLevelReport");
                                // Kept with a leading slash so it can be appended to the rank, as
                                // in "/40".
                                totalStudents = "/" + assessmentReportJsonArr.getJSONObject(0).getString("totalStudents");
                            }
                        } else if (responseJson.has("practiceReport")) {
                            reportJson = (new JSONObject(response.getBody())).getJSONObject("practiceReport");
                            totalStudents = "/" + reportJson.getString("totalStudents");
                        } else {
                            // With neither a live nor a practice report, the result is treated as
                            // pending review of subjective answers.
                            return "HAS_SUBJECTIVE_QUESTIONS";
                        }

                        JSONObject assessmentJson = responseJson.getJSONObject("assessment");
                        JSONObject resourceJson = assessmentJson.getJSONObject("galridex:resource");
                        // The leader board shows unless the assessment turns it off.
                        showLeaderBoard = resourceJson.optBoolean("galridex:leaderboard", true);

                        JSONArray rankReportArray = null;
                        JSONObject rankReportJson = null;
                        // Only the goals are read inside this block; the marks and counts below
                        // come from userAssessmentLevelReport whether or not the goals are there.
                        if (reportJson.has("userGoalLevelReport") && reportJson.has("userQuestionLevelReport")) {
                            // Goals are kept only for the question-level report of the first
                            // entry, matched by its id.
                            questionLevelId = reportJson.getJSONArray("userQuestionLevelReport").getJSONObject(0).getString("_id");
                            goalEntries = new ArrayList<AssessmentGoalsEntity>();
                            // This local array hides the field of the same name, so the field is
                            // reached through the outer-class qualifier below.
                            JSONArray goalEntries = reportJson.getJSONArray("userGoalLevelReport");
                            for (int j = 0; j < goalEntries.length(); j++) {
                                AssessmentGoalsEntity entity = new AssessmentGoalsEntity();
                                JSONObject goalEntriesObject = goalEntries.getJSONObject(j);
                                if (goalEntriesObject.getString("questionLevelId").equals(questionLevelId)) {
                                    entity.setGoalTitle(goalEntriesObject.getString("goalName"));
                                    entity.setCorrectQuestions(goalEntriesObject.optInt("correctQuestions", 0));
                                    entity.setIncorrectQuestions(goalEntriesObject.optInt("incorrectQuestions", 0));
                                    entity.setSkipped(goalEntriesObject.optInt("skipped", 0));
                                    entity.setTotalMarks(goalEntriesObject.optInt("totalMarks", 0));
                                    entity.setTotalQuestions(goalEntriesObject.optInt("totalQuestions", 0));
                                    entity.setMarksObtained(goalEntriesObject.optInt("marksObtained", 0));
                                    CourseAssessmentAnalyticsActivity.this.goalEntries.add(entity);
                                }
                            }
                        }


                        // The first entry supplies the marks, counts and time shown; the whole
                        // array also serves as the attempt history.
                        rankReportArray = reportJson.getJSONArray("userAssessmentLevelReport");
                        rankReportJson = rankReportArray.getJSONObject(0);

                        boolean showRank = resourceJson.optBoolean("galridex:showRank", true);

                        // Rank and percentile appear only when the assessment allows rank and the
                        // app runs as a course platform; otherwise both rows are hidden.
                        if (showRank && userPrefs.isCoursePlatform()) {

                            if (reportJson.has("rank")) {
                                // Rank "3" with totalStudents "/40" shows "3/40"; without a
                                // student total it shows "3".
                                String rankText = reportJson.getString("rank") + totalStudents;
                                runOnUiThread(() -> rankView.setText(rankText));
                            } else {
                                hideRankView();
                            }

                            // Percentile needs more than one student in the report; with one
                            // student or missing keys the row is hidden.
                            if ((reportJson.has("percentile") && reportJson.has("totalStudents")) && (reportJson.getInt("totalStudents") > 1)) {
                                String percentileText = reportJson.getString("percentile");
                                runOnUiThread(() -> percentileView.setText(percentileText));
                            } else {
                                hidePercentileView();
                            }
                        } else {
                            hidePercentileView();
                            hideRankView();
                        }
                        previousAttemptCount = Math.min(rankReportArray.length(), 5);
                        if (previousAttemptCount > 0) {
                            hasPreviousAttempts = true;
                            int position = 0;
                            // Oldest of the shown attempts comes first in the chart
                            for (int i = previousAttemptCount - 1; i >= 0; i--) {
                                attemptIndexes[position] = position;
                                JSONObject jsonObject = rankReportArray.getJSONObject(i).getJSONObject("createdDate");
                                long timeInMills = jsonObject.getLong("time");
                                attemptMarks[position] = rankReportArray.getJSONObject(i).getInt("marksObtained");
                                position++;
                                // position was just incremented, so the first legend line reads
                                // "D1: " followed by the formatted attempt date.
                                chartHtml.append("<p>").append("D").append(String.valueOf(position)).append(": ").append(AppUtils.formatValidityDate(timeInMills, "yyyy-MM-dd HH:mm")).append("</p>");
                            }
                            chartHtml.append("</body>");
                        }

                        double marksObtained = rankReportJson.getDouble("marksObtained");
                        totalMarks = rankReportJson.getDouble("assessmentTotalMarks");
                        correctCount = rankReportJson.optInt("correctQuestions", 0);
                        incorrectCount = rankReportJson.optInt("incorrectQuestions", 0);
                        skippedCount = rankReportJson.optInt("skippedQuestions", 0);
                        // totalTime is in milliseconds: 95000 becomes 95 seconds.
                        totalTimeSecs = (int) (rankReportJson.getLong("totalTime")) / 1000;
                        timeTakenText = AppUtils.formatDurationHms(totalTimeSecs);
                        // Same formula as for local courses: 7 correct and 2 incorrect
                        // give 700 / 9, shown as "77.78".
                        accuracyText = correctCount + incorrectCount > 0 ? decimalFormat.format((correctCount * 100.0 / (correctCount + incorrectCount))) : "0";
                        // Total questions come from the report; the other three slots repeat the
                        // counts just read.
                        scoreCounts[0] = rankReportJson.getInt("totalQuestions");
                        scoreCounts[1] = correctCount;
                        scoreCounts[2] = incorrectCount;
                        scoreCounts[3] = skippedCount;
                        marksObtainedText = decimalFormat.format(marksObtained);
                        // 12.5 of 20 gives marksObtainedText "12.50" and marksText "12.50/20.00".
                        marksText = marksObtainedText + "/" + decimalFormat.format(totalMarks);

                        // Score percentage used for both messages and passing: 12.5 of 20 gives
                        // 62.5.
                        double percent = (marksObtained * 100 / totalMarks);


                        boolean showMessageToStudent = resourceJson.optBoolean("galridex:showCustomMessages", false);
                        if (showMessageToStudent) {
                            // Negative scores count as 0 only for message matching; the pass check
                            // below uses percent as left here.
                            percent = percent < 0 ? 0 : percent;
                            JSONArray customMessages = resourceJson.getJSONArray("galridex:customMessages");
                            for (int i = 0; i < customMessages.length(); i++) {
                                JSONObject tempJson = customMessages.getJSONObject(i);
                                int min = tempJson.optInt("min", 0);
                                int max = tempJson.optInt("max", 0);
                                // Bounds are inclusive and the first match wins: with ranges 0-50
                                // and 50-100, 50 picks the first; with 0-60 and 61-100, 60.5
                                // matches neither and no remark shows.
                                if (percent >= min && percent <= max) {
                                    customMessage = tempJson.optString("msg", "");
                                    break;
                                }
                            }
                        }

                        // When false and no re-attempt is offered, onPostExecute hides the
                        // solution button.
                        showSolutions = resourceJson.optBoolean("galridex:showSolutionsToLearner", true);
                        if (resourceJson.has("galridex:passingPercentage")) {
                            // Read as a whole number, such as 40, then compared with the
                            // percentage.
                            double passingPercentage = resourceJson.optInt("galridex:passingPercentage");
                            if (percent >= passingPercentage) {
                                CourseAssessmentAnalyticsActivity.this.passed = true;
                            } else {
                                CourseAssessmentAnalyticsActivity.this.passed = false;
                                // 40 percent of 20 total marks gives 8, shown as "8.00".
                                passingMarks = new DecimalFormat("#.00").format((totalMarks * passingPercentage) / 100);
                                // The summary prints the raw double values, such as 5.0 out of
                                // 20.0, followed by the formatted passing marks.
                                failureSummaryHtml = ("<body><p>You scored <span style='color:#b02019'>" + marksObtained + "</span> marks out of <span style='color:#025915'>" + totalMarks + "</font>.</p>")
                                        .concat("<p> Minimum passing marks are  <span style='color:#025915'>" + passingMarks + "</span></p></body>");
                            }
                        } else {
                            // Without a passing percentage every score passes.
                            CourseAssessmentAnalyticsActivity.this.passed = true;
                        }
                        return "true";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // The bottom bar is shown for every result and hidden again only in the cases below
            // that need it gone.
            bottomContainer.setVisibility(View.VISIBLE);

            switch (result) {
                case "true":

                    marksObtainedView.setText(marksText);
                    correctView.setText(String.valueOf(correctCount));
                    incorrectView.setText(String.valueOf(incorrectCount));
                    skippedView.setText(String.valueOf(skippedCount));
                    accuracyView.setText(accuracyText + " %");
                    timeTakenView.setText(timeTakenText);

                    marksCard.setVisibility(View.VISIBLE);
                    preCourseCard.setVisibility(View.GONE);

                    // The leader board needs both a live test and the assessment's leader board
                    // flag.
                    if (isLiveTest && showLeaderBoard) {
                        leaderBoardRecycler.setLayoutManager(new LinearLayoutManager
                                (CourseAssessmentAnalyticsActivity.this, LinearLayoutManager.VERTICAL, false));
                        LeaderBoardAdapter leaderBoardAdapter = new LeaderBoardAdapter(CourseAssessmentAnalyticsActivity.this, leaderBoardEntries);
                        leaderBoardRecycler.setAdapter(leaderBoardAdapter);
                        leaderBoardCard.setVisibility(View.VISIBLE);
                        leaderBoardLabel.setVisibility(View.VISIBLE);
                        if (leaderBoardAdapter.getItemCount() > 5) {
                            viewLeaderBoardButton.setVisibility(View.VISIBLE);
                        } else {
                            viewLeaderBoardButton.setVisibility(View.GONE);
                        }
                    } else {
                        leaderBoardCard.setVisibility(View.GONE);
                        leaderBoardLabel.setVisibility(View.GONE);
                    }

                    // Uses the correct, incorrect and skipped counts set in doInBackground.
                    drawDonutChart();

                    // Without goal entries both the label and the horizontal list are hidden.
                    if (goalEntries != null && goalEntries.size() > 0) {
                        GoalReportAdapter goalReportAdapter = new GoalReportAdapter(goalEntries);
                        goalsRecycler.setAdapter(goalReportAdapter);
                    } else {
                        goalReportLabel.setVisibility(View.GONE);
                        goalsRecycler.setVisibility(View.GONE);
                    }

                    // A remark shows only when a custom message matched; it is rendered as HTML in
                    // the WebView with the app's stylesheet.
                    if (customMessage != null && !customMessage.isEmpty()) {
                        if (Build.VERSION.SDK_INT >= 21) {
                            remarkWebView.getSettings().setMixedContentMode(0);
                        }
                        try {
                            // The stylesheet comes from a raw resource and is inlined into a style
                            // element in the page head.
                            InputStream inputStream = CourseAssessmentAnalyticsActivity.this.getResources().openRawResource(R.raw.course_activity_css);
                            byte[] bytes = new byte[inputStream.available()];
                            inputStream.read(bytes);
                            inputStream.close();
                            String remarkAdditionalHtml = "<html>" +
                                    "<head>" +
                                    "<meta name=\"viewport\" content=\"width=device-width, user-scalable=yes, initial-scale=1\">" +
                                    "<meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n\n";
                            String reportCssStyle = "<style type=\"text/css\">\n\n" + new String(bytes) + "\n\n</style>";
                            // Replaces each backslash-escaped quote in the stylesheet with &quot;.
                            reportCssStyle = reportCssStyle.replaceAll("\\\\\"", "&quot;");
                            remarkAdditionalHtml += reportCssStyle;
                            remarkAdditionalHtml += "\n\n</head>";
                            remarkAdditionalHtml += "<body>";
                            remarkAdditionalHtml += customMessage;
                            remarkAdditionalHtml += "</body>";
                            remarkAdditionalHtml += "</html>";
                            String orgUrl = appLevel.getOrganisationDomain();
                            if (!orgUrl.contains("http"))
                                orgUrl = "https://" + orgUrl;

                            // Loading with the organisation's base URL lets relative links and
                            // images in the message resolve against that domain.
                            remarkWebView.loadDataWithBaseURL(orgUrl, remarkAdditionalHtml, "text/html", "UTF-8", null);
                            remarkCard.setVisibility(View.VISIBLE);
                            remarkLabel.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        remarkCard.setVisibility(View.GONE);
                        remarkLabel.setVisibility(View.GONE);
                    }

                    // The attempts chart is drawn only when the report had at least one attempt.
                    if (hasPreviousAttempts) {
                        drawPreviousAttemptsChart();
                    }

                    // A pass offers both solutions and the next item.
                    if (passed) {
                        viewSolutionLabel.setVisibility(View.VISIBLE);
                        nextItemLabel.setVisibility(View.VISIBLE);
                    } else {
                        // A failure in a controlled, uncompleted flow shows the passing-marks
                        // summary, offers only a re-attempt and hides the next item, so the
                        // learner cannot skip ahead.
                        if (controlledFlow && !completed) {
                            reAttemptShown = true;
                            preCourseView.setText(Html.fromHtml(failureSummaryHtml), TextView.BufferType.SPANNABLE);
                            preCourseCard.setVisibility(View.VISIBLE);
                            viewSolutionLabel.setText(appLevel.getLocalizedString(R.string.re_attempt, "re_attempt"));
                            viewSolutionLabel.setVisibility(View.VISIBLE);
                            nextItemLabel.setVisibility(View.GONE);

                        } else {
                            // Any other failure offers a re-attempt and still allows moving to the
                            // next item.
                            preCourseCard.setVisibility(View.GONE);
                            viewSolutionLabel.setText(appLevel.getLocalizedString(R.string.re_attempt, "re_attempt"));
                            viewSolutionLabel.setVisibility(View.VISIBLE);
                            nextItemLabel.setVisibility(View.VISIBLE);
                        }
                    }

                    // With solutions off and no re-attempt card, the solution button goes; if the
                    // next button is also gone, the whole bottom bar is hidden.
                    if (!showSolutions && !reAttemptShown) {
                        viewSolutionLabel.setVisibility(View.GONE);
                        if (nextItemLabel.getVisibility() == View.GONE) {
                            bottomContainer.setVisibility(View.GONE);
                        }
                    }

                    // The report content becomes visible only on this path; every other result
                    // leaves it hidden.
                    mainContainer.setVisibility(View.VISIBLE);
                    break;

                case "Auth token do not match":
                    // The task is cancelled and the user is sent to log in again.
                    cancel(true);
                    AppUtils.redirectToLogin(CourseAssessmentAnalyticsActivity.this);
                    break;

                case "HAS_SUBJECTIVE_QUESTIONS":
                    // Subjective answers have no score to show, so the bottom bar goes and the
                    // dialog explains that the attempt was submitted.
                    bottomContainer.setVisibility(View.GONE);
                    new AlertDialog.Builder(CourseAssessmentAnalyticsActivity.this)
                            .setTitle(appLevel.getLocalizedString(R.string.successfully_submitted, "successfully_submitted"))
                            .setMessage(appLevel.getLocalizedString(R.string.subjective_question_on_submit_msg, "subjective_question_on_submit_msg"))
                            .setCancelable(false)
                            .setPositiveButton(appLevel.getLocalizedString(R.string.ok, "ok"), this::onSubjectiveDialogOk)
                            .show();
                    break;

                // Network or parse failures leave the report hidden and show a short error toast.
                default:
                    Toast.makeText(CourseAssessmentAnalyticsActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
