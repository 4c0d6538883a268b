package com.quinny898.library.persistentsearch;

// Stand-in for PersistentSearch's SearchResult (the library is not served here): one suggestion of a SearchBox,
// with its title, icon and id.

import android.graphics.drawable.Drawable;

public class SearchResult {

    public String title;
    public Drawable icon;
    public String id;

    public SearchResult(String title, Drawable icon) {
        this(title, icon, null);
    }

    public SearchResult(String title, Drawable icon, String id) {
        this.title = title;
        this.icon = icon;
        this.id = id;
    }
}
