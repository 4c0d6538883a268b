/*
 * Describes one variant held in BookEntity's variant list, with its own id, product type,
 * subscription flag and list of ValidityVariant options. It is a serializable bean with no logic.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductVariant implements Serializable {

    private String id;
    private boolean allowSubscription;
    private String productType;
    /**
     * Null until setValidityVariants is called; the getter returns this same list, not a copy.
     */
    private ArrayList<ValidityVariant> validityVariants;
    /**
     * Starts false and changes only through setSelected. Nothing here clears the flag on other
     * variants, so the caller must keep a single selection if one is needed.
     */
    private boolean selected = false;

    public String getId() {
        return id;
    }

    public String getProductType() {
        return productType;
    }

    public ArrayList<ValidityVariant> getValidityVariants() {
        return validityVariants;
    }

    public boolean isAllowSubscription() {
        return allowSubscription;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setAllowSubscription(boolean allowSubscription) {
        this.allowSubscription = allowSubscription;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setValidityVariants(ArrayList<ValidityVariant> validityVariants) {
        this.validityVariants = validityVariants;
    }
}
