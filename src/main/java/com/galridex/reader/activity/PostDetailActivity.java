/*
 * Shows a single discussion post, taking it ready-made from the launching intent or fetching it by
 * id, and lets the user open its comments, delete it, or report it or its author. onCreate either
 * calls bindPostViews at once or starts LoadPostTask. LoadPostTask's parsePostJson fills the post
 * field on the background thread, and its onPostExecute binds the views on the main thread. Each
 * inner task reduces its outcome to "true", "false", "no_internet" or the auth-mismatch body, and
 * its onPostExecute switches on that string. The three inner tasks share one progressDialog field,
 * which each shows before running and clears when it finishes.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.utility.ReportUserTask;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import app.network.ApiClient;
import app.network.ApiResponse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one discussion post with its author, image and comment count. The owner can delete it and
 * others can report it. Network calls run in the inner AsyncTasks on the thread pool, and each
 * task is kept in a field so a newer request can cancel the pending one. When the screen is
 * destroyed it cancels the load (a new screen loads again) and closes the dialog; a delete or
 * report already sent runs on to its end.
 */
public class PostDetailActivity extends AppCompatActivity {

    /**
     * Id of the signed-in user, read in onCreate. showOverflowMenu compares it case-insensitively
     * with the post owner's id to choose between the delete entry and the report entries.
     */
    private String currentUserId = "";
    /**
     * The post on screen, set from the intent extra or by parsePostJson on the background thread.
     * bindPostViews and the menu read it without a null check, so they run only after one of those
     * paths has set it.
     */
    private DiscussionEntity post;
    private ImageView profileImage;
    private ImageView dropDownIcon;
    private ImageView feedImage;
    private ImageView pinIcon;
    private TextView timestamp;
    private TextView profileName;
    private TextView questionText;
    private TextView answerButton;
    private TextView commentsCount;
    /**
     * Course context forwarded to CommentDetailActivity. It is read only when the intent carried
     * COURSE_ID, which also sets hasCourse.
     */
    private String courseId, itemId;
    private ConstraintLayout layout;
    /**
     * Latest task of each kind. Starting a new task of the same kind cancels the one held here
     * first.
     */
    private LoadPostTask loadPostTask;
    private DeletePostTask deletePostTask;
    private ReportPostTask reportPostTask;
    private ReportUserTask reportUserTask;
    /**
     * Copied from the intent and passed on unchanged to CommentDetailActivity when hasCourse is
     * true.
     */
    private boolean isSample = false;
    private boolean hasCourse = false;
    private boolean isCourseDownloaded = false;
    /**
     * Reused on each bind: it is cloned from the layout, edited and applied back, so the layout's
     * other constraints carry over untouched.
     */
    private final ConstraintSet constraintSet = new ConstraintSet();
    /**
     * One spinner dialog shared by all three inner tasks. A task creates it when the field is
     * null, and a finishing task dismisses it and sets it back to null, so the next onPreExecute
     * builds a fresh one.
     */
    private ProgressDialog progressDialog;
    private AppSettingsStore sessionManager;
    private ApplicationLevel appLevel;
    private RequestManager glideRequests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appLevel = ApplicationLevel.getInstance();
        // When isMobileDataAllowed returns true, FLAG_SECURE is set before the content view. The
        // window's contents are then kept out of screenshots and are not shown on non-secure
        // displays.
        if (appLevel.isMobileDataAllowed()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_post_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        layout = findViewById(R.id.linearLayout);
        profileImage = findViewById(R.id.profile_pic);
        feedImage = findViewById(R.id.feed_image);
        dropDownIcon = findViewById(R.id.drop_down_icon);
        pinIcon = findViewById(R.id.pin_icon);
        profileName = findViewById(R.id.profile_name);
        timestamp = findViewById(R.id.timestamp);
        questionText = findViewById(R.id.txt_question);
        answerButton = findViewById(R.id.btn_answer);
        commentsCount = findViewById(R.id.txt_comments_count);
        // The answer button's label comes from the localized string lookup with its fallback key,
        // overriding whatever the layout holds.
        String commentStr = appLevel.getLocalizedString(R.string.comment, "comment");
        answerButton.setText(commentStr);
        currentUserId = appLevel.getUserId();

        glideRequests = Glide.with(this);
        sessionManager = AppSettingsStore.getInstance(this);
        Intent intent = getIntent();

        // Two entry paths. A serialized entity in comments_data is shown at once with no network
        // call. Otherwise post_id is fetched, and the views are bound only if that load succeeds.
        if (intent.hasExtra("comments_data")) {
            post = (DiscussionEntity) intent.getSerializableExtra("comments_data");
            // ITEM_ID and IS_COURSE_DOWNLOADED are read only when COURSE_ID is present. hasCourse
            // records this so that openCommentDetail forwards all four extras together.
            if (intent.hasExtra("COURSE_ID")) {
                courseId = intent.getStringExtra("COURSE_ID");
                itemId = intent.getStringExtra("ITEM_ID");
                isCourseDownloaded = intent.getBooleanExtra("IS_COURSE_DOWNLOADED", false);
                hasCourse = true;
            }

            if (intent.hasExtra("IS_SAMPLE")) {
                isSample = intent.getBooleanExtra("IS_SAMPLE", false);
            }
            bindPostViews();
        } else {
            // A missing post_id yields null here, and string concatenation in LoadPostTask turns
            // it into the literal path segment null.
            String postId = intent.getStringExtra("post_id");
            loadPost(postId);
        }
    }

