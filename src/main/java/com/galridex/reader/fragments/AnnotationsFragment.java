/*
 * Loads the bookmarks of one book from the server in a background task and lists them, then hands
 * a tapped bookmark back to the host activity as a result. onActivityCreated reads the book id
 * from the arguments and starts BookmarksTask only when the list is still empty. The task parses
 * the JSON into the list it shares with the adapter and stores a status string. onPostExecute
 * switches on that status to refresh the adapter, show the empty message, show a toast, or send
 * the user to login. Adapter callbacks report removed bookmarks to the host activity and re-check
 * the empty view.
 */
package com.galridex.reader.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.ApiClient;
import app.network.ApiResponse;
import app.reader.adapters.BookmarkAdapter;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.AnnotationsActivity2;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.utility.AppUtils;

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
 * This fragment displays the list of bookmarks for the AnnotationsActivity2.
 */

public class AnnotationsFragment extends Fragment implements BookmarkAdapter.BookmarkListener {
    /**
     * The adapter receives this same list in onCreateView, and parseBookmarks clears and refills
     * it in place. The list lives as long as the fragment rather than its view, so
     * onActivityCreated can skip the request when the list already holds items.
     */
    private ArrayList<BookmarkEntity> bookmarks = new ArrayList<>();
    private BookmarkAdapter adapter;
    /**
     * Only one load is tracked at a time; loadBookmarks and onDestroyView cancel it.
     */
    private BookmarksTask loadTask;
    /**
     * Read from the BOOK_ID_EXIST argument and appended to the bookmarks request path.
     */
    private String bookId;
    private TextView noDataMessage;
    private ProgressBar progressBar;
    private Context context;

    /**
     * The older task is cancelled first so that only the newest task reaches onPostExecute.
     */
    private void loadBookmarks() {
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new BookmarksTask();
        loadTask.execute();
    }

