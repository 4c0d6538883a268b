/*
 * Shows blog posts in a RecyclerView and reports taps to the caller's OnBlogClickListener. For
 * posts flagged as having a cover, each row resizes its thumbnail to the image's width:height
 * ratio through a shared ConstraintSet. It then loads the cover from a URL built from the
 * organisation domain and the post id. setPosts swaps the whole list and redraws every row.
 */
package app.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.RSSItem;

import java.util.ArrayList;
import java.util.Locale;

public class BlogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<RSSItem> posts;
    private final RequestManager imageLoader;
    private final OnBlogClickListener blogClickListener;
    /**
     * A single set is shared by all rows; each bind clones the row's current constraints into it
     * before editing, so leftovers from another row don't carry over.
     */
    private final ConstraintSet constraints = new ConstraintSet();
    private final String host;

    public BlogAdapter(Context context, ArrayList<RSSItem> posts, OnBlogClickListener listener) {
        this.posts = posts;
        this.blogClickListener = listener;
        // Glide's request manager is tied to the given context's lifecycle, so loads stop along
        // with that context.
        this.imageLoader = Glide.with(context);
        host = ApplicationLevel.getInstance().getOrganisationDomain();
    }

    public interface OnBlogClickListener {
        void onBlogClick(RSSItem item);
    }

    /**
     * Replaces the list reference and rebinds all rows, since no per-item changes are reported.
     */
    public void setPosts(ArrayList<RSSItem> posts) {
        this.posts = posts;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever posts are inserted or removed.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BlogViewHolder viewHolder = (BlogViewHolder) holder;
        RSSItem item = posts.get(position);
        viewHolder.bind(item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_item_list_row,parent,false);
        return new BlogViewHolder(view);
    }

    private class BlogViewHolder extends RecyclerView.ViewHolder {

        TextView descriptionView;
        TextView titleView;
        TextView dateView;
        ConstraintLayout parentContainer;
        ImageView thumbnailView;

        public BlogViewHolder(View itemView) {
            super(itemView);
            parentContainer = itemView.findViewById(R.id.parent_container);
            descriptionView = itemView.findViewById(R.id.news_description);
            titleView = itemView.findViewById(R.id.news_title);
            dateView = itemView.findViewById(R.id.pub_date);
            thumbnailView = itemView.findViewById(R.id.thumbnail);
        }

        private void onItemClick(RSSItem item, View view) {
            blogClickListener.onBlogClick(item);
        }

        public void bind(RSSItem item) {
            descriptionView.setText(item.getDescription());
            titleView.setText(item.getTitle());
            dateView.setText(item.getPubdate());

            if (item.isCover()) {
                // Size the thumbnail to the cover image's aspect ratio.
                constraints.clone(parentContainer);
                // Locale.US keeps the digits ASCII in the ratio string; a 1600 by 900 cover gives
                // "1600:900".
                constraints.setDimensionRatio(thumbnailView.getId(), String.format(Locale.US, "%d:%d", item.getImgWidth(), item.getImgHeight()));
                constraints.applyTo(parentContainer);
                String url = "https://" + host + "/blog/" + item.getId() + "/cover";
                // Integer.MIN_VALUE is Glide's original-size value, so the cover is not downscaled
                // before the ratio-constrained view fits it.
                imageLoader.load(url).transition(DrawableTransitionOptions.withCrossFade()).override(Integer.MIN_VALUE).into(thumbnailView);
                thumbnailView.setVisibility(View.VISIBLE);
            } else {
                // The ratio from an earlier cover may still be in the layout, but the hidden view
                // takes no space.
                thumbnailView.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(view -> onItemClick(item, view));
        }
    }
}
