/*
 * Holds the state of one assessment attempt in a process-wide singleton: its questions, the
 * answers keyed by question id, objective progress, user data and many display and flow flags.
 * getInstance creates the session on first use and newInstance replaces it. clearSession empties
 * the questions, drops the answers and the shared reference, so the next getInstance starts over.
 * Answers are a JSONObject mapping each question id to a JSONArray of choices, and resetAnswers
 * builds it from the question list, so questions must be set first. Objectives are PageInfo
 * entries matched by title: currentPage holds the running score and pageCount the total.
 */
package com.galridex.reader.utility;

import com.galridex.reader.entities.QuestionEntity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentSession {

    /**
     * The shared session returned by getInstance; newInstance replaces it and clearSession sets it
     * to null.
     */
    private static AssessmentSession instance;

    private String assessmentId;

    private String name = "";
    private long startTime = 0;
    private boolean completed;
    /**
     * Objective progress entries: the title identifies each one, currentPage holds points so far
     * and pageCount the total. Null or empty means no objectives.
     */
    private ArrayList<PageInfo> objectives;
    private long duration = 0;
    private JSONObject metadata;
    private HashMap<String, String> extras = new HashMap<>();
    private boolean locked;
    private String locale = "";
    /**
     * Maps question id to a JSONArray of chosen answers. It is null until setAnswers or
     * resetAnswers, and clearAnswers and clearSession set it back to null.
     */
    private JSONObject answers;
    /**
     * JSON objects stored by key with the session; putUserData creates the container on first use.
     */
    private JSONObject userData;
    private int currentQuestion;
    private boolean loading;
    private boolean paused;
    private boolean reviewMode;
    private boolean submitted;
    private boolean showHints = false;
    private boolean allowSkip = false;
    private String status = "";
    private boolean timed;
    private boolean shuffled = false;
    private String source = "";
    private String subject = "";
    private boolean flagged = false;
    private String category = "";
    private String bookId;

    /**
     * Order matters: getQuestion, getQuestionObjective and indexOfObjective all work by list
     * position.
     */
    private ArrayList<QuestionEntity> questions = new ArrayList<>();
    private ArrayList<String> tags = new ArrayList<>();
    private String note = "";
    private long timestamp;
    private String assessmentType = "";
    private boolean instantReport;
    private boolean courseAssessment;
    private boolean courseDownloaded;
    private boolean controlledFlow;
    private String courseIndex = "";
    private String courseType = "";
    private boolean objectiveSpinnerEnabled;
    private boolean previewMode;
    private String instructions = "";
    private String postSubmitMessage = "";
    private boolean bookmarkSupported;
    private int minimumDuration;
    private boolean subjectiveQuestions;

    // Replaces the shared session with a fresh one
    public static AssessmentSession newInstance() {
        if (instance != null) {
            instance = null;
        }
        // Callers still holding the previous instance keep using the old object.
        instance = new AssessmentSession();
        return instance;
    }

    /**
     * Returns null both when there is no user data and when the key is absent. A value under the
     * key that is not an object makes getJSONObject throw.
     */
    public JSONObject getUserDataObject(String key) throws JSONException {
        if (userData == null) {
            return null;
        }
        if (userData.has(key)) {
            return userData.getJSONObject(key);
        }
        return null;
    }

    /**
     * Adds one point to the objective titled ref for a correct answer and takes one away
     * otherwise, so 4 becomes 5 or 3; the score can go below zero. No objectives, an empty ref or
     * an unknown title change nothing.
     */
    public void adjustObjectiveScore(String ref, boolean correct) {
        if (!this.hasObjectives() || ref == null || ref.isEmpty()) {
            return;
        }
        PageInfo objective = null;
        for (PageInfo candidate : objectives) {
            if (candidate.getTitle().equals(ref)) {
                objective = candidate;
                break;
            }
        }
        if (objective != null) {
            int points = objective.getCurrentPage();
            points += (correct) ? 1 : -1;
            objective.setCurrentPage(points);
        }
    }

    /**
     * Creates the session on first use; later calls return the same object until newInstance or
     * clearSession replaces it.
     */
    public static AssessmentSession getInstance() {
        if (instance == null) {
            instance = new AssessmentSession();
        }
        return instance;
    }

    /**
     * Also returns 0 when setQuestions was given null.
     */
    public int getQuestionCount() {
        if (questions != null) {
            return questions.size();
        } else {
            return 0;
        }
    }

    public JSONObject getAnswers() {
        return answers;
    }

    /**
     * Every current question gets an empty array, so answers recorded earlier are discarded.
     * Duplicate question ids collapse into one key.
     */
    public void resetAnswers() throws JSONException {
        answers = new JSONObject();
        for (int i = 0; i < questions.size(); i++) {
            QuestionEntity question = questions.get(i);
            answers.put(question.getQuestionId(), new JSONArray());
        }
    }

    /**
     * An objective counts as incomplete while its points are below its total, such as 3 of 5. An
     * unknown title also returns true. Unlike adjustObjectiveScore, this does not check
     * hasObjectives first, so objectives must be set.
     */
    public boolean isObjectiveIncomplete(String title) {
        PageInfo objective = null;
        for (PageInfo candidate: objectives) {
            if (candidate.getTitle().equals(title)) {
                objective = candidate;
                break;
            }
        }
        if (objective != null) {
            return objective.getCurrentPage() < objective.getPageCount();
        }
        return true;
    }

    public boolean isLoading() {
        return this.loading;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public boolean isReviewMode() {
        return this.reviewMode;
    }

    public boolean isSubmitted() {
        return this.submitted;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public boolean isShuffled() {
        return this.shuffled;
    }

    public boolean isTimed() {
        return this.timed;
    }

    public boolean isShowHints() {
        return this.showHints;
    }

    public boolean isAllowSkip() {
        return this.allowSkip;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public boolean hasObjectives() {
        return this.objectives != null && this.objectives.size() > 0;
    }

    public boolean isLocked() {
        return this.locked;
    }

    /**
     * answers must already exist through setAnswers or resetAnswers; an existing entry for qid is
     * replaced.
     */
    public void putAnswerArray(String qid, JSONArray choices) throws JSONException {
        answers.put(qid, choices);
    }

    public void removeUserData(String id) {
        if (userData == null) {
            return;
        }
        if (userData.has(id)) {
            userData.remove(id);
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setAssessmentId(String assessmentId) {
        this.assessmentId = assessmentId;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Empties the list in place, so a list passed to setQuestions is emptied for its caller too.
     */
    public void clearQuestions() {
        if (questions != null) {
            questions.clear();
        }
    }

    public void resetObjective(String ref) {
    }

    /**
     * After this, putAnswerArray and getAnswerArray need setAnswers or resetAnswers first.
     */
    public void clearAnswers() {
        answers = null;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Empties this object's questions and answers and sets the static instance to null, so the
     * next getInstance builds a new session. If instance is already null, nothing is cleared.
     */
    public void clearSession() {

        if (instance != null) {
            questions.clear();
            answers = null;
            instance = null;
        }
    }

    public void setReviewMode(boolean review) {
        this.reviewMode = review;
    }

    /**
     * Needs answers to be non-null, and throws JSONException when questionId has no entry.
     */
    public JSONArray getAnswerArray(String questionId) throws JSONException {
        return answers.getJSONArray(questionId);
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public String getBookId() {
        return this.bookId;
    }

    public String getName() {

        return name;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public JSONObject getMetadata() {
        return this.metadata;
    }

    public void setShuffled(boolean shuffled) {
        this.shuffled = shuffled;
    }

    public long getStartTime() {

        return startTime;
    }

    public void setCategory(String category) {

        this.category = category;
    }

    public String getAssessmentId() {
        return this.assessmentId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getLocale() {
        return this.locale;
    }

    public void setTimed(boolean timed) {
        this.timed = timed;
    }

    public String getSubject() {
        return this.subject;
    }

    public void setShowHints(boolean showHints) {
        this.showHints = showHints;
    }

    public String getCategory() {

        return this.category;
    }

    public void setAllowSkip(boolean allowSkip) {
        this.allowSkip = allowSkip;
    }

    public String getSource() {
        return this.source;
    }

    public void setExtras(HashMap<String, String> extras) {
        this.extras = extras;
    }

    public void setCurrentQuestion(int currentQuestion) {

        this.currentQuestion = currentQuestion;
    }

    /**
     * Returns the position of the first question whose section matches title, ignoring case:
     * sections A, A, B with title b give 2. No match also returns 0, the same as a match at the
     * first question.
     */
    public int indexOfObjective(String title) {
        int index = 0;
        for (int i = 0; i < questions.size(); i++) {
            if (questions.get(i).getSection().equalsIgnoreCase(title)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public HashMap<String, String> getExtras() {
        return extras;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the total for the objective titled ref, or 0 when none matches; objectives must be
     * non-null because the loop does not check hasObjectives.
     */
    public int getObjectiveTotal(String ref) {

        PageInfo objective = null;
        for (PageInfo candidate: objectives) {
            if (candidate.getTitle().equals(ref)) {
                objective = candidate;
                break;
            }
        }
        if (objective != null) {
            return objective.getPageCount();
        }
        return 0;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getCurrentQuestion() {
        return this.currentQuestion;
    }

    /**
     * Stores the caller's list itself, so later changes on either side affect the other.
     */
    public void setQuestions(ArrayList<QuestionEntity> questionList) {
        questions = questionList;
    }

    public String getNote() {
        return note;
    }

    public void setCompleted(boolean b) {
        completed = b;
    }

    public String getQuestionObjective(int position) {
        return questions.get(position).getSection();
    }

    public void setObjectives(ArrayList<PageInfo> objectives) {
        this.objectives = objectives;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getStatus() {
        return this.status;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getDuration() {
        return duration;
    }

    public void setUserData(JSONObject userDataObj) {
        this.userData = userDataObj;
    }

    /**
     * Returns null only for a null or empty list; a position outside a non-empty list still
     * throws.
     */
    public QuestionEntity getQuestion(int position) {
        if (questions != null && questions.size() > 0) {
            return questions.get(position);
        }
        return null;
    }

    public void setAnswers(JSONObject answers) {
        this.answers = answers;
    }

    public long getTimestamp() {

        return this.timestamp;
    }

    /**
     * A second put with the same key overwrites the earlier value.
     */
    public void putUserData(String key, JSONObject value) throws JSONException {
        if (userData == null) {
            userData = new JSONObject();
        }
        userData.put(key, value);
    }

    public String getAssessmentType() {
        return assessmentType;
    }

    public boolean isInstantReport() {
        return instantReport;
    }

    public boolean isCourseAssessment() {
        return courseAssessment;
    }

    public boolean isCourseDownloaded() {
        return courseDownloaded;
    }

    public boolean isControlledFlow() {
        return controlledFlow;
    }

    public String getCourseIndex() {
        return courseIndex;
    }

    public String getCourseType() {
        return courseType;
    }

    /**
     * The titles of the objectives, in order; empty when there are none.
     */
    public ArrayList<String> getObjectiveNames() {
        ArrayList<String> names = new ArrayList<>();
        if (objectives != null) {
            for (PageInfo objective : objectives) {
                names.add(objective.getTitle());
            }
        }
        return names;
    }

    public boolean isObjectiveSpinnerEnabled() {
        return objectiveSpinnerEnabled;
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getPostSubmitMessage() {
        return postSubmitMessage;
    }

    public boolean isBookmarkSupported() {
        return bookmarkSupported;
    }

    /**
     * In minutes; 0 means no minimum.
     */
    public int getMinimumDuration() {
        return minimumDuration;
    }

    public boolean hasSubjectiveQuestions() {
        return subjectiveQuestions;
    }

    public void setAssessmentType(String assessmentType) {
        this.assessmentType = assessmentType;
    }

    public void setInstantReport(boolean instantReport) {
        this.instantReport = instantReport;
    }

    public void setCourseAssessment(boolean courseAssessment) {
        this.courseAssessment = courseAssessment;
    }

    public void setCourseDownloaded(boolean courseDownloaded) {
        this.courseDownloaded = courseDownloaded;
    }

    public void setControlledFlow(boolean controlledFlow) {
        this.controlledFlow = controlledFlow;
    }

    public void setCourseIndex(String courseIndex) {
        this.courseIndex = courseIndex;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public void setObjectiveSpinnerEnabled(boolean objectiveSpinnerEnabled) {
        this.objectiveSpinnerEnabled = objectiveSpinnerEnabled;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public void setPostSubmitMessage(String postSubmitMessage) {
        this.postSubmitMessage = postSubmitMessage;
    }

    public void setBookmarkSupported(boolean bookmarkSupported) {
        this.bookmarkSupported = bookmarkSupported;
    }

    /**
     * Takes minutes, the unit getMinimumDuration reports.
     */
    public void setMinimumDuration(int minimumDuration) {
        this.minimumDuration = minimumDuration;
    }

    public void setSubjectiveQuestions(boolean subjectiveQuestions) {
        this.subjectiveQuestions = subjectiveQuestions;
    }

}
