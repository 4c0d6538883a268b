/*
 * Feeds a ViewPager with one WebView page per question of the shared AssessmentSession, building
 * each page as a self-contained HTML string. The adapter constructor sets static state that every
 * page and bridge call reads: the session, the host callback, the app context, a font file cache,
 * and four raw resources (stylesheet, jQuery, page script, MathJax config) that are inlined into
 * every page. QuestionFragment.onCreate turns a question entity and its saved answers into header
 * and option HTML, and onCreateView puts the page together and loads it. JsBridge takes calls from
 * the page script to save answers, bookmark, upload or zoom, and updates the session, the counters
 * on AssessmentPlayerActivity2 and the option colors on the entity. Because getItemPosition
 * returns POSITION_NONE, every notifyDataSetChanged rebuilds the pages, which then show changed
 * colors and remarks.
 */
package app.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.ImageZoomerActivity;
import com.galridex.reader.entities.OptionsEntity;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.fragments.AssessmentLeftFragment2;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.AssessmentSession;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.FileCache;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields are shared by all QuestionFragment and JsBridge instances, which reach them
 * without an adapter reference. Building a new adapter overwrites them for every existing page as
 * well.
 */
public class AssessmentPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Session singleton that holds the questions and the answers JSON object keyed by question id.
     * It is assigned in the constructor, and fragments treat null as an error.
     */
    private static AssessmentSession manager;
    /**
     * Raw resources wrapped in script or style tags by the constructor. They keep their earlier
     * values, or stay empty, if a read fails, and the page is then built without them.
     */
    private static String assessmentStyle = "", assessmentScript = "", jqueryScript = "", mathJaxScript = "";
    /**
     * Display letter for the option at index k is optionLetters[k]. The table holds sixteen
     * letters, A to P.
     */
    private static final char[] optionLetters = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P'};
    private static Context appContext;
    /**
     * Set from the page through updateUserAnswerFlag and cleared each time
     * updateUserSelectedOptions saves an answer. showInstantSolution reads it to decide whether
     * unsaved input blocks the solution.
     */
    private static boolean userAnswerFlag = false;
    private static AssessmentCallback callback;
    /**
     * Local store for font files that pages request, used by buildFontResponse.
     */
    private static FileCache fontCache;

    /**
     * Sets the shared statics, matches saved answers against the question list, and then reads the
     * four raw resources that every page inlines.
     */
    public AssessmentPagerAdapter(FragmentManager fm, Context context, AssessmentCallback callback) {
        super(fm);

        appContext = context;

        manager = AssessmentSession.getInstance();

        AssessmentPagerAdapter.callback = callback;

        try {
            // With no saved answers, the session starts a fresh answer set and no counter changes.
            if (manager.getAnswers() == null) {
                manager.resetAnswers();
            } else {
                JSONObject answers = manager.getAnswers();

                // For each question with a non-empty saved array, one question moves from
                // unattempted to answered and its section score is adjusted. A question with no
                // entry gets an empty array, so later getJSONArray lookups by that id find
                // something. Example: three questions with saved {q1:[o2], q2:[]} give answered
                // +1, unattempted -1, and q3 receives [].
                for (int i = 0; i < manager.getQuestionCount(); i++) {
                    QuestionEntity entity = manager.getQuestion(i);

                    // The answers object is looked up by the trimmed id.
                    String questionId = entity.getQuestionId().trim();

                    if (answers.has(questionId)) {
                        if (answers.getJSONArray(questionId).length() > 0) {
                            // The counters are static fields on the player activity and are
                            // adjusted in place.
                            AssessmentPlayerActivity2.answeredCount++;
                            AssessmentPlayerActivity2.unattemptedCount--;
                            manager.adjustObjectiveScore(entity.getSection(), true);
                        }
                    } else {
                        answers.put(questionId, new JSONArray());
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON failure ends the loop early, so questions after the failing one get no empty
            // entry.
            e.printStackTrace();
        }

        fontCache = new FileCache(appContext);

        Resources resources = appContext.getResources();
        try {
            // Each resource is read in a single read into a buffer sized by available(), then
            // wrapped in a tag so it can be pasted straight into the page.
            InputStream inputStream1 = resources.openRawResource(R.raw.assessment);
            byte[] b = new byte[inputStream1.available()];
            inputStream1.read(b);
            assessmentScript = "\n\n<script type=\"text/javascript\">\n\n" + new String(b) + "\n</script>\n\n";
            inputStream1.close();

            InputStream inputStream2 = resources.openRawResource(R.raw.jquery_min);
            byte[] bb = new byte[inputStream2.available()];
            inputStream2.read(bb);
            jqueryScript = "\n\n<script type=\"text/javascript\">\n\n" + new String(bb) + "\n</script>\n\n";
            inputStream2.close();

            InputStream inputStream3 = resources.openRawResource(R.raw.mathjax);
            byte[] bbb = new byte[inputStream3.available()];
            inputStream3.read(bbb);
            // This MathJax script goes at the very end of the page body. The MathJax library
            // itself is loaded by URL in the head.
            mathJaxScript = "\n<script type=\"text/javascript\">\n" + new String(bbb) + "\n</script>\n";
            inputStream3.close();

            InputStream inputStream4 = resources.openRawResource(R.raw.test);
            byte[] b4 = new byte[inputStream4.available()];
            inputStream4.read(b4);
            assessmentStyle = "<style type=\"text/css\">\n\n" + new String(b4) + "\n\n</style>";
            inputStream4.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One page per question in the session.
     */
    @Override
    public int getCount() {
        return manager.getQuestionCount();
    }

    /**
     * A page carries only its index. All of its content is read from the session when the fragment
     * is created.
     */
    @Override
    public Fragment getItem(int position) {
        return QuestionFragment.newInstance(position);
    }

    /**
     * POSITION_NONE makes notifyDataSetChanged destroy and recreate pages. This is how
     * toggleQuestionActive, refresh and showInstantSolution get new HTML on screen.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Builds its HTML pieces in onCreate and puts them together in onCreateView. The fields carry
     * those pieces between the two calls.
     */
    public static class QuestionFragment extends Fragment {
        private int position;
        private String header;
        private String questionText;
        /**
         * The group fields stay empty for non-group questions, so the group divs render empty.
         */
        private String groupInstruction = "";
        private String groupText = "";
        private String questionType = "objective";
        private String questionId = "";
        private String solutionText = "";
        private String solutionRemark;
        /**
         * The encoding name of the question's language. onCreateView uses it as the font family.
         */
        private String fontName = "";
        /**
         * Filled in onCreate with the markup for the options block, which depends on the question
         * type.
         */
        private final StringBuilder optionsHtml = new StringBuilder();
        /**
         * Color value of the question's revise-list entry. onCreateView compares it with green and
         * red to choose the class of the remark.
         */
        private int reviseColor;
        /**
         * Per-question flag taken from the entity's instant-solution setting.
         */
        private boolean showSolution = false;
        /**
         * When false, the options container gets the class 'disable'.
         */
        private boolean questionActive = true;

        public QuestionFragment() {
        }

        /**
         * Maps the five known type strings to localized labels. Any other type gives an empty
         * label, and a null type throws, because a switch on a String dereferences it.
         */
        private String getQuestionTypeLabel(String questionType) {
            String typeLabel = "";
            ApplicationLevel level = ApplicationLevel.getInstance();
            switch (questionType) {
                case "subjective":
                    typeLabel = level.getLocalizedString(R.string.subjective_question_label, "subjective_question_label");
                    break;
                case "objective":
                    typeLabel = level.getLocalizedString(R.string.single_correct_option_label, "single_correct_option_label");
                    break;
                case "multichoice":
                    typeLabel = level.getLocalizedString(R.string.multiple_correct_option_label, "multiple_correct_option_label");
                    break;
                case "match":
                    typeLabel = level.getLocalizedString(R.string.match_the_column_label, "match_the_column_label");
                    break;
                case "numerical":
                    typeLabel = level.getLocalizedString(R.string.fill_in_the_blank_label, "fill_in_the_blank_label");
                    break;
            }

            return typeLabel;
        }

        /**
         * The argument order is reversed: the result is true when s2 contains s1. Callers pass the
         * candidate first and the text to search second.
         */
        private boolean contains(String s1, String s2) {
            return s2.contains(s1);
        }

        /**
         * Solutions show either for the whole player in review mode or for this question once its
         * instant-solution flag is set.
         */
        private boolean shouldShowSolution() {
            return callback.isReviewMode() || showSolution;
        }

        /**
         * Stores the index under "num" so that the fragment manager can recreate the page with the
         * same question.
         */
        public static Fragment newInstance(int position) {
            Fragment fragment = new QuestionFragment();
            Bundle args = new Bundle();
            args.putInt("num", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Missing arguments fall back to the first question.
            position = getArguments() != null ? getArguments().getInt("num") : 0;
            ApplicationLevel level = ApplicationLevel.getInstance();

            // The statics are unset until an adapter has been constructed in this process. In that
            // case only a toast is shown, the fields keep their defaults, and onCreateView returns
            // no view.
            if (manager == null || callback == null) {
                Toast.makeText(getActivity(), level.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            } else {
                QuestionEntity entity = manager.getQuestion(position);

                if (entity == null) {
                    Toast.makeText(getActivity(), level.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                } else {
                    // Fetch strings
                    String defaultStr = level.getLocalizedString(R.string.save_answer_label, "save_answer_label");
                    String saveChoiceString = level.getLocalizedString(R.string.save_choice_label, "save_choice_label");
                    String correctAnswerStr = level.getLocalizedString(R.string.correct_answer, "correct_answer");
                    String yourAnswerStr = level.getLocalizedString(R.string.your_answer, "your_answer");
                    String saveString = level.getLocalizedString(R.string.upload_file_label, "upload_file_label");
                    String buttonSaveStr = level.getLocalizedString(R.string.save, "save");
                    String removeStr = level.getLocalizedString(R.string.remove, "remove");
                    String marks = level.getLocalizedString(R.string.marks, "marks");
                    String hintStr = level.getLocalizedString(R.string.assignment_upload_hint, "assignment_upload_hint");
                    String uploadStr= level.getLocalizedString(R.string.upload, "upload");

                    // Fetch question data
                    String langIdentifier = !entity.isMultiLangual() ? "def" : callback.getLanguage();
                    // Single-language questions keep their text under "def", and multilingual ones
                    // under the callback's language code. The same key later selects the encoding,
                    // group texts, solution text and option content.
                    questionText = entity.getQuestionText().get(langIdentifier);
                    questionActive = entity.isActive();
                    fontName = entity.getEncoding().get(langIdentifier);

                    questionId = entity.getQuestionId();
                    boolean isGroup = entity.isGroupQuestion();
                    questionType = entity.getQuestionType();
                    String mark = entity.getMark();
                    // Read before any shouldShowSolution call below, which depends on it.
                    showSolution = entity.isShowInstantSolution();
                    String partialMark = entity.getPartialMark();
                    String penalty = entity.getPenalty();

                    if (isGroup) {
                        groupInstruction = entity.getGroupInstruction().get(langIdentifier);
                        groupText = entity.getGroupText().get(langIdentifier);
                    }

                    ArrayList<OptionsEntity> options = entity.getOptions();

                    String typeLabel = getQuestionTypeLabel(questionType);
                    // When solutions show, the remark, its color and the solution text are
                    // captured for onCreateView.
                    if (shouldShowSolution()) {
                        solutionRemark = entity.getSolutionRemark();
                        reviseColor = entity.getReviseListColor();
                        solutionText = entity.getSolutionText().get(langIdentifier);

                        // In view-only mode an empty remark means the question was never answered.
                        // It is counted as skipped, its list status is set, and the remark, green
                        // correct options and blue list color are written back to the entity. On a
                        // later rebuild the remark is no longer empty, so this block does not
                        // count the question again.
                        if (callback.isViewOnly() && solutionRemark.isEmpty()) {
                            AssessmentPlayerActivity2.unattemptedCount--;
                            AssessmentPlayerActivity2.skippedCount++;
                            AssessmentLeftFragment2.reviseQuestions.get(position).setQuestionStatus("skipped");
                            solutionRemark = level.getLocalizedString(R.string.skipped_question_remark, "skipped_question_remark");

                            try {
                                // Correct option ids are stored on the entity as a JSON array
                                // string.
                                JSONArray correctOptionIDs = new JSONArray(entity.getCorrectOption());

                                if (questionType.equals("objective") || questionType.equals("multichoice")) {
                                    StringBuilder options3 = new StringBuilder();
                                    // Each correct id is matched to the option with the same id,
                                    // and that option turns green and adds its letter. Example:
                                    // correct ["o2","o4"] with options o1 to o4 gives "B,D,".
                                    for (byte i = 0; i < correctOptionIDs.length(); i++) {
                                        String correctOptionID = correctOptionIDs.getString(i);
                                        for (byte k = 0, size = (byte) entity.getOptions().size(); k < size; k++) {
                                            if (entity.getOptions().get(k).getOptionId().equals(correctOptionID)) {
                                                entity.getOptions().get(k).setColor(appContext.getResources().getColor(R.color.green_button));
                                                options3.append(optionLetters[k]);
                                                options3.append(",");
                                            }
                                        }
                                    }

                                    // The trailing comma is cut, and only multichoice questions
                                    // get the letters appended to the remark, e.g. "Correct
                                    // Options:B,D". Objective questions show the correct choice
                                    // through its green color only.
                                    if (questionType.equals("multichoice"))
                                        solutionRemark += "<br/>Correct Options:" + options3.substring(0, options3.length() - 1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            entity.setSolutionRemark(solutionRemark);
                            entity.setReviseListColor(appContext.getResources().getColor(R.color.galridex_blue));
                        }
                    }

                    // A partial mark is shown in brackets unless it is "0". Example: mark "4" with
                    // partial "1" becomes "4[+1]".
                    if (!partialMark.equals("0")) mark += "[+" + partialMark + "]";

                    // The bookmark icon appears only when both the callback and the session are in
                    // review mode. Its class reflects the entity's current bookmark state.
                    if (callback.isReviewMode() && manager.isReviewMode()) {
                        String bookmarkClass = entity.isBookmark() ? "bookmarked" : "bookmark";
                        // A non-zero penalty shows both signs, e.g. "Marks: +4, -1". Otherwise the
                        // mark alone is shown, e.g. "Marks:4".
                        if (!penalty.equals("0"))
                            header = "<div class='header'><span class='left'>Q." + (position + 1) + "</span><span class='right'>" + typeLabel + ", " + marks + ": +" + mark + ", -" + penalty + "|<img id='bookmark' class='" + bookmarkClass + "'></img></span></div>";
                        else
                            header = "<div class='header'><span class='left'>Q." + (position + 1) + "</span><span class='right'>" + typeLabel + ", " + marks + ":" + mark + "|<img id='bookmark' class='" + bookmarkClass + "'></img></span></div>";
                    } else {
                        // Outside review mode the header has the same text without the bookmark
                        // icon.
                        if (!penalty.equals("0"))
                            header = "<div class='header'><span class='left'>Q." + (position + 1) + "</span><span class='right'>" + typeLabel + ", " + marks + ": +" + mark + ", -" + penalty + "</span></div>";
                        else
                            header = "<div class='header'><span class='left'>Q." + (position + 1) + "</span><span class='right'>" + typeLabel + ", " + marks + ":" + mark + "</span></div>";
                    }

                    // Builds the options block for the question type. A JSON error keeps whatever
                    // was already appended and stops there.
                    try {
                        switch (questionType) {
                            case "objective":
                            case "multichoice":
                                // Holds the first saved answer id. It stays empty in view-only
                                // mode or when nothing is saved.
                                String ansID = "";

                                // Only the first saved id is compared directly. Any other chosen
                                // option shows as checked only through its stored green color.
                                if (!callback.isViewOnly() && manager.getAnswerArray(questionId).length() > 0) {
                                    JSONArray answerArray = manager.getAnswerArray(questionId);
                                    ansID = answerArray.getString(0).trim();
                                }

                                for (byte k = 0; k < options.size(); k++) {
                                    // Option colors live on the shared entity, so choices made
                                    // through the bridge (green) and grading in view-only mode
                                    // (green or red) carry over when the page is rebuilt.
                                    boolean containsGreen = options.get(k).getColor() == getResources().getColor(R.color.green_button);
                                    String checked = "";
                                    String color = "";

                                    // A chosen or green option renders checked with a green badge.
                                    // A red badge appears only while solutions are shown.
                                    if (ansID.equals(options.get(k).getOptionId()) || containsGreen) {
                                        options.get(k).setColor(getResources().getColor(R.color.green_button));
                                        color = "bg-green";
                                        checked = "checked";
                                    } else if (shouldShowSolution() && options.get(k).getColor() == getResources().getColor(R.color.red))
                                        color = "bg-red";

                                    // Option content is inserted as HTML without encoding, so it
                                    // may carry markup and math. The data-id attribute holds the
                                    // option id.
                                    optionsHtml.append("<div class='option " + checked + "' data-id='" + options.get(k).getOptionId() + "'><div class='option-count galridex-font " + color + "'>" + optionLetters[k] + "</div><div class=\"option-content\" >" + options.get(k).getContent().get(langIdentifier) + "</div></div>");
                                }
                                break;
                            case "match":
                                String text1 = "";
                                String text2 = "";

                                if (shouldShowSolution()) {
                                    // With solutions shown, correct entry k belongs to option k
                                    // and starts with that option's id. Removing the first match
                                    // of the id, treated as a regular expression by replaceFirst,
                                    // leaves the matched text. Example: option o1 with entry
                                    // "o1Paris" shows "Paris".
                                    JSONArray correctOptionIDs = new JSONArray(entity.getCorrectOption());

                                    for (byte k = 0; k < options.size(); k++) {
                                        text1 = options.get(k).getContent().get(langIdentifier);
                                        text2 = correctOptionIDs.getString(k).replaceFirst(options.get(k).getOptionId(), "");
                                        optionsHtml.append("<div class='option'><div class=\"option-match-content\" ><div class='option-match-count'>" + text1 + "</div> - " + text2 + " </div></div>");
                                    }
                                } else {

                                    // Candidate match texts offered in every option's select list.
                                    ArrayList<String> matches = entity.getMatchOptions();

                                    // Saved answers hold one string per option, in option order. A
                                    // match is pre-selected when the answer, minus its first
                                    // character, contains the match text. Example: answer
                                    // "xParis,Rome" selects "Paris" and "Rome".
                                    if (manager.getAnswerArray(questionId).length() > 0) {
                                        JSONArray answerArray = manager.getAnswerArray(questionId);
                                        for (byte k = 0; k < options.size(); k++) {
                                            text2 = "<select multiple>";
                                            String answer = answerArray.getString(k);
                                            for (String match : matches) {
                                                if (answer != null && answer.length() > 1 && contains(match, answer.substring(1)))
                                                    text2 += "<option value='" + match + "' selected>" + match;
                                                else
                                                    text2 += "<option value='" + match + "'>" + match;

                                                text2 += "</option>";
                                            }
                                            text2 += "</select>";
                                            optionsHtml.append("<div class='option' data-id='" + options.get(k).getOptionId() + "'><div class=\"option-match-content\" ><div class='option-match-count'>" + options.get(k).getContent().get(langIdentifier) + "</div> - " + text2 + " </div></div>");
                                        }
                                    } else {
                                        // With nothing saved, the same unselected list is built
                                        // once and reused for every option.
                                        text2 = "<select multiple>";
                                        for (String match : matches) {
                                            text2 += "<option value='" + match + "'>" + match + "</option>";
                                        }
                                        text2 += "</select>";
                                        for (byte k = 0; k < options.size(); k++) {
                                            optionsHtml.append("<div class='option' data-id='" + options.get(k).getOptionId() + "'><div class=\"option-match-content\" ><div class='option-match-count'>" + options.get(k).getContent().get(langIdentifier) + "</div> - " + text2 + " </div></div>");
                                        }
                                    }

                                    // The save button for matches is added only while solutions
                                    // are hidden.
                                    optionsHtml.append("<div><input type='button' value='"+saveChoiceString+"' class='match-ok-button' disabled=true/></div>");
                                }
                                break;
                            case "numerical":
                                // With solutions shown, the first correct entry appears in bold.
                                // Otherwise a text input is filled with the saved answer, if there
                                // is one.
                                if (shouldShowSolution()) {
                                    JSONArray correctOptionIDs = new JSONArray(entity.getCorrectOption());

                                    optionsHtml.append("<div class='option'>"+correctAnswerStr+"<b>" + correctOptionIDs.getString(0) + "</b></div>");
                                } else {
                                    JSONArray answerArray = manager.getAnswerArray(questionId);

                                    if (answerArray.length() > 0 && answerArray.getString(0) != null) {
                                        // htmlEncode keeps quotes and angle brackets in the answer
                                        // from breaking out of the value attribute.
                                        optionsHtml.append("<div class='option'>"+yourAnswerStr+"<input type='text' value='" + TextUtils.htmlEncode(answerArray.getString(0)) + "'/></div>");
                                        optionsHtml.append("<div><input type='button' value='"+defaultStr+"' class='match-ok-button' disabled=true/></div>");
                                    } else {
                                        optionsHtml.append("<div class='option'>"+yourAnswerStr+"<input type='text'/></div>");
                                        optionsHtml.append("<div><input type='button' value='"+defaultStr+"' class='match-ok-button' disabled=true/></div>");
                                    }
                                }
                                break;
                            case "subjective":
                                if (shouldShowSolution()) {
                                    // Under solutions, the entity's correct-option text is shown
                                    // below the answer label, or N/A when it is null.
                                    if (entity.getCorrectOption() == null)
                                        optionsHtml.append("<div class='option'>" + yourAnswerStr + "<br><p>N/A</p></div>");
                                    else
                                        optionsHtml.append("<div class='option'>" + yourAnswerStr + "<br><p>" + entity.getCorrectOption() + "</p></div>");
                                } else {
                                    // The saved state may be typed text in the answer array, an
                                    // uploaded file described by the user data object, or both.
                                    JSONArray answerArray = manager.getAnswerArray(questionId);
                                    JSONObject subjectiveDataObj = manager.getUserDataObject(questionId);

                                    // Text without a file gets the upload control. A saved file
                                    // replaces that control with the file name, its formatted size
                                    // in parentheses, and a remove button.
                                    if ((subjectiveDataObj != null && subjectiveDataObj.length() > 0) || (answerArray.length() > 0 && answerArray.getString(0) != null)) {
                                        if (subjectiveDataObj == null) {
                                            optionsHtml.append("<div class='option'>"+yourAnswerStr+"<br> <textarea style='width:100%;height:200px'>" + TextUtils.htmlEncode(answerArray.getString(0)) + "</textarea>");
                                            optionsHtml.append("<div>"+saveString+"<br/>");
                                            optionsHtml.append("<small>"+hintStr+"</small><br/>");
                                            optionsHtml.append("<div style='text-align:right;'><input type='button' value='"+uploadStr+"' class='upload-button'/></div></div></div>");
                                            optionsHtml.append("<div><input type='button' value='"+buttonSaveStr+"' class='match-ok-button' disabled=true/></div>");
                                        } else {
                                            // getString and getLong throw when a key is missing,
                                            // which ends the options markup at this point through
                                            // the catch below.
                                            String fileName = subjectiveDataObj.getString("fileName");
                                            Long fileSize = subjectiveDataObj.getLong("fileSize");

                                            fileName += "(" + DownloadUtils.formatBytes(fileSize) + ")";

                                            String answer = "";
                                            if (answerArray.length() > 0 && answerArray.getString(0) != null) {
                                                answer = answerArray.getString(0);
                                            }

                                            optionsHtml.append("<div class='option'>"+yourAnswerStr+"<br> <textarea style='width:100%;height:200px'>" + TextUtils.htmlEncode(answer) + "</textarea><small>" + fileName + "</small><br/>");
                                            optionsHtml.append("<div style='text-align:right;'><input type='button' value='" + removeStr + "' class='remove-button'/></div></div></div>");
                                            optionsHtml.append("<div><input type='button' value='" + buttonSaveStr + "' class='match-ok-button' disabled=true/></div>");
                                        }
                                    } else {
                                        // With nothing saved, an empty text area is shown with the
                                        // upload control and a disabled save button.
                                        optionsHtml.append("<div class='option'>" + yourAnswerStr + "<br><textarea style='width:100%;height:200px'></textarea><div>"+saveString+"<br/>");
                                        optionsHtml.append("<small>"+hintStr+"</small><br/><div style='text-align:right;'><input type='button' value='" + uploadStr + "' class='upload-button'/></div></div></div><div><input type='button' value='" + buttonSaveStr + "' class='match-ok-button' disabled=true/></div>");
                                    }
                                }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Builds a WebView page from the pieces prepared in onCreate. It returns null when the
            // shared statics are missing.
            ApplicationLevel level = ApplicationLevel.getInstance();

            if (manager == null || callback == null) {
                Toast.makeText(getActivity(), level.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                return null;
            } else {

                View view = inflater.inflate(R.layout.webview_fragment, container, false);
                final WebView webView = (WebView) view.findViewById(R.id.webview);
                final ProgressBar pbar = (ProgressBar) view.findViewById(R.id.webview_progress_bar);

                // Serves app assets for https requests to the API server's host under /assets/.
                // For URLs it does not match it returns null, and the WebView then loads them
                // itself.
                final androidx.webkit.WebViewAssetLoader assetLoader = new androidx.webkit.WebViewAssetLoader.Builder()
                        .setDomain(Uri.parse(app.network.ApiClient.serverUrl("https://reader.example/readerapi/")).getHost())
                        .addPathHandler("/assets/", new androidx.webkit.WebViewAssetLoader.AssetsPathHandler(appContext))
                        .build();

                WebSettings webSettings = webView.getSettings();
                // The inlined jQuery and page script run only with JavaScript enabled, and
                // JsBridge is reachable only from scripts.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setLoadsImagesAutomatically(true);
                webView.setHorizontalScrollBarEnabled(false);
                webView.setVerticalScrollBarEnabled(false);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                // Exposes JsBridge to page scripts as TestJsInterface. Only its
                // @JavascriptInterface methods can be called from there.
                webView.addJavascriptInterface(new JsBridge(), "TestJsInterface");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Lets the page load plain http resources even though its base URL is https.
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                }

                webSettings.setBuiltInZoomControls(false);

                webView.setWebViewClient(new WebViewClient() {
                    // Course images and assets are served by the host callback.
                    private WebResourceResponse getAssetResponse(String r) {
                        WebResourceResponse response;
                        response = callback.getAssetResponse(r);
                        return response;
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        WebResourceResponse response;

                        if (url.endsWith("symbol.ttf") || url.contains("android_asset/mathjax/")) {
                            response = assetLoader.shouldInterceptRequest(request.getUrl());
                        } else if (url.endsWith(".ttf")) {
                            response = buildFontResponse(request.getUrl().toString());
                        } else if (callback.isCoursePresent() && (url.contains("images") || url.contains("assets"))) {
                            response = getAssetResponse(url);
                        } else
                            response = super.shouldInterceptRequest(view, request);

                        return response;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // The progress bar shows from page start to page finish.
                        pbar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        pbar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                        WebResourceResponse response;
                        if (url.endsWith(".ttf")) {
                            response = buildFontResponse(url);
                        } else if (callback.isCoursePresent() && (url.contains("images") || url.contains("assets"))) {
                            response = getAssetResponse(url);
                        } else
                            response = super.shouldInterceptRequest(view, url);

                        return response;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading (WebView view, String url) {
                        // returning true keeps the WebView from navigating to the link
                        return true;
                    }
                });

                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                        // Page console output is sent to Logcat with its source line. Returning
                        // true marks the message as handled.
                        Log.d("MyApplication", consoleMessage.message() + " -- From line "
                                        + consoleMessage.lineNumber() + " of "
                                        + consoleMessage.sourceId());
                        return true;
                    }

                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                        // Alerts get the default WebChromeClient handling.
                        return super.onJsAlert(view, url, message, result);
                    }
                });

                // Relative paths in the question HTML resolve against the assessment's folder on
                // the API server, e.g. "img/q1.png" becomes server +
                // "assessments/<id>/img/q1.png".
                String baseUrl = app.network.ApiClient.serverUrl("https://reader.example/readerapi/") + "assessments/" + callback.getAssessmentId() + "/";

                String fontStyle;

                // A non-unicode encoding uses a font family of the same name loaded from
                // /font/<name>.ttf, which shouldInterceptRequest sends to buildFontResponse at
                // 20px. "unicode" or a null name uses a bundled .otf file at 16px. The header is
                // excluded from the font, so its labels keep the default face.
                if (fontName != null && !fontName.equals("unicode"))
                    fontStyle = "<style type=\"text/css\">@font-face{ font-family: '" + fontName + "'; src: url('" + String.format("/font/%s.ttf", fontName) + "')} body > :not(.header) {font-family: '" + fontName + "';font-size:20px;}</style>";
                else
                    fontStyle = "<style type=\"text/css\">@font-face{ font-family: '" + fontName + "'; src: url('" + String.format("/font/%s.otf", "RobleAltBook") + "')} body > :not(.header){font-family: '" + fontName + "';font-size:16px;line-height: 1.5rem;}</style>";

                String solutionHtml = "";
                // The remark color class follows reviseColor: green when correct, red when wrong,
                // and blue for anything else, including the skipped color set in onCreate.
                if (shouldShowSolution()) {
                    String solutionStr = level.getLocalizedString(R.string.explanation, "explanation");
                    if (reviseColor == getResources().getColor(R.color.green_button))
                        solutionHtml = "<div id=\"solution_text\" ><span class='galridex-font fg-green'>" + solutionRemark + "</span></br><b><span class='galridex-font'>"+solutionStr+"</span></b></br>\n" + solutionText + "\n</div> ";
                    else if (reviseColor == getResources().getColor(R.color.red))
                        solutionHtml = "<div id=\"solution_text\" ><span class='galridex-font fg-red'>" + solutionRemark + "</span></br><b><span class='galridex-font'>"+solutionStr+"</span></b></br>\n" + solutionText + "\n</div> ";
                    else
                        solutionHtml = "<div id=\"solution_text\" ><span class='galridex-font fg-blue'>" + solutionRemark + "</span></br><b><span class='galridex-font'>"+solutionStr+"</span></b></br>\n" + solutionText + "\n</div> ";
                }

                // An inactive question marks the options container "disable".
                String optionsDiv = questionActive ? "" : "disable";

                // Order in the page: stylesheet and font face, jQuery before the page script that
                // may depend on it, then the MathJax library from the bundled assets. The body
                // follows, with sections carrying the question id, type and position as data
                // attributes. The MathJax config script comes last, after all content.
                String content = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n\n"
                        + assessmentStyle
                        + "\n\n" + fontStyle
                        + "\n\n" + jqueryScript
                        + "\n\n" + assessmentScript
                        + "\n\n\n\n<script type=\"text/javascript\" src=\"file:///android_asset/mathjax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script>\n\n\n\n</head><body>"
                        + header
                        + "<div id=\"group_instruction\">\n" + groupInstruction + "\n</div>"
                        + " <div id=\"group_text\">\n" + groupText + "\n</div>"
                        + " <div id=\"question_text\" data-id='" + questionId + "' data-type='" + questionType + "' data-number='" + position + "'>\n" + questionText + "\n</div>"
                        + " <div id=\"option_text\" class='" + optionsDiv + "' data-type='" + questionType + "'>\n" + optionsHtml.toString() + "\n</div> "
                        + solutionHtml
                        + mathJaxScript + "</body>"
                        + "\n\n</html>";
                // Loaded as a string with the server base URL, so relative links resolve there and
                // intercepted requests carry that host.
                webView.loadDataWithBaseURL(baseUrl, content, "text/html", "UTF-8", null);
                return view;
            }
        }

        /**
         * Takes the file name after the last "/", removes ".ttf", and asks the font cache for a
         * local path, passing the static font URL for that name. Example: "/font/abc.ttf" gives
         * the key "abc". If the file cannot be opened, the response is built with a null stream.
         */
        private static WebResourceResponse buildFontResponse(String url) {
            WebResourceResponse response;
            String call = url.substring(url.lastIndexOf("/") + 1);
            call = call.replace(".ttf", "");

            String filePath = fontCache.getCachedFile(call, "https://static.example/font/" + call + ".ttf");
            InputStream stream = null;
            try {
                stream = new FileInputStream(filePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            response = new WebResourceResponse(AppUtils.getMimeTypeFromUrl(url), "UTF-8", stream);
            return response;
        }

        /**
         * Page scripts call these methods through the WebView, which runs them on a background
         * thread, not the UI thread. They read the adapter's statics directly.
         */
        public static class JsBridge {

            @JavascriptInterface
            public void bookMarkQuestion(String questionId) {
                // Bookmark ids from the page go straight to the host.
                callback.addBookmark(questionId);
            }

            @JavascriptInterface
            public void deleteBookMarkedQuestion(String questionId) {
                callback.removeBookmark(questionId);
            }

            @JavascriptInterface
            public void openImageZoomer(String url) {
                // Course identifiers are added only when a course is present.
                Intent intent = new Intent(appContext, ImageZoomerActivity.class);

                if (callback.isCoursePresent()) {
                    intent.putExtra("course_id", callback.getCourseId());
                    intent.putExtra("assessment_id", callback.getAssessmentId());
                    intent.putExtra("course_path", callback.getCoursePath());
                }

                String baseUrl;
                // Relative image paths are expanded against the assessment folder, as in the page
                // base URL. data: and http(s) URLs pass through unchanged.
                if (!url.startsWith("data:") && !url.startsWith("http"))
                    baseUrl = app.network.ApiClient.serverUrl("https://reader.example/readerapi/") + "assessments/" + callback.getAssessmentId() + "/" + url;
                else
                    baseUrl = url;

                intent.putExtra("URL", baseUrl);
                intent.putExtra("TABLE_HTML", "");

                appContext.startActivity(intent);
            }

            @JavascriptInterface
            public void openTableZoomer(String tableHtml) {
                // Opens the same viewer with the table's HTML and an empty URL. The assessment
                // folder is passed as the image base URL.
                Intent intent = new Intent(appContext, ImageZoomerActivity.class);

                if (callback.isCoursePresent()) {
                    intent.putExtra("course_id", callback.getCourseId());
                    intent.putExtra("assessment_id", callback.getAssessmentId());
                    intent.putExtra("course_path", callback.getCoursePath());
                }

                String baseUrl = app.network.ApiClient.serverUrl("https://reader.example/readerapi/") + "assessments/" + callback.getAssessmentId() + "/";

                intent.putExtra("IMG_BASE_URL", baseUrl);
                intent.putExtra("URL", "");
                intent.putExtra("TABLE_HTML", tableHtml);
                intent.putExtra("IS_DOWNLOADED", "false");
                intent.putExtra("BOOK_ID_EXIST", "");

                appContext.startActivity(intent);
            }

            @JavascriptInterface
            public void updateUserAnswerFlag(String answerId) {
                // Only the text "true", in any case, sets the flag. Anything else clears it.
                userAnswerFlag = answerId.equalsIgnoreCase("true");
            }

            @JavascriptInterface
            public void uploadSubjectiveQuizAnswerFile(String pos, String qId, String qType, String answer) {
                // In view-only mode a subjective upload only shows a toast. Otherwise non-empty
                // text is saved through updateUserSelectedOptions before the host is told that the
                // upload happened.
                if (callback.isViewOnly() && qType.equals("subjective")) {
                    Toast.makeText(appContext, ApplicationLevel.getInstance().getLocalizedString(R.string.view_only_mode, "view_only_mode"), Toast.LENGTH_SHORT).show();
                } else {
                    if (answer.length() > 0)
                        updateUserSelectedOptions(pos, qId, qType, answer);

                    callback.onFileUploaded(qId);
                }
            }

            @JavascriptInterface
            public void removeSubjectiveQuizAnswerFile(String qId) {
                callback.removeAnswerFile(qId);
            }

            @JavascriptInterface
            public void updateUserSelectedOptions(String pos, String qId, String qType, String answer) {
                ApplicationLevel level = ApplicationLevel.getInstance();
                boolean viewOnly = callback.isViewOnly();

                // A subjective answer is not saved in view-only mode.
                if (viewOnly && qType.equals("subjective")) {
                    Toast.makeText(appContext, level.getLocalizedString(R.string.view_only_mode, "view_only_mode"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Saving counts as committing the input, so showInstantSolution stops blocking on
                // unsaved input.
                userAnswerFlag =  false;

                // The page sends the question index as text.
                int position = Integer.parseInt(pos);

                QuestionEntity entity = manager.getQuestion(position);

                try {
                    // An empty string becomes an empty array. Otherwise answer must be JSON array
                    // text, e.g. ["o2"] or ["o1","o3"].
                    JSONArray answerIds = (answer.length() > 0)
                                    ? new JSONArray(answer)
                                    : new JSONArray();

                    // Stored before the status logic, so the session holds the new answer even if
                    // a later step throws.
                    manager.putAnswerArray(qId, answerIds);

                    // Objective and multichoice options reset to grey first, so deselected options
                    // lose their green.
                    if (qType.equals("objective") || qType.equals("multichoice")) {
                        for (byte j = 0; j < entity.getOptions().size(); j++) // Reset these options
                            entity.getOptions().get(j).setColor(appContext.getResources().getColor(R.color.dark_grey));
                    }

                    if (answerIds.length() > 0) {
                        if (qType.equals("objective") || qType.equals("multichoice")) {
                            // Every chosen id turns its option green. Example: ["o1","o3"] greens
                            // the first and third options.
                            for (byte i = 0; i < answerIds.length(); i++) {
                                String optionID = answerIds.getString(i);
                                for (byte k = 0; k < entity.getOptions().size(); k++) {
                                    if (entity.getOptions().get(k).getOptionId().equals(optionID)) {
                                        entity.getOptions().get(k).setColor(appContext.getResources().getColor(R.color.green_button)); // Make chosen option(s) green
                                    }
                                }
                            }
                        }

                        // Going from not_visited to answered moves one question from unattempted
                        // to answered. Going from skipped to answered moves one from skipped. An
                        // already answered question changes no counter, so saving again never
                        // counts twice.
                        if (AssessmentLeftFragment2.reviseQuestions.get(position).getQuestionStatus().equals("not_visited")) {
                            AssessmentPlayerActivity2.answeredCount++;
                            AssessmentPlayerActivity2.unattemptedCount--;
                            manager.adjustObjectiveScore(entity.getSection(), true);
                        } else if (AssessmentLeftFragment2.reviseQuestions.get(position).getQuestionStatus().equals("skipped")) {
                            AssessmentPlayerActivity2.answeredCount++;
                            AssessmentPlayerActivity2.skippedCount--;
                            manager.adjustObjectiveScore(entity.getSection(), true);
                        }

                        AssessmentLeftFragment2.reviseQuestions.get(position).setQuestionStatus("answered");

                        // Typed and matched answers have no visible selection, so a toast confirms
                        // the save.
                        if (qType.equalsIgnoreCase("numerical") || qType.equalsIgnoreCase("match") || qType.equalsIgnoreCase("subjective"))
                            Toast.makeText(appContext, level.getLocalizedString(R.string.answer_saved, "answer_saved"), Toast.LENGTH_SHORT).show();

                    } else {
                        // An empty answer makes an answered or not visited question skipped.
                        if (AssessmentLeftFragment2.reviseQuestions.get(position).getQuestionStatus().equals("answered")) {
                            // The answered count and the section score are reversed here. A
                            // not_visited question moves from unattempted to skipped, and an
                            // already skipped one changes no counter.
                            AssessmentPlayerActivity2.answeredCount--;
                            manager.adjustObjectiveScore(entity.getSection(), false);
                            AssessmentPlayerActivity2.skippedCount++;
                        } else if (AssessmentLeftFragment2.reviseQuestions.get(position).getQuestionStatus().equals("not_visited")) {
                            AssessmentPlayerActivity2.unattemptedCount--;
                            AssessmentPlayerActivity2.skippedCount++;
                        }
                        AssessmentLeftFragment2.reviseQuestions.get(position).setQuestionStatus("skipped");
                    }


                    // View-only mode grades at once. getAnswerText turns both the correct and the
                    // given ids into comparable text. questionStatus is 1 for correct, 0 for wrong
                    // and -1 for skipped or not comparable.
                    if (callback.isViewOnly()) {
                        JSONArray correctOptionIDs = new JSONArray(entity.getCorrectOption());
                        String correctAnswer;
                        String yourAnswer;
                        String remark;
                        int questionStatus;

                        correctAnswer = getAnswerText(qType, correctOptionIDs, entity.getOptions());
                        yourAnswer = getAnswerText(qType, answerIds, entity.getOptions());


                        if (answerIds.length() > 0) {
                            switch (qType) {
                                default:
                                    // Every type except numerical compares the texts
                                    // case-insensitively. Example: correct ["o1","o3"] gives
                                    // "A|C", and an answer ["o1","o3"] also gives "A|C", so the
                                    // status is 1.
                                    questionStatus = correctAnswer.equalsIgnoreCase(yourAnswer) ? 1 : 0;
                                    break;
                                case "numerical":
                                    // A non-numeric correct answer is compared as lowercase text.
                                    // A numeric one needs a numeric answer, or the status is -1.
                                    // Equal values are correct, and otherwise the answer may still
                                    // fall in the entity's inclusive min/max range. Example:
                                    // correct 5 with range {min:4.5, max:5.5} gives 1 for 4.8 and
                                    // 0 for 6.
                                    if (!AppUtils.isNumeric(correctAnswer))
                                        questionStatus = correctAnswer.toLowerCase().equals(yourAnswer.toLowerCase()) ? 1 : 0;
                                    else if (AppUtils.isNumeric(yourAnswer)) {
                                        double correct = Double.parseDouble(correctAnswer);
                                        double your = Double.parseDouble(yourAnswer);

                                        if (correct != your) {
                                            if (!entity.getAnswerRangeObj().isEmpty()) {
                                                // Check if answer is within range
                                                JSONObject range = new JSONObject(entity.getAnswerRangeObj());

                                                double r1 = range.getDouble("min");
                                                double r2 = range.getDouble("max");

                                                double value = Double.parseDouble(yourAnswer);

                                                if (value >= r1 && value <= r2)
                                                    questionStatus = 1;
                                                else
                                                    questionStatus = 0;

                                            } else
                                                questionStatus = 0;
                                        } else
                                            questionStatus = 1;

                                    } else questionStatus = -1;

                                    break;
                            }
                        } else {
                            questionStatus = -1;
                        }


                        // Correct: green list color, and the right remark with details added for
                        // objective and multichoice questions.
                        if (questionStatus > 0) { // Correct
                            remark = level.getLocalizedString(R.string.right_question_remark, "right_question_remark");
                            entity.setReviseListColor(appContext.getResources().getColor(R.color.green_button));

                            if (entity.getQuestionType().equals("objective")) {
                                // A bonus objective question greens the correct options and adds
                                // the bonus marks to the remark. A normal one greens the chosen
                                // options.
                                if (entity.isBonusQuestion()) {
                                    for (byte i = 0; i < correctOptionIDs.length(); i++) {
                                        String correctOptionID = correctOptionIDs.getString(i);

                                        for (byte k = 0; k < entity.getOptions().size(); k++) {
                                            if (entity.getOptions().get(k).getOptionId().equals(correctOptionID))
                                                entity.getOptions().get(k).setColor(appContext.getResources().getColor(R.color.green_button));
                                        }
                                    }

                                    remark += " | " + level.getLocalizedString(R.string.bonus_marks, "bonus_marks") + entity.getMark();
                                } else {
                                    for (byte i = 0; i < answerIds.length(); i++) { // Turn selected options green
                                        String optionID = answerIds.getString(i);

                                        for (byte k = 0; k < entity.getOptions().size(); k++) {
                                            if (entity.getOptions().get(k).getOptionId().equals(optionID)) {
                                                entity.getOptions().get(k).setColor(appContext.getResources().getColor(R.color.green_button));
                                            }
                                        }
                                    }
                                }
                            } else if (entity.getQuestionType().equals("multichoice")) {
                                StringBuilder yourOptions = new StringBuilder();
                                // Stays true for a normal question, so the remark lists the
                                // correct and the chosen letters. A bonus question sets it to
                                // false and lists the bonus marks instead.
                                boolean correct = true;

                                if (entity.isBonusQuestion()) {
                                  for (byte i = 0; i < correctOptionIDs.length(); i++) { // Turn correct options green on bonus
                                        String correctOptionID = correctOptionIDs.getString(i);
                                        for (byte k = 0; k < entity.getOptions().size(); k++) {
                                            if (entity.getOptions().get(k).getOptionId().equals(correctOptionID)) {
                                                entity.getOptions().get(k).setColor(appContext.getResources().getColor(R.color.green_button));
                                            }
                                        }
                                    }

                                    correct = false; // Bonus question: show bonus marks instead of the selected options
                                } else {
                                    // Else color correctly selected options green, else set them to red
                                    for (byte i = 0; i < answerIds.length(); i++) {
                                        String optionID = answerIds.getString(i);

                                        for (byte k = 0; k < entity.getOptions().size(); k++) {
                                            if (entity.getOptions().get(k).getOptionId().equals(optionID)) {
                                                if (AppUtils.jsonArrayContains(correctOptionIDs, optionID)) { // Set to Green if selected properly
                                                    entity.getOptions().get(k).setColor(appContext.getResources().getColor(R.color.green_button));
                                                } else { // Else set to Red

                                                    entity.getOptions().get(k).setColor(appContext.getResources().getColor(R.color.red));
                                                }

                                                yourOptions.append(optionLetters[k]).append(",");
                                            }
                                        }
                                    }
                                }

                                // Display Correct Answers
                                StringBuilder correctOptions = new StringBuilder();
                                // Correct options turn green and their letters are collected, e.g.
                                // o1 and o3 give "A,C,", cut to "A,C" below.
                                for (byte i = 0; i < correctOptionIDs.length(); i++) {
                                    String correctOptionID = correctOptionIDs.getString(i);
                                    for (byte k = 0, size = (byte) entity.getOptions().size(); k < size; k++) {
                                        if (entity.getOptions().get(k).getOptionId().equals(correctOptionID)) {
                                            entity.getOptions().get(k).setColor(appContext.getResources().getColor(R.color.green_button));
                                            correctOptions.append(optionLetters[k]).append(",");
                                        }
                                    }
                                }

                                // Example for a normal question with correct and chosen o1 and o3:
                                // remark + "<br/>" + correct label + "A,C | " + your-answer label
                                // + "A,C".
                                remark = correct
                                        ? remark + "<br/>" + level.getLocalizedString(R.string.correct_options, "correct_options") + correctOptions.substring(0, correctOptions.length() - 1) + " | " + level.getLocalizedString(R.string.your_answers, "your_answers") + yourOptions.substring(0, yourOptions.length() - 1)
                                        : remark + "<br/>" + level.getLocalizedString(R.string.correct_options, "correct_options") + correctOptions.substring(0, correctOptions.length() - 1) + " | " + level.getLocalizedString(R.string.bonus_marks, "bonus_marks") + entity.getMark();
                            }

                        } else if (questionStatus != 0) { // Skipped
                            // Status -1: skipped remark, blue list color, and correct options
                            // shown in green.
                            remark = level.getLocalizedString(R.string.skipped_question_remark, "skipped_question_remark");
                            entity.setReviseListColor(appContext.getResources().getColor(R.color.galridex_blue));

                            if (entity.getQuestionType().equals("objective") || entity.getQuestionType().equals("multichoice")) {
                                for (byte i = 0; i < correctOptionIDs.length(); i++) {  // Turn correct options green
                                    String optionID = correctOptionIDs.getString(i);

                                    for (byte k = 0; k < entity.getOptions().size(); k++) {
                                        if (entity.getOptions().get(k).getOptionId().equals(optionID)) {
                                            entity.getOptions().get(k).setColor(appContext.getResources().getColor(R.color.green_button));
                                        }
                                    }
                                }
                            }
                        } else { // Wrong
                            // Status 0: wrong remark and red list color, with per-type details
                            // below.
                            remark = level.getLocalizedString(R.string.wrong_question_remark, "wrong_question_remark");
                            entity.setReviseListColor(appContext.getResources().getColor(R.color.red));

                            switch (entity.getQuestionType()) {
                                case "objective":
                                    // Turn selected options red
                                    for (byte i = 0; i < answerIds.length(); i++) {
                                        String optionID = answerIds.getString(i);

                                        for (byte k = 0; k < entity.getOptions().size(); k++) {
                                            if (entity.getOptions().get(k).getOptionId().equals(optionID))
                                                entity.getOptions().get(k).setColor(appContext.getResources().getColor(R.color.red));
                                        }
                                    }

                                    // Turn correct options green
                                    for (byte i = 0; i < correctOptionIDs.length(); i++) {
                                        String optionID = correctOptionIDs.getString(i);

                                        for (byte k = 0; k < entity.getOptions().size(); k++) {
                                            if (entity.getOptions().get(k).getOptionId().equals(optionID))
                                                entity.getOptions().get(k).setColor(appContext.getResources().getColor(R.color.green_button));
                                        }
                                    }
                                    break;
                                case "multichoice":
                                    StringBuilder yourOptions1 = new StringBuilder(); // Selected options
                                    boolean wrongAnswer = false;

                                    // Update option colors
                                    for (byte i = 0; i < answerIds.length(); i++) {
                                        String optionID = answerIds.getString(i);

                                        for (byte k = 0; k < entity.getOptions().size(); k++) {
                                            if (entity.getOptions().get(k).getOptionId().equals(optionID)) {
                                                if (AppUtils.jsonArrayContains(correctOptionIDs, optionID)) { // Set to Green if selected properly
                                                    entity.getOptions().get(k).setColor(appContext.getResources().getColor(R.color.green_button));
                                                } else { // Else set to Red
                                                    entity.getOptions().get(k).setColor(appContext.getResources().getColor(R.color.red));
                                                    wrongAnswer = true;
                                                }

                                                yourOptions1.append(optionLetters[k]).append(",");
                                            }
                                        }
                                    }

                                    // Only when a chosen option is outside the correct set is the
                                    // remark replaced by the correct and chosen letters. Example:
                                    // correct o1, o2, o3 and chosen o1, o2 keeps the plain wrong
                                    // remark.
                                    if (wrongAnswer) {
                                        StringBuilder correctOptions = new StringBuilder();
                                        for (byte i = 0; i < correctOptionIDs.length(); i++) {
                                            String correctOptionID = correctOptionIDs.getString(i);
                                            for (byte k = 0, size = (byte) entity.getOptions().size(); k < size; k++) {
                                                if (entity.getOptions().get(k).getOptionId().equals(correctOptionID)) {
                                                    entity.getOptions().get(k).setColor(appContext.getResources().getColor(R.color.green_button));
                                                    correctOptions.append(optionLetters[k]).append(",");
                                                }
                                            }
                                        }

                                        remark = level.getLocalizedString(R.string.correct_options, "correct_options") + correctOptions.substring(0, correctOptions.length() - 1) + " | " + level.getLocalizedString(R.string.your_answers, "your_answers") + yourOptions1.substring(0, yourOptions1.length() - 1);
                                    }
                                    break;
                                case "numerical":
                                    // A wrong numerical answer echoes the given value after the
                                    // remark.
                                    remark += "<br/>" + level.getLocalizedString(R.string.your_answer, "your_answer") + yourAnswer;
                            }
                        }

                        // Once the remark is stored, onCreate's view-only skipped block sees it as
                        // non-empty and leaves the question alone.
                        entity.setSolutionRemark(remark);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            /**
             * Turns answer ids into comparable text. Objective and multichoice ids become letters
             * by their index in the options list, numerical takes the first entry, and match
             * removes each option's id from its entry and shows "null" as "-". Several parts are
             * joined with "|". Example: ["o2","o4"] with options o1 to o4 gives "B|D". Match
             * entries ["o1x","o2null"] give "x|-". Empty or null ids give "".
             */
            private String getAnswerText(String qType, JSONArray optionIDs, ArrayList<OptionsEntity> options) throws JSONException {
                ArrayList<String> optionIDs2 = new ArrayList<>();
                if (options != null && options.size() > 0) {
                    for (OptionsEntity option : options)
                        optionIDs2.add(option.getOptionId());
                }

                String[] letters = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

                String answer;
                ArrayList<String> optionIDs3 = new ArrayList<>();

                // Only non-empty input builds text. Every other case returns "".
                if (optionIDs != null && optionIDs.length() != 0) {
                    if (qType.equalsIgnoreCase("objective") || qType.equalsIgnoreCase("multichoice")) {
                        if (optionIDs.length() > 1) {
                            for (int i = 0; i < optionIDs.length(); i++)
                                optionIDs3.add(letters[optionIDs2.indexOf(optionIDs.getString(i))]);
                        } else {
                            answer = letters[optionIDs2.indexOf(optionIDs.getString(0))];
                            optionIDs3.add(answer);
                        }
                    } else if (qType.equalsIgnoreCase("numerical")) {
                        answer = optionIDs.getString(0);
                        optionIDs3.add(answer);
                    } else if (qType.equalsIgnoreCase("match")) {
                        // Stays true while every match entry is "null", and then the list is
                        // emptied as if nothing was matched.
                        boolean isNull = true;

                        for (int i = 0; i < optionIDs.length(); i++) {
                            answer = optionIDs.getString(i).replace(optionIDs2.get(i), "");
                            if (answer.equalsIgnoreCase("null"))
                                answer = "-";
                            else
                                isNull = false;

                            optionIDs3.add(answer);
                        }

                        if (isNull)
                            optionIDs3 = new ArrayList<>();
                    }

                    StringBuilder sb = new StringBuilder();
                    // More than one part is joined with leading bars, and the first bar is cut:
                    // "|B|D" becomes "B|D".
                    if (optionIDs3.size() > 1) {
                        for (String id : optionIDs3)
                            sb.append("|").append(id);

                        answer = sb.toString().substring(1);
                    } else
                        answer = optionIDs3.get(0);

                    return answer;
                } else {
                    return "";
                }
            }
        }
    }

    /**
     * Host hooks for the pages and the bridge: bookmarks, file uploads, section notices, asset
     * serving, identifiers and mode flags. isReviewMode and isViewOnly are read each time a page
     * is built, so a change shows on the next rebuild.
     */
    public interface AssessmentCallback {
        void addBookmark(String questionId);
        void removeBookmark(String questionId);
        void onFileUploaded(String questionId);
        void removeAnswerFile(String questionId);
        void onSectionLocked();
        void onSectionChanged(int index, String sectionName);
        WebResourceResponse getAssetResponse(String r);
        String getCourseId();
        String getCoursePath();
        String getAssessmentId();
        String getLanguage();
        boolean isReviewMode();
        boolean isViewOnly();
        boolean isCoursePresent();
    }

    /**
     * The session's incomplete-state for the question's section is the target active state. No
     * section, or a question that already has an answer, reports locked. Already active with
     * target true reports locked, and already inactive with target false reports the section
     * change. Otherwise the flag flips, deactivation reports the change and activation reports
     * locked, and pages rebuild.
     */
    public void toggleQuestionActive(int position) {
        QuestionEntity entity = manager.getQuestion(position);
        boolean changeTo = manager.isObjectiveIncomplete(entity.getSection());

        if (entity.getSection() == null || entity.getSection().isEmpty())
            callback.onSectionLocked();
        else {
            try {
                // The constructor adds empty arrays for questions that have no saved answer. A
                // missing entry is printed, and the toggle goes on as if the question were
                // unanswered.
                if (manager.getAnswers().getJSONArray(entity.getQuestionId()).length() > 0) {
                    callback.onSectionLocked();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            boolean before = entity.isActive();

            if (before && changeTo)
                callback.onSectionLocked();
            else if (!before && !changeTo) {
                String str = entity.getSection();
                // The objective total is passed as the index argument of onSectionChanged, along
                // with the section name.
                int time = manager.getObjectiveTotal(str);

                callback.onSectionChanged(time, str);
            } else {
                entity.setActive(changeTo);

                if (!changeTo) {
                    String str = entity.getSection();
                    int time = manager.getObjectiveTotal(str);
                    callback.onSectionChanged(time, str);
                } else
                    callback.onSectionLocked();

                // Rebuilds the pages so the options container picks up the new active state.
                notifyDataSetChanged();
            }
        }
    }

    public String getQuestionIdAt(int position) {
        // Id of the question at that page index, read from the session.
        return manager.getQuestion(position).getQuestionId();
    }

    public void refresh() {
       // Rebuilds every page, since getItemPosition returns POSITION_NONE.
       notifyDataSetChanged();
    }

    public void showInstantSolution(int currentPosition) {
        try {
            QuestionEntity entity = manager.getQuestion(currentPosition);
            JSONArray answers = manager.getAnswerArray(entity.getQuestionId());

            // The solution is blocked only for numerical and match questions with typed but
            // unsaved input: flag set and nothing saved. Example: a numerical answer typed but not
            // saved shows the toast, and after saving the flag is cleared and the solution shows.
            // Objective questions always pass.
            if (!userAnswerFlag || answers.length() != 0 || !entity.getQuestionType().equalsIgnoreCase("numerical") && !entity.getQuestionType().equalsIgnoreCase("match")) {
                // The flag stays on the entity, so the rebuilt page and later rebuilds keep
                // showing the solution.
                manager.getQuestion(currentPosition).setShowInstantSolution(true);
                notifyDataSetChanged();
            } else {
                Toast.makeText(appContext, ApplicationLevel.getInstance().getLocalizedString(R.string.save_answer_msg, "save_answer_msg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
