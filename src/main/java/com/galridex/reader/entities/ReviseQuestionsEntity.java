/*
 * Carries one question's id, its number and its status for the revise panel as a serializable bean
 * whose setters store values unchecked.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A question as listed on the revise (question overview) panel of the player.
 */
public class ReviseQuestionsEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String questionId;
    /**
     * Plain int set by the caller; nothing here ties it to the question's place in a list.
     */
    private int questionNo;
    /**
     * "answered", "skipped" or "not_visited".
     */
    private String questionStatus;

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public int getQuestionNo() {
        return questionNo;
    }

    public void setQuestionNo(int questionNo) {
        this.questionNo = questionNo;
    }

    public String getQuestionStatus() {
        return questionStatus;
    }

    /**
     * Accepts any string; the three values named in the field's comment are not enforced.
     */
    public void setQuestionStatus(String questionStatus) {
        this.questionStatus = questionStatus;
    }
}
