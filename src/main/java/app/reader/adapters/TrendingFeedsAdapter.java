/*
 * Renders a discussion feed in a RecyclerView: author avatar and name, HTML post text, an optional
 * image sized to its aspect ratio, timestamp, comment count and pin marker. Binding the last row
 * asks TrendingFeedsActivity for the next page, guarded by the shared static loadingMore flag. The
 * comment-count link and the answer button both open CommentDetailActivity with the discussion
 * attached. setDiscussions swaps in a new list and redraws everything.
 */
package app.reader.adapters;

import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.TrendingFeedsActivity;
import com.galridex.reader.entities.DiscussionEntity;

import java.util.ArrayList;
import java.util.Locale;

public class TrendingFeedsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<DiscussionEntity> discussions;
    private TrendingFeedsActivity activity;
    private ApplicationLevel application;
    private RequestManager requestManager;
    /**
     * Static, so it is shared by every instance. It is set true when a page request starts, and
     * TrendingFeedsActivity clears it when the page arrives.
     */
    public static boolean loadingMore = false;
    /**
     * One ConstraintSet is reused for every row; clone overwrites its contents from the row's
     * layout each time, so nothing carries over between rows.
     */
    private ConstraintSet constraintSet = new ConstraintSet();

    public TrendingFeedsAdapter(TrendingFeedsActivity activity, ArrayList<DiscussionEntity> discussionEntities) {
        this.discussions = discussionEntities;
        this.activity = activity;
        this.application = ApplicationLevel.getInstance();
        // Glide requests are tied to the activity, so image loads follow the activity's lifecycle.
        requestManager = Glide.with(this.activity);
    }

    private boolean isLastPosition(int pos) {
        return (discussions.size() - 1 == pos);
    }

    private void openComments(DiscussionEntity discussion, View view) {
        Intent commentIntent = new Intent(activity, CommentDetailActivity.class);
        // The entity travels as an Intent extra under "comments_data", so DiscussionEntity must be
        // Serializable or Parcelable.
        commentIntent.putExtra("comments_data", discussion);
        activity.startActivity(commentIntent);
    }

    /**
     * Opens the same screen with the same extra as openComments, so the answer button and the
     * comment link lead to the same place.
     */
    private void openAnswer(DiscussionEntity discussion, View view) {
        Intent commentIntent = new Intent(activity, CommentDetailActivity.class);
        commentIntent.putExtra("comments_data", discussion);
        activity.startActivity(commentIntent);

    }

    // Loads the next page only when the current list filled the previous one
    private void requestMoreFeeds() {
        // For example, with getSkip returning 24 and 30 discussions loaded, 30 is below 36, so no
        // page is requested.
        if (discussions.size() < (activity.getSkip() + 12)) {
            return;
        }
        loadingMore = true;
        activity.loadFeed("");
    }

    @Override
    public int getItemCount() {
        return discussions.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow a discussion when setDiscussions replaces the
        // list.
        return position;
    }


    public void setDiscussions(ArrayList<DiscussionEntity> discussions) {
        this.discussions = discussions;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        // The page request starts before the row is filled, as soon as the final item is bound.
        if (isLastPosition(i) && !loadingMore) {
            requestMoreFeeds();
        }

        final TrendingViewHolder holder = (TrendingViewHolder) viewHolder;
        final DiscussionEntity discussion = discussions.get(i);

        // The avatar is cropped to a circle and cross-faded in; if loading fails, the built-in
        // avatar drawable is shown.
        requestManager.load(discussion.getProfileImageUrl())
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.profileImage);

        holder.profileName.setText(discussion.getName());
        if (discussion.isAdmin()) {

            holder.profileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);
        } else {
            // Clearing the drawable matters because a recycled row may still show the badge from
            // an admin post.
            holder.profileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // LinkMovementMethod makes links in the HTML post tappable instead of plain styled text.
        holder.questionText.setMovementMethod(LinkMovementMethod.getInstance());
        holder.questionText.setText(Html.fromHtml(discussion.getPostHtml()));
        if (discussion.getImgUrl() != null) {
            constraintSet.clone(holder.container);


            // Sets the image's ratio to "width:height", for example 800 and 600 give "800:600", so
            // the view takes its final height before Glide loads the picture; Locale.US keeps the
            // digits in ASCII.
            constraintSet.setDimensionRatio(holder.feedImage.getId(), String.format(Locale.US, "%d:%d", discussion.getImgWidth(), discussion.getImgHeight()));
            constraintSet.applyTo(holder.container);

            requestManager.load(discussion.getImgUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(holder.feedImage);

            holder.feedImage.setVisibility(View.VISIBLE);
        } else {
            holder.feedImage.setVisibility(View.GONE);
        }

        holder.timestamp.setText(discussion.getCreatedDate());

        // A null or empty comment list hides the link with INVISIBLE, which keeps its space so the
        // row layout does not shift.
        if (discussion.getComments() != null && discussion.getComments().size() > 0) {
            holder.commentsCount.setText(application.getFormattedLocalizedString(R.string.view_comment, "view_comment", discussion.getComments().size()));
            holder.commentsCount.setVisibility(View.VISIBLE);
        } else
            holder.commentsCount.setVisibility(View.INVISIBLE);

        holder.dropDownIcon.setVisibility(View.GONE);

        if (discussion.isPinned())
            holder.pinIcon.setVisibility(View.VISIBLE);
        else
            holder.pinIcon.setVisibility(View.GONE);

        // Listeners are set again on every bind so a recycled row acts on its current discussion,
        // not the one it showed before.
        holder.commentsCount.setOnClickListener(view -> openComments(discussion, view));
        holder.answerButton.setOnClickListener(view -> openAnswer(discussion, view));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.discussion_feed_item, viewGroup, false);
        return new TrendingViewHolder(view);
    }

    private class TrendingViewHolder extends RecyclerView.ViewHolder {

        ImageView profileImage;
        ImageView dropDownIcon;
        TextView profileName;
        TextView questionText;
        ImageView feedImage;
        TextView timestamp;
        TextView answerButton;
        TextView commentsCount;
        ConstraintLayout container;
        ImageView pinIcon;

        public TrendingViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.linearLayout);
            profileImage = itemView.findViewById(R.id.profile_pic);
            dropDownIcon = itemView.findViewById(R.id.drop_down_icon);
            feedImage = itemView.findViewById(R.id.feed_image);
            pinIcon = itemView.findViewById(R.id.pin_icon);
            profileName = itemView.findViewById(R.id.profile_name);
            timestamp = itemView.findViewById(R.id.timestamp);
            questionText = itemView.findViewById(R.id.txt_question);
            answerButton = itemView.findViewById(R.id.btn_answer);
            commentsCount = itemView.findViewById(R.id.txt_comments_count);
        }
    }

}
