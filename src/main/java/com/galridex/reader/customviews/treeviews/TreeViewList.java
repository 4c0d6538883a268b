/*
 * A ListView that wires a TreeViewAdapter to row clicks and passes on its own collapsible setting.
 * setAdapter keeps the adapter when it is a TreeViewAdapter, gives it the current setting, and
 * installs an item-click listener that sends the clicked row's tag, which is the node id set by
 * getView, to handleItemClick.
 */
package com.galridex.reader.customviews.treeviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView showing a TreeViewAdapter: a click on a row expands or collapses its node.
 */
public class TreeViewList extends ListView {

    private TreeViewAdapter<?> treeAdapter;
    /**
     * Stored here as well as in the adapter, so a setting made before setAdapter is still applied
     * once the adapter arrives.
     */
    private boolean collapsible = true;

    public TreeViewList(Context context) {
        super(context);
    }

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TreeViewList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof TreeViewAdapter) {
            treeAdapter = (TreeViewAdapter<?>) adapter;
            // Gives the current setting to a newly set adapter.
            treeAdapter.setCollapsible(collapsible);
            setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    treeAdapter.handleItemClick(view, view.getTag());
                }
            });
        } else {
            // Dropped for any other adapter. The item-click listener set for an earlier tree
            // adapter stays installed, but it still refers to that earlier adapter.
            treeAdapter = null;
        }
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        if (treeAdapter != null) {
            treeAdapter.setCollapsible(collapsible);
        }
    }
}
