/*
 * Loads a book's highlights and notes from the server into the shared annotations list, shows them
 * in a RecyclerView, and lets the user delete one or jump to its location. FetchAnnotationsTask
 * fills the list through parseAnnotations on a background thread and then refreshes the adapter,
 * which reads that same list by position. DeleteAnnotationTask removes one entry after the server
 * confirms it and reports the id to the host activity. Tapping a row hands its section id and
 * segments back to the caller as an activity result. onCreateView must bind the views before
 * onActivityCreated starts a fetch, because both tasks use the progress bar.
 */
package com.galridex.reader.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.AnnotationsActivity2;
import com.galridex.reader.entities.AnnotationEntity;
import com.galridex.reader.utility.AppUtils;

import app.network.ApiClient;
import app.network.ApiResponse;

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
 * Fragment to hold view for displaying highlights and notes on books
 */
public class AnnotationsFragment2 extends Fragment {
    //List which will store all annotations of the book
    private ArrayList<AnnotationEntity> annotations = new ArrayList<>();
    private Context context;
    private ProgressBar progressBar;
    private String bookId;
    private TextView noDataMessage;
    private RecyclerView recyclerView;
    private AnnotationsAdapter adapter;
    /**
     * Kept so that a newer fetch or onDestroyView can cancel the one still running; a cancelled
     * AsyncTask gets onCancelled instead of onPostExecute, so its result never reaches the views.
     */
    private FetchAnnotationsTask fetchTask;
    /**
     * Only the most recent delete is referenced here; each tap on a delete button starts its own
     * task.
     */
    private DeleteAnnotationTask deleteTask;

    /**
     * Starts async task in background to fetch annotations of the book
     */
    private void fetchAnnotations() {
        // Cancelling the earlier task means only the newest fetch delivers its result to the UI.
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
        fetchTask = new FetchAnnotationsTask();
        // execute() uses AsyncTask's serial executor, so fetches queue behind one another rather
        // than run together.
        fetchTask.execute();
    }

