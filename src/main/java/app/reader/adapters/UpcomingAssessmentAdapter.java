/*
 * Lists upcoming assessments in a RecyclerView, each row showing title, subject, total time and a
 * button labelled with the start time. A tap on the row is passed to an AssessmentClickListener. A
 * tap on the button starts an AssessmentLoadTask directly, without going through the listener.
 * setAssessments replaces the list and redraws every row.
 */
package app.reader.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.utility.AssessmentLoadTask;

import java.util.ArrayList;

public class UpcomingAssessmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AssessmentEntity> assessments;
    /**
     * Used both to look up the take-test string while binding and as the context given to
     * AssessmentLoadTask.
     */
    private Context context;
    private final AssessmentClickListener assessmentClickListener;

    public UpcomingAssessmentAdapter(Context context, ArrayList<AssessmentEntity> assessmentEntities, AssessmentClickListener assessmentClickListener) {
        this.assessments = assessmentEntities;
        this.context = context;
        this.assessmentClickListener = assessmentClickListener;
    }

    public void setAssessments(ArrayList<AssessmentEntity> assessments) {
        this.assessments = assessments;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return assessments.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        final AssessmentViewHolder holder = (AssessmentViewHolder) viewHolder;
        final AssessmentEntity entity = assessments.get(i);
        holder.bind(entity, i, assessmentClickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.upcoming_assessment_list_item, viewGroup, false);
        return new AssessmentViewHolder(view);
    }

    private class AssessmentViewHolder extends RecyclerView.ViewHolder {

        TextView titleText, subtitleText, totalTimeText;
        Button takeTestButton;
        int defaultButtonGravity;

        AssessmentViewHolder(final View itemView) {
            super(itemView);
            titleText    = itemView.findViewById(com.razorpay.R.id.title);

            subtitleText = itemView.findViewById(R.id.sub_title);
            totalTimeText = itemView.findViewById(R.id.total_time);

            takeTestButton = itemView.findViewById(R.id.take_test_button);
            // The layout's own gravity is captured once per holder so that a recycled button can
            // be set back to it.
            defaultButtonGravity = takeTestButton.getGravity();

        }

        /**
         * Runs on the thread-pool executor, so several loads can run at once instead of queuing on
         * AsyncTask's default serial executor.
         */
        private void startAssessment(final AssessmentEntity assessment, final View view) {
            AssessmentLoadTask assessmentLoadTask = new AssessmentLoadTask(context, assessment.getTitle(), assessment.getAssessmentId(), false, "");
            assessmentLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public void bind(final AssessmentEntity entity, int position, final AssessmentClickListener assessmentClickListener) {
            titleText.setText(entity.getTitle());
            subtitleText.setText(entity.getSubject());
            totalTimeText.setText(entity.getTotalTime());
            takeTestButton.setText(entity.getStartTime());
            // When the start-time text equals the localized take-test label, ignoring case, the
            // text is pushed to the end; any other text, such as an actual time, gets the default
            // gravity back.
            if(takeTestButton.getText().toString().equalsIgnoreCase(context.getString(R.string.taketest))) {
                takeTestButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            } else {
                takeTestButton.setGravity(defaultButtonGravity);
            }

            // Both listeners are replaced on each bind so a recycled row always acts on the entity
            // it currently shows.
            itemView.setOnClickListener(view -> assessmentClickListener.onAssessmentClick(entity));
            takeTestButton.setOnClickListener(view -> startAssessment(entity, view));
        }
    }

    /**
     * Receives row taps; button taps never reach it because they start the assessment directly.
     */
    public interface AssessmentClickListener {
        void onAssessmentClick(AssessmentEntity entity);
    }
}
