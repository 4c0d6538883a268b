/*
 * Pairs an order item's name with its tracking id in a serializable bean; both fields start null
 * and are stored unchanged by their setters.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A shipped item of an order and its tracking id.
 */
public class TrackItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String itemName;
    /**
     * Stored as the given string; nothing validates it.
     */
    private String pickrrTrackingId;

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getPickrrTrackingId() {
        return pickrrTrackingId;
    }

    public void setPickrrTrackingId(String pickrrTrackingId) {
        this.pickrrTrackingId = pickrrTrackingId;
    }
}
