/*
 * Shows a list of books in a RecyclerView and runs each book's offline lifecycle: it queues a
 * download with the platform DownloadManager and keeps a pending-download record in the settings
 * store so it survives restarts. It reacts to completion broadcasts, extracts .spk archives,
 * reports downloads and removals to the server, and maintains a per-user offline JSON book list.
 * The pending* fields, activeDownloadId and the static LibraryFragment flags are shared by the
 * broadcast receivers, the refresh methods and the row click handlers. Completion is only noticed
 * between registerDownloadReceivers and unregisterDownloadReceivers. Each row's download button
 * text ("Download", "Downloading", "Remove") is the state that both bind and the click handler
 * read.
 */
package app.reader.adapters;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.storage.OfflineStore;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.LibraryFragment;
import com.galridex.reader.fragments.LibraryFragment2;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppLogger;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.DownloadUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared by every adapter instance. loadMoreBooks sets it before asking the fragment for the
     * next page. While it is true, bind does not page again and updateBooks redraws instead of
     * calling refreshList.
     */
    public static boolean pendingFullLoad;

    /**
     * In the "All eBooks" tab new pages are appended to this list; other tabs replace it in
     * updateBooks. Row buttons carry list positions as tags, so any change to this list must be
     * followed by notifyDataSetChanged before those tags are trusted.
     */
    private ArrayList<BookEntity> books;
    private AppSettingsStore prefs;
    private DownloadManager downloadManager;
    private Context context;
    private RequestManager imageLoader;
    private final ItemClickListener itemClickListener;
    private LibraryFragment2 fragment;

    /**
     * Read once from an organisation option; lets a fixed-layout book open online even when the
     * per-book device limit is reached.
     */
    private boolean readOnlineEnabled = true;
    /**
     * Appended to the device-limit messages; replaced by a built-in address when the store returns
     * an empty string.
     */
    private String supportEmail = "";

    /**
     * Loaded from the stored pending-download record by loadPendingDownload. An empty string and
     * -1 mean no pending download, and clearPendingDownload resets both to those values.
     */
    String pendingBookId = "";
    long pendingDownloadId = -1;
    /**
     * Catalog JSON of the book being downloaded. It is saved inside the pending record so the
     * offline list can still be written after a restart, and it is emptied once it has been
     * written.
     */
    private String pendingBookJson = "";
    /**
     * Toggle guarding onDownloadSuccess. The first call for a book stores its id; a repeat call
     * with the same id clears the field and does nothing else. The server-update task also clears
     * it when it finishes.
     */
    private String bookIdInProgress = "";
    private String downloadUrl = "";
    /**
     * Id returned by enqueue during this adapter's lifetime; -1 means this adapter started
     * nothing. In that case the receivers fall back to the stored pending record.
     */
    private long activeDownloadId = -1;
    /**
     * Book belonging to activeDownloadId; the completion receiver reports success or failure
     * against this id.
     */
    private String currentBookId;

    private BroadcastReceiver downloadCompleteReceiver;
    private BroadcastReceiver downloadClickReceiver;
    /**
     * Shared by the server-update and removal tasks. It is created lazily and set to null on
     * dismiss, so the next task builds a new dialog with its own message.
     */
    ProgressDialog progressDialog;
    private ApplicationLevel appLevel;

    /**
     * Settings are read once here, so a changed organisation option or support address takes
     * effect only in a new adapter.
     */
    public BookListAdapter(Context context, ArrayList<BookEntity> books, LibraryFragment2 fragment, ItemClickListener listener) {
        this.books = books;
        this.context = context;
        this.fragment = fragment;
        this.itemClickListener = listener;

        this.prefs = AppSettingsStore.getInstance(context);
        this.readOnlineEnabled = prefs.isOrganisationOptionEnabled("readOnlineOnApp");
        this.supportEmail = prefs.getResponseString("supportEmailBCC");
        if (this.supportEmail.length() == 0) this.supportEmail = "care@support.example";

        this.imageLoader = Glide.with(context);
        this.appLevel = ApplicationLevel.getInstance();
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * unregisterReceiver throws for a receiver that is not registered; swallowing the exception
     * lets this be called even when registerDownloadReceivers never ran.
     */
    public void unregisterDownloadReceivers() {
        try {
            context.unregisterReceiver(downloadCompleteReceiver);
            context.unregisterReceiver(downloadClickReceiver);
        } catch (Exception ignored) {}
    }

    /**
     * Each call builds new receiver objects and overwrites the fields. Calls should therefore pair
     * one-to-one with unregisterDownloadReceivers, or an earlier receiver can no longer be
     * unregistered.
     */
    public void registerDownloadReceivers() {
        IntentFilter clickFilter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        downloadClickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                // Acts only when this adapter enqueued nothing; refreshList2 then resolves the row
                // from the stored pending record.
                if (activeDownloadId == -1) refreshList2();
            }
        };
        context.registerReceiver(downloadClickReceiver, clickFilter);

        IntentFilter completeFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Falls back to -1 when the extra is absent; the branch below that uses this id
                // runs only when activeDownloadId is not -1.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Happens when the adapter was recreated after the download started. Completion is
                // then resolved from the stored record instead of the in-memory id.
                if (activeDownloadId == -1) {
                    AppLogger.logDebug("MyBookListAdapter", "within mDownloadCompleteReciever -1" + fragment.tabTitle);
                    LibraryFragment.allBookFlag = true;
                    refreshList2();
                } else if (activeDownloadId == id) {
                    AppLogger.logDebug("MyBookListAdapter", "within mDownloadCompleteReciever" + fragment.tabTitle);
                    LibraryFragment.downloadingFlag = false;
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(id);
                    Cursor c = downloadManager.query(q);
                    c.moveToFirst();

                    // No row for the id means DownloadManager no longer knows the download. The
                    // book returns to "Download" and the stored pending record is cleared.
                    if (c.getCount() == 0) {
                        downloadManager.remove(activeDownloadId);
                        updateBookDownloadStatusInListItem(currentBookId, "Download");
                        prefs.setPendingDownloadId("");
                        notifyDataSetChanged();
                        c.close();
                        return;
                    }

                    // "status", "local_uri" and "local_filename" are the string values of
                    // DownloadManager's COLUMN_STATUS, COLUMN_LOCAL_URI and COLUMN_LOCAL_FILENAME.
                    int status = c.getInt(c.getColumnIndex("status"));
                    String fileName = null;
                    String localUri = c.getString(c.getColumnIndex("local_uri"));
                    if (localUri != null) fileName = Uri.parse(localUri).getPath();
                    else if (Build.VERSION.SDK_INT < 24) fileName = c.getString(c.getColumnIndex("local_filename"));

                    // Without a local path nothing can be extracted, so the download is handled as
                    // a failure.
                    if (fileName == null) {
                        onDownloadFailed(currentBookId);
                        prefs.setPendingDownloadId("");
                        c.close();
                        return;
                    }

                    // Other statuses, such as paused, leave the stored pending record untouched
                    // and only close the cursor.
                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            AppLogger.logDebug("MyBookListAdapter", "within mDownloadCompleteReciever active tab >> STATUS_SUCCESSFUL" + fragment.tabTitle);
                            onDownloadSuccess(currentBookId, fileName);
                            prefs.setPendingDownloadId("");
                            break;
                        case DownloadManager.STATUS_FAILED:
                            AppLogger.logDebug("MyBookListAdapter", "within mDownloadCompleteReciever active tab >> STATUS_FAILED" + fragment.tabTitle);
                            onDownloadFailed(currentBookId);
                            prefs.setPendingDownloadId("");
                            break;
                    }
                    c.close();
                }
            }
        };
        context.registerReceiver(downloadCompleteReceiver, completeFilter);
    }

    /**
     * Returns the local path of the download, or "" when the id is -1 or DownloadManager has no
     * row for it.
     */
    public String getDownloadFilePath(long downloadId) {
        if (downloadId == -1) return "";
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            c = downloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                return Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
            }
        } finally {
            if (c != null) c.close();
        }
        return "";
    }

    /**
     * Does nothing when the list was never set.
     */
    public void clearData() {
        if (books != null) {
            books.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Appends only in the "All eBooks" tab; other tabs ignore the call.
     */
    public void addBooks(ArrayList<BookEntity> newBooks) {
        if (fragment.tabTitle.equalsIgnoreCase("All eBooks")) {
            books.addAll(newBooks);
            notifyDataSetChanged();
        }
    }

    /**
     * In "All eBooks" pages accumulate: 12 books plus a new page of 12 gives 24. Other tabs take
     * the new list as it is. The All tab with no page load outstanding also reconciles the pending
     * download through refreshList before redrawing.
     */
    public void updateBooks(ArrayList<BookEntity> newBooks) {
        if (fragment.tabTitle.equalsIgnoreCase("All eBooks")) {
            if (books == null) books = new ArrayList<>();
            books.addAll(newBooks);
        } else {
            books = newBooks;
        }
        if (fragment.tabTitle.equalsIgnoreCase("All eBooks") && !pendingFullLoad) {
            refreshList();
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * For the first call with book "7", bookIdInProgress becomes "7" and extraction plus the
     * server report start. A second call for "7" before the task finishes resets the field to ""
     * and returns, so the same download is not processed twice.
     */
    public void onDownloadSuccess(String bookId, String bookFileName) {
        if (bookIdInProgress.equals(bookId)) {
            bookIdInProgress = "";
            return;
        }
        bookIdInProgress = bookId;
        // directory two levels above the downloaded file
        String destinationPath = bookFileName.substring(0, bookFileName.lastIndexOf('/'));
        // /s/Download/42/7.spk becomes /s/Download/42 and then /s/Download, the base that holds
        // the per-user folders.
        destinationPath = destinationPath.substring(0, destinationPath.lastIndexOf('/'));
        prefs.setDownloadedBooksBasePath(destinationPath, "");
        AppLogger.logDebug("MyBookListAdapter", "within onDownloadSuccess, init updateBookDowloadStatusInBackground" + fragment.tabTitle);
        // Runs asynchronously. The row is updated only when the task's onPostExecute calls
        // onDownloadCompleted or onDownloadFailed.
        updateDownloadStatusOnServer(bookId, bookFileName);
    }

    /**
     * Undoes a download in order: the offline list entry, then the files on disk, then the row
     * state. The redraw comes last so the row shows "Download".
     */
    public void onDownloadFailed(String bookId) {
        AppLogger.logDebug("MyBookListAdapter", "within onDownloadFailed >> removeBookJsonFromDb" + fragment.tabTitle);
        removeBookJsonFromDb(bookId);
        AppLogger.logDebug("MyBookListAdapter", "within onDownloadFailed >> deleteBookOnFileSystem" + fragment.tabTitle);
        deleteBookOnFileSystem(bookId);
        AppLogger.logDebug("MyBookListAdapter", "within onDownloadFailed >> updateBookDownloadStatusInListItem" + fragment.tabTitle);
        updateBookDownloadStatusInListItem(bookId, "Download");
        notifyDataSetChanged();
    }

    /**
     * The button now offers "Remove". Only the in-memory pending fields are cleared here, not the
     * stored record.
     */
    public void onDownloadCompleted(String bookId) {
        AppLogger.logDebug("MyBookListAdapter", "Within onDownloadcompleted " + fragment.tabTitle);
        LibraryFragment.allBookFlag = true;
        updateBookDownloadStatusInListItem(bookId, "Remove");
        clearPendingDownload();
        notifyDataSetChanged();
    }

    /**
     * Reconciles the stored pending download with DownloadManager. A status of -1 (no record) or 0
     * (no row) only redraws. On success it returns without redrawing, because the server-update
     * task redraws when it finishes. Running or pending downloads keep the "Downloading" label.
     */
    public void refreshList() {
        AppLogger.logDebug("MyBookListAdapter", "within refreshList " + fragment.tabTitle);
        loadPendingDownload();
        int status = getDownloadStatus(pendingDownloadId);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            AppLogger.logDebug("MyBookListAdapter", "within refreshList STATUS_SUCCESSFUL" + fragment.tabTitle);
            LibraryFragment.downloadingFlag = false;
            String path = getDownloadFilePath(pendingDownloadId);
            onDownloadSuccess(pendingBookId, path);
            prefs.setPendingDownloadId("");
            return;
        } else if (status == DownloadManager.STATUS_FAILED) {
            AppLogger.logDebug("MyBookListAdapter", "within refreshList STATUS_FAILED" + fragment.tabTitle);
            LibraryFragment.downloadingFlag = false;
            onDownloadFailed(pendingBookId);
            clearPendingDownload();
            prefs.setPendingDownloadId("");
        } else if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
            AppLogger.logDebug("MyBookListAdapter", "within refreshList STATUS_RUNNING || STATUS_PENDING");
            LibraryFragment.downloadingFlag = true;
            updateBookDownloadStatusInListItem(pendingBookId, "Downloading");
        }
        notifyDataSetChanged();
    }

    /**
     * Lighter than refreshList: success goes straight to onDownloadCompleted without extraction or
     * a server report. Failure resets the row and the stored record but deletes nothing on disk.
     */
    private void refreshList2() {
        AppLogger.logDebug("MyBookListAdapter", "within refreshList2");
        loadPendingDownload();
        int status = getDownloadStatus(pendingDownloadId);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            AppLogger.logDebug("MyBookListAdapter", "within refreshList2 STATUS_SUCCESSFUL & starting onDownloadcompleted(), pendingBookId" + pendingBookId);
            onDownloadCompleted(pendingBookId);
            return;
        } else if (status == DownloadManager.STATUS_FAILED) {
            AppLogger.logDebug("MyBookListAdapter", "within refreshList2 STATUS_FAILED " + fragment.tabTitle);
            updateBookDownloadStatusInListItem(pendingBookId, "Download");
            prefs.setPendingDownloadId("");
        } else if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
            AppLogger.logDebug("MyBookListAdapter", "within refreshList2 STATUS_RUNNING || STATUS_PENDING " + fragment.tabTitle);
            LibraryFragment.downloadingFlag = true;
            updateBookDownloadStatusInListItem(pendingBookId, "Downloading");
        }
        notifyDataSetChanged();
    }

    /**
     * The download-book flag is set even when offline, before the connectivity check.
     */
    public void onDownloadStart(BookEntity book) {
        LibraryFragment.downloadBookFlag = true;
        if (AppUtils.isNetworkConnected(context)) {
            pendingBookJson = book.getBookJsonObject();
            AppLogger.logDebug("MyBookListAdapter", "onDownLoadStart");
            startDownload(book);
        } else {
            Toast.makeText(context, "No Internet Connection", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called from the server task's background thread. Existing entries are skipped. When
     * pendingBookJson is empty, the JSON is taken from the matching list item. The write is tried
     * twice, and only after both attempts fail is the book removed again on the main looper,
     * because the toast and AsyncTask.execute need the UI thread.
     */
    private void addBookJsonToOfflineBookList(String bookId) {
        AppLogger.logDebug("MyBookListAdapter", "Within addBookJsonToOfflineBookList ");
        if (isBookIdAlreadyInDb(bookId)) return;
        if (pendingBookJson.equals("")) {
            for (BookEntity b : books) {
                if (b.getBookIdExist().equals(bookId)) {
                    pendingBookJson = b.getBookJsonObject();
                    break;
                }
            }
        }
        if (pendingBookJson.length() > 0) {
            // With the short-circuit, the second write runs only when the first returns a negative
            // result.
            if (addBookJsonToDb(pendingBookJson) < 0 && addBookJsonToDb(pendingBookJson) < 0) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    Toast.makeText(context, context.getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_LONG).show();
                    removeBook(bookId);
                });
            } else {
                // Cleared only after a successful write, so a failed write keeps the JSON for the
                // removal path.
                pendingBookJson = "";
            }
        }
    }

    /**
     * Only .spk archives are extracted, into a sibling folder with the extension removed:
     * /s/42/7.spk goes to /s/42/7. An entry that fails to extract is logged and skipped, and the
     * archive is deleted afterwards. IOException from opening the archive reaches the caller,
     * which treats it as a failed download.
     */
    private void unzipBook(String bookFileName) throws IOException {
        if (!bookFileName.endsWith(".spk")) return;
        File file = new File(bookFileName);
        ZipFile zipFile = new ZipFile(file);
        String folderPath = bookFileName.replace(".spk", "");
        File dirFile = new File(folderPath);
        for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
            ZipEntry zipEntry = entries.nextElement();
            try {
                DownloadUtils.extractZipEntry(zipFile, zipEntry, dirFile, folderPath);
            } catch (Exception e) { e.printStackTrace(); }
        }
        zipFile.close();
        file.delete();
    }

    /**
     * Reads the stored {"data":[...]} list, appends the parsed book JSON and saves the whole list
     * again. Duplicates are not checked here, so callers check with isBookIdAlreadyInDb first. It
     * returns the store's result, or -1 when stored or supplied JSON fails to parse, in which case
     * nothing is saved.
     */
    public long addBookJsonToDb(String jsonString) {
        AppLogger.logDebug("MyBookListAdapter", "Within addBookJsonToDb ");
        JSONObject wrapper = new JSONObject();
        String bookList = OfflineStore.getBookList(appLevel.getUserId(), context).trim();
        try {
            // An empty stored list starts a new array instead of being parsed.
            JSONArray bookArray = (bookList == null || bookList.length() <= 0)
                    ? new JSONArray()
                    : new JSONObject(bookList).getJSONArray("data");
            bookArray.put(new JSONObject(jsonString));
            wrapper.put("data", bookArray);
            return OfflineStore.saveBookList(appLevel.getUserId(), context, wrapper.toString());
        } catch (JSONException e) { e.printStackTrace(); }
        return -1;
    }

    /**
     * Returns -1 for the id -1, 0 when DownloadManager has no row, and otherwise a DownloadManager
     * STATUS_* value. Callers treat -1 and 0 as nothing to reconcile.
     */
    public int getDownloadStatus(long downloadId) {
        if (downloadId == -1) return -1;
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            c = downloadManager.query(query);
            if (c != null && c.moveToFirst()) return c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        } finally {
            if (c != null) c.close();
        }
        return 0;
    }

    public boolean isBookDownloaded(String bookIdexist) {
        new ArrayList<>();
        AppLogger.logDebug("Reflowreader prefs.getDownloadedBooksIdList()", prefs.getDownloadedBooksIdList());
        // The id list is comma-separated with optional spaces: "3, 7 ,12" splits into 3, 7 and 12,
        // and the lookup below needs an exact match.
        String[] ids = prefs.getDownloadedBooksIdList().split("\\s*,\\s*");
        return Arrays.asList(ids).contains(bookIdexist);
    }

    /**
     * Used by bind to start paging when the final row is shown.
     */
    private boolean isLastItem(int position) { return books.size() - 1 == position; }

    private void loadMoreBooks() {
        // A request is made only when the list holds at least getSkip() + 12 books. With skip 24
        // and 30 books loaded, the method returns without a request.
        int visibleInitial = fragment.getSkip() + 12;
        if (books.size() < visibleInitial) return;
        // Set before the request so the same last row, bound again, does not start a second
        // request.
        pendingFullLoad = true;
        fragment.loadBooks(true);
    }

    /**
     * At most one download runs at a time. The static flag short-circuits to true. Otherwise the
     * stored record is loaded when the fields are empty and checked against DownloadManager. A
     * failed download, or a running or pending one blocked by a known error reason, is cleaned up
     * and reported as not in progress.
     */
    private boolean isDownloadInProgress() {
        boolean downloading = false;
        if (LibraryFragment.downloadingFlag) return true;
        if (pendingDownloadId == -1 || pendingBookId.equals("")) loadPendingDownload();
        if (pendingDownloadId > 0 && pendingBookId.length() > 0) {
            int st = getDownloadStatus(pendingDownloadId);
            // getDownloadError returns "error" only for device-not-found, cannot-resume,
            // file-exists and insufficient-space reasons.
            if (st == DownloadManager.STATUS_FAILED || ((st == DownloadManager.STATUS_RUNNING || st == DownloadManager.STATUS_PENDING) && getDownloadError(pendingDownloadId).equals("error"))) {
                LibraryFragment.downloadingFlag = false;
                downloading = false;
                deleteBookOnFileSystem(pendingBookId);
                prefs.setPendingDownloadId("");
                pendingDownloadId = -1;
                pendingBookId = "";
            } else downloading = st == DownloadManager.STATUS_RUNNING || st == DownloadManager.STATUS_PENDING;
        }
        return downloading;
    }

    /**
     * Parses the record written by savePendingDownload: book_id_exist, download_id stored as a
     * string, and book_json. An empty record clears the static downloading flag but leaves the
     * fields unchanged.
     */
    private void loadPendingDownload() {
        String pendingJson = prefs.getPendingDownloadId();
        if (pendingJson.length() > 0) {
            try {
                JSONObject json = new JSONObject(pendingJson);
                // download_id is saved as text, so it is read with getString and parsed as a long.
                pendingDownloadId = Long.parseLong(json.getString("download_id"));
                pendingBookId = json.getString("book_id_exist");
                pendingBookJson = json.getString("book_json");
            } catch (JSONException e) { e.printStackTrace(); }
        } else LibraryFragment.downloadingFlag = false;
    }

    /**
     * Downloads to <external files>/Download/<userId>/<bookId>.spk. This is the path that the
     * completion receiver, unzipBook and deleteBookOnFileSystem work from.
     */
    private void startDownload(BookEntity book) {
        currentBookId = book.getBookIdExist();
        // Device, organisation, user and session token travel as query parameters, because
        // DownloadManager performs the request itself without extra code here.
        downloadUrl = ApiClient.serverUrl("https://reader-api.example/readerapi/") + "v3/offline/book/" + currentBookId + "/download?"
                + "deviceId=" + AppUtils.getDeviceId(context)
                + "&orgId=" + appLevel.getOrganisationId()
                + "&userId=" + appLevel.getUserId()
                + "&authToken=" + appLevel.getSessionAuthToken();

        Uri uri = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription("").setTitle(book.getTitle())
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setVisibleInDownloadsUi(false);

        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), appLevel.getUserId().trim() + "/" + currentBookId + ".spk");
        // Any earlier copy is removed before enqueueing so the new download writes to the same
        // file name.
        if (file.exists()) file.delete();
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS + "/" + appLevel.getUserId().trim(), currentBookId + ".spk");

        // Setting the flag and storing the record right after enqueue lets other rows, and a later
        // session, see the download as in progress.
        activeDownloadId = downloadManager.enqueue(request);
        LibraryFragment.downloadingFlag = true;
        AppLogger.logDebug("MyBookListAdapter", "mDownloadManager Starting download Id>>" + activeDownloadId);
        Toast.makeText(context, "Starting download...", Toast.LENGTH_SHORT).show();
        AppLogger.logDebug("MyBookListAdapter", "savePendingDownloadId>>");
        savePendingDownload(currentBookId, activeDownloadId);
    }

    /**
     * Returns false for a book missing from the current list, so extraction is still attempted for
     * it.
     */
    private boolean isPdfBook(String bookIdExist) {
        boolean isPdf = false;
        for (BookEntity book : books) if (book.getBookIdExist().equals(bookIdExist) && book.getBookType().equalsIgnoreCase("pdf")) { isPdf = true; break; }
        return isPdf;
    }

    /**
     * When pendingBookJson is empty, it is filled from the matching list item so the stored record
     * can rebuild the offline list after a restart.
     */
    private void savePendingDownload(String bookIdExist, long downloadId) {
        JSONObject json = new JSONObject();
        try {
            json.put("book_id_exist", bookIdExist);
            json.put("download_id", "" + downloadId);
            if (pendingBookJson.equals("")) {
                for (BookEntity b : books) if (b.getBookIdExist().equals(bookIdExist)) { pendingBookJson = b.getBookJsonObject(); break; }
            }
            json.put("book_json", pendingBookJson);
        } catch (JSONException e) { e.printStackTrace(); }
        prefs.setPendingDownloadId(json.toString());
    }

    /**
     * Clears only the in-memory fields; the stored record stays until setPendingDownloadId("") is
     * called.
     */
    private void clearPendingDownload() { pendingBookId = ""; pendingDownloadId = -1; currentBookId = ""; pendingBookJson = ""; }

    /**
     * Tries the archive first, then the extracted folder. It returns true when either path exists,
     * whether or not the delete succeeded. A folder is deleted together with its contents.
     */
    private boolean deleteBookOnFileSystem(String bookId) {
        // With no stored base path nothing is checked and the result is false. With base /s, user
        // 42 and book 7, it checks /s/42/7.spk and then the folder /s/42/7.
        String path = prefs.getDownloadBasePath("");
        if (path.length() > 0) {
            String fileName = path + "/" + ApplicationLevel.getInstance().getUserId() + "/" + bookId + ".spk";
            File file = new File(fileName);
            if (file.exists()) { file.delete(); return true; }
            String folderName = path + "/" + ApplicationLevel.getInstance().getUserId() + "/" + bookId;
            File file2 = new File(folderName);
            if (file2.exists()) { org.apache.commons.io.FileUtils.deleteQuietly(file2); return true; }
        }
        return false;
    }

    /**
     * Rebuilds the stored list without entries whose nested resource id equals bookId. An entry
     * lacking the nested resource object raises JSONException, and then nothing is saved. An empty
     * stored list is left as it is.
     */
    public void removeBookJsonFromDb(String bookId) {
        JSONObject wrapper = new JSONObject();
        JSONArray updated = new JSONArray();
        String bookList = OfflineStore.getBookList(appLevel.getUserId(), context).trim();
        if (bookList != null && bookList.length() > 0) {
            try {
                JSONArray cur = new JSONObject(bookList).getJSONArray("data");
                for (int i = 0; i < cur.length(); i++) {
                    JSONObject item = cur.getJSONObject(i);
                    JSONObject res = item.getJSONObject("galridex:resource");
                    if (!res.getString("id").equals(bookId)) updated.put(item);
                }
                wrapper.put("data", updated);
                OfflineStore.saveBookList(appLevel.getUserId(), context, wrapper.toString());
            } catch (JSONException e) { e.printStackTrace(); }
        }
    }

    /**
     * Changes only the first matching book and does not redraw, so callers follow it with
     * notifyDataSetChanged.
     */
    private void updateBookDownloadStatusInListItem(String bookId, String status) {
        AppLogger.logDebug("MyBookListAdapter", "Within updateBookDownloadStatusInListItem" + status);
        for (BookEntity book : books) {
            if (book.getBookIdExist().equals(bookId)) { book.setDonloadStatus(status.trim()); break; }
        }
    }

    /**
     * Reads COLUMN_REASON and returns "error" for four specific error reasons, logging which one.
     * Any other reason, or no row, gives "".
     */
    private String getDownloadError(long downloadID) {
        String state = "";
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadID);
        Cursor c = downloadManager.query(query);
        if (c != null && c.moveToFirst()) {
            int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
            c.close();
            switch (reason) {
                case DownloadManager.ERROR_DEVICE_NOT_FOUND: state = "ERROR_DEVICE_NOT_FOUND"; break;
                case DownloadManager.ERROR_CANNOT_RESUME: state = "ERROR_CANNOT_RESUME"; break;
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS: state = "ERROR_FILE_ALREADY_EXISTS"; break;
                case DownloadManager.ERROR_INSUFFICIENT_SPACE: state = "ERROR_INSUFFICIENT_SPACE"; break;
                default: return "";
            }
            AppLogger.logError("DOWNLOAD_ERROR", state);
            return "error";
        }
        if (c != null) c.close();
        return "";
    }

    /**
     * Background pipeline run after a file lands: a spinner, extraction unless the book is a PDF,
     * then a POST reporting the download, retried once when the network is up. The result is the
     * server's downloadedBooks array as a string on success, and "false" or "" on failure.
     * onPostExecute treats any other non-empty value as success.
     */
    private void updateDownloadStatusOnServer(String bookIdExist, String fileName) {
        new AsyncTask<Void, Void, String>() {
            @Override protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Processing... ");
                }
                if (!progressDialog.isShowing()) progressDialog.show();
            }

            @Override protected String doInBackground(Void... params) {
                // If extraction fails the server is never contacted, and "false" drives
                // onDownloadFailed.
                try { if (!isPdfBook(bookIdExist)) unzipBook(fileName); } catch (IOException e) { e.printStackTrace(); return "false"; }
                String bookListJson = "";
                // This response is kept when the POST throws, so the status check below decides
                // whether to retry.
                ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> headerInfoMap = new HashMap<>();
                headerInfoMap.put("deviceId", AppUtils.getDeviceId(context));
                headerInfoMap.put("model", appLevel.getMachineId());
                try { response = ApiClient.postRequest("/offline/bookId/" + bookIdExist + "/downloaded", headerInfoMap); }
                catch (IllegalStateException | IOException e) { e.printStackTrace(); }

                // The offline list entry is written on the worker thread only after the server
                // confirms with 200.
                if (response.getStatusCode() == 200) {
                    AppLogger.logDebug("MyBookListAdapter", "updateBookDowloadStatusInBackground response 200" + fragment.tabTitle);
                    try {
                        JSONObject jobj = new JSONObject(response.getBody());
                        bookListJson = jobj.getJSONArray("downloadedBooks").toString();
                        addBookJsonToOfflineBookList(bookIdExist);
                    } catch (JSONException e) { e.printStackTrace(); }
                } else if (AppUtils.isNetworkConnected(context)) {
                    AppLogger.logDebug("MyBookListAdapter", "Retry updateBookDowloadStatusInBackground" + fragment.tabTitle);
                    try { response = ApiClient.postRequest("/offline/bookId/" + bookIdExist + "/downloaded", headerInfoMap); }
                    catch (IllegalStateException | IOException e) { e.printStackTrace(); }
                    if (response.getStatusCode() == 200) {
                        AppLogger.logDebug("MyBookListAdapter", "Retry updateBookDowloadStatusInBackground response 200");
                        try { JSONObject j = new JSONObject(response.getBody()); bookListJson = j.getJSONArray("downloadedBooks").toString(); addBookJsonToOfflineBookList(bookIdExist); }
                        catch (JSONException e) { e.printStackTrace(); }
                    } else bookListJson = "false";
                }
                return bookListJson;
            }

            @Override protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // When the fragment is detached, the dialog, row state and bookIdInProgress are
                // all left unchanged.
                if (fragment.isAdded()) {
                    if (progressDialog != null && progressDialog.isShowing()) { progressDialog.dismiss(); progressDialog = null; }
                    if (!result.equals("false") && result.length() > 0) {
                        AppLogger.logDebug("MyBookListAdapter", "updateBookDowloadStatusInBackground onPostExecute success");
                        prefs.addDownloadedBookId(bookIdExist);
                        // Stores the server's downloadedBooks array string.
                        prefs.setDownloadedBooksCount(result);
                        onDownloadCompleted(bookIdExist);
                    } else {
                        AppLogger.logDebug("MyBookListAdapter", "updateBookDowloadStatusInBackground onPostExecute Failure");
                        String alertMessage = context.getResources().getString(R.string.somethingwentwrong);
                        onDownloadFailed(bookIdExist);
                        AppUtils.showAlertDialog(context, "Download Error", alertMessage);
                    }
                    bookIdInProgress = "";
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Mirror of the download report: a POST to the remove endpoint, retried once when online.
     * Local data is deleted only after a 200 reply, and a toast reports the outcome in every case.
     */
    private void removeBook(String bookId) {
        class RemoveDownload extends AsyncTask<Void, Void, String> {

            @Override protected void onPreExecute() {
                super.onPreExecute();
                AppLogger.logDebug("delete book Task", "Task onPreExecute ");
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Removing book from device... ");
                }
                if (!progressDialog.isShowing()) progressDialog.show();
            }

            @Override protected String doInBackground(Void... params) {
                String bookListJson = "";
                ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> headerInfoMap = new HashMap<>();
                headerInfoMap.put("deviceId", AppUtils.getDeviceId(context));
                try { AppLogger.logDebug("REMOVE_BOOK_CALL", "doInBackground remove call 1"); response = ApiClient.postRequest("/offline/bookId/" + bookId + "/remove", headerInfoMap); }
                catch (IllegalStateException | IOException e) { e.printStackTrace(); }

                if (response.getStatusCode() == 200) {
                    AppLogger.logDebug("REMOVE_BOOK_CALL", "doInBackground status 200 ");
                    try { JSONObject jobj = new JSONObject(response.getBody()); bookListJson = jobj.getJSONArray("downloadedBooks").toString(); }
                    catch (JSONException e) { e.printStackTrace(); }
                    // A server success still becomes "false" when no local copy was found to
                    // delete.
                    if (removeBookData(bookId)) AppLogger.logDebug("REMOVE_BOOK_CALL", "doInBackground status 200 removeBookData(bookId) returned true");
                    else { AppLogger.logDebug("REMOVE_BOOK_CALL", "doInBackground status 200 removeBookData(bookId) returned false "); bookListJson = "false"; }
                } else if (AppUtils.isNetworkConnected(context)) {
                    try { response = ApiClient.postRequest("/offline/bookId/" + bookId + "/remove", headerInfoMap); }
                    catch (IllegalStateException | IOException e) { e.printStackTrace(); }
                    if (response.getStatusCode() == 200) { try { JSONObject j = new JSONObject(response.getBody()); bookListJson = j.getJSONArray("downloadedBooks").toString(); } catch (JSONException e) { e.printStackTrace(); } if (!removeBookData(bookId)) bookListJson = "false"; }
                    else bookListJson = "false";
                }
                return bookListJson;
            }

            @Override protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) { progressDialog.dismiss(); progressDialog = null; }
                String message = context.getResources().getString(R.string.somethingwentwrong);
                if (!result.equals("false") && result.length() > 0) {
                    prefs.removeDownloadedBookId(bookId);
                    prefs.setDownloadedBooksCount(result);
                    onBookRemoved(bookId);
                    message = "Book removed from the device.";
                }
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
        RemoveDownload ru = new RemoveDownload();
        ru.execute(null, null, null);
    }

    /**
     * First tries the file layout. If no file is found, it falls back to entries kept under the
     * book id itself: JSON listing chapterIds, plus <id>_toc and <id>_css entries. For book 7 with
     * chapters a and b, it deletes 7_toc, 7_css, a and b.
     */
    private boolean removeBookData(String bookId) {
        removeBookJsonFromDb(bookId);
        if (deleteBookOnFileSystem(bookId)) { AppLogger.logDebug("REMOVE_BOOK_CALL", "doInBackground status 200 within removeBookData(bookId) book found and deleted on file system"); return true; }
        String bookIdJson = OfflineStore.readData(bookId, context);
        if (bookIdJson.length() > 0) {
            AppLogger.logDebug("REMOVE_BOOK_CALL", "doInBackground status 200 within removeBookData(bookId) old download code deleting file from database");
            JSONArray banArray;
            try { banArray = new JSONObject(bookIdJson).getJSONArray("chapterIds"); } catch (JSONException e) { e.printStackTrace(); return false; }
            OfflineStore.deleteEntry(bookId + "_toc", context);
            OfflineStore.deleteEntry(bookId + "_css", context);
            for (int i = 0; i < banArray.length(); i++) { String s; try { s = banArray.getString(i);} catch (JSONException e) { e.printStackTrace(); return false; } OfflineStore.deleteEntry(s, context); }
            return true;
        }
        return false;
    }

    /**
     * Per tab: "Downloaded" drops the row, while "Recent" and "All eBooks" reset it to "Download".
     * Each tab raises the library flags its own way.
     */
    private void onBookRemoved(String bookId) {
        AppLogger.logDebug("MyBookListAdapter", "Within onCheckIncompleted " + fragment.tabTitle);
        if (fragment.tabTitle.equals("Downloaded")) { LibraryFragment.downloadBookFlag = true; removeBookFromList(bookId); }
        else if (fragment.tabTitle.equals("Recent")) { LibraryFragment.allBookFlag = true; LibraryFragment.downloadBookFlag = true; updateBookDownloadStatusInListItem(bookId, "Download"); }
        else if (fragment.tabTitle.equals("All eBooks")) { LibraryFragment.allBookFlag = true; updateBookDownloadStatusInListItem(bookId, "Download"); }

        clearPendingDownload();
        notifyDataSetChanged();
        // The empty state is shown only when the last downloaded book was removed.
        if (fragment.tabTitle.equals("Downloaded") && books.size() == 0) fragment.showEmptyState();
    }

    /**
     * Removes only the first match, indexing by position so the loop can stop right after the
     * removal.
     */
    private void removeBookFromList(String bookId) {
        for (int i = 0; i < books.size(); i++) {
            BookEntity b = books.get(i);
            if (b.getBookIdExist().equals(bookId)) { books.remove(i); break; }
        }
    }

