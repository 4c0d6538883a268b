package com.galridex.reader.customviews.treeviews;

/**
 * What the tree model tells about one node: its id, its level (0 for a top node), whether it has
 * children and whether they are shown.
 */
public class TreeNode<T> {

    private final T id;
    private final int level;
    private final boolean withChildren;
    private final boolean expanded;

    public TreeNode(T id, int level, boolean withChildren, boolean expanded) {
        this.id = id;
        this.level = level;
        this.withChildren = withChildren;
        this.expanded = expanded;
    }

    public T getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public boolean hasChildren() {
        return withChildren;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
