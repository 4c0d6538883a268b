/*
 * Hosts one course's contents and discussion tabs, and coordinates moving between items. onCreate
 * reads the course extras. After a configuration change, when CourseTocRepository still holds a
 * tree, it keeps that tree; otherwise it runs LoadTocTask. The task takes the contents from the
 * sample extra, the server or the saved file. It applies the saved report's completion and seek
 * positions and computes prerequisite locks. On the main thread it stores the tree in the
 * repository and swaps in new fragments. Item requests from the local broadcast or from intents go
 * through handleItemAction. Until the contents fragment registers its listener, the latest request
 * waits as a pending one, and each new load clears the listener again.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;
import com.galridex.reader.fragments.CourseTocFragment;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.CourseTocRepository;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contents screen of one course. It loads the table of contents (from the server, from the
 * copy cached at <base>/<userId>/<courseId>/course_toc.json, or for a preview from the
 * COURSE_TOC_ITEMS extra), merges the saved course report into it (completion, video position),
 * hands the tree to CourseTocFragment through CourseTocRepository, and moves the fragment to the
 * next or previous item when a player asks for it (OPEN_COURSE_ITEM local broadcast, or an intent
 * with IS_TAB that returns here).
 */
public class CourseTocActivity2 extends AppCompatActivity {

    /**
     * Set by screens that change the course state (a live class going live or ending, a
     * discussion posted); the contents are loaded again when this screen is next resumed.
     */
    public static boolean refreshRequired = false;

    /**
     * What the contents fragment does for its host. The host calls it when a player reports an
     * item done or asks for another item.
     */
    public interface TocNavigationListener {
        /**
         * navType is "next" or "prev" here, and autoOpen is always true when handleItemAction
         * calls it.
         */
        void navigateItem(String itemId, String navType, boolean autoOpen);

        void markItemDone(String itemId);

        void onItemCompleted(String itemId);

        void onCourseCompleted();
    }

    /**
     * The file name shared by readSavedToc and saveToc inside the course folder.
     */
    private static final String TOC_FILE_NAME = "course_toc.json";

    private ApplicationLevel appLevel;
    private AppSettingsStore preferences;

    private ProgressBar progressBar;
    private TabLayout tabLayout;
    private FrameLayout tocFrame;
    private FrameLayout discussionFrame;

    private String courseId = "";
    private String courseTitle = "";
    /**
     * Defaults to "normal". It selects the download base folder, and whether the course is read
     * from the sd card.
     */
    private String courseType = "normal";
    private String validityType = "";
    private boolean isDownloaded;
    private boolean isItemDownloadable;
    private boolean isSample;
    /**
     * A JSON array as text, passed to the fragment unchanged.
     */
    private String sampleSections = "[]";
    /**
     * Used only for sample courses, whose contents come from this text instead of the server or a
     * saved file.
     */
    private String tocItemsJson;
    /**
     * Used once: showContents hands it to the fragment and clears it, so later reloads do not
     * reopen the item.
     */
    private String openItemId;
    private boolean openDiscussion;
    private String postId;

    private boolean allowDiscussion = true;
    private boolean bookmarkSupport;
    private boolean controlledFlow;
    private boolean sequentialMode;
    /**
     * Set by buildCoursePath at the start of each load. A value starting with "content" is a
     * document-tree URI, not a folder path.
     */
    private String coursePath = "";

    /**
     * True once every item that is not a label is completed; onCourseCompleted is reported only
     * when it turns true.
     */
    private boolean courseCompleted;

    /**
     * Null while contents are loading; handleItemAction stores requests as pending instead of
     * calling it.
     */
    private TocNavigationListener navigationListener;

    /**
     * A navigation asked for before the fragment registered itself (the contents were still
     * loading); it runs when the fragment registers.
     */
    private String pendingItemId;
    /**
     * Kept together with pendingItemId; a request runs only when both the id and the action are
     * set.
     */
    private String pendingAction;
    /**
     * Carries the request's completion flag through the wait, alongside the id and action.
     */
    private boolean pendingEnableNext;

    /**
     * Kept so that a new load, or onDestroy, can cancel the one running.
     */
    private LoadTocTask loadTask;

