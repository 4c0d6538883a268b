/*
 * Represents one line in a shopping cart order: the item's id, type, name, image, category, prices
 * kept as text, raw item JSON and a physical-goods flag. It is a plain bean with no logic.
 * subTotal is stored as given and is not computed from mrp, discount or priceWithoutTax here, so a
 * caller that changes one must update the others itself.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Without a declared serialVersionUID the JVM computes one from the class structure, so any change
 * to its members stops cart lines serialized earlier from deserializing.
 */
@SuppressWarnings("serial")
public class ShoppingCartOrderEntity implements Serializable {

    /**
     * These four fields are public and also have setters. Writing them directly skips nothing,
     * since the setters only assign.
     */
    public String itemId;
    public String itemType;
    public String mrp;
    public String discount;
    /**
     * Held as an unparsed string; no other field is filled from it, so it and itemName or the
     * prices can disagree.
     */
    private String itemJsonObject;
    private String imageSrc;
    private String itemName;
    private String category;
    private String subTotal;
    private String priceWithoutTax;
    /**
     * Starts false, so a new line reports no physical goods until setHasPhysicalGoods(true) is
     * called.
     */
    private boolean hasPhysicalGoods = false;

    public ShoppingCartOrderEntity() {
    }

    public String getCategory() {
        return category;
    }

    public String getDiscount() {
        return discount;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemJsonObject() {
        return itemJsonObject;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemType() {
        return itemType;
    }

    public String getMrp() {
        return mrp;
    }

    public String getPriceWithoutTax() {
        return priceWithoutTax;
    }

    public String getSubTotal() {
        return subTotal;
    }

    public boolean isHasPhysicalGoods() {
        return hasPhysicalGoods;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public void setHasPhysicalGoods(boolean hasPhysicalGoods) {
        this.hasPhysicalGoods = hasPhysicalGoods;
    }

    public void setImageSrc(String imageSrc) {
        this.imageSrc = imageSrc;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setItemJsonObject(String itemJsonObject) {
        this.itemJsonObject = itemJsonObject;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public void setPriceWithoutTax(String priceWithoutTax) {
        this.priceWithoutTax = priceWithoutTax;
    }

    public void setSubTotal(String subTotal) {
        this.subTotal = subTotal;
    }

}
