package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A choice of a filter or settings list (a filter value with its count, a caption language, a video
 * quality).
 */
public class FiltersEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String label;
    private int count;
    private boolean checked;
    private String languageKey;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getLanguageKey() {
        return languageKey;
    }

    public void setLanguageKey(String languageKey) {
        this.languageKey = languageKey;
    }

    public void toggleChecked() {
        checked = !checked;
    }
}
