/*
 * Shows, in a grid, the assessments of the package whose id
 * StorePackageDetailActivity.currentPackageId holds when this fragment is constructed. The static
 * assessments list is shared with the adapter. onActivityCreated fetches only when that list is
 * empty, and onDestroyView clears it, so every new view triggers a fresh request. AssessmentsTask
 * parses the response into its own list on the background thread, and onPostExecute appends those
 * entries to the shared list on the main thread. Request and parse errors are only logged.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.ApiClient;
import app.network.ApiResponse;
import app.reader.adapters.AssessmentAdapter;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment displays the bookstore packages assessments for the StorePackageDetailActivity.
 */

public class BookstoreBooksFragment extends Fragment {
    /**
     * Static, so every instance shares this list. The adapter receives this same list.
     */
    public static ArrayList<AssessmentEntity> assessments = new ArrayList<>();
    private AssessmentsTask loadTask;
    public RecyclerView recyclerView;
    private AssessmentAdapter adapter;
    public ProgressBar progressBar;
    public Activity activity;
    /**
     * Captured at construction; later changes to currentPackageId do not affect this instance.
     */
    String packageId = StorePackageDetailActivity.currentPackageId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here with the activity stored in onAttach, after onCreateView has set up
        // recyclerView.
        adapter = new AssessmentAdapter(activity, assessments);
        recyclerView.setAdapter(adapter);
        if (assessments.size() == 0) {
            loadTask = new AssessmentsTask();
            loadTask.execute(packageId);
        } else progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bookstore_books_fragment, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.bs_books_gridview);
        progressBar = (ProgressBar) v.findViewById(R.id.bookstore_progress_bar);
        // The number of grid columns comes from an integer resource.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.assessment_catagory_columns)));
        return v;
    }

    @Override
    public void onDestroyView() {
        recyclerView = null;
        // Clearing the shared list makes the next onActivityCreated fetch again. Cancelling the
        // task keeps its onPostExecute from appending to the cleared list.
        assessments.clear();
        if (loadTask != null)
            loadTask.cancel(true);
        super.onDestroyView();
    }

    private class AssessmentsTask extends AsyncTask<String, Void, String> {
        /**
         * Filled on the background thread and merged in onPostExecute, so the shared list is
         * changed only on the main thread.
         */
        private final ArrayList<AssessmentEntity> fetched = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> paramsMap = new HashMap<>();

            try {
                // params[0] is the packageId passed to execute; the query map stays empty.
                response = ApiClient.sendGet("packages/" + params[0] + "/assessments", paramsMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // After an exception, the placeholder response from the first line is what gets
            // checked here.
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getBody());
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        AssessmentEntity assessment = new AssessmentEntity();
                        JSONObject assessmentObject = jsonArray.getJSONObject(i);
                        // Each entry's fields sit under "galridex:resource". Publisher and question
                        // count fall back to "".
                        assessmentObject = assessmentObject.getJSONObject("galridex:resource");
                        // Only galridex:title is required; if it is missing, the loop stops and
                        // the entries already added to fetched are still shown. Id, author and
                        // thumbnail are set to "", and discount and MRP to "0".
                        assessment.setAssessmentId("");
                        assessment.setAuthor("");
                        assessment.setPublisher(assessmentObject.optString("galridex:publisher", ""));
                        assessment.setTitle(assessmentObject.getString("galridex:title"));
                        assessment.setThumbnailUrl("");
                        assessment.setTotalQuestionCount(assessmentObject.optString("galridex:totalQuestions", ""));
                        assessment.setDiscount("0");
                        assessment.setMrp("0");
                        fetched.add(assessment);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The result is not used; onPostExecute reads fetched instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // Adds nothing when the request or parsing failed; the adapter is updated only when
            // the list is non-empty.
            assessments.addAll(fetched);
            if (assessments != null && assessments.size() > 0) {
                adapter.updateAssessments(assessments);
            }
        }
    }
}
