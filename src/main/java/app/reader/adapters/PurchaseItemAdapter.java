/*
 * Shows the items of one purchase as cards with a cover image, type label, optional MRP and
 * discount, and price. The constructor fixes the currency symbol and a Glide request manager once,
 * and each bind reuses them. Cover images come from a server path chosen by item type, with book
 * covers keyed by the item's eid and assessment and package covers by its id.
 */
package app.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.PurchaseItemEntity;
import com.galridex.reader.utility.AppSettingsStore;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PurchaseItemAdapter extends RecyclerView.Adapter {

    private ArrayList<PurchaseItemEntity> items;
    /**
     * The optional integer part means 5 becomes "5.00" but 0.5 becomes ".50", with no leading
     * zero.
     */
    private DecimalFormat priceFormat = new DecimalFormat("#.00");
    private String currencySymbol;
    private RequestManager imageLoader;

    public PurchaseItemAdapter(Context context, ArrayList<PurchaseItemEntity> items) {
        this.items = items;
        String currency = AppSettingsStore.getInstance(context).getOrganisationCurrencyCode();
        // An empty organisation currency code falls back to the app's currency_symbol string
        // resource.
        if (currency.isEmpty()){
            currency = context.getResources().getString(R.string.currency_symbol);
        }
        currencySymbol = currency;
        // One Glide request manager is created here and reused for every cover load.
        imageLoader = Glide.with(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View rootView = layoutInflater.inflate(R.layout.purchase_item_card, parent, false);
        RecyclerView.ViewHolder gridItemViewHolder = new PurchaseItemAdapter.PurchaseItemViewHolder(rootView);
        return gridItemViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds since onCreateViewHolder only creates PurchaseItemViewHolder; the adapter
        // is declared with the raw RecyclerView.Adapter type, so the compiler does not check it.
        PurchaseItemViewHolder purchaseItemViewHolder = (PurchaseItemViewHolder) holder;
        purchaseItemViewHolder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class PurchaseItemViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView typeView;
        TextView mrpView;
        TextView discountView;
        TextView priceView;
        ImageView imageView;
        TextView thumbnailTitleView;


        PurchaseItemViewHolder(View rootView) {
            super(rootView);
            CardView cardView = (CardView) rootView.findViewById(R.id.card_view);
            titleView = (TextView) rootView.findViewById(R.id.title_view);
            typeView = (TextView) rootView.findViewById(R.id.type_view);
            mrpView = (TextView) rootView.findViewById(R.id.mrp_view);
            discountView = (TextView) rootView.findViewById(R.id.discount_view);
            priceView = (TextView) rootView.findViewById(R.id.price_view);
            imageView = (ImageView) rootView.findViewById(R.id.item_image);
            thumbnailTitleView = (TextView) rootView.findViewById(R.id.thumbnail_title);
        }

        public void bind(PurchaseItemEntity entity) {

            thumbnailTitleView.setText(entity.getTitle());

            String url = "";
            // Types are compared ignoring case; any other type leaves the url empty.
            if (entity.getType().equalsIgnoreCase("book")) {
                url = "https://content-server.example/readerapi/books/" + entity.getEid()+"/cover";
            }else if (entity.getType().equalsIgnoreCase("assessment")) {
                url = "https://content-server.example/readerapi/assessments/" + entity.getId()+"/cover";
            } else if (entity.getType().equalsIgnoreCase("package")) {
                url = "https://content-server.example/readerapi/packages/" + entity.getId()+"/cover";
            }

            // Glide cancels the earlier request for this ImageView when a new one targets it, so a
            // recycled card drops the previous item's load; the new image cross-fades in.
            imageLoader.load(url).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);

            titleView.setText(entity.getTitle());
            if (entity.getType().equalsIgnoreCase("book")){
                // Books are labelled with an E prefix, so "book" shows as "Ebook" and "Book" as
                // "EBook".
                typeView.setText("E"+entity.getType());
            }else{
                typeView.setText(entity.getType());
            }

            // MRP and discount appear only for a non-null, non-zero discount; otherwise both are
            // blanked so a recycled card shows nothing left from the previous item. For example, a
            // discount of 50 shows as "Discount : 50.00".
            if (entity.getDiscount() != null && entity.getDiscount() != 0) {
                mrpView.setText("MRP : " + entity.getMrp());
                discountView.setText("Discount : " + priceFormat.format(entity.getDiscount()));
            } else {
                mrpView.setText("");
                discountView.setText("");
            }
            // The price is shown unformatted, after the currency symbol and a space.
            priceView.setText(currencySymbol + " " + entity.getPrice());
        }
    }
}
