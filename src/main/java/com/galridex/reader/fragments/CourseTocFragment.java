/*
 * Shows one course's table of contents as an expandable list and opens the entry the user picks.
 * Each item type goes to its own screen: PDFs, video and audio, live classes and recordings,
 * assessments, SCORM, web content, assignments and files. onAttach stores the host activity and
 * onCreateView builds the views and reads the arguments; onActivityCreated runs after both, loads
 * the parents from CourseTocRepository, flattens them into items, builds the adapter and registers
 * the two receivers that onDestroy removes. Background AsyncTasks fetch metadata from the server,
 * or read it from decrypted local files when the course is downloaded, and return a status string
 * that onPostExecute switches on. Lock state lives on the items: unlockFirstItems sets it at start
 * and markItemDone recomputes it after each completion.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.CourseTocAdapter2;
import app.reader.core.extractor.ExtractionException;
import app.reader.core.extractor.StreamExtractor;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.AssessmentInstructionActivity;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.CourseAssignmentActivity;
import com.galridex.reader.activity.CourseFileDownloaderActivity;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.activity.ScormActivity;
import com.galridex.reader.activity.VideoPlayerActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.activity.YouTubePlayerActivity;
import com.galridex.reader.activity.YtLiveActivity;
import com.galridex.reader.activity.ZoomLiveClassActivity;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;
import com.galridex.reader.spextractor.model.SPMedia;
import com.galridex.reader.spextractor.model.SPMeta;
import com.galridex.reader.spextractor.model.SPSubtitles;
import com.galridex.reader.spextractor2.SpFile;
import com.galridex.reader.spextractor2.GalridexExtractor;
import com.galridex.reader.spextractor2.VideoMeta;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.AssessmentLoadTask;
import com.galridex.reader.utility.CertificateDownloadTask;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.CourseTocRepository;
import com.galridex.reader.utility.DownloadUtils;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives item clicks and status events from CourseTocAdapter2, next/previous requests from the
 * host activity, and quality choices from DownloadQualityBottomSheet. The host must be a
 * CourseTocActivity2, because onAttach casts the context to that type and later code calls its
 * sequential-mode, locked-dialog and listener methods.
 */
public class CourseTocFragment extends Fragment implements CourseTocAdapter2.CourseTocListener, CourseTocActivity2.TocNavigationListener, DownloadQualityBottomSheet.DownloadQualityListener {

    /**
     * Vertical list that shows tocAdapter; found and given its layout manager in onCreateView, and
     * given its adapter in onActivityCreated.
     */
    private RecyclerView recyclerView;

    /**
     * Card around the progress label. openPdf shows it while a PDF is looked up, showProgress
     * shows it with a label, and the result handlers, the download receiver and dismissProgress
     * hide it.
     */
    private CardView progressContainer;
    /**
     * Spinner shown while video metadata, live-stream extraction and the assessment tasks run, and
     * hidden in their onPostExecute or extraction callbacks.
     */
    private ProgressBar progressBar;
    private TextView progressLabel;

    /**
     * Set in onAttach and used by every task and callback to build intents, toasts and receivers,
     * including from inner classes that run after the view is gone.
     */
    private Context context;

    /**
     * Top-level entries, each with an item and a child list. The list is null until
     * onActivityCreated and stays null if the repository returns none, which is why navigateItem,
     * markItemDone and onItemCompleted return early on null.
     */
    private List<CourseTocParent> tocParents;
    /**
     * Null until onActivityCreated gets past the null-parents check, so progressReceiver and
     * onSaveInstanceState test it first.
     */
    private CourseTocAdapter2 tocAdapter;


    /**
     * Flat copy of the tree in display order, each parent's item followed by its children; for
     * parents A with children a1 and a2, then B, it is [A, a1, a2, B]. Id lookups, first/last
     * checks and next/previous navigation all walk this list, so it has to be filled before any of
     * them run.
     */
    private final List<CourseTocItem> items = new ArrayList<>();


    /**
     * The COURSE_TYPE argument. It keys the stored download base path, is compared with "sdcard"
     * for offline assessments, and is passed on to every activity this fragment opens.
     */
    private String courseType;

    /**
     * Forced to false for sample courses. When true, markItemDone locks every item that is not
     * completed, and unlockFirstItems also unlocks the first uncompleted item.
     */
    private boolean isControlledFlow;
    /**
     * True when the whole course is on the device. PDFs, uploaded videos and audio are then read
     * through decryptManager instead of being fetched, and decryptManager is created up front in
     * onActivityCreated.
     */
    private boolean isDownloaded;

    /**
     * Ids a preview may open, parsed from the SAMPLE_SECTIONS JSON array. openItem shows the
     * no-preview message for any other id, so an empty or unparsable array blocks every item of a
     * sample course.
     */
    private final ArrayList<String> sampleSections = new ArrayList<>();

    public boolean isSample = false;

    private String courseId;

    /**
     * Captured in onCreateView and read in onActivityCreated, which depends on that order.
     */
    private Bundle arguments;

    private ApplicationLevel appLevel;

    /**
     * Reads decrypted metadata and file locations for a downloaded course. It is built by
     * initDecryptManager, eagerly for downloaded courses and otherwise the first time a PDF, video
     * or audio path needs it.
     */
    private CourseDecryptManager decryptManager;

    /**
     * Assigned in onActivityCreated; reads and writes the download base paths, the default
     * download quality, Android options and the stored live-class download JSON.
     */
    private AppSettingsStore preferences;

    /**
     * The field's initial value is replaced in onActivityCreated by the ALLOW_DISCUSSION argument,
     * which defaults to false when absent.
     */
    private boolean allowDiscussion = true;

    private String courseTitle;

    /**
     * IS_ITEM_DOWNLOADABLE argument. It chooses the adapter's mode and decides whether a PDF click
     * in a full course goes through the adapter's download handling before opening.
     */
    private boolean isItemDownloadable;

    /**
     * Id of the PDF queued by enqueuePdfDownload; -1 until one is queued. The completion receiver
     * ignores every broadcast while it is -1 and any broadcast carrying a different id.
     */
    private long downloadId = -1;

    /**
     * Obtained in enqueuePdfDownload; the receiver only queries it after downloadId matches, so it
     * is set by then.
     */
    private DownloadManager downloadManager;

    private CourseTocActivity2 activity;

    /**
     * Only one assessment start lookup is kept. loadAssessmentMeta cancels the running one, so a
     * quick second tap shows only the newer result.
     */
    private AssessmentStartTask assessmentStartTask;

    /**
     * Defaults to true and is set from each fetched video's metadata; the same field is passed to
     * the live players, so they carry the value of the last video looked up.
     */
    private boolean videoAllowWatermark = true;

    /**
     * Set by openPdf from the server (decrypted) or from local metadata, then read by
     * openPdfPlayer.
     */
    private String pdfPassword = "";

    /**
     * Set by openPdf or by the download receiver from the finished file's local path, then read by
     * openPdfPlayer.
     */
    private String pdfPath = "";

    /**
     * Set from the PDF metadata; in the online branch a sample course leaves it untouched. It
     * decides whether a separate downloadable copy is looked up and fetched.
     */
    private boolean allowDownload = false;

    private boolean pdfAllowWatermark = false;

    private boolean bookmarkSupport = false;

    /**
     * From the GO_TO_PAGE argument; openPdfPlayer adds it to the intent only when it is above 0,
     * so 0 means no jump.
     */
    private int goToPage = 0;

    /**
     * Holds the offline assessment instruction lookup; loadAssessmentInstructions cancels the
     * previous one before starting another.
     */
    private AssessmentInstructionTask assessmentInstructionTask;

    /**
     * Created in registerDownloadReceiver and removed in unregisterDownloadReceiver; stays null if
     * onActivityCreated returns before registering it.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * Item and index recorded when a PDF download is queued, so the completion receiver can open
     * the right item once the file arrives.
     */
    private CourseTocItem pendingItem;
    private String pendingIndex;

    /**
     * COURSE_PATH argument. A value starting with "content" is treated as a document tree URI; any
     * other value is a file path, and an empty one is replaced by a default path in
     * initDecryptManager.
     */
    private String coursePath = "";

    private CertificateDownloadTask certificateTask;

    /**
     * Elapsed realtime of the last click openItem accepted, used for its one-second debounce.
     */
    private long lastClickTime = 0;

    /**
     * Receives the local "PUBLISH_DOWNLOAD_PROGRESS" broadcasts and copies the status and
     * percentage onto the matching row. Broadcasts for other courses are ignored, and a missing
     * PROGRESS extra counts as 0.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The adapter is missing until onActivityCreated finishes, and for good if the
            // repository had no parents.
            if (tocAdapter == null) {
                return;
            }
            String courseId = intent.getStringExtra("COURSE_ID");
            String itemId = intent.getStringExtra("ITEM_ID");
            // Compares against this fragment's course id; the receiver is registered after
            // courseId is read, so the field is set here. A broadcast with no COURSE_ID gives null
            // and is dropped.
            if (!CourseTocFragment.this.courseId.equals(courseId)) {
                return;
            }
            int progress = intent.getIntExtra("PROGRESS", 0);
            String status = intent.getStringExtra("STATUS");
            tocAdapter.setItemStatus(itemId, status, progress);


        }
    };

    /**
     * Returns the id of the first non-label entry after itemId in items. It returns "" when the
     * list is empty, itemId is absent, or only labels follow it. Example over [L1, a, L2, b]: next
     * of a skips L2 and gives b; next of b gives "".
     */
    private String findNextItemId(String itemId) {
        if (items.size() < 1) {
            return "";
        }
        boolean found = false;
        for (CourseTocItem item : items) {
            // Once the match has been seen, every later entry is a candidate and the first
            // non-label one wins; labels between them are passed over.
            if (found) {
                if (!item.getType().equals("label")) {
                    return item.getId();
                }
            } else if (item.getId().equals(itemId)) {
                found = true;
            }
        }
        return "";
    }

    /**
     * Returns the nearest non-label entry before itemId. Gives "" when itemId is first or absent,
     * the list is empty, or only labels precede it. Example over [L1, a, L2, b]: previous of b is a.
     */
    private String findPreviousItemId(String itemId) {
        // Returning early for the first entry lets the loop below stop before index 0.
        if (items.size() < 1 || items.get(0).getId().equals(itemId)) {
            return "";
        }
        // Scans from the end, so with a repeated id the last occurrence is the one used; the inner
        // loop then walks back past labels.
        for (int i = items.size() - 1; i > 0; i--) {
            if (items.get(i).getId().equals(itemId)) {
                for (int j = i - 1; j >= 0; j--) {
                    if (!items.get(j).getType().equals("label")) {
                        return items.get(j).getId();
                    }
                }
                return "";
            }
        }
        return "";
    }

    /**
     * Builds decryptManager from coursePath. A document tree URI is searched for this course's
     * folder; a file path is used as is, or built from the stored base path when it is empty.
     * Callers check decryptManager for null first, so this runs once unless the null check is
     * skipped.
     */
    private void initDecryptManager() {

        if (coursePath.startsWith("content")) {
            Uri uri = Uri.parse(coursePath);
            DocumentFile fileFolder = DocumentFile.fromTreeUri(context, uri);

            // The course folder is first looked up by its exact name, the course id.
            DocumentFile courseFolder = fileFolder.findFile(courseId);
            if (courseFolder == null) {
                // With no exact match, the first child whose name contains the course id is taken;
                // for course "c1" a folder named "c1_copy" matches.
                DocumentFile[] files = fileFolder.listFiles();
                if (files != null) {
                    for (DocumentFile file : files) {
                        if (file.getName().contains(courseId)) {
                            courseFolder = fileFolder.findFile(file.getName());
                            break;
                        }
                    }
                }
            }
            // courseFolder stays null when no child matches and is passed on as null.
            decryptManager = CourseDecryptManager.getDocumentInstance(context, courseId, courseFolder);

        } else {
            if (coursePath.isEmpty()) {
                // Default layout is base, user id, then course id; with base "/b", user "u" and
                // course "c" the path is "/b/u/c". This reads preferences, so it needs preferences
                // to be assigned.
                coursePath = preferences.getDownloadBasePath("") + File.separator + appLevel.getUserId() + File.separator + courseId;
            }
            decryptManager = CourseDecryptManager.getFileInstance(courseId, coursePath);
        }
    }

    /**
     * Compares with the first entry as stored, even when that entry is a label; an empty list
     * gives false.
     */
    private boolean isFirstItem(String itemId) {
        if (items.size() > 0) {
            return items.get(0).getId().equals(itemId);
        }
        return false;
    }

    /**
     * Compares with the final entry of items, label or not; an empty list gives false.
     */
    private boolean isLastItem(String itemId) {
        int lastIndex = items.size() - 1;
        if (lastIndex >= 0) {
            return items.get(lastIndex).getId().equals(itemId);
        }
        return false;
    }

    /**
     * Dialog callback for requestPermission. It closes the dialog and asks the system for the
     * permissions; the result is delivered to the host activity, since the request is made on it.
     */
    private void grantStoragePermission(final String[] permissions, final int requestCode,
                                        DialogInterface dialog, int which) {
        dialog.dismiss();
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }


