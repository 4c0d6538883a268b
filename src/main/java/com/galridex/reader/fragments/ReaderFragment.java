/*
 * Lists the user's PDF bookmarks in pages of twelve and lets each row open its PDF or delete the
 * bookmark. Three AsyncTasks do the network work: BookmarkFetchTask loads a page,
 * DeleteBookmarkTask removes one bookmark, and OpenBookmarkTask fetches the PDF's course details
 * and decides where to open it. Fetch and delete results change the shared bookmarks list, pdfIds
 * map and skip offset only in onPostExecute, on the main thread, and only while the fragment is
 * added. BookmarkAdapter2 drives paging by calling setLoading and reading getItemCount2; onResume
 * reloads from the start when refreshBookmarks is set.
 */
package com.galridex.reader.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.ApiClient;
import app.network.ApiResponse;
import app.reader.adapters.BookmarkAdapter2;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.CourseDecryptManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "pdfs" tab of My Bookmarks: the pages bookmarked in course PDFs, 12 at a time. A tap opens
 * the PDF at the bookmarked page; the row's menu deletes the bookmark.
 */
public class ReaderFragment extends Fragment implements BookmarkAdapter2.BookmarkListener {

    /**
     * Rows asked for per request; sent as the limit parameter.
     */
    private static final int PAGE_SIZE = 12;

    /**
     * Set by CoursePdfPlayerActivity when a PDF opened from this list changed its bookmarks, so
     * the list is loaded again when it shows.
     */
    public static boolean refreshBookmarks = false;

