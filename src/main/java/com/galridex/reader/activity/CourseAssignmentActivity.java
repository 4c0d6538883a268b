/*
 * Shows one course assignment screen. It loads the assignment and the learner's submission history
 * from the API, renders the instructions in a WebView, and lets the learner attach a file and/or a
 * note and submit. Network work runs in inner AsyncTasks on the thread pool, each started by a
 * helper that cancels the previous instance. Their onPostExecute callbacks chain: a successful
 * upload may trigger a notes save, and either success hides the content and reloads the
 * assignment, whose result drives renderAssignment. A Timer reports time spent every minute while
 * the screen is resumed, the remainder is sent on pause, and prev/next navigation goes out as a
 * local broadcast before the activity finishes.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.AssignmentHistoryAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.AssignmentEntity;
import com.galridex.reader.entities.AssignmentHistoryEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseAssignmentActivity extends AppCompatActivity implements AssignmentHistoryAdapter.OnItemClickListener {

    /**
     * Request code passed to startActivityForResult by openFilePicker and matched in
     * onActivityResult to recognise the file picker's result.
     */
    private static final int PICKFILE_RESULT_CODE = 1234;
    /**
     * Course and assignment ids from the launching intent; every API path in the class is built
     * from them.
     */
    private String itemId = "", courseId = "";

    private Button submitButton, uploadButton, instructionDownloadButton;
    private CardView uploadCard, historyCard, instructionCard;
    private TextView instructionLabel, uploadLabel, historyLabel, uploadProgressText;
    private RecyclerView historyRecyclerView;

    private ProgressBar progressBar, uploadProgressBar;
    /**
     * isUploading is true from UploadFileTask.onPreExecute until its onPostExecute, and blocks
     * removing the picked file meanwhile. hasNoteToSave is set at submit time and tells a finished
     * upload whether to save the note next. isCompleted comes from the intent and stops
     * onNextClick from marking an already completed item again.
     */
    private boolean isUploading = false, hasNoteToSave = false, isCompleted = false;

    /**
     * Display name of the picked file, sent as the filename of the multipart file part; null after
     * the user removes the attachment.
     */
    private String fileName;

    private EditText noteEditText;
    private TextView tagText, confirmationText;
    /**
     * Content Uri of the file chosen in the picker; null means no attachment, which onSubmitClick
     * uses to choose between saving notes only and uploading.
     */
    private Uri targetUri;
    /**
     * fileSize is the picker's reported size in bytes, or -1 after removal. totalBytes is copied
     * from it when an upload starts and is the denominator of the percentage published while
     * streaming.
     */
    private long fileSize, totalBytes;

    private WebView webView;
    private LinearLayout uploadInnerContainer;
    private NestedScrollView scrollContainer;
    private TextView sizeWarningText;

    /**
     * Pieces of the multipart/form-data framing used by UploadFileTask: a part starts with two
     * hyphens plus the boundary, the body ends with the boundary wrapped in two hyphens on both
     * sides, and each line ends in CRLF.
     */
    private static final String twoHyphens = "--";
    private static final String boundary = "---------------------------boundary";
    private static final String lineEnd = "\r\n";

    /**
     * Current instance of each task. AsyncTask objects run only once, so the start helpers cancel
     * the held one and replace it with a fresh instance.
     */
    private SaveNotesTask saveNotesTask;
    private LoadAssignmentTask loadAssignmentTask;
    private UploadFileTask uploadTask;
    private AssignmentEntity assignment;
    private ApplicationLevel app;
    private DownloadTemplateTask downloadTask;
    /**
     * True for a preview of the assignment: loading uses the preview endpoint, submitting and time
     * tracking are disabled, and the template opens in an external viewer instead of being
     * downloaded.
     */
    private boolean isSample;

    /**
     * The timer runs createTimerTask's task once a minute while the activity is resumed;
     * lastActivityTime marks the start of the interval not yet reported to the server.
     */
    Timer timer;
    TimerTask timerTask;
    long lastActivityTime = System.currentTimeMillis();
    Map<String, String> requestParams = new HashMap<>();

    /**
     * Posts the note text to the notes save endpoint for this assignment. On success it hides the
     * content and reloads the assignment so the new history entry shows; otherwise it shows a
     * toast.
     */
    private class SaveNotesTask extends AsyncTask<String, Void, String> {

        /**
         * Sent as addToLast: true when the note follows a successful file upload in the same
         * submit, false when the note is submitted alone.
         */
        boolean addToLast;

        public SaveNotesTask(boolean addToLast) {
            this.addToLast = addToLast;
        }

        @Override
        protected String doInBackground(String... params) {
            if (AppUtils.isNetworkConnected(CourseAssignmentActivity.this)) {
                // Starts with an empty-body response so that, if the request throws and is only
                // logged, the checks below still have an object to read.
                ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> requestParams = new HashMap<>();
                requestParams.put("notes", params[0]);
                if (addToLast)
                    requestParams.put("addToLast", "true");
                else
                    requestParams.put("addToLast", "false");
                try {
                    String url = "courses/" + courseId + "/assignments/" + itemId + "/notes/save";
                    response = ApiClient.postRequest(url, requestParams);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // onPostExecute compares these result strings: only "true" counts as success,
                // "no_internet" gets its own toast, and anything else, including the token
                // mismatch, gets the generic error toast.
                if (response.getBody().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else if (response.getStatusCode() == 200) {
                    return "true";
                } else {
                    return "false";
                }
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                // The scroll container stays hidden until the reload finishes; renderAssignment
                // makes it visible again.
                scrollContainer.setVisibility(View.GONE);
                startLoadAssignmentTask();
            } else {
                if (result.equals("no_internet")) {
                    Toast.makeText(CourseAssignmentActivity.this, app.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(CourseAssignmentActivity.this, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Streams the picked file to the upload endpoint as a multipart/form-data POST over
     * HttpsURLConnection, publishing percentage progress. Returns "true" once the server's
     * response has been read without an exception.
     */
    private class UploadFileTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {

            String attachmentName = "fileToUpload";
            String urlPath = "/courses/" + courseId + "/assignments/" + itemId + "/file/mobile/upload";
            String method = "POST";
            // Unlike the ApiClient calls, this request builds its own connection, so it carries
            // the organisation, user, auth token and device id as query parameters.
            String apiUrl = ApiClient.serverUrl("https://api.learning.example/readerapi/") + urlPath + "?orgId=" + app.getOrganisationId() + "&userId=" + app.getUserId() + "&authToken=" + app.getSessionAuthToken() + "&mobile=mobile&version=" + app.getDeviceId();

            // This static setter changes the redirect default for every HttpURLConnection created
            // afterwards in the process, not just this one.
            java.net.HttpURLConnection.setFollowRedirects(false);
            HttpsURLConnection connection = null;

            try {
                URL url = new URL(apiUrl);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod(method);

                // Terminator written after the file bytes: CRLF, then the boundary with two
                // hyphens before and after, then CRLF.
                String endBoundary = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.setDoOutput(true);

                // First part: a metadata field with an empty value.
                String requestParams = twoHyphens + boundary + lineEnd + "Content-Disposition: form-data; name=\"metadata\"" + lineEnd + lineEnd + lineEnd;
                // Second part header, naming the form field and the picked file's name; the body
                // of this part is the raw file bytes.
                String attachmentParam = "-----------------------------boundary" + lineEnd + "Content-Disposition: form-data; " + "name=\"" + attachmentName + "\"; filename=\"" + fileName + "\"" + lineEnd + "Content-Type: application/octet-stream" + lineEnd + "Content-Transfer-Encoding: binary" + lineEnd;

                // The total length covers both part headers, the file itself and the closing boundary
                long contentLength = endBoundary.length() + fileSize;
                // The Content-length line inside the file part header holds only the file size
                // plus the terminator length; the outer total is completed on the next step.
                attachmentParam += "Content-length: " + contentLength + lineEnd + lineEnd;

                // Example: with a 1000-byte file and a 44-byte terminator, the part header states
                // 1044, and the request length becomes 1044 plus the lengths of both header
                // strings. The lengths count chars, which matches the bytes sent because
                // writeBytes writes one byte per char.
                contentLength += requestParams.length() + attachmentParam.length();
                connection.setRequestProperty("Content-length", "" + contentLength);
                // Fixed-length streaming sends the body without buffering it all in memory, and
                // requires the bytes written to equal this count exactly.
                connection.setFixedLengthStreamingMode((int) contentLength);

                // Accepts the server's host only when the configured API URL contains that host
                // name and the platform's default verifier also accepts the session.
                connection.setHostnameVerifier((hostname, session) ->
                        ApiClient.serverUrl("https://api.learning.example/readerapi/").contains(hostname)
                                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));

                connection.connect();
                DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());

                dataOutputStream.writeBytes(requestParams);
                dataOutputStream.writeBytes(attachmentParam);

                dataOutputStream.flush();

                // Reads the file through the content resolver in 1 KB chunks, so Uris from any
                // document provider work, not only local paths.
                try (InputStream inputStream = getContentResolver().openInputStream(targetUri);
                     BufferedInputStream bis = new BufferedInputStream(inputStream)) {
                    byte[] buffer = new byte[1024];
                    int currentBytread;
                    int bytesRead = 0;
                    while ((currentBytread = bis.read(buffer)) != -1) {
                        dataOutputStream.write(buffer, 0, currentBytread);
                        dataOutputStream.flush();
                        bytesRead += currentBytread;
                        // Percentage of totalBytes sent so far; for example, 512000 of 2048000
                        // bytes publishes 25. The 100L makes the multiplication long, so the
                        // product does not overflow before dividing.
                        publishProgress((int) (bytesRead * 100L / totalBytes));
                    }
                }

                dataOutputStream.writeBytes(endBoundary);
                dataOutputStream.flush();

                dataOutputStream.close();

                // HttpURLConnection throws from getInputStream for error statuses, so reaching
                // this loop means the server accepted the request. The body is read fully but not
                // used.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                return "true";
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground and clears the busy state before deciding
            // what to do next.
            uploadProgressBar.setVisibility(View.GONE);
            uploadProgressText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            isUploading = false;

            if (!result.equals("true")) {
                Toast.makeText(CourseAssignmentActivity.this, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            } else {
                // When a note was typed alongside the file, the note is saved next with addToLast
                // true and that task does the reload; otherwise the reload starts here.
                if (hasNoteToSave) {
                    startSaveNotesTask(true);
                } else {
                    scrollContainer.setVisibility(View.GONE);
                    startLoadAssignmentTask();
                }
            }
            super.onPostExecute(result);
        }

        /**
         * Switches the bar from indeterminate to determinate on the first update and mirrors the
         * percentage in the text view.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            uploadProgressBar.setIndeterminate(false);
            uploadProgressBar.setVisibility(View.VISIBLE);
            uploadProgressBar.setProgress(values[0]);
            uploadProgressText.setText(values[0] + "%");
            uploadProgressText.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            isUploading = true;
            uploadProgressBar.setVisibility(View.VISIBLE);
            uploadProgressText.setVisibility(View.VISIBLE);
            // Captures the size now, so later changes to fileSize, such as removing the file,
            // don't affect the percentage.
            totalBytes = fileSize;
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }

    /**
     * Fetches the assignment from the preview or learner endpoint and checks time-based
     * availability. It parses the JSON into the shared assignment field, then on the UI thread
     * either renders it, shows an availability dialog, or shows an error toast.
     */
    private class LoadAssignmentTask extends AsyncTask<String, Void, String> {

        String startTime, endTime;

        /**
         * Expects a top-level "galridex:resource" object with the assignment's own fields. An
         * optional "report" object carries the overall status and a "data" array with one entry
         * per past submission. Missing optional strings default to empty, and missing sizes to 0
         * before formatting.
         */
        private void parseAssignment(String jsonTxt) throws JSONException {
            JSONObject json = new JSONObject(jsonTxt);
            JSONObject assignmentObject = json.getJSONObject("galridex:resource");

            assignment = new AssignmentEntity();
            assignment.setTitle(assignmentObject.optString("galridex:title", ""));
            assignment.setConfirmationHtml(assignmentObject.optString("galridex:confirmation", ""));
            assignment.setFileName(assignmentObject.optString("galridex:fileName", ""));
            assignment.setFilePath(assignmentObject.optString("galridex:filePath", ""));
            assignment.setFileSize(AppUtils.formatFileSize(assignmentObject.optLong("galridex:fileSize", 0)));
            assignment.setInstructionsHtml(assignmentObject.optString("galridex:instructions", ""));

            if (json.has("report")) {
                JSONObject reportObject = json.getJSONObject("report");
                assignment.setReport(true);
                assignment.setStatus(reportObject.optString("status", ""));
                // getJSONArray and the date lookups below throw JSONException when a key is
                // missing, which doInBackground turns into "false".
                JSONArray reportDataArray = reportObject.getJSONArray("data");

                ArrayList<AssignmentHistoryEntity> historyEntities = new ArrayList<>();
                AssignmentHistoryEntity historyEntity;

                for (int i = 0; i < reportDataArray.length(); i++) {
                    JSONObject each = reportDataArray.getJSONObject(i);
                    historyEntity = new AssignmentHistoryEntity();
                    // Each entry's date is an object with a millisecond "time" value, formatted as
                    // day/month/year with 12-hour time and an AM/PM marker.
                    historyEntity.setDate(AppUtils.formatTimestamp(each.getJSONObject("date").getLong("time"), "dd/MM/yyyy hh:mm aaa"));
                    historyEntity.setFileName(each.optString("fileName", ""));
                    historyEntity.setFilePath(each.optString("filePath", ""));
                    historyEntity.setFileSize(AppUtils.formatFileSize(each.optLong("fileSize", 0)));
                    historyEntity.setMessage(each.optString("message", ""));
                    historyEntity.setStatus(each.optString("status", ""));
                    historyEntity.setNotes(each.optString("notes", ""));
                    historyEntities.add(historyEntity);
                }

                assignment.setHistoryList(historyEntities);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            if (AppUtils.isNetworkConnected(CourseAssignmentActivity.this)) {
                ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> requestParams = new HashMap<>();

                try {
                    // Preview loads use a separate path and pass false as the third argument;
                    // learner loads pass true and request apiVersion 2.
                    if (isSample) {
                        String url = "preview/courses/" + courseId + "/assignments/" + itemId + "/get";
                        response = ApiClient.sendGetAfterLogin(url, requestParams, false);
                    } else {
                        requestParams.put("apiVersion", "2");
                        String url = "courses/" + courseId + "/assignments/" + itemId + "/get";
                        response = ApiClient.sendGetAfterLogin(url, requestParams, true);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response.getBody().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else if (response.getStatusCode() == 200) {
                    try {
                        JSONObject json = new JSONObject(response.getBody()).getJSONObject("galridex:resource");
                        // Blocks only non-preview, time-based items explicitly flagged
                        // unavailable; a missing isAvailable flag is taken as available.
                        if (!isSample && json.has("galridex:availability") && json.getString("galridex:availability").equalsIgnoreCase("timebased") && !json.optBoolean("galridex:isAvailable", true)) {
                            startTime = AppUtils.formatTimestamp(json.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                            endTime = AppUtils.formatTimestamp(json.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                            // The string is used as it stands; onPostExecute compares against this
                            // exact spelling.
                            return "not_availabe";
                        } else {
                            parseAssignment(response.getBody());
                            return "true";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "false";
                    }
                } else {
                    return "false";
                }
            } else {
                // Without a network this path gives the generic error toast, not the dedicated
                // no-internet message used by SaveNotesTask.
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                renderAssignment();
            } else if (result.equals("not_availabe")) {
                progressBar.setVisibility(View.GONE);
                String message = app.getFormattedLocalizedString(R.string.item_availability_alert, "item_availability_alert", startTime, endTime);
                // Pressing OK dismisses the dialog and also finishes the activity, so an
                // unavailable item is never rendered.
                new AlertDialog.Builder(CourseAssignmentActivity.this).setMessage(message).setCancelable(true).setPositiveButton(app.getLocalizedString(R.string.ok, "ok"), (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                }).show();
            } else {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(CourseAssignmentActivity.this, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the template endpoint for a download URL for the given file path, then hands that URL
     * and the file name to downloadFile. A token mismatch sends the user to login instead.
     */
    private class DownloadTemplateTask extends AsyncTask<String, Void, String> {
        String fileName;

        @Override
        protected String doInBackground(String... params) {
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> requestParams = new HashMap<>();
            // params[0] is the stored file path, sent as the "url" query parameter; params[1] is
            // the name used for the download title and the saved file.
            fileName = params[1];
            requestParams.put("url", params[0]);
            String url = "/assignments/" + itemId + "/template/get";
            try {
                response = ApiClient.sendGet(url, requestParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getBody().equals("Auth token do not match")) {
                return "Auth token do not match";
            } else if (response.getStatusCode() == 200) {
                // On success the whole response body is treated as the URL to download.
                return response.getBody();
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressBar.setVisibility(View.GONE);

            if (result.equals("Auth token do not match")) {
                // After a token mismatch the task is cancelled, the login screen is opened, and
                // this screen closes.
                cancel(true);
                AppUtils.redirectToLogin(CourseAssignmentActivity.this);
                finish();
            } else if (!result.equals("false")) {
                downloadFile(result, fileName);
            } else {
                Toast.makeText(CourseAssignmentActivity.this, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = ApplicationLevel.getInstance();

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays; here it is
        // applied only when this application setting is on.
        if (app.isMobileDataAllowed()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_course_assignment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        instructionLabel = findViewById(R.id.assignment_instruction_label);
        uploadLabel = findViewById(R.id.assignment_upload_label);
        historyLabel = findViewById(R.id.assignment_history_label);

        uploadProgressText = findViewById(R.id.assignment_upload_progress_text_view);

        instructionCard = findViewById(R.id.assignment_instruction_card);
        uploadCard = findViewById(R.id.assignment_upload_card);
        historyCard = findViewById(R.id.assignment_history_card);

        historyRecyclerView = findViewById(R.id.assignment_history_recycler_view);

        instructionDownloadButton = findViewById(R.id.instruction_download_button);
        uploadButton = findViewById(R.id.upload_button);
        submitButton = findViewById(R.id.submit_assignment_button);
        noteEditText = findViewById(R.id.assignment_note);

        progressBar = findViewById(R.id.assignment_progress_bar);
        uploadProgressBar = findViewById(R.id.assignment_upload_progress);

        webView = findViewById(R.id.instructor_web_view);
        scrollContainer = findViewById(R.id.main_container);

        sizeWarningText = findViewById(R.id.size_warning_text);
        uploadInnerContainer = findViewById(R.id.upload_inner_container);

        ImageView tagImageView = findViewById(R.id.tag_icon);
        tagText = findViewById(R.id.tag_text);

        confirmationText = findViewById(R.id.confirmation_message);

        View seperator = findViewById(R.id.view_seperator);
        TextView nextItemLabel = findViewById(R.id.next_item_label);
        TextView prevItemLabel = findViewById(R.id.prev_item_label);

        noteEditText.setHint(app.getLocalizedString(R.string.write_note_hint, "write_note_hint"));
        uploadLabel.setText(app.getLocalizedString(R.string.assignment_upload, "assignment_upload"));
        historyLabel.setText(app.getLocalizedString(R.string.assignment_history, "assignment_history"));
        instructionLabel.setText(app.getLocalizedString(R.string.assignment_instructions, "assignment_instructions"));
        uploadButton.setText(app.getLocalizedString(R.string.select_file, "select_file"));
        submitButton.setText(app.getLocalizedString(R.string.submit_assignment, "submit_assignment"));

        // Extras expected from the launcher: TITLE, INDEX ("first", "last" or another value),
        // ITEM_ID, COURSE_ID, and the IS_SAMPLE and IS_COMPLETED flags.
        Intent intent = getIntent();
        String itemTitle = intent.getStringExtra("TITLE");
        getSupportActionBar().setTitle(itemTitle);
        String itemIndex = intent.getStringExtra("INDEX");
        itemId = intent.getStringExtra("ITEM_ID");
        courseId = intent.getStringExtra("COURSE_ID");
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
        prevItemLabel.setText(app.getLocalizedString(R.string.prev_item, "prev_item"));
        nextItemLabel.setText(app.getLocalizedString(R.string.next_item, "next_item"));

        // The first item has no previous link and the last has no next link; the separator between
        // the two links is hidden in both cases. Any other index leaves both links showing.
        if (itemIndex.equals("first")) {
            prevItemLabel.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);
        } else if (itemIndex.equals("last")) {
            nextItemLabel.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);
        }

        nextItemLabel.setOnClickListener(this::onNextClick);
        prevItemLabel.setOnClickListener(this::onPrevClick);
        tagImageView.setOnClickListener(this::onRemoveFileClick);
        submitButton.setOnClickListener(this::onSubmitClick);
        // The load starts before the remaining click listeners are attached; its result arrives
        // later on the UI thread.
        startLoadAssignmentTask();
        instructionDownloadButton.setOnClickListener(this::onDownloadClick);
        uploadButton.setOnClickListener(this::onSelectFileClick);
    }

    /**
     * In preview mode the template URL, with the organisation id in the query, opens in an
     * external viewer. Otherwise the template is fetched through DownloadTemplateTask after the
     * storage permission check.
     */
    private void onDownloadClick(View v) {
        if (isSample) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(ApiClient.serverUrl("https://api.learning.example/readerapi/") + "preview/courses/" + courseId + "/assignments/" + itemId + "/template/download?orgId=" + app.getOrganisationId() + "&mobile=mobile"));
            startActivity(intent);
        } else {
            checkPermissionAndDownload(assignment.getFilePath(), assignment.getFileName());
        }
    }

    private void onSelectFileClick(View v) {
        openFilePicker();
    }

    /**
     * With neither a note nor a file, an alert is shown. A note without a file saves notes only. A
     * file, with or without a note, uploads first, and UploadFileTask then saves the note if
     * hasNoteToSave is set.
     */
    private void onSubmitClick(View v) {
        if (noteEditText.getText().toString().isEmpty() && targetUri == null) {
            Toast.makeText(this, app.getLocalizedString(R.string.submit_assignment_alert, "submit_assignment_alert"), Toast.LENGTH_LONG).show();
        } else {
            hasNoteToSave = !noteEditText.getText().toString().isEmpty();
            if (targetUri == null && hasNoteToSave) {
                startSaveNotesTask(false);
            } else {
                startUploadTask();
            }
        }
    }

    /**
     * Ignored during an upload, so the running task's Uri and size don't change underneath it.
     * Otherwise it clears the tag and restores the select button; -1 marks no file size.
     */
    private void onRemoveFileClick(View v) {
        if (isUploading) return;
        tagText.setText("");
        findViewById(R.id.removable_tag).setVisibility(View.GONE);
        uploadButton.setVisibility(View.VISIBLE);
        targetUri = null;
        fileName = null;
        fileSize = -1;
    }

    private void onPrevClick(View v) {

        broadcastCourseItem(itemId, "prev", false);
        stopTimer();
        finish();
    }

    /**
     * Marks the item completed locally only when it is not already completed, not a preview, and
     * the loaded report status is "reviewed". The broadcast then carries whether the next item
     * should be enabled.
     */
    private void onNextClick(View v) {

        boolean enableNextItem = false;

        // assignment is null until the first load succeeds, so tapping next before then never
        // marks completion.
        if (!isCompleted && !isSample && assignment != null && assignment.isReport() && assignment.getStatus().equalsIgnoreCase("reviewed")) {
            AppSettingsStore.getInstance(this).markCourseCompleted(courseId, itemId);
            enableNextItem = true;
        }
        // The timer is stopped before finishing; finishing still runs onPause, which sends the
        // partial interval.
        broadcastCourseItem(itemId, "next", enableNextItem);
        stopTimer();
        finish();
    }

    /**
     * Cancels any running load before starting another, so only the latest result renders.
     * THREAD_POOL_EXECUTOR lets it run alongside uploads and saves instead of queuing behind them
     * on the serial default executor.
     */
    private void startLoadAssignmentTask() {
        if (loadAssignmentTask != null) {
            loadAssignmentTask.cancel(true);
        }
        loadAssignmentTask = new LoadAssignmentTask();
        loadAssignmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Resets the upload area to its editable state, with the hint, note field and submit button
     * showing. For previews every input stays visible but disabled, and the buttons are dimmed.
     */
    private void showUploadSection() {
        sizeWarningText.setText(app.getLocalizedString(R.string.assignment_upload_hint, "assignment_upload_hint"));
        sizeWarningText.setVisibility(View.VISIBLE);
        noteEditText.setVisibility(View.VISIBLE);
        confirmationText.setVisibility(View.GONE);
        uploadCard.setVisibility(View.VISIBLE);
        uploadLabel.setVisibility(View.VISIBLE);
        uploadInnerContainer.setVisibility(View.VISIBLE);
        uploadProgressBar.setVisibility(View.INVISIBLE);
        uploadProgressText.setVisibility(View.INVISIBLE);
        submitButton.setVisibility(View.VISIBLE);

        if (isSample) {
            noteEditText.setEnabled(false);
            uploadCard.setEnabled(false);
            submitButton.setEnabled(false);
            uploadButton.setEnabled(false);

            uploadButton.setAlpha(0.5f);
            submitButton.setAlpha(0.5f);
        }
    }

    /**
     * Builds the screen from the parsed assignment: instructions HTML in the WebView, the template
     * button labelled with name and size, and the upload and history areas chosen by the report
     * status.
     */
    private void renderAssignment() {
        if (assignment == null) return;
        String staticUrl = app.getOrganisationDomain();
        String html = assignment.getInstructionsHtml();

        if (!html.isEmpty()) {
            if (!staticUrl.contains("http")) {
                staticUrl = "https://" + staticUrl;
            }
            WebSettings settings = webView.getSettings();
            settings.setDefaultTextEncodingName("UTF-8");
            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            settings.setJavaScriptEnabled(true);

            settings.setAllowFileAccess(true);
            settings.setAllowFileAccessFromFileURLs(true);

            settings.setLoadsImagesAutomatically(true);
            settings.setDomStorageEnabled(true);
            settings.setAppCacheEnabled(true);

            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setDisplayZoomControls(false);
            settings.setMediaPlaybackRequiresUserGesture(false);

            settings.setLoadsImagesAutomatically(true);
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            if (Build.VERSION.SDK_INT >= 21) {
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }

            if (Build.VERSION.SDK_INT >= 21) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }

            // The encoding is given both here and in the settings so non-ASCII instruction text
            // renders correctly.
            webView.loadDataWithBaseURL(staticUrl, html, "text/html", "UTF-8", null);
        }

        String fileName = assignment.getFileName();
        if (!fileName.isEmpty())
            instructionDownloadButton.setText(fileName + "(" + assignment.getFileSize() + ")");

        // With neither instructions nor a template file, the instructions card and its label are
        // hidden entirely.
        if (fileName.isEmpty() && html.isEmpty()) {
            instructionLabel.setVisibility(View.GONE);
            instructionCard.setVisibility(View.GONE);
        }

        // A report exists once the learner has submitted. "rejected" reopens the upload form,
        // "under review" shows the confirmation HTML with history and no inputs, and "reviewed"
        // hides upload and submit. Any other status leaves the views as laid out.
        if (assignment.isReport()) {
            switch (assignment.getStatus()) {
                case "rejected":
                    showUploadSection();
                    break;
                case "under review":
                    confirmationText.setText(Html.fromHtml(assignment.getConfirmationHtml()));
                    confirmationText.setVisibility(View.VISIBLE);

                    noteEditText.setVisibility(View.GONE);
                    sizeWarningText.setVisibility(View.INVISIBLE);
                    uploadCard.setVisibility(View.VISIBLE);
                    uploadLabel.setVisibility(View.VISIBLE);
                    uploadInnerContainer.setVisibility(View.GONE);
                    historyCard.setVisibility(View.VISIBLE);
                    historyLabel.setVisibility(View.VISIBLE);
                    submitButton.setVisibility(View.GONE);
                    break;
                case "reviewed":
                    uploadCard.setVisibility(View.GONE);
                    uploadLabel.setVisibility(View.GONE);
                    submitButton.setVisibility(View.GONE);
                    break;
            }
            historyRecyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.store_courses_columns_count_list)));
            // The activity is the click listener, so tapping a history entry downloads that
            // submission's file through onItemClick.
            historyRecyclerView.setAdapter(new AssignmentHistoryAdapter(this, assignment.getHistoryList(), this));
        } else {
            showUploadSection();
            historyCard.setVisibility(View.GONE);
            historyLabel.setVisibility(View.GONE);
        }
        scrollContainer.setVisibility(View.VISIBLE);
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


    private void openFilePicker() {
        Intent target = AppUtils.createFileChooserIntent();
        Intent intent = Intent.createChooser(target, "Select a file");
        startActivityForResult(intent, PICKFILE_RESULT_CODE);
    }

    /**
     * Reads the picked document's display name and size from the content resolver, shows the name
     * in a removable tag and hides the select button. On failure it shows an error toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICKFILE_RESULT_CODE:
                if (resultCode == RESULT_OK) {
                    Cursor returnCursor = null;
                    try {
                        targetUri = data.getData();
                        returnCursor = getContentResolver().query(targetUri, null, null, null, null);
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                        returnCursor.moveToFirst();
                        fileSize = returnCursor.getLong(sizeIndex);
                        fileName = returnCursor.getString(nameIndex);
                        tagText.setText(fileName);
                        uploadButton.setVisibility(View.GONE);
                        findViewById(R.id.removable_tag).setVisibility(View.VISIBLE);
                        // Breaking inside the try still runs the finally block, so the cursor is
                        // closed on success too.
                        break;
                    } catch (Exception e) {
                        Toast.makeText(this, app.getLocalizedString(R.string.open_file_error, "open_file_error"), Toast.LENGTH_SHORT).show();
                    } finally {
                        if (returnCursor != null) {
                            returnCursor.close();
                        }
                    }
                }
        }
        // Reached for every request code, including cancelled picks, which leave the previous
        // selection untouched.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Queues the file in the system DownloadManager over Wi-Fi or mobile data, saving it to the
     * public Downloads folder with a notification on completion.
     */
    private void downloadFile(String url, String fileName) {
        Uri uri = Uri.parse(url.trim());
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription("").setTitle(fileName);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, toDownloadFileName(fileName));
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
        Toast.makeText(this, app.getLocalizedString(R.string.starting_download, "starting_download"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns the server-supplied name into a single file name so the download stays inside the
     * Downloads folder: "a/b.pdf" becomes "a_b.pdf", and "." or ".." become "_" or "__".
     */
    private static String toDownloadFileName(String name) {
        String result = name.replace('/', '_').replace('\\', '_');
        if (result.equals(".") || result.equals("..")) {
            result = result.replace('.', '_');
        }
        return result;
    }

    private void startUploadTask() {
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        uploadTask = new UploadFileTask();
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startSaveNotesTask(boolean addToLast) {
        if (saveNotesTask != null) {
            saveNotesTask.cancel(true);
        }
        saveNotesTask = new SaveNotesTask(addToLast);
        saveNotesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, noteEditText.getText().toString());
    }

    /**
     * Sends a local broadcast carrying which item was left, the direction to move, and whether the
     * next item should be unlocked.
     */
    private void broadcastCourseItem(String itemId, String action, boolean enable) {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", itemId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", enable);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onItemClick(String filePath, String fileName) {
        checkPermissionAndDownload(filePath, fileName);
    }

    private void requestStoragePermissions(String[] permissions, int requestId, DialogInterface dialog, int which) {
        dialog.dismiss();
        ActivityCompat.requestPermissions(CourseAssignmentActivity.this, permissions, requestId);
    }

    /**
     * On API 33 and above the write-storage permission is not checked. Below that, a granted
     * permission starts the download task; otherwise a non-cancelable dialog explains and requests
     * it with request code 1.
     */
    private void checkPermissionAndDownload(String filePath, String fileName) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= 33 || AppUtils.hasPermissions(CourseAssignmentActivity.this, permissions)) {
            if (downloadTask != null) {
                downloadTask.cancel(true);
            }
            downloadTask = new DownloadTemplateTask();
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath, fileName);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(app.getLocalizedString(R.string.permission_alert, "permission_alert")).setCancelable(false).setPositiveButton(app.getLocalizedString(R.string.ok, "ok"), (dialogInterface, i) ->
                    requestStoragePermissions(permissions, 1, dialogInterface, i))
                    .setNegativeButton(app.getLocalizedString(R.string.cancel, "cancel"), (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    /**
     * Sends the seconds since lastActivityTime off the UI thread. It is called from onPause to
     * report the partial minute not covered by a timer tick. Example: resumed at 0 s, a tick at 60
     * s resets the mark, and a pause at 95 s sends 35.
     */
    private void sendTimeInBackground() {
        if (isSample) return;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                long now = System.currentTimeMillis();
                // Integer division truncates to whole seconds.
                sendTimeUpdate((int) ((now - lastActivityTime) / 1000));
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * Runs on a background thread and does nothing when offline. Failures are only logged, so that
     * interval's time is not reported.
     */
    private void sendTimeUpdate(int timeSpent) {
        if (AppUtils.isNetworkConnected(CourseAssignmentActivity.this)) {
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("itemId", itemId);
            requestParams.put("time", String.valueOf(timeSpent));
            requestParams.put("apiVersion", "2");
            try {
                ApiClient.postRequest("/courses/" + courseId + "/time/update", requestParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The first run comes after 60 s and then every 60 s. Resetting lastActivityTime here means
     * time before resuming is never counted.
     */
    public void startTimer() {
        if (isSample) return;

        timer = new Timer();
        // set new TimerTask
        lastActivityTime = System.currentTimeMillis();
        createTimerTask();
        timer.schedule(timerTask, 60000, 60000);
    }

    /**
     * Cancelling discards any pending runs. Setting timer to null lets a later startTimer create a
     * fresh one, since a cancelled Timer cannot schedule again.
     */
    public void stopTimer() {
        if (isSample) return;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void createTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The reset of the interval mark is posted to the UI thread, while the fixed
                // 60-second report is sent from the timer thread.
                runOnUiThread(() -> lastActivityTime = System.currentTimeMillis());
                sendTimeUpdate(60);
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // The partial interval is sent before the timer is stopped.
        sendTimeInBackground();
        stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts time tracking each time the screen comes to the foreground.
        startTimer();
    }

}
