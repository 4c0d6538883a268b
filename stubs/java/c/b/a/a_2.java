package c.b.a;

// Stand-in for the ChildViewHolder of bignerdranch's expandable-recycler-view (obfuscated name c.b.a.a_2; the
// library is served only for the old support RecyclerView), on androidx RecyclerView: the holder of a child row.

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class a_2 extends RecyclerView.ViewHolder {

    public a_2(View itemView) {
        super(itemView);
    }
}
