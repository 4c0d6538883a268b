package com.bignerdranch.expandablerecyclerview;

// Stand-in for the ChildViewHolder of bignerdranch's expandable-recycler-view (the library is served only for the
// old support RecyclerView), on androidx RecyclerView: the holder of a child row.

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ChildViewHolder extends RecyclerView.ViewHolder {

    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
