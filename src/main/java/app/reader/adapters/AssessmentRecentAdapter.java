/*
 * Shows each recent assessment result as a grid card and wires its two buttons. onBindViewHolder
 * hands each entity and its position to the view holder's bind, which computes the total and
 * percentage, colors the numbers as HTML and stores the position in each button's tag. The click
 * handlers read that tag back and look the assessment up in the adapter's current list, so after
 * updateAssessments a click resolves against the new list. The report button starts
 * AssessmentAnalyticsActivity, while the other button calls startReportTask, which runs an
 * AssessmentLoadTask in the background.
 */
package app.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.entities.AssessmentRecentEntity;
import com.galridex.reader.utility.AssessmentLoadTask;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Binds recent assessment results into grid cards. Each card shows the score and percentage, plus
 * buttons that open the analytics screen or run an AssessmentLoadTask for that assessment.
 */
public class AssessmentRecentAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private Context context;
    private ArrayList<AssessmentRecentEntity> assessments;
    /**
     * Holds only the most recent task; each startReportTask call replaces this reference without
     * touching the earlier task.
     */
    private AssessmentLoadTask currentTask;

    public AssessmentRecentAdapter(Context context, ArrayList<AssessmentRecentEntity> assessments) {
        this.context = context;
        this.assessments = assessments;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View rootView = layoutInflater.inflate(R.layout.assessment_recent_gridview_item, viewGroup, false);
        RecyclerView.ViewHolder viewHolder = new AssessmentRecentViewHolder(rootView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only ever creates AssessmentRecentViewHolder.
        AssessmentRecentViewHolder assessmentglobalViewHolder = (AssessmentRecentViewHolder) viewHolder;
        assessmentglobalViewHolder.bind(assessments.get(i), i);
    }

    @Override
    public int getItemCount() {
        return assessments.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when the list is replaced or reordered.
        return position;
    }

    public void startReportTask(AssessmentRecentEntity asmt, boolean reportLinkFlag, String messageToDisplay) {
        currentTask = new AssessmentLoadTask(context, asmt.getAssessmentTitle(), asmt.getAssessmentId(), reportLinkFlag, messageToDisplay);
        // The thread pool executor lets several tasks run at once instead of queuing on
        // AsyncTask's default serial executor.
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void updateAssessments(ArrayList<AssessmentRecentEntity> assessments) {
        // The list is swapped by reference and every card is rebound; handlers already bound look
        // items up in this new list when clicked.
        this.assessments = assessments;
        this.notifyDataSetChanged();
    }

    private class AssessmentRecentViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView scoreView;
        TextView percentView;
        View separatorView;
        TextView takeTestButton;
        TextView showReportButton;

        public AssessmentRecentViewHolder(View rootView) {
            super(rootView);
            titleView = (TextView) rootView.findViewById(R.id.asmt_title);
            scoreView = (TextView) rootView.findViewById(R.id.asmt_score);
            percentView = (TextView) rootView.findViewById(R.id.asmt_percent);
            separatorView = rootView.findViewById(R.id.asmt_seperator);
            takeTestButton = (TextView) rootView.findViewById(R.id.asmt_take_test_button);
            showReportButton = (TextView) rootView.findViewById(R.id.asmt_show_report_button);
        }

        public void bind(AssessmentRecentEntity assessment, int i) {
            titleView.setText(assessment.getAssessmentTitle());
            String totalMarks;
            Double percentage;

            // Without explicit total marks, each question counts for 3 marks.
            if (assessment.getAssessmentTotalMarks() == null) {
                // Example: 10 questions give a total of 30, and 7.5 marks give 7.5 / 30 * 100 =
                // 25.0 percent. The result boxes into a Double, so the division is done in double
                // arithmetic.
                totalMarks = String.valueOf(assessment.getTotalQuestions() * 3);
                percentage = (assessment.getMarksObtained() / (assessment.getTotalQuestions() * 3)) * 100;
            } else {
                totalMarks = String.valueOf(assessment.getAssessmentTotalMarks());
                percentage = (assessment.getMarksObtained() / (assessment.getAssessmentTotalMarks())) * 100;
            }

            String colorStr = "<font color='#EB5054'>";
            String color_ = "<font color='#4CAF79'>";
            String myMarksStr;
            String percentStr;

            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            // Below 60 percent the marks and percentage use the first color, otherwise the second;
            // for 25.0 this branch yields the text 25.00%.
            if (percentage < 60) {
                // "0.00" always gives two decimals, e.g. 7.5 becomes "7.50".
                myMarksStr = "<font color='#EB5054'>" + decimalFormat.format(assessment.getMarksObtained()) + "</font>";

                // "0.00" would print zero as "0.00" and a negative value with a minus sign, so
                // anything at or below zero is shown as a plain "0%".
                if (percentage <= 0) {
                    percentStr = colorStr + "0" + "%</font>";
                } else {
                    percentStr = colorStr + decimalFormat.format(percentage) + "%</font>";
                }
            } else {
                myMarksStr = color_ + decimalFormat.format(assessment.getMarksObtained()) + "</font>";
                percentStr = color_ + decimalFormat.format(percentage) + "%</font>";
            }

            // Html.fromHtml turns the font tags into colored spans, giving for example Your Score
            // : 7.50/30 with only 7.50 colored.
            scoreView.setText(Html.fromHtml("Your Score : " + myMarksStr + "/" + totalMarks));
            percentView.setText(Html.fromHtml("Percentage : " + percentStr));

            // Live assessments get no take-test button or separator. Both branches set visibility
            // because a recycled card keeps whatever state the item it showed before left behind.
            if (assessment.getAssessmentType().equalsIgnoreCase("live")) {
                separatorView.setVisibility(View.GONE);
                takeTestButton.setVisibility(View.GONE);
            } else {
                separatorView.setVisibility(View.VISIBLE);
                takeTestButton.setVisibility(View.VISIBLE);
            }

            // The handlers below read these positions back at click time and index into the
            // adapter's list with them.
            showReportButton.setTag(i);
            takeTestButton.setTag(i);

            showReportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer index = (Integer) view.getTag();
                    AssessmentRecentEntity assessment = assessments.get(index);
                    Intent intent = new Intent(context, AssessmentAnalyticsActivity.class);
                    intent.putExtra("ASSESSMENT_id", assessment.getAssessmentId());
                    intent.putExtra("ASSESSMENT_TITLE", assessment.getAssessmentTitle().trim());
                    intent.putExtra("ASSESSMENT_TYPE", assessment.getAssessmentType().trim());
                    // Opened from this list, the analytics screen is told it is not an instant
                    // report and gets an empty post-submit message.
                    intent.putExtra("INSTANT_REPORT", false);
                    intent.putExtra("POST_SUBMIT_MESSAGE", "");
                    context.startActivity(intent);
                }
            });

            takeTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer index = (Integer) view.getTag();
                    AssessmentRecentEntity assessment = assessments.get(index);
                    // Starts the load task with the report link flag off and no message.
                    startReportTask(assessment, false, "");
                }
            });
        }
    }
}
