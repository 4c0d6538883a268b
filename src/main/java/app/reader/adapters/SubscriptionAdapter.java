/*
 * Shows a user's subscriptions in a RecyclerView and asks a PaginationListener for more when the
 * last row is bound. Each row shows title, start date, plan and next billing date, plus a status
 * label styled by whether the subscription is running. The static loadingMore flag is shared by
 * every instance. It stops repeated page requests while one is in progress.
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
import com.galridex.reader.entities.SubscriptionEntity;

import java.util.ArrayList;

public class SubscriptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The empty list is replaced by the constructor argument, so the list the caller passes in is
     * the one shown.
     */
    private ArrayList<SubscriptionEntity> subscriptions = new ArrayList<>();
    private final PaginationListener listener;
    private ApplicationLevel appLevel;

    public SubscriptionAdapter(Context context, PaginationListener listener, ArrayList<SubscriptionEntity> subs) {
        this.listener = listener;
        this.subscriptions = subs;
        appLevel = ApplicationLevel.getInstance();
    }

    /**
     * True only for the final index; an empty list gives -1, which no bound position matches.
     */
    private boolean isLastPosition(int pos) {
        return (subscriptions.size() - 1 == pos);
    }

    /**
     * This class only ever sets the flag to true; it is public so the code that receives the next
     * page can reset it, and until then no further request is made.
     */
    public static boolean loadingMore = false;
    private void requestMoreSubscriptions() {
        // Skips the request when the list is too short; for example, if getPageSize returns 12,
        // any list under 24 items returns here without loading.
        if (subscriptions.size() < (listener.getPageSize() + 12))
            return;
        loadingMore = true;
        listener.loadMore(true);
    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        final SubscriptionViewHolder holder = (SubscriptionViewHolder) viewHolder;
        holder.bind(i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.subscription_item, viewGroup, false);
        return new SubscriptionViewHolder(view);
    }

    private class SubscriptionViewHolder extends RecyclerView.ViewHolder {

        private TextView titleText;
        private TextView startDateText;
        private TextView statusText;
        private TextView planText;
        private TextView nextBillingText;
        private ImageView stopIcon;

        public SubscriptionViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.course_title);
            startDateText = itemView.findViewById(R.id.subscription_start_date);
            nextBillingText = itemView.findViewById(R.id.next_billing_date);
            planText = itemView.findViewById(R.id.subscription_plan);
            statusText = itemView.findViewById(R.id.status);
            stopIcon = itemView.findViewById(R.id.stop_subscription_icon);
        }

        public void bind(final int position) {

            // Binding the last row is the pagination trigger, so scrolling to the end asks for the
            // next page before this row is filled.
            if (isLastPosition(position) && !loadingMore) {
                requestMoreSubscriptions();
            }

            final SubscriptionEntity subscriptionEntity = subscriptions.get(position);

            titleText.setText(subscriptionEntity.getTitle());
            startDateText.setText(subscriptionEntity.getDate());
            planText.setText(appLevel.getFormattedLocalizedString(R.string.plan, "plan", subscriptionEntity.getPlan()));
            nextBillingText.setText(appLevel.getFormattedLocalizedString(R.string.next_billin_date, "next_billin_date", subscriptionEntity.getNextBillingDate()));

            // The match ignores case, so "running" and "RUNNING" both count as active; any other
            // status shows as inactive, and a null status would throw.
            if (subscriptionEntity.getStatus().equalsIgnoreCase("Running")) {
                statusText.setText(appLevel.getLocalizedString(R.string.active, "active"));
                statusText.setBackgroundResource(R.drawable.bg_rounded_end_light_green);
                stopIcon.setVisibility(View.VISIBLE);
            } else {
                statusText.setText(appLevel.getLocalizedString(R.string.inactive, "inactive"));
                statusText.setBackgroundResource(R.drawable.bg_expired);
                stopIcon.setVisibility(View.GONE);
            }

            stopIcon.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Implemented by the screen that owns the list: getPageSize feeds the threshold check above
     * and loadMore is always called with true from this adapter.
     */
    public interface PaginationListener {
        void loadMore(boolean isFromSubscriptions);
        int getPageSize();
    }
}
