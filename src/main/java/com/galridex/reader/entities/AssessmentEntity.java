/*
 * A serializable holder for one assessment as listed: ids, text, times, counts and prices, all as
 * strings. type and isAttempted are the only fields with starting values; every other field is
 * null until its setter is called.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * An assessment (test) in a list.
 */
public class AssessmentEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String assessmentId;
    private String title;
    private String author;
    private String publisher;
    private String thumbnailUrl;
    private String subject;
    /**
     * Times, the question count and the prices are kept as text in whatever format the source
     * gave.
     */
    private String totalTime;
    private String startTime;
    private String totalQuestionCount;
    private String discount;
    private String mrp;
    /**
     * "live" or "practice"; "" until set.
     */
    private String type = "";
    /**
     * "true" once the user has attempted it.
     */
    private String isAttempted = "false";

    public String getAssessmentId() {
        return assessmentId;
    }

    public void setAssessmentId(String assessmentId) {
        this.assessmentId = assessmentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getTotalQuestionCount() {
        return totalQuestionCount;
    }

    public void setTotalQuestionCount(String totalQuestionCount) {
        this.totalQuestionCount = totalQuestionCount;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIsAttempted() {
        return isAttempted;
    }

    public void setIsAttempted(String isAttempted) {
        this.isAttempted = isAttempted;
    }
}
