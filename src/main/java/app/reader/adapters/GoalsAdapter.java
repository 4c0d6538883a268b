/*
 * Fills a grid of assessment goals, each row with a circular progress view and a remark line. The
 * completion percentage arrives as a string. "nan" gives a zero-percent row with a single fixed
 * colour and the un-attempted remark. Any other value is parsed, rounded and placed in one of
 * three bands. Each band sets the bar, rim and unit colours, the animated value, the percent text
 * and a matching coloured remark. setGoals swaps the whole list and redraws every row.
 */
package app.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.CircleProgressView;
import com.galridex.reader.entities.AssessmentGoalsEntity;

import java.util.ArrayList;

public class GoalsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<AssessmentGoalsEntity> goals;
    private Context context;

    public GoalsAdapter(Context context, ArrayList<AssessmentGoalsEntity> goals) {
        this.goals = goals;
        this.context = context;
    }

    public void setGoals(ArrayList<AssessmentGoalsEntity> goals) {
        // Replaces the list reference instead of copying it, and notifies a full change, since no
        // per-item difference is computed.
        this.goals = goals;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return goals.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only creates GoalViewHolder.
        GoalViewHolder holder = (GoalViewHolder) viewHolder;
        final AssessmentGoalsEntity item = goals.get(position);
        holder.bind(item, position);
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.goals_gridview_collumn_item, viewGroup, false);
        return new GoalViewHolder(view);
    }

    private class GoalViewHolder extends RecyclerView.ViewHolder {
        CircleProgressView progressView;

        TextView titleView;
        TextView remarkView;

        public GoalViewHolder(@NonNull View itemView) {
            super(itemView);
            progressView = (CircleProgressView) itemView.findViewById(R.id.circleView);
            titleView = (TextView) itemView.findViewById(R.id.asmt_goals_textview);
            remarkView = (TextView) itemView.findViewById(R.id.asmt_remark_textview);
        }

        public void bind(AssessmentGoalsEntity item, int position) {

            titleView.setText(item.getGoalTitle());


            // "nan" marks a goal without any attempt
            if (!item.getCompletePercentage().equals("nan")) {

                // parseDouble accepts decimals and Math.round rounds halves up, so "65.5" becomes
                // 66 and lands in the top band. A string that is neither "nan" nor a number throws
                // NumberFormatException here.
                int value = (int) Math.round(Double.parseDouble(item.getCompletePercentage()));

                // The maximum and a zero value are set before any band is applied, so each row
                // starts from the same state even when it is reused for another goal.
                progressView.setMaxValue(100);
                progressView.setValue(0);
                // Bands are 66 and above, 35 to 65, and below 35, e.g. 34.6 rounds to 35 and gets
                // the good-performance remark. The three branches differ only in colours and
                // remark string.
                if (value >= 66) {

                    progressView.setBarColor(0xFF009688);
                    progressView.setRimColor(0xAA83D0C9);
                    progressView.setUnitColor(0xFF009688);
                    progressView.setValueAnimated(value);
                    progressView.setText(value + "%");
                    progressView.refreshDisplay();

                    remarkView.setTextColor(0xFF009688);
                    remarkView.setText(context.getResources().getString(R.string.remark_outstanding));
                } else if (value >= 35) {
                    progressView.setBarColor(0xFFFFCF75);
                    progressView.setRimColor(0xAAFFEA96);
                    progressView.setUnitColor(0xFFFFCF75);
                    progressView.setValueAnimated(value);
                    progressView.setText(value + "%");
                    progressView.refreshDisplay();
                    remarkView.setTextColor(0xFFFFCF75);
                    remarkView.setText(context.getResources().getString(R.string.remark_good_performance));
                } else {

                    progressView.setBarColor(0xFFFA5C6C);
                    progressView.setRimColor(0xAAFF99A7);
                    progressView.setUnitColor(0xFFFA5C6C);
                    progressView.setValueAnimated(value);
                    progressView.setText(value + "%");
                    progressView.refreshDisplay();
                    remarkView.setTextColor(0xFFFA5C6C);
                    remarkView.setText(context.getResources().getString(R.string.remark_bad_performance));
                }

            } else {

                // Bar and rim get the same colour and the text is fixed at "0%"; no animated value
                // is set for an un-attempted goal.
                progressView.setMaxValue(100);
                progressView.setBarColor(0xFFD6D6D6);
                progressView.setRimColor(0xFFD6D6D6);
                progressView.setText("0%");
                progressView.setValue(0);

                // This remark comes from the app-level localized lookup, while the three graded
                // remarks read plain resource strings.
                remarkView.setText(ApplicationLevel.getInstance().getLocalizedString(R.string.remark_un_attempted, "remark_un_attempted"));
                // The text colour is reset from a colour resource, since a reused row may still
                // carry a band colour.
                remarkView.setTextColor(context.getResources().getColor(R.color.text_color_normal));
            }

        }
    }


}
