/*
 * Renders assessment subject categories as flippable colored cards in a RecyclerView. Each card's
 * face shows the subject name and its goal, chapter, completion and test counts. Both sides of a
 * card share one background color, picked by position from a fixed palette. Tapping a card reports
 * its category to the OnCategoryClickListener, while either flip button runs a flip animation
 * between the card's face and back views. setCategories replaces the whole list and rebinds every
 * row.
 */
package app.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.animation.FlipAnimation;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.AssessmentCategoryEntity;

import java.util.ArrayList;

public class AssessmentCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AssessmentCategoryEntity> categories;

    /**
     * Eight-color palette, filled once in the constructor and cycled by position in bind.
     */
    int[] cardColors;

    private final OnCategoryClickListener categoryClickListener;

    public AssessmentCategoryAdapter(Context context, ArrayList<AssessmentCategoryEntity> categories, OnCategoryClickListener categoryClickListener) {
        this.categories = categories;
        this.categoryClickListener = categoryClickListener;
        cardColors = new int[] {
                android.graphics.Color.parseColor("#547980"),
                android.graphics.Color.parseColor("#45ADA8"),
                android.graphics.Color.parseColor("#9DE0AD"),
                android.graphics.Color.parseColor("#DA825F"),
                android.graphics.Color.parseColor("#A8AB7B"),
                android.graphics.Color.parseColor("#8CBF99"), // 8CBF99
                android.graphics.Color.parseColor("#2F7D82"),
                android.graphics.Color.parseColor("#45822F")
        };

    }

    /**
     * Looks the three card views up inside the given row view rather than using holder fields, so
     * it works on whichever row view is passed in. The face's visibility decides whether swapViews
     * is called before starting, so a card already showing its back is prepared differently from
     * one showing its face. The animation runs for 500 ms on the root view that holds both sides.
     */
    private void animateFlip(View view) {
        View rootView =  view.findViewById(R.id.assessment_gridview_card_root);
        View face = view.findViewById(R.id.assessment_gridview_card_face);
        View back = view.findViewById(R.id.assessment_gridview_card_back);

        FlipAnimation flipAnimation = new FlipAnimation(face, back);

        if (face.getVisibility() == View.GONE) {
            flipAnimation.swapViews();
        }

        flipAnimation.setDuration(500);
        rootView.startAnimation(flipAnimation);
    }

    /**
     * Swaps in the given list reference and redraws all rows. The list is not copied, so later
     * changes to it need another notify call.
     */
    public void setCategories(ArrayList<AssessmentCategoryEntity> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Uses the position as the id, so an id follows the slot, not the category shown in it.
     */
    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((AssessmentCategoryViewHolder)holder).bind(categories.get(position), position, categoryClickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater  inflater = LayoutInflater.from(parent.getContext());
        View vi = inflater.inflate(R.layout.library_assessment_category_gridview_item, parent, false);
        AssessmentCategoryViewHolder vh = new AssessmentCategoryViewHolder(vi);
        return  vh;
    }

    private class AssessmentCategoryViewHolder extends RecyclerView.ViewHolder {

        TextView subjectTitle;
        ImageButton flipIcon;
        ImageButton flipImage;
        TextView chapterCount;
        TextView assessmentCount;
        TextView completedCount;
        TextView goalsCount;

        View faceView;
        View backView;

        public AssessmentCategoryViewHolder(View itemView) {
            super(itemView);
            subjectTitle = (TextView) itemView.findViewById(R.id.assessment_subject_title);
            flipIcon = (ImageButton) itemView.findViewById(R.id.assessment_flipview_icon);
            flipImage = (ImageButton) itemView.findViewById(R.id.assessment_flip_imageview);
            chapterCount = (TextView) itemView.findViewById(R.id.chapter_count);
            assessmentCount = (TextView) itemView.findViewById(R.id.assessment_count);
            completedCount = (TextView) itemView.findViewById(R.id.assessment_completed_count);
            goalsCount = (TextView) itemView.findViewById(R.id.goals_count);

            faceView = itemView.findViewById(R.id.assessment_gridview_card_face);
            backView = itemView.findViewById(R.id.assessment_gridview_card_back);

            TextView goalCompletedAsmt = (TextView) itemView.findViewById(R.id.asmt_goals_completed_textview);
            TextView totalTest = (TextView) itemView.findViewById(R.id.asmt_total_time_textview);
            TextView accuracyAsmt = (TextView) itemView.findViewById(R.id.asmt_accuracy_textview);
            TextView avgAsmt = (TextView) itemView.findViewById(R.id.asmt_avg_time_per_question_textview);
        }

        /**
         * Counts are formatted by concatenation with fixed English suffixes; for example, a goals
         * count of 3 shows "3 Goal(s)" and a completed count of 40 shows "40 %".
         */
        public void bind(final AssessmentCategoryEntity category, final int pos, final OnCategoryClickListener listener) {

            subjectTitle.setText(category.getSubjectName());
            goalsCount.setText(category.getGoalsCount() + " Goal(s)");
            chapterCount.setText(category.getChapterCount() + " Chapter(s)");
            completedCount.setText(category.getCompletedCount() + " %");
            assessmentCount.setText(category.getAssessmentCount() + " Test(s)");

            // The color index wraps with modulo. Position 10 gives 10 % 8 = 2, the third palette
            // color, so the palette repeats every eight cards.
            faceView.setBackgroundColor(cardColors[pos % cardColors.length]);
            backView.setBackgroundColor(cardColors[pos % cardColors.length]);

            // Listeners are replaced on every bind so a recycled card reports the category it now
            // shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onCategoryClick(category);
                }
            });

            // Both flip buttons start the same animation on this row's itemView and never report
            // the category.
            flipIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    animateFlip(itemView);
                }
            });

            flipImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    animateFlip(itemView);
                }
            });

        }
    }

    /**
     * Receives the bound category when the card body is tapped. Taps on the flip buttons are
     * handled by their own listeners instead.
     */
    public interface OnCategoryClickListener {
        public void onCategoryClick(AssessmentCategoryEntity category);
    }
}
