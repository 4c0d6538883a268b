/*
 * Holds one line of an order: type, id, title, quantity, price and mrp as strings, an optional
 * Double discount, and two further ids. No value is checked or parsed.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One item of a purchase.
 */
public class PurchaseItemEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String type;
    private String id;
    private String title;
    /**
     * Text, so computing a line total means parsing both quantity and price first.
     */
    private String quantity;
    /**
     * Price and mrp are separate strings, and the class does not check how they relate to each
     * other.
     */
    private String price;
    /**
     * Null when the item had no discount.
     */
    private Double discount;
    private String mrp;
    private String pubProductId;
    private String eid;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Boxed and nullable; unboxing the result when it is null throws NullPointerException.
     */
    public Double getDiscount() {
        return discount;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getPubProductId() {
        return pubProductId;
    }

    public void setPubProductId(String pubProductId) {
        this.pubProductId = pubProductId;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }
}
