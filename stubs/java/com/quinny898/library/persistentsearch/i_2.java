package com.quinny898.library.persistentsearch;

// Stand-in for PersistentSearch's SearchResult (obfuscated name i_2; the library is not served here): one
// suggestion of a SearchBox, with its title (a), icon (b) and id (c).

import android.graphics.drawable.Drawable;

public class i_2 {

    public String a;
    public Drawable b;
    public String c;

    public i_2(String title, Drawable icon) {
        this(title, icon, null);
    }

    public i_2(String title, Drawable icon, String id) {
        this.a = title;
        this.b = icon;
        this.c = id;
    }
}
