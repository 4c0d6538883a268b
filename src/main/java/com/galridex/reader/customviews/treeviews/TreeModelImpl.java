/*
 * Keeps a collapsible tree in memory, holding each node both in a parent-child structure under a
 * hidden root and in a map by id. TreeBuilder adds nodes in display order through addChild and
 * addAtLevel, and lastAdded carries the position between these calls. The adapter then reads node
 * info, toggles expansion and asks for the shown ids, which are rebuilt by walking the tree on
 * each request. Each public method is synchronized on the model.
 */
package com.galridex.reader.customviews.treeviews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree model kept in memory. A node starts expanded, so a freshly built tree shows every node
 * until collapseChildren is called.
 */
public class TreeModelImpl<T> implements TreeModel<T> {

    private static class Node<T> {
        final T id;
        final Node<T> parent;
        final int level;
        final List<Node<T>> children = new ArrayList<>();
        boolean expanded = true;

        Node(T id, Node<T> parent, int level) {
            this.id = id;
            this.parent = parent;
            this.level = level;
        }
    }

    /**
     * Level -1 makes top nodes level 0. The root is never put in the map, and getVisibleList never
     * lists it.
     */
    private final Node<T> root = new Node<>(null, null, -1);
    private final Map<T, Node<T>> nodes = new HashMap<>();
    /**
     * Set by every add and read by addAtLevel to find the parent of the next node.
     */
    private Node<T> lastAdded;

    private Node<T> getNodeOrThrow(T id) {
        Node<T> node = nodes.get(id);
        if (node == null) {
            throw new IllegalArgumentException("No tree node with id " + id);
        }
        return node;
    }

    /** Adds the node as the last child of parent (a top node when parent is null). */
    synchronized void addChild(T parent, T child) {
        // Ids must be unique, because the map can hold only one node per id.
        if (nodes.containsKey(child)) {
            throw new IllegalArgumentException("The tree already holds a node with id " + child);
        }
        Node<T> parentNode = parent == null ? root : getNodeOrThrow(parent);
        Node<T> node = new Node<>(child, parentNode, parentNode.level + 1);
        parentNode.children.add(node);
        nodes.put(child, node);
        lastAdded = node;
    }

    /** Adds the node at the level, under the last added node of the level above. */
    synchronized void addAtLevel(T id, int level) {
        // Walks up from the last added node to the nearest node one level above. For example,
        // after A(0), B(1) and C(2), adding D at level 1 walks from C to B and then to A, so A
        // becomes D's parent. Adding a level-2 node right after A alone finds A at level 0, which
        // is not 1, so it throws.
        Node<T> parent = lastAdded;
        while (parent != null && parent.level >= level) {
            parent = parent.parent;
        }
        if (parent == null || parent.level != level - 1) {
            if (level != 0) {
                throw new IllegalArgumentException("No parent node for level " + level);
            }
            parent = root;
        }
        addChild(parent == root ? null : parent.id, id);
    }

    @Override
    public synchronized TreeNode<T> getNodeInfo(T id) {
        Node<T> node = getNodeOrThrow(id);
        return new TreeNode<>(node.id, node.level, !node.children.isEmpty(), node.expanded);
    }

    @Override
    public synchronized void collapseChildren(T id) {
        collapse(getNodeOrThrow(id));
    }

    /**
     * Collapses the whole subtree, so a later expandDirectChildren shows only the direct children,
     * each of them still collapsed.
     */
    private void collapse(Node<T> node) {
        node.expanded = false;
        for (Node<T> child : node.children) {
            collapse(child);
        }
    }

    @Override
    public synchronized void expandDirectChildren(T id) {
        getNodeOrThrow(id).expanded = true;
    }

    @Override
    public synchronized List<T> getVisibleList() {
        List<T> visible = new ArrayList<>();
        addVisible(root, visible);
        return visible;
    }

    /**
     * Pre-order: each child comes right before its own shown descendants, and the children of a
     * collapsed node are skipped.
     */
    private void addVisible(Node<T> node, List<T> visible) {
        for (Node<T> child : node.children) {
            visible.add(child.id);
            if (child.expanded) {
                addVisible(child, visible);
            }
        }
    }
}
