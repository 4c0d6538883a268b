package com.galridex.reader.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.AssessmentInstructionActivity;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.entities.OptionsEntity;
import com.galridex.reader.entities.QuestionEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads an assessment into a fresh shared AssessmentSession and then opens
 * AssessmentPlayerActivity2 on it. There are three kinds of load, one per constructor:
 * a standalone test, a course test, and one bookmarked question.
 * <p>
 * A new attempt resumes the answers saved on the server. In solution mode the session is put in
 * review: every question carries its colours and remark from the user's last graded attempt.
 * The test itself (from the server, or from the decrypted file of a downloaded course) is one
 * JSON object {attempted, "galridex:resource": {...}}, kept whole as the session metadata, which
 * the player grades on the device for sdcard courses.
 */
public class AssessmentLoadTask extends AsyncTask<Void, Void, String> {

    private static final String AUTH_ERROR = "Auth token do not match";

    private final Context context;
    private final ApplicationLevel appLevel;
    private String title = "";
    private String assessmentId = "";
    private boolean solutionMode = false;
    /**
     * "liveReport" or "practiceReport": the report whose last attempt a solution view shows. Empty
     * means whichever the report has, live first.
     */
    private String reportType = "";
    private boolean courseMode = false;
    private String courseId = "";
    private String courseType = "";
    private boolean bookmarkSupported = false;
    private boolean downloaded = false;
    private boolean controlledFlow = false;
    private String index = "";
    private boolean sample = false;
    private boolean completed = false;
    /**
     * Set only for a bookmarked question, which opens in instant-solution mode.
     */
    private String bookmarkId = null;
    private ProgressDialog progressDialog;

    // Read in doInBackground and handed to the session in onPostExecute.
    private JSONObject assessmentJson;
    private JSONObject resource;
    private final ArrayList<QuestionEntity> questions = new ArrayList<>();
    private final ArrayList<PageInfo> objectives = new ArrayList<>();
    // "def" first: the player's language toggle switches to the key after it.
    private final HashMap<String, String> languages = new LinkedHashMap<>();
    private final HashMap<String, JSONArray> answerKeys = new HashMap<>();
    private JSONObject savedAnswers;
    private JSONObject userData;
    private long savedDuration = 0;
    private String nextBookmarkId = "";

    /**
     * A standalone test. With solutionMode the review of the user's last attempt opens, taken
     * from reportType ("liveReport" or "practiceReport"; "" for whichever the report has).
     */
    public AssessmentLoadTask(Context context, String title, String assessmentId, boolean solutionMode, String reportType) {
        this.context = context;
        this.appLevel = ApplicationLevel.getInstance();
        this.title = title;
        this.assessmentId = assessmentId;
        this.solutionMode = solutionMode;
        this.reportType = reportType;
    }

    /**
     * A test inside a course. A downloaded course reads the test from its files. A sample (preview)
     * test is loaded without login and runs in preview mode: no autosave, no submit.
     */
    public AssessmentLoadTask(Context context, String title, String assessmentId, String courseId, String courseType,
                              boolean solutionMode, boolean bookmarkSupported, boolean downloaded, boolean controlledFlow,
                              String index, boolean sample, boolean completed) {
        this(context, title, assessmentId, solutionMode, "");
        this.courseMode = true;
        this.courseId = courseId;
        this.courseType = courseType;
        this.bookmarkSupported = bookmarkSupported;
        this.downloaded = downloaded;
        this.controlledFlow = controlledFlow;
        this.index = index;
        this.sample = sample;
        this.completed = completed;
    }

