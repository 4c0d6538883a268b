/*
 * Shows the comments of one discussion post and lets the signed-in user add a comment, optionally
 * with one picked image, hashtags and @-mentions. The discussion either arrives serialized in the
 * launching intent or is fetched by post id through LoadCommentsTask, which parses the JSON into a
 * DiscussionEntity and hands it to a CommentsAdapter. Typing "@" and at least two more characters
 * at the end of the text starts UserSuggestionTask, whose results fill the dropdown and the
 * id-to-name map that onSuggestionSelected turns into tagged user ids. A post goes onPostClicked,
 * then extractHashtags, Html.toHtml and linkifyUrls, then postComment and PostCommentTask, which
 * reads hashTags, taggedUsers, imageMimeType and the image view's bitmap; on success it appends
 * the comment locally and sets static refresh flags for other screens. Each background task is
 * kept in a field and cancelled when a new one starts or the activity is destroyed, and the load
 * and post tasks share one progress dialog field.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.ApiClient;
import app.network.ApiResponse;
import app.reader.adapters.CommentsAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentDetailActivity extends AppCompatActivity {

	private RecyclerView commentList;
	private TextView noCommentView;
	private MultiAutoCompleteTextView commentEditText;
	private Button postButton;
	private CommentsAdapter commentsAdapter;
	/**
	 * The post task that is running, if any; it is cancelled before a new one starts and in
	 * onDestroy.
	 */
	private PostCommentTask postTask;
	/**
	 * The load task that is running, if any; it is cancelled the same way as the post task.
	 */
	private LoadCommentsTask loadTask;
	/**
	 * Shared by the load and post tasks. It is created lazily in onPreExecute and set to null
	 * after dismissal, so the next task builds a new dialog with its own message.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Comes from the intent or from parseDiscussion; its feed id forms the add-comment request
	 * paths and the refresh data handed to DiscussionFragment.
	 */
	private DiscussionEntity discussion;
	private ApplicationLevel appLevel;
	private String userName;
	private String userRole;
	private String courseId;
	private String itemId;
	/**
	 * Set when the intent carries COURSE_ID; it adds courseId to the post parameters and flags the
	 * course screen for refresh after a post.
	 */
	private boolean courseMode = false;
	/**
	 * Together with courseMode, this makes a successful post also sync the stored course report
	 * and mark the item completed.
	 */
	private boolean courseDownloaded = false;
	private AppSettingsStore userSession;
	private String profileUrl;
	/**
	 * Written on the background thread in PostCommentTask and read in its onPostExecute to build
	 * the comment that is shown locally.
	 */
	private String pendingCommentHtml;

	private ImageView commentImage;
	/**
	 * Non-null means an image is attached. It is set in onActivityResult and cleared after a
	 * successful post; the upload is always sent as JPEG whatever type this holds.
	 */
	private String imageMimeType;
	private ArrayAdapter<String> suggestionAdapter;
	private final List<String> suggestionNames = new ArrayList<>();
	private UserSuggestionTask suggestionTask;
	/**
	 * Maps user id to first name. UserSuggestionTask adds its results here and
	 * onSuggestionSelected removes entries as it searches.
	 */
	Map<String, String> userNamesById = new HashMap<>();
	/**
	 * Rebuilt by extractHashtags on each post click and sent with the comment when not empty.
	 */
	JSONArray hashTags;
	/**
	 * Ids of users picked from the mention dropdown; it is sent with the comment and replaced by
	 * an empty array after a successful post.
	 */
	JSONArray taggedUsers = new JSONArray();

	/**
	 * Picks the v1 user-suggestions path in UserSuggestionTask.
	 */
	private boolean useV1Api = false;
	/**
	 * Set from the IS_SAMPLE extra; while true, posting only shows the enroll alert.
	 */
	private boolean isSample=false;

	/**
	 * Hide keyboard.
	 */
	private void hideKeyboard() {
		InputMethodManager manager = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The decor view's window token is used, so the keyboard hides no matter which view has
		// focus.
		manager.hideSoftInputFromWindow(getWindow().getDecorView()
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Handle back press event.
	 */
	private void onBackClicked(View v) {
		onBackPressed();
	}

	/**
	 * Handle add image button click - opens the system image picker.
	 */
	private void onAddImageClicked(View v) {
		openImagePicker();
	}

	/**
	 * Handle comment post button click.
     * <p>
     * Checks: sample check, org minimum-character limit, non-empty text.
     * If all checks pass, linkifies any URLs then calls {@link #postComment(String)}.
	 */
	private void onPostClicked(View v) {
		
		if(isSample){
			
			Toast.makeText(CommentDetailActivity.this,appLevel.getLocalizedString(R.string.enroll_in_course_alert, "enroll_in_course_alert"), Toast.LENGTH_SHORT).show();
		
		}else {
		if (userSession.isLoggedIn()) {

			// The organisation setting falls back to 1 when absent. Spaces are removed before the
			// count, so with a limit of 5, "a b c" counts as 3 and is rejected.
			int minLimit = userSession.getOrganisationResponse().optInt("minCharLimitDiscussion", 1);

			// Copying into a SpannableString keeps spans such as the bold that terminateToken puts
			// on mentions, so Html.toHtml emits them as bold markup.
			SpannableString ss = new SpannableString(commentEditText.getText());
			if (ss.length() > 0) {
				if (ss.toString().replace(" ", "").length() >= minLimit) {
					// Hashtags are taken from the plain text before conversion, so HTML markup is
					// never scanned for tags.
					extractHashtags(ss.toString());
					String boldedHtml = Html.toHtml(ss);
					// URLs are linked after Html.toHtml, because toHtml escapes '<' and '>' and
					// would turn anchors added earlier into visible text.
					boldedHtml = linkifyUrls(boldedHtml);
					postComment(boldedHtml);
				} else {
					String message = appLevel.getFormattedLocalizedString(R.string.comments_minimum_character_msg, "comments_minimum_character_msg", minLimit);
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, appLevel.getLocalizedString(R.string.please_write_something, "please_write_something"), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, appLevel.getLocalizedString(R.string.post_comment_login_alert, "post_comment_login_alert"), Toast.LENGTH_LONG).show();
		}
	    }
	}


	/**
	 * Runs when a dropdown name is chosen and maps it back to a user id by matching the first name
	 * case-insensitively.
	 */
	private void onSuggestionSelected(AdapterView<?> adapterView, View view, int i, long l) {

		String selectedString = suggestionAdapter.getItem(i).toString();

		// Entries whose name differs are removed until the first match, so entries after the match
		// remain. If two users share a name, the one met first in the map's iteration order is
		// tagged.
		Iterator<Map.Entry<String, String>> it = userNamesById.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pair = it.next();
			if (!pair.getValue().toString().equalsIgnoreCase(selectedString))
				it.remove(); // avoids a ConcurrentModificationException
			else {
				// The id is added only when it does not already occur in the array's JSON text, so
				// choosing the same user twice tags them once.
				if (!taggedUsers.toString().contains(pair.getKey().toString()))
					taggedUsers.put(pair.getKey());
				break;
			}
		}
	}


	/**
	 * Cancel any pending suggestion task and fire a new {@link UserSuggestionTask}
	 * for the given prefix. Used to back the @-mention autocomplete dropdown.
	 *
	 * @param nameStartText the partial name string typed after "@"
	 */
	private void fetchSuggestions(String nameStartText) {
		// A cancelled AsyncTask never reaches onPostExecute, so an older, slower request cannot
		// overwrite the dropdown with results for a shorter prefix.
		if (suggestionTask != null) {
			suggestionTask.cancel(true);
		}
		suggestionTask = new UserSuggestionTask();
		suggestionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nameStartText);
	}


	/**
	 * Parse the JSON discussion payload returned by the API into a {@link DiscussionEntity}.
	 * Also parses each comment in the discussion into a {@link CommentsEntity}.
	 * Hashtag links in HTML are injected via {@link #linkifyHashtags(String)}.
	 *
	 * @param JSONString raw JSON string from the API response
	 * @throws JSONException if the response structure is unexpected
	 */
	private void parseDiscussion(String JSONString) throws JSONException {
        SimpleDateFormat simpleDateFormat;
        // Matches server timestamps in ISO form with milliseconds and a literal Z, read as UTC;
        // one formatter is reused for the post and all of its comments.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		CommentsEntity comment;
        JSONObject jsonObject = new JSONObject(JSONString);
        JSONArray discussionArray = jsonObject.getJSONArray("data");
		// Each element of "data" replaces this.discussion, so only the last one is kept. An empty
		// array leaves the field as it was, which is null when the screen was opened by post id,
		// and LoadCommentsTask then reports failure.
		for( int i=0;i<discussionArray.length();i++){
			this.discussion = new DiscussionEntity();
            JSONObject discussionObject = discussionArray.getJSONObject(i);
            this.discussion.setFeedId(discussionObject.getString("_id"));
			this.discussion.setPinned(discussionObject.optBoolean("isPinned", false));
			String formattedHash = linkifyHashtags(discussionObject.getString("post-html-text"));
			this.discussion.setPostHtml(formattedHash);
            this.discussion.setOwnerId(discussionObject.getString("ownerId"));
            // The profile thumbnail address is built from the owner id, with the current user's id
            // added as a query value.
            this.discussion.setProfileImageUrl("https://reader-api.example/readerapi/profile/" + discussionObject.getString("ownerId") + "/thumb?userId=" + this.appLevel.getUserId());
            this.discussion.setName(discussionObject.getJSONObject("owner-info").optString("fname", "User"));
            String role = discussionObject.getJSONObject("owner-info").optString("role", "student");
            // Any role other than "student" counts as admin, and a missing role counts as student.
            boolean flag = !role.equalsIgnoreCase("student");
            this.discussion.setIsAdmin(flag);
            JSONObject dateObject = discussionObject.getJSONObject("createdDate");
            this.discussion.setCreatedDate(AppUtils.formatRelativeTime(dateObject.getString("$date"), simpleDateFormat));
            ArrayList<CommentsEntity> commentsList = new ArrayList<>();
            // A post with no "comments" key gets an empty list, so the no-comment text is shown.
            if (discussionObject.has("comments")) {
                JSONArray commentsArray = discussionObject.getJSONArray("comments");
                for (int j = 0; j < commentsArray.length(); j++) {
                    comment = new CommentsEntity();
                    JSONObject commentObject = commentsArray.getJSONObject(j);
                    // A comment owner without "fname" gets an empty name, while a post owner
                    // without one is shown as "User".
                    comment.setName(commentObject.getJSONObject("comment-owner-info").optString("fname", ""));
                    comment.setIsAdmin(!commentObject.getJSONObject("comment-owner-info").optString("role", "student").equalsIgnoreCase("student"));
                    comment.setCommentId(commentObject.getString("_id"));
                    String formattedCommentHash = linkifyHashtags(commentObject.getString("comment-html-text"));
                    comment.setCommentHtml(formattedCommentHash);
                    JSONObject commentDateObject = commentObject.getJSONObject("createdDate");
                    comment.setTime(AppUtils.formatRelativeTime(commentDateObject.getString("$date"), simpleDateFormat));
                    comment.setUserId(commentObject.getString("userId"));
                    comment.setProfileUrl("https://reader-api.example/readerapi/profile/" + commentObject.getString("userId") + "/thumb?userId=" + this.appLevel.getUserId());
                    commentsList.add(comment);
                }
            }
            this.discussion.setComments(commentsList);
		}
	}


	/**
	 * Turns each hashtag in HTML from the server into an anchor on the sphashtag scheme whose path
	 * segment is the tag name, leaving the visible text as "#" plus the tag.
	 */
	private String linkifyHashtags(String text) {
        // &nbsp; becomes a plain space before matching, and the returned HTML keeps the plain
        // spaces.
        String formattedText = text.replace("&nbsp;", " ");
        // \B means '#' must not follow a word character, so "a#bc" is not a tag. The body needs at
        // least two lowercase letters or digits. The lookahead rejects a tag followed by listed
        // punctuation or by punctuation and then a word character: "#ab." matches, while "#ab.cd"
        // and "#abC" do not. A # after & (a numeric entity such as &#39;) or inside a tag (an
        // attribute such as color="#ff0000") is not a tag either.
        String HASHTAG_PATTERN = "(?<!&)\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w|[^<]*>)";
        Pattern p = Pattern.compile(HASHTAG_PATTERN);
		// Each match is replaced where it stands, so a repeated tag or one that starts another
		// (#ab, #abc) is linked once.
		Matcher m = p.matcher(formattedText);
		return m.replaceAll("<a href='sphashtag://com.galridex.reader.activity/$1/'>#$1</a>");
	}

	/**
	 * Runs on plain text, so it uses the same pattern as linkifyHashtags without the entity and
	 * inside-tag guards.
	 */
	private void extractHashtags(String text) {

		String HASHTAG_PATTERN = "\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w)";
		Pattern p = Pattern.compile(HASHTAG_PATTERN);
		Matcher m = p.matcher(text);
		// A new array for each call keeps tags from an earlier attempt from being sent again.
		hashTags = new JSONArray();
		while (m.find()) {
			// The match includes the '#', which is removed, so "#ab" is stored as "ab". Repeats
			// are kept: "#ab #ab" gives two entries.
			String hashTag = m.group().trim().replace("#", "");
			hashTags.put(hashTag);
		}

	}
	/**
	 * Open the system image picker via an implicit ACTION_PICK intent.
	 * Result is handled in onActivityResult (resultCode == RESULT_OK, requestCode == 1).
	 */
	private void openImagePicker() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, 1);
	}


	/**
	 * Fetches the discussion by post id when the intent carried no serialized discussion. Any load
	 * already running is cancelled first.
	 */
	public void loadComments(String postId) {
		if(loadTask != null) {
			loadTask.cancel(true);
		}

		loadTask = new LoadCommentsTask();
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postId);
	}

	/**
	 * Find the end index of the @-mention token starting at 'start'.
	 * Advances until a space is encountered or end of string.
	 */
	public int findMentionEnd(CharSequence text, int start) {
		int i = start;
		int len = text.length();
		while (i < len) {
			if (text.charAt(i) == ' ') {
				return i;
			}
			i++;
		}
		return len;
	}

	/**
	 * Find the start index of the @-mention token given a cursor position.
	 * Works backward from 'cursor' until it hits the '@' sign, then returns
	 * the index right after '@' (i.e. start of typed name).
	 */
	public int findMentionStart(CharSequence text, int cursor, char triggerChar) {
		int start = cursor;
		while (start > 0 && text.charAt(start - 1) != triggerChar) {
			start--;
		}

		// Ensure the found character before the current index is the trigger
		// character
		if (start >= 1 && text.charAt(start - 1) == triggerChar) {
			return start;
		}

		// With no trigger before the cursor, the cursor itself comes back, so "hello" with the
		// cursor at 5 gives 5 and an empty token.
		return cursor;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one openImagePicker uses. A cancelled pick leaves any earlier
		// image in place.
		if (resultCode == RESULT_OK && requestCode == 1) {
			Uri imageUri = data.getData();
			if (imageUri != null) {
				ContentResolver cr = this.getContentResolver();
				// The type is kept only as the marker that an image is attached; PostCommentTask
				// re-encodes the bitmap as JPEG.
				imageMimeType = cr.getType(imageUri);
				// Loading as a bitmap makes the view hold a BitmapDrawable, the only drawable
				// PostCommentTask can read back for upload.
				Glide.with(this)
						.asBitmap()
						.load(imageUri)
						.fitCenter()
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.skipMemoryCache(true)
						.into(commentImage);
				commentImage.setVisibility(View.VISIBLE);
				commentEditText.clearFocus();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_comment_detail);
		appLevel = ApplicationLevel.getInstance();

		// FLAG_SECURE keeps the window out of screenshots and non-secure displays whenever
		// isMobileDataAllowed returns true.
		if (appLevel.isMobileDataAllowed())
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		// Setting the status bar color needs API 21 or higher.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.dark_grey));
		}

     	commentList = (RecyclerView) findViewById(R.id.comment_vertical_list);
		ImageView profileImage = (ImageView) findViewById(R.id.profile_pic_add_comment);
		postButton = (Button) findViewById(R.id.add_comment_btn);
		commentEditText = (MultiAutoCompleteTextView) findViewById(R.id.add_comment_edit_text);
		noCommentView = (TextView) findViewById(R.id.no_comment_view);
		ImageView backButton = (ImageView) findViewById(R.id.back_button);
		ImageView addImageButton = (ImageView) findViewById(R.id.add_image_btn);
		commentImage = (ImageView) findViewById(R.id.comment_image);
		TextView title = (TextView) findViewById(R.id.page_title);

		commentList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

		backButton.setOnClickListener(this::onBackClicked);
		addImageButton.setOnClickListener(this::onAddImageClicked);

		userSession = AppSettingsStore.getInstance(this);
		postButton.setText(appLevel.getLocalizedString(R.string.post, "post"));
		title.setText(appLevel.getLocalizedString(R.string.comments, "comments"));
		noCommentView.setText(appLevel.getLocalizedString(R.string.no_comment_msg, "no_comment_msg"));
		commentEditText.setHint(appLevel.getLocalizedString(R.string.add_comment, "add_comment"));

		// Selects the v1 user-suggestions endpoint.
		if (userSession.isCoursePlatform()) {
			useV1Api = true;
		}

		// An empty stored role, or no login at all, counts as "student", so locally added comments
		// are not marked admin.
		if(userSession.isLoggedIn()) {
			userName = userSession.getUserJsonString("fname");
			userRole = userSession.getUserJsonString("role");
			if(userRole.isEmpty())
				userRole="student";
		} else {
			userName = "";
			userRole="student";
		}

		suggestionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, suggestionNames);
		commentEditText.setAdapter(suggestionAdapter);

		// Kept for the comment that is added locally after a successful post.
		profileUrl = "https://reader-api.example/readerapi/profile/" + appLevel.getUserId() + "/thumb";
		Glide.with(this).load("https://reader-api.example/readerapi/profile/" + appLevel.getUserId() + "/thumb").apply(RequestOptions.circleCropTransform()).error(R.drawable.avatar).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(profileImage);

		Intent intent = getIntent();

		// Either the caller passes the whole discussion and no request is made, or only "post_id"
		// is passed and the discussion is loaded from the server.
		if (intent.hasExtra("comments_data")) {
			discussion = (DiscussionEntity) intent.getSerializableExtra("comments_data");
			if(intent.hasExtra("COURSE_ID")){
				courseId = intent.getStringExtra("COURSE_ID");
				itemId = intent.getStringExtra("ITEM_ID");
				courseDownloaded = intent.getBooleanExtra("IS_COURSE_DOWNLOADED", false);
				courseMode = true;
			}

			if(intent.hasExtra("IS_SAMPLE")){
				isSample = intent.getBooleanExtra("IS_SAMPLE", 	false);
			}

			commentsAdapter = new CommentsAdapter(this, discussion);
			commentList.setAdapter(commentsAdapter);
			// Shows the empty-state text when the discussion has no comments or a null list.
			if (discussion.getComments() == null || discussion.getComments().size() == 0)
				noCommentView.setVisibility(View.VISIBLE);
		} else {
			String postId = intent.getStringExtra("post_id");
			loadComments(postId);
		}

		postButton.setOnClickListener(this::onPostClicked);

		// The post button is enabled, and drawn in the active color, only while the field holds
		// any text.
		commentEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

				if (commentEditText.length() > 0) {
					postButton.setTextColor(getResources().getColor(R.color.galridex_blue));
					postButton.setEnabled(true);
				} else {
					postButton.setEnabled(false);
					postButton.setTextColor(getResources().getColor(R.color.imgColorGray));
				}

			}

		});

		commentEditText.setOnItemClickListener((adapterView, view, i, l) -> onSuggestionSelected(adapterView, view, i, l));

		commentEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable input) {

				// For "hi @jo", the cursor is 6, start is 4, end is 6 and the token is "jo". For
				// "@jo hi", the backward scan crosses the space and finds "jo", which ends before the
				// cursor, so no request is sent. With no '@',
				// start equals the length and the token is empty.
				int start = findMentionStart(input.toString(), input.length(), '@');

				int end = findMentionEnd(input.toString(), start);

				CharSequence token = input.subSequence(start, end);

				// Only a token of two or more characters that runs to the end of the text starts a
				// request, so editing earlier in the text does not.
				if (TextUtils.isEmpty(token) || token.length() <= 1 || end < input.length()) {
					return;
				}

				// The adapter was built on this list, so clearing it empties the backing data
				// before the new request starts.
				suggestionNames.clear();
				fetchSuggestions(token.toString());
			}
		});

		// Tells the field which span of text a chosen suggestion replaces: from just after the
		// last '@' before the cursor to the next space.
		commentEditText.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
			@Override
			public int findTokenStart(CharSequence text, int cursor) {

				int i = cursor;

				while (i > 0 && text.charAt(i - 1) != '@') {
					i--;
				}

				if (i >= 1 && text.charAt(i - 1) == '@') {
					return i;
				} else {
					// Without an '@', the cursor is returned and the token is empty.
					return cursor;
				}
			}

			@Override
			public int findTokenEnd(CharSequence text, int cursor) {

				int end = text.length();

				for (int i = cursor; i < end; i++) {
					if (text.charAt(i) == ' ') {
						return i;
					}
				}

				return end;
			}

			// Builds the text that replaces the token once a suggestion is chosen.
			@Override
			public CharSequence terminateToken(CharSequence text) {

				int i = text.length();

				while (i > 0 && text.charAt(i - 1) == ' ') {
					i--;
				}

				if (i > 0 && text.charAt(i - 1) == ' ') {
					return text;
				} else {
					// Add a space after the token
					if (text instanceof Spanned) {
						SpannableString sp = new SpannableString(text + " ");
						// Spans on the chosen text are copied onto the copy that has the trailing
						// space, so existing styling is kept.
						TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);

						return sp;
					} else {
						// Plain text gets a trailing space and a bold span over the name and the
						// space, so the mention reaches Html.toHtml as bold.
						SpannableString sp = new SpannableString(text + " ");
						StyleSpan span;

						span = new StyleSpan(android.graphics.Typeface.BOLD);
						sp.setSpan(span, 0, text.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						return sp;
					}
				}
			}
		});

	}

	@Override
	public void onDestroy() {

		// Cancelling keeps the tasks' onPostExecute from running against a destroyed activity,
		// since cancelled tasks get onCancelled instead.
		if (postTask != null) {
			postTask.cancel(true);
		}

		if (loadTask != null) {
			loadTask.cancel(true);
		}

		// The dialog is dismissed so it is not left showing on a window that is closing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		super.onDestroy();
	}

	/**
	 * Starts the upload of the given HTML, cancelling any post that is still running.
	 */
	public void postComment(String htmlText) {
		if(postTask != null) {
			postTask.cancel(true);
		}

		postTask = new PostCommentTask();
		postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, htmlText);

	}

	/**
	 * @param html the HTML content to process
	 * @return the HTML with each URL wrapped in an anchor tag
     */
	public String linkifyUrls(String html) {

		// Matches http, https or ftp followed by host-like text, an optional port or dot part and
		// an optional path that runs up to whitespace or '<', so a URL stops before the next HTML
		// tag.
		String pattern = "(https?|ftp)://(www\\d?|[a-zA-Z0-9]+)?.[a-zA-Z0-9-]+(\\:|.)([a-zA-Z0-9.]+|(\\d+)?)([/?:][^\\s<]*)?";

		Pattern p = Pattern.compile(pattern);

		Matcher m = p.matcher(html);
		StringBuffer sb = new StringBuffer();

		while (m.find()) {
			String urlStr = m.group(0);
			// quoteReplacement keeps '$' or '\' in a URL from being read as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement("<a href='" + urlStr + "'>" + urlStr + "</a>"));
		}
		m.appendTail(sb);

		return sb.toString();

	}

	private class UserSuggestionTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Filled on the background thread and moved into the adapter and userNamesById only in
		 * onPostExecute.
		 */
		private final List<String> fetchedNames = new ArrayList<>();
		private final Map<String, String> fetchedIds = new HashMap<>();

		@Override
		protected Boolean doInBackground(String... strings) {

			String queryKey = "name";
			// A placeholder response gives the status check below an object to read even when the
			// request throws.
			ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);

			Map<String, String> params = new HashMap<>();
			params.clear();
			// The typed prefix is sent lowercased.
			params.put(queryKey, strings[0].toLowerCase());

			String urlPath = useV1Api ? "activities/users/suggestions/v1" : "activities/users/suggestions";

			try {
				response = ApiClient.sendGet(urlPath, params);
			} catch (IllegalStateException | IOException e) {
				e.printStackTrace();
			}
			// A status other than 200 still returns true with empty lists, so the dropdown is
			// cleared.
			if (response.getStatusCode() == 200) {

				try {
					JSONObject jsonObject = new JSONObject(response.getBody());
					JSONArray suggestions = jsonObject.getJSONArray("data");
					for (int i = 0; i < suggestions.length(); i++) {

						fetchedNames.add(suggestions.getJSONObject(i).getString("fname"));
						fetchedIds.put(suggestions.getJSONObject(i).getString("_id").trim(), suggestions.getJSONObject(i).getString("fname"));
					}


					return true;

				} catch (Exception e) {
					// Malformed JSON returns false, which leaves the dropdown and the id map as
					// they were.
					return false;
				}

			}

			return true;

		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);

			// Skips UI updates once the activity is finishing.
			if (isFinishing()) {
				return;
			}

			if (aBoolean && suggestionAdapter != null) {
				// repopulate adapter
				userNamesById.putAll(fetchedIds);
				suggestionAdapter.clear();
				suggestionAdapter.addAll(fetchedNames);
				suggestionAdapter.notifyDataSetChanged();
				commentEditText.showDropDown();
			}
		}
	}

	/**
	 * Posts the comment text, with hashtags, tagged users and an optional image, then updates the
	 * list locally. It returns a status string that onPostExecute switches on.
	 */
	public class PostCommentTask extends AsyncTask<String, Void, String> {

		/**
		 * Set from the upload response in doInBackground and read in onPostExecute for the locally
		 * shown comment.
		 */
		int imageWidth;
		int imageHeight;

		private String imageUrl;
		private String commentId;

		protected void onPreExecute()
		{
			super.onPreExecute();
			// Reuses a dialog left by the load task; the posting message is set only when a new
			// one is built.
			if(progressDialog==null)
			{
				progressDialog=new ProgressDialog(CommentDetailActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(appLevel.getLocalizedString(R.string.posting_comment, "posting_comment"));
			}
			if(!progressDialog.isShowing())
			{
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... strings) {
			if (AppUtils.isNetworkConnected(CommentDetailActivity.this)) {
				Map<String, String> params = new HashMap<>();

				// Stored in the activity field so onPostExecute can build the local comment from
				// the same HTML.
				pendingCommentHtml = strings[0];
				JSONObject postData = new JSONObject();
				try {
					postData.put("commentHtml", pendingCommentHtml);
					if (hashTags != null && hashTags.length() > 0)
						postData.put("hashTags", hashTags);
					if (taggedUsers != null && taggedUsers.length() > 0)
						postData.put("taggedUsers", taggedUsers);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The comment, its hashtags and tagged users travel as one JSON string under
				// "commentData".
				params.put("commentData", postData.toString());

				if(courseMode) {
					params.put("courseId", courseId);
				}

				byte[] imageArray = null;

				if(imageMimeType != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// Without a bitmap in the image view there is nothing to upload, so the post
					// fails instead of going out without its image.
					if (!(commentImage.getDrawable() instanceof BitmapDrawable)
							|| ((BitmapDrawable) commentImage.getDrawable()).getBitmap() == null) {
						return "false";
					}
					Bitmap image = ((BitmapDrawable) commentImage.getDrawable()).getBitmap();
					// The picked image is always re-encoded as JPEG at quality 80, whatever format
					// it was picked in.
					image.compress(Bitmap.CompressFormat.JPEG, 80, stream);
					imageArray = stream.toByteArray();
				}

				ApiResponse response;
				try {

					if(imageMimeType != null) {
						// The file name uses the current time in milliseconds.
						String imageFileName = String.format("post_%d.jpg", new Date().getTime());
						// Comments with an image go to the multipart v2 path, while text-only
						// comments go to the v1 form post.
						response = ApiClient.uploadFile("v2/activities/" + discussion.getFeedId() + "/addComment", params, imageArray, imageFileName, "image/jpeg");
					} else {
						String path = "activities/" + discussion.getFeedId() + "/addComment/v1";
						response = ApiClient.postRequest(path, params);
					}


					if (response.getStatusCode() == 200) {

						if(imageMimeType != null) {
							JSONObject respJson = new JSONObject(response.getBody());

							// The image response is JSON holding the new comment's id and the
							// stored images; only the first image's name and size are used to
							// build its address.
							commentId = respJson.getString("id");

							JSONArray imagesArr = respJson.getJSONArray("images");

							JSONObject image = imagesArr.getJSONObject(0);

							imageUrl = "https://reader-api.example/readerapi/activities/" + discussion.getFeedId() + "/comments/"
							+ commentId + "/images/" + image.getString("name");
							imageHeight = image.getInt("height");
							imageWidth = image.getInt("width");
						} else {
							// For a text-only post, the whole response body is the new comment id.
							commentId = response.getBody();
						}

						// For a downloaded course, the locally stored report is pushed, then
						// re-fetched and stored with IS_REPORT_UPDATED false. If the push or the
						// re-fetch fails, the result is false and the local report is kept.
						if(courseMode && courseDownloaded) {
							JSONObject reportJson = userSession.getCourseReport(courseId);
							JSONObject obj = new JSONObject();
							obj.put("totalTime",
									reportJson.getLong("totalTime"));
							obj.put("progress",
									reportJson.getInt("progress"));
							obj.put("completed",
									reportJson.getBoolean("completed"));
							obj.put("courseItems",
									reportJson.getJSONArray("courseItems"));
							Map<String, String> params1 = new HashMap<>();
							params1.put("data", obj.toString());
							ApiResponse reportUpdate = ApiClient.postRequest("courses/" + courseId + "/report/update", params1);
							if (reportUpdate.getStatusCode() != 200) {
								return "false";
							}
							ApiResponse updatedReport = ApiClient.sendGet("courses/" + courseId + "/report/get", new HashMap<>());
							if(updatedReport.getStatusCode() == 200) {
								JSONObject dataObj = new JSONObject();
								dataObj.put("course_id", courseId);
								dataObj.put("IS_REPORT_UPDATED", false);
								dataObj.put("report", new JSONObject(updatedReport.getBody()));
								userSession.saveCourseReport(courseId, dataObj);
							} else {
								return "false";
							}
						}

						return "true";
					}
				} catch (Exception e) {
					e.printStackTrace();
					return "false";
				}

				// Reached only with a status other than 200; this body text means the session is
				// no longer valid.
				if (response.getBody().equals("Auth token do not match")) {
					return "Auth token do not match";
				}

			} else {
				return "no_internet";
			}

			return "false";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(progressDialog!=null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
				progressDialog=null;
			}
			hideKeyboard();
			// The result is one of "true", "no_internet", the auth-mismatch text, or anything
			// else, which is shown as a general error.
			switch (result) {

			case "true":

				// The new comment is built from local data rather than reloaded, with a localized
				// "few seconds ago" time.
				CommentsEntity comment = new CommentsEntity();
				comment.setUserId(appLevel.getUserId());

				comment.setCommentId(commentId);
				comment.setCommentHtml(pendingCommentHtml);
				comment.setProfileUrl(profileUrl);
				comment.setTime(appLevel.getLocalizedString(R.string.few_seconds_ago, "few_seconds_ago"));
				comment.setName(userName);
				if (!userRole.equalsIgnoreCase("student")) {
					comment.setIsAdmin(true);
				} else comment.setIsAdmin(false);

				// Clears the attached image so the next comment starts without one.
				if(imageMimeType != null) {
					commentImage.setImageBitmap(null);
					commentImage.setVisibility(View.GONE);

					comment.setImgUrl(imageUrl);
					comment.setImgHeight(imageHeight);
					comment.setImgWidth(imageWidth);
					// The attached image has been posted; the next comment starts without one
					imageMimeType = null;
				}

				noCommentView.setVisibility(View.GONE);
				commentsAdapter.addComment(comment);
				commentEditText.setText("");
				// A new array, so the next comment does not re-tag these users.
				taggedUsers = new JSONArray();
				// Static fields let the discussion list show the new comment for this feed without
				// a reload.
				DiscussionFragment.pendingComments = commentsAdapter.getComments();
				DiscussionFragment.pendingFeedId = discussion.getFeedId();
				DiscussionFragment.needsRefreshOther = true;

				if(courseMode) {
					// Course mode also flags the course contents screen for refresh; for a
					// downloaded course the item is also marked completed in local storage.
					CourseTocActivity2.refreshRequired = true;
					if (courseDownloaded) {
						userSession.markCourseCompleted(courseId, itemId);
					}
				}

				break;

			case "no_internet":

				Toast.makeText(CommentDetailActivity.this, appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
				break;

			case "Auth token do not match":
				// On an auth mismatch the user is sent to login and this screen closes.
				cancel(true);
				AppUtils.redirectToLogin(CommentDetailActivity.this);
				CommentDetailActivity.this.finish();
				break;

			default:

				Toast.makeText(CommentDetailActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	public class LoadCommentsTask extends AsyncTask<String, Void, String> {

		protected void onPreExecute()
		{
			super.onPreExecute();
			if(progressDialog==null)
			{
				progressDialog=new ProgressDialog(CommentDetailActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(appLevel.getLocalizedString(R.string.loading, "loading"));
			}
			if(!progressDialog.isShowing())
			{
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... strings) {
			if(AppUtils.isNetworkConnected(CommentDetailActivity.this)) {
				Map<String, String> params = new HashMap<>();



				ApiResponse response;

				try {
					// Loads the feed item for the post id; an I/O or state error is reported as
					// "false".
					response = ApiClient.sendGet("/userfeed/" + strings[0] + "/get", params);
				} catch (IllegalStateException | IOException e) {
					e.printStackTrace();
					return "false";
				}

				// The body is checked for the auth text before the status, so it is caught
				// whatever status comes with it.
				if (response.getBody().equals("Auth token do not match")) {
					return "Auth token do not match";
				}

				if (response.getStatusCode() == 200) {

					try {
						parseDiscussion(response.getBody());
					} catch (JSONException e) {
						e.printStackTrace();
						return "false";
					}

					// Success needs a parsed discussion; an empty "data" array leaves it null and
					// the result is "false".
					if (discussion != null) {
						return "true";
					}
				}

			} else {
				return "no_internet";
			}

			return "false";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(progressDialog!=null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
				progressDialog=null;
			}

			switch (result) {

				case "true":

                    // A new adapter is built on the loaded discussion, replacing any earlier one.
                    commentsAdapter = new CommentsAdapter(CommentDetailActivity.this, discussion);
					commentList.setAdapter(commentsAdapter);
					if (discussion.getComments() == null || discussion.getComments().size() == 0)
						noCommentView.setVisibility(View.VISIBLE);

					break;

				case "no_internet":

					Toast.makeText(CommentDetailActivity.this, appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
					break;

				case "Auth token do not match":
					cancel(true);
					AppUtils.redirectToLogin(CommentDetailActivity.this);
					CommentDetailActivity.this.finish();
					break;
				default:

					Toast.makeText(CommentDetailActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

}
