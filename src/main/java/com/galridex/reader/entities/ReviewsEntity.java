/*
 * Holds one review's fields as a mutable, serializable bean: every property is a private field
 * with a plain getter and setter, and none checks, converts or defaults its input, so a new
 * instance has null strings, a zero rating and false flags until its setters run.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A review of a store item.
 */
public class ReviewsEntity implements Serializable {
    /**
     * Java checks this fixed number when reading a serialized instance back, so it must change if
     * the fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String status;
    private String reviewTextm;
    /**
     * Stored as given: no range is enforced, so any int, negative included, is kept.
     */
    private int rating;
    private String ownerId;
    private String ownerName;
    private boolean featured;
    private boolean verifiedPurchase;
    private boolean myReview;
    /**
     * Kept as text; nothing here parses or orders it.
     */
    private String createdDate;
    private String profileImageUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReviewTextm() {
        return reviewTextm;
    }

    public void setReviewTextm(String reviewTextm) {
        this.reviewTextm = reviewTextm;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public boolean isVerifiedPurchase() {
        return verifiedPurchase;
    }

    public void setVerifiedPurchase(boolean verifiedPurchase) {
        this.verifiedPurchase = verifiedPurchase;
    }

    public boolean isMyReview() {
        return myReview;
    }

    public void setMyReview(boolean myReview) {
        this.myReview = myReview;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }
}
