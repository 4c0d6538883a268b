/*
 * Shows affiliate entries in a RecyclerView, each row with a title, link text, a Glide-loaded
 * thumbnail, and copy and share buttons that pass the link to an AffiliateCallback. The showLinks
 * flag is fixed at construction and picks one of two row layouts for every row. Binding the last
 * row may ask the callback for more entries, guarded by a static isLoadingMore flag. The adapter
 * holds the caller's list by reference, so a caller that changes the list should then call
 * refresh.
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
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.AffiliateLinksEntity;

import java.util.ArrayList;

public class AffiliateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private RequestManager requestManager;
    private LayoutInflater inflater;
    private ArrayList<AffiliateLinksEntity> affiliateLinks;
    private final AffiliateCallback callback;
    /**
     * Static and public, so one flag is shared by every AffiliateAdapter and any class may set it.
     * bind skips the load-more check while it is true, and this adapter only ever sets it to true.
     */
    public static boolean isLoadingMore = false;
    private boolean showLinks;

    public AffiliateAdapter(Context context, ArrayList<AffiliateLinksEntity> links, AffiliateCallback callback, boolean showLinks) {
        inflater = LayoutInflater.from(context);
        requestManager = Glide.with(context);
        affiliateLinks = links;
        this.callback = callback;
        this.showLinks = showLinks;
    }

    /**
     * True only for the final index. With an empty list size - 1 is -1, which no bound position
     * matches.
     */
    private boolean isLastItem(int pos) {
        return affiliateLinks.size() - 1 == pos;
    }

    /**
     * A load is requested only when the list already holds at least getTotalCount() + 12 entries;
     * with a total of 20 it returns early until 32 entries are present. The flag is raised before
     * the callback runs, so later binds of the last row don't repeat the request.
     */
    private void checkLoadMore() {
        if (affiliateLinks.size() < callback.getTotalCount() + 12) {
            return;
        }

        isLoadingMore = true;
        callback.onLoadMore(true);
    }

    @Override
    public int getItemCount() {
        return affiliateLinks.size();
    }

    /**
     * Rebinds every row after the caller has changed the list, since the adapter shares that list
     * and keeps no copy.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((AffiliateViewHolder)holder).bind(affiliateLinks.get(position), position, callback);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The same view holder binds either layout, so both layouts must contain every id the
        // holder looks up.
        View view =  showLinks ? inflater.inflate(R.layout.affiliate_links_item, parent, false) : inflater.inflate(R.layout.affiliate_codes_item, parent, false);
        AffiliateViewHolder vh = new AffiliateViewHolder(view);
        return vh;
    }

    private class AffiliateViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView linkView;
        private ImageView thumbnailView;
        private ImageView copyButton;
        private ImageView shareButton;

        public AffiliateViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.course_item_title);
            linkView = itemView.findViewById(R.id.course_item_link);
            thumbnailView = itemView.findViewById(R.id.course_item_thumnail);
            copyButton = itemView.findViewById(R.id.link_copy);
            shareButton = itemView.findViewById(R.id.link_share);
        }

        public void bind(final AffiliateLinksEntity affiliateLink, int pos, final AffiliateCallback callback) {
            // The check runs on every bind of the last position, including rebinds after scrolling
            // back, and it runs before the row's views are filled.
            if (isLastItem(pos) && !isLoadingMore) {
                checkLoadMore();
            }
            titleView.setText(affiliateLink.getTitle());
            linkView.setText(affiliateLink.getLink());
            // Falls back to the cover drawable when the thumbnail fails to load. Targeting the
            // holder's own ImageView lets Glide replace any request still running for a recycled
            // row.
            requestManager.load(affiliateLink.getThumbnailUrl())
                    .error(R.drawable.bg_course_cover)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(thumbnailView);

            // Listeners are set again on each bind, so a recycled row reports the link of the
            // entry it now shows rather than an earlier one.
            copyButton.setOnClickListener(view -> callback.onCopy(affiliateLink.getLink()));
            shareButton.setOnClickListener(view -> callback.onShare(affiliateLink.getLink()));
        }
    }

    /**
     * Implemented by the host. getTotalCount feeds the load-more threshold, onLoadMore receives
     * true when more entries are wanted, and onCopy and onShare receive the row's link text.
     */
    public interface AffiliateCallback {
        void onLoadMore(boolean loadMore);
        int getTotalCount();
        void onShare(String link);
        void onCopy(String link);
    }
}
