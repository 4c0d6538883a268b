/*
 * Lists leaderboard entries under a fixed first row and, in its activity-backed mode, asks the
 * activity for more pages as the user reaches the end. The context constructor makes row 0 a
 * localized name, marks and rank label row with no avatar; the activity constructor makes it a
 * header from the passed name, rank, marks and image, and enables paging through
 * LeaderBoardActivity. Entry rows are offset by one, so row n shows entry n - 1. Paging relies on
 * the static loadingMore flag and the activity's skip value.
 */
package app.reader.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.LeaderBoardActivity;
import com.galridex.reader.entities.LeaderBoardEntity;

import java.util.ArrayList;

//This class is used to represent leaderboard entries, with a header row first
public class LeaderBoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{


    /**
     * Must be non-null: getItemCount and the paging checks call size() on it without a guard.
     */
    private ArrayList<LeaderBoardEntity>entries ;
    private Context context;
    private ApplicationLevel app;
    private boolean showHeader;
    /**
     * Set only by the header constructor; checkLoadMore calls into it, which is why paging runs
     * only when showHeader is true.
     */
    private LeaderBoardActivity activity;
    private RequestManager requestManager;

    private String headerName;
    private String headerMarks;
    private String headerRank;
    private String headerImageUrl;

    /**
     * Because the count is entries.size() + 1, the position equal to entries.size() is the last
     * row, e.g. 20 entries make row 20 the last.
     */
    private boolean isLastItem(int position) {
        return entries.size() == position;
    }

    private void checkLoadMore() {
        // A short list is taken as the final page: with skip 12, 24 or more entries trigger a
        // load, while 23 or fewer stop paging.
        if(entries.size() < (activity.getSkip() + 12)) {
            return;
        }

        // Set before the request so later binds of the last row don't start a second load.
        loadingMore = true;
        activity.loadNextPage();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public LeaderBoardAdapter(Context context, ArrayList<LeaderBoardEntity> list) {
        this.entries = list;
        this.context = context;
        this.showHeader = false;
        app = ApplicationLevel.getInstance();
        requestManager = Glide.with(this.context);
    }

    public LeaderBoardAdapter(LeaderBoardActivity activity, ArrayList<LeaderBoardEntity> list, String hName, String hRank, String hMarks, String hProfileUrl) {
        this.entries = list;
        this.activity = activity;
        this.showHeader = true;
        this.headerName = hName;
        this.headerMarks = hMarks;
        this.headerRank = hRank;
        this.headerImageUrl = hProfileUrl;
        this.context = activity;
        app = ApplicationLevel.getInstance();
        requestManager = Glide.with(this.context);
    }

    @Override
    public int getItemCount() {
        // One extra row for the label or header at position 0.
        return entries.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Static and public, so it is shared by every adapter instance; this class only ever sets it
     * to true.
     */
    public static boolean loadingMore = false;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LeaderBoardViewHolder leaderBoardViewHolder = (LeaderBoardViewHolder)holder;
        String profileUrl;
        LeaderBoardEntity entry;
        // Only the header mode pages, and only when the last row is bound while no load is
        // running.
        if(showHeader && isLastItem(position) && !loadingMore) {
            checkLoadMore();
        }

        if(position == 0) {
            // Row 0 is bold; entry rows below are reset to normal because holders are reused
            // across positions.
            leaderBoardViewHolder.nameView.setTypeface(leaderBoardViewHolder.nameView.getTypeface(), Typeface.BOLD);
            leaderBoardViewHolder.rankView.setTypeface(leaderBoardViewHolder.rankView.getTypeface(), Typeface.BOLD);
            leaderBoardViewHolder.marksView.setTypeface(leaderBoardViewHolder.marksView.getTypeface(), Typeface.BOLD);

            if(!showHeader) {
                leaderBoardViewHolder.nameView.setText(app.getLocalizedString(R.string.name, "name"));
                leaderBoardViewHolder.marksView.setText(app.getLocalizedString(R.string.marks, "marks"));
                leaderBoardViewHolder.rankView.setText(app.getLocalizedString(R.string.rank, "rank"));
                // The label row hides the avatar and returns early, skipping the image load at the
                // end.
                leaderBoardViewHolder.avatarView.setVisibility(View.INVISIBLE);
                return;
            }

            leaderBoardViewHolder.nameView.setText(headerName);
            leaderBoardViewHolder.marksView.setText(headerMarks);
            leaderBoardViewHolder.rankView.setText(headerRank);
            profileUrl = headerImageUrl;
        } else {
            // Shifted by one because row 0 is the label or header row.
            entry = entries.get(position - 1);

            leaderBoardViewHolder.nameView.setTypeface(Typeface.create(leaderBoardViewHolder.nameView.getTypeface(), Typeface.NORMAL));
            leaderBoardViewHolder.rankView.setTypeface(Typeface.create(leaderBoardViewHolder.rankView.getTypeface(), Typeface.NORMAL));
            leaderBoardViewHolder.marksView.setTypeface(Typeface.create(leaderBoardViewHolder.marksView.getTypeface(), Typeface.NORMAL));

            leaderBoardViewHolder.nameView.setText(entry.getName());
            leaderBoardViewHolder.marksView.setText(entry.getMarksObtainer());
            leaderBoardViewHolder.rankView.setText(String.valueOf(entry.getRank()));

            profileUrl = entry.getProfileImageUrl();
        }
        // Made visible again in case this holder last showed the label row, which hides it.
        leaderBoardViewHolder.avatarView.setVisibility(View.VISIBLE);
        // Circle-cropped, falling back to the avatar drawable when the load fails.
        requestManager.load(profileUrl).apply(RequestOptions.circleCropTransform()).error(R.drawable.avatar).transition(DrawableTransitionOptions.withCrossFade()).into(leaderBoardViewHolder.avatarView);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.leaderboard_list_item, parent, false);
        return new LeaderBoardViewHolder(itemView);
    }

    private class LeaderBoardViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView rankView;
        private TextView marksView;
        private ImageView avatarView;

        public LeaderBoardViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.profile_name);
            rankView = itemView.findViewById(R.id.rank_text_view);
            marksView = itemView.findViewById(R.id.marks_text_view);
            avatarView = itemView.findViewById(R.id.profile_pic);
        }
    }
}
