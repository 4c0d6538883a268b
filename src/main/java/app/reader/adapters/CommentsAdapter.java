/*
 * Lists the comments of one discussion inside CommentDetailActivity: each row shows a round
 * avatar, the author name with a verified mark for admins, HTML comment text whose links open in a
 * custom tab or a view intent, the time and an optional image. A drop-down icon opens a popup menu
 * offering delete on the user's own comments and report comment or report user on other people's.
 * Each action runs as an AsyncTask on the thread pool; one task of each kind is kept, and starting
 * another cancels the previous one. The delete and report-comment tasks share one progress dialog
 * and turn a status string into a toast, a list change or a redirect to login.
 */
package app.reader.adapters;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.LinkClickMovementMethod;
import com.galridex.reader.utility.ReportUserTask;
import androidx.browser.customtabs.CustomTabsIntent;
import app.network.ApiClient;
import app.network.ApiResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final CommentDetailActivity activity;
    /**
     * Current user's id, compared case-insensitively with each comment's author to choose which
     * menu items show.
     */
    private final String userId;
    /**
     * Discussion feed id, sent as the activityId argument of delete and report requests and handed
     * to DiscussionFragment after a successful delete.
     */
    private final String feedId;
    private final RequestManager requestManager;
    private ArrayList<CommentsEntity> comments;
    private final ApplicationLevel app;
    /**
     * Last started task of each kind, held so that a new request can cancel the one that may still
     * be running.
     */
    private DeleteCommentTask deleteTask;
    private ReportCommentTask reportTask;
    private ReportUserTask reportUserTask;
    /**
     * Shared by both inner task classes: created in onPreExecute when absent and set back to null
     * after dismissal, so the next task builds a fresh one with its own message.
     */
    private ProgressDialog progressDialog;

    public CommentsAdapter(CommentDetailActivity activity, DiscussionEntity discussionEntity) {
        this.activity = activity;
        this.comments = discussionEntity.getComments();
        this.feedId = discussionEntity.getFeedId();
        app = ApplicationLevel.getInstance();
        userId = app.getUserId();
        requestManager = Glide.with(activity);
    }

    @Override
    public int getItemCount() {
        // Null and empty lists both give zero rows.
        if (comments != null && comments.size() > 0) {
            return comments.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it shifts for every row below a removed comment.
        return position;
    }

    /**
     * Creates the list on first use, appends at the end and redraws every row rather than
     * announcing a single insertion.
     */
    public void addComment(CommentsEntity comment) {
        if (comments == null) {
            comments = new ArrayList<>();
        }
        comments.add(comment);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list object, so a caller shares any later change to it.
     */
    public ArrayList<CommentsEntity> getComments() {
        return comments;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item_view, parent, false);
        return new CommentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CommentViewHolder commentViewHolder = (CommentViewHolder) holder;

        CommentsEntity entity = comments.get(position);

        commentViewHolder.dropDownIcon.setVisibility(View.VISIBLE);
        // The lambda keeps the position from this bind; a delete later removes the row at that
        // index, and the full refresh after a delete rebinds every row with its current position.
        commentViewHolder.dropDownIcon.setOnClickListener(view -> showOverflowMenu(entity, position, view));


        RequestBuilder<Drawable> builder = requestManager
                .load(entity.getProfileUrl())
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar);
        builder.transition(DrawableTransitionOptions.withCrossFade())
                .into(commentViewHolder.profileImage);

        commentViewHolder.nameView.setText(entity.getName());


        if (entity.isAdmin()) {
            commentViewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_verified_account,
                    0);
        } else {
            // Cleared here because a recycled holder may still show the mark from an earlier admin
            // row.
            commentViewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // A new movement method is set per bind: a link tap tries the custom tab intent from
        // AppUtils and falls back to a plain ACTION_VIEW intent when that returns null.
        commentViewHolder.commentText.setMovementMethod(new LinkClickMovementMethod() {
            @Override
            public void onLinkClicked(String url) {
                CustomTabsIntent tabOpener = AppUtils
                        .getCustomTabsIntent(
                                commentViewHolder.commentText.getContext());
                if (tabOpener != null) {
                    tabOpener.launchUrl(commentViewHolder.commentText.getContext(), Uri.parse(url));
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    commentViewHolder.commentText.getContext().startActivity(intent);
                }
            }
        });
        // The comment body is stored as HTML and rendered to styled text; links inside it are
        // handled by the movement method set above.
        commentViewHolder.commentText.setText(Html.fromHtml(entity.getCommentHtml()));
        commentViewHolder.timeView.setText(entity.getTime());

        // The image view is hidden again when a comment has no image, since a recycled holder may
        // still show one from an earlier row.
        if (entity.getImgUrl() != null) {
            requestManager
                    .load(entity.getImgUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(commentViewHolder.commentImage);
            commentViewHolder.commentImage.setVisibility(View.VISIBLE);
        } else {
            commentViewHolder.commentImage.setVisibility(View.GONE);
        }
    }

    /**
     * Titles come from the app's localized strings with the resource key as fallback. For another
     * user's comment, delete is hidden and both report items are shown; for the user's own
     * comment, both reports are hidden and delete keeps its state as inflated from the menu
     * resource.
     */
    private void showOverflowMenu(CommentsEntity entity, int position, View v) {

        final PopupMenu popupMenu = new PopupMenu(activity, v);
        popupMenu.getMenuInflater().inflate(R.menu.comments_overflow_menu, popupMenu.getMenu());

        final MenuItem deleteItem = popupMenu.getMenu().findItem(R.id.delete_comment);
        final MenuItem reportCommentItem = popupMenu.getMenu().findItem(R.id.report_comment);
        final MenuItem reportUserItem = popupMenu.getMenu().findItem(R.id.report_user);

        deleteItem.setTitle(app.getLocalizedString(R.string.delete_comment, "delete_comment"));
        reportCommentItem.setTitle(app.getLocalizedString(R.string.reportcomment, "reportcomment"));
        reportUserItem.setTitle(app.getLocalizedString(R.string.reportuser, "reportuser"));

        if (!entity.getUserId().equalsIgnoreCase(userId)) {
            deleteItem.setVisible(false);
            reportUserItem.setVisible(true);
            reportCommentItem.setVisible(true);
        } else {
            reportUserItem.setVisible(false);
            reportCommentItem.setVisible(false);
        }

        popupMenu.setOnMenuItemClickListener(menuItem -> onMenuItemClick(position, entity, menuItem));

        popupMenu.show();

    }

    /**
     * Dispatches by item id and always returns false. Report user is refused for admin authors,
     * report comment needs a logged-in user and otherwise shows a login toast, and delete has no
     * extra check here.
     */
    private boolean onMenuItemClick(int position, CommentsEntity entity, MenuItem item) {

        if (item.getItemId() == R.id.delete_comment) {
            deleteComment(position, entity.getCommentId());
        } else if (item.getItemId() == R.id.report_user) {
            if (entity.isAdmin()) {
                return false;
            }
            reportUser(entity.getUserId());
        } else if (item.getItemId() == R.id.report_comment) {
            if (AppSettingsStore.getInstance(activity).isLoggedIn()) {
                reportComment(entity.getCommentId());
            } else {
                Toast.makeText(activity, app.getLocalizedString(R.string.default_login_alert, "default_login_alert"), Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }


    /**
     * Cancels any delete still in flight before starting a new one for this row position and
     * comment id.
     */
    private void deleteComment(int position, String commentId) {
        if (deleteTask != null) {
            deleteTask.cancel(true);
        }
        deleteTask = new DeleteCommentTask(position);
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentId);
    }

    private void reportComment(String commentId) {
        if (reportTask != null) {
            reportTask.cancel(true);
        }
        reportTask = new ReportCommentTask();
        reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentId);
    }

    /**
     * Reporting a user is handed to ReportUserTask, built with the activity, under the same
     * cancel-then-start rule.
     */
    private void reportUser(String userId) {
        if (reportUserTask != null) {
            reportUserTask.cancel(true);
        }
        reportUserTask = new ReportUserTask(activity);
        reportUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId);
    }

    /**
     * Deletes one comment on the server and, on success, removes it from the list at the position
     * captured when the menu was built.
     */
    public class DeleteCommentTask extends AsyncTask<String, Void, String> {
        private int position;

        DeleteCommentTask(int position) {
            this.position = position;
        }

        @Override
        protected String doInBackground(String... params) {
            String response;

            if (!AppUtils.isNetworkConnected(activity)) {
                return "no_internet";
            } else {
                Map<String, String> args = new HashMap<>();
                ApiResponse iResp;
                args.put("activityId", feedId);
                try {
                    // The comment id goes into the path, for example comments/42/delete, and the
                    // feed id goes in as activityId.
                    iResp = ApiClient.postRequest("comments/" + params[0] + "/delete", args);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }

                if (iResp.getBody().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else {
                    response = iResp.getStatusCode() == 200 ? "true" : "false";
                }

            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // Dismissed before the switch, so every outcome, including the login redirect, leaves
            // no spinner behind.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            switch (response) {

                case "true":
                    // Flags DiscussionFragment to refresh and hands it the same list object, now
                    // one shorter, together with this feed id; the adapter then redraws every row.
                    DiscussionFragment.needsRefreshOther = true;
                    comments.remove(position);
                    // pending comments and its feedId will be set here
                    DiscussionFragment.pendingComments = comments;
                    DiscussionFragment.pendingFeedId = feedId;
                    notifyDataSetChanged();
                    break;

                case "no_internet":
                    Toast.makeText(activity, app.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;

                case "Auth token do not match":
                    // On an auth mismatch the user is sent to login and this activity is closed.
                    cancel(true);
                    AppUtils.redirectToLogin(activity);
                    activity.finish();
                    break;

                case "false":
                    Toast.makeText(activity, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A non-cancelable spinner is built only when no dialog exists; a dialog already made
            // by another task is shown as it is, keeping its message.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(app.getLocalizedString(R.string.deleting_comment, "deleting_comment"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

        }
    }

    /**
     * Reports one comment as abuse; unlike deletion it leaves the list unchanged and only shows a
     * toast.
     */
    public class ReportCommentTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Starts as false, so an exception leaves iResp null and the result stays false
            // instead of returning early.
            String response = "false";

            if (!AppUtils.isNetworkConnected(activity)) {
                response = "no_internet";
            } else {
                Map<String, String> args = new HashMap<>();
                ApiResponse iResp = null;
                args.put("activityId", feedId);
                try {
                    iResp = ApiClient.postRequest("comments/" + params[0] + "/reportabuse", args);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                if (iResp != null) {
                    if (iResp.getBody().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    } else {
                        response = iResp.getStatusCode() == 200 ? "true" : "false";
                    }
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            switch (response) {

                case "true":
                    Toast.makeText(activity, app.getLocalizedString(R.string.comment_reported, "comment_reported"), Toast.LENGTH_SHORT).show();
                    break;

                case "false":
                    Toast.makeText(activity, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;

                case "no_internet":
                    Toast.makeText(activity, app.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;

                case "Auth token do not match":
                    cancel(true);
                    AppUtils.redirectToLogin(activity);
                    activity.finish();
                    break;

                // Any other string also ends in the generic error toast.
                default:
                    Toast.makeText(activity, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(app.getLocalizedString(R.string.reporting_comment, "reporting_comment"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

    }

    /**
     * Holds the six views of a comment row, looked up once when the row is inflated.
     */
    private static class CommentViewHolder extends RecyclerView.ViewHolder {

        private final ImageView profileImage;

        private final ImageView dropDownIcon;

        private final ImageView commentImage;

        private final TextView nameView;

        private final TextView timeView;

        private final TextView commentText;

        public CommentViewHolder(View itemView) {
            super(itemView);
            profileImage = (ImageView) itemView.findViewById(R.id.profile_pic);
            dropDownIcon = (ImageView) itemView.findViewById(R.id.drop_down_icon);
            commentImage = (ImageView) itemView.findViewById(R.id.comment_image);
            nameView = (TextView) itemView.findViewById(R.id.profile_name);
            timeView = (TextView) itemView.findViewById(R.id.timestamp);
            commentText = (TextView) itemView.findViewById(R.id.txt_comment);
        }
    }

}
