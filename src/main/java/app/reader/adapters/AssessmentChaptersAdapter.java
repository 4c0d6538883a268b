/*
 * Fills a ListView with one row per chapter, showing the chapter name, the chapter's goal titles
 * joined by commas, and a 1-based row number. setChapters swaps in a new list and asks the
 * ListView to redraw. getView reuses recycled rows through a ChapterViewHolder kept in the view's
 * tag, so findViewById runs only when a row is first inflated.
 */
package app.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.AssessmentChaptersEntity;
import com.galridex.reader.entities.AssessmentGoalsEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for chapter list items.
 */
public class AssessmentChaptersAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied; getCount and getView read it directly, so it must not be
     * null.
     */
    private ArrayList<AssessmentChaptersEntity> chapters;

    public AssessmentChaptersAdapter(Context context, ArrayList<AssessmentChaptersEntity> entities) {
        inflater = LayoutInflater.from(context);
        this.chapters = entities;
    }

    @Override
    public AssessmentChaptersEntity getItem(int position) {
        return chapters.get(position);
    }

    public void setChapters(ArrayList<AssessmentChaptersEntity> chapters) {
        this.chapters = chapters;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return chapters.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with a chapter after setChapters
        // changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChapterViewHolder holder;

        if (convertView == null) {
            holder = new ChapterViewHolder();
            convertView = inflater.inflate(R.layout.assessment_chapters_listview_item, null);

            holder.chapterTitle = (TextView) convertView.findViewById(R.id.assessment_chapter_title);
            holder.goalsTitles = (TextView) convertView.findViewById(R.id.assessment_goals_titles);
            holder.chapterCount = (TextView) convertView.findViewById(R.id.chapter_count);

            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder that the first branch stored with setTag.
            holder = (ChapterViewHolder) convertView.getTag();
        }

        holder.chapterTitle.setText(chapters.get(position).getChapterName());

        List<AssessmentGoalsEntity> assessmentGoals = chapters.get(position).getGoalList();
        // Each goal title is appended followed by a comma, so goals "A" and "B" give "A,B," and
        // then "A,B" once trimmed; a chapter with no goals stays "" and skips the trim.
        String goalList = "";
        for (AssessmentGoalsEntity goal : assessmentGoals) {
            goalList = goalList + goal.getGoalTitle() + ",";
        }
        // Drop the trailing comma
        if (goalList.length() > 0) {
            goalList = goalList.substring(0, goalList.length() - 1);
        }
        holder.goalsTitles.setText(goalList);

        // The number comes from the position, not the entity, so position 0 shows "1".
        holder.chapterCount.setText("" + (position + 1));

        return convertView;
    }

    static class ChapterViewHolder {
        TextView chapterTitle;
        TextView goalsTitles;
        TextView chapterCount;
    }
}
