/*
 * Serializable holder for a document's page count, current page and title, filled through setters
 * and read back through getters.
 */
package com.galridex.reader.utility;

import java.io.Serializable;

public class PageInfo implements Serializable {

    private int pageCount;

    private int currentPage;

    private String title;

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Stored as given; nothing checks it against pageCount.
     */
    public void setCurrentPage(int pageNumber) {
        this.currentPage = pageNumber;
    }

    // The scale is not stored.
    public void setScale(double scale) {
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
