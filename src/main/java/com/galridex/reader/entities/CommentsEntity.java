/*
 * Carries one comment belonging to a DiscussionEntity's comment list: its id, time, HTML body,
 * author details, admin flag and an optional image with its size. It is a plain bean; the first
 * seven fields are public and also have accessors, while the image fields are private.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * The annotation only hides the warning. With no serialVersionUID the JVM computes one from the
 * class structure, so any change to its fields or methods makes previously serialized comments
 * fail to deserialize with InvalidClassException.
 */
@SuppressWarnings("serial")
public class CommentsEntity implements Serializable {
    public String commentId;
    public String time;
    public String commentHtml;
    public boolean isAdmin;
    public String userId;
    public String profileUrl;
    public String name;
    private String imgUrl;
    /**
     * imgWidth and imgHeight stay 0 unless set, so an unset size looks the same as a real zero.
     */
    private int imgWidth;
    private int imgHeight;

    public CommentsEntity() {
    }

    public String getCommentHtml() {
        return commentHtml;
    }

    public String getCommentId() {
        return commentId;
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

    public String getProfileUrl() {
        return profileUrl;
    }

    public String getTime() {
        return time;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setCommentHtml(String commentHtml) {
        this.commentHtml = commentHtml;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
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

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
