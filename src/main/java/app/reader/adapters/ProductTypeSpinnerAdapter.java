/*
 * Spinner adapter that shows each ProductVariant's product type in the android.R.id.text1 view of
 * the given layout, for both the closed spinner and its dropdown. The raw List is handed to
 * ArrayAdapter<String> but read back here as ProductVariant, so its elements must be
 * ProductVariant objects.
 */
package app.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galridex.reader.entities.ProductVariant;

import java.util.List;

public class ProductTypeSpinnerAdapter extends ArrayAdapter<String> {
    private final LayoutInflater inflater;
    private final int layoutResId;
    private final List<ProductVariant> productVariants;

    public ProductTypeSpinnerAdapter(Context context, int resource, List productVariants) {
        super(context, resource, 0, productVariants);
        inflater = LayoutInflater.from(context);
        layoutResId = resource;
        this.productVariants = productVariants;
    }

    private View buildItemView(int position, View view, ViewGroup parent) {
        // A new view is inflated on every call and the passed-in view is not reused. The layout
        // must contain android.R.id.text1, or setText throws.
        View spinnerItemView = inflater.inflate(layoutResId, parent, false);
        TextView productType = (TextView) spinnerItemView.findViewById(android.R.id.text1);
        productType.setText(productVariants.get(position).getProductType());
        return spinnerItemView;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        return buildItemView(position, view, parent);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return buildItemView(position, view, parent);
    }
}