    // Parses bookmarks response
    private void parseBookmarks(String response) throws JSONException {
        // Runs from doInBackground. A missing "data" array throws JSONException, which the task
        // logs before it decides the status from the list size.
        JSONObject jsonObject = new JSONObject(response);
        JSONArray jsonArray = jsonObject.getJSONArray("data");
        // The list is emptied before the loop, so an exception partway through leaves only the
        // entries parsed before it.
        if (bookmarks != null)
            bookmarks.clear();
        else bookmarks = new ArrayList<>();
        // Reads timestamps in UTC with milliseconds and a literal Z; each createdDate.$date string
        // is passed with this formatter to AppUtils.formatRelativeTime.
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObj = jsonArray.getJSONObject(i);
            BookmarkEntity bookmarkEntity = new BookmarkEntity();
            // _id, documentId, selected-text and createdDate.$date are required, and a missing one
            // throws and ends the loop. When segments is present, its JSON text is kept in
            // itemTitle so that onBookmarkSelected can return it.
            bookmarkEntity.setId(jsonObj.getString("_id"));
            bookmarkEntity.setCourseId(jsonObj.getString("documentId"));
            // segments is optional
            if (jsonObj.has("segments"))
                bookmarkEntity.setItemTitle(jsonObj.getJSONArray("segments").toString());
            bookmarkEntity.setNotes(jsonObj.getString("selected-text"));
            bookmarkEntity.setCreatedDate(AppUtils.formatRelativeTime(jsonObj.getJSONObject("createdDate").getString("$date"), df));
            bookmarks.add(bookmarkEntity);
        }
    }

    /**
     * The host must be an AnnotationsActivity2. Only the id is forwarded; this fragment's list is
     * not changed here.
     */
    @Override
    public void onBookmarkRemoved(String bookmarkId) {
        ((AnnotationsActivity2) getActivity()).appendDeletedBookmark(bookmarkId);
    }

    // Shows the empty view when there are no bookmarks
    public void updateEmptyView() {
        // Called after each load and again whenever the adapter reports a list change.
        noDataMessage.setVisibility(bookmarks != null && bookmarks.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBookmarkSelected(BookmarkEntity entity) {
        // Returns segments and course id back to activity
        Intent intent = new Intent();
        // Result code 1 always carries GO_TO_PAGE, and carries SEGMENTS only when a non-empty
        // segments text was parsed. Finishing the activity delivers the result to its caller.
        intent.putExtra("GO_TO_PAGE", entity.getCourseId());
        if (entity.getItemTitle() != null && !entity.getItemTitle().isEmpty())
            intent.putExtra("SEGMENTS", entity.getItemTitle());
        getActivity().setResult(1, intent);
        getActivity().finish();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The arguments are read before loadBookmarks so that the request path contains the book
        // id.
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null)
            bookId = bundle.getString("BOOK_ID_EXIST");
        // Hit API only if no bookmarks exist
        if (bookmarks.size() == 0)
            loadBookmarks();
        else
            progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the layout manager, the adapter, the network check and the toasts.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View annotationView = inflater.inflate(R.layout.annotations_fragment, container, false);
        noDataMessage = (TextView) annotationView.findViewById(R.id.no_data_message);
        RecyclerView recyclerView = (RecyclerView) annotationView.findViewById(R.id.annotations_recycler_view);
        progressBar = (ProgressBar) annotationView.findViewById(R.id.annotation_progress_bar);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter gets the fragment's own list and this fragment as its listener.
        adapter = new BookmarkAdapter(context, bookmarks, this);
        recyclerView.setAdapter(adapter);
        return annotationView;
    }

    @Override
    public void onDestroyView() {
        // A cancelled AsyncTask skips onPostExecute, so a pending load does not touch views after
        // they are destroyed.
        if (loadTask != null)
            loadTask.cancel(true);
        super.onDestroyView();
    }

    @Override
    public void onBookmarkListChanged() {
        updateEmptyView();
    }

    private class BookmarksTask extends AsyncTask<Void, Void, String> {
        /**
         * onPostExecute switches on this field. Its values are no_internet, Auth token do not
         * match, true, no_data and false.
         */
        String errorState = "";

        @Override
        protected String doInBackground(Void... params) {
            if (!AppUtils.isNetworkConnected(context)) {
                errorState = "no_internet";
                return errorState;
            }
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> paramsMap = new HashMap<>();

            // Requests a single page with limit 100 and skip 0; no later pages are requested.
            paramsMap.put("limit", "100");
            paramsMap.put("skip", "0");

            try {
                // If either exception is thrown, the placeholder response with an empty body stays
                // in place and errorState becomes false, unless the checks below overwrite it.
                response = ApiClient.sendGet("activities/bookmarks/" + bookId, paramsMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                errorState = "false";
            } catch (IOException e1) {
                e1.printStackTrace();
                errorState = "false";
            }
            // An expired session is recognised by this exact body text and returns before the
            // status code is checked.
            if (response.getBody().equals("Auth token do not match")) {
                errorState = "Auth token do not match";
                return errorState;
            }
            if (response.getStatusCode() == 200) {
                try {
                    parseBookmarks(response.getBody());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A 200 response that yields no entries ends as no_data, which shows the empty
                // message instead of an error toast.
                errorState = bookmarks.size() > 0 ? "true" : "no_data";
            } else
                errorState = "false";

            return errorState;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            switch (errorState) {
                case "Auth token do not match":
                    // Cancels the task, opens login through AppUtils, and closes the host
                    // activity.
                    cancel(true);
                    AppUtils.redirectToLogin(context);
                    getActivity().finish();
                    break;
                // The true case has no break, so after the adapter update it falls into no_data
                // and also refreshes the empty view.
                case "true":
                    adapter.updateBookmarks(bookmarks);
                case "no_data":
                    updateEmptyView();
                    break;
                case "no_internet":
                    Toast.makeText(context, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    break;
                // Reached for false, which covers request failures and statuses other than 200.
                default:
                    Toast.makeText(context, getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request starts; onPostExecute hides it for every outcome.
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
