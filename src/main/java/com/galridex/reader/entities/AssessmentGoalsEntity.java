/*
 * A serializable holder for one goal's result in an assessment: question counts, marks and a
 * completion percentage.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * The result of one goal (objective) of an assessment.
 */
public class AssessmentGoalsEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String goalTitle;
    /**
     * The int counts and marks start at 0. Nothing here checks that correct, incorrect and skipped
     * add up to totalQuestions, or that marksObtained stays within totalMarks.
     */
    private int correctQuestions;
    private int incorrectQuestions;
    private int skipped;
    private int totalMarks;
    private int totalQuestions;
    private int marksObtained;
    /**
     * A number as text, or "nan" for a goal without any attempt.
     */
    private String completePercentage = "nan";

    public String getGoalTitle() {
        return goalTitle;
    }

    public void setGoalTitle(String goalTitle) {
        this.goalTitle = goalTitle;
    }

    public int getCorrectQuestions() {
        return correctQuestions;
    }

    public void setCorrectQuestions(int correctQuestions) {
        this.correctQuestions = correctQuestions;
    }

    public int getIncorrectQuestions() {
        return incorrectQuestions;
    }

    public void setIncorrectQuestions(int incorrectQuestions) {
        this.incorrectQuestions = incorrectQuestions;
    }

    public int getSkipped() {
        return skipped;
    }

    public void setSkipped(int skipped) {
        this.skipped = skipped;
    }

    public int getTotalMarks() {
        return totalMarks;
    }

    public void setTotalMarks(int totalMarks) {
        this.totalMarks = totalMarks;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public int getMarksObtained() {
        return marksObtained;
    }

    public void setMarksObtained(int marksObtained) {
        this.marksObtained = marksObtained;
    }

    public String getCompletePercentage() {
        return completePercentage;
    }

    public void setCompletePercentage(String completePercentage) {
        this.completePercentage = completePercentage;
    }
}