    /**
     * One bookmarked question, by bookmark id, shown in instant-solution mode. The session note
     * gets the id of the next bookmark ("" after the last), which the player's next button loads.
     */
    public AssessmentLoadTask(Context context, String bookmarkId) {
        this.context = context;
        this.appLevel = ApplicationLevel.getInstance();
        this.bookmarkId = bookmarkId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(appLevel.getLocalizedString(R.string.loading, "loading"));
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            boolean fromFile = bookmarkId == null && courseMode && downloaded;
            if (!fromFile && !AppUtils.isNetworkConnected(context)) {
                return "no_internet";
            }

            String result = fromFile ? readCourseFile() : fetchAssessment();
            if (!result.equals("true")) {
                return result;
            }
            readAssessment();
            if (questions.isEmpty()) {
                return "no_question";
            }

            if (solutionMode) {
                if (!AppUtils.isNetworkConnected(context)) {
                    return "no_internet";
                }
                result = fetchLastAttempt();
                if (result.equals("true")) {
                    readBookmarks();
                }
            } else if (bookmarkId == null && !sample && !fromFile) {
                result = fetchSavedAnswers();
            }
            return result;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return "false";
        }
    }

    /**
     * GET assessments/{id}/questions (the test), or for a bookmark GET
     * bookmark/assessment/question/get {id}, which adds the bookmark's assessmentId, courseId,
     * itemId, subQuestionId and the id of the next bookmark to the same shape.
     */
    private String fetchAssessment() throws IOException, JSONException {
        Map<String, String> params = new HashMap<>();
        ApiResponse response;
        if (bookmarkId != null) {
            params.put("id", bookmarkId);
            response = ApiClient.sendGetAfterLogin("bookmark/assessment/question/get", params, true);
        } else {
            params.put("assessmentId", assessmentId);
            if (courseMode) {
                params.put("courseId", courseId);
            }
            // A course sample is open to users who are not logged in.
            response = ApiClient.sendGetAfterLogin("assessments/" + assessmentId + "/questions", params, !sample);
        }
        if (response == null || response.getStatusCode() != 200) {
            return "false";
        }
        if (response.getBody().trim().equals(AUTH_ERROR)) {
            return AUTH_ERROR;
        }
        assessmentJson = new JSONObject(response.getBody());
        if (bookmarkId != null) {
            assessmentId = assessmentJson.getString("assessmentId");
            courseId = assessmentJson.optString("courseId", "");
            nextBookmarkId = assessmentJson.optString("next", "");
        }
        return "true";
    }

    /**
     * The test file {assessmentId}.json of a downloaded course, through the course's decrypt
     * manager (the one the course screen opened, else one for the course folder).
     */
    private String readCourseFile() throws IOException, JSONException {
        CourseDecryptManager manager = CourseDecryptManager.instance;
        if (manager == null) {
            AppSettingsStore settings = AppSettingsStore.getInstance(context);
            String path = AppUtils.isSdCardPath(courseType)
                    ? settings.getDownloadBasePath("sdcard") + File.separator + courseId
                    : settings.getDownloadBasePath("") + File.separator + appLevel.getUserId() + File.separator + courseId;
            if (path.startsWith("content")) {
                DocumentFile root = DocumentFile.fromTreeUri(context, Uri.parse(path));
                manager = CourseDecryptManager.getDocumentInstance(context, courseId, root.findFile(courseId));
            } else {
                manager = CourseDecryptManager.getFileInstance(courseId, path);
            }
        }
        String json = manager.readDecryptedJson(assessmentId);
        if (json.isEmpty()) {
            return "false";
        }
        assessmentJson = new JSONObject(json);
        return "true";
    }

    /**
     * Builds the languages, answer keys, questions (groups flattened into their sub-questions, in
     * order) and objectives from galridex:resource.
     */
    private void readAssessment() throws JSONException {
        resource = assessmentJson.getJSONObject("galridex:resource");
        if (title == null || title.isEmpty()) {
            title = resource.optString("galridex:title", "");
        }

        // Language code -> name; "def" is the default language every text has.
        languages.put("def", "Default");
        JSONObject languageNames = resource.optJSONObject("galridex:languages");
        if (languageNames != null) {
            Iterator<String> codes = languageNames.keys();
            while (codes.hasNext()) {
                String code = codes.next();
                languages.put(code, languageNames.getString(code));
            }
        }

        JSONObject answers = resource.optJSONObject("galridex:answers");
        JSONArray answerArray = answers != null ? answers.optJSONArray("answer") : null;
        if (answerArray != null) {
            for (int i = 0; i < answerArray.length(); i++) {
                JSONObject answer = answerArray.getJSONObject(i);
                answerKeys.put(answer.getString("questionId"), readOptionList(answer.getJSONObject("correctOptions").opt("option")));
            }
        }

        JSONArray questionArray = resource.getJSONObject("galridex:questions").getJSONArray("question");
        for (int i = 0; i < questionArray.length(); i++) {
            JSONObject question = questionArray.getJSONObject(i);
            if (question.optBoolean("questiongroup", false)) {
                JSONArray subQuestions = question.getJSONArray("question");
                for (int j = 0; j < subQuestions.length(); j++) {
                    questions.add(buildQuestion(subQuestions.getJSONObject(j), question));
                }
            } else {
                questions.add(buildQuestion(question, null));
            }
        }

        // A bookmark shows only the bookmarked question (for a group, its sub-question).
        if (bookmarkId != null) {
            String questionId = assessmentJson.optString("subQuestionId", "");
            if (questionId.isEmpty()) {
                questionId = assessmentJson.getString("itemId");
            }
            QuestionEntity bookmarked = null;
            for (QuestionEntity question : questions) {
                if (question.getQuestionId().equals(questionId)) {
                    bookmarked = question;
                }
            }
            questions.clear();
            if (bookmarked != null) {
                bookmarked.setBookmark(true);
                bookmarked.setBookMarkId(bookmarkId);
                questions.add(bookmarked);
            }
        }

        // One objective per section, in question order. Its page count is how many of its
        // questions may be answered (galridex:objectiveLimits), by default all of them; its
        // current page is the running score the player keeps.
        LinkedHashMap<String, Integer> sectionCounts = new LinkedHashMap<>();
        for (QuestionEntity question : questions) {
            Integer count = sectionCounts.get(question.getSection());
            sectionCounts.put(question.getSection(), count == null ? 1 : count + 1);
        }
        JSONObject limits = resource.optJSONObject("galridex:objectiveLimits");
        for (Map.Entry<String, Integer> section : sectionCounts.entrySet()) {
            PageInfo objective = new PageInfo();
            objective.setTitle(section.getKey());
            objective.setPageCount(limits != null ? limits.optInt(section.getKey(), section.getValue()) : section.getValue());
            objective.setCurrentPage(0);
            objectives.add(objective);
        }
    }

    private QuestionEntity buildQuestion(JSONObject question, JSONObject group) throws JSONException {
        QuestionEntity entity = new QuestionEntity();
        String questionId = question.getString("questionId");
        String type = question.optString("type", "objective");
        entity.setQuestionId(questionId);
        entity.setQuestionType(type);
        entity.setSection(question.optString("galridex:objective", "").trim());
        Object text = question.opt("text");
        entity.setMultiLangual(text instanceof JSONObject && ((JSONObject) text).length() > 1);
        entity.setQuestionText(readTexts(text, ""));
        entity.setEncoding(readTexts(question.opt("encoding"), "unicode"));
        entity.setSolutionText(readTexts(question.opt("solution"), ""));
        entity.setGroupQuestion(group != null);
        entity.setGroupId(group != null ? group.optString("groupId", "") : "");
        entity.setGroupInstruction(readTexts(group != null ? group.opt("instruction") : null, ""));
        entity.setGroupText(readTexts(group != null ? group.opt("text") : null, ""));
        // Defaults as in the on-device grading: 3 marks, 1 penalty.
        entity.setMark(question.optString("mark", "3"));
        entity.setPenalty(question.optString("penalty", "1"));
        entity.setPartialMark(question.optString("partialMark", "0"));
        entity.setBonusQuestion(question.optBoolean("bonus", false));

        ArrayList<OptionsEntity> options = new ArrayList<>();
        JSONArray optionArray = question.optJSONArray("options");
        if (optionArray != null) {
            for (int i = 0; i < optionArray.length(); i++) {
                JSONObject option = optionArray.getJSONObject(i);
                OptionsEntity optionEntity = new OptionsEntity();
                optionEntity.setOptionId(option.getString("optionId"));
                optionEntity.setContent(readTexts(option.opt("content"), ""));
                options.add(optionEntity);
            }
        }
        entity.setOptions(options);

        ArrayList<String> matchOptions = new ArrayList<>();
        JSONArray matchArray = question.optJSONArray("matchOptions");
        if (matchArray != null) {
            for (int i = 0; i < matchArray.length(); i++) {
                matchOptions.add(matchArray.getString(i));
            }
        }
        entity.setMatchOptions(matchOptions);

        // A subjective question has no key: "" here, and in a solution view the user's answer.
        JSONArray key = answerKeys.get(questionId);
        entity.setCorrectOption(type.equals("subjective") ? "" : (key != null ? key : new JSONArray()).toString());
        JSONObject range = question.optJSONObject("answerRange");
        entity.setAnswerRangeObj(range != null ? range.toString() : "");
        entity.setActive(true);
        entity.setSolutionRemark("");
        return entity;
    }

    /**
     * A text is either one string (the default language) or an object language code -> text.
     * Every language of the test gets an entry; a missing one takes the default text.
     */
    private HashMap<String, String> readTexts(Object value, String fallback) throws JSONException {
        HashMap<String, String> texts = new HashMap<>();
        if (value instanceof JSONObject) {
            JSONObject byLanguage = (JSONObject) value;
            Iterator<String> codes = byLanguage.keys();
            while (codes.hasNext()) {
                String code = codes.next();
                texts.put(code, byLanguage.getString(code));
            }
        } else if (value != null && value != JSONObject.NULL) {
            texts.put("def", value.toString());
        }
        String defaultText = texts.containsKey("def") ? texts.get("def") : fallback;
        for (String code : languages.keySet()) {
            if (!texts.containsKey(code)) {
                texts.put(code, defaultText);
            }
        }
        return texts;
    }

    /**
     * The correct option may come as an array, as an object with an "option" field, or as a bare
     * string.
     */
    private JSONArray readOptionList(Object value) throws JSONException {
        JSONArray list = new JSONArray();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.put(array.getString(i));
            }
        } else if (value instanceof JSONObject) {
            list.put(((JSONObject) value).getString("option"));
        } else if (value != null && value != JSONObject.NULL) {
            list.put(value.toString());
        }
        return list;
    }

    /**
     * GET assessments/{id}/questions/attempted {assessmentId, courseId?}: the answers the player
     * saved for the attempt in progress, {answers: {qid: [...]}, userData: {qid: {fileName,
     * fileSize}}, totalTime: ms}.
     */
    private String fetchSavedAnswers() throws IOException, JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("assessmentId", assessmentId);
        if (courseMode) {
            params.put("courseId", courseId);
        }
        ApiResponse response = ApiClient.sendGetAfterLogin("assessments/" + assessmentId + "/questions/attempted", params, true);
        if (response == null || response.getStatusCode() != 200) {
            return "false";
        }
        if (response.getBody().trim().equals(AUTH_ERROR)) {
            return AUTH_ERROR;
        }
        JSONObject saved = new JSONObject(response.getBody());
        savedAnswers = saved.optJSONObject("answers");
        userData = saved.optJSONObject("userData");
        savedDuration = saved.optLong("totalTime", 0);
        return "true";
    }

    /**
     * GET v1/assessments/{id}/users {assessmentId, courseId?}. The first entry of the report's
     * userQuestionLevelReport is the last attempt, graded by the server: {correct: [qid],
     * incorrect: [qid], skipped: [qid], userSelectedOptions: [{qid: [...]}]}.
     */
    private String fetchLastAttempt() throws IOException, JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("assessmentId", assessmentId);
        if (courseMode) {
            params.put("courseId", courseId);
        }
        ApiResponse response = ApiClient.sendGet("v1/assessments/" + assessmentId + "/users", params);
        if (response == null || response.getStatusCode() != 200) {
            return "false";
        }
        if (response.getBody().trim().equals(AUTH_ERROR)) {
            return AUTH_ERROR;
        }
        JSONObject reports = new JSONObject(response.getBody());
        String key = reportType;
        if (key == null || key.isEmpty() || !reports.has(key)) {
            key = reports.has("liveReport") ? "liveReport" : "practiceReport";
        }
        JSONObject attempt = null;
        JSONObject report = reports.optJSONObject(key);
        JSONArray attempts = report != null ? report.optJSONArray("userQuestionLevelReport") : null;
        if (attempts != null && attempts.length() > 0) {
            attempt = attempts.getJSONObject(0);
        }
        markSolutions(attempt);
        return "true";
    }

    /**
     * Colours each question as the player's review expects: green when correct, red when wrong,
     * blue when skipped or awaiting grading; chosen options of a wrong answer red and the key's
     * options green. The remark is shown above the solution.
     */
    private void markSolutions(JSONObject attempt) throws JSONException {
        JSONObject selected = new JSONObject();
        JSONArray correct = new JSONArray();
        JSONArray incorrect = new JSONArray();
        if (attempt != null) {
            JSONArray selections = attempt.optJSONArray("userSelectedOptions");
            if (selections != null) {
                for (int i = 0; i < selections.length(); i++) {
                    JSONObject selection = selections.getJSONObject(i);
                    Iterator<String> ids = selection.keys();
                    while (ids.hasNext()) {
                        String id = ids.next();
                        selected.put(id, selection.getJSONArray(id));
                    }
                }
            }
            if (attempt.optJSONArray("correct") != null) {
                correct = attempt.getJSONArray("correct");
            }
            if (attempt.optJSONArray("incorrect") != null) {
                incorrect = attempt.getJSONArray("incorrect");
            }
        }

        Resources res = context.getResources();
        int green = res.getColor(R.color.green_button);
        int red = res.getColor(R.color.red);
        int blue = res.getColor(R.color.galridex_blue);
        for (QuestionEntity question : questions) {
            String questionId = question.getQuestionId();
            String type = question.getQuestionType();
            JSONArray chosen = selected.optJSONArray(questionId);
            if (chosen == null) {
                chosen = new JSONArray();
            }
            JSONArray key = answerKeys.get(questionId);
            if (key == null) {
                key = new JSONArray();
            }
            boolean optionType = type.equals("objective") || type.equals("multichoice");
            String remark;
            if (type.equals("subjective")) {
                question.setCorrectOption(chosen.length() > 0 ? chosen.getString(0) : null);
            }

            if (contains(correct, questionId)) {
                remark = appLevel.getLocalizedString(R.string.right_question_remark, "right_question_remark");
                question.setReviseListColor(green);
                if (optionType) {
                    paintOptions(question, chosen, green);
                }
            } else if (contains(incorrect, questionId)) {
                remark = appLevel.getLocalizedString(R.string.wrong_question_remark, "wrong_question_remark");
                question.setReviseListColor(red);
                if (optionType) {
                    paintOptions(question, chosen, red);
                    paintOptions(question, key, green);
                }
            } else if (type.equals("subjective") && chosen.length() > 0) {
                remark = appLevel.getLocalizedString(R.string.subjective_question_remark, "subjective_question_remark");
                question.setReviseListColor(blue);
            } else {
                remark = appLevel.getLocalizedString(R.string.skipped_question_remark, "skipped_question_remark");
                question.setReviseListColor(blue);
                if (optionType) {
                    paintOptions(question, key, green);
                }
            }
            if (type.equals("numerical") && chosen.length() > 0) {
                remark += "<br/>" + appLevel.getLocalizedString(R.string.your_answer, "your_answer") + ": " + chosen.getString(0);
            }
            question.setSolutionRemark(remark);
        }
    }

    private void paintOptions(QuestionEntity question, JSONArray optionIds, int color) throws JSONException {
        for (int i = 0; i < optionIds.length(); i++) {
            for (OptionsEntity option : question.getOptions()) {
                if (option.getOptionId().equals(optionIds.getString(i))) {
                    option.setColor(color);
                }
            }
        }
    }

    private boolean contains(JSONArray ids, String id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * GET bookmark/get for this test's question bookmarks, so the review shows which questions are
     * bookmarked and can remove them. A failure only leaves the marks off.
     */
    private void readBookmarks() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("type", "question");
            params.put("limit", "100");
            params.put("skip", "0");
            JSONObject query = new JSONObject();
            query.put("assessmentId", assessmentId);
            params.put("queries", query.toString());
            ApiResponse response = ApiClient.sendGet("bookmark/get", params);
            if (response == null || response.getStatusCode() != 200) {
                return;
            }
            JSONArray bookmarks = new JSONObject(response.getBody()).getJSONArray("data");
            for (int i = 0; i < bookmarks.length(); i++) {
                JSONObject bookmark = bookmarks.getJSONObject(i);
                String questionId = bookmark.optString("subQuestionId", "");
                if (questionId.isEmpty()) {
                    questionId = bookmark.getString("itemId");
                }
                for (QuestionEntity question : questions) {
                    if (question.getQuestionId().equals(questionId)) {
                        question.setBookmark(true);
                        question.setBookMarkId(bookmark.getString("_id"));
                    }
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        dismissProgress();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        dismissProgress();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        switch (result) {
            case "true":
                openPlayer();
                break;
            case AUTH_ERROR:
                AppUtils.redirectToLogin(context);
                break;
            case "no_internet":
                Toast.makeText(context, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                break;
            case "no_question":
                Toast.makeText(context, appLevel.getLocalizedString(R.string.no_question_in_assessment_msg, "no_question_in_assessment_msg"), Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void openPlayer() {
        boolean instantSolution = bookmarkId != null;
        boolean hasSubjective = false;
        boolean namedObjective = false;
        for (QuestionEntity question : questions) {
            hasSubjective = hasSubjective || question.getQuestionType().equals("subjective");
            namedObjective = namedObjective || !question.getSection().isEmpty();
        }

        // galridex:totaltime is in minutes. A resumed attempt has only the time it has left
        // (at least a second, so the test stays timed); a bookmarked question has no timer.
        long timeLimit = instantSolution ? 0 : resource.optLong("galridex:totaltime", 0) * 60 * 1000;
        if (timeLimit > 0 && savedDuration > 0) {
            timeLimit = Math.max(timeLimit - savedDuration, 1000);
        }

        AssessmentSession session = AssessmentSession.newInstance();
        session.setAssessmentId(assessmentId);
        session.setName(title);
        session.setMetadata(assessmentJson);
        session.setQuestions(questions);
        session.setObjectives(objectives);
        session.setExtras(languages);
        // Without saved answers the player starts every question empty (the palette reads the
        // answers as the player opens). A solution view shows the user's choices through the
        // option colours only.
        session.setAnswers(solutionMode ? null : savedAnswers != null ? savedAnswers : new JSONObject());
        session.setUserData(userData);
        session.setDuration(timeLimit);
        session.setTimed(timeLimit > 0);
        session.setStartTime(savedDuration);
        session.setTimestamp(System.currentTimeMillis());
        session.setSubject(resource.optString("galridex:subject-category", ""));
        session.setAssessmentType(resource.optString("galridex:type", ""));
        session.setInstantReport(resource.optBoolean("galridex:instantReport", false));
        session.setPostSubmitMessage(resource.optString("galridex:postSubmitMessage", ""));
        session.setInstructions(resource.optString("galridex:instruction", ""));
        session.setMinimumDuration(resource.optInt("galridex:minimumDuration", 0));
        session.setObjectiveSpinnerEnabled(namedObjective && resource.optBoolean("galridex:showObjectiveSpinner", true));
        session.setSubjectiveQuestions(hasSubjective);
        session.setAllowSkip(!solutionMode && !instantSolution && resource.optBoolean("galridex:allowSkip", false));
        session.setShowHints(instantSolution);
        session.setNote(nextBookmarkId);
        session.setReviewMode(solutionMode);
        session.setLocked(solutionMode);
        session.setCourseAssessment(courseMode);
        session.setBookId(courseId);
        session.setCourseType(courseType);
        session.setCourseIndex(index);
        session.setCourseDownloaded(downloaded);
        session.setControlledFlow(controlledFlow);
        session.setBookmarkSupported(bookmarkSupported);
        session.setCompleted(completed);
        session.setPreviewMode(sample);

        Intent intent = new Intent(context, AssessmentPlayerActivity2.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // The instructions screen is done once the test opens, and the player of the previous
        // bookmark gives way to the next one.
        if (context instanceof AssessmentInstructionActivity || context instanceof AssessmentPlayerActivity2) {
            ((Activity) context).finish();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
