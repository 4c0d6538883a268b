package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A suggestion of an auto-complete list (a user or an item); the list shows toString().
 */
public class AutoSuggestEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String fname;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    @Override
    public String toString() {
        return fname;
    }
}
