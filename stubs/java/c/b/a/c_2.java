package c.b.a;

// Stand-in for the ParentViewHolder of bignerdranch's expandable-recycler-view (obfuscated name c.b.a.c_2; the
// library is served only for the old support RecyclerView), on androidx RecyclerView, under the short names
// the app calls: d() = isExpanded(), c() = expandView(), a() = collapseView(),
// i() = shouldItemViewClickToggleExpansion() (true: a click on the row toggles it).

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class c_2 extends RecyclerView.ViewHolder {

    b_2<?, ?, ?, ?> adapter;
    boolean expanded;

    public c_2(View itemView) {
        super(itemView);
    }

    public boolean d() {
        return expanded;
    }

    public void c() {
        if (!expanded && adapter != null) {
            adapter.expandFlat(getAdapterPosition());
        }
    }

    public void a() {
        if (expanded && adapter != null) {
            adapter.collapseFlat(getAdapterPosition());
        }
    }

    public boolean i() {
        return true;
    }
}
