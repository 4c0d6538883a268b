package c.b.a.d;

// Stand-in for the Parent model of bignerdranch's expandable-recycler-view (obfuscated name c.b.a.d.b_2; the
// library is served only for the old support RecyclerView): a row that holds child rows.

import java.util.List;

public interface b_2<C> {

    List<C> getChildList();

    boolean isInitiallyExpanded();
}
