/*
 * Lists one assessment goal per row, with its title, marks and counts of correct, incorrect and
 * skipped questions, plus a donut chart fed the angles of the correct and incorrect shares. The
 * four caption strings are resolved once in the constructor and reused on every bind, so only the
 * per-goal numbers change from row to row.
 */
package app.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.DonutChart;
import com.galridex.reader.entities.AssessmentGoalsEntity;

import java.util.ArrayList;

public class GoalReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Must not be null, since getItemCount reads its size with no check.
     */
    private ArrayList<AssessmentGoalsEntity> _goals;

    private String marksLabel;
    private String correctLabel;
    private String incorrectLabel;
    private String skippedLabel;

    private class GoalViewHolder extends RecyclerView.ViewHolder {
        private DonutChart chart;
        private TextView title;
        private TextView marks;

        /**
         * In the holder, correctLabel, inCorrectLabel and skippedLabel receive the counts in
         * onBindViewHolder, while answered, unansweredLabel and notVisited receive the captions.
         */
        private TextView marksLabel;
        private TextView correctLabel;
        private TextView answered;
        private TextView inCorrectLabel;
        private TextView unansweredLabel;
        private TextView skippedLabel;
        private TextView notVisited;

        public GoalViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.goal_title);
            marks = (TextView) v.findViewById(R.id.goal_marks);

            marksLabel = (TextView) v.findViewById(R.id.marks_label);
            correctLabel = (TextView) v.findViewById(R.id.correct_questions_count);
            answered = (TextView) v.findViewById(R.id.answered_text);
            inCorrectLabel = (TextView) v.findViewById(R.id.incorrect_questions_count);
            unansweredLabel = (TextView) v.findViewById(R.id.unanswered_text);
            skippedLabel = (TextView) v.findViewById(R.id.skipped_questions_count);
            notVisited = (TextView) v.findViewById(R.id.not_visited_text);

            chart = (DonutChart) v.findViewById(R.id.donut_chart);
        }
    }


    /**
     * Caption strings are looked up through ApplicationLevel once here instead of on every bind.
     */
    public GoalReportAdapter(ArrayList<AssessmentGoalsEntity> goals) {
        _goals = goals;
        ApplicationLevel app = ApplicationLevel.getInstance();
        marksLabel = app.getLocalizedString(R.string.marks, "marks");
        correctLabel = app.getLocalizedString(R.string.correct, "correct");
        incorrectLabel = app.getLocalizedString(R.string.incorrect, "incorrect");
        skippedLabel = app.getLocalizedString(R.string.skipped, "skipped");
    }

    @Override
    public int getItemCount() {
        return _goals.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GoalViewHolder mHolder = (GoalViewHolder) holder;
        AssessmentGoalsEntity goal = _goals.get(position);
        mHolder.title.setText(goal.getGoalTitle());
        mHolder.marksLabel.setText(marksLabel);
        // Captions go to the answered, unansweredLabel and notVisited views; the matching counts
        // are set just below.
        mHolder.answered.setText(correctLabel);
        mHolder.unansweredLabel.setText(incorrectLabel);
        mHolder.notVisited.setText(skippedLabel);

        // String.valueOf turns each number into text; an int passed straight to setText would be
        // read as a string resource id.
        mHolder.correctLabel.setText(String.valueOf(goal.getCorrectQuestions()));
        mHolder.inCorrectLabel.setText(String.valueOf(goal.getIncorrectQuestions()));
        mHolder.skippedLabel.setText(String.valueOf(goal.getSkipped()));
        mHolder.marks.setText(String.valueOf(goal.getMarksObtained()));
        // Angles of the donut segments, in degrees
        int x = goal.getCorrectQuestions()*360/Math.max(1, goal.getTotalQuestions());
        // The incorrect segment uses the same formula. Skipped questions get no angle here, since
        // only x and y reach setProgress: with 7 correct and 5 incorrect out of 20, x is 126 and y
        // is 90.
        int y = goal.getIncorrectQuestions()*360/Math.max(1, goal.getTotalQuestions());
        // Multiplying before dividing keeps precision: 7 correct of 20 gives 7*360/20 = 126
        // degrees, where 7/20*360 would give 0. Integer division truncates, and a
        // getTotalQuestions() of zero is divided as one, so the division cannot throw.
        mHolder.chart.setProgress(x,y);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView itself attaches the row view to the parent.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.goal_wise_report_item, parent, false);
        RecyclerView.ViewHolder viewHolder = new GoalViewHolder(v);
        return viewHolder;
    }
}
