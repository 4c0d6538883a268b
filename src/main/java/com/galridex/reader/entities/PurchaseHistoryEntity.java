/*
 * Holds one order: ids, payment mode, amount and date as strings, an optional promo discount and
 * code, a tracking id with its tracking steps, an items text, and the list of purchased items. The
 * nested lists hold TrackItem and PurchaseItemEntity objects. Those must also be serializable for
 * a whole order to serialize.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One purchase (order) of the user.
 */
public class PurchaseHistoryEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String transactionId;
    private String orderId;
    private String paymentMode;
    /**
     * Kept as text while promoDiscount is a Double, so combining the two means parsing amount
     * first.
     */
    private String amount;
    private String date;
    /**
     * Null when no promo code was used.
     */
    private Double promoDiscount;
    private String promoCode;
    private String pickrrTrackingId;
    /**
     * Null until set; the setter keeps the caller's list, so later changes to that list show here.
     */
    private ArrayList<TrackItem> trackItemList;
    /**
     * A text field alongside purchasedItemsList; the class does not derive either one from the
     * other.
     */
    private String items;
    /**
     * Null until set and stored by reference like trackItemList, so changes made through either
     * reference are shared.
     */
    private ArrayList<PurchaseItemEntity> purchasedItemsList;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Returns the boxed value, so unboxing it into a double throws NullPointerException when no
     * promo discount was set.
     */
    public Double getPromoDiscount() {
        return promoDiscount;
    }

    public void setPromoDiscount(Double promoDiscount) {
        this.promoDiscount = promoDiscount;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getPickrrTrackingId() {
        return pickrrTrackingId;
    }

    public void setPickrrTrackingId(String pickrrTrackingId) {
        this.pickrrTrackingId = pickrrTrackingId;
    }

    public ArrayList<TrackItem> getTrackItemList() {
        return trackItemList;
    }

    public void setTrackItemList(ArrayList<TrackItem> trackItemList) {
        this.trackItemList = trackItemList;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public ArrayList<PurchaseItemEntity> getPurchasedItemsList() {
        return purchasedItemsList;
    }

    public void setPurchasedItemsList(ArrayList<PurchaseItemEntity> purchasedItemsList) {
        this.purchasedItemsList = purchasedItemsList;
    }
}
