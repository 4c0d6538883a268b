/*
 * Holds one discussion post with its author, optional image, pinned and admin flags, and its
 * comments as a list of CommentsEntity. It is a serializable bean whose private fields change only
 * through setters. Nothing is derived or validated here.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * With no serialVersionUID declared, the JVM computes one from the class structure, so changing
 * fields or methods breaks reading posts serialized earlier. Serializing a post also serializes
 * each CommentsEntity in its list.
 */
@SuppressWarnings("serial")
public class DiscussionEntity implements Serializable {

    private String feedId;
    private String postHtml;
    private String imgUrl;
    private String profileImageUrl;
    private String ownerId;
    private String name;
    /**
     * Null until setComments is called, not an empty list, so readers must check for null before
     * iterating or counting.
     */
    private ArrayList<CommentsEntity> comments;
    private String courseItemTitle;
    private String createdDate;
    private boolean isAdmin;
    /**
     * Both stay 0 unless set, so callers cannot tell an unset size from a real zero.
     */
    private int imgWidth;
    private int imgHeight;
    private boolean isPinned;

    public DiscussionEntity() {
    }

    public ArrayList<CommentsEntity> getComments() {
        return comments;
    }

    public String getCourseItemTitle() {
        return courseItemTitle;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getFeedId() {
        return feedId;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public String getName() {
        return name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getPostHtml() {
        return postHtml;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public boolean isPinned() {
        return isPinned;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list are visible through
     * getComments.
     */
    public void setComments(ArrayList<CommentsEntity> comments) {
        this.comments = comments;
    }

    public void setCourseItemTitle(String courseItemTitle) {
        this.courseItemTitle = courseItemTitle;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    /**
     * The two flag setters are named differently, setIsAdmin and setPinned, though the flags are
     * read with isAdmin and isPinned.
     */
    public void setIsAdmin(boolean admin) {
        isAdmin = admin;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setPinned(boolean pinned) {
        isPinned = pinned;
    }

    public void setPostHtml(String postHtml) {
        this.postHtml = postHtml;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

}
