/*
 * Holds one subscription's id, title, plan, status, payment count and dates as a serializable bean
 * whose getters and setters pass values through unchanged.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A recurring subscription of the user.
 */
public class SubscriptionEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String subscriptionId;
    private String title;
    private String plan;
    /**
     * Free text; no set of statuses is enforced here.
     */
    private String status;
    /**
     * Stored as given, with no check against negative values.
     */
    private int paidCount;
    /**
     * Both dates are kept as text, so any parsing or comparison is the caller's job; nothing here
     * relates nextBillingDate to date.
     */
    private String nextBillingDate;
    private String date;

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPaidCount() {
        return paidCount;
    }

    public void setPaidCount(int paidCount) {
        this.paidCount = paidCount;
    }

    public String getNextBillingDate() {
        return nextBillingDate;
    }

    public void setNextBillingDate(String nextBillingDate) {
        this.nextBillingDate = nextBillingDate;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
