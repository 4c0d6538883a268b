/*
 * Holds one feed item's text, link, ids, image size and cover flag as a serializable bean, storing
 * each value as set with no parsing. The underscore-prefixed fields are exposed through accessors
 * without the underscore, so getTitle reads _title and setLink writes _link.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

public class RSSItem implements Serializable {
    /**
     * Fixed at 1, so serialized items stay readable when the field set differs. A field absent
     * from an older stream reads back as null, 0 or false.
     */
    private static final long serialVersionUID = 1L;
    private String _title;
    private String _description;
    private String _link;
    private String id;
    private String deepLink;
    private String _pubdate;
    private String author;
    /**
     * Stored as plain text; nothing in this class compiles or applies it.
     */
    private String cleanRegex;
    private int imgWidth;

    private int imgHeight;
    /**
     * Package-private, so classes in com.galridex.reader.entities can change it without setCover.
     * It starts false.
     */
    boolean cover = false;

    public String getAuthor() {
        return author;
    }

    public String getCleanRegex() {
        return cleanRegex;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public String getDescription() {
        return _description;
    }

    public String getId() {
        return id;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public String getLink() {
        return _link;
    }

    public String getPubdate() {
        return _pubdate;
    }

    public String getTitle() {
        return _title;
    }

    public boolean isCover() {
        return cover;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCleanRegex(String cleanRegex) {
        this.cleanRegex = cleanRegex;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public void setLink(String link) {
        _link = link;
    }

    public void setPubdate(String pubdate) {
        _pubdate = pubdate;
    }

    public void setTitle(String title) {
        _title = title;
    }
}
