/*
 * Lists the chapters of one assessment subject and opens a chapter's detail screen. onCreate takes
 * the subject from the intent, backs a ListView adapter with the chapters list, and starts
 * ChaptersTask. The task fetches chapters and their goals on a background thread into its own
 * list. Only on success does the main thread copy them into the shared list and give it to the
 * adapter. A tap passes the chapter's name and goals on in an intent. The task is cancelled when
 * the screen is destroyed.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.network.ApiClient;
import app.network.ApiResponse;
import app.reader.adapters.AssessmentChaptersAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.AssessmentChaptersEntity;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chapters of one subject (extra SUBJECT_NAME), each with its goals. A chapter opens
 * AssessmentDetailActivity with its goals and tests.
 */
public class AssessmentChaptersActivity extends AppCompatActivity {

    private ApplicationLevel appLevel;
    private ProgressBar progressBar;
    private TextView emptyText;
    private AssessmentChaptersAdapter adapter;
    /**
     * Final and shared with the adapter. The task refills it with clear and addAll rather than
     * replacing it, so the adapter keeps pointing at the same list object.
     */
    private final ArrayList<AssessmentChaptersEntity> chapters = new ArrayList<>();
    /**
     * Stays "" when the extra is absent. It is both the toolbar title and the subject query
     * parameter sent to the server.
     */
    private String subjectName = "";
    private ChaptersTask chaptersTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_chapters);
        appLevel = ApplicationLevel.getInstance();

        if (getIntent().hasExtra("SUBJECT_NAME")) {
            subjectName = getIntent().getStringExtra("SUBJECT_NAME");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(subjectName);
        }

        progressBar = (ProgressBar) findViewById(R.id.assessment_chapters_progress_bar);
        emptyText = (TextView) findViewById(R.id.assessment_chapters_empty_text);
        ListView chaptersList = (ListView) findViewById(R.id.assessment_chapters_list);
        adapter = new AssessmentChaptersAdapter(this, chapters);
        chaptersList.setAdapter(adapter);
        chaptersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row is mapped to its chapter through the adapter and opened.
                openChapter(adapter.getItem(position));
            }
        });

        chaptersTask = new ChaptersTask();
        chaptersTask.execute();
    }

    private void openChapter(AssessmentChaptersEntity chapter) {
        Intent intent = new Intent(this, AssessmentDetailActivity.class);
        intent.putExtra("SUBJECT_NAME", subjectName);
        intent.putExtra("CHAPTER_NAME", chapter.getChapterName());
        // The goals are copied into a fresh ArrayList so the extra is a Serializable list, which
        // AssessmentDetailActivity reads back under "GOALS". The goal entities must themselves be
        // serializable for the intent to carry them.
        intent.putExtra("GOALS", new ArrayList<AssessmentGoalsEntity>(chapter.getGoalList()));
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts a request still running, and makes AsyncTask skip onPostExecute,
        // so views of a destroyed screen are never touched.
        if (chaptersTask != null) {
            chaptersTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * GET v1/users/assessments/chapters {subject} → data[]{chapter-name, goals[]{goalName,
     * totalQuestions, correctQuestions, incorrectQuestions, skipped, totalMarks, marksObtained}}.
     * A goal's percentage is its correct share of the questions the user has answered in it;
     * "nan" when there are none yet.
     */
    private class ChaptersTask extends AsyncTask<Void, Void, String> {

        /**
         * Filled on the background thread and read only in onPostExecute, so the displayed list is
         * never changed off the main thread.
         */
        private final ArrayList<AssessmentChaptersEntity> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // The possible results are "no_internet", "false", "true", or the session-expired text
            // itself, which onPostExecute matches exactly.
            if (!AppUtils.isNetworkConnected(AssessmentChaptersActivity.this)) {
                return "no_internet";
            }
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("subject", subjectName);
            try {
                ApiResponse response = ApiClient.sendGetAfterLogin("v1/users/assessments/chapters", paramsMap, true);
                if (response == null || response.getStatusCode() != 200) {
                    return "false";
                }
                // This check is reached only for a 200 reply, because the server's session-expired
                // text arrives as a plain body. It must run before JSON parsing, which would
                // otherwise fail on that text.
                if (response.getBody().trim().equals("Auth token do not match")) {
                    return response.getBody().trim();
                }
                // The "0.##" pattern keeps at most two decimals and drops trailing zeros. For
                // example, 2 correct of 3 answered shows 66.67, and 1 of 2 shows 50.
                DecimalFormat percentFormat = new DecimalFormat("0.##");
                JSONArray data = new JSONObject(response.getBody()).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject chapterObj = data.getJSONObject(i);
                    AssessmentChaptersEntity chapter = new AssessmentChaptersEntity();
                    // "chapter-name" and "goalName" are required. If either is missing, a
                    // JSONException is thrown and the whole load reports "false", keeping nothing
                    // parsed so far.
                    chapter.setChapterName(chapterObj.getString("chapter-name"));
                    ArrayList<AssessmentGoalsEntity> goals = new ArrayList<>();
                    // A chapter without a goals array gets an empty goal list instead of failing.
                    JSONArray goalArray = chapterObj.optJSONArray("goals");
                    if (goalArray != null) {
                        for (int j = 0; j < goalArray.length(); j++) {
                            JSONObject goalObj = goalArray.getJSONObject(j);
                            AssessmentGoalsEntity goal = new AssessmentGoalsEntity();
                            goal.setGoalTitle(goalObj.getString("goalName"));
                            // Any missing count reads as 0.
                            goal.setTotalQuestions(goalObj.optInt("totalQuestions", 0));
                            goal.setCorrectQuestions(goalObj.optInt("correctQuestions", 0));
                            goal.setIncorrectQuestions(goalObj.optInt("incorrectQuestions", 0));
                            goal.setSkipped(goalObj.optInt("skipped", 0));
                            goal.setTotalMarks(goalObj.optInt("totalMarks", 0));
                            goal.setMarksObtained(goalObj.optInt("marksObtained", 0));
                            // Skipped questions are left out of the denominator. For example, 3
                            // correct, 1 incorrect and 5 skipped gives 3 * 100 / 4 = 75.
                            int answered = goal.getCorrectQuestions() + goal.getIncorrectQuestions();
                            if (answered > 0) {
                                goal.setCompletePercentage(percentFormat.format(goal.getCorrectQuestions() * 100.0 / answered));
                            } else {
                                // With nothing answered, there is no division; the literal "nan"
                                // is stored instead of a number.
                                goal.setCompletePercentage("nan");
                            }
                            goals.add(goal);
                        }
                    }
                    chapter.setGoalList(goals);
                    loaded.add(chapter);
                }
                return "true";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // An expired session sends the user to log in and closes this screen.
            if (result.equals("Auth token do not match")) {
                AppUtils.redirectToLogin(AssessmentChaptersActivity.this);
                finish();
            } else if (result.equals("no_internet")) {
                emptyText.setText(appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"));
                emptyText.setVisibility(View.VISIBLE);
            } else if (result.equals("true")) {
                // Only a successful load replaces the shown chapters.
                chapters.clear();
                chapters.addAll(loaded);
                adapter.setChapters(chapters);
                // A successful but empty reply shows the no-data text over the empty list.
                if (chapters.isEmpty()) {
                    emptyText.setText(appLevel.getLocalizedString(R.string.no_data_found, "no_data_found"));
                    emptyText.setVisibility(View.VISIBLE);
                }
            } else {
                // Any other result, including parse errors, only shows a toast; the list keeps
                // whatever it held before.
                Toast.makeText(AssessmentChaptersActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
