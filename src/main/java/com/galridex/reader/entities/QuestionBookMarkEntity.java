/*
 * Holds one bookmarked question: its own id, the course, question and quiz it points to, the
 * question text and quiz title for display, and a creation date. Each is a plain string that is
 * null until set.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A bookmarked assessment question.
 */
public class QuestionBookMarkEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Kept separate from questionId; neither one is derived from the other.
     */
    private String id;
    private String courseId;
    private String questionId;
    private String questionText;
    private String quizId;
    private String quizTitle;
    /**
     * Text, so ordering bookmarks by date needs parsing by the caller.
     */
    private String createdDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public String getQuizId() {
        return quizId;
    }

    public void setQuizId(String quizId) {
        this.quizId = quizId;
    }

    public String getQuizTitle() {
        return quizTitle;
    }

    public void setQuizTitle(String quizTitle) {
        this.quizTitle = quizTitle;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }
}
