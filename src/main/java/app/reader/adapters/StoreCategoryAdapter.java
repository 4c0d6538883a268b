/*
 * Shows store categories as single-line platform list rows, each reading its title with an item
 * count through a localized format, and reports taps to the OnCategoryClickListener given at
 * construction. onBindViewHolder delegates to the holder's bind, which sets both the text and a
 * click handler for the category currently at that row.
 */
package app.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

//This class is used to represent list of store categories with their item counts
public class StoreCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{


    /**
     * Must be non-null; getItemCount reads its size directly.
     */
    private ArrayList<StoreCategoryEntity> items;
    private ApplicationLevel app;
    /**
     * Final and required; every row's click is forwarded to it.
     */
    private final OnCategoryClickListener listener;

    public interface OnCategoryClickListener {
        void onCategoryClicked(StoreCategoryEntity category);
    }

    public StoreCategoryAdapter(ArrayList<StoreCategoryEntity> list, OnCategoryClickListener listener) {
        this.items = list;
        this.listener = listener;
        app = ApplicationLevel.getInstance();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they follow the row slot rather than the category shown there.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
        categoryViewHolder.bind(items.get(position), listener);

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new CategoryViewHolder(itemView);
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        public CategoryViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(android.R.id.text1);
        }

        public void bind(StoreCategoryEntity item, OnCategoryClickListener listener) {
            // Title and count are passed to title_with_count as format arguments.
            String title = app.getFormattedLocalizedString(R.string.title_with_count, "title_with_count", item.getTitle(), item.getCount());
            textView.setText(title);
            // Reattached on every bind so a reused row reports its current category rather than
            // the one it first held.
            itemView.setOnClickListener(v -> listener.onCategoryClicked(item));
        }
    }
}