    /**
     * Offline assessment path. The running lookup is cancelled first, so its onPostExecute does
     * not run and only the newest tap opens a screen.
     */
    private void loadAssessmentInstructions(final CourseTocItem item, final String index) {
        if (assessmentInstructionTask != null) {
            assessmentInstructionTask.cancel(true);
        }
        assessmentInstructionTask = new AssessmentInstructionTask(item, index);
        assessmentInstructionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the assessment instruction screen, or starts the test at once through
     * AssessmentLoadTask when instructions are hidden and have no visible text. With
     * showInstructions true or null instructions, the instruction screen always opens. A finishing
     * host activity gets a toast instead of a new screen.
     */
    private void openAssessmentInstruction(String title, String id, String index, boolean isCompleted, String instructions, boolean showInstructions) {
        if (!showInstructions && instructions != null) {
            // Jsoup extracts the text of the body, so markup with no text, such as "<p></p>",
            // counts as empty.
            String body = Jsoup.parse(instructions).select("body").text();
            if (instructions.isEmpty() || body.isEmpty()) {
                new AssessmentLoadTask(context, title, id, courseId, courseType, false, bookmarkSupport, isDownloaded, isControlledFlow, index, isSample, isCompleted).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
        }

        // Checks the context's activity state, since starting a screen from a finishing activity
        // is pointless; the toast is shown instead.
        if (!((Activity) context).isFinishing()) {
            Intent assessmentIntent = new Intent(context, AssessmentInstructionActivity.class);
            assessmentIntent.putExtra("TITLE", title);
            assessmentIntent.putExtra("ITEM_ID", id);
            assessmentIntent.putExtra("COURSE_ID", courseId);
            assessmentIntent.putExtra("COURSE_TYPE", courseType);
            assessmentIntent.putExtra("IS_DOWNLOADED", isDownloaded);
            assessmentIntent.putExtra("SOLUTION_MODE", false);
            assessmentIntent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
            assessmentIntent.putExtra("IS_COMPLETED", isCompleted);
            assessmentIntent.putExtra("INDEX", index);
            assessmentIntent.putExtra("ASSESSMENT_INSTRUCTION", instructions);
            assessmentIntent.putExtra("SHOW_DEFAULT_INSTRUCTIONS", showInstructions);
            assessmentIntent.putExtra("BOOKMARK_SUPPORT", bookmarkSupport);
            assessmentIntent.putExtra("IS_SAMPLE", isSample);
            startActivity(assessmentIntent);
        } else {
            Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Finds where the PDF for item comes from and then opens it, shows its availability window, or
     * queues a download. doInBackground returns a status string: "true", "download",
     * "re-download", "not_availabe", "no_internet", "Auth token do not match", or "false" for
     * other failures. onPostExecute switches on it. The task writes the shared fields pdfPath,
     * pdfPassword, allowDownload and pdfAllowWatermark, which openPdfPlayer and the download
     * receiver read later.
     */
    private void openPdf(final CourseTocItem item, final String index) {
        AsyncTask<Void, Void, String> getPdfPath = new AsyncTask<Void, Void, String>() {

            // start and end hold the formatted window for the availability alert; extension
            // becomes "_open_book.pdf" when the downloadable copy is looked up.
            String start;
            String end;
            String pdfUrl = null;
            String extension = ".pdf";

            @Override
            protected String doInBackground(Void... params) {

                // This branch runs for courses and items not on the device; downloaded ones skip
                // to the local branch below.
                if (!isDownloaded && !item.getDownloadStatus().equalsIgnoreCase("DOWNLOADED")) {

                    String response;

                    if (AppUtils.isNetworkConnected(context)) {
                        // apiResponse starts as an empty-body response, so the checks after the
                        // try still have an object when the request throws.
                        ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
                        Map<String, String> params1 = new HashMap<>();
                        try {
                            String url;
                            boolean withAuth;
                            // Previews use the preview path without authentication; full courses
                            // ask for API version 2 and send the session.
                            if (isSample) {
                                url = "v1/preview/courses/" + courseId + "/pdfs/" + item.getId() + "/get";
                                withAuth = false;
                            } else {
                                params1.put("apiVersion", "2");
                                url = "v1/courses/" + courseId + "/pdfs/" + item.getId() + "/get";
                                withAuth = true;
                            }
                            apiResponse = ApiClient.sendGetAfterLogin(url, params1, withAuth);
                        } catch (IllegalStateException | IOException e) {
                            e.printStackTrace();
                        }

                        // The server's session-mismatch body is passed through unchanged so
                        // onPostExecute can send the user to login.
                        if (apiResponse.getBody().equals("Auth token do not match")) {
                            return "Auth token do not match";
                        }
                        if (apiResponse.getStatusCode() == 200) {
                            try {
                                JSONObject jsonObj = new JSONObject(apiResponse.getBody());

                                // Only "timebased" items are checked. isAvailable defaults to true
                                // when absent, so only an explicit false blocks the item, and the
                                // window comes from startTime and endTime.
                                if (jsonObj.has("availability")) {
                                    String availablity = jsonObj.getString("availability");
                                    if (availablity.equalsIgnoreCase("timebased")) {

                                        boolean isAvailable = jsonObj.optBoolean("isAvailable", true);
                                        if (!isAvailable) {
                                            start = AppUtils.formatTimestamp(jsonObj.getLong("startTime"), "dd/MM/yyyy hh:mm aaa");
                                            end = AppUtils.formatTimestamp(jsonObj.getLong("endTime"), "dd/MM/yyyy hh:mm aaa");
                                            return "not_availabe";
                                        }
                                    }
                                }

                                // A missing "url" throws JSONException, which ends the lookup as
                                // "false".
                                pdfUrl = jsonObj.getString("url");

                                if (!isSample) {
                                    if (jsonObj.has("allowDownload")) {
                                        allowDownload = jsonObj.getBoolean("allowDownload");
                                    }
                                }
                                if (jsonObj.has("allowWatermark")) {
                                    pdfAllowWatermark = jsonObj.getBoolean("allowWatermark");
                                }

                                // The password arrives encrypted under "p" and is decrypted with
                                // the course's manager, which is created here if this course has
                                // none yet.
                                if (jsonObj.has("p")) {
                                    if (decryptManager == null) {
                                        initDecryptManager();
                                    }
                                    pdfPassword = decryptManager.decryptString(jsonObj.getString("p"));
                                }
                            } catch (JSONException ex) {

                                ex.printStackTrace();
                                return "false";
                            }

                            // A stored base path means copies may already be on the device. The
                            // view-only copy is base/userId/itemId.pdf and the downloadable copy
                            // ends in "_open_book.pdf"; with base "/b", user "u" and item "i" they
                            // are "/b/u/i.pdf" and "/b/u/i_open_book.pdf". A missing copy returns
                            // "download".
                            if (preferences.getDownloadBasePath(courseType).length() > 0) {
                                File file = new File(preferences.getDownloadBasePath(courseType) + "/" + appLevel.getUserId() + "/" + item.getId() + extension);
                                if (!file.exists()) {
                                    // Not downloadable: the view URL from the get response is
                                    // queued under the ".pdf" name.
                                    if (!allowDownload) {
                                        return "download";
                                    }
                                    extension = "_open_book.pdf";
                                    file = new File(preferences.getDownloadBasePath(courseType) + "/" + appLevel.getUserId() + "/" + item.getId() + extension);
                                    if (!file.exists()) {
                                        // Downloadable and neither copy present: the separate
                                        // download URL is fetched and queued under the
                                        // "_open_book.pdf" name.
                                        pdfUrl = fetchPdfUrl();
                                        return "download";
                                    }
                                }
                                // Whichever copy exists is opened from its absolute path.
                                pdfPath = file.getAbsolutePath();
                                response = "true";
                            } else {
                                // No base path stored yet, so there is nothing local to check. A
                                // downloadable item needs its download URL, and an empty result
                                // fails; otherwise the view URL is queued.
                                if (allowDownload) {
                                    pdfUrl = fetchPdfUrl();
                                    if (pdfUrl.isEmpty()) {
                                        return "false";
                                    }
                                }
                                response = "download";
                            }
                        } else {
                            response = "false";
                        }
                    } else {
                        response = "no_internet";
                    }
                    return response;
                }

                // Downloaded course: check time-based availability online when possible
                boolean checkedOnline = false;
                // Even for a downloaded course, the server's availability is preferred when
                // online. Any error in this block is swallowed and the local check below takes
                // over.
                if (AppUtils.isNetworkConnected(context)) {
                    try {
                        Map<String, String> onlineParams = new HashMap<>();
                        onlineParams.put("apiVersion", "2");
                        // Always the authenticated full-course path, since a downloaded course is
                        // never a sample here.
                        ApiResponse onlineResponse = ApiClient.sendGetAfterLogin("v1/courses/" + courseId + "/pdfs/" + item.getId() + "/get", onlineParams, true);
                        if (onlineResponse.getStatusCode() == 200) {
                            try {
                                JSONObject onlineJson = new JSONObject(onlineResponse.getBody());
                                if (onlineJson.has("availability")) {
                                    String availability = onlineJson.getString("availability");
                                    if (availability.equalsIgnoreCase("timebased")) {
                                        boolean isAvailable = onlineJson.optBoolean("isAvailable", true);
                                        if (!isAvailable) {
                                            start = AppUtils.formatTimestamp(onlineJson.getLong("startTime"), "dd/MM/yyyy hh:mm aaa");
                                            end = AppUtils.formatTimestamp(onlineJson.getLong("endTime"), "dd/MM/yyyy hh:mm aaa");
                                            return "not_availabe";
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                            // Set whenever the server answered 200, even if the body had no
                            // availability or failed to parse, which turns off the local window
                            // check below.
                            checkedOnline = true;
                        }
                    } catch (Exception e) {
                    }
                }
                // Local reading needs the manager; it exists already when the whole course is
                // downloaded, but a single downloaded item may need it created here.
                if (decryptManager == null) {
                    initDecryptManager();
                }

                try {
                    JSONObject itemMeta = new JSONObject(decryptManager.readDecryptedJson(item.getId()));

                    // Only check local timebased if online check didn't run
                    if (!checkedOnline && itemMeta.has("availability")) {
                        // The local check uses the clock, not a stored flag. With startTime 1000
                        // and endTime 2000, now 1000 and now 2000 are both refused and now 1500
                        // passes.
                        String availability = itemMeta.getString("availability");
                        if (availability.equalsIgnoreCase("timebased")) {
                            long now = System.currentTimeMillis();
                            if (now <= itemMeta.getLong("startTime") || now >= itemMeta.getLong("endTime")) {
                                start = AppUtils.formatTimestamp(itemMeta.getLong("startTime"), "dd/MM/yyyy hh:mm aaa");
                                end = AppUtils.formatTimestamp(itemMeta.getLong("endTime"), "dd/MM/yyyy hh:mm aaa");
                                return "not_availabe";
                            }
                        }
                    }
                    // The local password is used as read, without decryption; when "p" is absent
                    // it comes from the nested resource object, and a missing one throws and ends
                    // as "false".
                    if (itemMeta.has("p")) {
                        pdfPassword = itemMeta.getString("p");
                    } else {
                        JSONObject resource = itemMeta.getJSONObject("galridex:resource");
                        pdfPassword = resource.getString("galridex:password");
                    }

                    if (itemMeta.has("allowDownload")) {
                        allowDownload = itemMeta.getBoolean("allowDownload");
                    }
                    if (itemMeta.has("allowWatermark")) {
                        pdfAllowWatermark = itemMeta.getBoolean("allowWatermark");
                    }

                    // For file paths, a missing file means the local copy is gone and returns
                    // "re-download"; content URIs are not checked for existence.
                    pdfPath = decryptManager.getBookPdfPath(item.getId());
                    File file = new File(pdfPath);
                    if (!pdfPath.startsWith("content") && !file.exists()) {
                        return "re-download";
                    }
                    return "true";
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
            }

            @Override
            protected void onPostExecute(String s) {
                // The task can finish after the fragment is detached, when its views and context
                // must not be used.
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                Toast toast;
                // The pending pair is recorded before the permission check, so the completion
                // receiver can open the right item when this download finishes.
                if (s.equals("download")) {
                    pendingItem = item;
                    pendingIndex = index;

                    final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    // Below Android 10, without storage permission the user is asked, and the
                    // download is not started here. The app's own files folder needs no
                    // permission from Android 10 on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !AppUtils.hasPermissions(context, permissions)) {
                        // The progress card is hidden here because no download starts; after the
                        // user answers, the item has to be tapped again.
                        progressContainer.setVisibility(View.GONE);
                        requestPermission();
                        return;
                    }

                    // On success the progress card stays visible; the download receiver hides it
                    // on success or failure.
                    try {
                        enqueuePdfDownload(pdfUrl, item.getTitle(), item.getId(), extension);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        toast = Toast.makeText(context, appLevel.getLocalizedString(R.string.storage_error, "storage_error"), Toast.LENGTH_LONG);
                        toast.show();
                    }

                } else if (s.equals("not_availabe")) {
                    // not_availabe shows the window computed in doInBackground in a dismissible
                    // alert.
                    progressContainer.setVisibility(View.GONE);
                    String msg = appLevel.getFormattedLocalizedString(R.string.item_availability_alert, "item_availability_alert", start, end);
                    new AlertDialog.Builder(activity)
                            .setMessage(msg)
                            .setCancelable(true)
                            .setPositiveButton(appLevel.getLocalizedString(R.string.ok, "ok"), (dialog, which) -> dialog.dismiss())
                            .show();
                } else if (s.equals("true")) {
                    progressContainer.setVisibility(View.GONE);
                    openPdfPlayer(item, index);
                } else if (s.equals("offline")) {
                    progressContainer.setVisibility(View.GONE);
                } else if (s.equals("re-download")) {
                    progressContainer.setVisibility(View.GONE);
                    Toast.makeText(context, "Downloaded file is missing. We are downloading it again.", Toast.LENGTH_SHORT).show();
                    item.setDownloadStatus("NONE");
                    tocAdapter.onItemClicked(item);
                } else if (s.equals("no_internet")) {
                    progressContainer.setVisibility(View.GONE);
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                } else if (s.equals("Auth token do not match")) {
                    AppUtils.redirectToLogin(context);
                    getActivity().finish();
                } else {
                    progressContainer.setVisibility(View.GONE);
                    toast = Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressContainer.setVisibility(View.VISIBLE);
            }

            // Asks the download endpoint for the file URL, without the authenticated call the get
            // request uses. It runs on the background thread, and any request or parse failure
            // returns "", which callers treat as no URL.
            private String fetchPdfUrl() {
                ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> params2 = new HashMap<>();
                try {
                    apiResponse = ApiClient.sendGet("courses/" + courseId + "/pdfs/" + item.getId() + "/download", params2);
                } catch (IllegalStateException e) {
                    e.printStackTrace();

                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (apiResponse.getStatusCode() == 200) {
                    try {
                        JSONObject urlObj = new JSONObject(apiResponse.getBody());
                        return urlObj.getString("url");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        return "";
                    }
                }
                return "";
            }
        };
        // execute runs on AsyncTask's serial executor, while the assessment tasks use the thread
        // pool.
        getPdfPath.execute(null, null, null);
    }

    /**
     * Sets the initial lock state. The first pass unlocks the first openable item: the first
     * non-label parent, or the first non-label child of the earliest label parent that has one.
     * For controlled flow a second pass unlocks the first item not yet completed, treating
     * completed parents like labels. Example over [Label(x done, y), z]: the first pass unlocks x
     * and the second unlocks y.
     */
    private void unlockFirstItems() {
        boolean found = false;
        for (CourseTocParent parentItem : tocParents) {
            final CourseTocItem item = parentItem.getItem();
            // A label parent is never unlocked itself; its children are searched, and a label
            // parent with no openable child moves the search on to the next parent.
            if (item.getType().equalsIgnoreCase("label")) {
                if (parentItem.getChildList().size() > 0) {
                    for (CourseTocItem child : parentItem.getChildList()) {
                        if (!child.getType().equalsIgnoreCase("label")) {
                            child.setLocked2(false);
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
            } else {
                // The first non-label parent ends the pass even if it is already unlocked.
                item.setLocked2(false);
                break;
            }
        }

        // Without controlled flow, lock state beyond the first item comes from the adapter's data
        // and markItemDone.
        if (!isControlledFlow) {
            return;
        }

        found = false;
        for (CourseTocParent parentItem : tocParents) {
            final CourseTocItem item = parentItem.getItem();
            // Completed parents are passed over like labels, but their children are still searched
            // for the first uncompleted entry.
            if (item.getType().equalsIgnoreCase("label") || item.isCompleted()) {
                // Label or completed item: unlock the first open child instead
                if (parentItem.getChildList().size() > 0) {
                    for (CourseTocItem child : parentItem.getChildList()) {
                        if (child.getType().equalsIgnoreCase("label") || child.isCompleted()) {
                            continue;
                        }
                        child.setLocked2(false);
                        found = true;
                        break;
                    }
                    if (found) {
                        break;
                    }
                }
                continue;
            }
            item.setLocked2(false);
            break;
        }

    }

    /**
     * Three toasts that differ only in message: a locked item in controlled flow, an item outside
     * the preview, and an unmet prerequisite.
     */
    private void showLockedItemMessage() {
        Toast.makeText(context, appLevel.getLocalizedString(R.string.locked_item_msg, "locked_item_msg"), Toast.LENGTH_LONG).show();
    }

    private void showNoPreviewMessage() {
        Toast.makeText(context, appLevel.getLocalizedString(R.string.no_preview_msg, "no_preview_msg"), Toast.LENGTH_LONG).show();
    }

    private void showPrerequisiteMessage() {
        Toast.makeText(context, appLevel.getLocalizedString(R.string.prerequisite_item_msg, "prerequisite_item_msg"), Toast.LENGTH_LONG).show();
    }

    /**
     * Only one certificate download runs; a second tap cancels the first before starting again.
     */
    private void startCertificateTask() {
        if (certificateTask != null) {
            certificateTask.cancel(true);
        }
        certificateTask = new CertificateDownloadTask(context, courseId);
        certificateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Online assessment path; the running lookup is cancelled so only the newest tap opens a
     * screen or dialog.
     */
    private void loadAssessmentMeta(CourseTocItem item, String index) {
        if (assessmentStartTask != null) {
            assessmentStartTask.cancel(true);
        }
        assessmentStartTask = new AssessmentStartTask(item, index);
        assessmentStartTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Queues the PDF with the system DownloadManager and records its id for the completion
     * receiver. The file lands in the app's external files directory under
     * ".Download/<userId>/<itemId><ext>"; with user "u", item "i" and ext "_open_book.pdf" that is
     * ".Download/u/i_open_book.pdf". A null or empty url queues nothing and leaves downloadId as
     * it was.
     */
    private void enqueuePdfDownload(String url, String contentTitle, String itemId, String ext) {

        if (url == null || url.isEmpty()) {
            return;
        }
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        String title = "";
        request.setDescription(title)
                .setTitle(contentTitle);

        // Both mobile data and Wi-Fi are allowed, and the system notification stays visible while
        // the file downloads.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setMimeType("application/pdf");
        request.setDestinationInExternalFilesDir(context, ".Download/" + appLevel.getUserId(), itemId + ext);

        // The manager is kept in the field because the receiver queries it by id when the
        // broadcast arrives.
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // Storing the id is what lets the receiver match this download's broadcast; each call
        // replaces the previous id, so only the latest queued PDF is followed.
        downloadId = downloadManager.enqueue(request);
    }

    /**
     * Starts the PDF player with the path, password and permission flags left in the fields by
     * openPdf or the download receiver, so it has to run after one of them has set those values
     * for this item.
     */
    private void openPdfPlayer(CourseTocItem item, String index) {
        final Intent intent = new Intent(context, CoursePdfPlayerActivity.class);
        intent.putExtra("TITLE", item.getTitle());
        intent.putExtra("ITEM_ID", item.getId());
        intent.putExtra("IS_DOWNLOADED", isDownloaded);
        intent.putExtra("ALLOW_DOWNLOAD", allowDownload);
        intent.putExtra("ALLOW_WATER_MARK", pdfAllowWatermark);
        intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
        intent.putExtra("PASS", pdfPassword);
        intent.putExtra("PATH", pdfPath);
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("COURSE_TYPE", courseType);
        intent.putExtra("INDEX", index);
        intent.putExtra("IS_SAMPLE", isSample);
        intent.putExtra("ALLOW_DISCUSSION", allowDiscussion);
        intent.putExtra("IS_COMPLETED", item.isCompleted());
        intent.putExtra("BOOKMARK_SUPPORT", bookmarkSupport);
        if (goToPage > 0) {
            intent.putExtra("GO_TO_PAGE", goToPage);
        }
        startActivity(intent);
    }

    /**
     * Linear search of items by exact id, returning the first match or null.
     */
    private CourseTocItem findItemById(String itemId) {
        for (CourseTocItem item : items) {
            if (item.getId().equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Finds how to play a video or audio item and starts the matching player. Downloaded uploads
     * and audio take a local path that returns "upload" or "audio" after an availability check.
     * Other items fetch metadata and return the item's type, or for "youtube" the YouTube link
     * itself. onPostExecute switches on that string, and the inner helpers build the player
     * intents.
     */
    private void openVideo(CourseTocItem item) {
        // Player choice for YouTube links: "plyr" sends the video id to YouTubePlayerActivity; any
        // other value, including the default "youtube", tries stream extraction first.
        final String defaultPlayer = preferences.getAndroidOption("videoSetting", "recordedYoutubeVideoPlayer", "youtube");

        // Captured before the task starts because doInBackground reads them off the main thread.
        final String itemId = item.getId();
        String downloadStatus = item.getDownloadStatus();
        String videoType = item.getVideoType();
        final String itemType = item.getType();

        AsyncTask<Void, Void, String> getVideoMetaTask = new AsyncTask<Void, Void, String>() {

            // Filled in doInBackground and read in onPostExecute and the launch helpers, always on
            // the same task instance.
            String videoUrl = "";
            String videoDesc = "";
            String videoFiles = "";
            boolean isVimeoHls = false;
            boolean isLink = false;
            String start;
            String end;
            JSONArray captions = null;

            @Override
            protected String doInBackground(Void... params) {

                // Local path: the course or the item is downloaded, and the item is an uploaded
                // video or an audio item. A null video type makes it depend on the item type
                // alone.
                if ((isDownloaded || downloadStatus.equalsIgnoreCase("DOWNLOADED")) && ((videoType != null && videoType.equals("upload")) || itemType.equals("audio"))) {
                    if (AppUtils.isNetworkConnected(context)) {
                        try {
                            Map<String, String> getMetaParam = new HashMap<>();
                            getMetaParam.put("apiVersion", "2");
                            // Online, the latest metadata is fetched and its resource object
                            // overwrites the saved <itemId>.json under the download directory,
                            // user and course, so later offline checks use fresh data.
                            ApiResponse getMetaResponse = ApiClient.sendGetAfterLogin("courses/" + courseId + "/videos/" + itemId + "/get", getMetaParam, true);
                            if (getMetaResponse.getStatusCode() == 200) {
                                JSONObject respObj = new JSONObject(getMetaResponse.getBody());
                                JSONObject meta = respObj.getJSONObject("galridex:resource");
                                File directory = new File(DownloadUtils.getDownloadDirectory(context) + "/" + appLevel.getUserId() + "/" + courseId);
                                File file = new File(directory, itemId + ".json");
                                FileUtils.writeStringToFile(file, meta.toString());

                                // Time windows here follow the server's isAvailable flag,
                                // defaulting to available; any failure in this block is ignored
                                // and playback goes ahead.
                                if (meta.has("galridex:availability")) {
                                    String availablity = meta.getString("galridex:availability");
                                    if (availablity.equalsIgnoreCase("timebased")) {
                                        boolean isAvailable = meta.optBoolean("galridex:isAvailable", true);
                                        if (!isAvailable) {
                                            start = AppUtils.formatTimestamp(meta.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                                            end = AppUtils.formatTimestamp(meta.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                                            return "not_availabe";
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }

                    } else {
                        // Local timebased check
                        if (decryptManager == null) {
                            initDecryptManager();
                        }
                        try {
                            // Offline, availability is judged from the isAvailable flag saved in
                            // the local metadata, not from the clock as openPdf does; read errors
                            // are ignored.
                            JSONObject metaData = new JSONObject(decryptManager.readJson(itemId));
                            if (metaData.has("galridex:availability")) {
                                String availablity = metaData.getString("galridex:availability");
                                if (availablity.equalsIgnoreCase("timebased")) {
                                    boolean isAvailable = metaData.optBoolean("galridex:isAvailable", true);
                                    if (!isAvailable) {
                                        start = AppUtils.formatTimestamp(metaData.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                                        end = AppUtils.formatTimestamp(metaData.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                                        return "not_availabe";
                                    }
                                }
                            }

                        } catch (Exception e) {
                        }
                    }
                    // The returned string picks the audio or upload branch of onPostExecute; the
                    // local path never reaches the network code below.
                    if (itemType.equalsIgnoreCase("audio")) {
                        return itemType;
                    }
                    return "upload";
                }

                String response;

                if (AppUtils.isNetworkConnected(context)) {

                    // Starts with an empty body so the checks after the try still have an object
                    // when the request throws.
                    ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
                    Map<String, String> params1 = new HashMap<>();
                    try {
                        // Previews use the preview path without the session; full courses ask for
                        // API version 2 with the session.
                        if (isSample) {
                            apiResponse = ApiClient.sendGet("preview/courses/" + courseId + "/videos/" + itemId + "/get", params1);
                        } else {
                            params1.put("apiVersion", "2");
                            apiResponse = ApiClient.sendGetAfterLogin("courses/" + courseId + "/videos/" + itemId + "/get", params1, true);
                        }
                        // An empty response means the request went through; it is replaced by the
                        // type or an error below.
                        response = "";
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        response = "false";
                    } catch (IOException e) {
                        e.printStackTrace();
                        response = "false";
                    }
                    if (apiResponse.getBody().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    }

                    if (apiResponse.getStatusCode() == 200) {
                        try {
                            JSONObject jObj = new JSONObject(apiResponse.getBody());

                            JSONObject video = jObj.getJSONObject("galridex:resource");

                            // Time-based availability check
                            if (video.has("galridex:availability")) {
                                String availablity = video.getString("galridex:availability");
                                if (availablity.equalsIgnoreCase("timebased")) {
                                    boolean isAvailable = video.optBoolean("galridex:isAvailable", true);
                                    if (!isAvailable) {
                                        start = AppUtils.formatTimestamp(video.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                                        end = AppUtils.formatTimestamp(video.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                                        return "not_availabe";
                                    }
                                }
                            }

                            // Watermark defaults to on when the flag is missing; it is stored in
                            // the field, so later players opened from this fragment also see it.
                            videoAllowWatermark = video.optBoolean("galridex:allowWatermark", true);
                            // A video still being processed, or one whose completed flag is
                            // explicitly false, stops here with its own message; a missing
                            // completed flag counts as done.
                            if (video.optBoolean("galridex:underProcess", false)) {
                                return "underProcess";
                            }

                            if (!video.optBoolean("galridex:completed", true)) {
                                return "not_completed";
                            }

                            videoDesc = video.optString("galridex:description", "");

                            // The type becomes the result unless a branch below returns something
                            // else.
                            String type = video.getString("galridex:type");
                            response = type;
                            // Captions are only taken for uploaded videos and later reach the
                            // player as a JSON string.
                            if (type.equalsIgnoreCase("upload") && video.has("captions")) {
                                captions = video.getJSONArray("captions");
                            }
                            // An uploaded video with an online link keeps that link, which
                            // onPostExecute plays as a YouTube video when the link names YouTube.
                            if (type.equalsIgnoreCase("upload") && video.has("galridex:uploadVideoOnlineLink")) {
                                videoUrl = video.getString("galridex:uploadVideoOnlineLink");
                            } else if (type.equalsIgnoreCase("embedCode")) {
                                videoUrl = video.getString("galridex:link");
                            } else if (type.equalsIgnoreCase("sproutvideo")) {
                                // The per-quality file map arrives encrypted and is decrypted with
                                // a new manager built without course data. Without it, the plain
                                // link is kept and opened in YouTubePlayerActivity with type
                                // "sproutvideo".
                                if (video.has("galridex:videoFiles")) {
                                    CourseDecryptManager manager = new CourseDecryptManager();
                                    videoFiles = manager.decryptString(video.getString("galridex:videoFiles"));
                                } else {
                                    videoUrl = video.getString("galridex:sproutvideoLink");
                                }
                            } else if (type.equals("audio")) {
                                return "audio";
                            } else if (type.equals("vimeo")) {
                                if (video.has("galridex:hlsUrl")) {
                                    CourseDecryptManager manager = new CourseDecryptManager();
                                    videoUrl = manager.decryptString(video.getString("galridex:hlsUrl"));
                                    isVimeoHls = true;
                                } else if (video.has("galridex:vimeoLink")) {
                                    videoUrl = video.getString("galridex:vimeoLink");
                                    if (videoUrl.charAt(videoUrl.length() - 1) == '/') {
                                        videoUrl = videoUrl.substring(0, videoUrl.length() - 1);
                                    }
                                    final int index = videoUrl.lastIndexOf('/');
                                    videoUrl = videoUrl.substring(index + 1);
                                    isVimeoHls = false;
                                }
                            } else if (type.equals("youtube")) {
                                JSONObject resource = new JSONObject(apiResponse.getBody());
                                JSONObject res = resource.getJSONObject("galridex:resource");
                                return res.getString("galridex:youtubeLink");
                            } else if (type.equals("link")) {
                                JSONObject resource = new JSONObject(apiResponse.getBody());
                                JSONObject res = resource.getJSONObject("galridex:resource");
                                videoUrl = res.getString("galridex:link");
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            response = "false";
                        }
                    } else {
                        response = "false";
                    }
                } else {
                    response = "no_internet";
                }
                return response;
            }

            @Override
            protected void onPostExecute(String s) {
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                // The spinner is hidden before any branch, so every result, including errors,
                // clears it.
                progressBar.setVisibility(View.GONE);
                Toast toast;

                if (s.equals("Auth token do not match")) {
                    // The session no longer matches: the user goes back to login and this screen
                    // closes.
                    this.cancel(true);
                    AppUtils.redirectToLogin(context);
                    getActivity().finish();

                } else if (s.equals("false")) {
                    toast = Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT);
                    toast.show();
                } else if (s.equals("no_internet")) {
                    toast = Toast.makeText(context, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT);
                    toast.show();
                } else if (s.equals("underProcess")) {
                    toast = Toast.makeText(context, appLevel.getLocalizedString(R.string.video_in_process_error, "video_in_process_error"), Toast.LENGTH_LONG);
                    toast.show();
                } else if (s.equals("not_completed")) {
                    toast = Toast.makeText(context, appLevel.getLocalizedString(R.string.video_processing_failed_error, "video_processing_failed_error"), Toast.LENGTH_LONG);
                    toast.show();
                } else if (s.equals("not_availabe")) {
                    progressContainer.setVisibility(View.GONE);
                    String msg = appLevel.getFormattedLocalizedString(R.string.item_availability_alert, "item_availability_alert", start, end);
                    new AlertDialog.Builder(activity)
                            .setMessage(msg)
                            .setCancelable(true)
                            .setPositiveButton(appLevel.getLocalizedString(R.string.ok, "ok"), (dialog, which) -> dialog.dismiss())
                            .show();
                } else if (s.equals("audio")) {
                    // Downloaded audio plays from the media URI the manager gives. Online audio
                    // has no URL and streams the item's index.m3u8; a preview uses the preview
                    // path, and a full course adds the session token, user and organisation to the
                    // query.
                    if (isDownloaded || downloadStatus.equalsIgnoreCase("DOWNLOADED")) {
                        if (decryptManager == null) {
                            initDecryptManager();
                        }
                        Uri audioUri = decryptManager.getMediaUri(itemId);
                        launchPlayer(audioUri, downloadStatus.equalsIgnoreCase("DOWNLOADED"), true);
                    } else if (videoUrl.isEmpty()) {
                        launchPlayer(Uri.parse(isSample
                                ? ApiClient.serverUrl("https://content-api.example/readerapi/") + "v1/preview/courses/" + courseId + "/videos/" + itemId + "/index.m3u8"
                                : ApiClient.serverUrl("https://content-api.example/readerapi/") + "v1/courses/" + courseId + "/videos/" + itemId + "/index.m3u8" + "?authToken=" + appLevel.getSessionAuthToken() + "&userId=" + appLevel.getUserId()
                                + "&orgId=" + appLevel.getOrganisationId() + "&mobile=mobile"), false, true);
                    }
                } else if (s.equals("sproutvideo")) {

                    // The "360p" file is preferred; otherwise the first key the map yields is
                    // used, so {"720p": ...} starts at 720p. A parse error returns with nothing
                    // opened.
                    String key = "360p";

                    if (!videoFiles.isEmpty()) {
                        try {
                            JSONObject json = new JSONObject(videoFiles);
                            Uri uri;
                            if (json.has("360p")) {
                                uri = Uri.parse(json.getString("360p"));
                            } else {
                                key = (String) json.keys().next();
                                uri = Uri.parse(json.getString(key));
                            }
                            launchSproutPlayer(key, uri, false, videoFiles);
                        } catch (JSONException e) {
                            return;
                        }
                    } else if (!videoUrl.isEmpty()) {
                        openYouTube(videoUrl, s);
                    }
                } else if (s.equals("embedCode")) {
                    openYouTube(videoUrl, s);
                } else if (s.equals("vimeo")) {
                    if (isVimeoHls) {
                        launchPlayer(Uri.parse(videoUrl), false, false);
                    } else {
                        openYouTube(videoUrl, s);
                    }
                } else if (s.equals("link")) {
                    isLink = true;
                    launchPlayer(Uri.parse(videoUrl), false, false);
                } else if (s.equals("upload")) {
                    if ((isDownloaded || downloadStatus.equalsIgnoreCase("DOWNLOADED"))) {
                        if (decryptManager == null) {
                            initDecryptManager();
                        }
                        Uri videoUri = decryptManager.getVideoUri(itemId);
                        launchPlayer(videoUri, downloadStatus.equalsIgnoreCase("DOWNLOADED"), false);
                    } else {
                        if (!videoUrl.isEmpty()) {
                            if (videoUrl.contains("youtube") || videoUrl.contains("youtu")) {
                                // With the "plyr" option the extracted video id goes to
                                // YouTubePlayerActivity; otherwise extractAndPlay tries the stream
                                // extractors first.
                                if (defaultPlayer.equalsIgnoreCase("plyr")) {
                                    openYouTube(AppUtils.extractYoutubeVideoId(videoUrl), "youtube");
                                } else {
                                    extractAndPlay(videoUrl);
                                }
                            }
                        } else {
                            launchPlayer(Uri.parse(isSample
                                    ? ApiClient.serverUrl("https://content-api.example/readerapi/") + "v1/preview/courses/" + courseId + "/videos/" + itemId + "/index.m3u8"
                                    : ApiClient.serverUrl("https://content-api.example/readerapi/") + "v1/courses/" + courseId + "/videos/" + itemId + "/index.m3u8" + "?authToken=" + appLevel.getSessionAuthToken() + "&userId=" + appLevel.getUserId()
                                    + "&orgId=" + appLevel.getOrganisationId() + "&mobile=mobile"), false, false);

                        }
                    }
                } else if (s.contains("youtube") || s.contains("youtu")) {
                    if (defaultPlayer.equalsIgnoreCase("plyr")) {
                        openYouTube(AppUtils.extractYoutubeVideoId(s), "youtube");
                    } else {
                        extractAndPlay(s);
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            // Builds the common player intent. The parameter isDownloaded only affects
            // IS_ITEM_DOWNLOADED; IS_DOWNLOADED takes the fragment's field, which tells whether
            // the whole course is downloaded.
            Intent buildIntent(Uri uri, boolean isDownloaded) {
                Intent videoPlayerActivityIntent = new Intent(context, VideoPlayerActivity2.class);
                videoPlayerActivityIntent.setData(uri);
                videoPlayerActivityIntent.putExtra("FORCE_VIDEO_COMPLETION", item.isForceVideoCompletion());
                videoPlayerActivityIntent.putExtra("IS_DOWNLOADED", CourseTocFragment.this.isDownloaded);
                videoPlayerActivityIntent.putExtra("IS_COMPLETED", item.isCompleted());
                videoPlayerActivityIntent.putExtra("COURSE_ID", courseId);
                videoPlayerActivityIntent.putExtra("COURSE_TYPE", courseType);
                videoPlayerActivityIntent.putExtra("SEEK_TO", item.getVideoSeekPosition());
                videoPlayerActivityIntent.putExtra("ITEM_TITLE", item.getTitle());
                videoPlayerActivityIntent.putExtra("IS_SAMPLE", isSample);
                videoPlayerActivityIntent.putExtra("ALLOW_DISCUSSION", allowDiscussion);
                videoPlayerActivityIntent.putExtra("ITEM_DESCRIPTION", videoDesc);
                videoPlayerActivityIntent.putExtra("ALLOW_WATER_MARK", videoAllowWatermark);
                videoPlayerActivityIntent.putExtra("ITEM_ID", itemId);
                videoPlayerActivityIntent.putExtra("VIDEO_DURATION", item.getVideoDuration());
                videoPlayerActivityIntent.putExtra("IS_ITEM_DOWNLOADED", isDownloaded);
                videoPlayerActivityIntent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
                return videoPlayerActivityIntent;

            }

            // A null URI, such as a media file the manager could not find, shows a generic error
            // instead of starting the player.
            void launchPlayer(Uri uri, boolean isDownloaded, boolean isAudio) {
                if (uri == null) {
                    Toast.makeText(activity, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent videoPlayerActivityIntent = buildIntent(uri, isDownloaded);
                // IS_LINK reads the task's isLink field, which only the "link" branch sets before
                // calling here.
                videoPlayerActivityIntent.putExtra("IS_AUDIO", isAudio);
                videoPlayerActivityIntent.putExtra("IS_LINK", isLink);
                if (captions != null) {
                    videoPlayerActivityIntent.putExtra("CAPTIONS", captions.toString());
                }
                videoPlayerActivityIntent.setAction("com.google.android.exoplayer.demo.action.VIEW");
                startActivity(videoPlayerActivityIntent);
            }

            // Passes the whole quality map as JSON with the key to start at, so the player
            // receives every available file.
            void launchSproutPlayer(String key, Uri uri, boolean isDownloaded, String videosFiles) {
                Intent intent = buildIntent(uri, isDownloaded);
                intent.putExtra("VIDEO_FILES", videosFiles);
                intent.putExtra("KEY", key);
                intent.setAction("com.google.android.exoplayer.demo.action.VIEW");
                startActivity(intent);
            }

            // type tells YouTubePlayerActivity what videoIdOrUrl holds: a YouTube id for
            // "youtube", the embed link for "embedCode", the cut id for "vimeo" and the plain link
            // for "sproutvideo".
            void openYouTube(String videoIdOrUrl, String type) {
                Intent intent = new Intent(context, YouTubePlayerActivity.class);

                intent.putExtra("COURSE_ID", courseId);
                intent.putExtra("COURSE_TYPE", courseType);
                intent.putExtra("ITEM_ID", itemId);
                intent.putExtra("VIDEO_ID", videoIdOrUrl);
                intent.putExtra("ITEM_TYPE", type);
                intent.putExtra("ITEM_TITLE", item.getTitle());
                intent.putExtra("IS_DOWNLOADED", isDownloaded);
                intent.putExtra("IS_COMPLETED", item.isCompleted());
                intent.putExtra("IS_SAMPLE", isSample);
                intent.putExtra("ITEM_DESCRIPTION", videoDesc);
                intent.putExtra("ALLOW_WATER_MARK", videoAllowWatermark);
                intent.putExtra("ALLOW_DISCUSSION", allowDiscussion);
                startActivity(intent);
            }

            // Second extraction attempt. From its itag-keyed SparseArray it takes itag 18 as
            // "360p" and itag 22 as "720p" and starts with 360p when present. If neither is found
            // or the map fails to build, the video id goes to YouTubePlayerActivity.
            void extractWithGalridex(String videoLink) {
                progressBar.setVisibility(View.VISIBLE);
                GalridexExtractor extractor = new GalridexExtractor(context) {
                    @Override
                    public void onExtractionComplete(SparseArray<SpFile> ytSpFiles, VideoMeta vMeta) {
                        progressBar.setVisibility(View.GONE);
                        boolean openOnYoutube = true;
                        if (ytSpFiles != null) {
                            JSONObject videoFiles = new JSONObject();
                            try {
                                if (ytSpFiles.get(18) != null) {
                                    videoFiles.put("360p", ytSpFiles.get(18).getUrl());
                                }
                                if (ytSpFiles.get(22) != null) {
                                    videoFiles.put("720p", ytSpFiles.get(22).getUrl());
                                }

                                if (videoFiles.length() > 0) {
                                    if (videoFiles.has("360p")) {
                                        launchSproutPlayer("360p", Uri.parse(videoFiles.getString("360p")), false, videoFiles.toString());
                                        openOnYoutube = false;
                                    } else if (videoFiles.has("720p")) {
                                        launchSproutPlayer("720p", Uri.parse(videoFiles.getString("720p")), false, videoFiles.toString());
                                        openOnYoutube = false;
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }

                        // openOnYoutube stays true unless one of the two launches above ran.
                        if (openOnYoutube) {
                            String linkId = AppUtils.extractYoutubeVideoId(videoLink);
                            openYouTube(linkId, "youtube");
                        }
                    }
                };
                extractor.extract(videoLink, true, true);

            }

            // First extraction attempt. The fallback order is this extractor, then
            // extractWithGalridex, then YouTubePlayerActivity.
            void extractAndPlay(String videoLink) {
                progressBar.setVisibility(View.VISIBLE);
                StreamExtractor.Callback callback = new StreamExtractor.Callback() {
                    @Override
                    public void onExtracted(List<SPMedia> videoMeta, List<SPMedia> audioMeta, List<SPSubtitles> subtitles, SPMeta meta) {
                        progressBar.setVisibility(View.GONE);
                        if (context == null || getActivity() == null) {
                            // Activity detached, do nothing.
                            return;
                        }
                        // Entries of audioMeta with itag 18 or 22 fill the same 360p/720p map. An
                        // empty list, no match or any exception moves on to extractWithGalridex.
                        if (audioMeta.isEmpty()) {
                            extractWithGalridex(videoLink);
                            return;
                        }
                        try {
                            JSONObject videoFiles = new JSONObject();
                            // Entries without a URL are skipped, so a list holding only such
                            // entries leads to the fallback extractor.
                            for (SPMedia video : audioMeta) {
                                if (video.getUrl() == null) {
                                    continue;
                                }
                                if (video.getItag() == 18) {
                                    videoFiles.put("360p", video.getUrl());
                                } else if (video.getItag() == 22) {
                                    videoFiles.put("720p", video.getUrl());
                                }
                            }

                            // A non-empty map holds at least one of the two keys, so one launch
                            // runs, with 360p preferred.
                            if (videoFiles.length() > 0) {
                                if (videoFiles.has("360p")) {
                                    launchSproutPlayer("360p", Uri.parse(videoFiles.getString("360p")), false, videoFiles.toString());
                                } else if (videoFiles.has("720p")) {
                                    launchSproutPlayer("720p", Uri.parse(videoFiles.getString("720p")), false, videoFiles.toString());
                                }
                            } else {
                                extractWithGalridex(videoLink);
                            }
                        } catch (Exception e) {
                            // Any error while building the map also moves on to the fallback
                            // extractor.
                            e.printStackTrace();
                            extractWithGalridex(videoLink);
                        }
                    }

                    @Override
                    public void onFailed(ExtractionException exception) {
                        exception.printStackTrace();
                        if (context == null || getActivity() == null) {
                            // Activity detached, do nothing.
                            return;
                        }
                        extractWithGalridex(videoLink);
                    }
                };

                // The extractor is initialised before extract and is given the bare video id taken
                // from the link.
                StreamExtractor ytExtractor = new StreamExtractor(callback);
                ytExtractor.initialize();
                ytExtractor.extract(AppUtils.extractYoutubeVideoId(videoLink));
            }
        };

        getVideoMetaTask.execute(null, null, null);
    }

    /**
     * Fetches a live class or, with isRecording, a recording, and opens the matching screen.
     * Online, the resource fills the task's fields and a 200 response returns "true". Offline, a
     * recording saved under the key courseId-itemId is the only thing that can be opened.
     * onPostExecute sends YouTube live classes to the YouTube app or openYoutubeLive, version-1
     * recordings and plain streams to LiveClassActivity, and the two meeting types to
     * ZoomLiveClassActivity.
     */
    private void openLiveClass(final String itemId, final String title, final boolean isRecording) {
        AsyncTask<Void, Void, String> checkLiveStatus = new AsyncTask<Void, Void, String>() {

            private boolean isYoutubeLive = false;
            private boolean isYoutubePlayer = false;
            private String url;
            private boolean isZoom = false;
            private boolean isGalridexZoom = false;
            private String zoomMeetingId;
            private String zoomPassword;
            private String sdkKey;
            private String sdkSecret;
            private String itemTitle;
            // Seconds until the class goes live, passed to the players as TIME_TO_LIVE; 0 when the
            // server omits it.
            private long secondsTillLive = 0;
            private boolean isLive = false;
            private boolean showRecording = false;
            private boolean showRecording2 = false;
            private boolean streamEnded = false;
            // Starts true, is read from the resource for version-1 recordings, and is cleared for
            // offline recordings.
            private boolean isRecordingInProgress = true;
            private String recordingId;
            private String recordingKey;
            private String preClassMessage;
            private String postClassMessage;
            private String startDate;
            private String chatToken;

            @Override
            protected String doInBackground(Void... params) {
                if (AppUtils.isNetworkConnected(context)) {
                    Map<String, String> videoParams = new HashMap<>();
                    // The chat token is asked for on both request kinds and read from the top
                    // level of the response.
                    videoParams.put("chatToken", "true");
                    try {
                        // Recordings use the unversioned recordings path; live classes use the v1
                        // live-class path.
                        ApiResponse apiResponse = ApiClient.sendGetAfterLogin(isRecording ? "courses/" + courseId + "/liveclassrecordings/" + itemId + "/get" : "v1/courses/" + courseId + "/liveclasses/" + itemId + "/get", videoParams, true);

                        if (apiResponse.getBody().equals("Auth token do not match")) {
                            return "Auth token do not match";
                        }

                        if (apiResponse.getStatusCode() == 200) {

                            JSONObject meta = new JSONObject(apiResponse.getBody());
                            JSONObject video = meta.getJSONObject("galridex:resource");
                            itemTitle = video.optString("galridex:title", "");
                            chatToken = meta.optString("chatToken", "");

                            // For a recording the item id is the recording key, and the live class
                            // id comes from the resource. The URL is the recording's page on the
                            // organisation's domain with the session token, user and organisation
                            // in the query.
                            if (isRecording) {
                                recordingKey = itemId;
                                recordingId = video.optString("galridex:liveclassId", "");
                                showRecording = true;
                                streamEnded = true;
                                preClassMessage = "";
                                postClassMessage = "";
                                url = "https://" + preferences.getDomainName() + "/readerapi/";
                                url += ("courses/" + courseId + "/liveclasses/" + recordingId + "/recordings/" + recordingKey + "/index.html" + "?authToken=" + appLevel.getSessionAuthToken() + "&userId=" + appLevel.getUserId() + "&orgId=" + appLevel.getOrganisationId() + "&mobile=mobile");

                            } else {
                                // A missing start time gives 0 to the date formatter.
                                streamEnded = video.optBoolean("galridex:streamEnded", false);
                                recordingKey = video.optString("galridex:recordingId", "");
                                secondsTillLive = meta.optLong("secondsTillLive", 0);
                                preClassMessage = video.optString("galridex:preClassMessage", "");
                                postClassMessage = video.optString("galridex:postClassMessage", "");
                                startDate = AppUtils.formatValidityDate(video.optLong("galridex:startTime", 0), "dd MMMM yyyy HH:mm");
                                isLive = video.optBoolean("galridex:isLive", false);

                                // A version-1 recording is offered only when the stream ended,
                                // showRecording is not false, a recording key exists and
                                // recordingVersion is exactly 1.
                                if (streamEnded && video.optBoolean("galridex:showRecording", true)) {
                                    if (!recordingKey.isEmpty()) {
                                        if (video.has("galridex:recordingVersion") && video.getInt("galridex:recordingVersion") == 1) {
                                            showRecording2 = true;
                                            isRecordingInProgress = video.optBoolean("galridex:recordingUnderProgress", true);
                                            // Read from the same field as recordingKey, so the two
                                            // are equal here.
                                            recordingId = video.optString("galridex:recordingId", "");
                                        }
                                    }
                                }

                                // YouTube live returns at once; the "youtube" player option means
                                // it opens in the YouTube app first.
                                if (video.optString("galridex:type", "").equalsIgnoreCase("youtubelive")) {
                                    isYoutubeLive = true;
                                    isYoutubePlayer = video.optString("galridex:player", "").equalsIgnoreCase("youtube");
                                    url = video.optString("galridex:link", "");
                                    return "true";
                                }
                                // Meeting classes keep the join URL, meeting id and password for
                                // ZoomLiveClassActivity.
                                if (video.optString("galridex:type", "").equalsIgnoreCase("zoom")) {
                                    isZoom = true;
                                    url = video.optString("galridex:zoomJoinUrl", "");
                                    zoomMeetingId = video.optString("galridex:zoomMeetingId", "");
                                    zoomPassword = video.optString("galridex:zoomPassword", "");
                                    return "true";
                                }
                                // This type uses the SDK key and secret from the top level of the
                                // response, and IS_ZOOM_NATIVE true marks it for the activity.
                                if (video.optString("galridex:type", "").equalsIgnoreCase("spayeezoom")) {
                                    isGalridexZoom = true;
                                    sdkKey = meta.optString("sdkkey");
                                    sdkSecret = meta.optString("sdksecret");
                                    zoomMeetingId = video.optString("galridex:zoomMeetingId");
                                    zoomPassword = video.optString("galridex:zoomPassword");
                                    return "true";
                                }
                                // Other streams use the top-level URL, replaced by the recording
                                // page when the stream ended with a recording key. This runs even
                                // when showRecording2 was set above.
                                url = meta.optString("url", "");
                                if (streamEnded && video.optBoolean("galridex:showRecording", true)) {
                                    if (!recordingKey.isEmpty()) {
                                        showRecording = true;
                                        url = "https://" + preferences.getDomainName() + "/readerapi/";
                                        url += ("courses/" + courseId + "/liveclasses/" + itemId + "/recordings/" + recordingKey + "/index.html" + "?authToken=" + appLevel.getSessionAuthToken() + "&userId=" + appLevel.getUserId() + "&orgId=" + appLevel.getOrganisationId() + "&mobile=mobile");
                                    }
                                }
                            }
                            return "true";
                        }
                        // Any non-200 answer, and any exception such as a missing resource object,
                        // ends as "false".
                        return "false";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "false";
                    }
                } else {
                    // Offline, only saved live-class recordings can open. No saved JSON, no entry
                    // for the key or no recording id gives "no_internet"; for course "c1" and item
                    // "l5" the key is "c1-l5".
                    String json = preferences.getLiveClassDownloadJson();
                    if (json.isEmpty()) {
                        return "no_internet";
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        String itemIdPair = courseId + "-" + itemId;
                        if (jsonObject.has(itemIdPair)) {
                            jsonObject = jsonObject.getJSONObject(itemIdPair);
                            // A saved recording is opened as a finished version-1 recording with
                            // no URL.
                            if (jsonObject.has("recording_id")) {
                                showRecording2 = true;
                                isRecordingInProgress = false;
                                streamEnded = true;
                                url = "";
                                recordingId = jsonObject.getString("recording_id");
                                return "true";
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return "no_internet";
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The request may end after the fragment is detached.
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                Toast toast;
                if (s.equals("Auth token do not match")) {
                    this.cancel(true);
                    AppUtils.redirectToLogin(context);
                    getActivity().finish();
                } else if (s.equals("false")) {
                    toast = Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT);
                    toast.show();
                } else if (s.equals("no_internet")) {
                    toast = Toast.makeText(context, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT);
                    toast.show();
                } else if (s.equals("true")) {
                    // YouTube live attendance is tracked when analytics are enabled; other live
                    // types are not tracked here.
                    if (isYoutubeLive) {
                        if (appLevel.isAnalyticsEnabled()) {
                            Analytics.with(context).track("live_class_attended", new Properties()
                                            .putValue("courseId", courseId)
                                            .putValue("courseName", courseTitle)
                                            .putValue("liveClassId", itemId)
                                            .putValue("liveClassName", itemTitle)
                            );
                        }
                        // Pinning the YouTube app's package makes startActivity throw
                        // ActivityNotFoundException when the app is missing, and that falls back
                        // to the in-app path.
                        if (isYoutubePlayer) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                intent.setPackage("com.google.android.youtube");
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                openYoutubeLive(preClassMessage, url, itemId, chatToken, itemTitle, secondsTillLive, startDate);
                            }
                        } else {
                            openYoutubeLive(preClassMessage, url, itemId, chatToken, itemTitle, secondsTillLive, startDate);
                        }
                    } else {
                        // showRecording2 is checked first, so a meeting class with a version-1
                        // recording opens LiveClassActivity, not the meeting screen.
                        if (showRecording2) {
                            openLiveActivity();
                        } else if (isZoom || isGalridexZoom) {
                            openZoomActivity();
                        } else {
                            openLiveActivity();
                        }
                    }
                }
            }

            // Passes the table-of-contents title as ITEM_TITLE and the course title as TITLE; the
            // server title only feeds analytics and the YouTube paths.
            void openLiveActivity() {

                Intent intent = new Intent(context, LiveClassActivity.class);
                intent.putExtra("URL", url);
                intent.putExtra("COURSE_ID", courseId);
                intent.putExtra("COURSE_TYPE", courseType);
                intent.putExtra("ITEM_TITLE", title);
                intent.putExtra("TITLE", courseTitle);
                intent.putExtra("TIME_TO_LIVE", secondsTillLive);
                intent.putExtra("IS_LIVE", isLive);
                intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
                intent.putExtra("SHOW_RECORDING", showRecording);
                intent.putExtra("SHOW_RECORDING2", showRecording2);
                intent.putExtra("IS_RECORDING_IN_PROGRESS", isRecordingInProgress);
                intent.putExtra("RECORDING_ID", recordingId);
                intent.putExtra("IS_STREAM_ENDED", streamEnded);
                intent.putExtra("PRE_LIVE_MESSAGE", preClassMessage);
                intent.putExtra("POST_LIVE_MESSAGE", postClassMessage);
                intent.putExtra("START_DATE", startDate);
                intent.putExtra("ITEM_ID", itemId);

                startActivity(intent);
            }

            void openZoomActivity() {

                Intent intent = new Intent(context, ZoomLiveClassActivity.class);
                intent.putExtra("URL", url);
                intent.putExtra("COURSE_ID", courseId);
                intent.putExtra("COURSE_TYPE", courseType);
                intent.putExtra("ITEM_TITLE", title);
                intent.putExtra("TITLE", courseTitle);
                intent.putExtra("TIME_TO_LIVE", secondsTillLive);
                intent.putExtra("IS_STREAM_ENDED", streamEnded);
                intent.putExtra("PRE_LIVE_MESSAGE", preClassMessage);
                intent.putExtra("POST_LIVE_MESSAGE", postClassMessage);
                intent.putExtra("START_DATE", startDate);
                intent.putExtra("ZOOM_MEETING_ID", zoomMeetingId);
                intent.putExtra("ZOOM_PASSWORD", zoomPassword);
                intent.putExtra("IS_ZOOM_NATIVE", isGalridexZoom);
                intent.putExtra("IS_LIVE", isLive);
                intent.putExtra("KEY", sdkKey);
                intent.putExtra("SECRET", sdkSecret);
                intent.putExtra("ITEM_ID", itemId);
                startActivity(intent);
            }
        };
        checkLiveStatus.execute(null, null, null);
    }

    /**
     * Tries to play a YouTube live stream in the app's own player. Streams of height 144, 240,
     * 360, 480, 720 and 1080 fill a quality map and other heights are dropped. The lowest
     * available quality is the starting key, so heights 360 and 720 start at "360p". With no
     * usable stream, or on failure, the video id goes to YtLiveActivity.
     */
    private void openYoutubeLive(final String preClassMessage, final String url, final String itemId, final String chatToken,
                                 final String title, final long timeTillLive, final String startDate) {
        progressBar.setVisibility(View.VISIBLE);
        StreamExtractor liveExtractor = new StreamExtractor(new StreamExtractor.Callback() {
            @Override
            public void onExtracted(List<SPMedia> videoMeta, List<SPMedia> audioMeta, List<SPSubtitles> subtitles, SPMeta meta) {
                progressBar.setVisibility(View.GONE);
                if (context == null || getActivity() == null) {
                    return;
                }
                // An empty list goes straight to the fallback activity.
                if (audioMeta.isEmpty()) {
                    openYtLiveActivity(url, itemId, chatToken, title);
                    return;
                }
                Uri uri = null;
                String key = "";
                JSONObject videoFiles = new JSONObject();
                try {
                    for (SPMedia media : audioMeta) {
                        if (media.getHeight() == 144) {
                            videoFiles.put("144p", media.getUrl());
                        } else if (media.getHeight() == 240) {
                            videoFiles.put("240p", media.getUrl());
                        } else if (media.getHeight() == 360) {
                            videoFiles.put("360p", media.getUrl());
                        } else if (media.getHeight() == 480) {
                            videoFiles.put("480p", media.getUrl());
                        } else if (media.getHeight() == 720) {
                            videoFiles.put("720p", media.getUrl());
                        } else if (media.getHeight() == 1080) {
                            videoFiles.put("1080p", media.getUrl());
                        }
                    }
                    // Start with the lowest available quality
                    if (videoFiles.has("144p")) {
                        key = "144p";
                    } else if (videoFiles.has("240p")) {
                        key = "240p";
                    } else if (videoFiles.has("360p")) {
                        key = "360p";
                    } else if (videoFiles.has("480p")) {
                        key = "480p";
                    } else if (videoFiles.has("720p")) {
                        key = "720p";
                    } else if (videoFiles.has("1080p")) {
                        key = "1080p";
                    }
                    if (!key.isEmpty()) {
                        uri = Uri.parse(videoFiles.getString(key));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // uri stays null when no height matched or the map failed, which sends the stream
                // to the fallback activity.
                if (uri != null) {
                    // Opens the older player class with live and chat flags set and the completion
                    // flag cleared.
                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                    intent.setData(uri);
                    intent.putExtra("IS_ITEM_DOWNLOADED", false);
                    intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
                    intent.putExtra("IS_DOWNLOADED", isDownloaded);
                    intent.putExtra("IS_COMPLETED", false);
                    intent.putExtra("ITEM_TITLE", title);
                    intent.putExtra("COURSE_ID", courseId);
                    intent.putExtra("COURSE_TYPE", courseType);
                    intent.putExtra("SEEK_TO", 0);
                    intent.putExtra("IS_SAMPLE", isSample);
                    intent.putExtra("ALLOW_DISCUSSION", allowDiscussion);
                    intent.putExtra("ITEM_DESCRIPTION", "");
                    intent.putExtra("ALLOW_WATER_MARK", videoAllowWatermark);
                    intent.putExtra("VIDEO_FILES", videoFiles.toString());
                    intent.putExtra("KEY", key);
                    intent.putExtra("PRE_LIVE_MESSAGE", preClassMessage);
                    intent.putExtra("CHAT_TOKEN", chatToken);
                    intent.putExtra("IS_LIVE_CHAT", true);
                    intent.putExtra("IS_LIVE", true);
                    intent.putExtra("TIME_TO_LIVE", timeTillLive);
                    intent.putExtra("START_DATE", startDate);
                    intent.putExtra("ITEM_ID", itemId).setAction("com.google.android.exoplayer.demo.action.VIEW");
                    startActivity(intent);
                } else {
                    openYtLiveActivity(url, itemId, chatToken, title);
                }
            }

            // A failure hides the spinner and uses the fallback while the fragment still has its
            // activity.
            @Override
            public void onFailed(ExtractionException exception) {
                exception.printStackTrace();
                progressBar.setVisibility(View.GONE);
                if (getActivity() != null) {
                    openYtLiveActivity(url, itemId, chatToken, title);
                }
            }
        });
        liveExtractor.initialize();
        liveExtractor.extract(AppUtils.extractYoutubeVideoId(url));
    }

    /**
     * Searches parents in order, checking each parent's item and then its children, and stops
     * after the first parent where itemId appears. The result is true only when a matching entry
     * there has type "pdf". Unknown ids give false.
     */
    @Override
    public boolean shouldAutoOpen(String itemId) {
        boolean allow = false;
        boolean found = false;
        for (CourseTocParent parentItem : tocParents) {
            if (parentItem.getItem().getId().equalsIgnoreCase(itemId)) {
                if (parentItem.getItem().getType().equalsIgnoreCase("pdf")) {
                    allow = true;
                }
                found = true;
            }
            if (parentItem.getChildList().size() > 0) {
                for (CourseTocItem child : parentItem.getChildList()) {
                    if (child.getId().equalsIgnoreCase(itemId)) {
                        if (child.getType().equalsIgnoreCase("pdf")) {
                            allow = true;
                        }
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                break;
            }
        }
        return allow;
    }

    /**
     * Shows the progress card with the given label; dismissProgress hides it again.
     */
    @Override
    public void showProgress(String title) {
        progressLabel.setText(title);
        progressContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The row goes back to not downloaded with 0 progress before the low-storage alert.
     */
    @Override
    public void onInsufficientSpace(String itemId) {
        tocAdapter.setItemStatus(itemId, "NONE", 0);
        AppUtils.showAlertDialog(context, appLevel.getLocalizedString(R.string.low_memory_title, "low_memory_title"), appLevel.getLocalizedString(R.string.low_memory_alert, "low_memory_alert"));
    }

    /**
     * Opens an item after a series of gates: debounce, label, preview limits, the controlled-flow
     * lock, the prerequisite lock and the sequential-mode lock. It then dispatches on the item
     * type. index is passed to the opened screens as INDEX; navigation passes "first", "last" or
     * "" in it.
     */
    @Override
    public void openItem(CourseTocItem item, String index) {
        // Taps within 1000 ms of the last accepted one are dropped, and dropped taps do not move
        // lastClickTime. With an accepted tap at 5000 ms, a tap at 5600 is ignored and one at 6100
        // is accepted.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) { // 1 second debounce
            return;  // Ignore the click event
        }
        lastClickTime = SystemClock.elapsedRealtime();
        String type = item.getType();
        // Labels only group items; the debounce time has already been updated by then.
        if (type.equalsIgnoreCase("label")) {
            return;
        }

        // A preview item must be listed in sampleSections, and live classes, recordings, live
        // tests and discussions are never previewable.
        if (isSample && (!sampleSections.contains(item.getId()) || type.equals("liveclass") || type.equals("liveclassrecording")
                || type.equals("livetest") || type.equals("startdiscussion") || type.equals("replydiscussion"))) {
            showNoPreviewMessage();
            return;
        }

        // Both lock checks read locked2; only the message differs, controlled flow first.
        if (isControlledFlow && item.isLocked2()) {
            showLockedItemMessage();
            return;
        }

        if (item.isLocked2()) {
            showPrerequisiteMessage();
            return;
        }
        // Sequential mode uses the separate locked flag, and the host activity shows its own
        // dialog for it.
        if (activity.isSequentialMode() && item.isLocked()) {
            activity.showLockedItemDialog(item);
            return;
        }

        if (type.equals("pdf")) {
            // In a full course with downloadable items, a PDF still downloading ignores the tap,
            // and one not yet on the device goes to the adapter's download handling first.
            // Previews and other courses go straight to openPdf.
            if (!isSample && isItemDownloadable) {
                if (item.getDownloadStatus().equalsIgnoreCase("DOWNLOADING")) {
                    return;
                }
                if (!isDownloaded && !item.getDownloadStatus().equalsIgnoreCase("DOWNLOADED")) {
                    tocAdapter.markPendingFirstDownload();
                    tocAdapter.onItemClicked(item);
                    return;
                }
            }
            openPdf(item, index);
        } else if (type.equals("certificate")) {
            startCertificateTask();
        } else if (type.equals("liveclass")) {
            openLiveClass(item.getId(), item.getTitle(), false);
        } else if (type.equals("liveclassrecording")) {
            openLiveClass(item.getId(), item.getTitle(), true);
        } else if (type.equals("video") || type.equals("audio")) {
            openVideo(item);
        } else if (type.equals("assessment") || type.equals("livetest")) {
            // Previews need the network for the preview lookup. Full courses use the start lookup
            // online, the instruction lookup when downloaded or of type "sdcard", and otherwise
            // show the no-internet toast.
            if (isSample) {
                if (AppUtils.isNetworkConnected(context)) {
                    new PreviewAssessmentTask(item, index).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                }
            } else if (AppUtils.isNetworkConnected(context)) {
                loadAssessmentMeta(item, index);
            } else if (isDownloaded || courseType.equalsIgnoreCase("sdcard")) {
                loadAssessmentInstructions(item, index);
            } else {
                Toast.makeText(context, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            }
        } else if (type.equals("scorm")) {

            String url;
            // SCORM needs the network. The preview URL carries the organisation id, and the
            // full-course URL asks for API version 2.
            if (AppUtils.isNetworkConnected(context)) {
                Intent intent = new Intent(context, ScormActivity.class);
                intent.putExtra("TITLE", item.getTitle());
                intent.putExtra("IS_DOWNLOADED", isDownloaded);
                if (isSample) {
                    url = ApiClient.serverUrl("https://content-api.example/readerapi/") + "preview/courses/" + courseId + "/scorms/" + item.getId() + "/render/index.html?orgId="
                            + appLevel.getOrganisationId() + "&mobile=mobile";
                } else {
                    url = ApiClient.serverUrl("https://content-api.example/readerapi/") + "courses/" + courseId + "/scorms/" + item.getId() + "/render/index.html?apiVersion=2";
                }
                intent.putExtra("URL", url);
                intent.putExtra("ITEM_ID", item.getId());
                intent.putExtra("COURSE_ID", courseId);
                intent.putExtra("COURSE_TYPE", courseType);
                intent.putExtra("INDEX", index);
                intent.putExtra("IS_SAMPLE", isSample);
                intent.putExtra("ALLOW_DISCUSSION", allowDiscussion);
                intent.putExtra("IS_COMPLETED", item.isCompleted());
                startActivity(intent);
            } else {
                Toast.makeText(context, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            }
        } else if (type.equalsIgnoreCase("article") || type.equalsIgnoreCase("link") || type.equalsIgnoreCase("activity") || type.equalsIgnoreCase("form")) {
            // Articles, links, activities and forms share the web view screen. Downloaded courses
            // pass an empty URL, and the online URL carries the session token, user and
            // organisation.
            Intent intent = new Intent(context, WebviewActivity.class);
            intent.putExtra("TITLE", item.getTitle());
            intent.putExtra("IS_DOWNLOADED", isDownloaded);
            String url = "";
            if (!isDownloaded) {
                url = ApiClient.serverUrl("https://content-api.example/readerapi/") + "/courses/" + courseId + "/articles/" + item.getId() + "/get" + "?authToken=" + appLevel.getSessionAuthToken() + "&userId=" + appLevel.getUserId() + "&orgId="
                        + appLevel.getOrganisationId();
            }
            intent.putExtra("URL", url);
            intent.putExtra("ITEM_ID", item.getId());
            intent.putExtra("ITEM_TYPE", item.getType());
            if (type.equalsIgnoreCase("activity")) {
                intent.putExtra("ACTIVITY_DATA", item.getActivityDataJson());
            }
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("COURSE_TYPE", courseType);
            intent.putExtra("INDEX", index);
            intent.putExtra("IS_SAMPLE", isSample);
            intent.putExtra("ALLOW_DISCUSSION", allowDiscussion);
            intent.putExtra("IS_COMPLETED", item.isCompleted());
            // A link counts as done as soon as it opens; markItemDone updates the lock state
            // before the screen starts.
            if (type.equalsIgnoreCase("link")) {
                markItemDone(item.getId());
            }

            startActivity(intent);
        } else if (type.equals("assignment")) {
            // Assignments and files need the network and only open their screen online.
            if (AppUtils.isNetworkConnected(context)) {
                Intent intent = new Intent(context, CourseAssignmentActivity.class);

                intent.putExtra("TITLE", item.getTitle());
                intent.putExtra("IS_DOWNLOADED", isDownloaded);
                intent.putExtra("ITEM_ID", item.getId());
                intent.putExtra("ITEM_TYPE", item.getType());
                intent.putExtra("COURSE_ID", courseId);
                intent.putExtra("COURSE_TYPE", courseType);
                intent.putExtra("INDEX", index);
                intent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
                intent.putExtra("IS_SAMPLE", isSample);
                intent.putExtra("IS_COMPLETED", item.isCompleted());
                startActivity(intent);
            } else {
                Toast.makeText(context, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            }

        } else if (type.equals("file")) {
            if (AppUtils.isNetworkConnected(context)) {
                Intent intent = new Intent(context, CourseFileDownloaderActivity.class);
                intent.putExtra("ITEM_TITLE", item.getTitle());
                intent.putExtra("ITEM_ID", item.getId());
                intent.putExtra("COURSE_ID", courseId);
                intent.putExtra("IS_SAMPLE", isSample);
                intent.putExtra("IS_COMPLETED", item.isCompleted());
                intent.putExtra("INDEX", index);
                intent.putExtra("ALLOW_DISCUSSION", allowDiscussion);
                startActivity(intent);
            } else {
                Toast.makeText(context, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast toast = Toast.makeText(context, appLevel.getLocalizedString(R.string.item_not_supported_msg, "item_not_supported_msg"), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Only sends the completion event to analytics when enabled; lock state is changed in
     * markItemDone.
     */
    @Override
    public void onItemCompleted(final String itemId) {
        if (tocParents == null || !appLevel.isAnalyticsEnabled()) {
            return;
        }
        CourseTocItem item = findItemById(itemId);
        if (item != null) {
            Analytics.with(context).track("course_item_completion", new Properties()
                            .putValue("courseId", courseId)
                            .putValue("courseName", courseTitle)
                            .putValue("itemId", item.getId())
                            .putValue("itemName", item.getTitle())
                            .putValue("contentType", item.getType())
            );
        }
    }

    /**
     * Listens for the system download-complete broadcast and acts only on the id stored by
     * enqueuePdfDownload. On success it saves the download base path if none is stored yet and
     * opens the pending item; on failure it shows an error.
     */
    public void registerDownloadReceiver() {
        IntentFilter downloadCompleteIntentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long dId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Nothing has been queued from this fragment yet.
                if (downloadId == -1) {
                    return;
                }

                if (downloadId == dId) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(dId);
                    Cursor c = downloadManager.query(query);
                    // An empty cursor means the download was cancelled or removed; the entry is
                    // removed from the manager and nothing opens.
                    c.moveToFirst();
                    if (c.getCount() == 0) {
                        //download was canceled or erased
                        c.close();
                        downloadManager.remove(downloadId);
                        return;
                    }
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String path = null;
                    // The local URI is converted to a path. Below Android N the filename column is
                    // used as a fallback, and without a path the broadcast is dropped.
                    String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (uri != null) {
                        path = Uri.parse(uri).getPath();
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        }
                    }
                    pdfPath = path;
                    if (pdfPath == null) {
                        c.close();
                        return;
                    }
                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            // The first successful download with no stored base path records one.
                            // The file's folder is taken, and for a logged-in user one more level
                            // up. "/s/.Download/u/i.pdf" gives "/s/.Download/u" and then
                            // "/s/.Download", which matches the base/userId/itemId layout openPdf
                            // looks for.
                            if (preferences.getDownloadBasePath(courseType).isEmpty()) {
                                int idx = pdfPath.lastIndexOf('/');
                                String basePath = pdfPath.substring(0, idx);
                                if (preferences.isLoggedIn()) {
                                    idx = basePath.lastIndexOf('/');
                                    basePath = basePath.substring(0, idx);
                                }
                                // The base path is only saved under courseType when the general
                                // base path is also empty.
                                if (preferences.getDownloadBasePath("").isEmpty()) {
                                    preferences.setDownloadedBooksBasePath(basePath, courseType);
                                }
                            }
                            progressContainer.setVisibility(View.GONE);
                            // Opens the item recorded when the download was queued, with pdfPath
                            // just set to the downloaded file.
                            openPdfPlayer(pendingItem, pendingIndex);
                            break;
                        // Failures hide the progress card and show an error; other statuses change
                        // nothing.
                        case DownloadManager.STATUS_FAILED:
                            progressContainer.setVisibility(View.GONE);
                            Toast.makeText(CourseTocFragment.this.context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    c.close();
                }
            }
        };
        context.registerReceiver(downloadReceiver, downloadCompleteIntentFilter);
    }

    public void unregisterDownloadReceiver() {
        // unregisterReceiver throws when this receiver was never registered, for example when
        // onActivityCreated returned early; the catch absorbs that.
        try {
            context.unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Opens the next or previous openable entry, passing "last" or "first" as the index when that
     * entry is at either end of items. Example over [L1, a, L2, b]: next from a finds b, which is
     * last, so b opens with "last". An id with no next entry gives "", which matches nothing and
     * opens nothing.
     */
    @Override
    public void navigateItem(String itemId, String navType, boolean autoOpen) {
        if (tocParents == null) {
            return;
        }
        CourseTocItem targetItem = null;
        String dir = "";
        if (navType.equals("next")) {
            final String nextItemId = findNextItemId(itemId);
            if (isLastItem(nextItemId)) {
                dir = "last";
            }
            for (CourseTocParent courseTocParent : tocParents) {
                CourseTocItem parentItem = courseTocParent.getItem();
                if (parentItem.getId().equals(nextItemId)) {
                    targetItem = parentItem;
                    break;
                }

                if (courseTocParent.getChildList().size() > 0) {
                    for (CourseTocItem courseTocItem : courseTocParent.getChildList()) {
                        if (courseTocItem.getId().equals(nextItemId)) {
                            targetItem = courseTocItem;
                            break;
                        }
                    }
                }
            }
        } else {
            // Nothing comes before the first entry, so previous from it does nothing.
            if (isFirstItem(itemId)) {
                return;
            }
            final String previousItemId = findPreviousItemId(itemId);
            if (isFirstItem(previousItemId)) {
                dir = "first";
            }
            for (CourseTocParent courseTocParent : tocParents) {
                CourseTocItem parentItem = courseTocParent.getItem();
                if (parentItem.getId().equals(previousItemId)) {
                    targetItem = parentItem;
                    break;
                }

                if (courseTocParent.getChildList().size() > 0) {
                    for (CourseTocItem courseTocItem : courseTocParent.getChildList()) {
                        if (courseTocItem.getId().equals(previousItemId)) {
                            targetItem = courseTocItem;
                            break;
                        }
                    }
                }
            }
        }


        // targetItem is null when the id was not found in the tree; then nothing opens.
        if (targetItem != null) {
            openItem(targetItem, dir);
        }
    }

    /**
     * Marks itemId completed and recomputes every item's locked2 in tree order. In controlled flow
     * each uncompleted item is locked, except the next item, which is unlocked; the walk stops
     * there. Otherwise items stay open until the first uncompleted prerequisite, which stays open,
     * and every uncompleted item after it is locked. Example with prerequisites [a done, b not
     * done, c, d]: a and b open, c and d locked unless completed. The adapter is then refreshed.
     */
    @Override
    public void markItemDone(String itemId) {
        if (tocParents == null) {
            return;
        }
        final String nextItemId = findNextItemId(itemId);
        boolean found = false;
        boolean stop = false;
        for (CourseTocParent courseTocParent : tocParents) {
            CourseTocItem parentItem = courseTocParent.getItem();

            if (parentItem.getId().equals(itemId)) {
                parentItem.setCompleted(true);
            }

            // found carries across parents and children alike, so once an uncompleted prerequisite
            // is seen every later item locks unless completed.
            if (isControlledFlow || found) {
                parentItem.setLocked2(!parentItem.isCompleted());
            } else if (parentItem.isPrerequisite()) {
                if (!parentItem.isCompleted()) {
                    parentItem.setLocked2(false);
                    found = true;
                } else {
                    parentItem.setLocked2(false);
                }
            } else {
                parentItem.setLocked2(false);
            }

            // The next item is always opened; in controlled flow the walk ends here and later
            // items keep their previous state.
            if (parentItem.getId().equals(nextItemId)) {
                parentItem.setLocked2(false);
                if (isControlledFlow) {
                    break;
                }
            }

            if (courseTocParent.getChildList().size() > 0) {
                for (CourseTocItem courseTocItem : courseTocParent.getChildList()) {

                    if (courseTocItem.getId().equals(itemId)) {
                        courseTocItem.setCompleted(true);
                    }

                    if (isControlledFlow || found) {
                        courseTocItem.setLocked2(!courseTocItem.isCompleted());
                    } else if (courseTocItem.isPrerequisite()) {
                        if (!courseTocItem.isCompleted()) {
                            courseTocItem.setLocked2(false);
                            found = true;
                        } else {
                            courseTocItem.setLocked2(false);
                        }
                    } else {
                        courseTocItem.setLocked2(false);
                    }

                    if (courseTocItem.getId().equals(nextItemId)) {
                        courseTocItem.setLocked2(false);
                        // stop breaks the parent loop too, since the inner break only leaves the
                        // child loop.
                        if (isControlledFlow) {
                            stop = true;
                            break;
                        }
                    }
                }
            }
            if (stop) {
                break;
            }
        }
        // The whole list is redrawn because any row's lock state may have changed.
        tocAdapter.notifyDataSetChanged();
    }

    /**
     * Runs after onAttach and onCreateView, since it reads the arguments and the recycler view set
     * up there. It loads the course, builds the adapter, registers the receivers and may open an
     * item at once.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        appLevel = ApplicationLevel.getInstance();

        courseId = arguments.getString("COURSE_ID");
        courseTitle = arguments.getString("TITLE");
        courseType = arguments.getString("COURSE_TYPE");
        isItemDownloadable = arguments.getBoolean("IS_ITEM_DOWNLOADABLE");
        isSample = arguments.getBoolean("IS_SAMPLE", false);
        allowDiscussion = arguments.getBoolean("ALLOW_DISCUSSION", false);
        bookmarkSupport = arguments.getBoolean("BOOKMARK_SUPPORT", false);
        // OPEN_ITEM is opened at the end, once the adapter and receivers are ready.
        String openItemId = arguments.getString("OPEN_ITEM");
        if (arguments.containsKey("GO_TO_PAGE")) {
            goToPage = arguments.getInt("GO_TO_PAGE");
        }
        // Previews are never controlled or downloaded. Invalid sample JSON leaves sampleSections
        // empty, which makes every item show the no-preview message.
        if (isSample) {
            isControlledFlow = false;
            isDownloaded = false;
            try {
                JSONArray sampleSections1 = new JSONArray(arguments.getString("SAMPLE_SECTIONS"));
                if (sampleSections1.length() > 0) {
                    for (int i = 0; i < sampleSections1.length(); i++) {
                        sampleSections.add(sampleSections1.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            isControlledFlow = arguments.getBoolean("IS_CONTROLLED_FLOW", false);
            isDownloaded = arguments.getBoolean("IS_DOWNLOADED", false);
        }

        coursePath = arguments.getString("COURSE_PATH");
        // A downloaded course reads everything through the manager, so it is created up front.
        if (isDownloaded) {
            initDecryptManager();
        }
        tocParents = CourseTocRepository.forCourse(courseId).getParents();

        // Without parents the fragment stops here with an error: no items, no adapter and no
        // receivers.
        if (tocParents == null) {
            Toast toast = Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong2, "somethingwentwrong2"), Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        // Finds a new entry to show. A new child sets both indices and ends the search; a new
        // parent sets only the parent index, and the search ends at the next parent with children
        // once an index is set.
        int newItemParentIdx = -1;
        int newItemChildIdx = -1;

        boolean newChild = false;

        for (int i = 0; i < tocParents.size(); i++) {
            final CourseTocParent parentItem = tocParents.get(i);
            if (parentItem.getItem().isNewItem()) {
                newItemParentIdx = i;
            }
            final List<CourseTocItem> childItems = parentItem.getChildList();
            if (childItems.size() > 0) {
                for (int k = 0; k < childItems.size(); k++) {
                    if (childItems.get(k).isNewItem()) {
                        newItemParentIdx = i;
                        newItemChildIdx = k;
                        newChild = true;
                        break;
                    }
                }
                if (newItemParentIdx >= 0 || newChild) {
                    break;
                }
            }
        }

        // Fills items with each parent's item followed by its children and remembers the first
        // parent that has children, which is expanded below.
        CourseTocParent childParent = null;
        for (CourseTocParent parent : tocParents) {
            items.add(parent.getItem());

            if (parent.getChildList().size() > 0) {
                if (null == childParent) {
                    childParent = parent;
                }
                items.addAll(parent.getChildList());
            }
        }

        preferences = AppSettingsStore.getInstance(context);

        // Registered before the adapter is built so navigation requests can reach this fragment.
        activity.registerNavigationListener(this);

        // Previews pass their allowed ids to the adapter and skip unlocking; full courses unlock
        // the first items before the adapter is built, and downloadable non-standard courses get
        // the adapter's extra mode.
        if (isSample) {
            tocAdapter = new CourseTocAdapter2(context, courseId, tocParents, this, sampleSections);
        } else {
            unlockFirstItems();
            if (isItemDownloadable && AppUtils.isNonStandardType(courseType)) {
                tocAdapter = new CourseTocAdapter2(context, courseId, tocParents, this, true);
            } else {
                tocAdapter = new CourseTocAdapter2(context, courseId, tocParents, this, false);
            }
        }
        recyclerView.setAdapter(tocAdapter);
        if (childParent != null) { // Expand the first parent that has children
            tocAdapter.expandParent(childParent);
        }
        // A new child expands its parent and scrolls to it; a new parent only scrolls.
        if (newItemParentIdx != -1 && newItemChildIdx != -1) {
            tocAdapter.expandParentAt(newItemParentIdx);
            recyclerView.scrollToPosition(newItemParentIdx);
        } else if (newItemParentIdx != -1) {
            recyclerView.scrollToPosition(newItemParentIdx);
        }
        // Saved adapter state from onSaveInstanceState is restored after the default expansion.
        if (savedInstanceState != null) {
            tocAdapter.restoreState(savedInstanceState);
        }
        // Progress broadcasts come through the local broadcast manager, while download completion
        // is a system broadcast registered on the context; onDestroy removes both.
        LocalBroadcastManager.getInstance(context).registerReceiver(progressReceiver, new IntentFilter("PUBLISH_DOWNLOAD_PROGRESS"));
        registerDownloadReceiver();

        // An item requested at launch opens straight away, marked "last" or "first" when at either
        // end; an unknown id opens nothing.
        if (openItemId != null && openItemId.length() > 0) {
            CourseTocItem item = findItemById(openItemId);
            if (item != null) {
                String dir = "";
                if (isLastItem(openItemId)) {
                    dir = "last";
                } else if (isFirstItem(openItemId)) {
                    dir = "first";
                }
                openItem(item, dir);
            }

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Throws ClassCastException if the host is any other activity.
        activity = (CourseTocActivity2) context;
    }

    /**
     * Inflates the layout, finds the views and hides the progress card. The background comes from
     * a string resource: "true" uses the drawable, anything else the plain color.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.course_toc_fragment2, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.course_item_list);
        progressContainer = (CardView) view.findViewById(R.id.progress_bar_container);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar2);
        progressLabel  = view.findViewById(R.id.progress_label);
        RelativeLayout parentLayout = (RelativeLayout) view.findViewById(R.id.parent_container);
        progressContainer.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        // Captured here for onActivityCreated.
        arguments = getArguments();

        if (context.getString(R.string.is_my_course_bg_image).equals("true")) {
            parentLayout.setBackground(getResources().getDrawable(R.drawable.bg_course_toc));
        } else {
            parentLayout.setBackgroundColor(getResources().getColor(R.color.bg_my_course));
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Removes both receivers registered in onActivityCreated.
        unregisterDownloadReceiver();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(progressReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After recreation a restored quality sheet has no listener, so it is attached to this
        // fragment again by its tag.
        FragmentManager fm = getFragmentManager();
        DownloadQualityBottomSheet bs = (DownloadQualityBottomSheet) fm.findFragmentByTag("DownloadQualityBottomSheet");
        if (bs != null) {
            bs.setListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Skipped when onActivityCreated ended before creating the adapter.
        if (tocAdapter != null) {
            tocAdapter.saveState(out);
        }
    }

    @Override
    public void dismissProgress() {
        progressContainer.setVisibility(View.GONE);
    }

    /**
     * Asks for storage and phone-state permissions with request code 1 behind a dialog that cannot
     * be dismissed by tapping outside; the result goes to the host activity.
     */
    @Override
    public void requestPermission() {
        final String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

        new AlertDialog.Builder(activity)
                .setMessage(appLevel.getLocalizedString(R.string.permission_alert, "permission_alert"))
                .setCancelable(false)
                .setPositiveButton(appLevel.getLocalizedString(R.string.grant_permission, "grant_permission"), (dialog, which) -> grantStoragePermission(perms, 1, dialog, which))
                .setNegativeButton(appLevel.getLocalizedString(R.string.cancel, "cancel"), (d, i) -> d.dismiss())
                .show();
    }

    @Override
    public boolean isDiscussionAllowed() {
        return allowDiscussion;
    }

    /**
     * A cancelled download shows as not downloaded with 0 progress.
     */
    @Override
    public void onCancelled(String itemId) {
        tocAdapter.setItemStatus(itemId, "NONE", 0);
    }

    /**
     * Opens the download-quality sheet for an item, preselecting the saved default quality when
     * there is one. The tag is the one onResume uses to reattach the listener.
     */
    @Override
    public void openVideoChooser(String itemId, String title, String type, String queryData) {
        DownloadQualityBottomSheet bs = new DownloadQualityBottomSheet();
        Bundle args = new Bundle();
        args.putString("ITEM_ID", itemId);
        args.putString("ITEM_TITLE", title);
        args.putString("ITEM_TYPE", type);
        args.putString("QUERY_DATA", queryData);
        if (!preferences.getDefaultDownloadQuality().isEmpty()) {
            args.putString("QUALITY", preferences.getDefaultDownloadQuality());
        }
        bs.setArguments(args);
        bs.setListener(this);
        FragmentManager fm = getFragmentManager();
        // The sheet is only shown while a fragment manager is available.
        if (fm != null) {
            bs.show(getFragmentManager(), "DownloadQualityBottomSheet");
        }
    }

    @Override
    public void onCourseCompleted() {
        if (appLevel.isAnalyticsEnabled()) {
            Analytics.with(context).track("course_completion", new Properties()
                            .putValue("courseId", courseId)
                            .putValue("courseName", courseTitle)

            );
        }
    }

    /**
     * Saves the chosen quality as the default first when asked, then starts the download through
     * the adapter; a storage error from it is reported.
     */
    @Override
    public void onDownloadRequested(String itemId, String title, String type, String quality, boolean setAsDefault) {
        if (setAsDefault) {
            preferences.setDefaultDownloadQuality(quality);
        }
        try {
            tocAdapter.startDownload(itemId, title, type, "", quality);
        } catch (IllegalStateException e) {
            Toast toast = Toast.makeText(context, appLevel.getLocalizedString(R.string.storage_error, "storage_error"), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Preview assessment lookup without a session. It reads the first entry of the preview
     * metadata and, on success, shows the question count with a start button; a missing title or
     * any other error shows a generic error.
     */
    private class PreviewAssessmentTask extends AsyncTask<Void, Void, String> {

        CourseTocItem item;
        String index;
        String instruction;

        boolean showInstructions = false;
        int totalQuestions = 0;

        private PreviewAssessmentTask(CourseTocItem item, String index) {
            this.item = item;
            this.index = index;
        }

        @Override
        protected String doInBackground(Void... params) {
            Map<String, String> params1 = new HashMap<>();
            try {
                ApiResponse metaResponse;
                metaResponse = ApiClient.sendGetAfterLogin("preview/courses/" + courseId + "/assessmentspreview/" + item.getId(), params1, false);
                JSONObject jObj = new JSONObject(metaResponse.getBody());
                JSONArray dataArray = jObj.getJSONObject("assessmentMeta").getJSONArray("data");
                JSONObject resourceObj = dataArray.getJSONObject(0).getJSONObject("galridex:resource");
                // Reading the title makes a response without one fail as "false"; the value is not
                // kept.
                resourceObj.getString("galridex:title");
                instruction = resourceObj.optString("galridex:instruction", "");
                showInstructions = resourceObj.optBoolean("galridex:showInstructions", true);
                totalQuestions = resourceObj.optInt("galridex:totalQuestions", 0);

                return "true";
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog needs a live activity.
            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (s.equalsIgnoreCase("true")) {

                String description = appLevel.getFormattedLocalizedString(R.string.total_questions, "questions", totalQuestions);

                new AlertDialog.Builder(activity)
                        .setTitle(item.getTitle())
                        .setMessage(description)
                        .setCancelable(true)
                        .setNegativeButton(appLevel.getLocalizedString(R.string.cancel, "cancel"), (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(appLevel.getLocalizedString(R.string.starttest, "starttest"), (dialog, which) -> startTestFromPreview(dialog, which))
                        .show();
            } else {
                Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Start button of the preview dialog; opens instructions with the values read in the
         * background.
         */
        private void startTestFromPreview(DialogInterface dialog, int which) {
            dialog.dismiss();
            openAssessmentInstruction(item.getTitle(), item.getId(), index, item.isCompleted(), instruction, showInstructions);
        }
    }

    /**
     * Online assessment start. When the course is non-standard or in controlled flow it first
     * reads the title, instructions and attempt limit; it then asks how many attempts were made. A
     * 200 or 500 answer counts as usable and anything else as failure. onPostExecute chooses
     * between instructions, the report screen and a dialog offering both.
     */
    private class AssessmentStartTask extends AsyncTask<Void, Void, Boolean> {

        CourseTocItem item;
        String index;

        String title;
        String instruction;
        int attempts = 0;
        /**
         * -1 means no limit was read, either because the metadata was not fetched or the field was
         * empty.
         */
        int allowedAttempts = -1;
        boolean showInstructions = false;

        private AssessmentStartTask(CourseTocItem item, String index) {
            this.item = item;
            this.index = index;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> params1 = new HashMap<>();
            // Meta errors, including a non-numeric limit, are logged and the attempt check still
            // runs with whatever was read.
            if (AppUtils.isNonStandardType(courseType) || isControlledFlow) {
                try {
                    apiResponse = ApiClient.sendGetAfterLogin("assessments/" + item.getId() + "/meta", params1, true);
                    JSONObject jObj = new JSONObject(apiResponse.getBody());
                    JSONArray dataArray = jObj.getJSONArray("data");
                    JSONObject resourceObj = dataArray.getJSONObject(0).getJSONObject("galridex:resource");
                    title = resourceObj.getString("galridex:title");
                    instruction = resourceObj.optString("galridex:instruction", "");
                    showInstructions = resourceObj.optBoolean("galridex:showInstructions", true);
                    String attempt = resourceObj.optString("galridex:allowedAttempts", "");
                    if (!attempt.isEmpty()) {
                        allowedAttempts = Integer.parseInt(attempt);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String urlName = "courses/" + courseId + "/assessments/" + item.getId() + "/isAttempted";
            // Reset so a failed request gives an empty response instead of the meta one.
            apiResponse = new ApiResponse("", AppUtils.sessionCounter);

            try {
                apiResponse = ApiClient.sendGetAfterLogin(urlName, params1, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject jObj = new JSONObject(apiResponse.getBody());
                    if (jObj.has("attempts")) {
                        attempts = jObj.getInt("attempts");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (apiResponse.getStatusCode() == 500) {
                attempts = 0;
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (!aBoolean) {
                Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                return;
            }
            // Live tests already attempted go to their report; otherwise instructions open.
            if (item.getType().equals("livetest")) {
                if (attempts > 0) {
                    openAssessmentAnalytics(item.getId(), item.getTitle(), index, item.isCompleted(), item.getType());
                } else {
                    openAssessmentInstruction(item.getTitle(), item.getId(), index, item.isCompleted(), instruction, showInstructions);
                }
            } else {
                String negativeButtonText;
                String positiveButtonText;
                String description;
                DialogInterface.OnClickListener negativeBtnListener;
                DialogInterface.OnClickListener positiveBtnListener;
                // Without a limit, a first attempt opens instructions directly; later attempts get
                // a dialog offering a new attempt or the report.
                if (allowedAttempts == -1) {
                    if (attempts == 0) {
                        openAssessmentInstruction(item.getTitle(), item.getId(), index, item.isCompleted(), instruction, showInstructions);
                        return;
                    }
                    description = "";
                    negativeButtonText = appLevel.getLocalizedString(R.string.starttest, "starttest");
                    positiveButtonText = appLevel.getLocalizedString(R.string.view_report, "view_report");
                    negativeBtnListener = (d, w) -> startTestFromInstructions(d, w);
                    positiveBtnListener = (d, w) -> viewReportFromDialog(d, w);
                } else {
                    if (attempts == 0) {
                        openAssessmentInstruction(item.getTitle(), item.getId(), index, item.isCompleted(), instruction, showInstructions);
                        return;
                    }
                    if (allowedAttempts > 0) {
                        final String cancel = appLevel.getLocalizedString(R.string.cancel, "cancel");
                        final String startTest = appLevel.getLocalizedString(R.string.starttest, "starttest");
                        final String view = appLevel.getLocalizedString(R.string.view_report, "view_report");
                        // Remaining attempts are the limit minus those made: a limit of 3 with 1
                        // made leaves 2, offering a new attempt or the report; 3 or more made
                        // gives 0 or less and the limit message.
                        final int remaining = allowedAttempts - attempts;
                        if (allowedAttempts == remaining) {
                            // we have all remaining attempts
                            description = appLevel.getFormattedLocalizedString(R.string.remaining_attempts_alert, "remaining_attempts_alert", remaining);
                            negativeButtonText = cancel;
                            positiveButtonText = startTest;
                            negativeBtnListener = (d, w) -> d.dismiss();
                            positiveBtnListener = (d, w) -> startTestFromRemaining(d, w);
                        } else if (remaining > 0) {
                            //Remaining Attempts available
                            description = appLevel.getFormattedLocalizedString(R.string.remaining_attempts_alert, "remaining_attempts_alert", remaining);
                            negativeButtonText = startTest;
                            positiveButtonText = view;
                            negativeBtnListener = (d, w) -> startTestFromAttempts(d, w);
                            positiveBtnListener = (d, w) -> viewReportFromAttempts(d, w);
                        } else {
                            //Completed All Attempts
                            description = appLevel.getLocalizedString(R.string.test_max_attempt_limit, "test_max_attempt_limit");
                            negativeButtonText = cancel;
                            positiveButtonText = view;
                            negativeBtnListener = (d, w) -> d.dismiss();
                            positiveBtnListener = (d, w) -> viewReportFromLimit(d, w);
                        }
                    } else {
                        // Any other limit of 0 or below offers a new attempt or the report once an
                        // attempt exists.
                        if (attempts <= 0) {
                            openAssessmentInstruction(item.getTitle(), item.getId(), index, item.isCompleted(), instruction, showInstructions);
                            return;
                        }
                        description = "";
                        negativeButtonText = appLevel.getLocalizedString(R.string.starttest, "starttest");
                        positiveButtonText = appLevel.getLocalizedString(R.string.view_report, "view_report");
                        negativeBtnListener = (d, w) -> startTestFromOffer(d, w);
                        positiveBtnListener = (d, w) -> viewReportFromOffer(d, w);
                    }
                }

                // Each branch has set every text and listener before reaching here.
                showAttemptDialog(description, negativeButtonText, positiveButtonText,
                        negativeBtnListener, positiveBtnListener);
            }
        }

        /**
         * Each dialog handler closes its dialog and then opens either the instructions or the
         * report for the same item.
         */
        private void startTestFromOffer(DialogInterface dialog, int which) {
            dialog.dismiss();
            openAssessmentInstruction(item.getTitle(), item.getId(), index, item.isCompleted(), instruction, showInstructions);
        }

        private void viewReportFromOffer(DialogInterface dialog, int which) {
            dialog.dismiss();
            openAssessmentAnalytics(item.getId(), item.getTitle(), index, item.isCompleted(), item.getType());
        }

        private void viewReportFromLimit(DialogInterface dialog, int which) {
            dialog.dismiss();
            openAssessmentAnalytics(item.getId(), item.getTitle(), index, item.isCompleted(), item.getType());
        }

        private void viewReportFromAttempts(DialogInterface dialog, int which) {
            dialog.dismiss();
            openAssessmentAnalytics(item.getId(), item.getTitle(), index, item.isCompleted(), item.getType());
        }

        private void startTestFromAttempts(DialogInterface dialog, int which) {
            dialog.dismiss();
            openAssessmentInstruction(item.getTitle(), item.getId(), index, item.isCompleted(), instruction, showInstructions);
        }

        private void startTestFromRemaining(DialogInterface dialog, int which) {
            dialog.dismiss();
            openAssessmentInstruction(item.getTitle(), item.getId(), index, item.isCompleted(), instruction, showInstructions);
        }

        private void viewReportFromDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
            openAssessmentAnalytics(item.getId(), item.getTitle(), index, item.isCompleted(), item.getType());
        }

        private void startTestFromInstructions(DialogInterface dialog, int which) {

            dialog.dismiss();

            openAssessmentInstruction(item.getTitle(), item.getId(), index, item.isCompleted(), instruction, showInstructions);
        }

        private void showAttemptDialog(String description, String negativeButtonText, String positiveButtonText,
                                       DialogInterface.OnClickListener negativeBtnListener,
                                       DialogInterface.OnClickListener positiveBtnListener) {

            // The dialog is skipped if the host activity is gone or finishing; its title is the
            // one read from the metadata.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(description)
                    .setCancelable(true)
                    .setNegativeButton(negativeButtonText, negativeBtnListener)
                    .setPositiveButton(positiveButtonText, positiveBtnListener)
                    .show();

        }
    }

    /**
     * The report needs the network, and is checked before the fragment's attachment; IS_LIVE_TEST
     * comes from the type.
     */
    private void openAssessmentAnalytics(String id, String title, String index, boolean isCompleted, String type) {
        if (!AppUtils.isNetworkConnected(context)) {
            Toast.makeText(context, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isAdded() || getActivity() == null) {
            // Fragment is detached from its activity
            return;
        }
        Intent intent = new Intent(context, CourseAssessmentAnalyticsActivity.class);
        intent.putExtra("ASSESSMENT_id", id);
        intent.putExtra("ASSESSMENT_TITLE", title);
        intent.putExtra("IS_COURSE_DOWNLOADED", isDownloaded);
        intent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("COURSE_TYPE", courseType);
        intent.putExtra("INDEX", index);
        intent.putExtra("IS_COMPLETED", isCompleted);
        intent.putExtra("ASSESSMENT_TYPE", type);
        intent.putExtra("BOOKMARK_SUPPORT", bookmarkSupport);
        intent.putExtra("IS_LIVE_TEST", type.equals("livetest"));
        startActivity(intent);
    }

    /**
     * Assessment instruction lookup used offline for downloaded courses. It reads the first
     * metadata entry's instructions and display flag, then opens the instruction screen, or a
     * generic error when the request or parsing fails.
     */
    private class AssessmentInstructionTask extends AsyncTask<Void, Void, String> {

        CourseTocItem item;
        String index;

        String instruction = "";
        boolean showInstructions = false;

        private AssessmentInstructionTask(CourseTocItem item, String index) {
            this.item = item;
            this.index = index;
        }

        @Override
        protected String doInBackground(Void... params) {
            Map<String, String> params1 = new HashMap<>();
            try {
                ApiResponse apiResponse = ApiClient.sendGetAfterLogin("assessments/" + item.getId() + "/meta", params1, true);
                JSONObject jObj = new JSONObject(apiResponse.getBody());
                JSONArray dataArray = jObj.getJSONArray("data");
                JSONObject resourceObj = dataArray.getJSONObject(0).getJSONObject("galridex:resource");
                // Reading the title makes a response without one fail as "false"; the value is not
                // kept.
                resourceObj.getString("galridex:title");
                instruction = resourceObj.optString("galridex:instruction", "");
                showInstructions = resourceObj.optBoolean("galridex:showInstructions", true);

                return "true";
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (!isAdded() || getActivity() == null) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (s.equals("true")) {
                openAssessmentInstruction(item.getTitle(), item.getId(), index, item.isCompleted(), instruction, showInstructions);
            } else {
                Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fallback player for YouTube live: passes the video id from the URL with live and chat flags
     * set and the completion flag cleared.
     */
    void openYtLiveActivity(String url, String itemId, String chatToken, String title) {
        final String vId = AppUtils.extractYoutubeVideoId(url);
        Intent intent = new Intent(context, YtLiveActivity.class);
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("COURSE_TYPE", courseType);
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("ITEM_TITLE", title);
        intent.putExtra("VIDEO_ID", vId);
        intent.putExtra("IS_VIMEO", false);
        intent.putExtra("IS_DOWNLOADED", isDownloaded);
        intent.putExtra("IS_COMPLETED", false);
        intent.putExtra("IS_SAMPLE", isSample);
        intent.putExtra("ITEM_DESCRIPTION", "");
        intent.putExtra("ALLOW_WATER_MARK", videoAllowWatermark);
        intent.putExtra("ALLOW_DISCUSSION", allowDiscussion);
        intent.putExtra("CHAT_TOKEN", chatToken);
        intent.putExtra("IS_LIVE_CHAT", true);
        intent.putExtra("IS_LIVE", true);
        startActivity(intent);
    }

}
