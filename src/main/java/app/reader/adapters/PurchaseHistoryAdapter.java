/*
 * Lists past purchases as cards and asks the host for more rows when the end is reached. Each bind
 * shows one purchase, decides whether a track button is needed and wires the card to open
 * PurchaseTransactionActivity. Binding the last row while the static loadingMore flag is false
 * calls loadMoreIfNeeded, which, once the list is long enough, sets that flag and tells the
 * listener through setLoadingMore. Tracking goes through onTrackClicked, which either asks the
 * listener to open one tracking id or shows a dialog listing several items.
 */
package app.reader.adapters;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.PurchaseTransactionActivity;
import com.galridex.reader.entities.PurchaseHistoryEntity;
import com.galridex.reader.fragments.TrackItemsDialogFragment;

import java.util.ArrayList;

public class PurchaseHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final PurchaseHistoryListener listener;
    /**
     * Static, so every instance of this adapter shares it; this class only ever sets it to true,
     * so further requests stay blocked until something else clears it.
     */
    public static boolean loadingMore = false;
    ArrayList<PurchaseHistoryEntity> purchases;

    private final ApplicationLevel application;
    private final AppCompatActivity activity;

    /**
     * Implemented by the host: it supplies the page size, opens a tracking id and is told when a
     * further page is wanted.
     */
    public interface PurchaseHistoryListener {
        int getPageSize();

        void openTracking(String trackingID);

        void setLoadingMore(boolean loadingMore);
    }

    public PurchaseHistoryAdapter(AppCompatActivity activity, ArrayList<PurchaseHistoryEntity> purchases, PurchaseHistoryListener listener) {
        this.listener = listener;
        this.purchases = purchases;
        this.application = ApplicationLevel.getInstance();
        this.activity = activity;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View rootView = layoutInflater.inflate(R.layout.purchase_history_card, parent, false);
        RecyclerView.ViewHolder gridItemViewHolder = new PurchaseHistoryViewHolder(rootView);
        return gridItemViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PurchaseHistoryViewHolder assessmentglobalViewHolder = (PurchaseHistoryViewHolder) holder;
        assessmentglobalViewHolder.bind(purchases.get(position), position);
    }

    @Override
    public int getItemCount() {
        return purchases.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private boolean isLastItem(int pos) {
        return (purchases.size() - 1) == pos;
    }

    // Requests the next page only once the list holds at least a page size plus 12 items.
    private void loadMoreIfNeeded() {
        // With a page size of 20, a list of 31 rows returns here and one of 32 or more goes on to
        // request loading.
        if (purchases.size() < (listener.getPageSize() + 12))
            return;
        // Setting the flag stops later binds of the last row from calling the listener again while
        // it stays true.
        loadingMore = true;
        listener.setLoadingMore(true);
    }

    public class PurchaseHistoryViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView itemsView;
        TextView orderIdView;
        TextView transactionIdView;
        TextView dateView;
        TextView amountView;
        Button trackButton;


        PurchaseHistoryViewHolder(View rootView) {
            super(rootView);
            cardView = (CardView) rootView.findViewById(R.id.card_view);
            itemsView = (TextView) rootView.findViewById(R.id.items_view);
            orderIdView = (TextView) rootView.findViewById(R.id.order_id_view);
            transactionIdView = (TextView) rootView.findViewById(R.id.transaction_id_view);
            dateView = (TextView) rootView.findViewById(R.id.date_view);
            amountView = (TextView) rootView.findViewById(R.id.amount_view);
            trackButton = (Button) rootView.findViewById(R.id.track_button);
        }

        private void onTrackClicked(PurchaseHistoryEntity entity, View view) {
            // Without a track item list the purchase's own tracking id is used; bind only shows
            // the button in that case if that id is non-empty.
            if (entity.getTrackItemList() == null || entity.getTrackItemList().isEmpty()) {
                listener.openTracking(entity.getPickrrTrackingId());
                return;
            }

            // Several tracked items open a dialog listing them, while exactly one opens that
            // item's tracking id directly.
            if (entity.getTrackItemList().size() != 1) {
                TrackItemsDialogFragment trackItemsDialogFragment = new TrackItemsDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("TRACK_ITEMS_LIST", entity.getTrackItemList());
                trackItemsDialogFragment.setArguments(bundle);
                trackItemsDialogFragment.show(activity.getSupportFragmentManager(), trackItemsDialogFragment.getTag());
            } else {
                listener.openTracking(entity.getTrackItemList().get(0).getPickrrTrackingId());
            }

        }

        public void bind(PurchaseHistoryEntity entity, int pos) {
            // Only binding the last row can trigger a load, and only while no load is marked in
            // progress.
            if (isLastItem(pos) && !loadingMore) {
                loadMoreIfNeeded();
            }
            itemsView.setText(entity.getItems());
            orderIdView.setText(application.getFormattedLocalizedString(R.string.order_id, "order_id", entity.getOrderId()));
            transactionIdView.setText(application.getFormattedLocalizedString(R.string.transaction_id, "transaction_id", entity.getTransactionId()));
            amountView.setText(entity.getAmount());
            dateView.setText(entity.getDate());
            // The button shows if either source of tracking exists, matching the two paths in
            // onTrackClicked.
            if ((entity.getPickrrTrackingId() != null && !entity.getPickrrTrackingId().isEmpty()) || (entity.getTrackItemList() != null && !entity.getTrackItemList().isEmpty())) {
                trackButton.setVisibility(View.VISIBLE);
            } else {
                trackButton.setVisibility(View.GONE);
            }
            // Listeners are set on every bind so a recycled card acts on the purchase it now
            // shows.
            trackButton.setOnClickListener(view -> onTrackClicked(entity, view));
            // The card opens the order's details.
            cardView.setOnClickListener(view -> activity.startActivity(new Intent(activity, PurchaseTransactionActivity.class).putExtra("Items", entity)));
        }
    }
}
