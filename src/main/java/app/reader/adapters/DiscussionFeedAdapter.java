/*
 * Shows a discussion feed in a RecyclerView: adapter position 0 is a header holding a "start
 * discussion" prompt and a horizontal row of group tabs, and each later position p shows
 * discussions.get(p - 1). Binding the last feed item calls loadMore, which asks the owning
 * DiscussionFragment for the next page and uses the static loadingMore flag and the fragment's
 * skip value to avoid duplicate or pointless requests. Tapping a group tab marks it active in the
 * shared groups list, clears the feed, resets skip to 0 and reloads through the fragment with a
 * filter chosen from isCourse and feedType. The overflow menu on each post starts AsyncTasks that
 * delete or report posts; they share one progressDialog and map the server reply to a result
 * string that drives list removal, refresh flags, toasts or a redirect to login.
 */
package app.reader.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.LinkClickMovementMethod;
import com.galridex.reader.utility.ReportUserTask;
import app.network.ApiClient;
import app.network.ApiResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscussionFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so one flag is shared by every adapter instance; loadMore sets it to true and
     * onBindViewHolder reads it so that rebinding the last item does not request the same page
     * again. Nothing in this class sets it back to false.
     */
    public static boolean loadingMore;
    /**
     * Tabs shown in the header row; the tab adapter reads and writes this same list and
     * startDiscussion passes it on. It is filled either with fixed tabs by populateDefaultGroups
     * or with server groups by GroupsLoadTask, and one entry is marked active at a time.
     */
    private final ArrayList<GroupEntity> groups = new ArrayList<>();
    /**
     * Feed items in load order; addDiscussions appends each new page, and the header offset means
     * adapter position p holds element p - 1.
     */
    private final ArrayList<DiscussionEntity> discussions = new ArrayList<>();
    private final AppSettingsStore prefs;
    private final String circleId;
    private final String feedType;
    private final String currentUserId;
    private final ApplicationLevel appLevel;
    private final DiscussionFragment discussionFragment;
    /**
     * One instance reused for every bind; each use clones the current holder's layout first, so no
     * constraints carry over from another row.
     */
    private final ConstraintSet constraintSet = new ConstraintSet();
    private final boolean isCourse;
    private final String courseId;
    private final String itemId;
    private final boolean isCourseDownloaded;
    private final boolean isSample;
    /**
     * Stays null when the fragment has neither a context nor an activity at construction time,
     * which is why every image load below checks it first.
     */
    private RequestManager glideRequests;
    /**
     * Shared by DeletePostTask and ReportPostTask; it is created on demand in onPreExecute and set
     * back to null when dismissed, so the next task builds a fresh one with its own message.
     */
    private ProgressDialog progressDialog;
    /**
     * Each task field holds the last task of its kind so a new request can cancel the previous one
     * before starting.
     */
    private DeletePostTask deleteTask;
    private ReportPostTask reportTask;
    private ReportUserTask reportUserTask;
    /**
     * Only ever set to true, and only when the settings store reports a course platform.
     */
    private boolean isModerator = false;

    /**
     * Stores the feed settings and reads the current user id once; the Glide manager is tied to
     * the fragment's context when available, falling back to its activity.
     */
    public DiscussionFeedAdapter(DiscussionFragment discussionFragment, String feedType, boolean isCourse, String circleId, String courseId, String itemId, boolean isCourseDownloaded, boolean isSample) {
        this.circleId = circleId;
        this.feedType = feedType;
        this.courseId = courseId;
        this.itemId = itemId;
        this.discussionFragment = discussionFragment;
        this.isCourse = isCourse;
        this.isCourseDownloaded = isCourseDownloaded;
        this.isSample = isSample;

        appLevel = ApplicationLevel.getInstance();
        prefs = AppSettingsStore.getInstance(discussionFragment.getActivity());
        currentUserId = appLevel.getUserId();

        if (discussionFragment.getContext() != null) {
            glideRequests = Glide.with(discussionFragment.getContext());
        } else if (discussionFragment.getActivity() != null) {
            glideRequests = Glide.with(discussionFragment.getActivity());
        }

        if (prefs.isCoursePlatform()) {
            isModerator = true;
        }

    }

    /**
     * Opening the composer is allowed for course feeds, moderators, or when there is more than one
     * group; a fetched list always begins with a synthetic "All" entry, so a size of 2 means the
     * user belongs to one real group.
     */
    private void startDiscussion(View view) {
        if (isCourse || isModerator || groups != null && groups.size() > 1) {
            // Sample courses stop here with a toast instead of opening the composer.
            if (isSample) {
                Toast.makeText(discussionFragment.getActivity(), appLevel.getLocalizedString(R.string.enroll_in_course_alert, "enroll_in_course_alert"), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(discussionFragment.getActivity(), StartDiscussionActivity.class);
            // The composer gets the same profile thumbnail URL the header uses, built from the
            // current user id.
            String imgUrl = "https://server.example/readerapi/profile/" + appLevel.getUserId() + "/thumb";
            intent.putExtra("profile_url", imgUrl);
            // Course context (circle, course and item ids plus the downloaded flag) is only
            // attached for course feeds.
            if (isCourse) {
                intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                intent.putExtra("IS_FROM_COURSE", true);
                intent.putExtra("CIRCLE_ID", circleId);
                intent.putExtra("COURSE_ID", courseId);
                intent.putExtra("ITEM_ID", itemId);

            }
            // Moderators get the IS_COURSE flag instead of a group list; everyone else receives
            // the current groups so the composer can offer them.
            if (isModerator) {
                intent.putExtra("IS_COURSE", true);
            } else {
                intent.putExtra("groups_data", groups);
            }
            discussionFragment.getActivity().startActivity(intent);
        } else {
            Toast.makeText(discussionFragment.getActivity(), appLevel.getLocalizedString(R.string.user_not_part_of_any_group_alert, "user_not_part_of_any_group_alert"), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final Context context = parent.getContext();
        // View type values come from getItemViewType: 0 for the header at position 0, 1 for every
        // feed row.
        if (viewType == 0) { // Header Layout
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.discussion_feed_item_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.discussion_feed_item, parent, false);
            return new FeedItemViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof FeedItemViewHolder) {
            // Position 0 is the header, so feed items are shifted by one
            --i;
            // isLastItem works on the shifted index, so with 12 discussions the row at adapter
            // position 12 gives i = 11, matches size - 1 and triggers loadMore unless a load is
            // already pending.
            if (isLastItem(i) && !loadingMore) {
                loadMore();
            }

            final FeedItemViewHolder viewHolder = (FeedItemViewHolder) holder;
            final DiscussionEntity discussionEntity = this.discussions.get(i);

            final int index = i;
            // The index is captured at bind time and later handed to DeletePostTask, which removes
            // that element when the server confirms the deletion.
            viewHolder.dropDownIcon.setOnClickListener(view -> showOverflowMenu(discussionEntity, index, view));

            // Both branches set visibility because holders are recycled and may still show the pin
            // from an earlier post.
            if (!discussionEntity.isPinned()) {
                viewHolder.pinIcon.setVisibility(View.GONE);
            } else {
                viewHolder.pinIcon.setVisibility(View.VISIBLE);
            }

            // An empty course item title hides both the tag and the dot separator that goes with
            // it; a non-empty one shows both.
            if (discussionEntity.getCourseItemTitle().isEmpty()) {
                viewHolder.divider.setVisibility(View.GONE);
                viewHolder.courseItemTag.setVisibility(View.GONE);
            } else {
                viewHolder.courseItemTag.setText(discussionEntity.getCourseItemTitle());
                viewHolder.divider.setVisibility(View.VISIBLE);
                viewHolder.courseItemTag.setVisibility(View.VISIBLE);
            }


            // The author's picture is circle-cropped, fades in, and falls back to the default
            // avatar drawable if loading fails.
            if (this.glideRequests != null) {
                ((RequestBuilder) this.glideRequests.load(discussionEntity.getProfileImageUrl()).apply(RequestOptions.circleCropTransform()).error(R.drawable.avatar)).transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.profilePic);
            }

            if (discussionEntity.getImgUrl() != null) {

                // The image's aspect ratio is set before loading so the row has its final height;
                // a 1200 x 800 image gives the ratio string "1200:800", and Locale.US keeps the
                // digits ASCII whatever the device locale.
                constraintSet.clone(viewHolder.container);
                constraintSet.setDimensionRatio(viewHolder.feedImage.getId(), String.format(Locale.US, "%d:%d", discussionEntity.getImgWidth(), discussionEntity.getImgHeight()));
                constraintSet.applyTo(viewHolder.container);

                // The image is requested at its original size; the displayed height comes from the
                // dimension ratio applied above.
                if (this.glideRequests != null) {
                    ((RequestBuilder) this.glideRequests.load(discussionEntity.getImgUrl()).transition(DrawableTransitionOptions.withCrossFade()).override(Target.SIZE_ORIGINAL)).into(viewHolder.feedImage);
                }

                viewHolder.feedImage.setVisibility(View.VISIBLE);

            } else {
                viewHolder.feedImage.setVisibility(View.GONE);
            }

            viewHolder.profileName.setText(discussionEntity.getName());

            // Admin authors get a verified badge after their name; the else branch clears it
            // because a recycled holder may still carry it.
            if (discussionEntity.isAdmin()) {
                viewHolder.profileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);
            } else {
                viewHolder.profileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // A new movement method per bind captures this holder, so link taps always open from
            // the row's own context.
            viewHolder.questionText.setMovementMethod(new LinkClickMovementMethod() {
                @Override
                public void onLinkClicked(String url) {
                    // Links that begin with the organisation alias are sent as a plain ACTION_VIEW
                    // intent, leaving the system to choose which app handles them.
                    if (url.startsWith(prefs.getOrganisationAlias())) {
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        sendIntent.setData(Uri.parse(url));
                        viewHolder.questionText.getContext().startActivity(sendIntent);
                    } else {
                        try {

                            if (url.startsWith("/s/")) {
                                String domain = "https://server.example/readerapi/".replace("/readerapi/", "");
                                String newUrl = domain + url;
                                AppUtils.openLink(viewHolder.questionText.getContext(), newUrl, false);
                            }else {

                                // Other links open in a Custom Tab when AppUtils provides one,
                                // otherwise through an ACTION_VIEW intent.
                                CustomTabsIntent customTabsIntent = AppUtils.getCustomTabsIntent(viewHolder.questionText.getContext());

                                if (customTabsIntent != null) {
                                    customTabsIntent.launchUrl(viewHolder.questionText.getContext(), Uri.parse(url));
                                } else {
                                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                                    sendIntent.setData(Uri.parse(url));
                                    viewHolder.questionText.getContext().startActivity(sendIntent);
                                }
                            }
                        } catch (Exception e) {
                            // Any exception while opening a link is printed and dropped, so a tap
                            // that cannot be handled simply does nothing.
                            e.printStackTrace();
                        }
                    }
                }
            });

            // The post body is stored as HTML; fromHtml turns its anchors into link spans that the
            // movement method above handles.
            viewHolder.questionText.setText(Html.fromHtml(discussionEntity.getPostHtml()));
            viewHolder.answerButton.setText(this.appLevel.getLocalizedString(R.string.comment, "comment"));
            viewHolder.timestamp.setText(discussionEntity.getCreatedDate());

            // The "view comments" label carries the comment count and is shown only when there is
            // at least one comment; INVISIBLE rather than GONE keeps the row layout the same
            // height either way.
            if (discussionEntity.getComments() != null && discussionEntity.getComments().size() > 0) {
                viewHolder.commentsCount.setText(appLevel.getFormattedLocalizedString(R.string.view_comment, "view_comment", discussionEntity.getComments().size()));
                viewHolder.commentsCount.setVisibility(View.VISIBLE);
            } else {
                viewHolder.commentsCount.setVisibility(View.INVISIBLE);
            }

            // The comment count label and the comment button both lead to the same comment screen.
            viewHolder.commentsCount.setOnClickListener(view -> onCommentsClick(discussionEntity, view));

            viewHolder.answerButton.setOnClickListener(view -> onReplyClick(discussionEntity, view));

            viewHolder.feedImage.setOnClickListener(view -> openPostDetail(discussionEntity, view));
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            // Moderators on a non-course "All" feed get no tab row; in every other case
            // populateDefaultGroups runs on each header bind, and it only adds tabs when the
            // shared list is still empty.
            if (!isCourse && isModerator && feedType.equalsIgnoreCase("All")) {
                viewHolder.groupsRecyclerView.setVisibility(View.GONE);
            } else {
                viewHolder.groupTabsAdapter.populateDefaultGroups();
                viewHolder.groupsRecyclerView.setVisibility(View.VISIBLE);
            }

            // Course feeds show a chat hint in the prompt, other feeds a "start discussion" label.
            if (isCourse) {
                viewHolder.profileName.setText(this.appLevel.getLocalizedString(R.string.enter_chat_hint, "enter_chat_hint"));
            } else {
                viewHolder.profileName.setText(this.appLevel.getLocalizedString(R.string.start_discussion_label, "start_discussion_label"));
            }
            if (this.glideRequests != null) {
                String imgUrl = "https://server.example/readerapi/profile/" + appLevel.getUserId() + "/thumb";
                ((RequestBuilder) this.glideRequests.load(imgUrl).apply(RequestOptions.circleCropTransform()).error(R.drawable.avatar)).transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.profilePic);
            }

            viewHolder.postQuestionContainer.setOnClickListener(view -> startDiscussion(view));

            // Only the "All" feed shows the post prompt and its dividers; feedType is final, so
            // the same choice applies on every bind and nothing here needs to make them visible
            // again.
            if (!this.feedType.equalsIgnoreCase("All")) {
                viewHolder.postQuestionContainer.setVisibility(View.GONE);
                viewHolder.divider1.setVisibility(View.GONE);
                viewHolder.divider2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes the first group the only active one; an empty list is left unchanged.
     */
    public void resetGroupSelection() {
        if (groups != null && groups.size() > 0) {
            for (GroupEntity group : groups) {
                group.setIsActive(false);
            }
            groups.get(0).setIsActive(true);
        }
    }

    /**
     * Appends a page and refreshes the whole list, header included.
     */
    public void addDiscussions(ArrayList<DiscussionEntity> discussions) {
        this.discussions.addAll(discussions);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The extra item is the header, so an empty feed still has a count of 1 and shows the
        // prompt and tabs.
        return discussions.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return 0;
        } else {
            return 1;
        }
    }

    public void clearDiscussions() {
        discussions.clear();
        notifyDataSetChanged();
    }

    /**
     * Takes a discussion index, not an adapter position; with an empty list size - 1 is -1, so no
     * index matches.
     */
    private boolean isLastItem(int position) {
        return discussions.size() - 1 == position;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /**
     * Builds the per-post menu and sets its titles from localized strings.
     */
    private void showOverflowMenu(DiscussionEntity discussionEntity, int index, View v) {

        PopupMenu popup = new PopupMenu(discussionFragment.getActivity(), v);
        popup.getMenuInflater().inflate(R.menu.discussion_overflow_menu, popup.getMenu());

        MenuItem reportPost = popup.getMenu().findItem(R.id.report_post);

        MenuItem deletePost = popup.getMenu().findItem(R.id.delete_post);

        MenuItem reportUser = popup.getMenu().findItem(R.id.report_user);

        reportPost.setTitle(appLevel.getLocalizedString(R.string.reportabuse, "reportabuse"));
        deletePost.setTitle(appLevel.getLocalizedString(R.string.delete_post, "delete_post"));
        reportUser.setTitle(appLevel.getLocalizedString(R.string.reportuser, "reportuser"));

        // On a non-"All" feed, or on the user's own post, only "delete" stays visible; on someone
        // else's post in the "All" feed, delete is hidden and both report items are shown.
        if (!feedType.equalsIgnoreCase("All") || discussionEntity.getOwnerId().equalsIgnoreCase(currentUserId)) {
            reportPost.setVisible(false);
            reportUser.setVisible(false);
        } else {
            deletePost.setVisible(false);
            reportUser.setVisible(true);
            reportPost.setVisible(true);
        }

        popup.setOnMenuItemClickListener(item -> onMenuItemClick(index, discussionEntity, item));

        popup.show();
    }

    /**
     * Every path returns false, so the menu click is not reported as consumed; the chosen action
     * has already been started by then.
     */
    private boolean onMenuItemClick(int index, DiscussionEntity discussionEntity, MenuItem item) {
        if (item.getItemId() == R.id.delete_post) {
            deletePost(index, discussionEntity.getFeedId());
            return false;
        } else if (item.getItemId() == R.id.report_user) {
            // Posts by admins are never passed to reportUser.
            if (discussionEntity.isAdmin()) {
                return false;
            } else {
                reportUser(discussionEntity.getOwnerId());
            }
        } else if (item.getItemId() == R.id.report_post) {

            // Reporting a post requires a logged-in user; otherwise a login prompt toast is shown.
            if (prefs.isLoggedIn()) {
                reportPost(discussionEntity.getFeedId());
            } else {
                Toast.makeText(discussionFragment.getActivity(), appLevel.getLocalizedString(R.string.default_login_alert, "default_login_alert"), Toast.LENGTH_SHORT).show();
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Cancels any delete still running before starting a new one; the list index travels with the
     * task so the right row can be removed on success.
     */
    private void deletePost(int index, String feedId) {
        if (deleteTask != null)
            deleteTask.cancel(true);
        deleteTask = new DeletePostTask(index);
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedId);
    }

    private void reportPost(String feedId) {
        if (reportTask != null)
            reportTask.cancel(true);
        reportTask = new ReportPostTask();
        reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedId);
    }

    /**
     * Called from onMenuItemClick with the post owner's id, which is passed straight to
     * ReportUserTask.
     */
    private void reportUser(String feedId) {
        if (reportUserTask != null)
            reportUserTask.cancel(true);
        reportUserTask = new ReportUserTask(discussionFragment.getActivity());
        reportUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedId);
    }

    private void onCommentsClick(DiscussionEntity discussionEntity, View view) {
        openComments(discussionEntity);
    }

    private void onReplyClick(DiscussionEntity discussionEntity, View view) {
        openComments(discussionEntity);
    }

    /**
     * Sends the whole post entity to CommentDetailActivity; course context and the sample flag are
     * added only for course feeds.
     */
    private void openComments(DiscussionEntity discussionEntity) {

        Intent toCommentDetail = new Intent(discussionFragment.getActivity(), CommentDetailActivity.class);
        toCommentDetail.putExtra("comments_data", discussionEntity);
        if (isCourse) {
            toCommentDetail.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
            toCommentDetail.putExtra("COURSE_ID", courseId);
            toCommentDetail.putExtra("ITEM_ID", itemId);
            toCommentDetail.putExtra("IS_SAMPLE", isSample);
        }
        discussionFragment.getActivity().startActivity(toCommentDetail);

    }

    /**
     * Same extras as openComments, but opens PostDetailActivity, which is reached by tapping the
     * post image.
     */
    private void openPostDetail(DiscussionEntity discussionEntity, View view) {

        Intent intent = new Intent(discussionFragment.getActivity(), PostDetailActivity.class);
        intent.putExtra("comments_data", discussionEntity);
        if (isCourse) {
            intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("ITEM_ID", itemId);
            intent.putExtra("IS_SAMPLE", isSample);
        }
        discussionFragment.getActivity().startActivity(intent);
    }

    /**
     * Fewer than 12 loaded items means even the first page was not full, so no further paging is
     * attempted.
     */
    private void loadMore() {
        if (discussions.size() < 12) {
            return;
        }
        // Fewer items than requested so far means the feed has no more pages
        if (discussions.size() < discussionFragment.getSkip() + 12) {
            // When getSkip() is 12 and 24 items are loaded, 24 < 24 is false and the next page is
            // requested; with 20 items the check is true and the end-of-feed marker is shown.
            discussionFragment.showFeedEnd();
        } else {
            // The flag is set before calling loadFeed so that a rebind of the last row during the
            // request does not start a second load.
            loadingMore = true;
            discussionFragment.loadFeed(feedType);
        }
    }

    /**
     * Returns the live list, so changes made by the caller are seen by the tab row and by
     * startDiscussion.
     */
    public ArrayList<GroupEntity> getGroups() {
        return groups;
    }

    /**
     * Looks up all row views once per holder so binding only sets values.
     */
    private static class FeedItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView profileName;
        private final TextView timestamp;
        private final ImageView profilePic;
        private final ImageView dropDownIcon;
        private final TextView questionText;
        private final TextView answerButton;
        private final TextView commentsCount;
        private final ImageView feedImage;
        private final View divider;
        private final TextView courseItemTag;
        /**
         * The ConstraintLayout whose constraints onBindViewHolder edits to give the feed image its
         * aspect ratio.
         */
        private final ConstraintLayout container;
        private final ImageView pinIcon;

        public FeedItemViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.linearLayout);
            profilePic = itemView.findViewById(R.id.profile_pic);
            feedImage = itemView.findViewById(R.id.feed_image);
            dropDownIcon = itemView.findViewById(R.id.drop_down_icon);
            pinIcon = itemView.findViewById(R.id.pin_icon);
            profileName = itemView.findViewById(R.id.profile_name);
            courseItemTag = itemView.findViewById(R.id.course_item_tag);
            timestamp = itemView.findViewById(R.id.timestamp);
            questionText = itemView.findViewById(R.id.txt_question);
            answerButton = itemView.findViewById(R.id.btn_answer);
            commentsCount = itemView.findViewById(R.id.txt_comments_count);
            divider = itemView.findViewById(R.id.dot);
        }
    }

    /**
     * Inner class, so it reads and changes the outer adapter's groups and discussions directly;
     * each header holder creates its own instance, which also receives fetched groups as the
     * GroupsLoadListener.
     */
    private class GroupTabsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements GroupsLoadListener {
        private GroupsLoadTask loadTask;

        /**
         * Taps on the tab that is already active are ignored; otherwise the tapped tab becomes the
         * only active one and the feed is reloaded with a new filter.
         */
        private void onGroupClick(GroupEntity groupEntity, int index, View view) {
            if (!groupEntity.isActive()) {
                for (GroupEntity group : groups) {
                    group.setIsActive(false);
                }
                groups.get(index).setIsActive(true);
                // The list is cleared and the feed notified at once, and skip is reset to 0, so
                // the reload starts again from the first page.
                discussions.clear();
                DiscussionFeedAdapter.this.notifyDataSetChanged();
                discussionFragment.setSkip(0);

                if (isCourse) {
                    // Names are trimmed before comparing because the fetched "All" entry is stored
                    // as "  All  " with padding; trimming lets it match the plain "All" used for
                    // the fixed tabs.
                    if (groupEntity.getGroupName().trim().equalsIgnoreCase("All")) {
                        discussionFragment.loadFeed(feedType);
                    } else {
                        discussionFragment.loadFeed(groupEntity.getGroupName());
                    }
                } else if (feedType.equalsIgnoreCase("All")) {
                    if (groupEntity.getGroupName().trim().equalsIgnoreCase("All")) {
                        discussionFragment.loadFeed(feedType);
                    } else {
                        discussionFragment.loadFeed(groupEntity.getGroupId());
                    }
                } else {
                    if (groupEntity.getGroupName().trim().equalsIgnoreCase("All")) {
                        discussionFragment.loadFeed(feedType);
                    } else {
                        discussionFragment.loadFeed(groupEntity.getGroupName());
                    }
                }
            }
        }

        /**
         * Cancels an earlier fetch before starting a new one; the empty string argument is not
         * read by doInBackground.
         */
        private void loadGroups() {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new GroupsLoadTask();
            loadTask.setListener(this);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        @Override
        public void onGroupsLoaded(ArrayList<GroupEntity> groups) {
            this.addGroups(groups);
        }

        /**
         * A null result adds nothing but still triggers a refresh; only this tab adapter is
         * notified, not the feed.
         */
        public void addGroups(ArrayList<GroupEntity> groups) {
            if (groups != null) {
                DiscussionFeedAdapter.this.groups.addAll(groups);
            }
            notifyDataSetChanged();
        }


        /**
         * Fills the shared list only when it is empty: course feeds get All, Started, Commented
         * and Tagged with All active, the "All" feed starts a server fetch, and other feeds get
         * Started, Commented and Tagged with Started active.
         */
        public void populateDefaultGroups() {
            if (groups.size() == 0) {
                if (isCourse) {
                    GroupEntity defaultEntity = new GroupEntity();
                    defaultEntity.setGroupName("All");
                    defaultEntity.setGroupId("");
                    defaultEntity.setIsActive(true);
                    groups.add(defaultEntity);

                    defaultEntity = new GroupEntity();
                    defaultEntity.setGroupName("Started");
                    defaultEntity.setGroupId("");
                    defaultEntity.setIsActive(false);
                    groups.add(defaultEntity);

                    defaultEntity = new GroupEntity();
                    defaultEntity.setGroupName("Commented");
                    defaultEntity.setGroupId("");
                    defaultEntity.setIsActive(false);
                    groups.add(defaultEntity);

                    defaultEntity = new GroupEntity();
                    defaultEntity.setGroupName("Tagged");
                    defaultEntity.setGroupId("");
                    defaultEntity.setIsActive(false);
                    groups.add(defaultEntity);
                } else if (feedType.equalsIgnoreCase("All")) {
                    // The early return skips notifyDataSetChanged here, because addGroups notifies
                    // once the fetch delivers; if the header is bound again before that, the list
                    // is still empty and the fetch is restarted.
                    loadGroups();
                    return;
                } else {
                    GroupEntity defaultEntity = new GroupEntity();
                    defaultEntity.setGroupName("Started");
                    defaultEntity.setGroupId("");
                    defaultEntity.setIsActive(true);
                    groups.add(defaultEntity);

                    defaultEntity = new GroupEntity();
                    defaultEntity.setGroupName("Commented");
                    defaultEntity.setGroupId("");
                    defaultEntity.setIsActive(false);
                    groups.add(defaultEntity);

                    defaultEntity = new GroupEntity();
                    defaultEntity.setGroupName("Tagged");
                    defaultEntity.setGroupId("");
                    defaultEntity.setIsActive(false);
                    groups.add(defaultEntity);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.textview_with_rounded_end_gray, parent, false);
            return new TagViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TagViewHolder viewHolder = (TagViewHolder) holder;
            final GroupEntity groupEntity = groups.get(position);
            viewHolder.tagTextView.setText(groupEntity.getGroupName());
            // The active tab uses a different rounded background; both branches set it because tab
            // holders are recycled too.
            if (!groupEntity.isActive()) {
                viewHolder.tagTextView.setBackgroundResource(R.drawable.bg_rounded_end_gray);
            } else {
                viewHolder.tagTextView.setBackgroundResource(R.drawable.bg_rounded_left_right);
            }

            final int index = position;
            // The bind-time position is captured because onGroupClick uses it to mark the matching
            // entry active.
            viewHolder.tagTextView.setOnClickListener(view -> onGroupClick(groupEntity, index, view));
        }

        private class TagViewHolder extends RecyclerView.ViewHolder{
            private final TextView tagTextView;

            public TagViewHolder(View itemView) {
                super(itemView);
                tagTextView = itemView.findViewById(R.id.tag_textview);
            }
        }
    }

    /**
     * Each header holder owns a horizontal tab list with its own GroupTabsAdapter; nested
     * scrolling is turned off so the tab row does not take part in the outer feed's scrolling.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder{
        private final ImageView profilePic;
        private final TextView profileName;
        private final LinearLayout postQuestionContainer;
        private final View divider1;
        private final View divider2;
        private final GroupTabsAdapter groupTabsAdapter;
        private final RecyclerView groupsRecyclerView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            Context context = itemView.getContext();
            groupsRecyclerView = itemView.findViewById(R.id.discussion_groups_recycler_view);
            profilePic = itemView.findViewById(R.id.profile_pic);
            profileName = itemView.findViewById(R.id.profile_name);
            postQuestionContainer = itemView.findViewById(R.id.post_question_container);
            divider1 = itemView.findViewById(R.id.devider1);
            divider2 = itemView.findViewById(R.id.devider2);

            groupsRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
            groupsRecyclerView.setNestedScrollingEnabled(false);
            groupTabsAdapter = new GroupTabsAdapter();
            groupsRecyclerView.setAdapter(groupTabsAdapter);
        }

    }

    /**
     * Callback used by GroupsLoadTask to hand its result back to the tab adapter on the main
     * thread.
     */
    private interface GroupsLoadListener {
        void onGroupsLoaded(ArrayList<GroupEntity> groups);
    }

    /**
     * Fetches the enabled discussion groups and builds tab entries for them.
     */
    private class GroupsLoadTask extends AsyncTask<String, String, ArrayList<GroupEntity>> {
        GroupsLoadListener listener;

        private void setListener(GroupsLoadListener listener) {
            this.listener = listener;
        }

        @Override
        protected ArrayList<GroupEntity> doInBackground(String... params) {
            // This initial response is kept if the request throws, so the status check below
            // decides whether any parsing happens.
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            HashMap<String, String> getVals = new HashMap<>();
            try {
                response = ApiClient.sendGet("/circles/discussions/enabled/get", getVals);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            ArrayList<GroupEntity> groups = new ArrayList<>();
            JSONObject jsonObject;
            // Any status other than 200 returns an empty list, and the listener is still called
            // with it.
            if (response.getStatusCode() == 200) {
                try {
                    JSONArray groupsArray = new JSONObject(response.getBody()).getJSONArray("data");
                    GroupEntity defaultEntity = new GroupEntity();
                    // A synthetic active "All" tab with id "All" goes first, so a successful fetch
                    // always has one more entry than the server's "data" array.
                    defaultEntity.setGroupId("All");
                    defaultEntity.setGroupName("  All  ");
                    defaultEntity.setIsActive(true);
                    groups.add(defaultEntity);
                    for (int i = 0; i < groupsArray.length(); i++) {
                        GroupEntity groupEntity = new GroupEntity();
                        jsonObject = groupsArray.getJSONObject(i);
                        groupEntity.setGroupId(jsonObject.getString("_id"));
                        groupEntity.setGroupName(jsonObject.getString("name"));
                        groupEntity.setIsActive(false);
                        groups.add(groupEntity);
                    }
                } catch (Exception e) {
                    // A parse error part way through keeps the entries added so far, including the
                    // "All" tab.
                    e.printStackTrace();
                }
            }

            return groups;
        }

        @Override
        protected void onPostExecute(ArrayList<GroupEntity> groups) {
            // Runs on the main thread, where it is safe to change the shared groups list and
            // notify the tab adapter.
            if (listener != null) {
                listener.onGroupsLoaded(groups);
            }
        }
    }

    /**
     * Deletes one post on the server and removes it from the feed at the index captured when the
     * row was bound.
     */
    public class DeletePostTask extends AsyncTask<String, Void, String> {
        int index;


        DeletePostTask(int index) {
            this.index = index;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // If a dialog already exists from another running task it is reused as it is, keeping
            // that task's message.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(discussionFragment.getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(appLevel.getLocalizedString(R.string.deleting_post, "deleting_post"));
            }


            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // Connectivity is checked first; the result strings "true", "false", "no_internet" and
            // the auth mismatch text are the cases onPostExecute switches on.
            if (AppUtils.isNetworkConnected(discussionFragment.getActivity())) {
                HashMap<String, String> postVals = new HashMap<>();
                ApiResponse response;
                try {
                    response = ApiClient.postRequest("/activities/" + params[0] + "/delete", postVals);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }
                // The body is compared to the auth mismatch text before the status code, so that
                // reply leads to a login redirect even if its status is 200.
                if (response.getBody().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else if (response.getStatusCode() == 200) {
                    return "true";
                } else {
                    return "false";
                }
            } else
                return "no_internet";


        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed and released before any result handling, including the
            // redirect to login.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            switch (result) {
                case "true":
                    // Deleting from one feed type flags the other for refresh through static
                    // fields on DiscussionFragment.
                    if (feedType.equalsIgnoreCase("All")) {
                        DiscussionFragment.needsRefreshOther = true;
                    } else {
                        DiscussionFragment.needsRefreshAll = true;
                    }
                    // Removes by the stored index and refreshes the whole list; once the last post
                    // is gone the fragment shows its empty state.
                    discussions.remove(index);
                    notifyDataSetChanged();
                    if (discussions.size() == 0) {
                        discussionFragment.showNoData();
                    }
                    break;
                case "no_internet":
                    Toast.makeText(discussionFragment.getActivity(), appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    // An auth mismatch sends the user to the login screen and finishes the hosting
                    // activity.
                    cancel(true);
                    AppUtils.redirectToLogin(discussionFragment.getActivity());
                    discussionFragment.getActivity().finish();
                    break;
                default:
                    Toast.makeText(discussionFragment.getActivity(), appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Uses the same result protocol as DeletePostTask against the report endpoint; success only
     * shows a confirmation toast and leaves the feed unchanged.
     */
    public class ReportPostTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(discussionFragment.getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(appLevel.getLocalizedString(R.string.reporting_post, "reporting_post"));
            }


            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            if (AppUtils.isNetworkConnected(discussionFragment.getActivity())) {
                HashMap<String, String> postVals = new HashMap<>();
                ApiResponse response;
                try {
                    response = ApiClient.postRequest("/feeds/" + params[0] + "/reportabuse", postVals);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }
                // As in DeletePostTask, the auth mismatch body is checked before the status code.
                if (response.getBody().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else if (response.getStatusCode() == 200) {
                    return "true";
                } else {
                    return "false";
                }
            } else
                return "no_internet";


        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The result cases match DeletePostTask except "true", which just confirms the report
            // with a toast.
            switch (result) {
                case "true":
                    Toast.makeText(discussionFragment.getActivity(), appLevel.getLocalizedString(R.string.post_reported, "post_reported"), Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    Toast.makeText(discussionFragment.getActivity(), appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    cancel(true);
                    AppUtils.redirectToLogin(discussionFragment.getActivity());
                    discussionFragment.getActivity().finish();
                    break;
                default:
                    Toast.makeText(discussionFragment.getActivity(), appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

}
