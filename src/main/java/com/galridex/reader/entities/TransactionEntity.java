/*
 * Carries one payment transaction's identifiers, amount, channel, date, status, payer details and
 * item summary as a serializable bean; every field is a string passed through unchanged, so
 * display code receives exactly what was set.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A payment transaction of the organisation.
 */
public class TransactionEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String txnId;
    private String orderId;
    /**
     * The amount is kept as text, not a number, so any sum or comparison needs parsing first, and
     * nothing here checks its format.
     */
    private String amount;
    private String channel;
    /**
     * Kept as text; this class neither parses nor formats it.
     */
    private String date;
    private String status;
    private String userName;
    private String userPhone;
    /**
     * Items are one string rather than a list; any splitting into separate items is left to the
     * caller.
     */
    private String items;
    private String profilePicUrl;

    public String getTxnId() {
        return txnId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }
}
