/*
 * Shows chat messages in a RecyclerView, each row giving the sender name, the message text, a
 * verified mark for admin senders and a round avatar loaded through Glide. The adapter's own
 * messages list is what getItemCount and onBindViewHolder read, and addMessage and appendMessages
 * grow it and then raise insert notifications. An AsyncListDiffer using ChatDiffCallback is also
 * built, but it is handed a list only when addMessage starts from a null or empty list.
 */
package app.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public final class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {
    /**
     * Receives a list only from the empty-start branch of addMessage; row count and binding never
     * read from it.
     */
    private final AsyncListDiffer<ChatMessage> differ;
    private ArrayList<ChatMessage> messages;
    private final Context context;
    private final RequestManager requestManager;
    /**
     * Field initialisers run before the constructor body, so this callback is already set when the
     * differ is built there.
     */
    private final DiffUtil.ItemCallback<ChatMessage> diffCallback = new ChatDiffCallback();

    public ChatAdapter(Context context, ArrayList<ChatMessage> mMessages) {
        this.context = context;
        this.messages = mMessages;
        this.differ = new AsyncListDiffer<>(this, diffCallback);
        this.requestManager = Glide.with(context);
    }

    /**
     * Two paths. With no list or an empty one, a fresh one-item list replaces messages and goes to
     * the differ, which sends its own updates to this adapter. Otherwise the message is appended
     * in place and only the last row is announced. Example: with 3 messages, the new one lands at
     * index 3 and notifyItemInserted(3) is raised.
     */
    public final void addMessage(ChatMessage message) {
        if (this.messages == null || this.messages.isEmpty()) {
            // Initialize the messages list and submit the new message
            ArrayList<ChatMessage> newMessages = new ArrayList<>();
            newMessages.add(message);
            this.messages = newMessages;
            differ.submitList(newMessages);
        } else {
            // Add the new message directly to the current list
            messages.add(message);
            notifyItemInserted(messages.size() - 1);
        }
    }


    public final ArrayList<ChatMessage> getMessages() {
        return messages;
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        // Binds from messages, not from the differ's list, so position must be below
        // messages.size().
        ChatMessage message = this.messages.get(position);
        holder.getNameView().setText(message.getUname());
        holder.getMessageView().setText(message.getTxt());
        if (message.isIsadmin()) {
            holder.getNameView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);
        } else {
            // Cleared here because holders are recycled and could still carry the mark from an
            // earlier admin row.
            holder.getNameView().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        if (this.requestManager != null) {

            // The avatar address is built from the sender's uid; the image is circle-cropped,
            // falls back to the avatar drawable on error and cross-fades in.
            this.requestManager
                    .load("https://reader.example/readerapi/profile/" + this.messages.get(position).getUid()
                            + "/thumb")
                    .apply(RequestOptions.circleCropTransform())
                    .error(R.drawable.avatar)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.getAvatarView());
        }
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_chat_message_list_item, parent, false);
        return new ChatViewHolder(itemView);
    }

    /**
     * Builds a new list instead of changing the old one, then announces the new rows as inserted at
     * its end, as addMessage does; the differ's list may be older than messages. messages must not
     * be null here.
     */
    public final void appendMessages(List<? extends ChatMessage> newMessages) {
        ArrayList<ChatMessage> newList = new ArrayList<>();
        newList.addAll(this.messages);
        newList.addAll(newMessages);
        this.messages = newList;
        // Example: 5 old and 2 new messages give a 7-item list and notifyItemRangeInserted(5, 2).
        notifyItemRangeInserted(newList.size() - newMessages.size(), newMessages.size());
    }


    @Override
    public int getItemCount() {
        // Assumes messages is not null; the constructor stores whatever list it is given.
        return this.messages.size();
    }

    /**
     * Item identity is the sender uid, so two messages with equal getUid values count as the same
     * item; contents match when their toString outputs are equal.
     */
    public static final class ChatDiffCallback extends DiffUtil.ItemCallback<ChatMessage> {
        ChatDiffCallback() {
        }

        @Override
        public boolean areContentsTheSame(ChatMessage oldItem, ChatMessage newItem) {
            return oldItem.toString().equals(newItem.toString());
        }

        @Override
        public boolean areItemsTheSame(ChatMessage oldItem, ChatMessage newItem) {
            return oldItem.getUid().equals(newItem.getUid());
        }
    }

    public static final class ChatViewHolder extends RecyclerView.ViewHolder {
        private TextView messageView;
        private TextView nameView;
        private ImageView avatarView;

        public ChatViewHolder(View itemView) {
            super(itemView);
            View findViewById = itemView.findViewById(R.id.user_name_textView);
            this.nameView = (TextView) findViewById;
            View findViewById2 = itemView.findViewById(R.id.chat_message_message);
            this.messageView = (TextView) findViewById2;
            View findViewById3 = itemView.findViewById(R.id.item_profile_pic);
            this.avatarView = (ImageView) findViewById3;
        }

        public final TextView getMessageView() {
            return this.messageView;
        }

        public final ImageView getAvatarView() {
            return this.avatarView;
        }

        public final TextView getNameView() {
            return this.nameView;
        }
    }
}
