/*
 * Holds one store package: its id and title, publisher, three money-related strings, description
 * and thumbnail, the package JSON text, a web id, and four content counts. Price, mrp, discount
 * and the counts are all strings. Any arithmetic or comparison therefore needs parsing by the
 * caller, and nothing here keeps them consistent with each other or with packageObject.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A store package (a bundle of books, tests, videos and courses).
 */
public class PackageEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until set. There is no equals override, so identity in collections is by object
     * reference.
     */
    private String packageId;
    private String packageTitle;
    private String publisher;
    /**
     * Text, not a number; an empty or non-numeric value is stored as it is.
     */
    private String price;
    private String mrp;
    /**
     * Stored separately from price and mrp and never computed from them, so all three must be set
     * together for them to agree.
     */
    private String discount;
    private String description;
    private String thumbnailUrl;
    /**
     * The package JSON, as text.
     */
    private String packageObject;
    private String webUrlId;
    /**
     * The counts are numbers as text, "0" until set.
     */
    private String bookCount = "0";
    /**
     * Like bookCount, these default to "0", so a getter returns "0" rather than null when never
     * set; passing null to a setter replaces that default with null.
     */
    private String assessmentCount = "0";
    private String videoCount = "0";
    private String courseCount = "0";

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getPackageTitle() {
        return packageTitle;
    }

    public void setPackageTitle(String packageTitle) {
        this.packageTitle = packageTitle;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getPackageObject() {
        return packageObject;
    }

    public void setPackageObject(String packageObject) {
        this.packageObject = packageObject;
    }

    public String getWebUrlId() {
        return webUrlId;
    }

    public void setWebUrlId(String webUrlId) {
        this.webUrlId = webUrlId;
    }

    public String getBookCount() {
        return bookCount;
    }

    public void setBookCount(String bookCount) {
        this.bookCount = bookCount;
    }

    public String getAssessmentCount() {
        return assessmentCount;
    }

    public void setAssessmentCount(String assessmentCount) {
        this.assessmentCount = assessmentCount;
    }

    public String getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(String videoCount) {
        this.videoCount = videoCount;
    }

    public String getCourseCount() {
        return courseCount;
    }

    public void setCourseCount(String courseCount) {
        this.courseCount = courseCount;
    }
}
