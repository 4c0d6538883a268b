package com.tonyodev.fetch2core;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Fetch2's com.tonyodev.fetch2core.Extras: string key/values a request carries and its download
 * reports back.
 */
public class Extras {

    private final Map<String, String> map;

    public Extras(Map<String, String> map) {
        this.map = new HashMap<>(map);
    }

    /** A copy of the values. */
    public Map<String, String> getMap() {
        return new HashMap<>(map);
    }
}