// ------------------ ViewHolder & Interface ------------------

    private class BookViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView thumbnailView;
        TextView authorView;
        Button readButton;
        Button downloadButton;

        BookViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.library_book_title);
            thumbnailView = (ImageView) view.findViewById(R.id.library_book_thumbnail);
            authorView = (TextView) view.findViewById(R.id.library_book_author);
            readButton = (Button) view.findViewById(R.id.library_button_read);
            downloadButton = (Button) view.findViewById(R.id.library_button_download);
        }

        /**
         * Also drives paging, because binding the last row of "All eBooks" requests the next page.
         */
        public void bind(final BookEntity book, int position, final ItemClickListener listener) {
            if (fragment.tabTitle.equalsIgnoreCase("All eBooks")) {
                if (isLastItem(position) && !pendingFullLoad) { loadMoreBooks(); }
            }
            titleView.setText(book.getTitle());
            thumbnailView.setImageResource(R.drawable.book_background);
            // An author of "{}", null or empty is shown as blank text.
            if (book.getAuthor() != null && !"{}".equals(book.getAuthor()) && book.getAuthor().length() > 0)
                authorView.setText(book.getAuthor());
            else authorView.setText("");

            // Tags hold the position at bind time, and the click handlers read them back to index
            // books.
            readButton.setTag(position);
            downloadButton.setTag(position);
            downloadButton.setText(book.getDonloadStatus());
            // Downloaded books show a slightly dimmed "Remove" button.
            downloadButton.setAlpha((book.getDonloadStatus().equals("Remove")) ? 0.75f : 0.99f);
            // Fixed and PDF books hide Read until downloaded: a PDF on "Download" hides it, on
            // "Remove" shows it. Reflow books always show it.
            readButton.setVisibility((book.getBookType().equalsIgnoreCase("fixed") || book.getBookType().equalsIgnoreCase("pdf")) && !book.getDonloadStatus().equals("Remove") ? View.GONE : View.VISIBLE);

            // The background drawable set above shows until the thumbnail loads and also replaces
            // a failed load.
            imageLoader.load(book.getThumbnailUrl()).error(R.drawable.book_background).transition(DrawableTransitionOptions.withCrossFade()).into(thumbnailView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onBookClicked(book);
                }
            });

            readButton.setOnClickListener(view -> onReadClicked(view));

            // The button text is the state. "Download" starts a download after the device-limit
            // check, "Remove" asks for confirmation and removes, and "Downloading" does nothing
            // beyond the in-progress toast.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    if (isDownloadInProgress()) {
                        Toast.makeText(context, context.getString(R.string.download_in_progress_alert), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (downloadButton.getText().equals("Download")) {
                        if (!canDownloadOnDevice(books.get(pos).getBookIdExist())) {
                            // The limit setting is parsed with Integer.parseInt, so a non-numeric
                            // value throws NumberFormatException here, as it does in
                            // canDownloadOnDevice.
                            String msg = " You have exceeded device limit for this book. You can download this book on " + Integer.parseInt(prefs.getResponseString("downloadsPerBook")) + " device only. If you have any doubt, write to us on: " + supportEmail;
                            AppUtils.showAlertDialog(context, "Download failed", msg);
                            return;
                        }
                        if (AppUtils.isNetworkConnected(context)) {
                            // Button and model change together, so a rebind during the download
                            // keeps showing "Downloading".
                            downloadButton.setPressed(true);
                            downloadButton.setText("Downloading");
                            books.get(pos).setDonloadStatus("Downloading");
                            AppLogger.logDebug("MyBookListAdapter", "onDownLoadButtonclicked");
                            onDownloadStart(books.get(pos));
                        } else Toast.makeText(context, "No internet connection.", Toast.LENGTH_LONG).show();
                    } else if (downloadButton.getText().equals("Remove")) {
                        if (AppUtils.isNetworkConnected(context)) {
                            new AlertDialog.Builder(context)
                                    .setTitle("Delete Book")
                                    .setMessage("Do you really want to remove this eBook from this device ?")
                                    .setCancelable(true)
                                    .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Removal goes by book id, looked up at the tagged
                                            // position when the user confirms.
                                            if (books != null && books.size() > 0) removeBook(books.get(pos).getBookIdExist());
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) { dialog.dismiss(); }
                                    }).show();
                        } else Toast.makeText(context, "No internet connection. You need internet connection to remove book from the device.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        /**
         * Decides by book type. Downloaded books always open offline. A fixed book opens online
         * when allowed and connected, a PDF needs a download, and a reflow book opens online
         * whenever connected. Paths that fall through show the offline alert at the end.
         */
        private void onReadClicked(View view) {
            Integer pos = (Integer) view.getTag();
            if (pos < 0 || pos >= books.size()) return;
            if (books.get(pos).getBookType().equalsIgnoreCase("fixed")) {
                if (isBookDownloaded(books.get(pos).getBookIdExist())) { fragment.openFixedReader(books.get(pos), true); return; }
                // Allowed means under the device limit, on a device that already holds the book,
                // or with online reading enabled. An allowed book with no connection falls through
                // to the final alert.
                if (canDownloadOnDevice(books.get(pos).getBookIdExist()) || readOnlineEnabled) {
                    if (AppUtils.isNetworkConnected(context)) { fragment.openFixedReader(books.get(pos), false); return; }
                } else { AppUtils.showAlertDialog(context, "", "You can read the book on one device. Please remove the book from another device to read here. If you have any doubt, write to us on: " + supportEmail); return; }

            } else if (books.get(pos).getBookType().equalsIgnoreCase("pdf")) {
                if (isBookDownloaded(books.get(pos).getBookIdExist())) { fragment.openPdfReader(books.get(pos)); return; }
                else if (canDownloadOnDevice(books.get(pos).getBookIdExist())) { return; }
                else { AppUtils.showAlertDialog(context, "", "You can read the book on one device. Please remove the book from another device to read here. If you have any doubt, write to us on: " + supportEmail); return; }
            } else { // reflow
                if (isBookDownloaded(books.get(pos).getBookIdExist())) {
                    AppLogger.logDebug("Reflowreader", "Read Reflow book offline");
                    fragment.openReflowReader(books.get(pos), true);
                    return;
                } else if (AppUtils.isNetworkConnected(context)) {
                    AppLogger.logDebug("Reflowreader", "Read Reflow book onLine");
                    fragment.openReflowReader(books.get(pos), false);
                    return;
                }
            }
            // Reached by a fixed book that is allowed but offline, and by an undownloaded reflow
            // book while offline.
            AppUtils.showAlertDialog(context, "Error", "No internet connection.This book is not yet downloaded. Please connect to internet to read the book.");
        }
    }

    public interface ItemClickListener { void onBookClicked(BookEntity book); }

    /**
     * Limit 2 with 1 device counted gives true. With 2 counted it is true only when this device is
     * already one of them, so re-downloading on the same device is never blocked.
     */
    private boolean canDownloadOnDevice(String bookId) {
        int bookDeviceLimit = Integer.parseInt(prefs.getResponseString("downloadsPerBook"));
        int bookDownloadedDeviceCount = prefs.getDownloadedBookDeviceCount(bookId);
        if (bookDownloadedDeviceCount < bookDeviceLimit) return true;
        else if (prefs.isBookDownloadedOnDevice(bookId, AppUtils.getDeviceId(context))) return true;
        return false;
    }

    /**
     * Compares the id with the nested resource id of each stored entry. The id must match
     * exactly.
     */
    private boolean isBookIdAlreadyInDb(String bookid) {
        // This local variable hides the books field. Entries are read with opt* calls, so an entry
        // without the nested resource object is skipped instead of stopping the search.
        String books = OfflineStore.getBookList(appLevel.getUserId(), context).trim();
        if (books.length() == 0) return false;
        try {
            JSONArray arr = new JSONObject(books).getJSONArray("data");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject res = arr.getJSONObject(i).optJSONObject("galridex:resource");
                if (res != null && bookid.equals(res.optString("id"))) return true;
            }
        } catch (JSONException e) { e.printStackTrace(); }
        return false;
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_book_list_row_view, parent, false);
        return new BookViewHolder(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BookEntity book = books.get(position);
        final BookViewHolder bookHolder = (BookViewHolder) holder;
        bookHolder.bind(book, position, itemClickListener);
    }

    /**
     * Ids equal positions, so they change whenever the list changes.
     */
    @Override public long getItemId(int position) { return position; }
    @Override public int getItemCount() { return books.size(); }

    /**
     * Sets each book to "Remove" when its id is in the list, otherwise "Download"; books 3 and 7
     * with list [7] become "Download" and "Remove". The caller must redraw.
     */
    public void updateDownloadStatuses(List<String> downloadedBooks) {
        for (BookEntity book : books) book.setDonloadStatus(downloadedBooks.contains(book.getBookIdExist()) ? "Remove" : "Download");
    }

}
