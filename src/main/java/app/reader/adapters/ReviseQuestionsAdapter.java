/*
 * Shows a grid of numbered circles, one per question, styled by each question's status. A tap
 * reports the question's index to the QuestionSelectListener given to the constructor. The caller
 * supplies both text colours: statusColor for answered or skipped questions, defaultColor for the
 * rest.
 */
package app.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.ReviseQuestionsEntity;

import java.util.ArrayList;

public class ReviseQuestionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<ReviseQuestionsEntity> questions;
    private QuestionSelectListener listener;
    /**
     * Both colours are colour ints applied directly with setTextColor, not resource ids.
     */
    int defaultColor = 0;
    int statusColor = 0;

    public ReviseQuestionsAdapter(ArrayList<ReviseQuestionsEntity> questions, QuestionSelectListener listener, int defaultColor, int statusColor) {
        this.questions = questions;
        this.listener = listener;
        this.defaultColor = defaultColor;
        this.statusColor = statusColor;

    }

    /**
     * Swaps the list reference and redraws every circle.
     */
    public void setQuestions(ArrayList<ReviseQuestionsEntity> questions) {
        this.questions = questions;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final QuestionNumberViewHolder questionNumberViewHolder = (QuestionNumberViewHolder) holder;
        questionNumberViewHolder.bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.assessment_left_grid_item, parent, false);
        RecyclerView.ViewHolder questionNumberViewHolder = new QuestionNumberViewHolder(view);
        return questionNumberViewHolder;
    }

    /**
     * Receives the 0-based list index, not the number shown in the label.
     */
    public interface QuestionSelectListener {
        void onQuestionSelected(int position);
    }

    private class QuestionNumberViewHolder extends RecyclerView.ViewHolder {

        TextView numberLabel;

        QuestionNumberViewHolder(View itemView) {
            super(itemView);
            numberLabel = itemView.findViewById(R.id.question_number_label);
        }

        /**
         * Labels are 1-based, so position 0 shows "1". Status is matched ignoring case: "Answered"
         * gives a green circle, "SKIPPED" a red one, and any other value a bordered circle in
         * defaultColor. A null status throws.
         */
        private void bind(final int position) {
            numberLabel.setText(String.valueOf(position + 1));
            if (questions.get(position).getQuestionStatus().equalsIgnoreCase("answered")) {
                numberLabel.setBackgroundResource(R.drawable.bg_circular_green);
                numberLabel.setTextColor(statusColor);
            } else if (questions.get(position).getQuestionStatus().equalsIgnoreCase("skipped")) {
                numberLabel.setBackgroundResource(R.drawable.bg_circular_red);
                numberLabel.setTextColor(statusColor);
            } else {
                numberLabel.setBackgroundResource(R.drawable.bg_cicular_border);
                numberLabel.setTextColor(defaultColor);
            }

            // The listener captures the 0-based position from this bind; setQuestions rebinds all
            // rows, so it is refreshed when the list changes.
            numberLabel.setOnClickListener(v -> onNumberClick(position, v));
        }

        private void onNumberClick(final int position, final View v) {
            listener.onQuestionSelected(position);
        }

    }

}
