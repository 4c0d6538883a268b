/*
 * Shows a list of filter options, each a label with a count beside a checkbox, and reports every
 * selection change to the hosting StoreFiltersActivity through updateFilter. The checked state
 * lives on the FiltersEntity objects themselves, so binding reads isChecked and the click handlers
 * write it before notifying the activity. For the "price" type the handlers clear every entry
 * before setting one, which makes the choice exclusive and needs a full rebind. Other types toggle
 * one entry and update only the clicked row's checkbox, and setFilters swaps the list and the type
 * together.
 */
package app.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.StoreFiltersActivity;
import com.galridex.reader.entities.FiltersEntity;

import java.util.ArrayList;

public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Chooses the selection mode: "price" gives single selection, and any other value lets entries
     * toggle independently. It is also the first argument passed to updateFilter.
     */
    private String filterType;
    private StoreFiltersActivity activity;
    private ApplicationLevel app;
    /**
     * The caller's list itself, not a copy, so the checked flags written here are read back from
     * these same entities on each bind.
     */
    private ArrayList<FiltersEntity> filters;

    public FilterAdapter(StoreFiltersActivity activity, ArrayList<FiltersEntity> filters, String filterType) {
        this.filters = filters;
        this.filterType = filterType;
        this.activity = activity;
        app = ApplicationLevel.getInstance();
    }
    private class FilterViewHolder extends RecyclerView.ViewHolder {
       private TextView labelView;
       private CheckBox checkBox;

       public FilterViewHolder(View itemView) {
           super(itemView);
           labelView = (TextView) itemView.findViewById(R.id.filter_textview);
           checkBox = (CheckBox) itemView.findViewById(R.id.filter_checkbox);
       }
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of failing.
        if (filters != null) {
            return filters.size();
        }
        return 0;
    }

    /**
     * Resets every entry's flag without notifying the adapter, so callers must refresh afterwards
     * or other visible rows keep showing their old check marks.
     */
    private void clearChecked() {
        for (FiltersEntity filter : filters) {
            filter.setChecked(false);
        }
    }

    /**
     * List and type are replaced together because the type decides how clicks on the new entries
     * behave; the full refresh rebinds every row.
     */
    public void setFilters(ArrayList<FiltersEntity> f, String type) {
        filters = f;
        filterType = type;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FilterViewHolder mHolder = (FilterViewHolder) holder;
        // The row text comes from a localized format string filled with the entry's label and its
        // count.
        mHolder.labelView.setText(app.getFormattedLocalizedString(R.string.title_with_count2, "title_with_count2", filters.get(position).getLabel(), filters.get(position).getCount()));
        mHolder.checkBox.setChecked(filters.get(position).isChecked());

        // Listeners are set again on every bind because a recycled holder still carries the
        // previous row's listeners; each lambda captures the position of this bind.
        mHolder.checkBox.setOnClickListener(v -> onCheckboxClick(position, mHolder, v));
        mHolder.labelView.setOnClickListener(v -> onLabelClick(position, mHolder, v));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_filter_list_adapter, parent, false);
        RecyclerView.ViewHolder holder = new FilterViewHolder(view);
        return holder;
    }

    // The price filter allows only a single selection
    private void onCheckboxClick(int position, FilterViewHolder holder, View v) {
        if (filterType.equals("price")) {
            // The old state is read before clearChecked wipes it: clicking the checked price entry
            // leaves none selected, while clicking another entry makes it the only one checked.
            boolean isChecked = filters.get(position).isChecked();
            clearChecked();
            filters.get(position).setChecked(!isChecked);
            activity.updateFilter("price", filters.get(position).getLabel(), !isChecked, position);
            // A full refresh is needed because clearChecked may have unchecked a row other than
            // the one clicked.
            notifyDataSetChanged();
        } else {
            // Only the clicked entry changes, so setting this holder's checkbox directly avoids
            // rebinding the whole list.
            filters.get(position).toggleChecked();
            holder.checkBox.setChecked(filters.get(position).isChecked());
            activity.updateFilter(filterType, filters.get(position).getLabel(), filters.get(position).isChecked(), position);
        }
    }

    /**
     * A tap on the label does exactly what a tap on the checkbox does, so the whole row text works
     * as part of the checkbox.
     */
    private void onLabelClick(int position, FilterViewHolder holder, View v) {
        if (filterType.equals("price")) {
            boolean isChecked = filters.get(position).isChecked();
            clearChecked();
            filters.get(position).setChecked(!isChecked);
            activity.updateFilter("price", filters.get(position).getLabel(), !isChecked, position);
            notifyDataSetChanged();
        } else {
            filters.get(position).toggleChecked();
            holder.checkBox.setChecked(filters.get(position).isChecked());
            activity.updateFilter(filterType, filters.get(position).getLabel(), filters.get(position).isChecked(), position);
        }
    }
}
