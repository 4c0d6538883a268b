/*
 * Turns a TreeModel into ListView rows. Each getView call takes the id at the position from the
 * model's visible list, asks for that node's info, and builds or reuses a row made of an indicator
 * ImageView and a FrameLayout. The row holds the view the subclass makes or rebinds. A click
 * reaches handleItemClick, which toggles the node in the model and calls notifyDataSetChanged, so
 * the list asks getCount and getView again over the new visible list. The row's tag holds the node
 * id, and TreeViewList reads it when a row is clicked.
 */
package com.galridex.reader.customviews.treeviews;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A list adapter over the shown nodes of a tree model. Each row is the subclass's view for the
 * node, indented by the node's level, after an expand/collapse indicator for a node with children.
 * A click on the indicator (or on the row, when the row does not take it) goes to handleItemClick.
 */
public abstract class TreeViewAdapter<T> extends BaseAdapter {

    /**
     * Indentation per level in dp, converted to pixels by dp().
     */
    private static final int INDENT_DP = 16;
    private static final int INDICATOR_DP = 32;

    private final Activity activity;
    private final TreeModel<T> treeModel;
    /**
     * Caps the indentation: levels deeper than this, or than 1 when this is below 1, are indented
     * no further.
     */
    private final int numberOfLevels;
    /**
     * When false, nodes cannot be toggled and no indicator space is kept; TreeViewList sets this
     * value.
     */
    private boolean collapsible = true;

    public TreeViewAdapter(Activity activity, TreeModel<T> treeModel, int numberOfLevels) {
        this.activity = activity;
        this.treeModel = treeModel;
        this.numberOfLevels = numberOfLevels;
    }

    /** The view of a row for the node, made new. */
    public abstract View getNewChildView(TreeNode<T> treeNode);

    /** Binds an earlier made row view to the node and returns the view to show. */
    public abstract View updateView(View view, TreeNode<T> treeNode);

    public Activity getActivity() {
        return activity;
    }

    public TreeModel<T> getTreeModel() {
        return treeModel;
    }

    /**
     * Refreshes the rows so that the indicators appear or disappear at once.
     */
    void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        notifyDataSetChanged();
    }

    /** Expands or collapses the node with this id, when it has children. */
    @SuppressWarnings("unchecked")
    public void handleItemClick(View view, Object id) {
        // The id comes from a row tag or a captured id, and is assumed to be of the model's id
        // type.
        T treeId = (T) id;
        TreeNode<T> node = treeModel.getNodeInfo(treeId);
        if (collapsible && node.hasChildren()) {
            if (node.isExpanded()) {
                // Collapsing hides the whole subtree, while expanding reopens only one level.
                treeModel.collapseChildren(treeId);
            } else {
                treeModel.expandDirectChildren(treeId);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Each call rebuilds the model's whole visible list, as getCount does, so positions always
     * match the current expansion state.
     */
    public T getTreeId(int position) {
        return treeModel.getVisibleList().get(position);
    }

    @Override
    public int getCount() {
        return treeModel.getVisibleList().size();
    }

    @Override
    public Object getItem(int position) {
        return getTreeId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final T id = getTreeId(position);
        TreeNode<T> node = treeModel.getNodeInfo(id);
        LinearLayout row;
        ImageView indicator;
        FrameLayout frame;
        View childView;
        // Only a row this adapter built has exactly two children, the indicator and the frame, so
        // any other recycled view is ignored and a new row is built.
        if (convertView instanceof LinearLayout && ((LinearLayout) convertView).getChildCount() == 2) {
            row = (LinearLayout) convertView;
            indicator = (ImageView) row.getChildAt(0);
            frame = (FrameLayout) row.getChildAt(1);
            View oldChild = frame.getChildAt(0);
            // The subclass may return a different view than the one it was given; in that case the
            // frame's content is swapped for the new view.
            childView = updateView(oldChild, node);
            if (childView != oldChild) {
                frame.removeAllViews();
                frame.addView(childView);
            }
        } else {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            indicator = new ImageView(activity);
            indicator.setScaleType(ImageView.ScaleType.CENTER);
            row.addView(indicator, new LinearLayout.LayoutParams(dp(INDICATOR_DP), dp(INDICATOR_DP)));
            frame = new FrameLayout(activity);
            row.addView(frame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            childView = getNewChildView(node);
            frame.addView(childView);
        }
        // TreeViewList reads this tag to learn which node a clicked row stands for.
        row.setTag(id);
        // For example, level 3 with numberOfLevels 2 is indented min(3, 2) = 2 steps of 16 dp,
        // which is 64 px at density 2. Level 0 gets no padding.
        row.setPadding(dp(INDENT_DP) * Math.min(node.getLevel(), Math.max(numberOfLevels, 1)), 0, 0, 0);
        if (collapsible && node.hasChildren()) {
            indicator.setVisibility(View.VISIBLE);
            indicator.setImageResource(node.isExpanded() ? android.R.drawable.arrow_up_float
                    : android.R.drawable.arrow_down_float);
            // The listener is set again on every bind, so a recycled row always toggles the node
            // it now shows and not an earlier one.
            final LinearLayout clickedRow = row;
            indicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleItemClick(clickedRow, id);
                }
            });
        } else {
            // Clears any listener left from an earlier bind of this recycled row.
            indicator.setOnClickListener(null);
            indicator.setClickable(false);
            indicator.setImageDrawable(null);
            // INVISIBLE keeps the indicator's width, so leaf rows line up with sibling rows that
            // have an arrow. When nothing is collapsible the indicator takes no room at all.
            indicator.setVisibility(collapsible ? View.INVISIBLE : View.GONE);
        }
        return row;
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
