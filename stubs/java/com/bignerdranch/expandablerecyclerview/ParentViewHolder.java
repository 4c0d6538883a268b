package com.bignerdranch.expandablerecyclerview;

// Stand-in for the ParentViewHolder of bignerdranch's expandable-recycler-view (the library is served only for the
// old support RecyclerView), on androidx RecyclerView. shouldItemViewClickToggleExpansion() is true: a click on
// the row toggles it.

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ParentViewHolder extends RecyclerView.ViewHolder {

    ExpandableRecyclerAdapter<?, ?, ?, ?> adapter;
    boolean expanded;

    public ParentViewHolder(View itemView) {
        super(itemView);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expandView() {
        if (!expanded && adapter != null) {
            adapter.expandFlat(getAdapterPosition());
        }
    }

    public void collapseView() {
        if (expanded && adapter != null) {
            adapter.collapseFlat(getAdapterPosition());
        }
    }

    public boolean shouldItemViewClickToggleExpansion() {
        return true;
    }
}
