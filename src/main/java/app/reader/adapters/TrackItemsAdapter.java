/*
 * Lists ordered items with a tracking action. Position 0 is drawn as a column header row, and each
 * later position is drawn from the item list shifted back by one. Tapping an item's status text
 * opens that item's tracking page in a Custom Tab when AppUtils can build one, and otherwise in
 * the app's WebviewActivity. Header and item rows use the same layout and view holder, so bind
 * resets the text, color and click listener for both kinds of row.
 */
package app.reader.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.entities.TrackItem;
import com.galridex.reader.utility.AppUtils;

import java.util.ArrayList;

public class TrackItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<TrackItem> items;
    Activity activity;
    ApplicationLevel appLevel;

    public  TrackItemsAdapter(Activity activity, ArrayList<TrackItem> items) {
        this.items = items;
        this.activity = activity;
        appLevel = ApplicationLevel.getInstance();
    }

    // one extra row for the header
    @Override
    public int getItemCount() {
        // An empty list still gives a count of 1, so the header is always shown.
        return items.size() + 1;
    }

    @Override
    public long getItemId(int pos) {
        // Ids equal positions, with the header counted as position 0.
        return pos;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TrackItemViewHolder)holder).bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View vi = inflater.inflate(R.layout.item_track_items, parent, false);
        TrackItemViewHolder vh = new TrackItemViewHolder(vi);
        return vh;
    }

    public class TrackItemViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView trackView;

        TrackItemViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.txt_item_name);
            trackView = itemView.findViewById(R.id.txt_track);
        }

        /**
         * Both branches open the same address, built from the item's tracking id. The fallback
         * also passes an empty TITLE extra to WebviewActivity.
         */
        private void openTracking(TrackItem item, View view) {
            CustomTabsIntent intent = AppUtils.getCustomTabsIntent(activity);
            if(intent != null) {
                intent.launchUrl(activity, Uri.parse("https://www.pickrr.com/tracking/#/?tracking_id=" + item.getPickrrTrackingId()));
            } else {
                Intent webViewIntent = new Intent(activity, WebviewActivity.class);
                webViewIntent.putExtra("TITLE", "");
                webViewIntent.putExtra("URL", "https://www.pickrr.com/tracking/#/?tracking_id=" + item.getPickrrTrackingId());
                activity.startActivity(webViewIntent);
            }
        }


        public void bind(int position) {
            // The header row clears the click listener and restores black text, because its holder
            // may earlier have shown an item row.
            if(position == 0) {
                nameView.setText("Item Name");
                trackView.setText("Status");
                trackView.setTextColor(activity.getResources().getColor(R.color.black));
                trackView.setOnClickListener(null);
            } else {
                // Position 1 maps to items index 0, since position 0 is the header.
                TrackItem item = items.get(position - 1);
                trackView.setTextColor(activity.getResources().getColor(R.color.track_color));
                nameView.setText(item.getItemName());
                trackView.setText(appLevel.getLocalizedString(R.string.track, "track"));
                // The lambda captures this bind's item, so a recycled holder opens tracking for
                // the item it now shows.
                trackView.setOnClickListener(view -> openTracking(item, view));
            }
        }
    }
}
