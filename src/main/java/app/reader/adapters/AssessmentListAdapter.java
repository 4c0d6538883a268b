/*
 * Shows a list of assessments as cards, each with a take-test button and, once the assessment has
 * been attempted, a show-report button. The constructor casts its context to
 * AssessmentDetailActivity, and take-test clicks are passed to that activity's startAssessment.
 * Report clicks open AssessmentAnalyticsActivity directly. bind stores each row's list position as
 * the tag on both buttons, and the click handlers read that tag back to find the entity in
 * whatever list the adapter holds at click time.
 */
package app.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.activity.AssessmentDetailActivity;
import com.galridex.reader.entities.AssessmentEntity;

import java.util.ArrayList;

public class AssessmentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<AssessmentEntity> assessments;
    public static String lastAssessmentId = "";
    public static boolean isRefreshing;

    public static boolean isFirstLoad = true;
    private AssessmentDetailActivity detailActivity;
    private ApplicationLevel applicationLevel;

    public AssessmentListAdapter(Context c, ArrayList<AssessmentEntity> assessments) {
        this.assessments = assessments;
        context = c;
        applicationLevel = ApplicationLevel.getInstance();
        // The cast throws ClassCastException for any other kind of context, so this adapter can
        // only be built from an AssessmentDetailActivity.
        detailActivity = (AssessmentDetailActivity) c;
    }

    /**
     * Swaps the list reference and rebinds every row, so the position tags match the new list
     * again.
     */
    public void setAssessments(ArrayList<AssessmentEntity> assessments) {
        this.assessments = assessments;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be created before data arrives without
        // onBindViewHolder ever being called.
        if (assessments != null)
            return assessments.size();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever returns AssessmentViewHolder, so this cast always holds.
        final AssessmentListAdapter.AssessmentViewHolder assessmentHolder = (AssessmentListAdapter.AssessmentViewHolder) holder;
        assessmentHolder.bind(assessments.get(position), position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.assessment_gridview_collumn_item, parent, false);
        return new AssessmentListAdapter.AssessmentViewHolder(view);
    }

    private class AssessmentViewHolder extends RecyclerView.ViewHolder {

        TextView takeTestButton;
        TextView showReportButton;
        TextView titleView;
        TextView questionCountView;
        TextView totalTimeView;
        View separatorView;

        public AssessmentViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.asmt_title);
            totalTimeView = (TextView) itemView.findViewById(R.id.asmt_total_time);
            questionCountView = (TextView) itemView.findViewById(R.id.asmt_question_count);
            takeTestButton = (TextView) itemView.findViewById(R.id.asmt_take_test_button);
            showReportButton = (TextView) itemView.findViewById(R.id.asmt_show_report_button);
            separatorView = itemView.findViewById(R.id.asmt_seperator);
        }

        private void onTakeTestClick(View v) {
            // The tag is the position set in bind, looked up when the click happens, so the list
            // must not have changed since the row was last bound.
            Integer tag = (Integer) v.getTag();
            AssessmentEntity assessment = assessments.get(tag);
            detailActivity.startAssessment(assessment, false, "");
        }

        private void onShowReportClick(View v) {
            Integer tag = (Integer) v.getTag();
            AssessmentEntity assessment = assessments.get(tag);
            // Report clicks go to the analytics screen built below, not to the detail activity.
            onAssessmentItemClick(assessment);
        }

        private void onAssessmentItemClick(AssessmentEntity selectedAssessment) {
            Intent assessmentReportIntent = new Intent(context, AssessmentAnalyticsActivity.class);
            assessmentReportIntent.putExtra("ASSESSMENT_id", selectedAssessment.getAssessmentId());
            // trim() on the title and type means neither may be null when a report is opened.
            assessmentReportIntent.putExtra("ASSESSMENT_TITLE", selectedAssessment.getTitle().trim());
            assessmentReportIntent.putExtra("ASSESSMENT_TYPE", selectedAssessment.getType().trim());
            // Opening the report from the list always passes false here and an empty message.
            assessmentReportIntent.putExtra("INSTANT_REPORT", false);
            assessmentReportIntent.putExtra("POST_SUBMIT_MESSAGE", "");
            context.startActivity(assessmentReportIntent);
        }

        /**
         * Three states come out of this: not attempted shows "taketest" and hides the report
         * button and separator; attempted and not live shows "retaketest" plus the report button
         * with a separator; attempted and live shows only the report button.
         */
        public void bind(AssessmentEntity assessmentEntity, int position) {

            titleView.setText(assessmentEntity.getTitle());

            takeTestButton.setTag(position);
            showReportButton.setTag(position);
            // Reset to visible first, because a recycled holder may still have the button GONE
            // from a live row bound earlier.
            takeTestButton.setVisibility(View.VISIBLE);

            // The attempted flag is a string and only an exact "true" counts. A null value throws
            // here.
            if (assessmentEntity.getIsAttempted().equals("true")) {
                showReportButton.setVisibility(View.VISIBLE);
                if (!assessmentEntity.getType().equals("live")) {
                    takeTestButton.setText(applicationLevel.getLocalizedString(R.string.retaketest, "retaketest"));
                    separatorView.setVisibility(View.VISIBLE);
                } else {
                    takeTestButton.setVisibility(View.GONE);
                    separatorView.setVisibility(View.GONE);
                }
            } else {
                takeTestButton.setText(applicationLevel.getLocalizedString(R.string.taketest, "taketest"));
                showReportButton.setVisibility(View.GONE);
                separatorView.setVisibility(View.GONE);
            }

            // Count and minutes are inserted into localized templates, keyed by both resource id
            // and name.
            questionCountView.setText(applicationLevel.getFormattedLocalizedString(R.string.questionscount, "questionscount", assessmentEntity.getTotalQuestionCount()));
            totalTimeView.setText(applicationLevel.getFormattedLocalizedString(R.string.time_in_minutes, "time_in_minutes", assessmentEntity.getTotalTime()));

            // Listeners are set again on every bind, but they read the position from the view tag
            // rather than capturing it.
            takeTestButton.setOnClickListener(v -> {
                onTakeTestClick(v);
            });
            showReportButton.setOnClickListener(v -> {
                onShowReportClick(v);
            });
        }
    }

}