    private final BroadcastReceiver openItemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries the same three extras as an IS_TAB intent, so both take the
            // same path.
            handleItemAction(intent.getStringExtra("CURRENT_ITEM_ID"), intent.getStringExtra("ACTION"),
                    intent.getBooleanExtra("ENABLE_NEXT_ITEM", false));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appLevel = ApplicationLevel.getInstance();
        preferences = AppSettingsStore.getInstance(this);

        // FLAG_SECURE keeps the window out of screenshots and screen recordings whenever
        // appLevel.isMobileDataAllowed() is true.
        if (appLevel.isMobileDataAllowed()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_course_toc2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        progressBar = findViewById(R.id.toc_progress_bar);
        tabLayout = findViewById(R.id.tabs);
        tocFrame = findViewById(R.id.toc_frame);
        discussionFrame = findViewById(R.id.discussion_frame);

        // Read before the tabs and the course-id check below, both of which depend on these
        // values.
        readCourseExtras(getIntent());

        tabLayout.addTab(tabLayout.newTab().setText(appLevel.getLocalizedString(R.string.course_contents, "course_contents")));
        tabLayout.addTab(tabLayout.newTab().setText(appLevel.getLocalizedString(R.string.coursediscussion, "coursediscussion")));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Hidden until updateTabs knows whether discussions are allowed.
        tabLayout.setVisibility(View.GONE);

        // Registered before the early finish below, so onDestroy always has a registered receiver
        // to unregister.
        LocalBroadcastManager.getInstance(this).registerReceiver(openItemReceiver, new IntentFilter("OPEN_COURSE_ITEM"));

        // A return from a browser tab or the completion screen carries the item to move from.
        if (savedInstanceState == null && getIntent().getBooleanExtra("IS_TAB", false)) {
            // Stored as pending because no fragment has registered yet; it runs from
            // registerNavigationListener.
            pendingItemId = getIntent().getStringExtra("CURRENT_ITEM_ID");
            pendingAction = getIntent().getStringExtra("ACTION");
            pendingEnableNext = getIntent().getBooleanExtra("ENABLE_NEXT_ITEM", false);
        }

        // Without a course id nothing can load. The screen closes here, before any load starts and
        // before the guide is shown.
        if (courseId == null || courseId.isEmpty()) {
            Toast.makeText(this, appLevel.getLocalizedString(R.string.somethingwentwrong2, "somethingwentwrong2"), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A configuration change keeps the loaded tree, and the fragment manager restores the
        // fragments; otherwise the contents are loaded.
        if (savedInstanceState != null && CourseTocRepository.forCourse(courseId).getParents() != null) {
            // These values come from the course JSON during a load. No load runs on this path, so
            // they are restored from the saved state instead.
            allowDiscussion = savedInstanceState.getBoolean("ALLOW_DISCUSSION", allowDiscussion);
            bookmarkSupport = savedInstanceState.getBoolean("BOOKMARK_SUPPORT", bookmarkSupport);
            controlledFlow = savedInstanceState.getBoolean("IS_CONTROLLED_FLOW", controlledFlow);
            sequentialMode = savedInstanceState.getBoolean("IS_SEQUENTIAL", sequentialMode);
            courseCompleted = savedInstanceState.getBoolean("COURSE_COMPLETED", courseCompleted);
            courseTitle = savedInstanceState.getString("TITLE", courseTitle);
            // The restored fragment already opened OPEN_ITEM once.
            openItemId = null;
            setTitle(courseTitle);
            // Reselects the saved tab; updateTabs falls back to tab 0 when discussions are off.
            updateTabs(savedInstanceState.getInt("TAB", 0));
        } else {
            loadContents();
        }

        // The first contents opened show the course guide over them, once.
        if (!preferences.isUserGuideShownOnCourse()) {
            // The flag is saved before the guide starts, so a recreated screen does not open it a
            // second time.
            preferences.setUserGuideShownOnCourse(true);
            startActivity(new Intent(this, CourseGuideActivity.class));
        }
    }

    /**
     * Only the extras a caller gives replace the current values, so a return that names just the
     * item to move from keeps the course as it is.
     */
    private void readCourseExtras(Intent intent) {
        // Only a present extra replaces the id; an intent without COURSE_ID keeps the current
        // course.
        if (intent.hasExtra("COURSE_ID")) {
            courseId = intent.getStringExtra("COURSE_ID");
        }
        // Unlike the other extras, a TITLE extra that is present but null keeps the current title.
        if (intent.getStringExtra("TITLE") != null) {
            courseTitle = intent.getStringExtra("TITLE");
        }
        if (intent.hasExtra("COURSE_TYPE")) {
            courseType = intent.getStringExtra("COURSE_TYPE");
        }
        // Also covers a COURSE_TYPE extra that is present but null or empty.
        if (courseType == null || courseType.isEmpty()) {
            courseType = "normal";
        }
        if (intent.hasExtra("VALIDITY_TYPE")) {
            validityType = intent.getStringExtra("VALIDITY_TYPE");
        }
        // An absent boolean extra keeps the current value, because each field is its own default.
        isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", isDownloaded);
        isItemDownloadable = intent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
        isSample = intent.getBooleanExtra("IS_SAMPLE", isSample);
        if (intent.hasExtra("SAMPLE_SECTIONS")) {
            sampleSections = intent.getStringExtra("SAMPLE_SECTIONS");
        }
        if (intent.hasExtra("COURSE_TOC_ITEMS")) {
            tocItemsJson = intent.getStringExtra("COURSE_TOC_ITEMS");
        }
        // OPEN_ITEM takes precedence over ITEMS_ADDED. For "a,b,c", only "a" is opened.
        if (intent.hasExtra("OPEN_ITEM")) {
            openItemId = intent.getStringExtra("OPEN_ITEM");
        } else if (intent.hasExtra("ITEMS_ADDED")) {
            // A link naming newly added items opens the first of them.
            openItemId = intent.getStringExtra("ITEMS_ADDED").split(",")[0];
        }
        // Reset on every intent, so the discussion tab opens only when this intent asks for it.
        openDiscussion = intent.getBooleanExtra("OPEN_DISCUSSION", false);
        // Read on every intent; a null value means no post to open.
        postId = intent.getStringExtra("POST_ID");
        if (courseTitle != null && !courseTitle.isEmpty()) {
            setTitle(courseTitle);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Returns before setIntent, so the screen keeps the intent that named the course.
        if (intent.getBooleanExtra("IS_TAB", false)) {
            // Back from a browser tab or the completion screen: move on from the item it showed.
            handleItemAction(intent.getStringExtra("CURRENT_ITEM_ID"), intent.getStringExtra("ACTION"),
                    intent.getBooleanExtra("ENABLE_NEXT_ITEM", false));
            return;
        }
        String newCourseId = intent.getStringExtra("COURSE_ID");
        setIntent(intent);
        // A null COURSE_ID counts as the same course. A different course first resets the
        // per-course fields, because readCourseExtras keeps any value the intent leaves out. The
        // listener is cleared so that requests wait for the new fragment.
        if (newCourseId != null && !newCourseId.equals(courseId)) {
            // Another course: start over with its extras.
            isDownloaded = false;
            isItemDownloadable = false;
            isSample = false;
            tocItemsJson = null;
            openItemId = null;
            courseTitle = "";
            courseType = "normal";
            navigationListener = null;
            readCourseExtras(intent);
            loadContents();
        } else {
            readCourseExtras(intent);
            // Tab 1 is asked for even when discussions are off; updateTabs then shows the contents
            // tab instead.
            if (openDiscussion) {
                updateTabs(1);
                openPostIfAny();
            } else if (openItemId != null && navigationListener != null) {
                // The fragment opens OPEN_ITEM when it is built, so it is built again.
                loadContents();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared even when a load is already running, so that request leads to no
        // second load.
        if (refreshRequired) {
            refreshRequired = false;
            if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                // Cleared so the reload does not reopen an item.
                openItemId = null;
                loadContents();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These fields are set by a load. onCreate reads them back when a configuration change
        // skips loading.
        outState.putBoolean("ALLOW_DISCUSSION", allowDiscussion);
        outState.putBoolean("BOOKMARK_SUPPORT", bookmarkSupport);
        outState.putBoolean("IS_CONTROLLED_FLOW", controlledFlow);
        outState.putBoolean("IS_SEQUENTIAL", sequentialMode);
        outState.putBoolean("COURSE_COMPLETED", courseCompleted);
        outState.putString("TITLE", courseTitle);
        // Restored through updateTabs in onCreate's keep-the-tree path.
        outState.putInt("TAB", tabLayout.getSelectedTabPosition());
    }

    @Override
    protected void onDestroy() {
        // Unregistered here, matching the registration in onCreate, which happens even when the
        // screen finishes early.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(openItemReceiver);
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The contents fragment asks for storage under request code 1 before a download; the user
     * starts the download again once it is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a denial is reported. A grant starts nothing here.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.storage_permission_denied), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called by the contents fragment once its tree is built; a navigation that arrived while the
     * contents were loading runs now.
     */
    public void registerNavigationListener(TocNavigationListener listener) {
        navigationListener = listener;
        // Needs both the id and the action; the stored enableNext travels with them.
        if (pendingAction != null && pendingItemId != null) {
            final String itemId = pendingItemId;
            final String action = pendingAction;
            final boolean enableNext = pendingEnableNext;
            // Cleared before posting, so a second registration cannot run the same request twice.
            pendingItemId = null;
            pendingAction = null;
            // The fragment registers before its list is built, so the action runs after that.
            tocFrame.post(new Runnable() {
                @Override
                public void run() {
                    handleItemAction(itemId, action, enableNext);
                }
            });
        }
    }

    /**
     * In sequential mode an item the course marks as locked opens only this dialog.
     */
    public boolean isSequentialMode() {
        return sequentialMode;
    }

    /**
     * A plain dialog with the item's title, the locked message and an OK button that only
     * dismisses it.
     */
    public void showLockedItemDialog(CourseTocItem item) {
        new AlertDialog.Builder(this)
                .setTitle(item.getTitle())
                .setMessage(appLevel.getLocalizedString(R.string.locked_item_msg, "locked_item_msg"))
                .setCancelable(true)
                .setPositiveButton(appLevel.getLocalizedString(R.string.ok, "ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * ENABLE_NEXT_ITEM means the item was just completed: its state is updated first (which also
     * unlocks the next item). "next" and "prev" then open the neighbouring item; "refresh" only
     * updates the state.
     */
    private void handleItemAction(String itemId, String action, boolean enableNext) {
        // A broadcast or intent missing either extra is ignored.
        if (itemId == null || action == null) {
            return;
        }
        // Only the latest request is kept while waiting: a new one overwrites the earlier one.
        if (navigationListener == null) {
            pendingItemId = itemId;
            pendingAction = action;
            pendingEnableNext = enableNext;
            return;
        }
        if (enableNext) {
            // The fragment marks the item first. The course check then runs, and is skipped once
            // courseCompleted is true, so onCourseCompleted is reported at most once while the
            // flag stays set.
            navigationListener.markItemDone(itemId);
            navigationListener.onItemCompleted(itemId);
            if (!courseCompleted && allItemsCompleted(CourseTocRepository.forCourse(courseId).getParents())) {
                courseCompleted = true;
                navigationListener.onCourseCompleted();
            }
        }
        // Other actions, such as "refresh", stop after the state update.
        if (action.equals("next") || action.equals("prev")) {
            navigationListener.navigateItem(itemId, action, true);
        }
    }

    /**
     * Checks each parent's own item and its children, skipping labels. For example, a label with
     * two completed videos gives count 2 and returns true. A course of only labels gives count 0
     * and returns false, so an empty course never counts as completed.
     */
    private static boolean allItemsCompleted(List<CourseTocParent> parents) {
        if (parents == null) {
            return false;
        }
        int count = 0;
        for (CourseTocParent parent : parents) {
            List<CourseTocItem> items = new ArrayList<>();
            items.add(parent.getItem());
            items.addAll(parent.getChildList());
            for (CourseTocItem item : items) {
                if (item.getType().equalsIgnoreCase("label")) {
                    continue;
                }
                if (!item.isCompleted()) {
                    return false;
                }
                count++;
            }
        }
        return count > 0;
    }

    /**
     * With the listener cleared, requests arriving during the load wait until the new fragment
     * registers.
     */
    private void loadContents() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        navigationListener = null;
        loadTask = new LoadTocTask();
        // Runs on the thread pool, so this load does not wait behind other AsyncTasks on the
        // serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The folder of a downloaded course: a document tree for sd-card courses chosen through the
     * system picker, else <sdcard base>/<courseId>, else <base>/<userId>/<courseId>.
     */
    private String buildCoursePath() {
        if (AppUtils.isSdCardPath(courseType)) {
            String base = preferences.getDownloadBasePath("sdcard");
            // A tree URI from the picker is returned unchanged; readSavedToc finds the course
            // folder inside it by name.
            if (base.startsWith("content")) {
                return base;
            }
            return base + File.separator + courseId;
        }
        // For example, base "/books", user "u1" and course "c9" give "/books/u1/c9".
        return preferences.getDownloadBasePath(courseType) + File.separator + appLevel.getUserId() + File.separator + courseId;
    }

    private String readSavedToc() throws IOException {
        // A document tree cannot be read through File. The file is found step by step: the tree,
        // then the folder named courseId, then course_toc.json. Any missing step returns null.
        if (coursePath.startsWith("content")) {
            DocumentFile tree = DocumentFile.fromTreeUri(this, Uri.parse(coursePath));
            DocumentFile courseFolder = tree == null ? null : tree.findFile(courseId);
            DocumentFile tocFile = courseFolder == null ? null : courseFolder.findFile(TOC_FILE_NAME);
            if (tocFile == null) {
                return null;
            }
            InputStream input = getContentResolver().openInputStream(tocFile.getUri());
            if (input == null) {
                return null;
            }
            try {
                return new String(IOUtils.toByteArray(input), "UTF-8");
            } finally {
                // Closed in finally, so the stream is released even when reading fails.
                input.close();
            }
        }
        File tocFile = new File(coursePath, TOC_FILE_NAME);
        if (!tocFile.exists()) {
            // A null result means there is no saved copy; the task then reports "not_found" or
            // "no_internet".
            return null;
        }
        return FileUtils.readFileToString(tocFile, "UTF-8");
    }

    private void saveToc(String body) {
        // Nothing is saved into a document tree, or when no download base path is set for this
        // course type.
        if (coursePath.startsWith("content") || preferences.getDownloadBasePath(courseType).isEmpty()) {
            return;
        }
        try {
            FileUtils.writeStringToFile(new File(coursePath, TOC_FILE_NAME), body, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the contents and the course report, builds the tree and shows the fragment. Results:
     * "true", "false", "no_internet", "not_found" (offline without a saved copy), "expired" and the
     * session marker.
     */
    private class LoadTocTask extends AsyncTask<Void, Void, String> {

        private List<CourseTocParent> parents;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Computed on every load, because a new course may bring a different courseType.
            coursePath = buildCoursePath();
            try {
                JSONArray items;
                JSONObject course = null;
                // Sample courses never reach the server or a saved file, and have no course
                // object, so discussions are turned off below.
                if (isSample) {
                    if (tocItemsJson == null || tocItemsJson.isEmpty()) {
                        return "false";
                    }
                    items = new JSONArray(tocItemsJson);
                } else {
                    String body = null;
                    // Sd-card courses skip the server and always read their saved copy.
                    if (AppUtils.isNetworkConnected(CourseTocActivity2.this) && !AppUtils.isSdCardPath(courseType)) {
                        ApiResponse response = ApiClient.sendGetAfterLogin("courses/" + courseId + "/toc/get", new HashMap<String, String>(), true);
                        // The session check comes before the status check, so an expired session
                        // ends the load right away.
                        if (response.getBody().equals("Auth token do not match")) {
                            return "Auth token do not match";
                        }
                        if (response.getStatusCode() == 200) {
                            body = response.getBody();
                            saveToc(body);
                            // The report is refreshed only after a successful contents request.
                            loadReport();
                        } else if (!isDownloaded) {
                            return "false";
                        }
                    }
                    if (body == null) {
                        body = readSavedToc();
                        if (body == null) {
                            // With no saved copy, the result is "not_found" when online and
                            // "no_internet" when offline. onPostExecute shows the general error
                            // for "not_found".
                            return AppUtils.isNetworkConnected(CourseTocActivity2.this) ? "not_found" : "no_internet";
                        }
                    }
                    course = new JSONObject(body);
                    // A course without "galridex:items" gets an empty tree.
                    items = course.optJSONArray("galridex:items");
                    if (items == null) {
                        items = new JSONArray();
                    }
                }

                if (course != null) {
                    String title = course.optString("galridex:title", "");
                    // A title given by the caller wins; the course's own title fills in only when
                    // none was given.
                    if ((courseTitle == null || courseTitle.isEmpty()) && !title.isEmpty()) {
                        courseTitle = title;
                    }
                    // When a flag is absent, discussions are allowed and the other three are off.
                    allowDiscussion = course.optBoolean("galridex:allowDiscussion", true);
                    bookmarkSupport = course.optBoolean("galridex:bookmarkSupport", false);
                    controlledFlow = course.optBoolean("galridex:controlledFlow", false);
                    sequentialMode = course.optBoolean("galridex:sequential", false);
                } else {
                    allowDiscussion = false;
                }

                // The report is the one saved in preferences, which loadReport has just refreshed
                // when the load went online.
                JSONObject report = isSample ? null : preferences.getCourseReport(courseId);
                // Only courses whose validityType mentions viewingHours, and whose report has
                // timeRemaining, are checked. For example, timeRemaining 0 is saved and then ends
                // the load as "expired".
                if (report != null && validityType != null && validityType.contains("viewingHours") && report.has("timeRemaining")) {
                    int timeRemaining = report.optInt("timeRemaining", 0);
                    preferences.saveCourseValidity(courseId, timeRemaining, AppUtils.isNetworkConnected(CourseTocActivity2.this));
                    if (timeRemaining <= 0) {
                        return "expired";
                    }
                }

                // Built here so the parsing stays off the main thread. Without a report, the state
                // map is empty and items keep their defaults.
                parents = buildTree(items, readItemStates(report));
                // Set from the loaded state, so handleItemAction reports onCourseCompleted only
                // when a later completion finishes the course.
                courseCompleted = allItemsCompleted(parents);
                return "true";
            } catch (IOException e) {
                e.printStackTrace();
                return "false";
            } catch (JSONException e) {
                e.printStackTrace();
                return "false";
            }
        }

        /**
         * The saved report is the one the course list and the players update; it is refreshed from
         * the server here so completion reflects the other devices too.
         */
        private void loadReport() {
            try {
                ApiResponse response = ApiClient.sendGet("courses/" + courseId + "/report/get", new HashMap<String, String>());
                // Saved wrapped as {"course_id", "report"}. A failure is only printed, and the
                // report saved earlier stays in use.
                if (response.getStatusCode() == 200) {
                    JSONObject courseReport = new JSONObject();
                    courseReport.put("course_id", courseId);
                    courseReport.put("report", new JSONObject(response.getBody()));
                    preferences.saveCourseReport(courseId, courseReport);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A task that finishes while the screen is closing does nothing.
            if (isFinishing()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                // The repository is filled before showContents creates the fragment that takes the
                // tree from it.
                CourseTocRepository.forCourse(courseId).setParents(parents);
                setTitle(courseTitle);
                showContents();
            } else if (result.equals("Auth token do not match")) {
                AppUtils.redirectToLogin(CourseTocActivity2.this);
                finish();
            } else if (result.equals("no_internet")) {
                Toast.makeText(CourseTocActivity2.this, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                finish();
            } else if (result.equals("expired")) {
                Toast.makeText(CourseTocActivity2.this, appLevel.getLocalizedString(R.string.course_expired_msg, "course_expired_msg"), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(CourseTocActivity2.this, appLevel.getLocalizedString(R.string.somethingwentwrong2, "somethingwentwrong2"), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Completion and last video position by item id, from the report's courseItems (an array of
     * items or an object keyed by item id).
     */
    private static Map<String, JSONObject> readItemStates(JSONObject report) throws JSONException {
        Map<String, JSONObject> states = new HashMap<>();
        // A missing report or missing courseItems gives an empty map, so no item is marked
        // completed.
        if (report == null || !report.has("courseItems")) {
            return states;
        }
        Object courseItems = report.get("courseItems");
        // In the array form, each state is keyed by its own "id" field.
        if (courseItems instanceof JSONArray) {
            JSONArray array = (JSONArray) courseItems;
            for (int i = 0; i < array.length(); i++) {
                JSONObject state = array.getJSONObject(i);
                states.put(state.optString("id"), state);
            }
        } else if (courseItems instanceof JSONObject) {
            JSONObject object = (JSONObject) courseItems;
            JSONArray names = object.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                states.put(names.getString(i), object.getJSONObject(names.getString(i)));
            }
        }
        return states;
    }

    /**
     * Each entry of the items array is a parent (a label or a single item); a label's own "items"
     * are its children.
     */
    private List<CourseTocParent> buildTree(JSONArray items, Map<String, JSONObject> states) throws JSONException {
        List<CourseTocParent> parents = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject entry = items.getJSONObject(i);
            List<CourseTocItem> children = new ArrayList<>();
            // Only entries with an "items" array get children; other entries become parents with
            // none.
            JSONArray childArray = entry.optJSONArray("items");
            for (int k = 0; childArray != null && k < childArray.length(); k++) {
                children.add(buildItem(childArray.getJSONObject(k), states));
            }
            parents.add(new CourseTocParent(buildItem(entry, states), children));
        }
        // Locks are applied only after the whole tree exists, because the rule walks the items in
        // course order.
        applyPrerequisiteLocks(parents);
        return parents;
    }

    private CourseTocItem buildItem(JSONObject entry, Map<String, JSONObject> states) {
        CourseTocItem item = new CourseTocItem();
        // "id" is preferred, with "_id" as the fallback, and "" when both are absent.
        String id = entry.optString("id", entry.optString("_id", ""));
        // An entry without a type counts as a label, which allItemsCompleted skips.
        String type = entry.optString("type", "label");
        item.setId(id);
        item.setTitle(entry.optString("title", ""));
        item.setSubTitle(entry.optString("subTitle", ""));
        item.setType(type);
        item.setVideoType(entry.optString("videoType", ""));
        item.setTestStatus(entry.optString("testStatus", ""));
        item.setResourceId(iconFor(type));
        item.setPrerequisite(entry.optBoolean("isPrerequisite", false));
        item.setNewItem(entry.optBoolean("isNew", false));
        item.setLocked(entry.optBoolean("locked", false));
        item.setForceVideoCompletion(entry.optBoolean("forceVideoCompletion", false));
        item.setVideoDuration(entry.optInt("duration", 0));
        JSONObject activityData = entry.optJSONObject("activityData");
        item.setActivityDataJson(activityData == null ? "" : activityData.toString());

        // Items without a report entry keep the entity's defaults for completion and seek
        // position.
        JSONObject state = states.get(id);
        if (state != null) {
            item.setCompleted(state.optBoolean("completed", false));
            item.setVideoSeekPosition(state.optLong("seekTime", 0));
        }

        // Only pdf, audio and uploaded video count as downloadable. A video whose videoType is
        // "UPLOAD" qualifies, since case is ignored; any other videoType does not.
        boolean downloadable = type.equals("pdf") || type.equals("audio")
                || (type.equals("video") && item.getVideoType().equalsIgnoreCase("upload"));
        // The icon is hidden in samples, in courses downloaded as a whole, and when the caller
        // does not allow item downloads.
        item.setShowDownloadIcon(isItemDownloadable && !isSample && !isDownloaded && downloadable);
        // A downloadable item already on the device is marked DOWNLOADED whether or not the icon
        // is shown.
        if (downloadable && isItemDownloaded(item)) {
            item.setDownloadStatus("DOWNLOADED");
        }
        return item;
    }

    private boolean isItemDownloaded(CourseTocItem item) {
        // A pdf counts as downloaded when <base>/<userId>/<id>.pdf or <id>_open_book.pdf exists.
        // Other types ask preferences.
        if (item.getType().equals("pdf")) {
            String base = preferences.getDownloadBasePath(courseType);
            if (base.isEmpty()) {
                return false;
            }
            String folder = base + File.separator + appLevel.getUserId() + File.separator;
            return new File(folder + item.getId() + ".pdf").exists() || new File(folder + item.getId() + "_open_book.pdf").exists();
        }
        return preferences.isVideoDownloaded(item.getId());
    }

    /**
     * The same rule the fragment applies after each completion, from the start of the course: in
     * controlled flow every open item is locked; otherwise items are open up to the first open
     * prerequisite and locked after it. The fragment then unlocks the first items.
     */
    private void applyPrerequisiteLocks(List<CourseTocParent> parents) {
        if (isSample) {
            return;
        }
        // Walks each parent's item and then its children, in order. For example, outside
        // controlled flow, with A a prerequisite not yet done followed by B and C: A stays open
        // and sets found, then B and C are locked unless completed.
        boolean found = false;
        for (CourseTocParent parent : parents) {
            List<CourseTocItem> items = new ArrayList<>();
            items.add(parent.getItem());
            items.addAll(parent.getChildList());
            for (CourseTocItem item : items) {
                if (controlledFlow || found) {
                    // Completed items stay open even after an open prerequisite.
                    item.setLocked2(!item.isCompleted());
                } else {
                    item.setLocked2(false);
                    if (item.isPrerequisite() && !item.isCompleted()) {
                        found = true;
                    }
                }
            }
        }
    }

    /**
     * Any type not listed gets the grey icon.
     */
    private static int iconFor(String type) {
        switch (type) {
            case "label":
                return R.drawable.ic_toc;
            case "video":
            case "audio":
            case "liveclass":
            case "liveclassrecording":
                return R.drawable.ic_play;
            case "assessment":
            case "livetest":
                return R.drawable.ic_all;
            case "certificate":
                return R.drawable.ic_verified_account;
            case "startdiscussion":
            case "replydiscussion":
                return R.drawable.ic_chat;
            default:
                return R.drawable.ic_toc_gray;
        }
    }

    /**
     * Puts a new contents fragment in place (replacing one left from an earlier load), and the
     * discussion fragment when the course allows discussions.
     */
    private void showContents() {
        // A new fragment on every load, so it reads the current arguments, including OPEN_ITEM
        // exactly once.
        CourseTocFragment tocFragment = new CourseTocFragment();
        Bundle args = new Bundle();
        args.putString("COURSE_ID", courseId);
        args.putString("TITLE", courseTitle);
        args.putString("COURSE_TYPE", courseType);
        args.putBoolean("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
        args.putBoolean("IS_SAMPLE", isSample);
        args.putBoolean("ALLOW_DISCUSSION", allowDiscussion);
        args.putBoolean("BOOKMARK_SUPPORT", bookmarkSupport);
        if (openItemId != null) {
            args.putString("OPEN_ITEM", openItemId);
            openItemId = null;
        }
        args.putString("SAMPLE_SECTIONS", sampleSections);
        args.putBoolean("IS_CONTROLLED_FLOW", controlledFlow);
        args.putBoolean("IS_DOWNLOADED", isDownloaded);
        args.putString("COURSE_PATH", coursePath);
        tocFragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes any contents fragment left from an earlier load.
        transaction.replace(R.id.toc_frame, tocFragment);
        if (allowDiscussion && !isSample) {
            DiscussionFragment discussionFragment = new DiscussionFragment();
            Bundle discussionArgs = new Bundle();
            discussionArgs.putString("FEED_TYPE", "All");
            discussionArgs.putBoolean("FROM_COURSE_TAB", true);
            discussionArgs.putBoolean("IS_SAMPLE", isSample);
            discussionArgs.putString("CIRCLE_ID", "");
            discussionArgs.putString("ITEM_ID", "");
            discussionArgs.putString("COURSE_ID", courseId);
            discussionArgs.putString("DISCUSSION_TYPE", "");
            discussionArgs.putBoolean("IS_DOWNLOADED", isDownloaded);
            discussionFragment.setArguments(discussionArgs);
            transaction.replace(R.id.discussion_frame, discussionFragment);
        } else {
            // Removes a discussion fragment left from a load in which discussions were allowed.
            Fragment old = getSupportFragmentManager().findFragmentById(R.id.discussion_frame);
            if (old != null) {
                transaction.remove(old);
            }
        }
        // This runs from onPostExecute, which may come after the state is saved; an ordinary
        // commit would then throw, while this one can be lost on restore instead.
        transaction.commitAllowingStateLoss();

        updateTabs(openDiscussion ? 1 : 0);
        if (openDiscussion) {
            openPostIfAny();
        }
    }

    private void updateTabs(int selected) {
        // Tabs show only when discussions are allowed and the course is not a sample; otherwise a
        // request for tab 1 shows tab 0.
        boolean tabs = allowDiscussion && !isSample;
        tabLayout.setVisibility(tabs ? View.VISIBLE : View.GONE);
        int position = tabs ? selected : 0;
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        // Selects the tab only when it is not already selected. showTab is still called directly,
        // so the frames match the position either way.
        if (tab != null && !tab.isSelected()) {
            tab.select();
        }
        showTab(position);
    }

    private void showTab(int position) {
        // Exactly one of the two frames is visible for position 0 or 1.
        tocFrame.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        discussionFrame.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * A notification about one post opens it over the discussion tab.
     */
    private void openPostIfAny() {
        // Cleared first, so a discussion request is acted on once.
        openDiscussion = false;
        if (postId == null || postId.isEmpty()) {
            return;
        }
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("post_id", postId);
        // Cleared once used, so the same post is not opened again.
        postId = null;
        startActivity(intent);
    }
}
