/*
 * A serializable holder pairing a chapter name with the goals under it, each goal being an
 * AssessmentGoalsEntity.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.List;

/**
 * A chapter of a subject and the goals (objectives) it holds.
 */
public class AssessmentChaptersEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String chapterName;
    /**
     * Null until setGoalList is called. The getter and setter pass the list itself, so changes
     * made through either reference are seen by both.
     */
    private List<AssessmentGoalsEntity> goalList;

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public List<AssessmentGoalsEntity> getGoalList() {
        return goalList;
    }

    public void setGoalList(List<AssessmentGoalsEntity> goalList) {
        this.goalList = goalList;
    }
}
