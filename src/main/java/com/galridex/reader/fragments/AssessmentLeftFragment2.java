package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.ReviseQuestionsAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.entities.ReviseQuestionsEntity;
import com.galridex.reader.utility.AssessmentSession;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Question palette in the assessment drawer. It builds one status entry per question of the
 * current AssessmentSession, in session order, and asks the activity to open the question the user
 * taps.
 */
public class AssessmentLeftFragment2 extends Fragment  implements ReviseQuestionsAdapter.QuestionSelectListener{

    private AssessmentPlayerActivity2 activity;
    private RecyclerView recyclerView;
    /**
     * The adapter and the list are static, so they are shared by every instance. refreshList
     * updates only the adapter created most recently.
     */
    private static ReviseQuestionsAdapter adapter;
    public static ArrayList<ReviseQuestionsEntity> reviseQuestions = new ArrayList<ReviseQuestionsEntity>();
    private AssessmentSession quizSession;
    private ApplicationLevel applicationLevel;
    private Button submitButton;
    private TextView answeredText;
    private TextView unansweredText;
    private TextView notVisitedText;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an AssessmentPlayerActivity2; any other activity throws
        // ClassCastException here.
        this.activity = (AssessmentPlayerActivity2) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.assessment_left_fragment2, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.left_fragment_recycler_view);
        answeredText = (TextView) view.findViewById(R.id.answered_text);
        unansweredText = (TextView) view.findViewById(R.id.unanswered_text);
        notVisitedText = (TextView) view.findViewById(R.id.not_visited_text);
        submitButton = (Button) view.findViewById(R.id.submit_button);

        quizSession = AssessmentSession.getInstance();
        applicationLevel = ApplicationLevel.getInstance();
        submitButton.setText(applicationLevel.getLocalizedString(R.string.submit, "submit"));
        // The list is rebuilt on every view creation. Clearing it first stops entries being
        // duplicated, and keeping the same list object lets refreshList keep working.
        reviseQuestions.clear();

        JSONObject answers = quizSession.getAnswers();
        for(int k = 0; k < quizSession.getQuestionCount(); k++){
            QuestionEntity mQuestion = quizSession.getQuestion(k);
            String questionId = mQuestion.getQuestionId();
            boolean answerFound = false;
            ReviseQuestionsEntity question = new ReviseQuestionsEntity();
            question.setQuestionId(questionId);
            // Numbers shown to the user start at 1, while the list index k starts at 0. Because
            // the list follows session order, index k is question k.
            question.setQuestionNo(k + 1);

            if(quizSession.isLocked()){
                // In review mode the status is derived from the colour already assigned to the question
                if(mQuestion.getReviseListColor() != getResources().getColor(R.color.green_button)){
                    // Blue marks a question that was never opened, and any other colour apart from
                    // green counts as skipped. The checks compare exact resolved colour values.
                    if(mQuestion.getReviseListColor() == getResources().getColor(R.color.galridex_blue)){
                        question.setQuestionStatus("not_visited");
                    }else{
                        question.setQuestionStatus("skipped");
                    }
                }else{
                    question.setQuestionStatus("answered");
                }
            }else{
                // An answer counts only when its array is not empty. A missing key, an empty array
                // or a JSON error all give "not_visited". Before locking, nothing is ever marked
                // "skipped".
                if(answers.has(questionId)){
                    try {
                        JSONArray userAnswer = answers.getJSONArray(questionId);
                        if(userAnswer.length() > 0){
                            answerFound = true;
                        }else{
                            answerFound = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    answerFound = false;
                }

                if(answerFound){
                    question.setQuestionStatus("answered");
                }else{
                    question.setQuestionStatus("not_visited");
                }
            }

            reviseQuestions.add(question);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Once locked, the same three legend labels mean correct, incorrect and skipped. INVISIBLE
        // hides submit but keeps its space in the layout.
        if(quizSession.isLocked()){
            submitButton.setVisibility(View.INVISIBLE);
            answeredText.setText(applicationLevel.getLocalizedString(R.string.correct, "correct"));
            unansweredText.setText(applicationLevel.getLocalizedString(R.string.incorrect, "incorrect"));
            notVisitedText.setText(applicationLevel.getLocalizedString(R.string.skipped, "skipped"));
        }else{
            submitButton.setOnClickListener((v -> {
                onSubmitClicked(v);
            }));
        }
        // The palette is a grid of 5 question numbers per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        int selectedColor = getResources().getColor(R.color.white);
        int firstColor = getResources().getColor(R.color.text_color_normal);
        adapter = new ReviseQuestionsAdapter(reviseQuestions, this, firstColor, selectedColor);
        recyclerView.setAdapter(adapter);
    }

    private void onSubmitClicked(View view){
        activity.toggleDrawer();
        activity.showResultDialog();
    }

    /**
     * Must only be called after onActivityCreated has created the adapter; before that, adapter is
     * null and this throws NullPointerException.
     */
    public static void refreshList(){
        adapter.setQuestions(reviseQuestions);
    }

    @Override
    public void onQuestionSelected(int position) {
        activity.toggleDrawer();
        activity.goToQuestion(position);
    }
}
