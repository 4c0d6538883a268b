/*
 * Holds one store category node: its title, query text, count, level and breadcrumb list, set and
 * read through plain accessors.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class StoreCategoryEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The fields are package-private, so classes in this package can bypass the setters. breadCrum
     * is null until set, and getBreadCrum returns the stored list itself.
     */
    String title;
    String queryData;
    int count;
    int level;
    ArrayList<String> breadCrum;

    public ArrayList<String> getBreadCrum() {
        return breadCrum;
    }

    public int getCount() {
        return count;
    }

    public int getLevel() {
        return level;
    }

    public String getQueryData() {
        return queryData;
    }

    public String getTitle() {
        return title;
    }

    public void setBreadCrum(ArrayList<String> breadCrum) {
        this.breadCrum = breadCrum;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setQueryData(String queryData) {
        this.queryData = queryData;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
