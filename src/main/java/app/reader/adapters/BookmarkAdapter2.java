/*
 * Shows bookmarks in a RecyclerView, one inflated row per entry, with a title, note, date,
 * localized page label and a thumbnail loaded through Glide. Row taps, and any item picked from a
 * row's popup menu, are passed to a BookmarkListener. That listener also supplies the count used
 * for paging and takes the loading switch. Binding the last row may set the static
 * paginationRequested flag and call setLoading(true). The flag is shared by every instance and
 * blocks further requests while it stays true.
 */
package app.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookmarkEntity;

import java.util.ArrayList;

public class BookmarkAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, not copied, so the caller's list and this adapter see the same entries;
     * its size drives both getItemCount and the last-row test.
     */
    private ArrayList<BookmarkEntity> bookmarks;
    private final BookmarkListener listener;
    private ApplicationLevel appState;
    private Context context;
    private RequestManager glide;
    /**
     * Static, so a request from any adapter instance suppresses requests from all of them until
     * some code sets it back to false.
     */
    public static boolean paginationRequested = false;



    /**
     * True only for the final index, e.g. size 10 and pos 9; on an empty list no bound position
     * can match.
     */
    private boolean isLastItem(int pos) {
        return bookmarks.size() - 1 == pos;
    }

    /**
     * Requests only when the list holds at least getItemCount2() + 12 entries: with a reported
     * count of 20, a list of 31 returns early, while 32 sets the flag and switches loading on.
     */
    private void requestMorePages() {
        if (bookmarks.size() < listener.getItemCount2() + 12) {
            return;
        }
        paginationRequested = true;
        listener.setLoading(true);
    }


    public interface BookmarkListener {
        public void setLoading(boolean isLoading);

        public int getItemCount2();

        public void onBookmarkOpen(BookmarkEntity entity);

        public void onBookmarkDelete(BookmarkEntity entity);
    }


    public BookmarkAdapter2(Context context, ArrayList<BookmarkEntity> bookmarks, BookmarkListener listener) {
        this.context = context;
        this.listener = listener;
        this.bookmarks = bookmarks;
        appState = ApplicationLevel.getInstance();
        // One Glide request manager tied to the given context is reused for every row's thumbnail.
        glide = Glide.with(context);
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id follows whatever entry sits at that index rather than a
        // particular bookmark.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only creates BookmarkViewHolder.
        BookmarkViewHolder holder = (BookmarkViewHolder) viewHolder;
        final BookmarkEntity entity = bookmarks.get(position);
        holder.bind(entity, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_bookmark_item, parent, false);
        return new BookmarkViewHolder(view);
    }


    private class BookmarkViewHolder extends RecyclerView.ViewHolder {
        private TextView courseTitle, noteText, noteDate, pageNumber;
        private ImageView thumbnail, dropDownIcon;

        public BookmarkViewHolder(@NonNull View itemView) {
            super(itemView);

            courseTitle = itemView.findViewById(R.id.course_item_title);
            noteText = itemView.findViewById(R.id.note);
            noteDate = itemView.findViewById(R.id.note_date);
            pageNumber = (TextView) itemView.findViewById(R.id.page_number);
            thumbnail = (ImageView) itemView.findViewById(R.id.course_item_thumnail);
            dropDownIcon = (ImageView) itemView.findViewById(R.id.drop_down_icon);
        }

        private void showPopupMenu(BookmarkEntity entity, View anchorView) {
            // A fresh popup is built and anchored to the tapped icon on each tap, and its click is
            // tied to this row's entity.
            PopupMenu popup = new PopupMenu(context, anchorView);
            MenuInflater menuInflater = popup.getMenuInflater();
            menuInflater.inflate(R.menu.delete_bookmark_menu, popup.getMenu());

            popup.setOnMenuItemClickListener(item -> {
                return onMenuDelete(entity, item);
            });
            popup.show();
        }

        private void openBookmark(BookmarkEntity entity, View view) {

            listener.onBookmarkOpen(entity);
        }

        private boolean onMenuDelete(BookmarkEntity entity, MenuItem menuItem) {
            // Treats any menu item as a delete without checking its id, and returns false, so the
            // click is not reported as consumed.
            listener.onBookmarkDelete(entity);
            return false;
        }

        public void bind(BookmarkEntity entity, int position) {

            // The flag check keeps repeated rebinds of the last row from asking again while the
            // flag is still set.
            if (isLastItem(position) && !BookmarkAdapter2.paginationRequested) {
                requestMorePages();
            }

            courseTitle.setText(entity.getItemTitle());
            noteText.setText(entity.getNotes());
            // The page number is inserted into a localized format string looked up by resource id
            // and key.
            pageNumber.setText(appState.getFormattedLocalizedString(R.string.bookmarked_page, "bookmarked_page", entity.getPageNumber()));
            noteDate.setText(entity.getCreatedDate());

            // A missing or failed thumbnail falls back to the default cover drawable.
            glide.load(entity.getThumbnailUrl())
                    .error(R.drawable.bg_course_cover)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(thumbnail);

            // Listeners are reassigned on every bind, so a recycled row acts on its current entity
            // and not on the one it showed before.
            dropDownIcon.setOnClickListener(v -> {
                showPopupMenu(entity, v);
            });

            itemView.setOnClickListener(v -> openBookmark(entity, v));

        }
    }
}
