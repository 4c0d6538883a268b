/*
 * Pairs a subject title with a selected flag so a filter list can keep which subjects are chosen;
 * a new instance starts unselected with a null title.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A subject of the library, selectable as a filter.
 */
public class SubjectCategoryEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private boolean selected;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
