/*
 * A serializable holder for one affiliate link of a course: its title, the link text, a thumbnail
 * URL and the course id, with no checks on any of them.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * An affiliate link of a course.
 */
public class AffiliateLinksEntity implements Serializable {
    /**
     * A fixed serialVersionUID lets Java serialization accept stored or passed instances across
     * compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;

    private String courseId;
    private String title;
    private String link;
    private String thumbnailUrl;

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
