/*
 * Holds one promo code offer: an id, the code the user enters and a description, each a plain
 * string that is null until set.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A promo code offered at checkout.
 */
public class PromoCodesEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Stored as set; no case or whitespace handling is done here.
     */
    private String code;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