    @Override
    protected void onDestroy() {
        if (loadPostTask != null) {
            loadPostTask.cancel(true);
        }
        // The dialog belongs to this activity's window, so it is dismissed before the activity
        // goes away rather than left attached to a destroyed window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Cancels any load still running before starting a new one, so only the newest request can
     * bind the views. A cancelled AsyncTask runs onCancelled instead of onPostExecute.
     */
    public void loadPost(String postId) {
        if (loadPostTask != null) {
            loadPostTask.cancel(true);
        }
        loadPostTask = new LoadPostTask();
        loadPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postId);
    }

    /**
     * Copies the fields of post into the views and wires the click listeners. Each branch sets
     * visibility and drawables both ways instead of relying on layout defaults, so a repeated bind
     * leaves no state from an earlier post.
     */
    private void bindPostViews() {

        dropDownIcon.setOnClickListener(this::showOverflowMenu);
        if (post.isPinned()) pinIcon.setVisibility(View.VISIBLE);
        else pinIcon.setVisibility(View.GONE);

        // The avatar is circle-cropped, falls back to the avatar drawable if loading fails, and
        // cross-fades in.
        glideRequests.load(post.getProfileImageUrl()).apply(RequestOptions.circleCropTransform()).error(R.drawable.avatar).transition(DrawableTransitionOptions.withCrossFade()).into(profileImage);

        // The aspect ratio is set before the image loads, so the view takes its final height ahead
        // of the bitmap. For example, width 800 and height 600 give the ratio string 800:600, a
        // 4:3 box. Locale.US keeps the digits ASCII whatever the device locale.
        if (post.getImgUrl() != null) {
            constraintSet.clone(layout);
            constraintSet.setDimensionRatio(feedImage.getId(), String.format(Locale.US, "%d:%d", post.getImgWidth(), post.getImgHeight()));
            constraintSet.applyTo(layout);
            glideRequests.load(post.getImgUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(feedImage);
            feedImage.setVisibility(View.VISIBLE);
        } else {
            feedImage.setVisibility(View.GONE);
        }
        profileName.setText(post.getName());
        // Posts whose role is not student, which parsePostJson flags as admin, get the verified
        // badge after the name. Any other post has the badge cleared.
        if (post.isAdmin()) {
            profileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);
        } else {
            profileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // LinkMovementMethod makes the anchors in the HTML clickable, including the sphashtag
        // links that linkifyHashtags adds to loaded posts.
        questionText.setMovementMethod(LinkMovementMethod.getInstance());
        questionText.setText(Html.fromHtml(post.getPostHtml()));
        timestamp.setText(post.getCreatedDate());

        // The count shows only for at least one comment. With three comments, view_comment is
        // formatted with 3. With none, the view turns INVISIBLE, keeping its space, rather than
        // GONE.
        if (post.getComments() != null && post.getComments().size() > 0) {
            String commentStr = appLevel.getFormattedLocalizedString(R.string.view_comment, "view_comment", post.getComments().size());
            commentsCount.setText(commentStr);
            commentsCount.setVisibility(View.VISIBLE);
        } else {
            commentsCount.setVisibility(View.INVISIBLE);
        }

        commentsCount.setOnClickListener(this::onCommentsCountClick);
        answerButton.setOnClickListener(this::onAnswerClick);
    }

    /**
     * Builds the menu fresh on each tap. The owner sees only delete; anyone else sees the two
     * report entries with delete hidden.
     */
    private void showOverflowMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.getMenuInflater().inflate(R.menu.discussion_overflow_menu, popupMenu.getMenu());

        MenuItem report = popupMenu.getMenu().findItem(R.id.report_post);
        MenuItem delete = popupMenu.getMenu().findItem(R.id.delete_post);
        MenuItem reportUser = popupMenu.getMenu().findItem(R.id.report_user);

        report.setTitle(appLevel.getLocalizedString(R.string.reportabuse, "reportabuse"));
        delete.setTitle(appLevel.getLocalizedString(R.string.delete_post, "delete_post"));
        reportUser.setTitle(appLevel.getLocalizedString(R.string.reportuser, "reportuser"));

        if (!post.getOwnerId().equalsIgnoreCase(currentUserId)) {
            delete.setVisible(false);
            reportUser.setVisible(true);
            report.setVisible(true);
        } else {
            report.setVisible(false);
            reportUser.setVisible(false);
        }

        // Returns false for every item. Choosing report user on an admin's post does nothing.
        // Reporting the post needs a login; without one, a toast asks the user to log in.
        popupMenu.setOnMenuItemClickListener((MenuItem item) -> {
            if (item.getItemId() == R.id.delete_post) {
                deletePost(post.getFeedId());
            } else if (item.getItemId() == R.id.report_user) {
                if (post.isAdmin()) {
                    return false;
                }
                reportUser(post.getOwnerId());
            } else if (item.getItemId() == R.id.report_post) {
                if (sessionManager.isLoggedIn()) {
                    reportPost(post.getFeedId());
                } else {
                    Toast.makeText(this, appLevel.getLocalizedString(R.string.default_login_alert, "default_login_alert"), Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        });
        popupMenu.show();
    }

    /**
     * Same cancel-then-start pattern as the inner tasks, with the task kept in reportUserTask.
     */
    private void reportUser(String userId) {
        if (reportUserTask != null) {
            reportUserTask.cancel(true);
        }
        reportUserTask = new ReportUserTask(this);
        reportUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId);
    }


    private void onCommentsCountClick(View v) {
        openCommentDetail(post);
    }

    private void onAnswerClick(View v) {
        openCommentDetail(post);
    }

    /**
     * Both the comment count and the answer button come here. The post goes along serialized, plus
     * the course extras when hasCourse is set, so the next screen gets the same context this one
     * received.
     */
    private void openCommentDetail(DiscussionEntity post) {
        Intent intent = new Intent(this, CommentDetailActivity.class);
        intent.putExtra("comments_data", post);
        if (hasCourse) {
            intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("ITEM_ID", itemId);
            intent.putExtra("IS_SAMPLE", isSample);
        }
        startActivity(intent);
    }

    /**
     * Fetches the post by id with a GET request. doInBackground fills the outer post field through
     * parsePostJson and returns a status string. onPostExecute, on the main thread, binds the
     * views only when that string is true.
     */
    public class LoadPostTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Stays false when the status is not 200 and the body is not the auth-mismatch text.
            String result = "false";
            if (AppUtils.isNetworkConnected(PostDetailActivity.this)) {
                HashMap<String, String> storeParams = new HashMap<>();
                ApiResponse response;
                try {
                    String postId = params[0];
                    response = ApiClient.sendGet("/userfeed/" + postId + "/get", storeParams);
                } catch (IllegalStateException | IOException ex) {
                    ex.printStackTrace();
                    result = "false";
                    return result;
                }
                // The auth-mismatch body is checked before the status code, so it takes precedence
                // whatever code came with it.
                if (response.getBody().equals("Auth token do not match")) {
                    result = response.getBody();
                } else if (response.getStatusCode() == 200) {
                    try {
                        parsePostJson(response.getBody());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Parsing stopped partway, so the post it set is only half filled.
                        post = null;
                    }

                    // This path runs only when no entity came with the intent, so post is still
                    // null unless parsing read an element of data whole.
                    if (post != null) result = "true";
                    else result = "false";
                }
            } else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissing and clearing the shared dialog lets the next task build a new one with
            // its own message.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            switch (result) {
                case "false":
                    Toast.makeText(PostDetailActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    Toast.makeText(PostDetailActivity.this, appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                // An auth mismatch sends the user to the login screen and closes this one.
                case "Auth token do not match":
                    cancel(true);
                    AppUtils.redirectToLogin(PostDetailActivity.this);
                    finish();
                    break;
                case "true" :
                    bindPostViews();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An existing dialog is reused as is, keeping the message set by the task that created
            // it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PostDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(appLevel.getLocalizedString(R.string.loading, "loading"));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Runs on the background thread and writes the outer post field directly. post is assigned
     * before each element is read, so after the loop it holds the last element of data. An empty
     * data array leaves post untouched.
     */
    private void parsePostJson(String result) throws JSONException {
        DiscussionEntity item;
        // One formatter serves the post and all its comments. The Z in the pattern is a literal
        // and the zone is set to UTC, so each stamp is read as UTC before formatRelativeTime turns
        // it into display text.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        JSONObject object = new JSONObject(result);
        // getJSONArray and the getString calls below throw JSONException when a key is missing.
        // LoadPostTask catches it, drops the half-filled post and judges success by whether post
        // was set.
        JSONArray dataJSONArray = object.getJSONArray("data");

        for (int i = 0; i < dataJSONArray.length(); i++) {
            item = new DiscussionEntity();
            post = item;
            JSONObject postJSONObject = dataJSONArray.getJSONObject(i);
            item.setFeedId(postJSONObject.getString("_id"));
            // isPinned is optional and defaults to false, while _id, post-html-text and ownerId
            // must be present.
            item.setPinned(postJSONObject.optBoolean("isPinned", false));

            item.setPostHtml(linkifyHashtags(postJSONObject.getString("post-html-text")));
            item.setOwnerId(postJSONObject.getString("ownerId"));
            // The thumbnail address joins the owner's id with the current user's id as a query
            // value. CommentsEntity profile URLs at the comment level are built the same way from
            // userId.
            item.setProfileImageUrl("https://reader-server.example/readerapi/profile/" + postJSONObject.getString("ownerId") + "/thumb?userId=" + appLevel.getUserId());
            // A missing fname shows as User. A missing role counts as student, and any other role,
            // compared case-insensitively, marks the post admin.
            item.setName(postJSONObject.getJSONObject("owner-info").optString("fname", "User"));

            if (postJSONObject.getJSONObject("owner-info").optString("role", "student").equalsIgnoreCase("student"))
                item.setIsAdmin(false);
            else
                item.setIsAdmin(true);

            JSONObject createdDateJSONObject = postJSONObject.getJSONObject("createdDate");
            String postDate = createdDateJSONObject.getString("$date");
            String date2String = AppUtils.formatRelativeTime(postDate, formatter);
            item.setCreatedDate(date2String);

            ArrayList<CommentsEntity> commentsList = new ArrayList<>();
            // comments is optional. Without it the post gets an empty list, which bindPostViews
            // shows by hiding the comment count.
            if (postJSONObject.has("comments")) {
                JSONArray commentsArray = postJSONObject.getJSONArray("comments");
                for (int j = 0; j < commentsArray.length(); j++) {
                    CommentsEntity commentData = new CommentsEntity();

                    JSONObject commentJSONObject = commentsArray.getJSONObject(j);
                    // A comment owner with no fname gets an empty name, unlike the post owner, who
                    // gets User.
                    commentData.setName(commentJSONObject.getJSONObject("comment-owner-info").optString("fname", ""));
                    if (commentJSONObject.getJSONObject("comment-owner-info").optString("role", "student").equalsIgnoreCase("student"))
                        commentData.setIsAdmin(false);
                    else
                        commentData.setIsAdmin(true);
                    commentData.setCommentId(commentJSONObject.getString("_id"));

                    commentData.setCommentHtml(linkifyHashtags(commentJSONObject.getString("comment-html-text")));

                    JSONObject commentCreatedDate = commentJSONObject.getJSONObject("createdDate");
                    String commentedDateFormatted = commentCreatedDate.getString("$date");
                    String date = AppUtils.formatRelativeTime(commentedDateFormatted, formatter);
                    commentData.setTime(date);

                    commentData.setUserId(commentJSONObject.getString("userId"));
                    commentData.setProfileUrl("https://reader-server.example/readerapi/profile/" + commentJSONObject.getString("userId") + "/thumb?userId=" + appLevel.getUserId());
                    commentsList.add(commentData);
                }
            }
            // The list is set even when empty, so getComments is non-null for every parsed post.
            item.setComments(commentsList);
        }
    }

    // Turns hashtags in the post HTML into sphashtag:// links.
    private String linkifyHashtags(String html) {
        // Non-breaking space entities become plain spaces before matching. A tag is a # not
        // preceded by a word character, followed by two or more lowercase letters or digits. It is
        // rejected when followed by one of the listed symbols, or by a word character even after a
        // run of ?, . or commas. So "#ab" and "#ab." match, while "#a", "x#ab", "#abC" and
        // "#ab.cd" do not. A # after & (a numeric entity such as &#39;) or inside a tag (an
        // attribute such as color="#ff0000") is not a tag either.
        html = html.replace("&nbsp;", " ");

        // Define a regex pattern to detect hashtags.
        Pattern pattern = Pattern.compile("(?<!&)\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w|[^<]*>)");

        // Create a matcher to apply the pattern to the input HTML string.
        Matcher matcher = pattern.matcher(html);

        // Each match is replaced by a hyperlink where it stands, so a repeated tag or one that starts
        // another (#ab, #abc) is linked once.
        return matcher.replaceAll("<a href='sphashtag://com.galridex.reader.activity/$1/'>#$1</a>");
    }

    /**
     * The toolbar's up arrow acts as back, matching setDisplayHomeAsUpEnabled in onCreate.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same cancel-then-start pattern as loadPost, kept in deletePostTask.
     */
    private void deletePost(String postId) {
        if (deletePostTask != null) {
            deletePostTask.cancel(true);
        }
        deletePostTask = new DeletePostTask();
        deletePostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postId);
    }


    /**
     * Sends a POST to the delete endpoint with an empty parameter map. Only the status code and
     * body matter; nothing in the response is parsed.
     */
    public class DeletePostTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String result = "false";
            if (AppUtils.isNetworkConnected(PostDetailActivity.this)) {
                HashMap<String, String> storeParams = new HashMap<>();
                ApiResponse response;
                try {
                    String postId = params[0];
                    response = ApiClient.postRequest("/activities/" + postId + "/delete", storeParams);
                } catch (IllegalStateException | IOException ex) {
                    ex.printStackTrace();
                    result = "false";
                    return result;
                }
                // As in LoadPostTask, the auth-mismatch body is tested first, and any status other
                // than 200 leaves result at false.
                if (response.getBody().equals("Auth token do not match")) {
                    result = response.getBody();
                } else if (response.getStatusCode() == 200) {
                    result = "true";
                }
            } else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            switch (result) {
                case "false":
                    Toast.makeText(PostDetailActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    Toast.makeText(PostDetailActivity.this, appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    cancel(true);
                    AppUtils.redirectToLogin(PostDetailActivity.this);
                    PostDetailActivity.this.finish();
                    break;
                default: {
                    // Only "true", meaning a 200 response, reaches here, so the deleted post's
                    // screen closes and the feeds reload without it.
                    DiscussionFragment.needsRefreshAll = true;
                    DiscussionFragment.needsRefreshOther = true;
                    PostDetailActivity.this.finish();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PostDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(appLevel.getLocalizedString(R.string.deleting_post, "deleting_post"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Same cancel-then-start pattern, kept in reportPostTask.
     */
    private void reportPost(String feedId) {
        if (reportPostTask != null) {
            reportPostTask.cancel(true);
        }
        reportPostTask = new ReportPostTask();
        reportPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedId);
    }

    /**
     * Sends a POST to the report endpoint for the feed id. On success it only shows a toast and
     * keeps the screen open, unlike DeletePostTask.
     */
    public class ReportPostTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String result = "false";
            if (AppUtils.isNetworkConnected(PostDetailActivity.this)) {
                HashMap<String, String> storeParams = new HashMap<>();
                ApiResponse response;
                try {
                    String postId = params[0];
                    response = ApiClient.postRequest("/feeds/" + postId + "/reportabuse", storeParams);
                } catch (IllegalStateException | IOException ex) {
                    ex.printStackTrace();
                    result = "false";
                    return result;
                }
                // Auth mismatch first, then 200 means reported; any other status falls through as
                // false.
                if (response.getBody().equals("Auth token do not match")) {
                    result = response.getBody();
                } else if (response.getStatusCode() == 200) {
                    result = "true";
                }
            } else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            switch (result) {
                case "false":
                    Toast.makeText(PostDetailActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    Toast.makeText(PostDetailActivity.this, appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    cancel(true);
                    AppUtils.redirectToLogin(PostDetailActivity.this);
                    PostDetailActivity.this.finish();
                    break;
                // Reached only with true, since every other value result can hold has its own case
                // above.
                default: {
                    Toast.makeText(PostDetailActivity.this, appLevel.getLocalizedString(R.string.post_reported, "post_reported"), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Sets the reporting message only when this task creates the dialog.
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PostDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(appLevel.getLocalizedString(R.string.reporting_post, "reporting_post"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }
}
