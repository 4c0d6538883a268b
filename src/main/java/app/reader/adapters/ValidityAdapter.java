/*
 * Feeds a spinner-style list from ValidityVariant objects, showing each one's label in the text1
 * view of the given row layout. The adapter keeps its own copy of the variants, and getCount,
 * getView and getDropDownView read only that copy.
 */
package app.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galridex.reader.entities.ValidityVariant;

import java.util.ArrayList;
import java.util.List;

public class ValidityAdapter extends ArrayAdapter<String> {
    private List<ValidityVariant> items = new ArrayList<>();
    private final LayoutInflater inflater;
    private final int resourceId;

    public void setItems(List<ValidityVariant> items) {
        // Clears before copying, so the given list replaces the current entries rather than
        // extending them.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }


    public ValidityAdapter(Context context, int resource, List list) {
        // The raw list goes to the base class and is also copied into items; later setItems calls
        // change only the copy.
        super(context, resource, 0, list);
        inflater = LayoutInflater.from(context);
        resourceId = resource;
        this.items.addAll(list);
    }

    private View getViewForItem(int position, View convertView, ViewGroup parentView) {
        // A new row is inflated on every call and convertView is not reused, so the layout must
        // contain a TextView with id text1.
        View cell = inflater.inflate(resourceId, parentView, false);

        TextView textView = (TextView) cell.findViewById(android.R.id.text1);
        textView.setText(items.get(position).getLabel());

        return cell;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        return getViewForItem(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewForItem(position, convertView, parent);
    }
}
