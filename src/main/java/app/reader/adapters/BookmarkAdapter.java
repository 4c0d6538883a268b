/*
 * Shows a book's bookmarks in a RecyclerView and deletes them through the server. Each row's
 * holder shows the bookmark's notes and creation date. A tap on a row reports that bookmark to the
 * listener. The delete button starts a DeleteBookmarkTask, which posts to the server off the main
 * thread. Back on the main thread, the task removes the bookmark from whatever list the adapter
 * holds at that moment, tells the RecyclerView which row went away, and then calls the listener's
 * removed and list-changed callbacks in that order.
 */
package app.reader.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import app.network.ApiClient;
import app.network.ApiResponse;

/**
 * Lists a book's bookmarks. A tap on a row selects the bookmark; the delete button removes it on
 * the server and then from the list (the list given is changed in place).
 */
public class BookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Host callbacks. onBookmarkSelected follows a row tap. onBookmarkRemoved and then
     * onBookmarkListChanged follow a delete the server accepted with status 200.
     */
    public interface BookmarkListener {
        void onBookmarkRemoved(String bookmarkId);

        void onBookmarkSelected(BookmarkEntity entity);

        void onBookmarkListChanged();
    }

    private final Context context;
    /**
     * Not final because updateBookmarks swaps it. It may be null, which getItemCount treats as an
     * empty list.
     */
    private ArrayList<BookmarkEntity> bookmarks;
    private final BookmarkListener listener;

    public BookmarkAdapter(Context context, ArrayList<BookmarkEntity> bookmarks, BookmarkListener listener) {
        this.context = context;
        this.bookmarks = bookmarks;
        this.listener = listener;
    }

    /**
     * Replaces the list and redraws every row. A delete still running afterwards looks its
     * bookmark up in this new list when it finishes.
     */
    public void updateBookmarks(ArrayList<BookmarkEntity> bookmarks) {
        this.bookmarks = bookmarks;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows rather than throwing.
        return bookmarks == null ? 0 : bookmarks.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.annotation_item_view, parent, false);
        return new BookmarkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BookmarkViewHolder) holder).bind(bookmarks.get(position));
    }

    private class BookmarkViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView text;
        private final TextView date;
        private final Button deleteButton;

        BookmarkViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.annotation_icon);
            text = (TextView) view.findViewById(R.id.annotation_text);
            date = (TextView) view.findViewById(R.id.annotation_date);
            deleteButton = (Button) view.findViewById(R.id.annotation_delete_btn);
        }

        /**
         * Both listeners are set again on each bind because holders are recycled. Each closure
         * captures the bookmark of the current bind, so a reused row never acts on the bookmark it
         * showed before.
         */
        void bind(final BookmarkEntity bookmark) {
            icon.setImageResource(R.drawable.ic_bookmark);
            text.setText(bookmark.getNotes());
            date.setText(bookmark.getCreatedDate());
            deleteButton.setText(context.getString(R.string.delete));
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shared thread pool lets a delete run without waiting behind other
                    // AsyncTasks on the default serial executor.
                    new DeleteBookmarkTask(bookmark).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onBookmarkSelected(bookmark);
                }
            });
        }
    }

    /**
     * Reports its outcome as a string: "no_internet" when offline, "true" for an HTTP 200 reply,
     * and "false" for anything else.
     */
    private class DeleteBookmarkTask extends AsyncTask<Void, Void, String> {
        private final BookmarkEntity bookmark;

        DeleteBookmarkTask(BookmarkEntity bookmark) {
            this.bookmark = bookmark;
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (!AppUtils.isNetworkConnected(context)) {
                return "no_internet";
            }
            // The response object is built before the request, so the status check below still has
            // an object to read if postRequest throws.
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            try {
                // Posts an empty form to activities/<id>/delete.
                response = ApiClient.postRequest("activities/" + bookmark.getId() + "/delete", new HashMap<String, String>());
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            // A null response, or any status other than 200, counts as failure.
            return response != null && response.getStatusCode() == 200 ? "true" : "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("true")) {
                // The position is looked up when the delete completes, not when it was clicked,
                // because earlier rows may have been removed in between. A negative index (the
                // bookmark is no longer in the current list) skips the removal, but the listener
                // is still told.
                int position = bookmarks.indexOf(bookmark);
                if (position >= 0) {
                    bookmarks.remove(position);
                    // The list is changed before notifyItemRemoved so that getItemCount already
                    // matches the single-row removal being announced.
                    notifyItemRemoved(position);
                }
                listener.onBookmarkRemoved(bookmark.getId());
                listener.onBookmarkListChanged();
                Toast.makeText(context, context.getString(R.string.bookmark_removed_msg), Toast.LENGTH_SHORT).show();
            } else if (result.equals("no_internet")) {
                Toast.makeText(context, context.getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
