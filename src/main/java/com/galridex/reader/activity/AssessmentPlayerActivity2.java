/*
 * Runs one assessment attempt on a single screen. It reads the questions and settings from the
 * shared AssessmentSession and shows them one per page in a pager. The navigation buttons,
 * objective spinner, language toggle, countdown and skip tallies are kept in step with the current
 * page. While the attempt is active, answers are saved to the server every 30 seconds and, for
 * course assessments, time spent is reported each minute; both timers start in onResume and stop
 * in onPause. Submission always passes through the result dialog, which either posts the answers
 * and a submit request through SubmitTask or, for courses whose type passes AppUtils.isSdCardPath,
 * scores the attempt on the device in showCourseReport. Background tasks also handle answer files,
 * bookmarks and error reports, and getAssetResponse serves course files to the question views.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import app.reader.adapters.AssessmentListAdapter;
import app.reader.adapters.AssessmentPagerAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.UnScrollableViewPager;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.fragments.AssessmentInstructionsDialogFragment;
import com.galridex.reader.fragments.AssessmentLeftFragment2;
import com.galridex.reader.fragments.ReportAbuseSheet;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.AssessmentLoadTask;
import com.galridex.reader.utility.AssessmentSession;
import com.galridex.reader.utility.CourseDecryptManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentPlayerActivity2 extends AppCompatActivity implements AssessmentPagerAdapter.AssessmentCallback, ReportAbuseSheet.ReportListener {

    /**
     * Static, so the running countdown can be reached from outside this instance. It is rebuilt
     * from remainingMillis after a failed final submit, and it is cancelled and cleared in
     * onDestroy.
     */
    public static CountDownTimer countDownTimer;

    /**
     * Static tallies shown in the result dialog. onCreate sets answeredCount and skippedCount to
     * zero and unattemptedCount to the session's question count. Leaving a not_visited page then
     * moves one question from unattempted to skipped.
     */
    public static int answeredCount;
    public static int skippedCount;
    public static int unattemptedCount;

    private ApplicationLevel appLevel;
    private AppSettingsStore settings;
    private DrawerLayout drawerLayout;
    private ImageView reviseIcon;
    private ImageView languageIcon;
    private TextView timerView;
    private Button submitMainButton;
    private Button nextButton;
    private Button prevButton;
	/**
	 * A TextView used as a button whose label is also its state. While it reads checkAnswerLabel,
	 * a click reveals the solution; any other label (the submit text) opens the result dialog
	 * instead.
	 */
	private TextView checkButton;
    private AssessmentPagerAdapter pagerAdapter;
    private UnScrollableViewPager questionPager;
	private LinearLayout bottomContainer;
    private boolean reviewMode;
    /**
     * When set, the pager cannot be swiped, the drawer and objective spinner container are hidden
     * or locked, and buttons follow updateInstantNavButtons; isViewOnly also reports true.
     */
    private boolean allowSkip;
	/**
	 * Taken from the session's hints flag. In this mode Next loads further content through
	 * AssessmentLoadTask instead of paging, the autosave and time timers never start, and back
	 * leaves the screen without a prompt.
	 */
	private boolean instantSolutionMode;
    private String assessmentType = "";
    /**
     * Passed to AssessmentLoadTask. When it is empty, revealing a solution hides the whole bottom
     * bar instead of offering Next.
     */
    private String note = "";
    private boolean instantReport = false;
    /**
     * One-based number of the page the pager last settled on. onPageSelected compares it with
     * position + 1 to tell a forward step, a backward step and a goToQuestion jump apart.
     */
    private int furthestPage = 1;
    /**
     * After each page change, holds the zero-based index of the page just left; that page is the
     * one checked for not_visited and marked skipped.
     */
    private int lastPage = 1;
    private ProgressDialog progressDialog;
    /**
     * Localized label that onCheckClicked compares with the check button's text, so it is set
     * before any code changes that text.
     */
    public String checkAnswerLabel;
    /**
     * The shown code only ever increments it. Autosave errors are toasted only while it equals 1,
     * so the user sees the first failed save and later ones stay silent.
     */
    private int submitFailures = 0;
    /**
     * Set while the cancel-test dialog is up and cleared by either of its buttons; while set,
     * onBackPressed falls through to the default back action.
     */
    private boolean exitDialogShown = false;
    private AssessmentSession quizSession;
    /**
     * "def" selects the default language, and any other value is a key from extras. The pager
     * reads it through getLanguage, and it survives recreation under LANGUAGE_KEY.
     */
    private String languageCode = "def";
    private boolean multiLanguage = false;
    private ArrayList<String> objectiveNames;
    private String selectedObjective;
    /**
     * Updated both by toggleDrawer and by the drawer listener, so toggleDrawer knows which way to
     * move even after the user swipes the drawer.
     */
    private boolean drawerOpen = false;
    private ErrorReportTask errorReportTask;
    private ReportAbuseSheet reportSheet;
    /**
     * Language keys mapped to display names; more than one entry turns on multiLanguage and the
     * language icon.
     */
    public HashMap<String, String> extras;
    public String assessmentTitle;
    private boolean hasObjectives = false;
    /**
     * Non-null only between startSaveTimer and stopSaveTimer. SubmitTask tests it for null to
     * decide whether autosave must be restarted after a failed submit.
     */
    Timer saveTimer;
    TimerTask saveTask;
    /**
     * True between onResume and onPause outside review mode; the autosave task skips its save
     * while it is false.
     */
    private boolean isResumed = false;
    private boolean courseMode = false;
    private boolean controlledFlow = false;
    private boolean courseDownloaded = false;
    private String courseId = "";
    private String assessmentId = "";
    private String courseType;
    /**
     * Set after a language switch so that the drawer list is rebuilt on its next opening, even in
     * review mode.
     */
    private boolean refreshNeeded = false;
    /**
     * Question whose answer file is being picked, uploaded or removed. onFileUploaded and
     * removeAnswerFile set it before the tasks read it, so only one file operation is tracked at a
     * time.
     */
    private String uploadQuestionId;
    private FileUploadTask uploadTask;
    /**
     * Assessment duration from the session. Zero or less means untimed: the timer view is hidden
     * and Continue always closes the result dialog.
     */
    long timeLimitMillis = 0;
    /**
     * Updated on every tick so that a failed final submit can restart the countdown from where it
     * stopped.
     */
    long remainingMillis = 0;
    /**
     * SubmitTask reports totalTime as the milliseconds since savedTimestamp plus this value.
     */
    long savedDuration = 0;
    long savedTimestamp = 0;
	private FrameLayout overlayContainer;
	private TextView questionDisabledText;
    /**
     * Page count from the adapter, read once in onCreate. Every first-page and last-page test
     * compares a position with questionCount - 1.
     */
    private int questionCount = 0;
    TimerTask timeTask;
    Timer timeTimer;
    private String courseIndex = "";
    private Spinner objectiveSpinner;

    /**
     * Reused for every time update. sendTimeUpdate is synchronized, so only one caller at a time
     * writes this shared map.
     */
    Map<String, String> timeParams = new HashMap<>();
    /**
     * Grows only when sendTimeUpdate sends or stores a delta. It drives the minimum-duration check
     * in the result dialog and TIME_TAKEN_IN_SECS in the local report.
     */
    private int timeSpentSeconds = 0;
    /**
     * Start of the current partial minute. It is reset when the minute timer starts and at each
     * tick, so recordTimeSpent reports only the seconds since then.
     */
    long lastTickMillis = System.currentTimeMillis();

    /**
     * Handles the logic when the submit button is clicked.
     *
     * @param ignoredView the view that triggered the event
     */
    private void onSubmitButtonClicked(View ignoredView) {
        // Opens the same confirmation dialog as the timer view and the final check button;
        // submission itself only starts from that dialog's Submit button.
        AssessmentPlayerActivity2.this.showResultDialog();
    }

    /**
     * Handles the logic when the next button is clicked.
     *
     * @param view the view that triggered the event
     */
    private void onNextClicked(View view) {
        // In instant-solution mode, Next fetches further content with AssessmentLoadTask, passing
        // note, instead of turning the page. Otherwise it advances one page, and onPageSelected
        // does the bookkeeping.
        if (instantSolutionMode) {
            new AssessmentLoadTask(AssessmentPlayerActivity2.this, note).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            int position = questionPager.getCurrentItem();
            questionPager.setCurrentItem(position + 1);
        }
    }

    /**
     * Handles the logic when the check button is clicked.
     *
     * @param view the view that triggered the event
     */
    private void onCheckClicked(View view) {
        if (instantSolutionMode) {
            // Asks the pager to reveal the current solution. The flag read next tells whether the
            // reveal took effect before the buttons change.
            pagerAdapter.showInstantSolution(questionPager.getCurrentItem());
            if (quizSession.getQuestion(questionPager.getCurrentItem()).isShowInstantSolution()) {
                checkButton.setVisibility(View.GONE);
                // With no note there is nothing further to load, so the whole bottom bar goes
                // away; otherwise Next appears so the user can load more.
                if (note.isEmpty()) {
                    bottomContainer.setVisibility(View.GONE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // The label is the state. It reads checkAnswerLabel until updateInstantNavButtons
            // switches it to the submit label on a revealed last question; after that, the click
            // opens the result dialog.
            if (checkButton.getText().toString().equalsIgnoreCase(checkAnswerLabel)) {
                pagerAdapter.showInstantSolution(questionPager.getCurrentItem());
                // Re-runs the button layout for this page so that, for example, a revealed middle
                // question swaps Check for Next.
                updateInstantNavButtons(questionPager.getCurrentItem());
            } else {
                showResultDialog();
            }
        }
    }

    /**
     * Handles the logic when the previous button is clicked.
     *
     * @param view the view that triggered the event
     */
    private void onPrevClicked(View view) {
        int position = questionPager.getCurrentItem();
        // Going back one page triggers onPageSelected, which may mark the page just left as
        // skipped.
        questionPager.setCurrentItem(position - 1);
    }

    /**
     * Handles the logic when the language toggle icon is clicked.
     *
     * @param handledLanguages display names of the available languages
     * @param extras           keys of the available languages, in the same order
     * @param view             the view that triggered the event
     */
    private void onLanguageClicked(List handledLanguages, List extras, View view) {
        // Toggles only when there is more than one language and multiLanguage is set; both come
        // from extras, so they agree unless the list and the map differ.
        if (handledLanguages.size() > 1 && multiLanguage) {
            // Cycles between the default "def" and the key at index 1 of extraList, which follows
            // extras' iteration order; further languages cannot be reached through this toggle.
            if (languageCode.equalsIgnoreCase("def")) {
                languageCode = (String) extras.get(1);
                languageIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_translate_hi));
            } else {
                languageCode = "def";
                languageIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_translate));
            }
            // The pager is refreshed at once, while refreshNeeded makes the drawer list rebuild in
            // the new language the next time it opens.
            refreshNeeded = true;
            pagerAdapter.refresh();
        } else {
            Toast.makeText(this, appLevel.getLocalizedString(R.string.test_single_language_message, "test_single_language_message"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the logic when the timer view is clicked.
     *
     * @param view the view that triggered the event
     */
    private void onTimerClicked(View view) {
        showResultDialog();
    }

    /**
     * Handles the logic when the revise icon is clicked.
     *
     * @param view the view that triggered the event
     */
    private void onReviseIconClicked(View view) {
        toggleDrawer();
    }

    /**
     * Handles the logic when the "Continue" button is clicked from the result dialog.
     *
     * @param dialog the result dialog instance
     * @param view   the view that triggered the event
     */
    private void onContinueClicked(Dialog dialog, View view) {
        // Once a timed test shows 00:00:00, Continue no longer closes the dialog. Because the
        // dialog is not cancelable, Submit is the only way forward. Untimed tests (limit zero or
        // less) always close.
        boolean shouldDismiss = !timerView.getText().toString().equals("00:00:00") || timeLimitMillis <= 0;
        if (shouldDismiss) {
            dialog.dismiss();
        }
    }

    /**
     * Handles the logic for submitting the test when the submit button is clicked.
     *
     * @param dialog the result dialog instance
     * @param view   the view that triggered the event
     */
    private void onSubmitTestClicked(Dialog dialog, View view) {
        dialog.dismiss();
        // Courses whose type passes AppUtils.isSdCardPath are scored on the device with no server
        // call. Every other attempt posts its answers and submits through SubmitTask(true).
        if (courseMode && AppUtils.isSdCardPath(courseType)) {
            showCourseReport();
        } else {
            new SubmitTask(true).execute();
        }
    }

    /**
     * Callback triggered when the result dialog is dismissed.
     * Updates the timer view icon to a "pause" icon.
     *
     * @param dialogInterface the dialog instance
     */
    private void onResultDialogDismissed(DialogInterface dialogInterface) {
        // Puts back the pause icon that showResultDialog swapped for the play icon while the
        // dialog was open.
        timerView.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_pause), null, null, null);
    }

    private void setupDrawerListener() {
        reviseIcon.setOnClickListener(view -> {
            onReviseIconClicked(view);
        });
        // Keeps drawerOpen correct when the drawer is opened or closed by swipe rather than
        // through toggleDrawer.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                drawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerOpen = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }
        });
    }

    private void showReportSheet() {
        // A new sheet for each request; the text the user enters comes back through onReport.
        reportSheet = new ReportAbuseSheet();
        reportSheet.setReportListener(this);
        reportSheet.show(getSupportFragmentManager(), reportSheet.getTag());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_player2);
        appLevel = ApplicationLevel.getInstance();
        settings = AppSettingsStore.getInstance(this);
		
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays. Here it is
        // applied only when appLevel.isMobileDataAllowed() returns true.
        if (appLevel.isMobileDataAllowed())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);

        // Window.setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.dark_grey));
        }

        // Replaces this thread's StrictMode policy with one that permits every operation, so no
        // StrictMode violations are flagged on it afterwards.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        reviseIcon = (ImageView) findViewById(R.id.assessment_revise_icon);
        this.languageIcon = (ImageView) findViewById(R.id.change_language_icon);
        ImageView reportBtn = (ImageView) findViewById(R.id.report_question_icon);
        this.timerView = (TextView) findViewById(R.id.assessment_timer);
        this.submitMainButton = (Button) findViewById(R.id.submit_button_main);
        this.nextButton = (Button) findViewById(R.id.next_button);
        this.prevButton = (Button) findViewById(R.id.prev_button);
        this.checkButton = (TextView) findViewById(R.id.check_button);
        this.questionPager = (UnScrollableViewPager) findViewById(R.id.questionViewPager);
		this.bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
        this.objectiveSpinner = findViewById(R.id.objective_spinner);
		this.overlayContainer = findViewById(R.id.overlay_container);
        this.questionDisabledText = findViewById(R.id.question_disabled_text);
        // Kept in a field because onCheckClicked and updateInstantNavButtons compare and restore
        // the button text against it.
        checkAnswerLabel = appLevel.getLocalizedString(R.string.check_answer, "check_answer");
        this.checkButton.setText(checkAnswerLabel);
        this.submitMainButton.setText(appLevel.getLocalizedString(R.string.submit, "submit"));
        this.nextButton.setText(appLevel.getLocalizedString(R.string.next, "next"));
        this.prevButton.setText(appLevel.getLocalizedString(R.string.previous, "previous"));

        quizSession = AssessmentSession.getInstance();

        // Restores the language chosen before recreation; a fresh start uses the default.
        if (savedInstanceState != null) {
            languageCode = savedInstanceState.getString("LANGUAGE_KEY");
        } else {
            languageCode = "def";
        }

        // Page tracking starts on the first page: furthestPage 1 is page index 0, and no page has
        // been left yet.
        furthestPage = 1;
        lastPage = 1;
        answeredCount = 0;
        skippedCount =0;
        unattemptedCount = quizSession.getQuestionCount();

        // An empty session ends setup here. No adapter, listener or timer below is created.
        if (unattemptedCount == 0) {
            Toast.makeText(this, appLevel.getLocalizedString(R.string.no_question_in_assessment_msg, "no_question_in_assessment_msg"), Toast.LENGTH_SHORT).show();
            return;
        }

        this.assessmentType = quizSession.getAssessmentType();
        this.instantReport = quizSession.isInstantReport();

        this.reviewMode = quizSession.isReviewMode();
        this.courseMode = quizSession.isCourseAssessment();
        this.courseDownloaded = quizSession.isCourseDownloaded();
        this.controlledFlow = quizSession.isControlledFlow();
        this.courseId = quizSession.getBookId();
        this.courseIndex = quizSession.getCourseIndex();
        assessmentTitle = quizSession.getName();
        this.assessmentId = quizSession.getAssessmentId();
        this.timeLimitMillis = quizSession.getDuration();
        // With savedTimestamp, this gives the running total that SubmitTask sends as totalTime.
        this.savedDuration = quizSession.getStartTime();
        this.savedTimestamp = quizSession.getTimestamp();
        this.courseType = quizSession.getCourseType();
        extras = quizSession.getExtras();
        allowSkip = quizSession.isAllowSkip();
		instantSolutionMode = quizSession.isShowHints();
        note = quizSession.getNote();
        this.hasObjectives = quizSession.hasObjectives();
        if (extras.size() > 1)
            multiLanguage = true;
        else
            multiLanguage = false;

        // The adapter calls back into this activity for file uploads and removals, bookmarks,
        // course assets, language and mode queries.
        pagerAdapter = new AssessmentPagerAdapter(getSupportFragmentManager(), this, this);
        questionPager.setAdapter(pagerAdapter);

        // Read after the adapter is attached, because every first-page and last-page test depends
        // on it.
        questionCount = pagerAdapter.getCount();
		
		// Three layouts follow. Instant-solution mode has no timer, a locked drawer and one Check
		// or Next button. Review mode allows free paging and has no submit. A normal attempt
		// splits further on allowSkip.
		if (instantSolutionMode) {
            // With several languages only the language icon stays in the top bar; with one
            // language the whole top bar is hidden.
            if (multiLanguage) {
                languageIcon.setVisibility(View.VISIBLE);
                submitMainButton.setVisibility(View.INVISIBLE);
                reviseIcon.setVisibility(View.GONE);
                timerView.setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.top_container).setVisibility(View.GONE);
            }
			findViewById(us.zoom.videomeetings.R.id.divider).setVisibility(View.GONE);
			findViewById(R.id.spinner_container).setVisibility(View.GONE);
			prevButton.setVisibility(View.INVISIBLE);
			nextButton.setText(appLevel.getLocalizedString(R.string.next_bookmark, "next_bookmark"));
            // The first question sets the opening button. A subjective question has nothing to
            // check, so Next shows at once, and the question is given the subjective remark and
            // the blue list color.
            QuestionEntity q = quizSession.getQuestion(0);
            if (q.getQuestionType().equals("subjective")) {
                nextButton.setVisibility(View.VISIBLE);
                checkButton.setVisibility(View.GONE);
                q.setSolutionRemark(appLevel.getLocalizedString(R.string.subjective_question_remark, "subjective_question_remark"));
                q.setReviseListColor(getResources().getColor(R.color.galridex_blue));
            } else {
			nextButton.setVisibility(View.GONE);         
	        checkButton.setVisibility(View.VISIBLE);
            }
			bottomContainer.setVisibility(View.VISIBLE);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		} else if (reviewMode) {
            reviseIcon.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
            submitMainButton.setVisibility(View.INVISIBLE);
            questionPager.setPagingEnabled(true);
            // On page 0 this hides Prev and shows Next, unless there is only one question, in
            // which case the whole bar hides.
            updateNavButtons(0);
        } else {
			bottomContainer.setVisibility(View.VISIBLE);

            // With one question the first page is also the last, so Submit must show from the
            // start. Otherwise updateSubmitVisibility reveals it when the last page is reached.
            if (questionCount == 1) {
                // Show submit button
                submitMainButton.setVisibility(View.VISIBLE);
            } else {
                // Hide submit button
                submitMainButton.setVisibility(View.INVISIBLE);
            }

            // Moving is possible only through the buttons: swiping is off, the spinner container
            // is gone and the drawer is locked closed.
            if (allowSkip) {
                reviseIcon.setVisibility(View.INVISIBLE);
                questionPager.setPagingEnabled(false);
                findViewById(R.id.spinner_container).setVisibility(View.GONE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                updateInstantNavButtons(0);
            } else {
                reviseIcon.setVisibility(View.VISIBLE);
                questionPager.setPagingEnabled(true);
                updateNavButtons(0);
            }
		}

        // Objective names of the assessment, shown in the spinner
        objectiveNames = quizSession.getObjectiveNames();
        // Starting selectedObjective at the first name means the spinner's initial selection of
        // index 0 does not trigger a jump. An empty list throws here.
        selectedObjective = objectiveNames.get(0);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, objectiveNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        objectiveSpinner.setAdapter(adapter);
        objectiveSpinner.setSelection(0);

        // Handle spinner value change
        objectiveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Jumps only when the chosen name differs from selectedObjective. selectObjective
            // updates that field before moving the spinner, so spinner changes made by page
            // changes are ignored here and cause no second jump.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedValue = objectiveNames.get(position);
                // Jump to the first question of a newly selected objective
                if (!selectedValue.equalsIgnoreCase(selectedObjective)) {
                    selectedObjective = selectedValue;
                    // goToQuestion sets the page counters before it moves the pager, so
                    // onPageSelected sees the jump case.
                    int qIndex = quizSession.indexOfObjective(selectedObjective);
                    goToQuestion(qIndex);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (!quizSession.isObjectiveSpinnerEnabled()) {
            objectiveSpinner.setVisibility(View.INVISIBLE);
        }

        // Both lists are filled in the same loop, so index i refers to the same language in each;
        // "def" is shown as "Default".
        List languages = new ArrayList();
        List extraList = new ArrayList();

        for (Map.Entry<String, String> entry : extras.entrySet()) {
            String lang = entry.getKey();
            extraList.add(lang);
            String val = entry.getValue();
            if (lang.equals("def"))
                val = "Default";
            languages.add(val);
        }

        if (multiLanguage) {
            languageIcon.setVisibility(View.VISIBLE);
            // On pages whose question is in one language only, the icon is dimmed and disabled;
            // onPageSelected repeats this check for every page.
            if (quizSession.getQuestion(0).isMultiLangual()) {
                languageIcon.setEnabled(true);
                languageIcon.setAlpha(1f);
            } else {
                languageIcon.setEnabled(false);
                languageIcon.setAlpha(0.5f);
            }
        } else languageIcon.setVisibility(View.GONE);

        reportBtn.setOnClickListener(v -> onReportClicked(v));

        submitMainButton.setOnClickListener(this::onSubmitButtonClicked);

        nextButton.setOnClickListener(this::onNextClicked);

        checkButton.setOnClickListener(this::onCheckClicked);

        prevButton.setOnClickListener(this::onPrevClicked);

        languageIcon.setOnClickListener(view -> onLanguageClicked(languages, extraList, view));

        timerView.setOnClickListener(this::onTimerClicked);

        setupDrawerListener();

        questionPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            // Runs on every settled page change, including ones caused by buttons, the spinner and
            // goToQuestion. It keeps the widgets and the skip tallies in step with the new
            // position.
            @Override
            public void onPageSelected(int position) {

                    // Keeps the spinner on the current question's objective; selectObjective
                    // returns early when the objective is unchanged.
                    String objective = quizSession.getQuestionObjective(position);

                    selectObjective(objective);

                // Outside review mode it updates buttons, Submit, the language icon, the active
                // question and the skip tallies. In review mode only the buttons and page counters
                // change.
                if (!reviewMode) {
                    if (allowSkip)
						updateInstantNavButtons(position);
                    else {
                        updateNavButtons(position);
                        updateSubmitVisibility(position);
                    }

                    if (multiLanguage) {
                        if (quizSession.getQuestion(position).isMultiLangual()) {
                            languageIcon.setEnabled(true);
                            languageIcon.setAlpha(1f);
                        } else {
                            languageIcon.setEnabled(false);
                            languageIcon.setAlpha(0.5f);
                        }
                    }

                    if (hasObjectives) {
                        pagerAdapter.toggleQuestionActive(position);
                    }

                    // Jump case: goToQuestion already set furthestPage to position + 1 and
                    // lastPage to the old one-based page, so subtracting one gives the index of
                    // the page left. Example: on index 2 (furthestPage 3), jumping to index 5
                    // turns lastPage 3 into 2, and question 2 is checked.
                    if (furthestPage == position + 1) {
                        lastPage -= 1;
                        // A page left while still not_visited counts as skipped. The skipped tally
                        // rises, unattempted falls, and the status change keeps that page from
                        // being counted twice.
                        if (AssessmentLeftFragment2.reviseQuestions
									.get(lastPage).getQuestionStatus().equals("not_visited")) {
								skippedCount += 1;
								unattemptedCount -= 1;
								AssessmentLeftFragment2.reviseQuestions
										.get(lastPage).setQuestionStatus("skipped");
							}
						
                    } else if (furthestPage < position + 1) {
                        // Forward step: the page left is furthestPage - 1 in zero-based terms.
                        // Example: from index 0 (furthestPage 1) to index 1, lastPage becomes 0
                        // and furthestPage becomes 2.
                        lastPage = furthestPage;
                        lastPage -= 1;
						if (AssessmentLeftFragment2.reviseQuestions
									.get(lastPage).getQuestionStatus().equals("not_visited")) {
								skippedCount += 1;
								unattemptedCount -= 1;
								AssessmentLeftFragment2.reviseQuestions
										.get(lastPage).setQuestionStatus("skipped");
							}
                        furthestPage += 1;
                    } else {
                        // Backward step: the page left is again furthestPage - 1. Example: from
                        // index 3 (furthestPage 4) to index 2, question 3 is checked and
                        // furthestPage drops to 3.
                        lastPage = furthestPage;
                        lastPage -= 1;
						if (AssessmentLeftFragment2.reviseQuestions
									.get(lastPage).getQuestionStatus().equals("not_visited")) {
								skippedCount += 1;
								unattemptedCount -= 1;
								AssessmentLeftFragment2.reviseQuestions
										.get(lastPage).setQuestionStatus("skipped");
							}
                        furthestPage -= 1;
                    }
                } else {
                    // Review mode keeps the same counters moving but never changes a question's
                    // status or the tallies.
                    updateNavButtons(position);
                    if (furthestPage == position + 1) {
                        lastPage -= 1;
                    } else if (furthestPage < position + 1) {
                        lastPage = furthestPage;
                        lastPage -= 1;
                        furthestPage += 1;
                    } else {
                        lastPage = furthestPage;
                        lastPage -= 1;
                        furthestPage -= 1;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        if (reviewMode) {
            timerView.setVisibility(View.INVISIBLE);
            submitMainButton.setVisibility(View.GONE);
        } else {
            // A timed attempt builds its countdown here but starts it only when instructions are
            // disabled. Otherwise the instructions dialog is shown first, and the countdown is not
            // started in this method.
            if (timeLimitMillis > 0) {
                timerView.setVisibility(View.VISIBLE);
                countDownTimer = new AssessmentCountDownTimer(timeLimitMillis, 1000);
                if (settings.isInstructionDisabled())
                    countDownTimer.start();
            } else timerView.setVisibility(View.INVISIBLE);

            if (!settings.isInstructionDisabled()) {
                AssessmentInstructionsDialogFragment newFragment = new AssessmentInstructionsDialogFragment();
                Bundle args = new Bundle();
                args.putString("ASSESSMENT_INSTRUCTION", quizSession.getInstructions());
                if (courseMode)
                    args.putString("COURSE_TYPE", courseType);
                // Tells the instructions dialog whether a countdown applies to this attempt.
                boolean showTimer = timeLimitMillis > 0;
                args.putBoolean("is_timer", showTimer);
                newFragment.setArguments(args);
                newFragment.show(getSupportFragmentManager(), "");
            }

        }
    }

    /**
     * Opens or closes the start drawer. On opening, the list is refreshed every time outside
     * review mode; in review mode it is refreshed only after a language change.
     */
    public void toggleDrawer() {
        if (!drawerOpen) {
            drawerOpen = true;
            drawerLayout.openDrawer(GravityCompat.START);
            if (!reviewMode || refreshNeeded) {
                refreshNeeded = false;
                AssessmentLeftFragment2.refreshList();
            }
        } else {
            drawerOpen = false;
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * No autosave in instant-solution or preview mode. Otherwise the first save comes 30 seconds
     * after the start and then every 30 seconds. A new Timer and TimerTask are made each time,
     * because a cancelled Timer or used TimerTask cannot be scheduled again.
     */
    public void startSaveTimer() {
        if (instantSolutionMode || quizSession.isPreviewMode())
            return;
        saveTimer = new Timer();
        createSaveTask();
        saveTimer.schedule(saveTask, 30 * 1000, 30 * 1000);
    }

    /**
     * Uses the same guard as startSaveTimer so the two always pair. Clearing the field is what
     * tells SubmitTask that autosave must be restarted.
     */
    public void stopSaveTimer() {
        if (instantSolutionMode || quizSession.isPreviewMode())
            return;
        if (saveTimer != null) {
            saveTimer.cancel();
            saveTimer = null;
        }
    }

    /**
     * Layout for free paging: Prev is hidden on the first page, Next on the last, and both show in
     * between. The check button is hidden in review mode or when skipping is not allowed.
     */
    public void updateNavButtons(int position) {
		if (reviewMode || !allowSkip) {
			checkButton.setVisibility(View.GONE);
		}
        // A single question needs no navigation, so the whole bottom bar is hidden.
        if (position == 0 && position == questionCount - 1) {
            bottomContainer.setVisibility(View.GONE);
        } else if (position == 0) {
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        } else if (position == questionCount - 1) {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In review mode Submit is always hidden. Otherwise Submit is shown on reaching the last page;
     * this method never hides it for earlier pages.
     */
    public void updateSubmitVisibility(int position) {
        if (reviewMode) {
            submitMainButton.setVisibility(View.INVISIBLE);
            return;
        }

        if (position == questionCount - 1) {
            // Show submit button
            submitMainButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the spinner to the named objective, matching names without regard to case; a name not
     * in the list leaves the spinner where it is.
     */
    public void selectObjective(String objective) {
        if (objective.equalsIgnoreCase(selectedObjective))
            return;
        int index = -1;
        for (byte i = 0; i < objectiveNames.size(); i++) {
            if (objectiveNames.get(i).equalsIgnoreCase(objective)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            // Set before setSelection so that onItemSelected sees no change and does not jump back
            // to the objective's first question.
            selectedObjective = objective;
            objectiveSpinner.setSelection(index);
        }
    }

    /**
     * Updates the visibility and text of navigation buttons (previous, next, check)
     * based on the given position in an instant solution assessment.
     *
     * @param position the current question position in the pager (0-indexed)
     */
    public void updateInstantNavButtons(int position) {
        // Determine if the current question is the first or last question
        boolean isFirst = position == 0;
        boolean isLast = position == questionCount - 1;
        // The question's revealed flag picks the button: Check before the solution is shown, Next
        // after it.
        boolean showInstantSolition = quizSession.getQuestion(position).isShowInstantSolution();

        // With one question, only the check button is used; it switches between Check and Submit.
        if (isFirst && isLast) {
            // Handle case when there is only one question
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.GONE);
            checkButton.setVisibility(View.VISIBLE);

            if (showInstantSolition) {
                // Once the only or last question is revealed, the same button reads Submit.
                // onCheckClicked then sees a label other than checkAnswerLabel and opens the
                // result dialog.
                checkButton.setText(appLevel.getLocalizedString(R.string.submit, "submit"));
            } else {
                checkButton.setText(checkAnswerLabel);
            }
            return;
        }

        // ---------- For First Question ----------
        if (isFirst) {
            prevButton.setVisibility(View.INVISIBLE); // Hide "Prev" at start

            if (showInstantSolition) {
                nextButton.setVisibility(View.VISIBLE);
                checkButton.setVisibility(View.GONE);
            } else {
                nextButton.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
            }
        }
        // ---------- For Last Question ----------
        else if (isLast) {
            prevButton.setVisibility(View.VISIBLE); // Enable "Prev"
            nextButton.setVisibility(View.GONE);    // No "Next" on last question
            checkButton.setVisibility(View.VISIBLE);

            if (showInstantSolition) {
                checkButton.setText(appLevel.getLocalizedString(R.string.submit, "submit"));
                // The main Submit button follows the same rule on the last page, showing only
                // after the reveal.
                submitMainButton.setVisibility(View.VISIBLE);
            } else {
                checkButton.setText(checkAnswerLabel);
                submitMainButton.setVisibility(View.INVISIBLE);
            }

        }
        // ---------- For Middle Questions ----------
        else {
            prevButton.setVisibility(View.VISIBLE); // Allow navigation back

            if (showInstantSolition) {
                nextButton.setVisibility(View.VISIBLE);
                checkButton.setVisibility(View.GONE);
            } else {
                nextButton.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each run starts a new thread that saves through SubmitTask(false), the non-final path.
     * isResumed is checked when the timer fires, so a paused screen skips that save.
     */
    public void createSaveTask() {
        saveTask = new TimerTask() {
            private void autoSave() {
                if (isResumed)
                    new SubmitTask(false).execute();
            }
            @Override
            public void run() {
                new Thread(() -> autoSave()).start();
            }
        };
    }

    /**
     * Compares every element with equals, so only string elements can match. A read error on one
     * element is logged and the scan goes on; the loop does not stop at the first match.
     */
    public boolean containsValue(JSONArray givenArray, String value) {
        boolean containsValue = false;
        for (int i = 0; i < givenArray.length(); i++) {
            try {
                if (givenArray.get(i).equals(value))
                    containsValue = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return containsValue;
    }

    /**
     * Both arrays are turned into strings, and every correct value is removed from the selection;
     * the leftovers come back as a new array. Example: selected ["a","c"] and correct ["a","b"]
     * give ["c"]. A null correct array removes nothing, and on a JSON error the input array is
     * returned unchanged.
     */
    public JSONArray subtractAnswers(JSONArray selectedOptionArray, JSONArray correctAnswerArray) {
        try {
            ArrayList<String> selected = new ArrayList<>();
            for (int i = 0; i < selectedOptionArray.length(); i++)
                selected.add(selectedOptionArray.get(i).toString());
            ArrayList<String> correct = new ArrayList<>();
            if (correctAnswerArray != null) {
                for (int i = 0; i < correctAnswerArray.length(); i++)
                    correct.add(correctAnswerArray.get(i).toString());
            }
            selected.removeAll(correct);
            selectedOptionArray = new JSONArray(selected);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return selectedOptionArray;
    }

    /**
     * Preview attempts cannot submit, so they get a toast instead of the dialog. Otherwise a
     * non-cancelable dialog shows the tallies, with Continue and Submit.
     */
    public void showResultDialog() {
        if (quizSession.isPreviewMode()) {
            Toast.makeText(AssessmentPlayerActivity2.this, getString(R.string.preview_mode_action_alert), Toast.LENGTH_SHORT).show();
            return;
        }
        // The play icon stays while the dialog is up; the dismiss listener restores the pause
        // icon.
        timerView.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_play), null, null, null);
		Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.assessment_result_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        TextView answeredTextCount = (TextView) dialog.findViewById(R.id.answered_text_count);
        TextView skippedTextCount = (TextView) dialog.findViewById(R.id.skipped_text_count);
        TextView unattemptedTextCount = (TextView) dialog.findViewById(R.id.unattempted_text_count);

        TextView notVisitedLabel = (TextView) dialog.findViewById(R.id.not_visited_label);
        TextView answeredLabel = (TextView) dialog.findViewById(R.id.answered_label);
        TextView skippedLabel = (TextView) dialog.findViewById(R.id.skipped_label);
        TextView timeLeftTV = (TextView) dialog.findViewById(R.id.time_left_textview);
        Button continueBtn = (Button) dialog.findViewById(R.id.continue_test);
        Button submitBtn = (Button) dialog.findViewById(R.id.submit_test);
        TextView submitMsgTv = (TextView) dialog.findViewById(R.id.submit_msg);
        submitMsgTv.setText(appLevel.getLocalizedString(R.string.assessment_result_alert, "assessment_result_alert"));
        submitBtn.setText(appLevel.getLocalizedString(R.string.submit, "submit"));
        notVisitedLabel.setText(appLevel.getLocalizedString(R.string.notvisited, "notvisited"));
      	answeredLabel.setText(appLevel.getLocalizedString(R.string.answered, "answered"));
      	skippedLabel.setText(appLevel.getLocalizedString(R.string.skipped, "skipped"));

        // With skipping allowed the not-visited row is hidden.
        if (allowSkip)
            dialog.findViewById(R.id.not_visited_container).setVisibility(View.GONE);

        // Course attempts show the time left when a visible timer runs, and they enforce a minimum
        // duration before Submit is offered.
        if (courseMode) {
            if (timeLimitMillis > 0 && timerView.getVisibility() == View.VISIBLE) {
                timeLeftTV.setVisibility(View.VISIBLE);
                timeLeftTV.setText(appLevel.getFormattedLocalizedString(R.string.test_time_left_label, "test_time_left_label", timerView.getText().toString()));
            } else timeLeftTV.setVisibility(View.GONE);

            int minDuration = quizSession.getMinimumDuration();

            // The minimum is in minutes and is compared with timeSpentSeconds. Example: a
            // 10-minute minimum is 600 seconds; with 540 seconds counted, Submit is hidden and the
            // alert shown in red, leaving only Continue.
            if (minDuration > 0 && minDuration * 60 > timeSpentSeconds) {
                submitBtn.setVisibility(View.GONE);
                submitMsgTv.setText(appLevel.getFormattedLocalizedString(R.string.test_min_time_alert, "test_min_time_alert", minDuration));
                submitMsgTv.setTextColor(getResources().getColor(R.color.galridex_red_light));
            }
        }

        continueBtn.setOnClickListener(view -> onContinueClicked(dialog, view));

        submitBtn.setOnClickListener(view -> onSubmitTestClicked(dialog, view));
        // Sets the time-left text in every mode; only the course branch above changes the row's
        // visibility.
        timeLeftTV.setText(appLevel.getFormattedLocalizedString(R.string.test_time_left_label, "test_time_left_label", timerView.getText().toString()));

        // Shows the static tallies as they stand when the dialog opens; they do not update while
        // it is visible.
        answeredTextCount.setText(String.valueOf(answeredCount));
        skippedTextCount.setText(String.valueOf(skippedCount));
        unattemptedTextCount.setText(String.valueOf(unattemptedCount));

        dialog.setOnDismissListener(dialogInterface -> onResultDialogDismissed(dialogInterface));

        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1234 is the request code onFileUploaded passes to startActivityForResult.
        if (requestCode == 1234) {
            if (resultCode == RESULT_OK) {
                try {
                    // Any failure in this block, including missing data, a null cursor or absent
                    // columns, lands in the catch and shows the open-file error.
                    Uri selectedFile = data.getData();
                    Cursor returnCursor =
                            getContentResolver().query(selectedFile, null, null, null, null);
                    long fileSize;
                    String filename;
                    try {
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                        // Only the first row is read; the picker returns one file.
                        returnCursor.moveToFirst();

                        fileSize = returnCursor.getLong(sizeIndex);
                        filename = returnCursor.getString(nameIndex);
                    } finally {
                        // Closed in finally so the cursor is released even when reading a column
                        // throws.
                        returnCursor.close();
                    }

                    uploadFile(selectedFile, fileSize, filename);

                } catch (Exception e) {
                    Toast.makeText(this, appLevel.getLocalizedString(R.string.open_file_error, "open_file_error"), Toast.LENGTH_SHORT).show();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels any earlier upload before starting a new one. A cancelled AsyncTask gets onCancelled
     * instead of onPostExecute, so an older upload cannot overwrite the newer result.
     */
    private void uploadFile(Uri selectedFile, long fileSize, String filename) {
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        uploadTask = new FileUploadTask(selectedFile, fileSize, filename);
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then leaves directly in review or instant-solution mode or
        // while the exit dialog flag is set, and otherwise asks for confirmation.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            toggleDrawer();
            return;
        }

        if (reviewMode || exitDialogShown || instantSolutionMode) {
            super.onBackPressed();
            return;
        }

        // Set before the dialog shows; both dialog buttons clear it.
        exitDialogShown = true;

        String msg;

        if (courseMode)
            msg = appLevel.getLocalizedString(R.string.cancel_test_alert_course, "cancel_test_alert_course");
        else
            msg = appLevel.getLocalizedString(R.string.cancel_test_alert, "cancel_test_alert");

        // The confirmation cannot be dismissed without a choice. The negative button cancels the
        // test and the positive one continues it.
        AlertDialog alertDialog2 = new AlertDialog.Builder(
                AssessmentPlayerActivity2.this).setTitle(appLevel.getLocalizedString(R.string.cancel_test_label, "cancel_test_label"))
                .setMessage(msg).setCancelable(false)
                .setNegativeButton(appLevel.getLocalizedString(R.string.cancel_test_label, "cancel_test_label"), (dialog, which) -> onCancelTestConfirmed(dialog, which))
                .setPositiveButton(appLevel.getLocalizedString(R.string.continue_label, "continue_label"), (dialog, which) -> onContinueTestClicked(dialog, which)).create();
        alertDialog2.show();

        // AlertDialog.getButton returns its buttons only after the dialog has been shown, so the
        // caps change comes after show().
        alertDialog2.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
        alertDialog2.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
    }

    /**
     * Handles the logic when the user confirms to cancel the test.
     * The current answers are saved, unless in course mode with a course type
     * whose report is computed on the device.
     * Finally, closes the dialog and finishes the activity if applicable.
     *
     * @param dialogInterface the dialog instance from which the event was triggered
     * @param which          the button that was clicked (e.g., positive, negative)
     */
    private void onCancelTestConfirmed(DialogInterface dialogInterface, int which) {
        // If not in course mode or course type is not eligible, save the answers
        if (!courseMode || !AppUtils.isSdCardPath(courseType)) {
            // Uses the non-final save path, so the answers are stored on the server but the test
            // is not submitted.
            new AssessmentPlayerActivity2.SubmitTask(false).execute();
        }

        dialogInterface.dismiss();

        exitDialogShown = false;

        // If the assessment type is not 'live', finish the activity
        if (!assessmentType.equalsIgnoreCase("live")) {
            // Live assessments keep the screen and session after the save; all other types clear
            // the session and close.
            quizSession.clearSession();
            finish();
        }
    }

    /**
     * Handles the logic when the user chooses to continue the test.
     * Closes the dialog and resets the exit dialog state.
     *
     * @param dialogInterface the dialog instance from which the event was triggered
     * @param which          the button that was clicked (e.g., positive, negative)
     */
    private void onContinueTestClicked(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        exitDialogShown = false;
    }


    private void onReportClicked(View view) {
        showReportSheet();
    }

    /**
     * Opens the analytics screen for this assessment and finishes this one, so back from the
     * analytics does not return to the test.
     */
    private void openAnalytics() {
        Intent ii = new Intent(this, AssessmentAnalyticsActivity.class);
        ii.putExtra("ASSESSMENT_id", assessmentId);
        ii.putExtra("ASSESSMENT_TITLE", assessmentTitle);
        ii.putExtra("ASSESSMENT_TYPE", assessmentType);
        ii.putExtra("INSTANT_REPORT", instantReport);
        ii.putExtra("POST_SUBMIT_MESSAGE", quizSession.getPostSubmitMessage());
        startActivity(ii);
        finish();
    }

    /**
     * Sends an error report for the current question. args[0] is the description and args[1] the
     * question id, as onReport passes them. It returns "true" on status 200, "false" on any other
     * status or any exception, and "no_internet" when offline.
     */
    public class ErrorReportTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            String message = null;
            try {
                if (!AppUtils.isNetworkConnected(AssessmentPlayerActivity2.this))
                    return "no_internet";

                Map<String, String> queryParams = new HashMap<>();
                queryParams.put("title", assessmentTitle);
                // Sends the question id when instructions are disabled; otherwise it sends qno,
                // the one-based current page taken from furthestPage.
                if (settings.isInstructionDisabled())
                    queryParams.put("qid", args[1]);
                else
                    queryParams.put("qno", String.valueOf(furthestPage));
                queryParams.put("description", args[0]);

                ApiResponse response = ApiClient.postRequest("/assessments/" + assessmentId + "/errorReport", queryParams);

                if (response.getStatusCode() == 200)
                    message = "true";
                else
                    message = "false";
            } catch (Exception e) {
                e.printStackTrace();
                message = "false";
            }

            return message;
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            // Re-enables the sheet's submit button whatever the outcome. The sheet stays open only
            // on "false", so the user can retry.
            if (reportSheet != null)
                reportSheet.enableSubmit();
            switch (string) {
                case "true":
                    if (reportSheet != null)
                        reportSheet.dismiss();
                    Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLocalizedString(R.string.error_reported_msg, "error_reported_msg"), Toast.LENGTH_SHORT).show();
                    break;
                case "false":
                    Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    if (reportSheet != null)
                        reportSheet.dismiss();
                    Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Each minute posts a reset of lastTickMillis to the UI thread and reports a full 60 seconds
     * from the timer thread.
     */
    public void createTimeTask() {
        timeTask = new TimerTask() {
            private void resetTick() {
                lastTickMillis = System.currentTimeMillis();
            }

            @Override
            public void run() {
                runOnUiThread(() -> resetTick());
                sendTimeUpdate(60); // send 60 secs at a time
            }
        };
    }

    /**
     * Not used in instant-solution or preview mode. lastTickMillis is reset so that a pause before
     * the first tick reports only the seconds since now; the first full report comes after 60
     * seconds.
     */
    public void startTimeTimer() {
        if (instantSolutionMode || quizSession.isPreviewMode())
            return;
        timeTimer = new Timer();
        lastTickMillis = System.currentTimeMillis();
        createTimeTask();
        timeTimer.schedule(timeTask, 60 * 1000, 60 * 1000);
    }

    public void stopTimeTimer() {
        if (instantSolutionMode || quizSession.isPreviewMode())
            return;
        if (timeTimer != null) {
            timeTimer.cancel();
            timeTimer = null;
        }
    }

    @Override
    public void onPause() {
        // Outside review mode, pausing stops autosave. Course attempts also send the partial
        // minute and stop the minute timer, in that order, so the seconds since the last tick are
        // not lost.
        if (!reviewMode) {
            isResumed = false;
            if (courseMode) {
                recordTimeSpent();
                stopTimeTimer();
            }
            stopSaveTimer();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Mirrors onPause: it sets isResumed and restarts the timers that onPause stopped.
        if (!reviewMode) {
            isResumed = true;
            if (courseMode)
                startTimeTimer();
            startSaveTimer();
        }
        super.onResume();
    }

    /**
     * Synchronized because it is called both from the minute timer's thread and from
     * recordTimeSpent's background task. Online, the delta is posted, and a network error is only
     * logged after the local count has grown. Offline, a downloaded course stores the delta
     * through updateCourseItemTime. Offline without a download, the delta is dropped and
     * timeSpentSeconds stays the same.
     */
    private synchronized void sendTimeUpdate(int delta) {
        if (AppUtils.isNetworkConnected(this)) {
            timeSpentSeconds += delta;
            timeParams.put("itemId", assessmentId);
            timeParams.put("time", String.valueOf(delta));
            timeParams.put("apiVersion", "2");
            try {
                ApiClient.postRequest("/courses/" + courseId + "/time/update", timeParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
        } else if (courseDownloaded) {
            timeSpentSeconds += delta;
            settings.updateCourseItemTime(courseId, assessmentId, delta);
        }
    }

    /**
     * Sends the seconds since the last minute tick in the background. Example: pausing 25.9
     * seconds after a tick sends 25, because integer division drops the fraction. Preview attempts
     * send nothing.
     */
    private void recordTimeSpent() {
        if (quizSession.isPreviewMode())
            return;
        // update time now
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                long now = System.currentTimeMillis();
                sendTimeUpdate((int) ((now - lastTickMillis) / 1000));
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * Saves the answers and, when submit is true, submits the test. False is the silent autosave
     * and cancel path; true is the final submit with a progress dialog.
     */
    private class SubmitTask extends AsyncTask<Void, Void, String> {
        /**
         * Starts as a placeholder response so the status checks below have an object even when a
         * request throws before returning.
         */
        ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
        long totalTime;
        boolean submit;
        JSONObject answers;

        SubmitTask(boolean submit) {
            super();
            this.submit = submit;
            // Example: saved duration 120000 and a timestamp 600000 ms ago give totalTime 720000.
            this.totalTime = (new Date()).getTime() - savedTimestamp
                    + savedDuration;
            // Taken now too: cancelling the test clears the session before this task runs.
            this.answers = quizSession.getAnswers();
        }

        @Override
        protected String doInBackground(Void... args) {
            String message = null;
            Map<String, String> map = new HashMap<>();

            map.put("totalTime", "" + this.totalTime);

            if (courseMode) {
                map.put("courseId", courseId);
            }

            // Without answers, a final submit fails and an autosave counts as done.
            if (answers != null) {
                map.put("answers", answers.toString());

                try {
                    if (courseMode && quizSession.hasSubjectiveQuestions()) {
                        map.put("hasSubjectiveQuestions", "true");
                    }

                    // Step one always posts the answers. Step two, the submit call, runs only for
                    // a final submit after step one returns 200.
                    response = ApiClient.postRequest("assessments/" + assessmentId + "/questions/attempted/update", map);
                } catch (IllegalStateException | IOException e1) {
                    e1.printStackTrace();
                }

                if (response.getStatusCode() == 200) {
                    if (submit) {
                        map.clear();
                        if (courseMode) {
                            map.put("courseId", courseId);
                            map.put("apiVersion", "2");
                        }

                        try {
                            response = ApiClient.postRequest("v1/assessments/" + assessmentId.trim() + "/submit", map);
                        } catch (IllegalStateException | IOException e1) {
                            e1.printStackTrace();
                        }

                        if (response.getStatusCode() == 200) {
                            if (courseMode) {
                                String responseString = response.getBody();
                            }
                            message = "true";
                        } else
                            message = "false";
                    } else
                        message = "true";
                } else {
                    // This body is passed through trimmed. onPostExecute logs out only on the
                    // autosave path; a final submit treats it as an ordinary failure.
                    if (response.getBody().trim().equals("Auth token do not match"))
                        return response.getBody().trim();

                    // After a failed answer post, the lack of a network is reported apart from a
                    // server error, and both add to submitFailures.
                    if (response.getStatusCode() != 200 && !AppUtils.isNetworkConnected(AssessmentPlayerActivity2.this)) {
                        submitFailures++;
                        message = "no_internet";
                    } else {
                        if (response.getStatusCode() != 200)
                            submitFailures++;
                        message = "false";
                    }
                }
            } else if (submit) {
                message = "false";
            } else
                message = "true";

            return message;
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            // A finishing activity shows no dialogs or toasts from this result.
            if (isFinishing())
                return;

            if (submit) {
                dismissProgress();
                if (string.equals("true")) {

                    // Outside courses, the id is recorded for AssessmentDetailActivity. Non-live
                    // tests go straight to analytics; live tests show the post-submit message
                    // unless instantReport sends them to analytics.
                    if (!courseMode) {
                        AssessmentDetailActivity.lastSubmittedAssessmentId = assessmentId;

                        if (!assessmentType.equalsIgnoreCase("live")) {

                            openAnalytics();
                        } else {
                            String postSubmitMessage = quizSession.getPostSubmitMessage();
                            if (postSubmitMessage == null || postSubmitMessage.isEmpty())
                                postSubmitMessage = appLevel.getLocalizedString(R.string.answerssubmitted, "answerssubmitted");
                            if (instantReport)
                                openAnalytics();
                            else
                                new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                        .setTitle(
                                                appLevel.getLocalizedString(R.string.successfully_submitted, "successfully_submitted"))
                                        .setMessage(postSubmitMessage)
                                        .setCancelable(true)
                                        .setPositiveButton(appLevel.getLocalizedString(R.string.ok, "ok"),
                                                (dialog, which) -> onOkClose(dialog, which)).show();
                        }

                    } else {
                        // Course submits stop the minute time reports before any dialog or screen
                        // change.
                        stopTimeTimer();
                        String postSubmitMessage;
                        if (assessmentType.equalsIgnoreCase("live")) {
                            postSubmitMessage = quizSession.getPostSubmitMessage();
                            if (postSubmitMessage == null || postSubmitMessage.isEmpty())
                                postSubmitMessage = appLevel.getLocalizedString(R.string.answerssubmitted, "answerssubmitted");
                            new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                    .setTitle(appLevel.getLocalizedString(R.string.successfully_submitted, "successfully_submitted"))
                                    .setMessage(postSubmitMessage)
                                    .setCancelable(false).setPositiveButton(appLevel.getLocalizedString(R.string.ok, "ok"),
                                    (dialog, which) -> onSubmittedClose(dialog, which)).show();
                        } else {
                            // Tests with subjective questions get a message instead of the report;
                            // the others open the course analytics screen marked not completed.
                            if (quizSession.hasSubjectiveQuestions()) {
                                new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                        .setTitle(appLevel.getLocalizedString(R.string.successfully_submitted, "successfully_submitted"))
                                        .setMessage(appLevel.getLocalizedString(R.string.subjective_question_on_submit_msg, "subjective_question_on_submit_msg"))
                                        .setCancelable(false)
                                        .setPositiveButton(appLevel.getLocalizedString(R.string.ok, "ok"),
                                                (dialog, which) -> onSubjectiveClose(dialog, which)).show();
                            } else {
                                Intent analyticIntent = new Intent(AssessmentPlayerActivity2.this,
                                        CourseAssessmentAnalyticsActivity.class);
                                analyticIntent.putExtra("ASSESSMENT_id", assessmentId);
                                analyticIntent.putExtra("ASSESSMENT_TITLE", assessmentTitle);
                                analyticIntent.putExtra("ASSESSMENT_TYPE", assessmentType);
                                analyticIntent.putExtra("IS_COURSE_DOWNLOADED", courseDownloaded);
                                analyticIntent.putExtra("IS_CONTROLLED_FLOW", controlledFlow);
                                analyticIntent.putExtra("COURSE_ID", courseId);
                                analyticIntent.putExtra("COURSE_TYPE", courseType);
                                analyticIntent.putExtra("INDEX", courseIndex);
                                analyticIntent.putExtra("IS_COMPLETED", false);
                                analyticIntent.putExtra("BOOKMARK_SUPPORT", quizSession.isBookmarkSupported());
                                analyticIntent.putExtra("IS_LIVE_TEST", assessmentType.equals("livetest"));
                                // The session is cleared before the analytics screen starts.
                                quizSession.clearSession();
                                startActivity(analyticIntent);
                                finish();
                            }
                        }
                    }
                } else {
                    // A failed final submit restarts what onPreExecute stopped. Autosave resumes
                    // only if the screen is resumed and no timer is running.
                    Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                    if (isResumed && saveTimer == null)
                        startSaveTimer();
                    // onPreExecute cancelled the countdown, so a new timer is made from
                    // remainingMillis; a restarted CountDownTimer would begin again from its full
                    // duration.
                    if (countDownTimer != null && remainingMillis > 0) {
                        countDownTimer = new AssessmentCountDownTimer(remainingMillis, 1000);
                        countDownTimer.start();
                    }
                }

            } else {
                if (string.equals("true")) {
                    // Do nothing
                } else if (string.equals("Auth token do not match")) {
                    // An auth mismatch on autosave clears the session, sends the user to login and
                    // closes the test.
                    this.cancel(true);
                    quizSession.clearSession();
                    // Log the user out
                    AppUtils.redirectToLogin(AssessmentPlayerActivity2.this);
                    finish();
                } else {
                    // Only the first failure is toasted, so repeated 30-second autosave failures
                    // do not flood the screen.
                    if (submitFailures != 1)
                        return;
                    if (string.equals("false"))
                        Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG)
                                .show();
                    else if (string.equals("no_internet"))
                        Toast.makeText(AssessmentPlayerActivity2.this,
                                appLevel.getLocalizedString(R.string.no_internet_message_while_submitting_test, "no_internet_message_while_submitting_test"), Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * All three close handlers clear the session, dismiss the dialog and finish; they differ
         * only in which dialog they are attached to.
         */
        private void onOkClose(DialogInterface dialog, int id) {
            quizSession.clearSession();
            dialog.dismiss();
            finish();
        }

        private void onSubjectiveClose(DialogInterface dialog, int id) {
            quizSession.clearSession();
            dialog.dismiss();
            finish();
        }

        private void onSubmittedClose(DialogInterface dialog, int id) {
            quizSession.clearSession();
            dialog.dismiss();
            finish();
        }

        /**
         * Autosave has no UI. A final submit stops autosave, cancels the countdown so time cannot
         * run out during the request, and shows one progress dialog that is reused across
         * attempts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!submit)
                return;
            stopSaveTimer();
            if (countDownTimer != null)
                countDownTimer.cancel();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(AssessmentPlayerActivity2.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(appLevel.getLocalizedString(R.string.saving, "saving"));
            }
            if (!progressDialog.isShowing())
                progressDialog.show();
        }

    }

    /**
     * Counts down the time limit, writing hh:mm:ss to timerView each second and opening the result
     * dialog when time is up.
     */
    private class AssessmentCountDownTimer extends CountDownTimer {

        public AssessmentCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onFinish() {
            // Writes 00:00:00, which onContinueClicked checks to keep the dialog from closing. It
            // then stops the time reports and opens the result dialog.
            timerView.setText(getString(R.string._00_00_00));
            stopTimeTimer();
            showResultDialog();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Stored so that a failed submit can restart from this point.
            remainingMillis = millisUntilFinished;
            String hms = "";
            int second = (int) ((millisUntilFinished / 1000) % 60);
            hms = hms + second;
            int minute = (int) ((millisUntilFinished / 1000 / 60) % 60);
            hms = minute + ":" + hms;
            int hour = (int) ((millisUntilFinished / 1000 / 60 / 60) % 24);
            hms = hour + ":" + hms;
            // Pads the seconds first; the minute step below relies on the seconds already being
            // two digits long.
            if (second < 10)
                hms = hms.substring(0, hms.length() - 1) + "0" + second;
            if (minute < 10) {
                // Example: 3725000 ms gives second 5, minute 2 and hour 1. "1:2:5" becomes
                // "1:2:05" above; here its length is 6, so substring(0,2) "1:" + "02" +
                // substring(3,6) ":05" gives "1:02:05".
                hms = hms.substring(0, hms.length() - 4) + "0" + minute + hms.substring(hms.length() - 3, hms.length());
            }
            // The leading zero turns "1:02:05" into "01:02:05"; hours wrap at 24.
            hms = "0" + hms;
            timerView.setText(hms);
        }

    }

    /**
     * Removes the uploaded answer file for uploadQuestionId on the server. It returns
     * "no_internet", "true" on status 200, or "false" otherwise.
     */
    private class FileDeleteTask extends AsyncTask<Void, Integer, String> {

        private Dialog progressDialog;

        @Override
        protected String doInBackground(Void... params) {
            if (!AppUtils.isNetworkConnected(AssessmentPlayerActivity2.this))
                return "no_internet";

            HashMap<String, String> uploadParams = new HashMap<>();

            try {
                ApiResponse response = ApiClient.postRequest("courses/" + courseId + "/assessments/" + assessmentId + "/questions/" + uploadQuestionId + "/file/delete", uploadParams);
                if (response.getStatusCode() == 200) {
                    return "true";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);

            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            // On success the local user data for the question is dropped and the pager refreshed,
            // so the file no longer shows.
            if (string.equals("true")) {
                quizSession.removeUserData(uploadQuestionId);
                pagerAdapter.refresh();
            } else {
                if (string.equals("no_internet"))
                    Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(AssessmentPlayerActivity2.this);

            progressDialog.setContentView(R.layout.upload_file_progress);

            ((TextView) progressDialog.findViewById(R.id.label)).setText(appLevel.getLocalizedString(R.string.removing_file, "removing_file"));

            progressDialog.show();

            super.onPreExecute();
        }
    }

    /**
     * Streams the picked file to the server as a multipart POST for uploadQuestionId, storing the
     * returned file description in the session.
     */
    private class FileUploadTask extends AsyncTask<Void, Integer, String> {

        private Dialog progressDialog;
        private Uri selectedFile;
        private long fileSize;
        private String filename;
        private JSONObject fileJSON;

        private FileUploadTask(Uri selectedFile, long fileSize, String filename) {
            this.selectedFile = selectedFile;
            this.fileSize = fileSize;
            this.filename = filename;

            // The progress dialog is built in the constructor, which runs on the thread that
            // creates the task; uploadFile does that from onActivityResult.
            progressDialog = new Dialog(AssessmentPlayerActivity2.this);

            progressDialog.setContentView(R.layout.upload_file_progress);

            ((TextView) progressDialog.findViewById(R.id.label)).setText(appLevel.getLocalizedString(R.string.uploading_file, "uploading_file"));
        }

        @Override
        protected String doInBackground(Void... params) {
            String uri = "courses/" + courseId + "/assessments/" + assessmentId + "/questions/" + uploadQuestionId + "/mobile/upload";
            // Organisation, user, auth token and device values travel in the query string, because
            // the body is the raw multipart stream.
            String serviceURL = ApiClient.serverUrl("https://reader.example/readerapi/") + uri
                    + "?orgId=" + appLevel.getOrganisationId()
                    + "&userId=" + appLevel.getUserId()
                    + "&authToken=" + appLevel.getSessionAuthToken()
                    + "&mobile=mobile"
                    + "&version=" + appLevel.getDeviceId();
            String status = "";

            // setFollowRedirects is static, so turning off redirects applies to every
            // HttpURLConnection created after this in the process.
            HttpsURLConnection.setFollowRedirects(false);
            HttpsURLConnection con = null;

            try {
                URL url = new URL(serviceURL);
                con = (HttpsURLConnection) url.openConnection();
                con.setRequestMethod("POST");

                // Closing delimiter of the multipart body, written after the file bytes.
                String boundary = "\r\n--" + "---------------------------boundary" + "--\r\n";
                con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "---------------------------boundary");
                con.setDoOutput(true);


                // An empty metadata part comes first, then the file part with the chosen file
                // name.
                String prepend = "--" + "---------------------------boundary" + "\r\n"
                        + "Content-Disposition: form-data; name=\"metadata\"" + "\r\n\r\n"
                        + "\r\n";
                prepend += "-----------------------------boundary\r\n";
                prepend += "Content-Disposition: form-data; name=\"fileToUpload" + "\"; filename=\"" + filename + "\"\r\n";
                prepend += "Content-Type: " + "application/octet-stream" + "\r\n";
                prepend += "Content-Transfer-Encoding: binary" + "\r\n";
                prepend += "Content-length: " + (fileSize + boundary.length()) + "\r\n";
                prepend += "\r\n";

                // DataOutputStream.writeBytes writes one byte per char, so the prepend's char
                // count equals its byte count. fileSize must match the bytes actually read,
                // because a fixed-length stream rejects a body of any other length.
                long totalLength = prepend.length() + fileSize + boundary.length();
                con.setRequestProperty("Content-length", totalLength + "");
                // Fixed-length streaming sends the body as it is written instead of buffering the
                // whole file in memory.
                con.setFixedLengthStreamingMode((int) totalLength);

                con.connect();
                DataOutputStream output = new DataOutputStream(con.getOutputStream());

                output.writeBytes(prepend);
                output.flush();

                // Copies the file in 1024-byte chunks, flushing each one.
                byte[] data = new byte[1024];
                try (BufferedInputStream input = new BufferedInputStream(getContentResolver().openInputStream(selectedFile))) {

                    int bytes;
                    while ((bytes = input.read(data)) != -1) {
                        output.write(data, 0, bytes);
                        output.flush();
                    }
                }
                output.writeBytes(boundary);
                output.flush();
                output.close();

                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String input2;
                StringBuilder result = new StringBuilder();
                while ((input2 = in.readLine()) != null) {
                    result.append(input2);
                }

                // fileJSON is set only when the server's "response" field is true; any parse error
                // becomes "false" through the catch.
                JSONObject response = new JSONObject(result.toString());
                if (response.optBoolean("response", false))
                    fileJSON = response.getJSONObject("file");

            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            // "true" only means the exchange finished; onPostExecute also needs fileJSON before it
            // treats the upload as accepted.
            status = "true";
            return status;
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            if (string.equals("true") && fileJSON != null) {
                try {
                    quizSession.putUserData(uploadQuestionId, fileJSON);
                    pagerAdapter.refresh();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Clears the assessment id, resets the list adapter's static flags, and cancels every timer
     * this screen owns before the progress dialog is dismissed.
     */
    @Override
    public void onDestroy() {
        assessmentId = "";
        AssessmentListAdapter.isFirstLoad = true;
		AssessmentListAdapter.isRefreshing = false;
        if (saveTimer != null) {
            saveTimer.cancel();
            saveTimer = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (courseMode) {
            stopTimeTimer();
        }
        dismissProgress();
        super.onDestroy();
    }

    /**
     * Saves the language choice that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("LANGUAGE_KEY", languageCode);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public String getAssessmentId() {
        return assessmentId;
    }

    /**
     * Scores a course attempt on the device from the session's metadata, marks right, wrong and
     * skipped options on each question, and opens the course analytics with the totals. Nothing
     * happens when the metadata already says attempted.
     */
    private void showCourseReport() {
        try {
            JSONObject mainObject = quizSession.getMetadata();
            if (!mainObject.has("attempted") || !mainObject.getBoolean("attempted")) {
                JSONObject testObject = mainObject.getJSONObject("galridex:resource");

                int totalQuestion = testObject.getInt("galridex:totalQuestions");

                JSONObject objectiveChapter = new JSONObject();

                // Chapters may be an array or a single object, and objectives an array or a single
                // string. Every form maps each trimmed objective name to its chapter name.
                Object tempObject = testObject.getJSONObject("galridex:chapters").get("galridex:chapter");

                JSONArray chaptersArray;

                if (tempObject instanceof JSONArray) {
                    chaptersArray = (JSONArray) tempObject;
                    for (int chapterLoop = 0; chapterLoop < chaptersArray.length(); chapterLoop++) {
                        JSONObject chapter = chaptersArray.getJSONObject(chapterLoop);
                        String chapterName = chapter.getString("galridex:chapter-name");
                        JSONObject objective = chapter.getJSONObject("galridex:objectives");
                        tempObject = objective.get("galridex:objective");
                        if (tempObject instanceof JSONArray) {
                            JSONArray objectiveArray = (JSONArray) tempObject;
                            for (int i = 0; i < objectiveArray.length(); i++) {
                                objectiveChapter.put(objectiveArray.getString(i).trim(), chapterName);
                            }
                        } else {
                            objectiveChapter.put(((String) tempObject).trim(), chapterName);
                        }
                    }
                } else {
                    JSONObject chapter = (JSONObject) tempObject;
                    String chapterName = chapter.getString("galridex:chapter-name");
                    JSONObject objective = chapter.getJSONObject("galridex:objectives");
                    tempObject = objective.get("galridex:objective");
                    if (tempObject instanceof JSONArray) {
                        JSONArray objectiveArray = (JSONArray) tempObject;
                        for (int i = 0; i < objectiveArray.length(); i++) {
                            objectiveChapter.put(objectiveArray.getString(i).trim(), chapterName);
                        }
                    } else {
                        objectiveChapter.put(((String) tempObject).trim(), chapterName);
                    }

                }

                JSONObject report = new JSONObject();

                report.put("correct", new JSONArray());
                report.put("incorrect", new JSONArray());
                report.put("skipped", new JSONArray());
                report.put("userSelectedOptions", new JSONArray());

                JSONObject selectedAnswer = quizSession.getAnswers();
                JSONObject answers = testObject.getJSONObject("galridex:answers");
                JSONArray answerArray = answers.getJSONArray("answer");
                JSONArray questionArray = testObject.getJSONObject("galridex:questions").getJSONArray("question");
                JSONArray questionArray2 = new JSONArray();

                // Group questions are flattened into questionArray2 so that index ans in the
                // answer list lines up with the same question below.
                for (int questionCounter = 0; questionCounter < questionArray
                        .length(); questionCounter++) {
                    JSONObject questionObject = questionArray
                            .getJSONObject(questionCounter);
                    if (questionObject.has("questiongroup")
                            && questionObject.getBoolean("questiongroup")) {
                        JSONArray questions = questionObject.getJSONArray("question");
                        for (byte i = 0; i < questions.length(); i++) {
                            questionArray2.put(questionObject.getJSONArray("question")
                                    .get(i));
                        }
                    } else {
                        questionArray2.put(questionObject);
                    }
                }

                JSONObject qualWiseStat = new JSONObject();
                JSONObject correctOptionsPerQuestion = new JSONObject();
                double totalMarksPerTest = 0;
                int skipped = 0, correct = 0;
                double marksObtained = 0;

                for (int ans = 0; ans < answerArray.length(); ans++) {
                    // Get marks per question
                    double marks = questionArray2.getJSONObject(ans).optDouble("mark", 3);
                    double penalty = questionArray2.getJSONObject(ans).optDouble("penalty", 1);

                    JSONObject answerObject = answerArray
                            .getJSONObject(ans);
                    String qid = answerObject.getString("questionId");
                    // getJSONArray throws when the selection has no entry for this question; the
                    // catch then shows the error toast and no report opens.
                    JSONArray selectedOptions = selectedAnswer.getJSONArray(qid);

                    totalMarksPerTest += marks;

                    JSONObject questionOption = new JSONObject();
                    questionOption.put(qid, selectedOptions);
                    report.getJSONArray("userSelectedOptions").put(questionOption);

                    String objectiveId = questionArray2.getJSONObject(ans).getString("galridex:objective");
                    // Add new objective id to qualWiseStat if doesn't exist already
                    if (!qualWiseStat.has(objectiveId)) {
                        JSONObject statObject = new JSONObject();
                        statObject.put("totalQuestions", 1);
                        statObject.put("totalMarks", marks);
                        statObject.put("skipped", 0);
                        statObject.put("correctQuestions", 0);
                        statObject.put("incorrectQuestions", 0);
                        statObject.put("marksObtained", 0);
                        // Throws when an objective has no chapter in objectiveChapter, which also
                        // ends in the error toast.
                        statObject.put("chapterName", objectiveChapter.getString(objectiveId.trim()));
                        JSONArray questionList = new JSONArray();
                        statObject.put("questions", questionList);
                        qualWiseStat.put(objectiveId, statObject);
                    } else {
                        int tempQuestionCount = qualWiseStat.getJSONObject(objectiveId).getInt("totalQuestions");
                        qualWiseStat.getJSONObject(objectiveId).put("totalQuestions", tempQuestionCount + 1);
                        double tempMarks = qualWiseStat.getJSONObject(objectiveId).getDouble("totalMarks");
                        qualWiseStat.getJSONObject(objectiveId).put("totalMarks", tempMarks + marks);
                    }
                    qualWiseStat.getJSONObject(objectiveId).getJSONArray("questions").put(qid);
                    JSONArray correctOptions;
                    // The correct option may be an array of ids, an object holding an "option" id,
                    // or a plain id string.
                    Object obj = answerObject
                            .getJSONObject("correctOptions").get("option");

                    correctOptions = new JSONArray();
                    if (obj instanceof JSONArray) {
                        JSONArray answerTemp = (JSONArray) obj;
                        for (byte i = 0; i < answerTemp.length(); i++) {
                            correctOptions.put(answerTemp.getString(i));
                        }
                    } else {
                        if (obj instanceof JSONObject) {
                            JSONObject answerTemp = (JSONObject) obj;
                            correctOptions.put(answerTemp.getString("option"));
                        } else
                            correctOptions.put((String) obj);
                    }
                    correctOptionsPerQuestion.put(qid, correctOptions);

                    // Scoring rule: an empty selection is skipped with no penalty. A selection of
                    // a different size loses the penalty. Equal size with no leftover after
                    // subtractAnswers earns the marks, and any leftover loses the penalty.
                    // Example: with marks 3 and penalty 1, two correct, one wrong and one skipped
                    // give 6 - 1 = 5 of 12.
                    if (selectedOptions.length() > 0) {
                        if (selectedOptions.length() != correctOptions.length()) {
                            qualWiseStat.getJSONObject(objectiveId).put("incorrectQuestions", qualWiseStat.getJSONObject(objectiveId).getInt("incorrectQuestions") + 1);
                            report.getJSONArray("incorrect").put(qid);
                            qualWiseStat.getJSONObject(objectiveId).put("marksObtained", qualWiseStat.getJSONObject(objectiveId).getDouble("marksObtained") - penalty);
                            marksObtained -= penalty;
                        } else {
                            JSONArray diff = subtractAnswers(selectedOptions, correctOptions);
                            if (diff.length() == 0) {
                                correct += 1;
                                qualWiseStat.getJSONObject(objectiveId).put("correctQuestions", qualWiseStat.getJSONObject(objectiveId).getInt("correctQuestions") + 1);
                                report.getJSONArray("correct").put(qid);
                                qualWiseStat.getJSONObject(objectiveId).put("marksObtained", qualWiseStat.getJSONObject(objectiveId).getDouble("marksObtained") + marks);
                                marksObtained += marks;
                            } else {
                                qualWiseStat.getJSONObject(objectiveId).put("incorrectQuestions", qualWiseStat.getJSONObject(objectiveId).getInt("incorrectQuestions") + 1);
                                qualWiseStat.getJSONObject(objectiveId).put("marksObtained", qualWiseStat.getJSONObject(objectiveId).getDouble("marksObtained") - penalty);
                                report.getJSONArray("incorrect").put(qid);
                                marksObtained -= penalty;
                            }
                        }
                    } else {
                        qualWiseStat.getJSONObject(objectiveId).put("skipped", qualWiseStat.getJSONObject(objectiveId).getInt("skipped") + 1);
                        report.getJSONArray("skipped").put(qid);
                        skipped += 1;
                    }

                }

                JSONArray rightQuestions = report.getJSONArray("correct");
                JSONArray wrongQuestions = report.getJSONArray("incorrect");

                // Determine right, wrong and skipped questions again
                String remark;
                int correctOptionsLength;

                // Second pass over the session's questions: it sets each question's remark and
                // list color and colors its options, with selections red or green and, for wrong
                // or skipped questions, the correct options green.
                for (int j = 0; j < quizSession.getQuestionCount(); j++) {
                    QuestionEntity question = quizSession.getQuestion(j);
                    String qid = question.getQuestionId();
                    JSONArray selectedOptions = selectedAnswer.getJSONArray(qid);
                    JSONArray correctOptions = correctOptionsPerQuestion
                            .getJSONArray(qid);
                    correctOptionsLength = correctOptions.length();
                    if (containsValue(rightQuestions, qid)) {
                        remark = appLevel.getLocalizedString(R.string.right_question_remark, "right_question_remark");
                        question.setReviseListColor(getResources().getColor(R.color.green_button));
                        if (question.getQuestionType().equals("objective") || question.getQuestionType().equals("multichoice")) {
                            try {
                                for (byte k = 0; k < selectedOptions.length(); k++) {
                                    String selectedOption = selectedOptions.getString(k);
                                    for (byte l = 0; l < question.getOptions().size(); l++) {
                                        if (question.getOptions().get(l).getOptionId()
                                                .equals(selectedOption))
                                            question.getOptions().get(l).setColor(getResources().getColor(R.color.green_button));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (containsValue(wrongQuestions, qid)) {
                        remark = appLevel.getLocalizedString(R.string.wrong_question_remark, "wrong_question_remark");
                        question.setReviseListColor(getResources().getColor(R.color.red));
                        if (question.getQuestionType().equals("objective") || question.getQuestionType().equals("multichoice")) {
                            try {
                                for (byte k = 0; k < selectedOptions.length(); k++) {
                                    String selectedOption = selectedOptions.getString(k);
                                    for (byte l = 0; l < question.getOptions().size(); l++) {
                                        if (question.getOptions().get(l).getOptionId()
                                                .equals(selectedOption))
                                            question.getOptions().get(l).setColor(getResources().getColor(R.color.red));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (question.getQuestionType().equals("objective") || question.getQuestionType().equals("multichoice")) {
                            for (byte k = 0; k < correctOptionsLength; k++) {
                                String correctOption = correctOptions.getString(k);
                                for (byte l = 0; l < question.getOptions().size(); l++) {
                                    if (question.getOptions().get(l).getOptionId()
                                            .equals(correctOption))
                                        question.getOptions().get(l).setColor(getResources().getColor(R.color.green_button));
                                }
                            }
                        }
                    } else {
                        remark = appLevel.getLocalizedString(R.string.skipped_question_remark, "skipped_question_remark");
                        question.setReviseListColor(getResources().getColor(R.color.galridex_blue));
                        if (question.getQuestionType().equals("objective") || question.getQuestionType().equals("multichoice")) {
                            for (byte k = 0; k < correctOptionsLength; k++) {
                                String correctOption = correctOptions.getString(k);
                                for (byte l = 0; l < question.getOptions().size(); l++) {
                                    if (question.getOptions().get(l).getOptionId()
                                            .equals(correctOption))
                                        question.getOptions().get(l).setColor(getResources().getColor(R.color.green_button));
                                }
                            }
                        }
                    }
                    question.setSolutionRemark(remark);
                }

                // Example: 10 questions with 2 skipped and 5 correct give 3 incorrect.
                int incorrectCount = totalQuestion - (skipped + correct);

                // Marks are sent as text with two decimals, so 5 becomes "5.00".
                DecimalFormat twoDForm = new DecimalFormat("0.00");

                Intent analyticsIntent = new Intent(AssessmentPlayerActivity2.this, CourseAssessmentAnalyticsActivity.class);
                analyticsIntent.putExtra("ASSESSMENT_id", assessmentId);
                analyticsIntent.putExtra("ASSESSMENT_TITLE", assessmentTitle);
                analyticsIntent.putExtra("ASSESSMENT_TYPE", assessmentType);
                analyticsIntent.putExtra("IS_COURSE_DOWNLOADED", courseDownloaded);
                analyticsIntent.putExtra("IS_CONTROLLED_FLOW", controlledFlow);
                analyticsIntent.putExtra("COURSE_ID", courseId);
                analyticsIntent.putExtra("COURSE_TYPE", courseType);
                analyticsIntent.putExtra("INDEX", courseIndex);
                analyticsIntent.putExtra("BOOKMARK_SUPPORT", quizSession.isBookmarkSupported());
                analyticsIntent.putExtra("TOTAL_QUESTION", totalQuestion);
                analyticsIntent.putExtra("CORRECT_COUNT", correct);
                analyticsIntent.putExtra("INCORRECT_COUNT", incorrectCount);
                analyticsIntent.putExtra("SKIPPED_COUNT", skipped);
                analyticsIntent.putExtra("TIME_TAKEN_IN_SECS", timeSpentSeconds);
                analyticsIntent.putExtra("IS_COMPLETED", true);
                analyticsIntent.putExtra("MARKS_OBTAINED", twoDForm.format(marksObtained));
                analyticsIntent.putExtra("TOTAL_MARKS", totalMarksPerTest);
                startActivity(analyticsIntent);
                // The session stays: the report's view solution replays this attempt from it.
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The adapter asks for a file for this question. The chooser result comes back to
     * onActivityResult under request code 1234.
     */
    @Override
    public void onFileUploaded(String questionId) {
        this.uploadQuestionId = questionId;
        startActivityForResult(Intent.createChooser(AppUtils.createFileChooserIntent(), appLevel.getLocalizedString(R.string.select_file, "select_file")), 1234);
    }

    @Override
    public boolean isCoursePresent() {
        return courseMode && courseDownloaded;
    }

    /**
     * For the "sdcard" course type the path is the sdcard base plus the course id; any other type
     * adds the user id between the base and the course id.
     */
    @Override
    public String getCoursePath() {
        return courseType.equalsIgnoreCase("sdcard") ? settings.getDownloadBasePath("sdcard") + File.separator + courseId : settings.getDownloadBasePath("") + File.separator + appLevel.getUserId() + File.separator + courseId;
    }

    @Override
    public String getCourseId() {
        return courseId;
    }

    /**
     * Covers the pager with an overlay that shows the question number and message; onSectionLocked
     * hides it again.
     */
    @Override
    public void onSectionChanged(int questionNo, String message) {
        questionDisabledText.setText(getString(R.string.quiz_disabled_question_text, questionNo, message));
        overlayContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSectionLocked() {
        overlayContainer.setVisibility(View.GONE);
    }

    /**
     * Cancels any report still running, then sends the description with the id of the question now
     * on screen.
     */
    @Override
    public void onReport(String description) {
        if (errorReportTask != null) {
            errorReportTask.cancel(true);
        }
        String questionId = pagerAdapter.getQuestionIdAt(questionPager.getCurrentItem());
        errorReportTask = new ErrorReportTask();
        errorReportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, description, questionId);
    }

    /**
     * Returns the requested course file for a question view, taken from the downloaded course
     * files through CourseDecryptManager. Any IO or cipher exception returns null.
     */
    @Override
    public WebResourceResponse getAssetResponse(String url) {
        // Serves the requested content from the downloaded, encrypted course files
        url = URLDecoder.decode(url);
        String filename = url.substring(
                url.lastIndexOf('/') + 1);
        try {
            CourseDecryptManager instance = CourseDecryptManager.instance;
            // A shared CourseDecryptManager instance, when set, takes priority over building one
            // from the course path.
            if (instance != null) {
                return instance.buildWebResourceResponse(url, assessmentId, filename);
            }
            String path = getCoursePath();

            CourseDecryptManager dm;
            // Content URIs are searched as a document tree. If no child is named exactly after the
            // course id, the first child whose name contains the id is used.
            if (path.startsWith("content")) {
                DocumentFile parentDocument = DocumentFile.fromTreeUri(this, Uri.parse(path));
                DocumentFile folder = parentDocument
                        .findFile(courseId);
                if (folder == null) {
                    DocumentFile[] doc = parentDocument.listFiles();
                    if (doc != null) {
                        for (DocumentFile file : doc) {
                            if (file.getName().contains(courseId)) {
                                folder = parentDocument
                                        .findFile(file.getName());
                                break;
                            }
                        }
                    }
                }

                dm = CourseDecryptManager.getDocumentInstance(this, courseId, folder);
            } else {
                dm = CourseDecryptManager.getFileInstance(courseId, path);
            }

            return dm.buildWebResourceResponse(url, assessmentId, filename);
        } catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | InvalidKeyException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public void removeAnswerFile(String questionId) {
        this.uploadQuestionId = questionId;
        new FileDeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The adapter treats skip mode and instant-solution mode alike as view-only.
     */
    @Override
    public boolean isViewOnly() {
        return allowSkip || instantSolutionMode;
    }

    @Override
    public boolean isReviewMode() {
        return reviewMode;
    }

    @Override
    public String getLanguage() {
        return languageCode;
    }

    @Override
    public void removeBookmark(String position) {
        new BookmarkRemoveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
    }

    @Override
    public void addBookmark(String position) {
        new BookmarkAddTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
    }

    /**
     * Sets the counters so that onPageSelected takes its jump branch: lastPage holds the old
     * one-based page and furthestPage the target's one-based number.
     */
    public void goToQuestion(int qIndex) {
        lastPage = furthestPage;
        furthestPage = qIndex+1;
        questionPager.setCurrentItem(qIndex);
    }

    /**
     * Bookmarks the question at the given pager position. A group question sends the group id as
     * questionId and its own id as subQuestionId.
     */
    private class BookmarkAddTask extends AsyncTask<String, Integer, String> {
        String message;

        @Override
        protected String doInBackground(String... arg0) {
            if (!AppUtils.isNetworkConnected(AssessmentPlayerActivity2.this)) {
                return "no_internet";
            }

            QuestionEntity question = quizSession.getQuestion(Integer.parseInt(arg0[0]));

            Map<String, String> map = new HashMap<String, String>();

            map.put("courseId", courseId);
            map.put("assessmentId", assessmentId);

            if (question.isGroupQuestion()) {
                map.put("questionId", question.getGroupId());
                map.put("subQuestionId", question.getQuestionId());
            } else {
                map.put("questionId", question.getQuestionId());
            }

            try {
                ApiResponse response = ApiClient.postRequest("bookmark/assessment/question/add", map);
                if (response.getStatusCode() == 200) {
                    JSONObject json = new JSONObject(response.getBody());
                    message = json.getString("message");
                    // The server message is kept both for success and for a refused add, and shown
                    // in either case; other failures fall back to the generic message.
                    if (json.getBoolean("response")) {
                        question.setBookMarkId(json.getString("id"));
                        question.setBookmark(true);
                        return "true";
                    } else {
                        return "false";
                    }
                } else
                    return "false";
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            if (string.equals("true")) {
                Toast.makeText(AssessmentPlayerActivity2.this, message, Toast.LENGTH_SHORT).show();
            } else if (string.equals("no_internet")) {
                Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            } else {
                if (message == null) {
                    message = appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong");
                }
                Toast.makeText(AssessmentPlayerActivity2.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes the bookmark by the id stored on the question when it was added, and clears the
     * question's bookmark flag on status 200.
     */
    private class BookmarkRemoveTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... arg0) {
            if (!AppUtils.isNetworkConnected(AssessmentPlayerActivity2.this))
                return "no_internet";

            QuestionEntity question = quizSession.getQuestion(Integer.parseInt(arg0[0]));

            Map<String, String> map = new HashMap<String, String>();
            map.put("id", question.getBookMarkId());

            try {
                ApiResponse response = ApiClient.postRequest("bookmark/delete", map);
                if (response.getStatusCode() == 200) {
                    question.setBookmark(false);
                    return "true";
                } else
                    return "false";
            } catch (IOException e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            if (string.equals("true")) {
                Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLocalizedString(R.string.bookmark_removed_msg, "bookmark_removed_msg"), Toast.LENGTH_SHORT).show();
            } else {
                if (string.equals("no_internet"))
                    Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }

    }

}
