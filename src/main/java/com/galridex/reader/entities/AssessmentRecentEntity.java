/*
 * A serializable holder for one recent attempt: the attempt id, the assessment's id, title and
 * type, its question count, its total marks and the marks obtained.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A recently taken assessment with the marks obtained.
 */
public class AssessmentRecentEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The attempt's own id, kept apart from assessmentId, so several attempts at one assessment
     * can be told apart.
     */
    private String id;
    private String assessmentId;
    private String assessmentTitle;
    private String assessmentType;
    private int totalQuestions;
    /**
     * Null when the server gave no total.
     */
    private Integer assessmentTotalMarks;
    /**
     * A double, so fractional marks such as 12.5 out of 20 are kept exactly as given.
     */
    private double marksObtained;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getAssessmentType() {
        return assessmentType;
    }

    public void setAssessmentType(String assessmentType) {
        this.assessmentType = assessmentType;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public Integer getAssessmentTotalMarks() {
        return assessmentTotalMarks;
    }

    public void setAssessmentTotalMarks(Integer assessmentTotalMarks) {
        this.assessmentTotalMarks = assessmentTotalMarks;
    }

    public double getMarksObtained() {
        return marksObtained;
    }

    public void setMarksObtained(double marksObtained) {
        this.marksObtained = marksObtained;
    }
}
