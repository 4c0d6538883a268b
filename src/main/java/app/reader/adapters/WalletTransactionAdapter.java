/*
 * Lists wallet transactions in one of two modes fixed at construction: a full history with closing
 * balance, date and credit or debit icon, or an expiring list showing only the amount and expiry
 * date. Paging is triggered from bind: when the last row is bound and no load is running, the
 * adapter may ask its LoadMoreListener to fetch more. The static isLoadingMore flag, shared by
 * every instance, blocks repeat requests; it is set here and is not cleared in this class, so the
 * owner must clear it once new data has arrived.
 */
package app.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.WalletTransactionEntity;

import java.util.ArrayList;

public class WalletTransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<WalletTransactionEntity> transactions = new ArrayList<>();
    private final LoadMoreListener loadMoreListener;
    /**
     * Static, so a load started from one list also blocks load-more in every other instance.
     */
    public static boolean isLoadingMore = false;
    private boolean isExpiringList;
    private ApplicationLevel applicationLevel;
    private String currencySymbol;

    public WalletTransactionAdapter(Context context,
                                    LoadMoreListener loadMoreListener,
                                    final ArrayList<WalletTransactionEntity> initialData,
                                    boolean isExpiringList,
                                    String currencySymbol) {
        super();
        this.context = context;
        this.transactions = new ArrayList<>();
        this.loadMoreListener = loadMoreListener;
        this.transactions = initialData;
        this.isExpiringList = isExpiringList;
        this.currencySymbol = currencySymbol;
        applicationLevel = ApplicationLevel.getInstance();
    }

    private boolean isLastItem(int position) {
        // An empty list gives -1, which no position matches.
        return transactions.size() - 1 == position;
    }

    private void loadMoreIfNeeded() {
        // More is requested only when the list holds at least the listener's loaded count plus 12.
        // With a loaded count of 24, a list of 36 triggers a load and a list of 30 does not.
        if (transactions.size() < loadMoreListener.getLoadedCount() + 12) return;
        // The static flag and the listener are both set, so further binds of the last row stop
        // calling this until the flag is cleared.
        isLoadingMore = true;
        loadMoreListener.setLoadingMore(true);
    }

    public interface LoadMoreListener {
        void setLoadingMore(boolean isLoadingMore);

        int getLoadedCount();
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        WalletTransactionAdapter.WalletViewHolder viewHolder = (WalletTransactionAdapter.WalletViewHolder) holder;
        viewHolder.bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The mode picks the row layout; bind then hides the views that mode does not use.
        if (isExpiringList) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expiring_wallet_transaction_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wallet_transaction_item, parent, false);
        }
        return new WalletViewHolder(view);
    }

    private class WalletViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView closingBalanceView;
        private TextView dateView;
        private TextView amountView;
        private TextView expiryView;
        private ImageView typeIconView;

        public WalletViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.transaction_title);
            dateView = itemView.findViewById(R.id.transaction_date);
            closingBalanceView = itemView.findViewById(R.id.closing_balance);
            amountView = itemView.findViewById(R.id.transaction_amount);
            expiryView = itemView.findViewById(R.id.expiry_date);
            typeIconView = itemView.findViewById(R.id.transaction_type_icon);
        }

        public void bind(int position) {
            // The load check runs before the row is filled, on every bind of the last position.
            if (isLastItem(position) && !isLoadingMore) {
                loadMoreIfNeeded();
            }

            WalletTransactionEntity txn = transactions.get(position);
            titleView.setText(txn.getTitle());
            dateView.setText(txn.getDate());
            // An empty expiry hides the label; a null expiry throws.
            if (txn.getExpiryDate().isEmpty()) {
                expiryView.setVisibility(View.GONE);
            } else {
                expiryView.setText(applicationLevel.getFormattedLocalizedString(R.string.expires_on, "expires_on", txn.getExpiryDate()));
                expiryView.setVisibility(View.VISIBLE);
            }

            // Views hidden in expiring mode are never made visible again, which works because a
            // single adapter never switches mode.
            if (isExpiringList) {
                closingBalanceView.setVisibility(View.GONE);
                dateView.setVisibility(View.GONE);
                typeIconView.setVisibility(View.GONE);
                // In expiring mode the amount comes first, then a space and the currency symbol.
                amountView.setText(txn.getAmount() + " " + currencySymbol);
            } else {
                closingBalanceView.setText(applicationLevel.getFormattedLocalizedString(R.string.closing_balance, "closing_balance", txn.getClosingBalance()));
                // Positive amounts get a leading plus and the wallet icon. Zero and negative
                // amounts get the walletr icon and are printed by String.valueOf, which keeps the
                // minus sign.
                if (txn.getAmount() > 0) {
                    typeIconView.setImageDrawable(context.getResources().getDrawable(R.drawable.wallet));
                    amountView.setText("+" + txn.getAmount());
                } else {
                    typeIconView.setImageDrawable(context.getResources().getDrawable(R.drawable.walletr));
                    amountView.setText(String.valueOf(txn.getAmount()));
                }
            }
        }
    }
}
