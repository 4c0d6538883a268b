/*
 * Lists course reviews, either as a short list on a store course page or as the paged list of the
 * review detail screen. Binding the last row on the detail screen can ask the activity for the
 * next page, gated by a static flag that all instances share. The delete icon on the user's own
 * review starts an AsyncTask that posts a delete request. Its string result decides whether the
 * row is removed, a message is shown or the user is sent to login.
 */
package app.reader.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import app.network.ApiClient;
import app.network.ApiResponse;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.ReviewDetailActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.entities.ReviewsEntity;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows course reviews. Deletes remove rows from the caller's list directly, once the server has
 * deleted the review, because the list is held by reference.
 */
public class CourseReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private DeleteReviewTask deleteTask;
    private String courseId;
    private Context context;
    /**
     * True on the detail screen, which enables paging on the last row and skips the store page's
     * visibility update after a delete.
     */
    private boolean isReviewDetail = false;
    private ReviewDetailActivity reviewDetailActivity;
    /**
     * Static, so every instance reads the same value; this class only sets it to true, and while
     * it stays true binding requests no further page.
     */
    public static boolean loadMoreRequested = false;
    private ArrayList<ReviewsEntity> reviews;
    private RequestManager imageLoader;
    private ApplicationLevel appLevel;

    /**
     * Leaves reviewDetailActivity null, so paging works only through the other constructor;
     * isReviewDetail should be false here.
     */
    public CourseReviewAdapter(Context context, ArrayList<ReviewsEntity> reviews, String courseId, boolean isReviewDetail) {
        this.reviews = reviews;
        this.context = context;
        this.isReviewDetail = isReviewDetail;
        this.courseId = courseId;
        appLevel = ApplicationLevel.getInstance();
        this.imageLoader = Glide.with(this.context);
    }

    public CourseReviewAdapter(ReviewDetailActivity activity, ArrayList<ReviewsEntity> reviews, String courseId) {
        this.reviews = reviews;
        this.context = activity;
        this.reviewDetailActivity = activity;
        isReviewDetail = true;
        this.courseId = courseId;
        appLevel = ApplicationLevel.getInstance();
        this.imageLoader = Glide.with(this.context);
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final ReviewViewHolder reviewViewHolder = (ReviewViewHolder) holder;
        // Paging starts when the last row is bound, that is, when the user scrolls to the end of
        // the list.
        if(isReviewDetail && isLastPosition(position) && !loadMoreRequested)
            loadMoreIfNeeded();

        final ReviewsEntity reviewsEntity = reviews.get(position);
        reviewViewHolder.ownerNameView.setText(reviewsEntity.getOwnerName());
        reviewViewHolder.reviewTextView.setText(reviewsEntity.getReviewTextm());
        reviewViewHolder.ratingBar.setRating(reviewsEntity.getRating());
        reviewViewHolder.timestampView.setText(reviewsEntity.getCreatedDate());

        if(reviewsEntity.isFeatured()) {
            reviewViewHolder.featuredTagView.setText(appLevel.getLocalizedString(R.string.featured, "featured"));
            reviewViewHolder.featuredTagView.setVisibility(View.VISIBLE);
        } else {
            reviewViewHolder.featuredTagView.setVisibility(View.GONE);
        }

        if(reviewsEntity.isMyReview()) {
            reviewViewHolder.myReviewTagView.setText(appLevel.getLocalizedString(R.string.my_review, "my_review"));
            reviewViewHolder.myReviewTagView.setVisibility(View.VISIBLE);
            reviewViewHolder.deleteButton.setVisibility(View.VISIBLE);
        } else {
           reviewViewHolder.myReviewTagView.setVisibility(View.GONE);
           reviewViewHolder.deleteButton.setVisibility(View.GONE);
        }

        if(reviewsEntity.isVerifiedPurchase()) {
            reviewViewHolder.verifiedTagView.setText(appLevel.getLocalizedString(R.string.verified, "verified"));
            reviewViewHolder.verifiedTagView.setVisibility(View.VISIBLE);
        } else {
            reviewViewHolder.verifiedTagView.setVisibility(View.GONE);
        }

        // Falls back to the avatar drawable when the profile image fails to load.
        imageLoader.load(reviewsEntity.getProfileImageUrl()).apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(reviewViewHolder.profileImageView);

        // The listener reads the holder's position at click time rather than the bound position,
        // which may be stale after rows are removed.
        reviewViewHolder.deleteButton.setOnClickListener(view -> onDeleteClick(reviewViewHolder, view));
    }

    private void onDeleteClick(ReviewViewHolder holder, View view) {
        final int position = holder.getAdapterPosition();
        // NO_POSITION means the row is being removed or is not laid out yet, so the click is
        // ignored.
        if (position == RecyclerView.NO_POSITION) return;
        deleteReview(reviews.get(position));
    }

    private boolean isLastPosition(int position) {
        return reviews.size() - 1 == position;
    }

    // Requests the next page only when the list already holds everything up to the current offset.
    private void loadMoreIfNeeded() {
        // Assumes pages of 12; with skip 24 the list must hold 36, so a list of 30 means the last
        // page came back short and nothing more is requested.
        int loadCount = reviewDetailActivity.getSkip() + 12;
        if (reviews.size() < loadCount) return ;
        loadMoreRequested = true;
        reviewDetailActivity.loadReviews();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.course_reviews_list_item, parent, false);
        return new ReviewViewHolder(view);
    }

    public void refreshReviews() {
        notifyDataSetChanged();
    }

    private void deleteReview(ReviewsEntity review) {
        // Only the latest delete task is tracked. Earlier ones are left to run to completion.
        deleteTask = new DeleteReviewTask(review);
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, review.getId());
    }

    public class DeleteReviewTask extends AsyncTask<String, Void, String> {
        private final ReviewsEntity review;

        DeleteReviewTask(ReviewsEntity review) {
            this.review = review;
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the review id; with course "c1" and review "r9" this posts to
            // "/courses/c1/review/r9/delete".
            String url = "/courses/" + courseId + "/review/" + params[0] + "/delete";

            // When offline, no request is made and "no_internet" is returned for onPostExecute to
            // report.
            if (AppUtils.isNetworkConnected(context)) {

                int sessionCount = AppUtils.sessionCounter;
                // The delete request carries no parameters.
                HashMap<String, String> queryParams = new HashMap<String, String>();
                ApiResponse apiResponse;
                try {
                    apiResponse = ApiClient.postRequest(url, queryParams);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }
                // The auth-mismatch body is checked before the status code, so it sends the user
                // to login whatever the status.
                if (apiResponse.getBody().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else if (apiResponse.getStatusCode() != 200) {
                    return "false";
                } else {
                    return "true";
                }

            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            switch (s) {
                case "true":
                    // The row is found again, as other rows may have moved while the request ran.
                    int position = reviews.indexOf(review);
                    if (position >= 0) {
                        reviews.remove(position);
                        notifyItemRemoved(position);
                    }
                    break;
                case "no_internet":
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    // The context must be an Activity here, as it is finished after the redirect
                    // to login.
                    AppUtils.redirectToLogin(context);
                    ((Activity) context).finish();
                    break;
                default:
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
            // Runs for every result, not only success, and on the store page the context must be a
            // StoreCourseDetailActivity or the cast fails.
            if(!isReviewDetail) {
                ((StoreCourseDetailActivity) context).updateReviewsVisibility();
            }
        }
    }

    private class ReviewViewHolder extends RecyclerView.ViewHolder {

        private TextView reviewTextView;
        private TextView myReviewTagView;
        private TextView featuredTagView;
        private TextView verifiedTagView;
        private TextView ownerNameView;
        private TextView timestampView;
        private ImageView deleteButton;
        private RatingBar ratingBar;
        private ImageView profileImageView;

        public ReviewViewHolder(View itemView) {
            super(itemView);

            reviewTextView = itemView.findViewById(R.id.user_review_text_view);
            myReviewTagView = itemView.findViewById(R.id.my_review_tag_text_view);
            featuredTagView = itemView.findViewById(R.id.featured_tag_text_view);
            verifiedTagView = itemView.findViewById(R.id.verified_tag_text_view);
            ownerNameView = itemView.findViewById(R.id.profile_name);
            timestampView = itemView.findViewById(R.id.timestamp);
            deleteButton = itemView.findViewById(R.id.delete_btn);
            ratingBar = itemView.findViewById(R.id.user_rating_bar);
            profileImageView = itemView.findViewById(R.id.profile_pic);
        }
    }
}
