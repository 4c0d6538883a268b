/*
 * Holds one received notification as eight strings: title and message for display, a category, a
 * link and sub link, a course type, a custom image and a date. None of them is parsed or checked.
 * Each stays null until its setter runs, so readers must handle null for any field that was not
 * set.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A received push notification, as listed on the notifications screen.
 */
public class NotificationEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private String message;
    private String category;
    /**
     * The link and sub link are kept as given; turning them into a destination happens outside
     * this class.
     */
    private String link;
    private String subLink;
    private String courseType;
    private String customImage;
    private String date;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getSubLink() {
        return subLink;
    }

    public void setSubLink(String subLink) {
        this.subLink = subLink;
    }

    public String getCourseType() {
        return courseType;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public String getCustomImage() {
        return customImage;
    }

    public void setCustomImage(String customImage) {
        this.customImage = customImage;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
