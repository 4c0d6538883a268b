/*
 * Shows a transaction list in a RecyclerView. Each row has the buyer's avatar, name and phone, the
 * ordered items, the order id with its channel, the date, the amount and one status label. The
 * three status strings are localized once in the constructor and reused for every bind. Binding
 * the last row may ask the TransactionLoadCallback for more data, guarded by a static
 * isLoadingMore flag. The caller's list is held by reference, and refresh redraws it after
 * changes.
 */
package app.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.TransactionEntity;

import java.util.ArrayList;

public class TransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static and public, so one flag covers all instances and any class may set it. This adapter
     * only sets it to true, in checkLoadMore.
     */
    public static boolean isLoadingMore = false;

    private RequestManager requestManager;
    private LayoutInflater inflater;
    private ArrayList<TransactionEntity> transactions;
    private final TransactionLoadCallback callback;
    /**
     * These three labels are read once at construction, so later binds reuse the stored strings
     * rather than looking them up again.
     */
    private String successText;
    private String failedText;
    private String initiatedText;

    public TransactionAdapter(Context context, ArrayList<TransactionEntity> transactions, TransactionLoadCallback callback) {
        inflater = LayoutInflater.from(context);
        requestManager = Glide.with(context);
        ApplicationLevel level = ApplicationLevel.getInstance();
        successText = level.getLocalizedString(R.string.success, "success");
        failedText = level.getLocalizedString(R.string.failed, "failed");
        initiatedText = level.getLocalizedString(R.string.initiated, "initiated");
        this.transactions = transactions;
        this.callback = callback;
    }

    /**
     * Matches only the final index. An empty list gives -1, which no bound position equals.
     */
    private boolean isLastItem(int pos) {
        return transactions.size() - 1 == pos;
    }

    /**
     * A request is made only when the list size is at least getTotalCount() + 12; with a total of
     * 50, nothing happens below 62 entries. The flag is set before the callback runs, so later
     * binds of the last row don't repeat the request.
     */
    private void checkLoadMore() {
        if (transactions.size() < callback.getTotalCount() + 12) {
            return;
        }

        isLoadingMore = true;
        callback.onLoadMore(true);
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    /**
     * Redraws every row. Call it after changing the list passed to the constructor, which the
     * adapter shares rather than copies.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TransactionViewHolder)holder).bind(transactions.get(position), position, callback);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.transaction_list_item, parent, false);
        TransactionViewHolder vh = new TransactionViewHolder(view);
        return vh;
    }

    private class TransactionViewHolder extends RecyclerView.ViewHolder {

        private TextView transactionItems;
        private TextView orderIdView;
        private TextView successLabel;
        private TextView failedLabel;
        private TextView initiatedLabel;
        private TextView dateView;
        private TextView amountView;
        private TextView profileNameView;
        private ImageView profilePicView;

        private TransactionViewHolder(View itemView) {
            super(itemView);
            transactionItems = itemView.findViewById(R.id.transaction_items);
            orderIdView = itemView.findViewById(R.id.order_id_label);
            dateView = itemView.findViewById(R.id.date_view);
            amountView = itemView.findViewById(R.id.amount_view);
            profileNameView = (TextView) itemView.findViewById(R.id.profile_name);
            successLabel = itemView.findViewById(R.id.success_label);
            failedLabel = itemView.findViewById(R.id.failed_label);
            initiatedLabel = itemView.findViewById(R.id.initiated_label);
            profilePicView = itemView.findViewById(R.id.profile_pic);
        }

        public void bind(TransactionEntity transaction, int pos, TransactionLoadCallback callback) {
            if (isLastItem(pos) && !isLoadingMore) {
                checkLoadMore();
            }
            // Falls back to the avatar drawable when the picture fails to load. Targeting the
            // holder's own view lets Glide replace any request left over from a recycled row.
            if (requestManager != null) {
                requestManager.load(transaction.getProfilePicUrl())
                        .apply(RequestOptions.circleCropTransform())
                        .error(R.drawable.avatar)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(profilePicView);
            }

            // Name and phone are joined with " | ", so an empty phone still leaves the separator
            // in place.
            profileNameView.setText(transaction.getUserName() + " | " + transaction.getUserPhone());
            transactionItems.setText(transaction.getItems());
            // With order id 7 and channel web, the text reads "Order Id : 7(web)", with no space
            // before the parenthesis.
            orderIdView.setText("Order Id : " + transaction.getOrderId() + "("+transaction.getChannel()+")");
            dateView.setText(transaction.getDate());
            amountView.setText(transaction.getAmount());
            // All three labels are hidden first because the holder may be reused; the checks below
            // then make exactly one of them visible.
            successLabel.setVisibility(View.GONE);
            failedLabel.setVisibility(View.GONE);
            initiatedLabel.setVisibility(View.GONE);
            // Any status other than the two exact codes, including a differently cased one, shows
            // the initiated label. A null status throws here.
            if (transaction.getStatus().equals("TXN_SUCCESS")) {
                successLabel.setText(successText);
                successLabel.setVisibility(View.VISIBLE);
            } else if (transaction.getStatus().equals("TXN_FAILURE")) {
                failedLabel.setText(failedText);
                failedLabel.setVisibility(View.VISIBLE);
            } else {
                initiatedLabel.setText(initiatedText);
                initiatedLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * getTotalCount sets the load-more threshold, and onLoadMore receives true when more
     * transactions are wanted.
     */
    public interface TransactionLoadCallback {
        void onLoadMore(boolean loadMore);
        int getTotalCount();
    }
}
