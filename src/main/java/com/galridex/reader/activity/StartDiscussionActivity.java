/*
 * Lets the user write a discussion post with @-mentions, hash tags and at most one picked image,
 * and sends it to the server, either into a chosen group or tied to a course item. onCreate reads
 * intent extras and stored user data to set the title, the author name, the group picker and the
 * mention autocomplete. Typing after an '@' starts a SuggestionTask whose results refill the
 * dropdown, and picking a suggestion records that user's id in taggedUsers. The send menu item
 * checks the text, fills hashTags, turns the text into HTML with links and starts a PostTask.
 * PostTask builds its request from the fields those steps left behind (circleIdValue, hashTags,
 * taggedUsers, imageMimeType and the bitmap in feedImage), posts it, and on success sets refresh
 * flags and closes the screen.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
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

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.PopupMenu;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.AutoSuggestEntity;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.HashTagState;
import com.galridex.reader.utility.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartDiscussionActivity extends androidx.appcompat.app.AppCompatActivity {
    private ApplicationLevel appLevel;
    private TextView privacyLevelText;
    private TextView profileNameText;
    private MultiAutoCompleteTextView postEditText;
    /**
     * Id of the group the post goes to; empty means no group is tagged. It comes from the
     * CIRCLE_ID extra for course posts, or from the group picker otherwise.
     */
    private String circleIdValue = "";
    private PostTask postTask;
    private String defaultName;
    private ProgressDialog progressDialog;
    /**
     * Set when the name link opens the profile screen, so onResume re-reads the stored first name.
     */
    private boolean returningFromProfile = false;
    private com.galridex.reader.utility.AppSettingsStore preferences;
    /**
     * isFromCourse (the IS_FROM_COURSE extra) changes the title and adds the course ids and report
     * handling to the post. isCourse (the IS_COURSE extra) only hides the group picker and
     * switches the suggestion endpoint.
     */
    private boolean isFromCourse = false;
    private boolean isCourse = false;
    private String courseId;
    private String courseItemId;
    private boolean isCourseDownloaded = false;
    /**
     * Groups from the groups_data extra. Index 0 is never offered in the picker, and each menu
     * item's id is its index in this list.
     */
    private ArrayList<GroupEntity> groups;
    private ImageView feedImage;
    /**
     * Non-null once an image was picked and its type resolved; PostTask uploads an image only when
     * this is set.
     */
    private String imageMimeType;
    private PopupMenu popupMenu;
    private ArrayAdapter suggestionAdapter;
    private SuggestionTask suggestionTask;
    private String role = "student";
    /**
     * Last suggestion list applied to the adapter; it is cleared on each new query.
     */
    private List<AutoSuggestEntity> suggestions = new ArrayList<>();
    ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);

    /**
     * hashTags starts null and is rebuilt by extractHashTags before each send. taggedUsers starts
     * empty and collects the ids of chosen mention suggestions.
     */
    JSONArray hashTags, taggedUsers = new JSONArray();
    Map<String, String> requestParams = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appLevel = ApplicationLevel.getInstance();

        // When this app-level flag returns true, FLAG_SECURE keeps the window out of screenshots
        // and the recent-apps preview.
        if (appLevel.isMobileDataAllowed()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_start_discussion);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageView profilePic = findViewById(R.id.profile_pic);
        profileNameText = findViewById(R.id.profile_name);
        privacyLevelText = findViewById(R.id.privacy_level_txt);
        postEditText = findViewById(R.id.add_post_edit_text);
        Button addImageButton = findViewById(R.id.add_image_button);
        feedImage = findViewById(R.id.feed_image);

        addImageButton.setText(appLevel.getLocalizedString(
                R.string.add_an_image,
                "add_an_image"
        ));

        postEditText.setHint(appLevel.getLocalizedString(
                R.string.write_something,
                "write_something"
        ));

        // Localized placeholder name. Comparing the shown name with it later decides whether the
        // user still has to set a display name.
        defaultName = appLevel.getLocalizedString(R.string.enter_your_name,
                "enter_your_name");

        // Adapter for the mention dropdown. SuggestionTask replaces its items, and
        // onSuggestionSelected reads the chosen item back by position.
        suggestionAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_dropdown_item_1line,
                new ArrayList<AutoSuggestEntity>()
        );
        postEditText.setAdapter(suggestionAdapter);

        preferences = com.galridex.reader.utility.AppSettingsStore.getInstance(this);
        Intent intent = getIntent();

        // Course launches carry the target circle and the course ids, and the group picker text is
        // hidden because the circle is fixed.
        if (intent.hasExtra("IS_FROM_COURSE")) {
            isFromCourse = intent.getBooleanExtra("IS_FROM_COURSE", false);
            isCourseDownloaded = intent.getBooleanExtra("IS_COURSE_DOWNLOADED", false);
            circleIdValue = intent.getStringExtra("CIRCLE_ID");
            courseId = intent.getStringExtra("COURSE_ID");
            courseItemId = intent.getStringExtra("ITEM_ID");
            privacyLevelText.setVisibility(View.GONE);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(isFromCourse ?
                    appLevel.getLocalizedString(R.string.ask_your_doubts, "ask_your_doubts") :
                    appLevel.getLocalizedString(R.string.start_a_discussion, "start_a_discussion"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Groups are read only when IS_COURSE is absent; with it, groups stays null and the picker
        // block below is skipped.
        if (intent.hasExtra("IS_COURSE")) {
            isCourse = intent.getBooleanExtra("IS_COURSE", false);
            privacyLevelText.setVisibility(View.GONE);
        } else {
            groups = (ArrayList<GroupEntity>) intent.getSerializableExtra("groups_data");
        }

        // An empty stored first name falls back to the placeholder, which is shown underlined and
        // clickable so the user can open the profile and set a name.
        String fName = preferences.getUserJsonString("fname").isEmpty() ?
                defaultName : preferences.getUserJsonString("fname");
        role = (preferences.getUserJsonString("role"));

        if (fName.equalsIgnoreCase(defaultName)) {
            SpannableString spannableFName = new SpannableString(defaultName);
            spannableFName.setSpan(new UnderlineSpan(),
                    0,
                    spannableFName.length(),
                    0
            );
            profileNameText.setText(spannableFName);
            profileNameText.setTextColor(getResources()
                    .getColor(R.color.galridex_blue_light));
            profileNameText.setOnClickListener(v ->
                    openProfileFromName(v)
            );
        } else {
            profileNameText.setText(fName);
            profileNameText.setClickable(false);

            // Any role other than student gets a verified badge after the name.
            if (!role.equalsIgnoreCase("student"))
                profileNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_verified_account, 0);
        }

        com.bumptech.glide.Glide.with(this)
                .load(intent.getStringExtra("profile_url"))
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .into(profilePic);

        addImageButton.setOnClickListener(v ->
                onAddImageClick(v)
        );

        // The group at index 1 is the default selection. The loop then lets every active group
        // override it, so the last active one wins. Menu item ids are group indexes and their
        // order values are index + 1.
        if (!isCourse && groups != null && groups.size() > 0) {
            privacyLevelText.setText(groups.get(1).getGroupName());
            circleIdValue = groups.get(1).getGroupId();
            popupMenu = new PopupMenu(this, privacyLevelText);

            for (byte i = 1; i < groups.size(); i++) {
                GroupEntity group = groups.get(i);
                popupMenu.getMenu().add(Menu.FIRST, i, i + 1, group.getGroupName());
                if (group.isActive()) {
                    privacyLevelText.setText(group.getGroupName());
                    circleIdValue = group.getGroupId();
                }
            }

            privacyLevelText.setOnClickListener(v ->
                    showGroupMenu(v)
            );

            popupMenu.setOnMenuItemClickListener(menuItem ->
                    onGroupMenuItemSelected(menuItem)
            );
        }

        postEditText.setOnItemClickListener((parent, view, position, id) ->
                onSuggestionSelected(parent, view, position, id)
        );

        postEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The search runs from the last '@' up to the end of the text, not up to the
                // caret. For "hi @ab cd", start is 4 and end is 6, giving "ab". With no '@', start
                // and end both equal the length, so nothing is loaded.
                int start = findWordStart(
                        editable.toString(),
                        editable.length(),
                        '@'
                );
                int end = findWordEnd(editable.toString(), start);
                CharSequence input = editable.subSequence(start, end);

                // Only queries of two or more characters are sent, so a lone letter after '@' does
                // not reach the server.
                if (!TextUtils.isEmpty(input) && (input.length() > 1)) {
                    suggestions.clear();

                    loadSuggestions(input.toString());
                }
            }
        });

        // The same '@' rules decide which span of text the chosen dropdown entry replaces.
        postEditText.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                return StartDiscussionActivity.this.findWordStart(text, cursor, '@');
            }

            @Override
            public int findTokenEnd(CharSequence text, int cursor) {
                return StartDiscussionActivity.this.findWordEnd(text, cursor);
            }

            @Override
            public CharSequence terminateToken(CharSequence text) {
                int end = text.length();

                while (end > 0 && text.charAt(end - 1) == ' ') {
                    end--;
                }

                if (end > 0 && text.charAt(end - 1) == ' ') {
                    return text;
                } else {
                    // The chosen suggestion gets a trailing space. Spans already on it are kept;
                    // otherwise the name and the space are set bold.
                    if (text instanceof Spanned) {
                        SpannableString sp = new SpannableString(text + " ");
                        TextUtils.copySpansFrom((Spanned) text, 0,
                                text.length(),
                                Object.class,
                                sp,
                                0
                        );
                        return sp;
                    } else {
                        SpannableString sp = new SpannableString(text + " ");
                        sp.setSpan(new StyleSpan(Typeface.BOLD), 0,
                                text.length() + 1,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        );
                        return sp;
                    }
                }
            }
        });
    }

    /**
     * Opens the profile screen and flags the return so onResume refreshes the name.
     */
    private void openProfileFromName(View v) {
        returningFromProfile = true;
        Intent intent = new Intent(StartDiscussionActivity.this, ProfileActivity.class);
        intent.putExtra("IS_ZOOM", true);
        startActivity(intent);
    }

    private void onAddImageClick(View v) {
        pickImage();
    }

    private void showGroupMenu(View v) {
        popupMenu.show();
    }

    /**
     * The item id is the group index set when the menu was built, so it maps straight back into
     * groups. Returning false reports the click as not consumed.
     */
    private boolean onGroupMenuItemSelected(MenuItem menuItem) {
        privacyLevelText.setText(menuItem.getTitle());
        circleIdValue = groups.get(menuItem.getItemId()).getGroupId();

        return false;
    }

    /**
     * Appends the chosen user's id. Choosing the same user twice stores the id twice, and deleting
     * the mention text leaves the id in place.
     */
    private void onSuggestionSelected(AdapterView parent, View view,
                                      int position, long id) {
        AutoSuggestEntity entity = (AutoSuggestEntity) suggestionAdapter.getItem(position);
        taggedUsers.put(entity.getId());
    }

    /**
     * Same steps as openProfileFromName, used by the listener that onResume installs.
     */
    private void openProfileFromNameOnResume(View v) {
        returningFromProfile = true;
        Intent intent = new Intent(StartDiscussionActivity.this, ProfileActivity.class);
        intent.putExtra("IS_ZOOM", true);
        startActivity(intent);
    }

    /**
     * Cancels any running lookup before starting a new one, so an older request's onPostExecute
     * never runs over newer results. The thread pool executor lets it run alongside a PostTask.
     */
    private void loadSuggestions(String suggestionStr) {
        if (suggestionTask != null) suggestionTask.cancel(true);
        suggestionTask = new SuggestionTask();
        suggestionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, suggestionStr);
    }

    private class SuggestionTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Filled on the worker thread and copied into the adapter only in onPostExecute, on the
         * main thread.
         */
        private final List<AutoSuggestEntity> found = new ArrayList<>();

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // A false result (network error, non-200 status or bad JSON) leaves the previous
            // dropdown contents as they are.
            if (aBoolean && suggestionAdapter != null) {
                suggestions.clear();
                suggestions.addAll(found);
                suggestionAdapter.clear();
                suggestionAdapter.addAll(suggestions);
                suggestionAdapter.notifyDataSetChanged();

                postEditText.showDropDown();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Map<String, String> queryParams = new HashMap<>();
            // The name is lowercased before the query, and course screens use the v1 endpoint.
            queryParams.put("name", params[0].toLowerCase());
            String action = isCourse ? "activities/users/suggestions/v1" : "activities/users/suggestions";

            ApiResponse response;
            try {
                response = ApiClient.sendGet(action, queryParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return false;
            }

            if (response.getStatusCode() == 200) {
                try {
                    JSONArray users = (new JSONObject(response.getBody())).getJSONArray("data");

                    found.clear();

                    // Each entry needs fname and _id. Any missing key throws, and the whole lookup
                    // then counts as failed.
                    for (int i = 0; i < users.length(); i++) {
                        AutoSuggestEntity entity = new AutoSuggestEntity();
                        entity.setFname(users.getJSONObject(i).getString("fname"));
                        entity.setId(users.getJSONObject(i).getString("_id").trim());
                        found.add(entity);
                    }
                } catch (Exception e) {
                    return false;
                }
                return true;
            }

            return false;
        }
    }

    public int findWordStart(CharSequence text, int cursor, char token) {
        int start = cursor;

        while (start > 0 && text.charAt(start - 1) != token) {
            start--;
        }

        // The loop can also stop at 0 without finding the token; this check tells that case apart
        // from a real match.
        if (start < 1 || text.charAt(start - 1) != token) {
            return cursor;
        }

        return start;
    }

    /**
     * Returns the index of the first space at or after start, or the text length when no space
     * follows.
     */
    public int findWordEnd(CharSequence text, int start) {
        int len = text.length();

        for (int i = start; i < len; i++) {
            if (text.charAt(i) == ' ')
                return i;
        }

        return len;
    }

    /**
     * Hides the soft keyboard using the decor view's window token. HIDE_NOT_ALWAYS leaves the
     * keyboard up if it was shown forced.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getApplicationContext()
                .getSystemService(INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(
                getWindow().getDecorView().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS
        );
    }

    /**
     * Cancelling a previous PostTask first means only the latest send reaches onPostExecute.
     * postHtml is the linkified HTML from onOptionsItemSelected.
     */
    public void submitPost(String postHtml) {
        if (postTask != null)
            postTask.cancel(true);

        postTask = new PostTask();
        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postHtml);
    }

    public class PostTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is built lazily and nulled after it is dismissed in onPostExecute, so
            // each send gets a fresh, non-cancellable spinner.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(StartDiscussionActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(appLevel.getLocalizedString(
                        R.string.sharing,
                        "sharing"
                ));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        /**
         * Returns one of four strings that onPostExecute switches on: "no_internet", "true",
         * "false", or the server's auth-mismatch text.
         */
        @Override
        protected String doInBackground(String... params) {
            if (!AppUtils.isNetworkConnected(StartDiscussionActivity.this)) {
                return "no_internet";
            }

            Map<String, String> dataMap = new HashMap<>();
            JSONObject additionalData = new JSONObject();

            try {
                additionalData.put("activity-type", "discussion");
                additionalData.put("privacy-level", "circle-level");
                String packageName = getString(R.string.packageName);
                // Tagged circles are a one-element array holding circleIdValue: for course posts
                // only when the package name contains "sampletenant", otherwise the group picked
                // in the picker when there is one. In every other case the value is an empty
                // string.
                additionalData.put("tagged-circles", (isFromCourse ?
                        packageName.contains("sampletenant") : !circleIdValue.isEmpty()) ?
                        (new JSONArray()).put(circleIdValue) : "");

                // The static HashTagState flag is set as soon as tags are present, before the
                // request is sent or known to succeed.
                if (hashTags != null && hashTags.length() > 0) {
                    HashTagState.hashTagsChanged = true;
                    additionalData.put("hash-tags", hashTags);
                }

                if (taggedUsers != null && taggedUsers.length() > 0) {
                    additionalData.put("tagged-users", taggedUsers);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dataMap.put("postHtml", params[0]);
            dataMap.put("activityData", additionalData.toString());

            // Course posts carry the course and item ids alongside the HTML and the activity data.
            if (isFromCourse) {
                dataMap.put("courseId", courseId);
                dataMap.put("courseItemId", courseItemId);
            }

            byte[] imageData = null;

            // An image needs a resolved type and a decoded bitmap in feedImage. If Glide has not
            // yet put a BitmapDrawable there, the send fails as "false". The bitmap is always
            // re-encoded as JPEG at quality 80, whatever type was picked.
            if (imageMimeType != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (!(feedImage.getDrawable() instanceof BitmapDrawable)
                        || ((BitmapDrawable) feedImage.getDrawable()).getBitmap() == null) {
                    return "false";
                }
                BitmapDrawable drawable = (BitmapDrawable) feedImage.getDrawable();
                Bitmap bitmap = drawable.getBitmap();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                imageData = stream.toByteArray();
            }

            ApiResponse response;
            try {
                // Without image bytes the form is posted plainly. Otherwise it is uploaded as a
                // file named post_ plus the current time in milliseconds and .jpg, with type
                // image/jpeg.
                response = (imageMimeType == null || imageData == null) ?
                        ApiClient.postRequest("v1/activities", dataMap) :
                        ApiClient.uploadFile("v1/activities", dataMap, imageData,
                                String.format("post_%d.jpg", (new Date()).getTime()),
                                "image/jpeg");

                if (response.getStatusCode() == 200) {
                    // Only downloaded course content keeps a local report. It is pushed to the
                    // server and then re-read, and the result depends on the push and the re-read
                    // even though the post itself has already succeeded.
                    if (isFromCourse && isCourseDownloaded) {
                        // Missing totalTime, progress, completed or courseItems keys throw
                        // JSONException, which the outer catch turns into "false".
                        JSONObject courseInternalReport = preferences.getCourseReport(courseId);

                        JSONObject report = new JSONObject();
                        report.put("totalTime", courseInternalReport.getLong("totalTime"));
                        report.put("progress", courseInternalReport.getInt("progress"));
                        report.put("completed", courseInternalReport.getBoolean("completed"));
                        report.put("courseItems", courseInternalReport.getJSONArray("courseItems"));

                        Map<String, String> data = new HashMap<>();
                        data.put("data", report.toString());

                        // Update course progress report in server
                        ApiResponse reportUpdate = ApiClient.postRequest("courses/" + courseId + "/report/update", data);
                        if (reportUpdate.getStatusCode() != 200) {
                            return "false";
                        }

                        // Refresh course progress report in application
                        ApiResponse courseReportResponse = ApiClient.sendGet("courses/" + courseId + "/report/get", new HashMap());

                        // The stored report is replaced, wrapped with its course_id, only after
                        // the server read succeeds.
                        if (courseReportResponse.getStatusCode() == 200) {
                            JSONObject courseProgressReport = new JSONObject();
                            courseProgressReport.put("course_id", courseId);
                            courseProgressReport.put("report", new JSONObject(courseReportResponse.getBody()));
                            preferences.saveCourseReport(courseId, courseProgressReport);

                            return "true";
                        }

                        return "false";
                    }

                    return "true";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }

            // A non-200 response whose body is exactly this text is handled as a login redirect;
            // every other failure becomes "false".
            if (response.getBody().equals("Auth token do not match")) {
                return "Auth token do not match";
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The dialog is dismissed and dropped first, so a later send builds a new one.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            hideKeyboard();

            switch (result) {
                case "no_internet":
                    Toast.makeText(StartDiscussionActivity.this,
                            appLevel.getLocalizedString(
                                    R.string.no_internet_connection2,
                                    "no_internet_connection2"),
                            Toast.LENGTH_SHORT
                    ).show();
                    break;
                case "Auth token do not match":
                    // Sends the user to login and closes this screen, so the draft is lost.
                    cancel(true);
                    AppUtils.redirectToLogin(StartDiscussionActivity.this);

                    StartDiscussionActivity.this.finish();
                    break;
                case "true":
                    // Sets the static refresh flags on DiscussionFragment and, for course posts,
                    // CourseTocActivity2. Only downloaded courses mark the item completed in local
                    // preferences before the screen closes.
                    DiscussionFragment.needsRefreshAll = true;
                    DiscussionFragment.needsRefreshOther = true;
                    if (isFromCourse) {
                        CourseTocActivity2.refreshRequired = true;
                        if (isCourseDownloaded) {
                            preferences.markCourseCompleted(courseId, courseItemId);
                        }
                    }

                    StartDiscussionActivity.this.finish();
                    break;
                default:
                    Toast.makeText(StartDiscussionActivity.this,
                            appLevel.getLocalizedString(
                                    R.string.somethingwentwrong,
                                    "somethingwentwrong"
                            ),
                            Toast.LENGTH_SHORT
                    ).show();
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The send item's title is localized at runtime rather than taken from the menu resource.
        getMenuInflater().inflate(R.menu.start_discussion_menu, menu);
        menu.findItem(R.id.send_post).setTitle(ApplicationLevel.getInstance()
                .getLocalizedString(
                        R.string.post,
                        "post"
                )
        );
        return true;
    }

    @Override
    public void onDestroy() {
        // A cancelled task never runs onPostExecute, so the dialog is dismissed here instead.
        if (postTask != null) {
            postTask.cancel(true);
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.send_post:
                // The minimum length comes from the organisation settings, with a default of 1.
                // The checks run in order: empty text, placeholder name still shown, then length
                // with spaces removed. For "a b" and a limit of 3, "ab" has 2 characters, so the
                // post is refused.
                int minChar = preferences.getOrganisationResponse().optInt(
                        "minCharLimitDiscussion",
                        1
                );
                SpannableString postStr = new SpannableString(postEditText.getText());
                if (postStr.length() > 0) {
                    // A user without a display name cannot post; tapping the underlined name opens
                    // the profile to set one.
                    if (profileNameText.getText().toString().equalsIgnoreCase(defaultName)) {
                        Toast.makeText(this, appLevel.getLocalizedString(
                                R.string.discussion_display_name_alert,
                                "discussion_display_name_alert"
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (postStr.toString().replace(" ", "").length() < minChar) {
                        String msg = appLevel.getFormattedLocalizedString(
                                R.string.post_min_length_msg,
                                "post_min_length_msg",
                                minChar
                        );
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    } else {
                        // Hash tags are taken from the plain text, while the body is sent as HTML
                        // with its URLs turned into links.
                        extractHashTags(postStr.toString());
                        submitPost(linkifyUrls(Html.toHtml(postStr)));
                    }
                } else {
                    Toast.makeText(this, appLevel.getLocalizedString(
                            R.string.please_write_something,
                            "please_write_something"
                    ), Toast.LENGTH_SHORT)
                            .show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // After the profile screen, the name view is rebuilt from the stored first name the same
        // way onCreate builds it. When a name exists, it is also reset to the normal text colour.
        if (returningFromProfile) {
            String fNameNew = preferences.getUserJsonString("fname").isEmpty() ?
                    defaultName : preferences.getUserJsonString("fname");
            if (fNameNew.equalsIgnoreCase(defaultName)) {
                SpannableString spannableFName = new SpannableString(defaultName);
                spannableFName.setSpan(new UnderlineSpan(),
                        0,
                        spannableFName.length(),
                        0
                );
                profileNameText.setText(spannableFName);
                profileNameText.setTextColor(getResources()
                        .getColor(R.color.galridex_blue_light));
                profileNameText.setOnClickListener(v -> openProfileFromNameOnResume(v));
            } else {
                profileNameText.setText(fNameNew);
                profileNameText.setClickable(false);
                profileNameText.setTextColor(getResources().getColor(R.color.text_color_normal));
                if (!role.equalsIgnoreCase("student"))
                    profileNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.ic_verified_account, 0
                    );
            }
        }
    }

    /**
     * Collects tags of two or more lowercase letters or digits after a '#' that does not follow a
     * word character. A tag followed by one of the listed symbols, or by optional '?', '.' or ','
     * and then a word character, is rejected whole. For "go #ab. now" the tag is "ab", while "#Ab"
     * and "#ab-c" give nothing.
     */
    private void extractHashTags(String str) {
        Pattern MY_PATTERN = Pattern.compile(
                "\\B#([a-z0-9]{2,})" +
                        "(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w)"
        );
        Matcher matcher = MY_PATTERN.matcher(str);
        // A fresh array on each call, so tags from an earlier send that failed are not carried
        // over.
        hashTags = new JSONArray();

        while (matcher.find()) {
            String tag = matcher.group().trim().replace("#", "");
            hashTags.put(tag);
        }
    }

    /**
     * Wraps every match in an anchor with a single-quoted href. The input is already HTML, so a
     * URL ends at whitespace or at the next '<'. quoteReplacement keeps any '$' and '\' in a URL
     * literal.
     */
    public String linkifyUrls(String str) {
        String urlPattern = "(https?|ftp)://(www\\d?|[a-zA-Z0-9]+)?.[a-zA-Z0-9-]+" +
                "(\\:|.)([a-zA-Z0-9.]+|(\\d+)?)([/?:][^\\s<]*)?";

        Pattern p = Pattern.compile(urlPattern);
        Matcher m = p.matcher(str);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            String url = m.group(0).trim();
            m.appendReplacement(sb, Matcher.quoteReplacement("<a href='" + url + "'>" + url + "</a>"));
        }

        m.appendTail(sb);
        return sb.toString();
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Request code 1 is the code onActivityResult checks for.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        // Only a successful pick with a non-null Uri is used; cancelling the picker keeps any
        // earlier image.
        if (resCode == RESULT_OK && reqCode == 1) {
            Uri selectedImageUri = data.getData();

            if (selectedImageUri != null) {
                // The resolved type only gates the upload. If the resolver returns null, the
                // picture is still shown but the post is sent without it.
                imageMimeType = getContentResolver().getType(selectedImageUri);

                // Glide decodes into feedImage asynchronously, skipping the memory cache, and
                // PostTask later reads the bitmap back from the view.
                com.bumptech.glide.Glide.with(this)
                        .asBitmap()
                        .load(selectedImageUri)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true)
                        .into(feedImage);
                feedImage.setVisibility(ImageView.VISIBLE);
            }
        }

        super.onActivityResult(reqCode, resCode, data);
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard before leaving so it does not stay up over the previous screen.
        hideKeyboard();
        super.onBackPressed();
    }
}
