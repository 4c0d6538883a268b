/*
 * Shows the user's courses as rows in a RecyclerView and handles importing a course from a storage
 * folder and removing it from the device. The constructor sets the mode: normal, archive or
 * unarchive. That mode and the per-course download status ("download", "downloading" or "remove")
 * decide the row icons and which overflow menu items appear. Import runs startImport, then
 * importCourse, which checks the folder, then loadDownloadedCourses, which calls the server, then
 * markRemoved. Removal runs showDeleteDialog, then removeCourseFromDevice, then markDownloadable.
 * Both background tasks share one progressDialog field and update the entities in courses in place
 * before redrawing the list.
 */
package app.reader.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.CourseListFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The 3-argument constructor gives normal mode, with both mode flags false. The 4-argument one
 * sets exactly one of isArchiveMode or isUnarchiveMode.
 */
public class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The localized labels are resolved once in the constructor and reused by every bind, so they
     * do not change while the adapter exists.
     */
    private final String packageLabel;
    private final String expiredLabel;
    private final String liveNowLabel;
    private final ApplicationLevel appLevel;
    private final AppSettingsStore preferences;
    private final RequestManager imageLoader;
    private final CourseActionListener listener;
    private final String courseLabel;
    private final String sdCardCourseLabel;
    private final Context context;
    /**
     * The caller's list reference is kept as given. Status changes made by updateDownloadStatus
     * therefore show up in the caller's entities too.
     */
    private ArrayList<BookEntity> courses;
    private boolean isArchiveMode = false;
    private boolean isUnarchiveMode = false;
    /**
     * Only the 3-argument constructor reads this from settings. In archive and unarchive mode it
     * stays true.
     */
    private boolean archiveSupported = true;
    /**
     * Shared by the import and remove tasks. onPreExecute builds a dialog only when this is null,
     * and onPostExecute dismisses it and sets it back to null, so each later task builds a fresh
     * dialog in its own style.
     */
    private ProgressDialog progressDialog;
    private String supportEmail;

    public CourseAdapter(CourseActionListener l, Context c, ArrayList<BookEntity> courses) {
        this.courses = courses;
        listener = l;
        context = c;
        preferences = AppSettingsStore.getInstance(c);
        imageLoader = Glide.with(context);
        appLevel = ApplicationLevel.getInstance();
        // Defaults to true when the setting is absent, so archiving is offered unless the settings
        // turn it off.
        archiveSupported = preferences.getResponseBoolean("archiveCourseSupport", true);
        this.supportEmail = preferences.getResponseString("supportEmailBCC");
        // An empty stored value is replaced with a built-in default address. The alert in
        // showNotDownloadableAlert therefore always has an address to show.
        if (this.supportEmail.length() == 0) {
            this.supportEmail = "support@mail.example";
        }
        courseLabel = appLevel.getLocalizedString(R.string.course_label, "course_label");
        sdCardCourseLabel = appLevel.getLocalizedString(R.string.sd_card_course_label, "sd_card_course_label");
        packageLabel = appLevel.getLocalizedString(R.string.package_label, "package_label");
        expiredLabel = appLevel.getLocalizedString(R.string.expired, "expired");
        liveNowLabel = appLevel.getLocalizedString(R.string.live_now, "live_now");
    }

    /**
     * Passing true gives unarchive mode and false gives archive mode. archiveSupported is not read
     * here, so it keeps its initial true.
     */
    public CourseAdapter(CourseActionListener l, Context c, ArrayList<BookEntity> courses, boolean isUnarchiveMode) {
        this.courses = courses;
        listener = l;
        context = c;
        if (isUnarchiveMode)
            this.isUnarchiveMode = true;
        else
            this.isArchiveMode = true;

        preferences = AppSettingsStore.getInstance(c);
        imageLoader = Glide.with(context);
        appLevel = ApplicationLevel.getInstance();
        this.supportEmail = preferences.getResponseString("supportEmailBCC");
        if (this.supportEmail.length() == 0) {
            this.supportEmail = "support@mail.example";
        }
        courseLabel = appLevel.getLocalizedString(R.string.course_label, "course_label");
        sdCardCourseLabel = appLevel.getLocalizedString(R.string.sd_card_course_label, "sd_card_course_label");
        packageLabel = appLevel.getLocalizedString(R.string.package_label, "package_label");
        expiredLabel = appLevel.getLocalizedString(R.string.expired, "expired");
        liveNowLabel = appLevel.getLocalizedString(R.string.live_now, "live_now");
    }

    // Returns the downloaded courses JSON, "false" on a failed request, or "" when offline.
    private String loadDownloadedCourses(String course_id) {

        // This stays "" if the report succeeds but the second request never returns 200, or if its
        // body fails to parse as JSON.
        String responseBody = "";

        // A preset response, so res is never null when its status is checked after a request
        // throws.
        ApiResponse res = new ApiResponse("", AppUtils.sessionCounter);
        Map<String, String> params;

        params = new HashMap<String, String>();

        try {
            // Fetches the course report with an empty parameter map. The same map is filled in
            // later for the POST.
            res = ApiClient.sendGet("courses/" + course_id + "/report/get", params);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only a 200 report moves on to registering the download. Any other status returns "false"
        // at once.
        if (res.getStatusCode() == 200) {

            // Stores an object shaped like {"course_id": "c9", "report": {...}}, keyed by course
            // id, before the download is registered.
            JSONObject courseReport = new JSONObject();
            try {
                courseReport.put("course_id", course_id);
                courseReport.put("report", new JSONObject(res.getBody()));
                preferences.saveCourseReport(course_id, courseReport);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The map that was empty for the GET now carries the device id and model for the POST.
            params.put("deviceId", AppUtils.getOrCreateDeviceId(context));
            params.put("model", appLevel.getMachineId());

            try {
                res = ApiClient.postRequest("/offline/courses/" + course_id + "/downloaded", params);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // On 200, the "downloadedCourses" array is returned as JSON text, for example "[...]".
            // importCourse passes this to setDownloadedCoursesCount.
            if (res.getStatusCode() == 200) {
                JSONObject json;
                try {
                    json = new JSONObject(res.getBody());
                    responseBody = json.getJSONArray("downloadedCourses").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {

                // Retries the POST once, and only while the device reports a network connection.
                if (AppUtils.isNetworkConnected(context)) {

                    try {
                        res = ApiClient.postRequest("/offline/courses/" + course_id + "/downloaded", params);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (res.getStatusCode() == 200) {
                        JSONObject json;
                        try {
                            json = new JSONObject(res.getBody());
                            responseBody = json.getJSONArray("downloadedCourses").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // "false" is the failure marker that importCourse checks for.
                        responseBody = "false";
                    }
                }

            }
        } else {
            responseBody = "false";
        }

        return responseBody;
    }

    /**
     * Runs the folder check and the network calls on an AsyncTask. It ends with "no_data" when no
     * matching file is found, "false" or "" on failure, or the downloaded-courses JSON on success.
     */
    private void importCourse(final String course_id, final Uri path) {
        AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>() {

            @Override
            protected String doInBackground(Void... params) {
                boolean isFound = false;
                // The path is a document tree Uri. Any entry whose name contains the course id
                // counts as a match, such as "c9_data" for id "c9".
                DocumentFile root = DocumentFile.fromTreeUri(context, path);
                DocumentFile[] files = root.listFiles();

                if (files != null) {
                    for (DocumentFile f : files) {
                        if (f.getName().contains(course_id)) {
                            isFound = true;
                            break;
                        }
                    }
                }

                if (isFound) {
                    // The network calls run here, off the main thread, and only after a matching
                    // file is found.
                    return loadDownloadedCourses(course_id);
                } else {
                    return "no_data";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Dismisses the shared dialog and clears it, so the next task builds a new one.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // A missing file and a failed server call both go through onImportFailed. Each
                // shows its own alert text.
                if (result.equals("no_data")) {
                    onImportFailed(course_id, "sdcard");
                    AppUtils.showAlertDialog(context, appLevel.getLocalizedString(R.string.import_course_error, "import_course_error"), appLevel.getLocalizedString(R.string.import_path_error, "import_path_error"));
                } else if (result.equals("false") || result.length() <= 0) {
                    onImportFailed(course_id, "sdcard");
                    String alertMessage = appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong");
                    AppUtils.showAlertDialog(context, appLevel.getLocalizedString(R.string.import_course_error, "import_course_error"), alertMessage);
                } else {
                    // On success, the id is recorded, the count is stored from the returned JSON,
                    // and the row moves to "remove" status.
                    preferences.addDownloadedCourseId(course_id);
                    preferences.setDownloadedCoursesCount(result);
                    markRemoved(course_id);
                    AppUtils.showAlertDialog(context, appLevel.getLocalizedString(R.string.import_successful, "import_successful"), appLevel.getLocalizedString(R.string.course_import_success_msg, "course_import_success_msg"));
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A horizontal bar from 0 to 100 is set up only when no dialog exists yet. An
                // existing one is just shown again.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(100);
                    progressDialog.setProgress(0);
                    progressDialog.setMessage(appLevel.getLocalizedString(R.string.processing, "processing"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        };
        task.execute(null, null, null);
    }

    /**
     * Dismisses the confirmation and hands the course to listener.onImportCourse.
     */
    private void onImportConfirmed(final BookEntity course, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        dispatchImport(course);
    }

    /**
     * Starts the background removal for this course id and its type.
     */
    private void onRemoveConfirmed(final BookEntity course, DialogInterface dialogInterface, int i) {
        removeCourseFromDevice(course.getBookId(), course.getCourseType());
    }

    /**
     * Resets the row to "download" after a removal and redraws every row.
     */
    private void markDownloadable(String course_id) {
        updateDownloadStatus(course_id, "download");
        notifyDataSetChanged();
    }

    /**
     * Clears the static CourseListFragment.needsRefresh flag before marking the row "remove" and
     * redrawing.
     */
    private void markRemoved(String course_id) {
        CourseListFragment.needsRefresh = false;
        updateDownloadStatus(course_id, "remove");
        notifyDataSetChanged();
    }

    /**
     * Import always passes "sdcard" as the type, so deleteLocalCourseFiles returns true without
     * touching any files. The row then goes back to "download".
     */
    private void onImportFailed(String course_id, String courseType) {
        deleteLocalCourseFiles(course_id, courseType);
        CourseListFragment.needsRefresh = false;
        updateDownloadStatus(course_id, "download");
        notifyDataSetChanged();
    }

    /**
     * Removal needs the network, so when offline only a toast is shown and no dialog opens.
     */
    private void showDeleteDialog(final BookEntity course) {
        if (AppUtils.isNetworkConnected(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(appLevel.getLocalizedString(R.string.delete_course_label, "delete_course_label"))
                    .setMessage(appLevel.getLocalizedString(R.string.delete_course_alert, "delete_course_alert"))
                    .setCancelable(true)
                    .setNeutralButton(appLevel.getLocalizedString(R.string.ok, "ok"), (dialog, which) ->
                            onRemoveConfirmed(course, dialog, which))
                    .setNegativeButton(appLevel.getLocalizedString(R.string.cancel, "cancel"), (dialog, which) ->
                            dialog.dismiss())
                    .show();
        } else {
            Toast.makeText(context, appLevel.getLocalizedString(R.string.delete_course_network_alert, "delete_course_network_alert"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops at the first entity whose id matches and stores the trimmed status. An unknown id
     * changes nothing.
     */
    private void updateDownloadStatus(String course_id, String downloadStatus) {
        for (BookEntity entity : courses) {
            if (entity.getBookId().equals(course_id)) {
                entity.setDonloadStatus(downloadStatus.trim());
                break;
            }
        }
    }

    private void dispatchImport(BookEntity course) {
        listener.onImportCourse(course);
    }

    /**
     * Tells the server the course was removed from this device, deletes the local files, and then
     * updates the settings and the row.
     */
    private void removeCourseFromDevice(final String course_id, final String courseType) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            // "sdcard" courses count as removable with no file work. For other types, the result
            // of deleting the local folder decides.
            private boolean isRemovable(String course_id, String course_type) {
                if (course_type.equalsIgnoreCase("sdcard")) {
                    return true;
                } else {
                    if (deleteLocalCourseFiles(course_id, course_type)) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            protected String doInBackground(Void... params) {
                // This stays "" when the first POST fails and the device is offline, or when the
                // body is not valid JSON. onPostExecute treats both as failure.
                String responseBody = "";
                ApiResponse res = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> gparams = new HashMap<>();
                gparams.put("deviceId", AppUtils.getOrCreateDeviceId(context));
                gparams.put("studentUserId", appLevel.getUserId());
                try {
                    res = ApiClient.postRequest("/offline/courses/" + course_id + "/remove", gparams);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Local deletion runs only after the server returns 200. If it fails, the result
                // becomes "false" even though the server call succeeded.
                if (res.getStatusCode() == 200) {
                    JSONObject json;
                    try {
                        json = new JSONObject(res.getBody());
                        responseBody = json.getJSONArray("downloadedCourses").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!isRemovable(course_id, courseType)) {
                        responseBody = "false";
                    }
                } else {
                    // A single retry, made only while a network connection is reported.
                    if (AppUtils.isNetworkConnected(context)) {
                        try {
                            res = ApiClient.postRequest("/offline/courses/" + course_id + "/remove", gparams);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (res.getStatusCode() == 200) {
                            JSONObject json;
                            try {
                                json = new JSONObject(res.getBody());
                                responseBody = json.getJSONArray("downloadedCourses").toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (!isRemovable(course_id, courseType)) {
                                responseBody = "false";
                            }
                        } else {
                            responseBody = "false";
                        }
                    }
                }
                return responseBody;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // On failure, only a toast is shown. The row status and the stored ids stay as
                // they were.
                if (result.equals("false") || result.length() <= 0) {
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                } else {
                    // Drops the id, stores the new count from the server's array, and marks the
                    // row downloadable again.
                    preferences.removeDownloadedCourseId(course_id);
                    preferences.setDownloadedCoursesCount(result);
                    markDownloadable(course_id);
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.course_removed_from_device, "course_removed_from_device"), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A spinner style is used here. The import task's dialog uses a horizontal bar
                // instead.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(appLevel.getLocalizedString(R.string.removing_course_from_device, "removing_course_from_device"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        };
        task.execute(null, null, null);
    }

    /**
     * Returns true for "sdcard" courses without touching any files. Otherwise the folder is
     * basePath/userId/course_id, so base "/data/dl", user "u1" and course "c9" give
     * "/data/dl/u1/c9". When that path exists it deletes the folder with its contents and returns
     * whether that succeeded, and returns false when no base path is stored or the folder is missing.
     */
    private boolean deleteLocalCourseFiles(String course_id, String course_type) {
        if (course_type.equalsIgnoreCase("sdcard")) {
            return true;
        } else {
            String basePath = preferences.getDownloadBasePath("");
            if (basePath.length() > 0) {
                String coursePath = basePath + "/" + ApplicationLevel.getInstance().getUserId() + "/" + course_id;
                File fileDir = new File(coursePath);
                if (fileDir.exists()) {
                    // FileUtils.deleteQuietly removes the folder recursively and returns false
                    // instead of throwing when deletion fails.
                    return org.apache.commons.io.FileUtils.deleteQuietly(fileDir);
                }
            }
        }
        return false;
    }

    /**
     * The dialog cannot be cancelled. The positive button leads to onImportConfirmed, and the
     * negative button only closes it.
     */
    public void showImportDialog(final BookEntity course) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(appLevel.getLocalizedString(R.string.import_sdcard_course_msg, "import_sdcard_course_msg"))
                .setCancelable(false)
                .setPositiveButton(appLevel.getLocalizedString(R.string.import_course, "import_course"), (dialog, id) -> onImportConfirmed(course, dialog, id))
                .setNegativeButton(appLevel.getLocalizedString(R.string.cancel, "cancel"), (dialog, id) -> dialog.dismiss())
                .show();
    }

    /**
     * For example, with a limit of "2": a course on 1 device returns true, and a course on 2
     * devices returns true only when this device's id is among them. Integer.parseInt throws
     * NumberFormatException if the stored limit is empty or not a number.
     */
    public boolean canDownloadCourse(String course_id) {
        int coursesAllowedPerDevice = Integer.parseInt(preferences.getResponseString("downloadsPerCourse"));
        int devicesFound = preferences.getDownloadedBookDeviceCount(course_id);
        if (devicesFound < coursesAllowedPerDevice) {
            return true;
        } else if (preferences.isCourseDownloadedOnDevice(course_id, AppUtils.getOrCreateDeviceId(context))) {
            return true;
        }

        return false;
    }

    public boolean isCourseAllowed(String courseid) {
        // Splits on commas with any spaces around them, so "a , b,c" gives [a, b, c]. The id must
        // match an entry exactly.
        return Arrays.asList(preferences.getDownloadedCoursesIdList().split("\\s*,\\s*")).contains(courseid);
    }

    /**
     * The row is shown as "downloading" and the tree Uri is stored as the "sdcard" base path
     * before the background import starts.
     */
    public void startImport(Uri path, String course_id) {
        updateDownloadStatus(course_id, "downloading");
        notifyDataSetChanged();
        preferences.setDownloadedBooksBasePath(path.toString(), "sdcard");
        importCourse(course_id, path);
    }

    public void showActivationAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(appLevel.getLocalizedString(R.string.show_course_activation_alert_message, "show_course_activation_alert_message"))
                .setCancelable(false)
                .setPositiveButton(appLevel.getLocalizedString(R.string.ok, "ok"), (dialog, id) -> dialog.dismiss())
                .show();
    }

    /**
     * Fills the per-course download limit and the support address into the localized message.
     */
    public void showNotDownloadableAlert() {
        AppUtils.showAlertDialog(context, appLevel.getLocalizedString(R.string.download_error, "download_error"),
                appLevel.getFormattedLocalizedString(R.string.course_not_downloadable_alert, "course_not_downloadable_alert",
                        preferences.getResponseString("downloadsPerCourse"), supportEmail));
    }

    public void showNoInternetAlert() {
        AppUtils.showAlertDialog(context, appLevel.getLocalizedString(R.string.error, "error"),
                appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"));
    }

    /**
     * Replaces the list reference and redraws all rows.
     */
    public void setCourses(ArrayList<BookEntity> courses) {
        this.courses = courses;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows instead of throwing.
        return (null != courses ? courses.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates CourseViewHolder.
        CourseViewHolder courseViewHolder = (CourseViewHolder) holder;
        BookEntity course = this.courses.get(position);
        courseViewHolder.bind(course, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_course_item, parent, false);
        return new CourseViewHolder(view);
    }

    /**
     * The position arguments come from the archive icon's tag, which bind sets to the row's
     * adapter position.
     */
    public interface CourseActionListener {
        void onUnhideCourse(String courseId, int position);

        void onCourseClicked(BookEntity c);

        void onImportCourse(BookEntity c);

        void onDownloadCertificate(String courseId, int position);

        void onAddToArchive(String courseId, int position);
    }

    private class CourseViewHolder extends RecyclerView.ViewHolder {

        private final TextView userCountView;
        private final TextView discussionCountView;
        private final TextView liveStatusView;
        private final TextView courseLabelView;
        private final TextView packageLabelView;
        private final TextView expiredLabelView;
        private final LinearLayout userCountContainer;
        private final ProgressBar progressBar;
        ImageView thumbnailView;
        TextView titleView;
        TextView authorView;
        TextView subjectView;
        ImageView sdCardStatusView;
        ImageView archiveIconView;

        public CourseViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.course_item_title);
            authorView = view.findViewById(R.id.course_item_author);
            subjectView = view.findViewById(R.id.course_item_subject);
            sdCardStatusView = view.findViewById(R.id.sd_card_course_status);
            archiveIconView = view.findViewById(R.id.archive_course_icon);
            userCountView = view.findViewById(R.id.user_count);
            discussionCountView = view.findViewById(R.id.discussion_count);
            liveStatusView = view.findViewById(R.id.live_status);
            courseLabelView = view.findViewById(R.id.course_label);
            packageLabelView = view.findViewById(R.id.package_label);
            expiredLabelView = view.findViewById(R.id.expired_label);
            userCountContainer = view.findViewById(R.id.user_count_container);
            thumbnailView = view.findViewById(R.id.course_item_thumnail);
            progressBar = view.findViewById(R.id.course_progress_bar);

            // These three labels never change per course, so they are set once when the holder is
            // created, not in bind.
            packageLabelView.setText(packageLabel);
            expiredLabelView.setText(expiredLabel);
            liveStatusView.setText(liveNowLabel);
        }

        private void onItemClicked(final BookEntity course, View view) {
            listener.onCourseClicked(course);
        }

        /**
         * The position comes from the tag that bind stored on the archive icon, which is the view
         * passed in here.
         */
        private void showOverflowMenu(final BookEntity course, View view) {
            // The icon is disabled while the menu is built and enabled again after it is shown,
            // which limits repeated taps during setup.
            archiveIconView.setEnabled(false);
            final int position = (int) view.getTag();
            PopupMenu popup = new PopupMenu(context, view);
            MenuInflater inflater = popup.getMenuInflater();
            // In archive mode the archive item is hidden. Delete appears only for standard course
            // types whose status is "remove".
            if (isArchiveMode) {
                inflater.inflate(R.menu.overflow_menu_archive, popup.getMenu());
                popup.getMenu().findItem(R.id.download_certificate).setVisible(course.isCertificate());
                popup.getMenu().findItem(R.id.menu_remove_item).setVisible(false);
                popup.getMenu().findItem(R.id.menu_remove_course).setTitle(appLevel.getLocalizedString(R.string.delete_course_label, "delete_course_label"));
                popup.getMenu().findItem(R.id.download_certificate).setTitle(appLevel.getLocalizedString(R.string.download_certificate, "download_certificate"));
                if (AppUtils.isNonStandardType(course.getCourseType())) {
                    popup.getMenu().findItem(R.id.menu_remove_course).setVisible(false);
                } else {
                    popup.getMenu().findItem(R.id.menu_remove_course).setVisible(course.getDonloadStatus().equalsIgnoreCase("remove"));
                }
            } else if (!isUnarchiveMode) {
                inflater.inflate(R.menu.overflow_menu_archive, popup.getMenu());
                popup.getMenu().findItem(R.id.download_certificate).setVisible(course.isCertificate());
                popup.getMenu().findItem(R.id.menu_remove_item).setTitle(appLevel.getLocalizedString(R.string.add_to_archive, "add_to_archive"));
                popup.getMenu().findItem(R.id.menu_remove_course).setTitle(appLevel.getLocalizedString(R.string.delete_course_label, "delete_course_label"));
                popup.getMenu().findItem(R.id.download_certificate).setTitle(appLevel.getLocalizedString(R.string.download_certificate, "download_certificate"));
                if (AppUtils.isNonStandardType(course.getCourseType()) || !course.getDonloadStatus().equalsIgnoreCase("remove")) {
                    popup.getMenu().findItem(R.id.menu_remove_course).setVisible(false);
                } else {
                    popup.getMenu().findItem(R.id.menu_remove_course).setVisible(true);
                    if (!archiveSupported)
                        popup.getMenu().findItem(R.id.menu_remove_item).setVisible(false);
                }
            } else {
                // The unarchive menu never offers delete. Its remove item is renamed to unhide.
                inflater.inflate(R.menu.overflow_menu_unarchive, popup.getMenu());
                popup.getMenu().findItem(R.id.menu_remove_course).setVisible(false);
                popup.getMenu().findItem(R.id.menu_remove_item).setTitle(appLevel.getLocalizedString(R.string.unhide, "unhide"));
                popup.getMenu().findItem(R.id.download_certificate).setTitle(appLevel.getLocalizedString(R.string.download_certificate, "download_certificate"));
                popup.getMenu().findItem(R.id.download_certificate).setVisible(course.isCertificate());
            }
            popup.show();
            archiveIconView.setEnabled(true);
            // The click listener is attached after show. It passes the position captured when the
            // menu opened.
            popup.setOnMenuItemClickListener(item -> onMenuItemSelected(course, position, item));
        }

        /**
         * The certificate item is checked first. In unarchive mode any other item unhides the
         * course. Otherwise the remove item archives the course and anything else opens the delete
         * dialog. Returning false leaves the click unhandled for the menu.
         */
        private boolean onMenuItemSelected(final BookEntity course, int position, MenuItem item) {
            if (item.getItemId() == R.id.download_certificate) {
                listener.onDownloadCertificate(course.getBookId(), position);
            } else if (isUnarchiveMode) {
                listener.onUnhideCourse(course.getBookId(), position);
            } else if (item.getItemId() == R.id.menu_remove_item) {
                listener.onAddToArchive(course.getBookId(), position);
            } else {
                showDeleteDialog(course);
            }
            return false;
        }

        public void bind(final BookEntity course, int position) {
            titleView.setText(course.getTitle());
            if (course.getPublisher().isEmpty()) {
                authorView.setVisibility(View.GONE);
            } else {
                authorView.setText(course.getPublisher());
                authorView.setVisibility(View.VISIBLE);
            }

            subjectView.setText(course.getSubject());
            // The subject line appears only when it is non-empty and the course allows showing
            // validity.
            if (!course.getSubject().isEmpty() && course.isShowValidity()) {
                subjectView.setVisibility(View.VISIBLE);
            } else {
                subjectView.setVisibility(View.GONE);
            }

            // INVISIBLE hides the icon while keeping its space, so row layouts stay aligned. In
            // archive mode, only courses with a certificate keep the icon.
            if (isArchiveMode && !course.isCertificate())
                archiveIconView.setVisibility(View.INVISIBLE);
            else
                archiveIconView.setVisibility(View.VISIBLE);

            // Stores the position for showOverflowMenu, which reads it back through view.getTag.
            archiveIconView.setTag(position);

            if (course.isExpired()) {
                expiredLabelView.setVisibility(View.VISIBLE);
                titleView.setTextColor(context.getResources().getColor(R.color.text_color_normal));
            } else {
                expiredLabelView.setVisibility(View.GONE);
                titleView.setTextColor(context.getResources().getColor(R.color.textColorPrimary));
            }

            // The live label appears when the course has at least one live test or live class.
            if (course.getLiveTestCount() > 0 || course.getLiveClassCount() > 0) {
                liveStatusView.setVisibility(View.VISIBLE);
            } else {
                liveStatusView.setVisibility(View.GONE);
            }

            // User and discussion counts are shown together, and only when the user count is above
            // zero.
            if (course.getUserCount() > 0) {
                userCountView.setText(String.valueOf(course.getUserCount()));
                discussionCountView.setText(String.valueOf(course.getDiscussionCount()));
                userCountContainer.setVisibility(View.VISIBLE);
            } else {
                userCountContainer.setVisibility(View.GONE);
            }

            // Glide shows the default cover drawable if the thumbnail fails to load.
            imageLoader.load(course.getThumbnailUrl()).error(R.drawable.bg_course_cover).transition(DrawableTransitionOptions.withCrossFade()).into(thumbnailView);

            // Packages show the package label and no progress bar. Every other type shows the
            // course label and its progress.
            if (course.getCourseType().equalsIgnoreCase("package")) {
                packageLabelView.setVisibility(View.VISIBLE);
                courseLabelView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setProgress(course.getCourseProgress());
                progressBar.setVisibility(View.VISIBLE);
                packageLabelView.setVisibility(View.GONE);
                courseLabelView.setVisibility(View.VISIBLE);
            }

            // Standard courses outside unarchive mode show an import icon while their status is
            // "download" or "downloading", and a remove icon at "remove". Both states use the
            // label for courses stored on a card.
            if (!isUnarchiveMode && !AppUtils.isNonStandardType(course.getCourseType())) {
                if (course.getDonloadStatus().equalsIgnoreCase("download") || course.getDonloadStatus().equalsIgnoreCase("downloading")) {
                    sdCardStatusView.setBackgroundResource(R.drawable.ic_import_course);
                    courseLabelView.setText(sdCardCourseLabel);
                    sdCardStatusView.setVisibility(View.VISIBLE);
                    if (!archiveSupported) {
                        archiveIconView.setVisibility(View.INVISIBLE);
                    }
                } else if (course.getDonloadStatus().equalsIgnoreCase("remove")) {
                    sdCardStatusView.setBackgroundResource(R.drawable.ic_remove_course);
                    courseLabelView.setText(sdCardCourseLabel);
                    sdCardStatusView.setVisibility(View.VISIBLE);
                    archiveIconView.setVisibility(View.VISIBLE);
                }
            } else {
                // Unarchive mode and non-standard course types show no storage icon and use the
                // plain course label.
                sdCardStatusView.setVisibility(View.GONE);
                courseLabelView.setText(courseLabel);
                if (!archiveSupported) {
                    archiveIconView.setVisibility(View.INVISIBLE);
                }
            }

            // Listeners are set again on every bind, so a recycled view always acts on the course
            // it currently shows.
            itemView.setOnClickListener(v -> onItemClicked(course, v));

            archiveIconView.setOnClickListener(v -> showOverflowMenu(course, v));
        }
    }
}
