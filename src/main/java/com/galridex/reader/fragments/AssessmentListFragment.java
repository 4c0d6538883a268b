/*
 * Shows one of three assessment lists (subject categories, upcoming assessments or recent results)
 * in a grid, with the tab chosen by the "TAB_TITLE" argument. onActivityCreated picks the adapter
 * for that tab and, while its backing list is empty, starts an AsyncTask. The task fetches JSON
 * from the API, rebuilds the shared list on the background thread and, in onPostExecute, hands it
 * to the adapter or shows an empty or offline message. An "Auth token do not match" reply sends
 * the user to login and finishes the activity. Running tasks are cancelled in onDestroyView, and
 * clicks open the chapters screen or load an assessment.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.AssessmentCategoryAdapter;
import app.reader.adapters.AssessmentRecentAdapter;
import app.reader.adapters.UpcomingAssessmentAdapter;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.AssessmentChaptersActivity;
import com.galridex.reader.entities.AssessmentCategoryEntity;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.entities.AssessmentRecentEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.AssessmentLoadTask;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for both the category adapter and the upcoming adapter, which call
 * back into onCategoryClick and onAssessmentClick.
 */
public class AssessmentListFragment extends Fragment implements
        AssessmentCategoryAdapter.OnCategoryClickListener, UpcomingAssessmentAdapter.AssessmentClickListener {


    /**
     * Matched exactly against "All Assessments", "Upcoming" and "Recent" in onActivityCreated and
     * onResume. Any other value selects no adapter and starts no task.
     */
    public String tabTitle = "";
    /**
     * Set in onAttach and used by the tasks for network checks, toasts and redirects.
     */
    private Activity activity;
    private TextView emptyMessage;
    private ImageView emptyIcon;
    private ProgressBar progressBar;
    private UpcomingAssessmentAdapter upcomingAdapter;
    private AssessmentCategoryAdapter categoryAdapter;
    /**
     * Filled by the background tasks and passed to the adapters. These lists live as long as the
     * fragment instance, so a recreated view reuses data already fetched.
     */
    private ArrayList<AssessmentEntity> upcomingAssessments = new ArrayList<>();
    private ArrayList<AssessmentCategoryEntity> categories = new ArrayList<>();
    private ArrayList<AssessmentRecentEntity> recentAssessments = new ArrayList<>();
    private AssessmentRecentAdapter recentAdapter;
    /**
     * At most one task of each kind is kept; a new one cancels and replaces the previous.
     */
    private AllAssessmentsTask allAssessmentsTask;
    private UpcomingAssessmentsTask upcomingTask;
    private RecentAssessmentsTask recentTask;
    private ApplicationLevel applicationLevel;
    RecyclerView recyclerView;

    @Override
    public void onAssessmentClick(AssessmentEntity entity) {
        AssessmentLoadTask task = new AssessmentLoadTask(getActivity(), entity.getTitle(),
                entity.getAssessmentId(), false, "");
        // Runs on the thread pool executor, so it is not queued behind other AsyncTasks, which by
        // default run one at a time on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle arguments = getArguments();
        if (arguments != null) {
            tabTitle = arguments.getString("TAB_TITLE");
        }

        applicationLevel = ApplicationLevel.getInstance();

        switch (tabTitle) {
            case "All Assessments":
                // A new adapter is built each time the view is created. If the list already holds
                // data from an earlier fetch, no request is made and the adapter shows that data
                // directly.
                categoryAdapter = new AssessmentCategoryAdapter(getActivity(), categories,this);
                recyclerView.setAdapter(categoryAdapter);

                if (categories.size() == 0) {
                    if (allAssessmentsTask != null) {
                        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only
                        // the newest task updates the views.
                        allAssessmentsTask.cancel(true);
                    }
                    allAssessmentsTask = new AllAssessmentsTask();
                    allAssessmentsTask.execute();
                }
                break;
            case "Upcoming":
                upcomingAdapter = new UpcomingAssessmentAdapter(activity, upcomingAssessments, this);
                recyclerView.setAdapter(upcomingAdapter);

                if (categories.size() == 0) {
                    if (upcomingTask != null) {
                        upcomingTask.cancel(true);
                    }
                    upcomingTask = new UpcomingAssessmentsTask();
                    upcomingTask.execute();
                }
                break;
            case "Recent":
                recentAdapter = new AssessmentRecentAdapter(activity, recentAssessments);
                recyclerView.setAdapter(recentAdapter);
                if (recentAssessments.size() == 0) {
                    if (recentTask != null) {
                        recentTask.cancel(true);
                    }
                    recentTask = new RecentAssessmentsTask();
                    recentTask.execute();
                }
                break;
        }
        // Runs whichever tab is shown, after the adapter is set.
        AppUtils.promptEmailVerification(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.library_assessment_category_fragment, viewGroup, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.org_assessments_category_gridview);

        progressBar = (ProgressBar) rootView.findViewById(R.id.assessment_progress_bar);
        emptyMessage = (TextView) rootView.findViewById(R.id.library_no_assessment_message);
        emptyIcon = (ImageView) rootView.findViewById(R.id.empty_list_icon);
        // The column count comes from an integer resource, so it can be varied per screen
        // configuration.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.assessment_catagory_columns)));

        // The empty-state views start hidden; onResume and the tasks decide when to show them.
        emptyIcon.setVisibility(View.GONE);
        emptyMessage.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops onPostExecute from running against views of a destroyed layout.
        if (allAssessmentsTask != null) {
            allAssessmentsTask.cancel(true);
        }

        if (upcomingTask != null) {
            upcomingTask.cancel(true);
        }

        if (recentTask != null) {
            recentTask.cancel(true);
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Toggles the empty-state views from the current size of the tab's list. On a first visit
        // the list is still empty, so they show while the first fetch runs.
        switch (tabTitle) {
            case "All Assessments":
                if (categories.size() <= 0) {
                    emptyIcon.setVisibility(View.VISIBLE);
                    emptyMessage.setVisibility(View.VISIBLE);
                } else {
                    emptyIcon.setVisibility(View.GONE);
                    emptyMessage.setVisibility(View.GONE);
                }
                break;
            case "Upcoming":
                if (upcomingAssessments.size() <= 0) {
                    emptyIcon.setVisibility(View.VISIBLE);
                    emptyMessage.setVisibility(View.VISIBLE);
                } else {
                    emptyIcon.setVisibility(View.GONE);
                    emptyMessage.setVisibility(View.GONE);
                }
                break;
            case "Recent":
                if (recentAssessments.size() <= 0) {
                    emptyIcon.setVisibility(View.VISIBLE);
                    emptyMessage.setVisibility(View.VISIBLE);
                } else {
                    emptyIcon.setVisibility(View.GONE);
                    emptyMessage.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onCategoryClick(AssessmentCategoryEntity entity) {
        // Passes only the subject name, under the key SUBJECT_NAME.
        Intent intent = new Intent(activity, AssessmentChaptersActivity.class);
        intent.putExtra("SUBJECT_NAME", entity.getSubjectName());
        startActivity(intent);

    }

    /**
     * Fetches the latest results from assessments/users/recent and rebuilds recentAssessments.
     * doInBackground returns a status string for onPostExecute to branch on: "no_internet", the
     * auth-mismatch body, "true" or "false".
     */
    private class RecentAssessmentsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void[] voids) {
            if (!AppUtils.isNetworkConnected(activity)) {
                return "no_internet";
            }

            String responseStr = "";
            // A default response, so the status check below has an object even when the request
            // throws; a caught exception is only logged.
            ApiResponse response = new ApiResponse(responseStr, AppUtils.sessionCounter);
            Map<String, String> paramsMap = new HashMap<>();

            // skip 0 and limit 10 ask for the first ten records.
            paramsMap.put("skip", "0");
            paramsMap.put("limit", "10");
            try {
                response = ApiClient.sendGetAfterLogin("assessments/users/recent", paramsMap, true);
            } catch (IllegalStateException e) {

                e.printStackTrace();
            } catch (IOException ioe) {

                ioe.printStackTrace();
            }
            if (response.getStatusCode() == 200) {

                responseStr = response.getBody();

                // The server signals an expired session with this plain-text body under a 200
                // status. It is therefore checked before JSON parsing and passed through as the
                // result.
                if (responseStr.trim().equals("Auth token do not match")) {
                    return responseStr;
                }
                try {
                    JSONObject jsonObj = new JSONObject(responseStr);
                    JSONArray dataArray = jsonObj.getJSONArray("data");

                    // Cleared only after the body parsed, so a failed request keeps the old list.
                    // A missing key in any entry throws and returns "false", leaving the entries
                    // added before it.
                    recentAssessments.clear();

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject jsonObject = dataArray.getJSONObject(i);
                        AssessmentRecentEntity entity = new AssessmentRecentEntity();
                        entity.setId(jsonObject.getString("_id"));
                        entity.setAssessmentId(jsonObject.getString("assessmentId"));
                        entity.setAssessmentTitle(jsonObject.getString("assessmentTitle"));
                        entity.setTotalQuestions(jsonObject.getInt("totalQuestions"));
                        entity.setAssessmentTotalMarks(jsonObject.getInt("assessmentTotalMarks"));
                        entity.setMarksObtained(jsonObject.getDouble("marksObtained"));
                        entity.setAssessmentType(jsonObject.getString("assessmentType"));
                        recentAssessments.add(entity);
                    }
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // Cancels the task, sends the user to login and closes the hosting activity.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                AppUtils.redirectToLogin(activity);
                activity.finish();
            } else if (result.equals("no_internet")) {
                emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                emptyIcon.setVisibility(View.VISIBLE);
                emptyMessage.setVisibility(View.VISIBLE);
                emptyMessage.setText(applicationLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"));
            } else if (!result.equals("true") || recentAssessments == null) {
                Toast.makeText(activity, activity.getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_LONG).show();
            } else if (recentAssessments.size() > 0) {
                recentAdapter.updateAssessments(recentAssessments);
            } else {
                // An empty but successful response shows the recent icon and the no-data message.
                emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_recent_large));
                emptyMessage.setText(getString(R.string.no_data_message));
                emptyMessage.setVisibility(View.VISIBLE);
                emptyIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same flow as the recent task, against users/assessments/upcoming with up to 100 records.
     * Each entry's details sit in a nested galridex:resource object, while its id is on the outer
     * object.
     */
    private class UpcomingAssessmentsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void[] voids) {
            if (!AppUtils.isNetworkConnected(activity)) {
                return "no_internet";
            }
            String responseStr = "";
            ApiResponse response = new ApiResponse(responseStr, AppUtils.sessionCounter);
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("limit", "100");
            paramsMap.put("skip", "0");
            try {
                response = ApiClient.sendGetAfterLogin("users/assessments/upcoming", paramsMap, true);
            } catch (IllegalStateException e) {

                e.printStackTrace();
            } catch (IOException ioe) {

                ioe.printStackTrace();
            }
            if (response.getStatusCode() == 200) {

                responseStr = response.getBody();

                if (responseStr.trim().equals("Auth token do not match")) {
                    return responseStr;
                }
                try {
                    JSONObject jsonObj = new JSONObject(responseStr);
                    JSONArray dataArray = jsonObj.getJSONArray("data");

                    upcomingAssessments.clear();
                    // Formats the month abbreviation, day, comma, year, then 24-hour time, using
                    // the device's default locale and time zone.
                    SimpleDateFormat df = new SimpleDateFormat("MMM dd,yyyy HH:mm");

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject jsonObject = dataArray.getJSONObject(i);
                        JSONObject resourceObj = jsonObject.getJSONObject("galridex:resource");
                        AssessmentEntity entity = new AssessmentEntity();
                        entity.setAssessmentId(jsonObject.getString("_id"));
                        entity.setTitle(resourceObj.getString("galridex:title"));
                        entity.setSubject(resourceObj.getString("galridex:subject-category"));
                        // Stored as text with " minutes" appended, so a value of 45 becomes "45
                        // minutes".
                        entity.setTotalTime(resourceObj.getString("galridex:totaltime") + " minutes");
                        long startTimeLong = resourceObj.getLong("galridex:startTime");
                        // galridex:startTime is in epoch milliseconds. A start time at or before now
                        // shows "Take Test" instead of a date.
                        String startTime = startTimeLong > System.currentTimeMillis() ?
                                df.format(new Date(startTimeLong)) : "Take Test";
                        entity.setStartTime(startTime);
                        upcomingAssessments.add(entity);
                    }
                    return "true";

                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // Same outcome handling as the recent task, with the upcoming-specific empty message.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                AppUtils.redirectToLogin(activity);
                activity.finish();
            } else if (result.equals("no_internet")) {
                emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                emptyMessage.setVisibility(View.VISIBLE);
                emptyIcon.setVisibility(View.VISIBLE);
                emptyMessage.setText(applicationLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"));
            } else if (!result.equals("true") || upcomingAssessments == null) {
                Toast.makeText(activity, activity.getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_LONG).show();
            } else if (upcomingAssessments.size() > 0) {
                upcomingAdapter.setAssessments(upcomingAssessments);
            } else {
                emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                emptyMessage.setText(getString(R.string.no_upcoming_assessments));
                emptyMessage.setVisibility(View.VISIBLE);
                emptyIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches per-subject summaries from v1/users/assessments/subjects. Unlike the other two
     * endpoints, the body is a top-level JSON array, and each element's _id object carries the
     * subject name.
     */
    private class AllAssessmentsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void[] voids) {
            if (!AppUtils.isNetworkConnected(activity)) {
                return "no_internet";
            }
            String responseStr = "";
            ApiResponse response = new ApiResponse(responseStr, AppUtils.sessionCounter);
            Map<String, String> paramsMap = new HashMap<>();

            try {
                response = ApiClient.sendGetAfterLogin("v1/users/assessments/subjects", paramsMap, true);
            } catch (IllegalStateException e) {

                e.printStackTrace();
            } catch (IOException ioe) {

                ioe.printStackTrace();
            }

            if (response.getStatusCode() == 200) {

                responseStr = response.getBody();

                if (responseStr.trim().equals("Auth token do not match")) {
                    return responseStr;
                }
                try {
                    JSONArray jsonArray = new JSONArray(responseStr);
                    categories.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        AssessmentCategoryEntity entity = new AssessmentCategoryEntity();
                        JSONObject oj = jsonObject.getJSONObject("_id");
                        String subject = oj.getString("subject");
                        entity.setSubjectName(subject);
                        // Counts are kept as strings; getString turns a numeric JSON value into
                        // its text.
                        entity.setAssessmentCount(jsonObject.getString("assessment-count"));
                        entity.setGoalsCount(jsonObject.getString("total-goals"));

                        int goalsCompleted = jsonObject.getInt("goals-completed");
                        int totalGoals = jsonObject.getInt("total-goals");
                        // Integer percentage of goals completed, rounded down: 3 of 8 gives 300 /
                        // 8 = 37. Zero total goals gives 0 instead of dividing by zero.
                        int completed = totalGoals != 0 ? goalsCompleted * 100 / totalGoals : 0;
                        entity.setCompletedCount(completed + "");

                        // Nested arrays count each of their chapters
                        int totalChapters = 0;
                        JSONArray chapters = jsonObject.getJSONArray("chapter-names");
                        if (chapters.length() > 0) {
                            for (int j = 0; j < chapters.length(); j++) {
                                // For ["A", ["B", "C"], "D"] the count is 1 + 2 + 1 = 4; an empty
                                // array gives 0.
                                if (chapters.get(j) instanceof JSONArray) {
                                    totalChapters += chapters.getJSONArray(j).length();
                                } else {
                                    totalChapters = totalChapters + 1;
                                }
                            }
                        }
                        entity.setChapterCount(totalChapters + "");
                        categories.add(entity);
                    }
                    return "true";

                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);

            if (result.equals("Auth token do not match")) {
                cancel(true);
                AppUtils.redirectToLogin(activity);
                activity.finish();
            } else if (result.equals("no_internet")) {
                emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                emptyIcon.setVisibility(View.VISIBLE);
                emptyMessage.setVisibility(View.VISIBLE);
                emptyMessage.setText(applicationLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"));
            } else if (!result.equals("true") || categories == null) {
                Toast.makeText(activity, activity.getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_LONG).show();
            } else if (categories.size() > 0) {
                categoryAdapter.setCategories(categories);
            } else {
                emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                // Publisher stores show a plain no-assessment message. Otherwise the message is
                // HTML, and LinkMovementMethod makes its links tappable.
                if (AppSettingsStore.getInstance(activity).isPublisherStore())
                    emptyMessage.setText(getResources().getString(R.string.no_assessment_message));
                else {
                    emptyMessage.setText(Html.fromHtml(getResources().getString(R.string.no_book_message)));
                    emptyMessage.setMovementMethod(LinkMovementMethod.getInstance());
                }
                emptyMessage.setVisibility(View.VISIBLE);
                emptyIcon.setVisibility(View.VISIBLE);
            }
        }
    }
}
