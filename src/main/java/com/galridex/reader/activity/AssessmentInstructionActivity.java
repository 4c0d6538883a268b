/*
 * Shows an instruction page before an assessment starts, then launches the assessment when the
 * start button is tapped. onCreate reads the assessment's ids, title, type and mode flags from the
 * launching intent into fields. It builds one HTML string from a swipe-hint heading, an optional
 * list of four numbered default instructions and the caller's own instruction text, and loads it
 * into a WebView. Tapping the start button hands the stored fields, plus the bookmark and
 * completion flags, to an AssessmentLoadTask on the thread pool.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AssessmentLoadTask;

public class AssessmentInstructionActivity extends AppCompatActivity {

    private String itemId;
    private String courseId;
    private String title;
    private String courseType;
    private String index;
    private boolean isDownloaded;
    private boolean solutionMode;
    private boolean isControlledFlow;
    private AssessmentLoadTask task;
    private boolean isSample;

    private void startAssessment(boolean bookMarkSupported, boolean isCompleted, View view) {

        // Every argument except the two flags comes from fields that onCreate fills from the
        // intent, so this can only run after onCreate. THREAD_POOL_EXECUTOR lets the load run
        // alongside other AsyncTasks instead of waiting behind them on the default serial
        // executor.
        task = new AssessmentLoadTask(this, title, itemId, courseId, courseType, solutionMode, bookMarkSupported, isDownloaded, isControlledFlow, index, isSample, isCompleted);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_instruction);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.instructions));
        }

        WebView assessment_instruction = (WebView) findViewById(R.id.assessment_instruction_web_view);
        TextView startButton = (TextView) findViewById(R.id.assessment_instruction_diaog_button);
        // The label is looked up through ApplicationLevel's localized-string helper, which takes
        // both the resource id and its key name.
        startButton.setText(ApplicationLevel.getInstance().getLocalizedString(R.string.starttest, "starttest"));

        Intent intent = getIntent();
        itemId = intent.getStringExtra("ITEM_ID");
        courseId = intent.getStringExtra("COURSE_ID");
        title = intent.getStringExtra("TITLE");
        courseType = intent.getStringExtra("COURSE_TYPE");
        index = intent.getStringExtra("INDEX");

        String asmInstructions = intent.getStringExtra("ASSESSMENT_INSTRUCTION");
        isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
        solutionMode = intent.getBooleanExtra("SOLUTION_MODE", false);
        isControlledFlow = intent.getBooleanExtra("IS_CONTROLLED_FLOW", false);
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        // These flags stay local and are captured by the click lambda below, unlike the values
        // kept in fields.
        boolean isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
        // Defaults to true, so the numbered default list appears unless the caller passes false.
        boolean isShowDefaultInstructions = intent.getBooleanExtra("SHOW_DEFAULT_INSTRUCTIONS", true);
        boolean isBookmarkSupported = intent.getBooleanExtra("BOOKMARK_SUPPORT", false);

        String instructions = "";
        if (isShowDefaultInstructions) {
             instructions  = "<br/><div>" +"<b>1.</b>" +  getString(R.string.quiz_instructions1) + " " +
                                                "<br/><br/><b>2.</b>" + getString(R.string.quiz_instructions2) +
                                                 "<br/><br/><b>3.</b>" + getString(R.string.quiz_instructions3) +
                                                 "<br/><br/><b>4.</b>" + getString(R.string.quiz_instructions4) + "</div>";
        }

        String heading = "<div><center>" +
                "<img src=\"file:///android_asset/swipe.gif\">" +
                "</br><b>" + getString(R.string.quiz_instructions_next_question) + "</b>" +
                "</center></div>" ;
        // The order is fixed: heading, then the default list (empty when turned off), then the
        // caller's text. If the ASSESSMENT_INSTRUCTION extra is absent, Java string concatenation
        // appends the text "null".
        asmInstructions = heading + instructions + asmInstructions;
        WebSettings webSettings = assessment_instruction.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        // The mixed-content setting only exists from API 21; older devices keep the platform
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setLoadsImagesAutomatically(true);
        assessment_instruction.setLongClickable(false);
        assessment_instruction.loadDataWithBaseURL("https://api.example/readerapi/", asmInstructions, "text/html", "UTF-8", null);

        startButton.setOnClickListener(view -> startAssessment(isBookmarkSupported, isCompleted, view));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true enables the options menu but inflates no items, so the toolbar's home
        // button is the only action handled.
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

}
