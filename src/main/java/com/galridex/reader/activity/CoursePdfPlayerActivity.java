/*
 * Shows a course PDF item from a file path or content URI and tracks reading time, per-page
 * bookmarks and moving between course items. onCreate reads the intent extras, resolves the file
 * path and password, and configures PDFView, whose page-change and tap callbacks drive the page
 * label, seek bar, bookmark icon, watermark and toolbar toggling. Reading time is tracked from
 * sessionStartTime: a timer reports each elapsed minute, and onPause reports the remainder, so
 * startTimer and stopTimer must stay paired with onResume and onPause. Bookmarks live in a map
 * keyed by one-based page number, which the AsyncTask subclasses fill and change against the
 * bookmark API. Completing or leaving an item is announced to the rest of the app through a local
 * "OPEN_COURSE_ITEM" broadcast.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.fragments.ReaderFragment;
import com.galridex.reader.utility.AppLogger;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.CompleteItemTask;
import com.galridex.reader.utility.CourseDecryptManager;
import app.callbacks.NetworkCallback;
import app.network.ApiClient;
import app.network.ApiResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoursePdfPlayerActivity extends androidx.appcompat.app.AppCompatActivity implements NetworkCallback {
    private PDFView pdfView;
    private AddBookmarkTask addBookmarkTask;
    private DeleteBookmarkTask deleteBookmarkTask;
    /**
     * Only one completion request is kept; onNextItemClicked cancels this one before starting
     * another.
     */
    private CompleteItemTask completionTask;
    /**
     * Either a "content" URI string or a filesystem path; onCreate and the print action both
     * branch on its form.
     */
    private String filePath = "";
    private String itemId = "";
    private String courseId = "";
    /**
     * Password passed to PDFView; for file paths containing "open_book" it is never applied.
     */
    String password = "";
    private MenuItem bookmarkMenuItem;
    private ImageView bookmarkImage;
    private ApplicationLevel applicationLevel;
    private AppSettingsStore sessionManager;
    private TextView waterMarkView, fixedWaterMarkView, pageNumberView;
    private LinearLayout toolbarContainer, bottomContainer;
    private AppCompatSeekBar seekBar;
    String title = "";
    /**
     * Filled by loadDiscussionCount on a worker thread and read by onPrepareOptionsMenu to draw
     * the badge.
     */
    private int discussionCount = 0;
    /**
     * Set from IS_COMPLETED; when true, the next button only moves on and does not mark the item
     * completed.
     */
    private boolean completed = false;
    /**
     * Once true, saveTimeSpent reports nothing, because the completion path has already accounted
     * for the session time.
     */
    private boolean finished = false;
    private boolean discussionAllowed = true;
    /**
     * Tracks whether the toolbar and bottom bar are shown; toggleUi flips it on every tap of the
     * PDF.
     */
    public boolean uiVisible = true;
    public boolean sample = false;
    /**
     * Set whenever FROM_NOTIFICATION is present, whatever its value; it changes how paths are
     * resolved and where prev/next lead.
     */
    public boolean fromNotification = false;
    private boolean itemDownloadable = false;
    private String courseType;
    private ViewStub notesStub;
    private View notesView;
    /**
     * Created in startTimer and cancelled and cleared in stopTimer; null means no timer is
     * running.
     */
    Timer timer;
    TimerTask timerTask;
    /**
     * Start of the time not yet reported; the timer tick, startTimer and onNextItemClicked move it
     * forward so no second is reported twice.
     */
    long sessionStartTime;
    /**
     * Keys are one-based page numbers, matching currentPage; null until LoadBookmarksTask
     * succeeds, so every reader checks for null first.
     */
    private Map<Integer, BookmarkEntity> bookmarks;
    /**
     * One-based page number, while PDFView and the seek bar use zero-based indexes;
     * updatePageIndicator converts between them.
     */
    private int currentPage = 1;
    private ProgressBar progressBar;
    private boolean allowWaterMark = false;
    /**
     * Controls whether the bookmark menu item is shown; forced false offline and when bookmarks
     * fail to load.
     */
    private boolean bookmarkSupported = true;
    private boolean fromBookmarks = false;
    private boolean fixedWaterMark = false;
    private boolean allowDownload;
    private boolean downloaded;
    Map<String, String> timeUpdateParams = new HashMap<>();

    /**
     * The start time is set here as a fallback; onResume calls startTimer, which sets it again
     * before any report.
     */
    public CoursePdfPlayerActivity() {
        sessionStartTime = System.currentTimeMillis();
    }

    /**
     * Handles tapping a link inside a PDF loaded from a content URI. Opens the target URI in a custom tab
     * (if available) or the default browser, or jumps to the linked page.
     */
    private void onPdfLinkTapped(com.github.barteksc.pdfviewer.model.LinkTapEvent event) {
        // A non-empty URI wins over a page target; when the link has neither, the tap does
        // nothing.
        String uri = event.getLink().getUri();
        Integer targetPage = event.getLink().getDestPageIdx();
        if (uri != null && !uri.isEmpty()) {
            openUri(uri);
        } else if (targetPage != null) {
            pdfView.jumpTo(targetPage);
        }
    }

    /**
     * Updates the page indicator, seek bar and watermark whenever the PDF (loaded from a content URI)
     * moves to a new page.
     */
    private void onPdfPageChanged(int page, int pageCount) {
        // The page from PDFView is zero-based; updatePageIndicator turns it into the one-based
        // currentPage before the watermark reads it.
        updatePageIndicator(page);
        // The seek bar works in zero-based page indexes, so a 10-page document gives a range of 0
        // to 9.
        seekBar.setMax(pageCount - 1);
        seekBar.setProgress(page);
        // The watermark is moved on every page change, so a new random position is drawn each time
        // the page turns.
        updateWatermark();
    }

    /**
     * Toggles toolbar/UI visibility when the PDF surface is tapped.
     *
     * @return false so the touch is not consumed.
     */
    private boolean onPdfTapped(MotionEvent e) {
        toggleUi();
        return false;
    }

    /**
     * Fired when the "Previous Item" label is clicked.
     * Goes back when opened from a notification, otherwise asks for the previous course item.
     */
    private void onPrevItemClicked(View v) {
        // When opened from a notification there is no list screen waiting for a broadcast, so this
        // simply goes back.
        if (fromNotification) {
            this.onBackPressed();
        } else {
            // The broadcast carries the current item id and "prev" so the receiver can open the
            // item before this one; ENABLE_NEXT_ITEM is false because nothing was completed.
            broadcastCourseItemAction(itemId, "prev", false);
            // The timer is stopped before finish, so no minute tick can fire while the activity is
            // shutting down.
            stopTimer();
            finish();
        }
    }

    /**
     * Handles tapping a link inside a PDF loaded from a file. Opens the target URI in a custom tab
     * (if available) or the default browser, or jumps to the linked page.
     */
    private void onPdfLinkTappedSecondary(com.github.barteksc.pdfviewer.model.LinkTapEvent event) {
        // Same routing as onPdfLinkTapped: a non-empty URI opens externally, otherwise a
        // destination page index jumps inside the document.
        String uri = event.getLink().getUri();
        Integer targetPage = event.getLink().getDestPageIdx();
        if (uri != null && !uri.isEmpty()) {
            openUri(uri);
        } else if (targetPage != null) {
            pdfView.jumpTo(targetPage);
        }
    }

    /**
     * Updates the page indicator, seek bar and watermark whenever the PDF (loaded from a file)
     * moves to a new page.
     */
    private void onPdfPageScrolled(int page, int pageCount) {
        // Same steps as onPdfPageChanged; the two are kept apart only because each load path
        // registers its own callback.
        updatePageIndicator(page);
        seekBar.setMax(pageCount - 1);
        seekBar.setProgress(page);
        updateWatermark();
    }

    /**
     * Touch handler for a PDF loaded from a file. Toggles the UI and returns false
     * so the touch is not consumed.
     */
    private boolean onPdfTouched(MotionEvent e) {
        toggleUi();
        return false;
    }

    /**
     * Deletes the current page bookmark (optionally clearing just the note text).
     * Runs DeleteBookmarkTask on the thread pool.
     */
    private void deleteBookmark(boolean notesOnly) {
        // Cancelling the previous task means only the latest delete gets to run onPostExecute; a
        // cancelled AsyncTask calls onCancelled instead.
        if (deleteBookmarkTask != null) {
            deleteBookmarkTask.cancel(true);
        }
        deleteBookmarkTask = new DeleteBookmarkTask();
        // The Boolean is read as onlyNotes inside the task, choosing between the note-only and
        // full-delete endpoints.
        deleteBookmarkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, notesOnly);
    }

    /**
     * Persists a new bookmark note for the current page.
     * Cancels any in-flight AddBookmarkTask and starts a fresh one.
     *
     * @param noteText The text entered by the user, or an empty string to save without a note.
     */
    private void addBookmark(String noteText) {
        // A cancelled earlier add no longer shows a toast; only the newest request reports its
        // result.
        if (addBookmarkTask != null) {
            addBookmarkTask.cancel(true);
        }
        addBookmarkTask = new AddBookmarkTask();
        // The task reads currentPage when it runs, so the bookmark is made for the page showing at
        // that moment, not when the editor opened.
        addBookmarkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, noteText);
    }

    /**
     * Creates the TimerTask that reports one minute of time on each tick
     * and resets the session start time on the UI thread.
     */
    public void createTimerTask() {
        // A fresh TimerTask is needed for each timer, because a TimerTask that has been scheduled
        // once cannot be scheduled again.
        timerTask = new TimerTask() {
            private void resetSessionStart() {
                sessionStartTime = System.currentTimeMillis();
            }

            @Override
            public void run() {
                // The reset is posted to the UI thread so that sessionStartTime is only written
                // where onNextItemClicked also writes it.
                runOnUiThread(() -> resetSessionStart());
                // run executes on the Timer's own thread, so the network call in sendTimeUpdate
                // stays off the UI thread.
                sendTimeUpdate(60); // one minute has elapsed
            }
        };
    }

    /**
     * Starts the one-minute repeating time-tracking timer.
     * No-op for sample users.
     */
    public void startTimer() {
        // Sample sessions never start a timer, so no time is reported for them during reading.
        if (sample) {
            return;
        }

        // A new Timer is made each time because a cancelled Timer cannot be reused; stopTimer
        // cancels it and drops the reference.
        timer = new Timer();
        sessionStartTime         = System.currentTimeMillis();
        createTimerTask();
        // The first tick comes 60 seconds after start and then every 60 seconds, each reporting 60
        // seconds. For example, pausing at 150 seconds reports 60 twice from ticks and then the
        // remaining 30 through saveTimeSpent.
        timer.schedule(timerTask, 60000, 60000);
    }

    /**
     * Stops the repeating timer. Safe to call multiple times;
     * silently ignores a null timer.
     * No-op for sample users.
     */
    public void stopTimer() {

        if (sample)
            return;

        // onDestroy calls this after onPause has already stopped the timer, so the second call
        // returns here.
        if (timer == null)
            return;

        timer.cancel();
        timer = null;

    }

    /**
     * Toggles toolbar visibility when the PDF surface is tapped.
     */
    public void toggleUi() {

        // Hiding uses the same flag that tapping flips, so two taps in a row show and then hide
        // the bars again.
        if (uiVisible) {
            uiVisible = false;
            hideToolbar();
        } else {
            uiVisible = true;
            showToolbar();
        }

    }

    /**
     * Navigates to the course table-of-contents, dismissing this activity.
     */
    private void openCourseToc() {

        // Opens the table of contents with the download flags and course id carried over, and
        // always as a non-sample view.
        Intent i = new Intent(this, CourseTocActivity2.class);
        i.putExtra("IS_DOWNLOADED", downloaded);
        i.putExtra("IS_ITEM_DOWNLOADABLE", itemDownloadable);
        i.putExtra("TITLE", "");
        i.putExtra("COURSE_ID", courseId);
        i.putExtra("COURSE_TYPE", courseType);
        i.putExtra("IS_SAMPLE", false);
        startActivity(i);
        // finish removes this player, so going back from the contents does not land on the item
        // again.
        finish();

    }

    /**
     * Navigates to the discussion thread for the current item, forwarding course,
     * item, title, and sample flag.
     * Fired when the discussion toolbar button is tapped.
     * Applies a slide transition after starting the Activity.
     */
    private void openDiscussion(View v) {

        // ITEM_TITLE comes from the TITLE extra read in onCreate, so the discussion screen shows
        // the same heading.
        Intent intent = new Intent(this, CourseItemDiscussionActivity.class);
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("ITEM_TITLE", title);
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("IS_SAMPLE", sample);

        startActivity(intent);
        // The transition must be applied right after startActivity to affect the change that call
        // starts.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    /**
     * Reports the elapsed session time on a background thread.
     * Skips if the item is finished or if the user is on a sample.
     */
    private void saveTimeSpent() {
        // Both checks together mean time is skipped for sample sessions and after the item was
        // completed, where completion already carried the time.
        if (!sample) {
            if (!finished) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // Only the time since the last tick or reset is sent, e.g. started at 120
                        // 000 ms and paused at 150 000 ms gives 30 seconds.
                        long t = System.currentTimeMillis();
                        long time = (t - sessionStartTime) / 1000;
                        // The cast to int keeps seconds only; fractions were already dropped by
                        // the integer division above.
                        sendTimeUpdate((int) time);
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null, (Void) null, (Void) null);

            }
        }
    }

    /**
     * Sends the spent time to the server when online, otherwise stores it locally.
     */
    private void sendTimeUpdate(int seconds) {
        // Offline time is added to the local store under course and item, so the same seconds are
        // not also posted to the server.
        if (!AppUtils.isNetworkConnected(this)) {
            long time = seconds;
            sessionManager.updateCourseItemTime(courseId, itemId, time);
            // Course analytics are only updated for non-sample sessions; the per-item time above
            // is stored either way.
            if (!sample) {
                sessionManager.updateCourseAnalytics(courseId, time);
            }
        } else {
            // A fresh map is built for every report, so no earlier value survives.
            Map<String, String> timeUpdateParams = new HashMap<>();
            timeUpdateParams.put("itemId", itemId);
            timeUpdateParams.put("time", String.valueOf(seconds));
            // apiVersion "2" is sent with every online report alongside the item id and seconds.
            timeUpdateParams.put("apiVersion", "2");
            try {
                // The endpoint is built from the course id, e.g. course "c1" gives
                // "/courses/c1/time/update".
                String url = "/courses/" + courseId + "/time/" + "update";
                ApiClient.postRequest(url, timeUpdateParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the page indicator and the menu icon in step with whether the given one-based page has
     * an entry in bookmarks.
     */
    public void updateBookmarkIcon(int pageNumber) {
        // Before bookmarks load, or when they failed, the indicator is hidden and the menu icon is
        // left as it is.
        if (bookmarks == null) {
            bookmarkImage.setVisibility(View.GONE);
            return;
        }

        if (bookmarks.containsKey(pageNumber)) {
            bookmarkImage.setVisibility(View.VISIBLE);
            bookmarkMenuItem.setIcon(R.drawable.ic_bookmark);
        } else {
            bookmarkImage.setVisibility(View.GONE);
            bookmarkMenuItem.setIcon(R.drawable.ic_bookmark_outline);
        }
    }

    /**
     * Asynchronously fetches the discussion count for this course item
     * from the organisation activity API.
     * On success, invalidates the options menu so the badge is rendered.
     */
    private void loadDiscussionCount() {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // The default response starts with an empty body, so a failed request falls
                // through to the status check below.
                ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> paging = new HashMap<>();
                // limit 1 and skip 0 ask for the smallest page; only the "total" field of the
                // reply is used for the badge.
                paging.put("limit", "1");
                paging.put("skip", "0");
                paging.put("courseId", courseId);
                paging.put("courseItemId", itemId);
                try {
                    String url = "activities/" + "organization/" + applicationLevel.getOrganisationId();
                    response = ApiClient.sendGetAfterLogin(url, paging, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Any status other than 200 or any body that is not valid JSON leaves the count
                // unchanged and returns null.
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject json = new JSONObject(response.getBody());
                        // A missing "total" sets the count to 0, which onPrepareOptionsMenu treats
                        // as no badge.
                        discussionCount = json.optInt("total", 0);
                        return "true";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (s != null && s.equalsIgnoreCase("true")) {
                    // Recreating the menu makes onPrepareOptionsMenu read the new discussionCount
                    // and update the badge.
                    invalidateOptionsMenu();
                }
            }
        }.execute((Void) null, (Void) null, (Void) null);
    }

    /**
     * Fired from the "Complete and Continue" / "Next Item" label.
     * For items that are already completed, samples or SD-card courses it simply moves on.
     * Otherwise it marks the item completed: through the server when online
     * (the activity then finishes in onItemCompleted), or locally when offline.
     */
    private void onNextItemClicked(View v) {

        // Completed items, sample sessions and SD-card courses never post a completion; they only
        // ask for the next item.
        if (completed || sample || AppUtils.isSdCardPath(courseType)) {

            if (fromNotification) {
                this.onBackPressed();
                // Returning here skips finish; going back already closes the screen.
                return;
            } else {
                broadcastCourseItemAction(itemId, "next", false);
                stopTimer();
            }

        } else {

            long t = System.currentTimeMillis();
            // Session length in milliseconds, turned into whole seconds below, e.g. 95 400 ms
            // gives 95.
            long time = t - sessionStartTime;
            long timeTaken = time / 1000;
            // The start is reset right away, so time already sent with this completion is not sent
            // again by a later report.
            sessionStartTime = System.currentTimeMillis();
            if (AppUtils.isNetworkConnected(this)) {
                if (completionTask != null) {
                    completionTask.cancel(true);
                }
                // This activity is both the context and the NetworkCallback; onItemCompleted,
                // onError and the other callbacks receive the result.
                completionTask = new CompleteItemTask(this, this, courseId, itemId, timeTaken);
                completionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Returning without finish keeps the screen open until onItemCompleted confirms;
                // on failure the user stays on the item.
                return;
            } else {
                // Setting finished before finish() matters: finish leads to onPause, and
                // saveTimeSpent then skips the time stored here.
                finished = true;
                stopTimer();
                String current = itemId;
                // The offline completion is stored locally with the seconds spent and the final
                // true flag.
                sessionManager.markCourseItemCompleted(courseId, current, (int) timeTaken, true);
                // ENABLE_NEXT_ITEM true tells the receiver that this item was just completed.
                broadcastCourseItemAction(current, "next", true);
            }
        }

        finish();

    }

    /**
     * Sends the in-process "OPEN_COURSE_ITEM" broadcast; only receivers registered with
     * LocalBroadcastManager in this app get it.
     */
    private void broadcastCourseItemAction(String timerId, String actionType, boolean notify) {

        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", timerId);
        intent.putExtra("ACTION", actionType);
        intent.putExtra("ENABLE_NEXT_ITEM", notify);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Reveals the note editor, inflating the stub the first time and reusing the view later, with
     * the note field emptied.
     */
    private void showNoteEditor() {
        if (notesView == null) {
            // A ViewStub can only be inflated once, so later calls reuse the view that inflate
            // returned.
            notesView = notesStub.inflate();
        } else {
            notesView.setVisibility(View.VISIBLE);
        }
        Button cancel = (Button) notesView.findViewById(us.zoom.androidlib.R.id.cancel_button);
        Button submit = (Button) notesView.findViewById(R.id.submit_button);
        final TextView viewNote = (TextView) notesView.findViewById(R.id.view_note_text_view);
        final EditText notes = (EditText) notesView.findViewById(R.id.notes_edittext);
        notes.setHint(applicationLevel.getLocalizedString(R.string.write_note_hint, "write_note_hint"));
        cancel.setText(applicationLevel.getLocalizedString(R.string.cancel, "cancel"));
        submit.setText(applicationLevel.getLocalizedString(R.string.add_bookmark, "add_bookmark"));
        notes.setVisibility(View.VISIBLE);
        viewNote.setVisibility(View.GONE);
        submit.setVisibility(View.VISIBLE);
        // The field is cleared each time, so text from an earlier add does not carry over.
        notes.setText("");
        notes.requestFocus();
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first because the soft keyboard is shown for the focused field.
        mgr.showSoftInput(notes, InputMethodManager.SHOW_IMPLICIT);

        cancel.setOnClickListener(v -> onNoteCancelClicked(v));

        submit.setOnClickListener(v -> onNoteSaveClicked(notes, v));

    }

    private void onNoteCancelClicked(View view) {
        hideNoteInput();
    }

    private void onNoteSaveClicked(EditText notes, View view) {
        // An empty field still adds a bookmark, just with an empty note; the options dialog later
        // treats that as a bookmark without a note.
        String userNotes = notes.getText().toString();
        addBookmark(userNotes);
        // The icon is switched before the server answers; DeleteBookmarkTask and AddBookmarkTask
        // report failure only by toast.
        bookmarkImage.setVisibility(View.VISIBLE);
        bookmarkMenuItem.setIcon(R.drawable.ic_bookmark);
        hideNoteInput();
    }

    private void hideNoteInput() {
        if (notesView != null) {
            // The keyboard is only hidden when the editor is visible, so calling this twice does
            // nothing the second time.
            if (notesView.getVisibility() == View.VISIBLE) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(notesView.getWindowToken(), 0);
                notesView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the note for the bookmark on currentPage, or an empty string when bookmarks are
     * missing or the page has none.
     */
    private String getCurrentBookmarkNotes() {
        String notes = "";
        if (bookmarks == null) {
            return notes;
        }
        int page = currentPage;
        if (bookmarks.containsKey(page)) {
            notes = bookmarks.get(page).getNotes();
        }
        return notes;
    }

    /**
     * Returns the server id of the bookmark on currentPage, or null when there is none;
     * DeleteBookmarkTask turns null into a failed delete.
     */
    private String getCurrentBookmarkId() {
        if (bookmarks == null) {
            return null;
        }
        int page = currentPage;
        if (bookmarks.containsKey(page)) {
            return bookmarks.get(page).getId();
        }
        return null;
    }

    /**
     * Invoked when the user confirms deleting the bookmark (no note present).
     * Dismisses the dialog, runs DeleteBookmarkTask, and hides the indicator icon.
     */
    private void onDeleteBookmarkConfirmed(DialogInterface dialog, int which) {
        // The icon is cleared before the request finishes; DeleteBookmarkTask turns it back on if
        // the delete fails.
        dialog.dismiss();
        deleteBookmark(false);
        bookmarkImage.setVisibility(View.GONE);
        bookmarkMenuItem.setIcon(R.drawable.ic_bookmark_outline);
    }

    /**
     * Invoked when the user confirms deleting both the bookmark and its associated note.
     * Same UI teardown as onDeleteBookmarkConfirmed.
     */
    private void onDeleteNoteAndBookmarkConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        // false sends the request to the full-delete endpoint, which removes the bookmark entry
        // from the map on success.
        deleteBookmark(false);
        bookmarkImage.setVisibility(View.GONE);
        bookmarkMenuItem.setIcon(R.drawable.ic_bookmark_outline);
    }

    /**
     * Invoked when the user chooses to delete only the note, leaving the bookmark intact.
     * Keeps the bookmark indicator visible and the menu icon filled.
     */
    private void onDeleteNoteConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        // true sends the request to the note-only endpoint, and on success only the stored note is
        // cleared.
        deleteBookmark(true);
        bookmarkImage.setVisibility(View.VISIBLE);
        bookmarkMenuItem.setIcon(R.drawable.ic_bookmark);
    }

    /**
     * Error dialog OK button handler: closes the dialog and navigates back.
     */
    private void onErrorDialogOk(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        // Used only by the ERROR_MESSAGE dialog from onCreate, where no PDF was loaded, so leaving
        // is the only action.
        onBackPressed();
    }

    private void showBookmarkOptionsDialog() {
        // The note text picks the dialog: an empty note gives a delete confirmation, a non-empty
        // note is shown with its two delete choices.
        String notes = getCurrentBookmarkNotes();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        AlertDialog dialog;

        if (notes.isEmpty()) {
            builder.setMessage(applicationLevel.getLocalizedString(R.string.delete_bookmark_confirmation_msg, "delete_bookmark_confirmation_msg"))
                    .setPositiveButton(applicationLevel.getLocalizedString(R.string.delete, "delete"), (dialogInterface, i) -> onDeleteBookmarkConfirmed(dialogInterface, i))
                    .setNegativeButton(applicationLevel.getLocalizedString(R.string.cancel, "cancel"), (dialogInterface, i) -> dialogInterface.dismiss());
        } else {
            builder.setMessage(notes)
                    .setPositiveButton(applicationLevel.getLocalizedString(R.string.delete_note_and_bookmark, "delete_note_and_bookmark"), (dialog1, which) -> onDeleteNoteAndBookmarkConfirmed(dialog1, which))
                    .setNegativeButton(applicationLevel.getLocalizedString(R.string.delete_note, "delete_note"), (dialog1, which) -> onDeleteNoteConfirmed(dialog1, which));
        }
        dialog = builder.create();
        dialog.show();
        // The buttons exist only after show, so setAllCaps must come after it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
    }

    /**
     * Dispatches taps from the overflow/action-bar menu.
     * Handles three item IDs:
     * <ul>
     *   <li>bookmark — opens the note editor or bookmark-options dialog depending on
     *       whether a bookmark already exists; requires network connectivity.</li>
     *   <li>print_pdf — fetches a download URL and opens it, or shares the local
     *       file for open_book paths.</li>
     *   <li>android.R.id.home — navigates back via onBackPressed().</li>
     * </ul>
     *
     * @return true for all handled items; delegates to super for unknown IDs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {

            case R.id.bookmark:

                if (AppUtils.isNetworkConnected(this)) {
                    // The static flag on ReaderFragment is raised only when this screen was opened
                    // from the bookmarks list.
                    if (fromBookmarks) {
                        ReaderFragment.refreshBookmarks = true;
                    }
                    // The indicator's visibility stands in for whether the current page has a
                    // bookmark, so it decides between editing and deleting.
                    if (bookmarkImage.getVisibility() == View.VISIBLE) {
                        showBookmarkOptionsDialog();
                    } else {
                        showNoteEditor();
                    }
                } else {
                    Toast.makeText(this, applicationLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                }

                return true;

            case R.id.print_pdf:
                // Paths containing "open_book" are shared as the local file; every other path
                // fetches a server download link.
                if (!filePath.contains("open_book")) {
                    new DownloadPdfTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                } else {
                    File file = new File(filePath);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    if (file.exists()) {
                        share.setType("application/pdf");
                        // FileProvider gives a content URI under the package name plus
                        // ".provider", so other apps can read the file; if the file is missing,
                        // nothing is shared.
                        Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                        share.putExtra(Intent.EXTRA_STREAM, uri);

                        share.putExtra(Intent.EXTRA_SUBJECT, title);
                        share.putExtra(Intent.EXTRA_TEXT, title);
                        startActivity(Intent.createChooser(share, "Share File"));
                    }
                }
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private class AddBookmarkTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            BookmarkEntity bookmarkEntity = new BookmarkEntity();
            String dateString;
            // Pattern for an ISO-8601 UTC timestamp with a literal Z, e.g.
            // "2020-01-02T03:04:05.678Z" style.
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

            // UTC is set because the pattern's trailing Z is literal text and does not by itself
            // shift the time.
            sd.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = new Date();
            dateString = sd.format(date);
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> bookmarkParams = new HashMap<>();
            bookmarkParams.put("courseId", courseId);
            bookmarkParams.put("pdfId", itemId);
            // The page is sent one-based, the same numbering the map keys use.
            bookmarkParams.put("pdfPage", "" + currentPage);
            bookmarkParams.put("notes", params[0]);

            // The stamp goes through AppUtils.formatRelativeTime with the same format, matching
            // how LoadBookmarksTask prepares loaded dates.
            dateString = AppUtils.formatRelativeTime(dateString, sd);

            bookmarkEntity.setCreatedDate(dateString);
            bookmarkEntity.setNotes(params[0]);
            bookmarkEntity.setPageNumber(currentPage);

            try {
                response = ApiClient.postRequest("bookmark/pdf/page/add", bookmarkParams);

            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            // Success needs status 200 and a true "response" field; only then is the entity
            // stored, under the current one-based page.
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getBody());
                    boolean status = jsonObject.optBoolean("response", false);
                    if (status) {
                        // getString throws when "id" is missing, which lands in the catch and
                        // makes the add count as failed.
                        String id = jsonObject.getString("id");
                        bookmarkEntity.setId(id);
                        // This put runs on a worker thread, which is why bookmarks is built as a
                        // synchronized map.
                        bookmarks.put(currentPage, bookmarkEntity);
                        return "true";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Any non-null result means success; null covers network errors, bad status, a false
            // "response" and parse errors.
            if (s != null) {
                Toast.makeText(CoursePdfPlayerActivity.this, applicationLevel.getLocalizedString(R.string.bookmark_added, "bookmark_added"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CoursePdfPlayerActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class LoadBookmarksTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> loadParams = new HashMap<>();
            loadParams.put("courseId", courseId);
            loadParams.put("pdfId", itemId);
            try {
                // All bookmarks for this course and PDF come back as one JSON array.
                response = ApiClient.sendGet("bookmark/pdf/page/getAllByPdfId", loadParams);

            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                try {
                    JSONArray jsonArray = new JSONArray(response.getBody());
                    // Clearing instead of replacing keeps the same synchronized map object for
                    // anyone already holding it.
                    if (bookmarks != null) {
                        bookmarks.clear();
                    } else {
                        bookmarks = Collections.synchronizedMap(new HashMap<>());
                    }
                    SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

                    sd.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Each entry is keyed by its "pdfPage"; two entries for the same page leave
                    // the later one in the map.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        BookmarkEntity bookmarkEntity = new BookmarkEntity();
                        bookmarkEntity.setId(jsonObject.getString("_id"));
                        bookmarkEntity.setNotes(jsonObject.getString("notes"));
                        bookmarkEntity.setPageNumber(jsonObject.getInt("pdfPage"));
                        // The creation date sits in a nested object under "$date" and is prepared
                        // like in AddBookmarkTask.
                        JSONObject date1 = jsonObject.getJSONObject("createdDate");
                        String dateString = date1.getString("$date");
                        dateString = AppUtils.formatRelativeTime(dateString, sd);
                        bookmarkEntity.setCreatedDate(dateString);
                        bookmarks.put(jsonObject.getInt("pdfPage"), bookmarkEntity);
                    }

                    // An empty array still returns "true", leaving an empty map, so bookmarking
                    // stays available.
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // "false" covers network errors, non-200 replies and parse errors; any of them turns
            // bookmark support off.
            return "false";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s.equalsIgnoreCase("false")) {
                bookmarkSupported = false;
                // Recreating the menu makes onCreateOptionsMenu hide the bookmark item, now that
                // bookmarkSupported is false.
                invalidateOptionsMenu();
            } else if (s.equalsIgnoreCase("true")) {
                if (pdfView != null) {
                    if (currentPage > 0) {
                        // getPageCount is 0 until the document has loaded, so this skips when
                        // bookmarks arrive first; the next page change updates the icon then.
                        if (currentPage <= pdfView.getPageCount()) {
                            updateBookmarkIcon(currentPage);
                        }
                    }

                }
            }
        }
    }

    private class DeleteBookmarkTask extends AsyncTask<Boolean, Void, String> {
        boolean onlyNotes = false;
        @Override
        protected String doInBackground(Boolean... params) {
            // Stored in a field so onPostExecute, on the UI thread, knows which kind of delete
            // finished.
            onlyNotes = params[0];
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> deleteParams = new HashMap<>();
            // The bookmark is looked up when the task runs, so it follows the page showing now,
            // not the one when the dialog opened.
            String id = getCurrentBookmarkId();
            if (id == null) {
                // With no bookmark on the page there is nothing to send, and the result is the
                // same as a failed request.
                return "false";
            }
            deleteParams.put("id", id);
            try {
                if (onlyNotes) {
                    response = ApiClient.postRequest("bookmark/delNote", deleteParams);
                } else {
                    response = ApiClient.postRequest("bookmark/delete", deleteParams);
                }

            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            // Only the HTTP status is checked; the reply body is not read.
            return response.getStatusCode() == 200 ? "true" : "false";
        }

        @Override
        protected void onPostExecute(String aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean.equalsIgnoreCase("true")) {
                if (onlyNotes) {
                    // currentPage is read again here, after the request, so the map entry changed
                    // is the one for the page showing now.
                    bookmarks.get(currentPage).setNotes("");
                    Toast.makeText(CoursePdfPlayerActivity.this, applicationLevel.getLocalizedString(R.string.note_removed, "note_removed"), Toast.LENGTH_SHORT).show();
                } else {
                    bookmarks.remove(currentPage);
                    Toast.makeText(CoursePdfPlayerActivity.this, applicationLevel.getLocalizedString(R.string.bookmark_removed_msg, "bookmark_removed_msg"), Toast.LENGTH_SHORT).show();
                }
            } else {
                // On failure the filled icon comes back, undoing the change the confirm handlers
                // made before the request.
                bookmarkImage.setVisibility(View.VISIBLE);
                bookmarkMenuItem.setIcon(R.drawable.ic_bookmark);
                Toast.makeText(CoursePdfPlayerActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called when the item has been marked completed. Stops the timer, then either opens the
     * course contents (when opened from a notification) or records the completion locally and
     * asks for the next item, and finishes.
     */
    @Override
    public void onItemCompleted(String status, String itemId) {
        // Results for any other item id, compared without case, are ignored so an older request
        // cannot close this screen.
        if (itemId.equalsIgnoreCase(this.itemId)) {
            progressBar.setVisibility(View.GONE);
            // finished stops saveTimeSpent in the coming onPause from reporting time the
            // completion already sent.
            finished = true;
            stopTimer();
            if (fromNotification) {
                // The contents screen is only opened when this activity is on top; finish follows
                // either way.
                if (AppUtils.isTopActivity(this)) {
                    openCourseToc();
                }
            } else {
                // The local store is updated for this course and item, and then the next item is
                // asked for.
                sessionManager.markCourseCompleted(courseId, itemId);
                broadcastCourseItemAction(this.itemId, "next", true);
            }
            finish();            
        }
    }

    /**
     * Hides the progress bar and shows the error message as a toast.
     */
    @Override
    public void onError(String s) {
        // Errors from the completion request leave the activity open so the user can retry.
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStart2() {
        // NetworkCallback hook: hides the progress bar and shows the localized no-connection
        // message.
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, applicationLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Inflates the PDF action menu and shows the bookmark item only when
     * bookmark support is enabled.
     *
     * @param menu The menu to fill.
     * @return True so the menu is displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.course_pdf_player_menu, menu);
        // The item is kept in a field because the bookmark icon is changed from many places
        // outside this menu callback.
        bookmarkMenuItem = menu.findItem(R.id.bookmark);
        final boolean enable = bookmarkSupported;
        if (enable) {
            // Both branches do the same thing: the item is visible exactly when bookmarkSupported
            // is true.
            bookmarkMenuItem = menu.findItem(R.id.bookmark).setVisible(enable);
        } else {
            bookmarkMenuItem = menu.findItem(R.id.bookmark).setVisible(enable);
        }
        return true;
    }

    /**
     * Reads the intent extras, binds the views, sets up the watermark and the
     * bottom-bar labels, loads the PDF and starts the bookmark and discussion requests.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bookmark map, views and timers all depend on what is read below, so the order of
        // setup matters.
        super.onCreate(savedInstanceState);

        applicationLevel = ApplicationLevel.getInstance();
        sessionManager = AppSettingsStore.getInstance(this);

        if (applicationLevel.isMobileDataAllowed()) {
            // FLAG_SECURE is set only when applicationLevel.isMobileDataAllowed() returns true,
            // and then blocks screenshots and recording of this window.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_course_pdf_player);
        Intent data = getIntent();
        // Bookmark support starts from the extra and defaults to off when the extra is absent.
        bookmarkSupported = data.getBooleanExtra("BOOKMARK_SUPPORT", false);
        itemId = data.getStringExtra("ITEM_ID");
        courseId = data.getStringExtra("COURSE_ID");
        downloaded = data.getBooleanExtra("IS_DOWNLOADED", false);
        sample = data.getBooleanExtra("IS_SAMPLE", false);
        allowWaterMark = data.getBooleanExtra("ALLOW_WATER_MARK", false);
        fromBookmarks = data.getBooleanExtra("FROM_BOOKMARKS", false);
        fixedWaterMark = sessionManager.getResponseBoolean("pdfFixedWatermark", false);
        if (data.hasExtra("GO_TO_PAGE")) {
            // GO_TO_PAGE is one-based like currentPage; the PDF load below subtracts one.
            currentPage = data.getIntExtra("GO_TO_PAGE", 1);
        }
        // Offline, bookmarks are turned off before loading, so no bookmark request is made.
        if (!AppUtils.isNetworkConnected(this)) {
            bookmarkSupported = false;
        }
        if (bookmarkSupported) {
            // The task starts before the views are bound; its onPostExecute is posted to the main
            // thread and so cannot run before onCreate returns.
            loadBookmarks();
        }
        pdfView = (PDFView) findViewById(R.id.pdfView);
        View view = findViewById(R.id.view_seperator);
        TextView nextItem = (TextView) findViewById(R.id.next_item_label);
        TextView prevItem = (TextView) findViewById(R.id.prev_item_label);
        waterMarkView = (TextView) findViewById(R.id.water_mark_text_view);
        fixedWaterMarkView = (TextView) findViewById(R.id.fixed_water_mark_text_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
        toolbarContainer = (LinearLayout) findViewById(R.id.toolbar_container);
        bookmarkImage = (ImageView) findViewById(R.id.bookmark_image);
        seekBar = (AppCompatSeekBar) findViewById(R.id.pdf_reader_seek_bar);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        pageNumberView = (TextView) findViewById(R.id.pageNumber);
        pageNumberView.setVisibility(View.INVISIBLE);
        notesStub = (ViewStub) findViewById(R.id.stub_notes);
        // The fixed watermark starts hidden and shows the "referCode" user value; updateWatermark
        // decides its visibility per page.
        fixedWaterMarkView.setVisibility(View.GONE);
        fixedWaterMarkView.setText(sessionManager.getUserJsonString("referCode"));

        if (savedInstanceState != null) {
            // A restored bundle overrides GO_TO_PAGE. The stored value is the one-based
            // currentPage that onSaveInstanceState wrote.
            currentPage = savedInstanceState.getInt("current_page");
        }
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        if (data.hasExtra("ALLOW_DISCUSSION")) {
            discussionAllowed = data.getBooleanExtra("ALLOW_DISCUSSION", true);
        }

        if (data.hasExtra("FROM_NOTIFICATION")) {
            fromNotification = true;
        }

        courseType = data.getStringExtra("COURSE_TYPE");
        String index = data.getStringExtra("INDEX");

        completed = data.getBooleanExtra("IS_COMPLETED", false);
        // The next label reads "complete and continue" only for the case where onNextItemClicked
        // will post a completion.
        if (!completed && !sample && !AppUtils.isSdCardPath(courseType)) {
            nextItem.setText(applicationLevel.getLocalizedString(R.string.complete_and_continue, "complete_and_continue"));
        } else {
            nextItem.setText(applicationLevel.getLocalizedString(R.string.next_item, "next_item"));
        }

        prevItem.setText(applicationLevel.getLocalizedString(R.string.prev_item, "prev_item"));
        // On the first item the previous link and its separator are hidden.
        if (index.equals("first")) {
            prevItem.setVisibility(View.GONE);
            view.setVisibility(View.GONE);
        }
        nextItem.setOnClickListener(v -> onNextItemClicked(v));

        prevItem.setOnClickListener(v -> onPrevItemClicked(v));

        // Default watermark colour, replaced by the stored "pdfWatermarkColor" when that value is
        // not empty.
        String colorCode = "#5d5d5d";

        String waterMarkColor = sessionManager.getResponseString("pdfWatermarkColor");

        if (!waterMarkColor.isEmpty()) {
            colorCode = waterMarkColor;
        }
        if (data.hasExtra("ERROR_MESSAGE")) {
            String errMsg = data.getStringExtra("ERROR_MESSAGE");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(errMsg)
                    .setCancelable(true)
                    .setPositiveButton(applicationLevel.getLocalizedString(R.string.ok, "ok"), (dialog, id) -> onErrorDialogOk(dialog, id));
            AlertDialog alert = builder.create();
            alert.show();
            // Returning here leaves the PDF unloaded, the seek bar without a listener and the
            // discussion count unfetched; only the dialog remains.
            return;
        } else {
            if (sessionManager.isLoggedIn()) {
                String phone = sessionManager.getUserJsonString("phone");
                // Without a phone the watermark is the email alone; with one, phone and email go
                // on two lines through HTML.
                if (phone.isEmpty()) {
                    waterMarkView.setText(sessionManager.getUserEmailWithoutAlias());
                } else {
                    String watString = "<p>" + phone + "<br>" + sessionManager.getUserEmailWithoutAlias() + "</p>";
                    waterMarkView.setText(Html.fromHtml(watString));
                }

                // Color.parseColor needs a form such as "#5d5d5d"; the stored value is passed as
                // it is.
                waterMarkView.setTextColor(Color.parseColor(colorCode));

                // The first placement happens here; later ones follow every page change.
                updateWatermark();
            }
        }

        title = data.getStringExtra("TITLE");
        getSupportActionBar().setTitle(title);

        if (data.hasExtra("IS_ITEM_DOWNLOADABLE")) {
            itemDownloadable = data.getBooleanExtra("IS_ITEM_DOWNLOADABLE", false);
        }

        if (fromNotification) {
            // From a notification, a non-empty PASS extra means the path and download flag also
            // come from extras.
            password = data.getStringExtra("PASS");
            if (!password.isEmpty()) {
                filePath = data.getStringExtra("PATH");
                allowDownload = data.getBooleanExtra("ALLOW_DOWNLOAD", false);
                if (filePath.isEmpty()) {
                    // When PATH is empty the path is built as download base path, user id and item
                    // id, e.g. ".../u1/i9.pdf".
                    filePath = sessionManager.getDownloadBasePath(courseType) + "/" + applicationLevel.getUserId() + "/" + itemId + ".pdf";
                }
            } else {
                // Without a password, CourseDecryptManager built for this course and COURSE_PATH
                // supplies the password, download permission and PDF path for the item.
                CourseDecryptManager coursePathParser = CourseDecryptManager.getFileInstance(courseId, data.getStringExtra("COURSE_PATH"));
                password = coursePathParser.getPassword(itemId);
                allowDownload = coursePathParser.isDownloadAllowed(itemId);
                filePath = coursePathParser.getBookPdfPath(itemId);
            }
        } else {
            password = data.getStringExtra("PASS");
            filePath = data.getStringExtra("PATH");
            allowDownload = data.getBooleanExtra("ALLOW_DOWNLOAD", false);
        }

        try {
            // Content URIs can't be opened as a File, so their bytes are read through the content
            // resolver and loaded from memory.
            if (filePath.startsWith("content")) {
                try {
                    byte[] btArrray;
                    // try-with-resources closes both the stream and the file descriptor once the
                    // bytes are read.
                    try (ParcelFileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(Uri.parse(filePath), "rw");
                         FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
                        // The whole document is read into memory before PDFView sees it.
                        btArrray = org.apache.commons.io.IOUtils.toByteArray(inputStream);
                    }

                    PDFView.Configurator configurator = pdfView.fromBytes(btArrray);
                    configurator.password(password);
                    configurator.enableDoubletap(true);
                    configurator.swipeHorizontal(true);
                    configurator.enableAntialiasing(true);
                    configurator.swipeHorizontal(true);
                    configurator.pageSnap(true);
                    configurator.autoSpacing(true);
                    configurator.pageFling(true);
                    // PDFView counts pages from zero, so the one-based currentPage is lowered by
                    // one, e.g. page 5 opens index 4.
                    configurator.defaultPage(currentPage - 1);
                    configurator.enableAntialiasing(true);
                    configurator.enableAnnotationRendering(true);
                    // Pages fit the screen width; with horizontal swipe, page snap and fling, each
                    // swipe moves one page.
                    configurator.pageFitPolicy(FitPolicy.WIDTH);
                    configurator.linkHandler(event -> onPdfLinkTapped(event));
                    configurator.onPageChange((page, pageCount) -> onPdfPageChanged(page, pageCount));
                    configurator.onTap(event -> onPdfTapped(event));
                    // A load error inside PDFView only shows a toast; the screen stays open.
                    configurator.onError(t -> Toast.makeText(this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show());
                    configurator.load();
                } catch (Exception e) {
                    // Reading the URI or setting up the view failing also ends in the same toast.
                    e.printStackTrace();
                    Toast.makeText(this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
            } else {
                PDFView.Configurator configurator = pdfView.fromFile(new File(filePath));

                // Paths containing "open_book" load without a password, matching the print
                // action's "open_book" test.
                if (!filePath.contains("open_book")) {
                    configurator.password(password);
                }
                configurator.enableDoubletap(true);
                configurator.swipeHorizontal(true);
                configurator.enableAntialiasing(true);
                configurator.swipeHorizontal(true);
                configurator.pageSnap(true);
                configurator.autoSpacing(true);
                configurator.pageFling(true);
                configurator.defaultPage(currentPage - 1);
                configurator.enableAntialiasing(true);
                configurator.enableAnnotationRendering(true);
                configurator.pageFitPolicy(FitPolicy.WIDTH);
                configurator.linkHandler(event -> onPdfLinkTappedSecondary(event));
                configurator.onPageChange((page, pageCount) -> onPdfPageScrolled(page, pageCount));
                configurator.onTap(event -> onPdfTouched(event));
                // This branch registers no error callback; load errors go to PDFView's own
                // handling.
                configurator.load();
            }
        } catch (Exception e) {
            // Any failure is only logged here, and setup below still runs.
            e.printStackTrace();
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only drags by the user update the label live; progress set in code is skipped
                // here, since the page callback has already updated it.
                if (b) {
                    updatePageIndicator(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The jump happens once on release, not on every step of the drag.
                goToPage(seekBar.getProgress());
            }
        });

        // The badge request needs a login and a connection, and is only made when discussions are
        // allowed.
        if (sessionManager.isLoggedIn() && AppUtils.isNetworkConnected(this)) {
            if (discussionAllowed) {
                loadDiscussionCount();
            }
        }

    }

    /**
     * Populates the PDF action menu just before it opens.
     * - Shows the print/share item only if download is allowed.
     * - If discussion is allowed, reveals the toolbar discussion button, shows
     *   the fetched discussion badge count, and binds the tap handler.
     * - When bookmarks are supported, syncs the bookmark menu icon with the indicator.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem printMenuItem = menu.findItem(R.id.print_pdf);
        // The print or share item follows allowDownload, as resolved in onCreate.
        printMenuItem.setVisible(allowDownload);

        if (discussionAllowed) {
            menu.findItem(R.id.discussion_action_button).setVisible(true);
            View actionView = menu.findItem(R.id.discussion_action_button).getActionView();
            // The badge lives inside the item's action view, so it is looked up there, not in the
            // activity layout.
            TextView discussionCountTextView = (TextView) actionView.findViewById(R.id.discussion_count);

            if (discussionCount > 0) {
                discussionCountTextView.setVisibility(View.VISIBLE);
                discussionCountTextView.setText(String.valueOf(discussionCount));
            } else {
                discussionCountTextView.setVisibility(View.GONE);
            }

            // An item with its own action view needs a click listener on that view; taps on it
            // don't reach onOptionsItemSelected.
            actionView.setOnClickListener(v -> openDiscussion(v));

        } else {
            menu.findItem(R.id.discussion_action_button).setVisible(false);
        }


        // The icon is recomputed from the indicator so a rebuilt menu shows the current page's
        // bookmark state.
        if (bookmarkSupported) {
            if (bookmarkImage.getVisibility() == View.VISIBLE) {
                bookmarkMenuItem.setIcon(R.drawable.ic_bookmark);
            } else {
                bookmarkMenuItem.setIcon(R.drawable.ic_bookmark_outline);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onComplete() {
        // NetworkCallback hook: shows the progress bar, which onItemCompleted, onError and
        // onStart2 hide again.
        progressBar.setVisibility(View.VISIBLE);
    }

    private class DownloadPdfTask extends AsyncTask<Void, Void, String> {
        /**
         * Set on the worker thread and read in onPostExecute only after a "true" result.
         */
        String downloadUrl;

        @Override
        protected String doInBackground(Void... voids) {
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            HashMap<String, String> params = new HashMap<>();
            // Endpoint built from course and item, e.g. "courses/c1/pdfs/i9/download", with no
            // query parameters.
            String urlEndPoint = "courses/" + courseId + "/pdfs/" + itemId + "/download";
            try {
                response = ApiClient.sendGet(urlEndPoint, params);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getBody());
                    // A missing "url" throws, and the task then ends as "false".
                    downloadUrl = jsonObject.getString("url");
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String s) {

            super.onPostExecute(s);
            // The progress bar shown in onPreExecute is hidden before either outcome is shown.
            progressBar.setVisibility(View.GONE);
            if (s.equals("true")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The link opens in whatever app handles ACTION_VIEW for it.
                intent.setData(Uri.parse(downloadUrl));
                startActivity(intent);
            } else {
                Toast.makeText(CoursePdfPlayerActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens a URI using a custom tab if available, otherwise falls back to
     * a standard ACTION_VIEW intent. Checks the intent resolves before launching.
     */
    private void openUri(String uri) {
        androidx.browser.customtabs.CustomTabsIntent customTabsIntent = AppUtils.getCustomTabsIntent(this);
        // A custom tab is used whenever AppUtils supplies one; the plain intent is only the
        // fallback.
        if (customTabsIntent != null) {
            customTabsIntent.launchUrl(this, Uri.parse(uri));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Checking resolveActivity first keeps startActivity from throwing when no app handles the
        // URI; such a URI is only logged.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            AppLogger.logDebug("CoursePdfPlayerActivity", "No activity found for URI: " + uri);
        }
    }

    /**
     * Jumps the PDF to the specified page and syncs the seekBar position.
     * Guards against null pdfView and out-of-range page values.
     */
    private void goToPage(int page) {
        if (pdfView == null) {
            return;
        }
        // Pages from 0 up to getPageCount() - 1 inclusive are accepted; anything else is ignored
        // without moving.
        if (page < 0 || page >= pdfView.getPageCount()) {
            return;
        }
        seekBar.setProgress(page);
        // The true flag animates the jump; the page-change callback then updates the label, icon
        // and watermark.
        pdfView.jumpTo(page, true);
    }

    /**
     * Stores the (1-based) current page and updates the page-number label and bookmark icon.
     * Returns early if pdfView is null.
     */
    private void updatePageIndicator(int page) {
        // The zero-based index becomes one-based, e.g. index 0 of 10 pages shows "1 / 10".
        page++;
        // currentPage is saved before the null check, so it stays current even when the label
        // cannot be drawn.
        currentPage = page;
        if (pdfView == null) {
            return;
        }
        pageNumberView.setText(String.format("%d / %d", page, pdfView.getPageCount()));
        // The bookmark icon follows every page change, so it always describes the page shown.
        updateBookmarkIcon(currentPage);
    }

    /**
     * Slides the top toolbar and bottom bar into view using translate animations,
     * then reveals the page-number label once the animation finishes.
     */
    public void showToolbar() {
        if (getSupportActionBar() != null) {
            // The toolbar slides down from one toolbar height above its place, taking 200 ms.
            Animation animation = new TranslateAnimation(0, 0, -toolbarContainer.getHeight(), 0);
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Visibility is set at start so the bar can be seen while it slides in.
                    toolbarContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            toolbarContainer.startAnimation(animation);
            // The bottom bar slides up from one bar height below its place, at the same speed.
            Animation anim = new TranslateAnimation(0, 0, bottomContainer.getHeight(), 0);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    bottomContainer.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The page label only appears once the bar has finished sliding in.
                    pageNumberView.setVisibility(View.VISIBLE);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            bottomContainer.startAnimation(anim);
            // The icon is resynced because the page may have changed while the bars were hidden.
            if (bookmarkSupported) {
                if (bookmarkImage.getVisibility() == View.VISIBLE) {
                    bookmarkMenuItem.setIcon(R.drawable.ic_bookmark);
                } else {
                    bookmarkMenuItem.setIcon(R.drawable.ic_bookmark_outline);
                }
            }
        }
    }

    /**
     * Slides the top toolbar and bottom bar off-screen then hides them.
     * The page-number label is hidden when the slide begins.
     */
    public void hideToolbar() {
        if (getSupportActionBar() != null) {
            // Already hidden bars return early, so a second hide does not slide them off again.
            if (toolbarContainer.getVisibility() == View.INVISIBLE) {
                return;
            } else {
                Animation animation = new TranslateAnimation(0, 0, 0, -toolbarContainer.getHeight());
                animation.setDuration(200);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // INVISIBLE keeps the container laid out, so getHeight still gives the
                        // slide distance when showToolbar runs next.
                        toolbarContainer.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                toolbarContainer.startAnimation(animation);
                Animation anim = new TranslateAnimation(0, 0, 0, bottomContainer.getHeight());
                anim.setDuration(200);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The page label goes at the start, before the bar slides away.
                        pageNumberView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        seekBar.setVisibility(View.INVISIBLE);
                        bottomContainer.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                bottomContainer.startAnimation(anim);
            }


        }
    }

    /**
     * Manages watermark visibility based on two feature flags:
     * <ul>
     *   <li>allowWaterMark — moves the watermark to a random position within the left
     *       two thirds of the width, below the top 22% of the height.</li>
     *   <li>fixedWaterMark — shows the fixed watermark on pages 1, 6, 11, ...</li>
     * </ul>
     * Called whenever the visible page changes.
     */
    public void updateWatermark() {
        boolean waterMarkEnabled = allowWaterMark;
        boolean fixedEnabled = fixedWaterMark;

        if (waterMarkEnabled) {
            Random random = new Random();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // X goes from 0 up to two thirds of the width minus one, e.g. width 1080 gives 0 to
            // 719.
            int xy2z = (displayMetrics.widthPixels * 2) / 3;
            int XSafeMargin = random.nextInt(xy2z);
            int minY = displayMetrics.heightPixels * 22 / 100;
            int availableSpace = displayMetrics.heightPixels - minY;
            // The draw covers the height below the top 22%, then is raised to that floor, e.g.
            // height 2000 gives minY 440, a draw from 0 to 1559, and a final Y from 440 to 1559.
            int YSafeMargin = random.nextInt(availableSpace);
            if (YSafeMargin < minY) {
                YSafeMargin = minY;
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Only left and top margins are set, placing the watermark at the drawn position in
            // the RelativeLayout.
            params.setMargins(XSafeMargin, YSafeMargin, 0, 0);
            waterMarkView.setLayoutParams(params);
            waterMarkView.setVisibility(View.VISIBLE);
        }

        if (fixedEnabled) {
            // The remainder is 1 on pages 1, 6, 11 and so on, e.g. page 5 gives 0 and hides it,
            // page 6 gives 1 and shows it.
            boolean firstOfFivePages = (currentPage % 5) == 1;
            if (firstOfFivePages) {
                fixedWaterMarkView.setVisibility(View.VISIBLE);
            } else {
                fixedWaterMarkView.setVisibility(View.GONE);
            }

        } else {
            // With the fixed watermark off it stays hidden on every page.
            fixedWaterMarkView.setVisibility(View.GONE);
        }
    }

    /** Stops the time-tracking timer. */
    @Override
    public void onDestroy() {
        // onPause has normally stopped the timer already; this second call returns early in
        // stopTimer.
        stopTimer();
        super.onDestroy();
    }

    /**
     * Restarts the time-tracking timer, which also resets the session start time, and sets the
     * keep-screen-on flag again.
     */
    @Override
    public void onResume() {

        super.onResume();
        // Added again because onPause removed it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // startTimer also sets sessionStartTime, so time while paused is never counted.
        startTimer();

    }

    /**
     * Reports the elapsed time, stops the timer and clears the keep-screen-on flag
     * when the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The leftover time is reported before the timer is stopped, using the start time the last
        // tick reset.
        saveTimeSpent();
        stopTimer();
        // This removes the keep-screen-on flag; onResume adds it again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Writes the current page number to the bundle so it can be restored
     * when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The page is only saved once pdfView exists; onCreate then reads "current_page" from the
        // bundle.
        if (pdfView != null) {
            outState.putInt("current_page", currentPage);
        }
    }

    /**
     * Fetches all bookmarks saved for this PDF item from the bookmark API.
     * Runs LoadBookmarksTask on the thread pool.
     */
    private void loadBookmarks() {
        // The result goes to LoadBookmarksTask.onPostExecute, which fills or disables bookmarking.
        new LoadBookmarksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
