/*
 * A serializable holder for one highlight or note. It records the section it belongs to, the
 * selected text, any text after it, the segments, a colour and a creation date. Every field is
 * kept as it was set, with no parsing or checks.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A highlight or note made in a reflowable book.
 */
public class AnnotationEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The annotation's own id, separate from the sectionId that places it in the book.
     */
    private String id;
    private String sectionId;
    private String selectedText;
    private String postText;
    /**
     * The segments JSON array, as text.
     */
    private String segments;
    /**
     * Colour and creation date are kept as text in whatever format the source gave.
     */
    private String color;
    private String createdDate;
    /**
     * Tells a note apart from a plain highlight; false until set. It is read through isNote and
     * written through setIsNote, so the getter and setter names do not share a stem.
     */
    private boolean note;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public String getPostText() {
        return postText;
    }

    public void setPostText(String postText) {
        this.postText = postText;
    }

    public String getSegments() {
        return segments;
    }

    public void setSegments(String segments) {
        this.segments = segments;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isNote() {
        return note;
    }

    public void setIsNote(boolean note) {
        this.note = note;
    }
}
