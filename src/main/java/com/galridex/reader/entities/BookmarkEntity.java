/*
 * Holds one saved bookmark or highlight: its id, the document it belongs to, a text field for the
 * highlight data, notes, creation date, page and thumbnail. Each field is a plain value with a
 * direct getter and setter and no checks.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A bookmark or highlight in a book or course document.
 */
public class BookmarkEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until set. The class does not override equals or hashCode, so two instances with the
     * same id are still different objects in collections.
     */
    private String id;
    /**
     * The id of the bookmarked document.
     */
    private String courseId;
    /**
     * The segments JSON array of a highlight, as text.
     */
    private String itemTitle;
    private String notes;
    private String createdDate;
    /**
     * Defaults to 0 when never set; there is no range check, so any int is kept.
     */
    private int pageNumber;
    private String thumbnailUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
