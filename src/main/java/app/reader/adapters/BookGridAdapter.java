/*
 * Shows BookEntity items as RecyclerView rows with publisher, title and a Glide-loaded thumbnail
 * whose size depends on the type string given at construction. updateBooks swaps the backing list
 * and rebinds everything. onBindViewHolder sets the thumbnail's layout size before starting the
 * image load, so the image is fitted into the intended bounds. The row layout is the same package
 * grid item used for assessments.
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
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.AppUtils;

import java.util.ArrayList;

//This class is used to represent list of books; thumbnail width depends on the item type
public class BookGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{


    /**
     * Held by reference; null reads as zero rows in getItemCount.
     */
    private ArrayList<BookEntity> books;
    private Context context;
    private RequestManager requestManager;
    /**
     * Compared case-insensitively against "courses" on every bind, so "COURSES" also matches; it
     * must not be null, since equalsIgnoreCase is called on it.
     */
    private String type;
    public void updateBooks(ArrayList<BookEntity> list) {

        this.books = list;
        // Rebinds every row since the replacement list may differ in length and order.
        notifyDataSetChanged();
    }

    public BookGridAdapter(Context context, ArrayList<BookEntity> list, String type) {

        this.books = list;
        this.type = type;
        this.context = context;
        requestManager = Glide.with(context);
    }

    @Override
    public int getItemCount() {
        return books != null ? books.size() : 0 ;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BookViewHolder bookViewHolder = (BookViewHolder)holder;
        bookViewHolder.publisherView.setText(books.get(position).getPublisher());
        bookViewHolder.titleView.setText(books.get(position).getTitle());

        // Courses get a wider 105 dp thumbnail and every other type 50 dp; the value is converted
        // to pixels by AppUtils.dpToPx before being set.
        if(type.equalsIgnoreCase("courses")){
            bookViewHolder.thumbnailView.getLayoutParams().width = AppUtils.dpToPx(context, 105);
        }else {
            bookViewHolder.thumbnailView.getLayoutParams().width = AppUtils.dpToPx(context, 50);
        }
        // Height is fixed at 70 dp for both widths, so only the width varies with type.
        bookViewHolder.thumbnailView.getLayoutParams().height = AppUtils.dpToPx(context, 70);

        String thumbnailUrl = books.get(position).getThumbnailUrl();
        // The load starts after sizing so Glide targets the adjusted view bounds; a recycled row's
        // old image is replaced.
        requestManager.load(thumbnailUrl).transition(DrawableTransitionOptions.withCrossFade()).into(bookViewHolder.thumbnailView);

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bookstore_package_detail_page_gridview_item, parent, false);
        return new BookViewHolder(itemView);
    }

    /**
     * Caches the three row views found once at creation for reuse on every bind.
     */
    private class BookViewHolder extends RecyclerView.ViewHolder {
        TextView publisherView;
        TextView titleView;
        ImageView thumbnailView;

        public BookViewHolder(View itemView) {
            super(itemView);
            publisherView = itemView.findViewById(R.id.bs_package_item_publisher);
            titleView = itemView.findViewById(R.id.bs_package_item_title);
            thumbnailView = itemView.findViewById(R.id.bs_package_item_thumnail);
        }
    }
}
