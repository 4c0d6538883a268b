package com.galridex.reader.customviews.treeviews;

import java.util.List;

/**
 * The state of a collapsible tree: its nodes and which of them are expanded.
 */
public interface TreeModel<T> {

    TreeNode<T> getNodeInfo(T id);

    /** Hides the node's children, and collapses every node below it. */
    void collapseChildren(T id);

    /** Shows the node's direct children (their own children stay as they were). */
    void expandDirectChildren(T id);

    /** The ids of the nodes shown, top to bottom. */
    List<T> getVisibleList();
}
