/*
 * A serializable holder for one subject's figures in the assessment catalogue: the subject name
 * and four counts, all stored as strings.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A subject of the assessment catalogue with its counts, kept as text.
 */
public class AssessmentCategoryEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The counts are not checked or parsed here, so a caller doing arithmetic must parse each one.
     * Any of them may be null until its setter is called.
     */
    private String subjectName;
    private String goalsCount;
    private String chapterCount;
    private String completedCount;
    private String assessmentCount;

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getGoalsCount() {
        return goalsCount;
    }

    public void setGoalsCount(String goalsCount) {
        this.goalsCount = goalsCount;
    }

    public String getChapterCount() {
        return chapterCount;
    }

    public void setChapterCount(String chapterCount) {
        this.chapterCount = chapterCount;
    }

    public String getCompletedCount() {
        return completedCount;
    }

    public void setCompletedCount(String completedCount) {
        this.completedCount = completedCount;
    }

    public String getAssessmentCount() {
        return assessmentCount;
    }

    public void setAssessmentCount(String assessmentCount) {
        this.assessmentCount = assessmentCount;
    }
}
