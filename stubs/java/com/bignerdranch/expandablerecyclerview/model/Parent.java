package com.bignerdranch.expandablerecyclerview.model;

// Stand-in for the Parent model of bignerdranch's expandable-recycler-view (the library is served only for the old
// support RecyclerView): a row that holds child rows.

import java.util.List;

public interface Parent<C> {

    List<C> getChildList();

    boolean isInitiallyExpanded();
}
