/*
 * Wraps one table-of-contents item and its child items as a Parent for the expandable RecyclerView
 * library. The library reads getChildList and isInitiallyExpanded to build collapsible groups.
 */
package com.galridex.reader.entities;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CourseTocParent implements Parent<CourseTocItem>, Serializable {

    private CourseTocItem item;
    private List<CourseTocItem> children;

    public CourseTocParent(CourseTocItem item, List<CourseTocItem> children) {
        this.item = item;
        // A null children argument is replaced with an empty list, so getChildList never returns
        // null.
        if (children != null)
            this.children = children;
        else
            this.children = new ArrayList<>();
    }

    public List<CourseTocItem> getChildList() {
        return children;
    }

    public CourseTocItem getItem() {
        return item;
    }

    /**
     * Always false, so every group starts collapsed.
     */
    public boolean isInitiallyExpanded() {
        return false;
    }
}