    /**
     * Parse incoming response from server into array list
     *
     * @param response response body from server
     */
    private void parseAnnotations(String response) throws JSONException {
        // A missing or non-array data key throws here; the caller catches it, and the list keeps
        // its previous contents.
        JSONObject object = new JSONObject(response);
        JSONArray data = object.getJSONArray("data");

        // An empty data array leaves the previous entries in place rather than clearing them, so
        // the caller only sees no_data when the list was already empty.
        if (data != null && data.length() > 0) {
            if (annotations != null && annotations.size() > 0) {
                annotations.clear();
            } else {
                annotations = new ArrayList<>();
            }
            // The pattern reads timestamps with milliseconds and a quoted literal Z; the quoted Z
            // is plain text, not a zone, so UTC is set explicitly to read the times as UTC.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            for (int i = 0; i < data.length(); i++) {
                AnnotationEntity annotation = new AnnotationEntity();
                JSONObject tempObj = data.getJSONObject(i);
                // Every annotation gets the same fixed colour string, whatever the server sent.
                annotation.setColor("fee087");
                // createdDate is an object whose $date string is turned into relative display text
                // by AppUtils.formatRelativeTime with the UTC format above.
                annotation.setCreatedDate(AppUtils.formatRelativeTime(tempObj.getJSONObject("createdDate").getString("$date"), dateFormat));
                annotation.setId(tempObj.getString("_id"));
                // documentId becomes the section id that openAnnotation later returns as
                // GO_TO_PAGE.
                annotation.setSectionId(tempObj.getString("documentId"));
                // Segments are kept as the raw JSON array text and passed on unparsed.
                annotation.setSegments(tempObj.getJSONArray("segments").toString());
                annotation.setSelectedText(tempObj.getString("selected-text"));
                // The presence of post-text alone marks an entry as a note; without it the entry
                // is a highlight, and only its selected-text is shown.
                if (tempObj.has("post-text")) {
                    annotation.setIsNote(true);
                    annotation.setPostText(tempObj.getString("post-text"));
                } else {
                    annotation.setIsNote(false);
                }
                annotations.add(annotation);
            }
        }
    }

    /**
     * Call server api to delete given annotation
     *
     * @param annotationId id of annotation which is to be deleted
     * @param position     position of annotation in array list
     */
    private void deleteAnnotation(String annotationId, int position) {

        // The position is resolved to its entity in the task constructor, on the UI thread, so the
        // task keeps that object rather than an index.
        deleteTask = new DeleteAnnotationTask(position);
        // The thread-pool executor lets a delete run alongside a fetch instead of queueing behind
        // it on the serial executor.
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, annotationId);
    }


    /**
     * Returns location of clicked annotation to the calling activity and closes it
     *
     * @param annotation clicked annotation
     */
    public void openAnnotation(AnnotationEntity annotation) {
        // GO_TO_PAGE always carries the section id, but SEGMENTS is added only when it is
        // non-empty, so the receiver must treat it as optional.
        Intent intent = new Intent();
        intent.putExtra("GO_TO_PAGE", annotation.getSectionId());
        if (annotation.getSegments() != null && !annotation.getSegments().isEmpty()) {
            intent.putExtra("SEGMENTS", annotation.getSegments());
        }
        // The caller receives result code 1 with this intent, and finishing the activity closes
        // the annotations screen at once.
        getActivity().setResult(1, intent);
        getActivity().finish();
    }

    /**
     * Method to show empty list message on UI
     */
    public void updateEmptyMessage() {
        // A null list also counts as empty and shows the message.
        if (annotations != null && annotations.size() > 0) {
            noDataMessage.setVisibility(View.GONE);
        } else {
            noDataMessage.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // BOOK_ID_EXIST supplies the id used in the fetch path; without arguments, bookId stays
        // null.
        if (getArguments() != null) {
            bookId = getArguments().getString("BOOK_ID_EXIST");
        }
        // The list is non-empty only when this fragment instance is reused with a new view; the
        // new adapter reads the same list, so no request is made and only the spinner is hidden.
        if (annotations.size() == 0) {
            fetchAnnotations();
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context is used for toasts, the network check, the layout manager and the login
        // redirect.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.annotations_fragment, container, false);
        noDataMessage = (TextView) view.findViewById(R.id.no_data_message);
        recyclerView = (RecyclerView) view.findViewById(R.id.annotations_recycler_view);
        progressBar = (ProgressBar) view.findViewById(R.id.annotation_progress_bar);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter holds no copy of its own; it reads the fragment's annotations list on every
        // count and bind.
        adapter = new AnnotationsAdapter();
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Only the fetch is cancelled here; a pending delete is stopped by its own isAdded guard
        // when it finishes.
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * Async Task to delete an annotation
     */
    private class DeleteAnnotationTask extends AsyncTask<String, Void, String> {
        /**
         * annotation is the row chosen when the task was built; annotationId is filled from the
         * execute argument in doInBackground and passed to the activity on success.
         */
        AnnotationEntity annotation;
        String annotationId;

        public DeleteAnnotationTask(int position) {
            this.annotation = annotations.get(position);
        }

        @Override
        protected String doInBackground(String... params) {
            String status;
            // This default response is kept when the request throws, so the status check below
            // still has an object to read.
            ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> data = new HashMap<>();
            annotationId = params[0];
            try {
                // The request sends an empty form body and carries the id in the path, so id abc
                // posts to activities/abc/delete.
                apiResponse = ApiClient.postRequest("activities/" + params[0] + "/delete", data);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only HTTP 200 counts as a successful delete; the outcome is passed to onPostExecute
            // as the text true or false.
            if (apiResponse.getStatusCode() == 200)
                status = "true";
            else
                status = "false";
            return status;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The user may have left or opened an annotation before the reply came; then there is
            // no screen left to update.
            if (!isAdded() || getActivity() == null) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (s.equalsIgnoreCase("true")) {
                // Removes the item whose row was tapped, wherever earlier deletions have moved it.
                annotations.remove(annotation);
                updateEmptyMessage();
                adapter.notifyDataSetChanged();
                ((AnnotationsActivity2) getActivity()).appendDeletedAnnotation(annotationId);
                Toast.makeText(context, "Annotation removed.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This is the same progress bar the fetch uses; onPostExecute hides it once the server
            // replies.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * View holder for displaying annotations on UI and perform operations
     */
    private class AnnotationViewHolder extends RecyclerView.ViewHolder {
        private TextView text;
        private TextView date;
        private Button deleteButton;
        private ImageView icon;

        public AnnotationViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.annotation_icon);
            text = (TextView) view.findViewById(R.id.annotation_text);
            date = (TextView) view.findViewById(R.id.annotation_date);
            deleteButton = (Button) view.findViewById(R.id.annotation_delete_btn);
        }

        /**
         * position is the adapter position at bind time; it is used only to look up the entity
         * when the delete task is created.
         */
        public void bind(final AnnotationEntity annotation, final int position) {
            // Notes show their post-text and highlights show their selected text, each with its
            // own icon.
            if (annotation.isNote()) {
                icon.setImageResource(R.drawable.ic_note_blue);
                text.setText(annotation.getPostText());
            } else {
                icon.setImageResource(R.drawable.ic_highlight_active);
                text.setText(annotation.getSelectedText());
            }
            date.setText(annotation.getCreatedDate());
            // Listeners are set again on every bind, because a recycled holder would otherwise
            // still act on the previous row's annotation.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Delete clicked annotation
                    deleteAnnotation(annotation.getId(), position);
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Go to the location of clicked annotation
                    openAnnotation(annotation);
                }
            });
        }
    }

    /**
     * Adapter for Recycler view to display annotations in UI
     */
    private class AnnotationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // The adapter reads the live list, so notifyDataSetChanged after a parse or a removal
            // is enough to refresh the rows.
            return annotations.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((AnnotationViewHolder) holder).bind(annotations.get(position), position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // There is only one view type, so every holder is an AnnotationViewHolder and the cast
            // in onBindViewHolder holds.
            return new AnnotationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.annotation_item_view, parent, false));
        }

    }

    /**
     * Async Task to fetch annotations from server for display on UI
     */
    private class FetchAnnotationsTask extends AsyncTask<Void, Void, String> {
        /**
         * onPostExecute branches on this field, which on every path ends up equal to the value
         * doInBackground returns.
         */
        String status = "";

        @Override
        protected String doInBackground(Void... arg0) {
            ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
            // When offline, no request is made and the result is no_internet.
            if (AppUtils.isNetworkConnected(context)) {
                Map<String, String> data = new HashMap<>();
                // skip stays 0, so only the first page of up to 200 annotations is ever loaded.
                data.put("limit", "200");
                data.put("skip", "0");
                try {
                    apiResponse = ApiClient.sendGet("activities/books/" + bookId, data);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                     status = "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    status = "false";
                }
                // The server signals a session mismatch with this exact body text; it is checked
                // before the status code, so it takes effect even on a non-200 reply.
                if (apiResponse.getBody().equals("Auth token do not match")) {
                    status = "Auth token do not match";
                    return "Auth token do not match";
                }
                if(apiResponse.getStatusCode() != 200){
                    status="false";
                    return status;
                }
                if (apiResponse.getStatusCode() == 200) {
                    try {
                        // Parsing runs off the UI thread and changes the list the adapter reads. A
                        // parse failure is only logged, and true or no_data then depends on what
                        // the list already held.
                        parseAnnotations(apiResponse.getBody());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (annotations.size() > 0) {
                        status = "true";
                    } else {
                        status = "no_data";
                    }
                }
            } else {
                status = "no_internet";
            }
            return status;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);
            // A session mismatch sends the user to the login screen and closes the host activity.
            if(status.equals("Auth token do not match")){
                cancel(true);
                AppUtils.redirectToLogin(context);
                getActivity().finish();
            }else if (status.equals("true")) {
                adapter.notifyDataSetChanged();
            } else if (status.equals("no_data")) {
                // only the empty message needs updating
            } else if (status.equals("no_internet")) {
                // The offline and failure cases return early and leave the empty message as it
                // was; only the true, no_data and session-mismatch paths reach updateEmptyMessage.
                Toast.makeText(context, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                return;
            } else {
                Toast.makeText(context, getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                return;
            }
            updateEmptyMessage();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
