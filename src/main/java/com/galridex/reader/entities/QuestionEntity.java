/*
 * Holds one assessment question for the player. It keeps the question's id, type and section, and
 * per-language text maps for the question, encoding, group instruction, group text and solution.
 * It also keeps marking values, options and answers, and display state such as active, instant
 * solution, revise colour and bookmark. correctOption changes meaning with the question type, and
 * answerRangeObj applies to numerical questions. Nothing here checks that the fields fit the type,
 * and no field is derived from another.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * A question of an assessment as the player shows it.
 */
public class QuestionEntity implements Serializable {
    /**
     * Fixed at 1L so that saved questions stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String questionId;
    /**
     * "objective", "multichoice", "match", "numerical" or "subjective".
     */
    private String questionType;
    /**
     * The title of the objective (goal) the question belongs to.
     */
    private String section;
    /**
     * Only a flag. The text maps are keyed by language either way, so a reader still has to pick a
     * key from them.
     */
    private boolean multiLangual;
    /**
     * The texts below are kept per language code.
     */
    private Map<String, String> questionText;
    /**
     * Null until set. A lookup with a language code that is not in the map returns null; there is
     * no fallback to another language.
     */
    private Map<String, String> encoding;
    private Map<String, String> groupInstruction;
    private Map<String, String> groupText;
    private Map<String, String> solutionText;
    /**
     * groupQuestion and groupId are set separately, so a question can carry one without the other;
     * nothing links them.
     */
    private boolean groupQuestion;
    private String groupId;
    /**
     * Mark, partialMark and penalty are text and are not parsed here, so scoring must convert them
     * and handle null or empty values.
     */
    private String mark;
    private String partialMark;
    private String penalty;
    private boolean bonusQuestion;
    /**
     * Null until set. The setter stores the caller's list, so edits made through either reference,
     * such as changing an option's colour, are seen by both.
     */
    private ArrayList<OptionsEntity> options;
    /**
     * The correct option ids as a JSON array text; for a subjective question its answer text,
     * or null.
     */
    private String correctOption;
    /**
     * Null until set and stored by reference, like options.
     */
    private ArrayList<String> matchOptions;
    /**
     * The accepted range of a numerical answer, as JSON text; "" when there is none.
     */
    private String answerRangeObj = "";
    private boolean active;
    /**
     * Independent of solutionText. It is only a flag, and the solution map may still be null while
     * it is true.
     */
    private boolean showInstantSolution;
    private String solutionRemark;
    /**
     * An int that is 0 until set, like the colour on an option.
     */
    private int reviseListColor;
    /**
     * Bookmark and bookMarkId are separate fields. Setting the flag does not supply an id, so both
     * must be updated together.
     */
    private boolean bookmark;
    private String bookMarkId;

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public boolean isMultiLangual() {
        return multiLangual;
    }

    public void setMultiLangual(boolean multiLangual) {
        this.multiLangual = multiLangual;
    }

    public Map<String, String> getQuestionText() {
        return questionText;
    }

    public void setQuestionText(Map<String, String> questionText) {
        this.questionText = questionText;
    }

    public Map<String, String> getEncoding() {
        return encoding;
    }

    public void setEncoding(Map<String, String> encoding) {
        this.encoding = encoding;
    }

    public Map<String, String> getGroupInstruction() {
        return groupInstruction;
    }

    public void setGroupInstruction(Map<String, String> groupInstruction) {
        this.groupInstruction = groupInstruction;
    }

    public Map<String, String> getGroupText() {
        return groupText;
    }

    public void setGroupText(Map<String, String> groupText) {
        this.groupText = groupText;
    }

    public Map<String, String> getSolutionText() {
        return solutionText;
    }

    public void setSolutionText(Map<String, String> solutionText) {
        this.solutionText = solutionText;
    }

    public boolean isGroupQuestion() {
        return groupQuestion;
    }

    public void setGroupQuestion(boolean groupQuestion) {
        this.groupQuestion = groupQuestion;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getPartialMark() {
        return partialMark;
    }

    public void setPartialMark(String partialMark) {
        this.partialMark = partialMark;
    }

    public String getPenalty() {
        return penalty;
    }

    public void setPenalty(String penalty) {
        this.penalty = penalty;
    }

    public boolean isBonusQuestion() {
        return bonusQuestion;
    }

    public void setBonusQuestion(boolean bonusQuestion) {
        this.bonusQuestion = bonusQuestion;
    }

    public ArrayList<OptionsEntity> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<OptionsEntity> options) {
        this.options = options;
    }

    public String getCorrectOption() {
        return correctOption;
    }

    public void setCorrectOption(String correctOption) {
        this.correctOption = correctOption;
    }

    public ArrayList<String> getMatchOptions() {
        return matchOptions;
    }

    public void setMatchOptions(ArrayList<String> matchOptions) {
        this.matchOptions = matchOptions;
    }

    public String getAnswerRangeObj() {
        return answerRangeObj;
    }

    public void setAnswerRangeObj(String answerRangeObj) {
        this.answerRangeObj = answerRangeObj;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isShowInstantSolution() {
        return showInstantSolution;
    }

    public void setShowInstantSolution(boolean showInstantSolution) {
        this.showInstantSolution = showInstantSolution;
    }

    public String getSolutionRemark() {
        return solutionRemark;
    }

    public void setSolutionRemark(String solutionRemark) {
        this.solutionRemark = solutionRemark;
    }

    public int getReviseListColor() {
        return reviseListColor;
    }

    public void setReviseListColor(int reviseListColor) {
        this.reviseListColor = reviseListColor;
    }

    public boolean isBookmark() {
        return bookmark;
    }

    public void setBookmark(boolean bookmark) {
        this.bookmark = bookmark;
    }

    public String getBookMarkId() {
        return bookMarkId;
    }

    public void setBookMarkId(String bookMarkId) {
        this.bookMarkId = bookMarkId;
    }
}
