/*
 * A plain holder for one assessment result: seven text fields, each with a getter and setter that
 * do no checking or parsing, so every field is null until set and keeps whatever text is given,
 * numeric or not.
 */
package com.galridex.reader.models;

import java.io.Serializable;

/**
 * The result of an assessment taken offline, passed to the offline analytics screen. The counts are
 * numbers kept as text.
 */
public class AssessmentAnalyticsData implements Serializable {
    /**
     * Fixed at 1 so a serialized instance reads back after rebuilding; changing it makes instances
     * written earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String assessmentId;
    private String assessmentTitle;
    /**
     * These three counts and the marks are text: a reader must parse them and handle null or
     * non-numeric values.
     */
    private String correctQuestionsCount;
    private String inCorrectQuestionsCount;
    private String skippedQuestionsCount;
    private String marksObtained;
    private String totalTimeTakenInSeconds;

    public String getAssessmentId() {
        return assessmentId;
    }

    public void setAssessmentId(String assessmentId) {
        this.assessmentId = assessmentId;
    }

    public String getAssessmentTitle() {
        return assessmentTitle;
    }

    public void setAssessmentTitle(String assessmentTitle) {
        this.assessmentTitle = assessmentTitle;
    }

    public String getCorrectQuestionsCount() {
        return correctQuestionsCount;
    }

    public void setCorrectQuestionsCount(String correctQuestionsCount) {
        this.correctQuestionsCount = correctQuestionsCount;
    }

    public String getInCorrectQuestionsCount() {
        return inCorrectQuestionsCount;
    }

    public void setInCorrectQuestionsCount(String inCorrectQuestionsCount) {
        this.inCorrectQuestionsCount = inCorrectQuestionsCount;
    }

    public String getSkippedQuestionsCount() {
        return skippedQuestionsCount;
    }

    public void setSkippedQuestionsCount(String skippedQuestionsCount) {
        this.skippedQuestionsCount = skippedQuestionsCount;
    }

    public String getMarksObtained() {
        return marksObtained;
    }

    public void setMarksObtained(String marksObtained) {
        this.marksObtained = marksObtained;
    }

    public String getTotalTimeTakenInSeconds() {
        return totalTimeTakenInSeconds;
    }

    public void setTotalTimeTakenInSeconds(String totalTimeTakenInSeconds) {
        this.totalTimeTakenInSeconds = totalTimeTakenInSeconds;
    }
}
