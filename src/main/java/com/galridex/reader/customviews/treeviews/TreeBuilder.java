package com.galridex.reader.customviews.treeviews;

/**
 * Fills a tree model: top nodes and their children, in the order they are to be shown.
 */
public class TreeBuilder<T> {

    private final TreeModelImpl<T> model;

    public TreeBuilder(TreeModelImpl<T> model) {
        this.model = model;
    }

    /** Adds the node at the level (0 for a top node) after the nodes added so far. */
    public void addNode(T id, int level) {
        model.addAtLevel(id, level);
    }

    /** Adds child as the last child of parent. */
    public void addChild(T parent, T child) {
        model.addChild(parent, child);
    }
}
