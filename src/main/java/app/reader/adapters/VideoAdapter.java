/*
 * Lists video entries in a RecyclerView, each row showing a title, the subject text in the
 * language slot, a localized minutes label and a Glide-loaded thumbnail. A tap passes the row's
 * BookEntity to a VideoClickListener. setBooks replaces the whole list and redraws it.
 */
package app.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookEntity;

import java.util.ArrayList;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May be null; getItemCount treats that as empty.
     */
    private ArrayList<BookEntity> books;
    private final VideoClickListener listener;
    private final ApplicationLevel appState;
    private final RequestManager glide;

    public interface VideoClickListener {
        public void onVideoClick(BookEntity book);
    }

    public VideoAdapter(Context context, ArrayList<BookEntity> books, VideoClickListener listener) {

        this.books = books;
        this.listener = listener;
        appState = ApplicationLevel.getInstance();
        glide = Glide.with(context);
    }

    public void setBooks(ArrayList<BookEntity> books) {
        // Takes the new list by reference and signals a full change, so every visible row rebinds.
        this.books = books;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        if (books != null) {
            return books.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id tracks an index rather than a particular video.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        VideoViewHolder holder = (VideoViewHolder) viewHolder;
        BookEntity book = books.get(position);
        // The listener is passed in on each bind, so the click is wired to the entry now shown in
        // a recycled row.
        holder.bind(book, listener);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {


        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_package_detail_page_video_item, parent, false);
        return new VideoViewHolder(view);
    }

    private class VideoViewHolder extends RecyclerView.ViewHolder {

        TextView titleView, languageView, durationView;
        ImageView thumbnail;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.video_item_title);
            languageView = (TextView) itemView.findViewById(R.id.video_item_language);
            durationView = (TextView) itemView.findViewById(R.id.video_duration);
            thumbnail = (ImageView) itemView.findViewById(R.id.video_item_thumnail);

        }

        public void bind(BookEntity book, VideoClickListener mListener) {

            titleView.setText(book.getTitle());
            languageView.setText(book.getSubject());
            // The duration is turned into text and inserted into a localized minutes format looked
            // up by resource id and key, e.g. 12 becomes "12" inside that string.
            durationView.setText(appState.getFormattedLocalizedString(R.string.time_in_minutes, "time_in_minutes", String.valueOf(book.getVideoDuration())));

            // Unlike the bookmark and notification lists, no error image is set for a failed
            // thumbnail here.
            glide.load(book.getThumbnailUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(thumbnail);

            itemView.setOnClickListener(v -> mListener.onVideoClick(book));
        }
    }
}
