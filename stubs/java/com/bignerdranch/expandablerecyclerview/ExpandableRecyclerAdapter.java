package com.bignerdranch.expandablerecyclerview;

// Stand-in for the ExpandableRecyclerAdapter of bignerdranch's expandable-recycler-view (the library is served only
// for the old support RecyclerView, which androidx can't use), on androidx RecyclerView, with the members the app
// calls.
// The list shows each parent row followed, while it is expanded, by its child rows.

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public abstract class ExpandableRecyclerAdapter<P extends Parent<C>, C, PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_PARENT = 0;
    private static final int TYPE_CHILD = 1;
    private static final String EXPANDED_STATE = "ExpandableRecyclerAdapter.expanded";

    private final List<P> parentList;
    private final Set<P> expanded = Collections.newSetFromMap(new IdentityHashMap<P, Boolean>());
    // One entry per shown row: {parent index, child index or -1 for the parent row}.
    private final List<int[]> rows = new ArrayList<>();
    private final List<RecyclerView> attached = new ArrayList<>();

    public ExpandableRecyclerAdapter(List<P> parentList) {
        this.parentList = parentList;
        for (P parent : parentList) {
            if (parent.isInitiallyExpanded()) {
                expanded.add(parent);
            }
        }
        buildRows();
    }

    public abstract PVH onCreateParentViewHolder(ViewGroup parentViewGroup, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup childViewGroup, int viewType);

    public abstract void onBindParentViewHolder(PVH parentViewHolder, int parentPosition, P parent);

    public abstract void onBindChildViewHolder(CVH childViewHolder, int parentPosition, int childPosition, C child);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_PARENT) {
            PVH holder = onCreateParentViewHolder(viewGroup, viewType);
            holder.adapter = this;
            return holder;
        }
        return onCreateChildViewHolder(viewGroup, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int flatPosition) {
        int[] row = rows.get(flatPosition);
        P parent = parentList.get(row[0]);
        if (row[1] < 0) {
            final PVH parentHolder = (PVH) holder;
            parentHolder.expanded = expanded.contains(parent);
            if (parentHolder.shouldItemViewClickToggleExpansion()) {
                parentHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (parentHolder.isExpanded()) {
                            parentHolder.collapseView();
                        } else {
                            parentHolder.expandView();
                        }
                    }
                });
            }
            onBindParentViewHolder(parentHolder, row[0], parent);
        } else {
            onBindChildViewHolder((CVH) holder, row[0], row[1], parent.getChildList().get(row[1]));
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int flatPosition) {
        return rows.get(flatPosition)[1] < 0 ? TYPE_PARENT : TYPE_CHILD;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        attached.add(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        attached.remove(recyclerView);
    }

    public void expandParent(P parent) {
        int parentPosition = parentList.indexOf(parent);
        if (parentPosition >= 0) {
            expandParentAt(parentPosition);
        }
    }

    public void expandParentAt(int parentPosition) {
        expandFlat(flatPositionOf(parentPosition));
    }

    /** Redraws one child row, if its parent is expanded. */
    public void notifyChildChanged(int parentPosition, int childPosition) {
        if (expanded.contains(parentList.get(parentPosition))) {
            notifyItemChanged(flatPositionOf(parentPosition) + 1 + childPosition);
        }
    }

    /** Rebuilds the rows from the parent list and redraws them all. */
    public void notifyParentDataSetChanged(boolean preserveExpansionState) {
        Set<P> keep = Collections.newSetFromMap(new IdentityHashMap<P, Boolean>());
        for (P parent : parentList) {
            if (preserveExpansionState ? expanded.contains(parent) : parent.isInitiallyExpanded()) {
                keep.add(parent);
            }
        }
        expanded.clear();
        expanded.addAll(keep);
        buildRows();
        notifyDataSetChanged();
    }

    /** Saves which parents are expanded, by position, for restoreState. */
    public void saveState(Bundle outState) {
        boolean[] state = new boolean[parentList.size()];
        for (int i = 0; i < state.length; i++) {
            state[i] = expanded.contains(parentList.get(i));
        }
        outState.putBooleanArray(EXPANDED_STATE, state);
    }

    public void restoreState(Bundle savedInstanceState) {
        boolean[] state = savedInstanceState == null ? null : savedInstanceState.getBooleanArray(EXPANDED_STATE);
        if (state == null || state.length != parentList.size()) {
            return;
        }
        expanded.clear();
        for (int i = 0; i < state.length; i++) {
            if (state[i]) {
                expanded.add(parentList.get(i));
            }
        }
        buildRows();
        notifyDataSetChanged();
    }

    void expandFlat(int flatPosition) {
        if (flatPosition < 0 || flatPosition >= rows.size() || rows.get(flatPosition)[1] >= 0) {
            return;
        }
        P parent = parentList.get(rows.get(flatPosition)[0]);
        if (expanded.add(parent)) {
            buildRows();
            setHolderExpanded(flatPosition, true);
            notifyItemRangeInserted(flatPosition + 1, parent.getChildList().size());
        }
    }

    void collapseFlat(int flatPosition) {
        if (flatPosition < 0 || flatPosition >= rows.size() || rows.get(flatPosition)[1] >= 0) {
            return;
        }
        P parent = parentList.get(rows.get(flatPosition)[0]);
        if (expanded.remove(parent)) {
            buildRows();
            setHolderExpanded(flatPosition, false);
            notifyItemRangeRemoved(flatPosition + 1, parent.getChildList().size());
        }
    }

    private void setHolderExpanded(int flatPosition, boolean isExpanded) {
        for (RecyclerView recyclerView : attached) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(flatPosition);
            if (holder instanceof ParentViewHolder) {
                ((ParentViewHolder) holder).expanded = isExpanded;
            }
        }
    }

    private int flatPositionOf(int parentPosition) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i)[0] == parentPosition && rows.get(i)[1] < 0) {
                return i;
            }
        }
        return -1;
    }

    private void buildRows() {
        rows.clear();
        for (int p = 0; p < parentList.size(); p++) {
            rows.add(new int[]{p, -1});
            P parent = parentList.get(p);
            if (expanded.contains(parent)) {
                for (int c = 0; c < parent.getChildList().size(); c++) {
                    rows.add(new int[]{p, c});
                }
            }
        }
    }
}