    private Context context;
    private ApplicationLevel appLevel;
    /**
     * The offset of the last page fetched, not the row count: after pages at 0 and 12 it is 12
     * while 24 rows are held. A delete lowers it by one.
     */
    private int skip = 0;
    /**
     * Whether the current fetch appends a page (true) or replaces the list (false);
     * BookmarkFetchTask reads it in both onPreExecute and onPostExecute, which stays consistent
     * because starting a new fetch cancels the old one first.
     */
    private boolean loadingMore = false;
    private final ArrayList<BookmarkEntity> bookmarks = new ArrayList<BookmarkEntity>();
    /** The PDF item each bookmark is on, by bookmark id. */
    private final Map<String, String> pdfIds = new HashMap<String, String>();
    private BookmarkAdapter2 adapter;
    private ProgressBar progressBar;
    private ProgressBar footerProgressBar;
    private TextView noDataText;
    /**
     * The latest task of each kind, held so it can be cancelled on reload or in onDestroyView.
     */
    private BookmarkFetchTask fetchTask;
    private DeleteBookmarkTask deleteTask;
    private OpenBookmarkTask openTask;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_courses_fragment, container, false);
        RecyclerView bookmarkList = (RecyclerView) view.findViewById(R.id.course_items_list);
        progressBar = (ProgressBar) view.findViewById(R.id.course_progress_bar);
        footerProgressBar = (ProgressBar) view.findViewById(R.id.course_footer_progress_bar);
        noDataText = (TextView) view.findViewById(R.id.no_data_text);
        bookmarkList.setLayoutManager(new LinearLayoutManager(context));
        adapter = new BookmarkAdapter2(context, bookmarks, this);
        bookmarkList.setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        appLevel = ApplicationLevel.getInstance();
        // appLevel is set here rather than in onAttach; a recreated view that still has rows skips
        // the request and just hides the progress bar.
        if (bookmarks.size() == 0) {
            loadBookmarks(false);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before loading so a reload runs once per flag, and it reloads from offset 0,
        // replacing any appended pages.
        if (refreshBookmarks) {
            refreshBookmarks = false;
            loadBookmarks(false);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling keeps these tasks from reaching onPostExecute; the isAdded check in each
        // result step covers a task that finishes while detached.
        if (fetchTask != null) fetchTask.cancel(true);
        if (deleteTask != null) deleteTask.cancel(true);
        if (openTask != null) openTask.cancel(true);
        super.onDestroyView();
    }

    private void loadBookmarks(boolean loadingMore) {
        // Set before the task starts because its onPreExecute, run synchronously by
        // executeOnExecutor on the main thread, reads it to pick the offset.
        this.loadingMore = loadingMore;
        // Only one fetch runs; a cancelled task skips onPostExecute, so an older page can never
        // land after a newer one.
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
        fetchTask = new BookmarkFetchTask();
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void setLoading(boolean isLoading) {
        // The adapter asks for the next page when the last row of a full page is shown.
        if (isLoading) {
            // Appends the next page; a false call does nothing.
            loadBookmarks(true);
        }
    }

    @Override
    public int getItemCount2() {
        // Returns the offset, not bookmarks.size(), so it names where the last page began.
        return skip;
    }

    @Override
    public void onBookmarkOpen(BookmarkEntity entity) {
        // A second tap cancels the first open so only the latest tap's result is acted on.
        if (openTask != null) {
            openTask.cancel(true);
        }
        openTask = new OpenBookmarkTask(entity);
        openTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBookmarkDelete(BookmarkEntity entity) {
        deleteTask = new DeleteBookmarkTask(entity);
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * GET bookmark/get {type=pdf, limit, skip} → data[]: _id, courseId, pdfId, pdfPage, notes,
     * title, thumbnail, createdDate.$date.
     */
    private class BookmarkFetchTask extends AsyncTask<Void, Void, String> {

        private final ArrayList<BookmarkEntity> page = new ArrayList<BookmarkEntity>();
        private final Map<String, String> pagePdfIds = new HashMap<String, String>();
        /**
         * Fixed in onPreExecute: bookmarks.size() when appending, 0 when reloading; for example 12
         * held rows send skip=12 in the request.
         */
        private int pageSkip;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            noDataText.setVisibility(View.GONE);
            if (loadingMore) {
                // Appending shows the footer spinner and keeps the list visible; a reload uses the
                // main spinner.
                pageSkip = bookmarks.size();
                progressBar.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
            } else {
                pageSkip = 0;
                progressBar.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Checked on the background thread; offline returns before any request so the list is
            // left untouched.
            if (!AppUtils.isNetworkConnected(context)) return "no_internet";
            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("type", "pdf");
            requestParams.put("limit", String.valueOf(PAGE_SIZE));
            requestParams.put("skip", String.valueOf(pageSkip));
            try {
                ApiResponse response = ApiClient.sendGet("bookmark/get", requestParams);
                // The status is checked first, so the auth text is only recognised on a 200 reply;
                // a null response or any other status is a plain failure.
                if (response == null || response.getStatusCode() != 200) return "false";
                if (response.getBody().trim().equals("Auth token do not match")) return "Auth token do not match";
                // Created per task because SimpleDateFormat is not thread-safe; it reads
                // createdDate.$date as UTC with literal T and Z.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                JSONArray data = new JSONObject(response.getBody()).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    BookmarkEntity entity = new BookmarkEntity();
                    // _id, courseId, pdfPage, createdDate.$date and pdfId are required: any
                    // missing one throws JSONException and fails the whole page, while title,
                    // notes and thumbnail default to empty text.
                    entity.setId(item.getString("_id"));
                    entity.setCourseId(item.getString("courseId"));
                    entity.setItemTitle(item.optString("title"));
                    entity.setNotes(item.optString("notes"));
                    entity.setPageNumber(item.getInt("pdfPage"));
                    entity.setThumbnailUrl(item.optString("thumbnail"));
                    entity.setCreatedDate(AppUtils.formatRelativeTime(item.getJSONObject("createdDate").getString("$date"), dateFormat));
                    page.add(entity);
                    // pdfId is kept beside the entity, keyed by bookmark id, because
                    // OpenBookmarkTask needs it to build the course request.
                    pagePdfIds.put(entity.getId(), item.getString("pdfId"));
                }
                return "true";
            } catch (IllegalStateException | IOException | JSONException e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A detached fragment has no views or activity to update, so the result is dropped.
            if (!isAdded()) return;
            progressBar.setVisibility(View.GONE);
            footerProgressBar.setVisibility(View.GONE);
            // Reset on every outcome, failures included, not only after a successful page.
            BookmarkAdapter2.paginationRequested = false;
            if (result.equals("Auth token do not match")) {
                AppUtils.redirectToLogin(context);
                // The login redirect also closes the host activity.
                getActivity().finish();
            } else if (result.equals("true")) {
                // A reload clears both collections only now, so a failed reload keeps the old rows
                // visible.
                if (!loadingMore) {
                    bookmarks.clear();
                    pdfIds.clear();
                }
                // For a first page skip becomes 0; for an append it becomes the offset just used,
                // e.g. 12.
                skip = pageSkip;
                bookmarks.addAll(page);
                pdfIds.putAll(pagePdfIds);
                adapter.notifyDataSetChanged();
                // Only an empty total shows no-data; an empty appended page leaves the held rows
                // as they are.
                if (bookmarks.size() == 0) {
                    noDataText.setText(appLevel.getLocalizedString(R.string.no_data_found, "no_data_found"));
                    noDataText.setVisibility(View.VISIBLE);
                }
            } else if (result.equals("no_internet")) {
                Toast.makeText(context, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * POST bookmark/delete {id}; only the status is read.
     */
    private class DeleteBookmarkTask extends AsyncTask<Void, Void, Boolean> {

        private final BookmarkEntity bookmark;

        DeleteBookmarkTask(BookmarkEntity bookmark) {
            this.bookmark = bookmark;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("id", bookmark.getId());
            try {
                ApiResponse response = ApiClient.postRequest("bookmark/delete", requestParams);
                // Success means a non-null 200 response; the body is never read.
                return response != null && response.getStatusCode() == 200;
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean deleted) {
            super.onPostExecute(deleted);
            if (!isAdded()) return;
            if (deleted) {
                // Both the row and its pdfId entry go, keeping the map in step with the list.
                bookmarks.remove(bookmark);
                pdfIds.remove(bookmark.getId());
                // One row fewer is held, so the adapter's next-page check (skip + 12) moves down too.
                skip--;
                adapter.notifyDataSetChanged();
                Toast.makeText(context, appLevel.getLocalizedString(R.string.bookmark_removed_msg, "bookmark_removed_msg"), Toast.LENGTH_SHORT).show();
                if (bookmarks.size() == 0) {
                    noDataText.setText(appLevel.getLocalizedString(R.string.no_data_found, "no_data_found"));
                    noDataText.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens a bookmark's PDF at its page. The PDF's details come from the course, as when it is
     * opened from the course: GET v1/courses/{courseId}/pdfs/{pdfId}/get {apiVersion=2}. A PDF
     * already on the device opens in the PDF player; one that isn't opens through its course,
     * which fetches it.
     */
    private class OpenBookmarkTask extends AsyncTask<Void, Void, String> {

        private final BookmarkEntity bookmark;
        private final String pdfId;
        private String pdfPath = "";
        private String pdfPassword = "";
        private boolean allowDownload = false;
        private boolean allowWatermark = false;
        private String start;
        private String end;

        OpenBookmarkTask(BookmarkEntity bookmark) {
            this.bookmark = bookmark;
            // Looked up when the task is built on the main thread, before the background work,
            // from the map filled by the fetch.
            this.pdfId = pdfIds.get(bookmark.getId());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The main spinner covers the open request; onPostExecute hides it on every outcome
            // while added.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            if (!AppUtils.isNetworkConnected(context)) return "no_internet";
            String courseId = bookmark.getCourseId();
            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("apiVersion", "2");
            try {
                ApiResponse response = ApiClient.sendGetAfterLogin("v1/courses/" + courseId + "/pdfs/" + pdfId + "/get", requestParams, true);
                if (response == null) return "false";
                // Here the auth text is checked before the status, on the trimmed body, unlike the
                // fetch.
                if (response.getBody().trim().equals("Auth token do not match")) return "Auth token do not match";
                if (response.getStatusCode() != 200) return "false";
                JSONObject pdf = new JSONObject(response.getBody());
                // A time-based item opens only while the server says it is available.
                if (pdf.optString("availability").equalsIgnoreCase("timebased") && !pdf.optBoolean("isAvailable", true)) {
                    // An absent isAvailable counts as available; when blocked, startTime and
                    // endTime are required, so a missing one makes the open fail, and start and
                    // end are read only by the not_available branch.
                    start = AppUtils.formatTimestamp(pdf.getLong("startTime"), "dd/MM/yyyy hh:mm aaa");
                    end = AppUtils.formatTimestamp(pdf.getLong("endTime"), "dd/MM/yyyy hh:mm aaa");
                    return "not_available";
                }
                // Both flags default to false when absent and are passed to the player unchanged.
                allowDownload = pdf.optBoolean("allowDownload", false);
                allowWatermark = pdf.optBoolean("allowWatermark", false);
                AppSettingsStore settings = AppSettingsStore.getInstance(context);
                // Files for this user live under the download base path in a folder named by user
                // id; the decrypt manager is given that folder plus the course id.
                String userFolder = settings.getDownloadBasePath("") + File.separator + appLevel.getUserId();
                // The password arrives encrypted under "p".
                if (pdf.has("p")) {
                    // Without a p field pdfPassword stays empty and the player gets an empty PASS.
                    CourseDecryptManager decryptManager = CourseDecryptManager.getFileInstance(courseId, userFolder + File.separator + courseId);
                    pdfPassword = decryptManager.decryptString(pdf.getString("p"));
                }
                // The course keeps a fetched PDF as <itemId>.pdf, or <itemId>_open_book.pdf.
                File file = new File(userFolder, pdfId + ".pdf");
                // Checked in that order: the plain name wins when both exist.
                if (!file.exists()) {
                    file = new File(userFolder, pdfId + "_open_book.pdf");
                }
                // A missing file returns "course", which opens the course screen with OPEN_ITEM
                // set to this PDF instead of the player.
                if (!file.exists()) return "course";
                pdfPath = file.getAbsolutePath();
                return "true";
            } catch (IllegalStateException | IOException | JSONException e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (!isAdded()) return;
            progressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                Intent intent = new Intent(context, CoursePdfPlayerActivity.class);
                intent.putExtra("TITLE", bookmark.getItemTitle());
                intent.putExtra("ITEM_ID", pdfId);
                intent.putExtra("COURSE_ID", bookmark.getCourseId());
                // COURSE_TYPE and INDEX go empty and IS_DOWNLOADED false; GO_TO_PAGE carries the
                // bookmarked page number stored by the fetch.
                intent.putExtra("COURSE_TYPE", "");
                intent.putExtra("INDEX", "");
                intent.putExtra("IS_DOWNLOADED", false);
                intent.putExtra("IS_SAMPLE", false);
                intent.putExtra("PATH", pdfPath);
                intent.putExtra("PASS", pdfPassword);
                intent.putExtra("ALLOW_DOWNLOAD", allowDownload);
                intent.putExtra("ALLOW_WATER_MARK", allowWatermark);
                intent.putExtra("BOOKMARK_SUPPORT", true);
                intent.putExtra("FROM_BOOKMARKS", true);
                intent.putExtra("GO_TO_PAGE", bookmark.getPageNumber());
                startActivity(intent);
            } else if (result.equals("course")) {
                Intent intent = new Intent(context, CourseTocActivity2.class);
                intent.putExtra("COURSE_ID", bookmark.getCourseId());
                intent.putExtra("OPEN_ITEM", pdfId);
                intent.putExtra("IS_DOWNLOADED", false);
                intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                startActivity(intent);
            } else if (result.equals("not_available")) {
                // start and end fill the alert text, both formatted as dd/MM/yyyy hh:mm with
                // AM/PM.
                String message = appLevel.getFormattedLocalizedString(R.string.item_availability_alert, "item_availability_alert", start, end);
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(appLevel.getLocalizedString(R.string.ok, "ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else if (result.equals("Auth token do not match")) {
                AppUtils.redirectToLogin(context);
                getActivity().finish();
            } else if (result.equals("no_internet")) {
                Toast.makeText(context, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
