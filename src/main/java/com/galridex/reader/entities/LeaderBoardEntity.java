/*
 * Holds one leader board row: a name, the marks as text, a numeric rank and a profile image
 * address.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One row of an assessment leader board.
 */
public class LeaderBoardEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * The marks obtained, as text.
     */
    private String marksObtainer;
    /**
     * Starts at 0 when never set. The class does not sort anything, so display order is whatever
     * order the list holding these rows has.
     */
    private int rank;
    private String profileImageUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMarksObtainer() {
        return marksObtainer;
    }

    public void setMarksObtainer(String marksObtainer) {
        this.marksObtainer = marksObtainer;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }
}
