/*
 * Shows a live chat for one item, backed by Cloud Firestore: it signs in to Firebase Auth with the
 * token from its arguments, merge-writes a chats/<itemId> document, then lists that document's
 * messages subcollection in a RecyclerView and sends new messages into it. The first creation runs
 * the chain createChat → onChatCreated → onCreateSuccess → onChatReady, while a retained instance
 * that already has chatRef only rebuilds the list. onChatReady attaches three snapshot listeners:
 * the user's own member document for the blocked flag, the chat document for chatEnabled, and the
 * messages query. The two flags reach the host through ChatStateListener, and onDestroy removes
 * the listeners.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.ChatAdapter;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.ChatMessage;
import com.galridex.reader.utility.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatFragment extends Fragment {

    private final static String TAG = "ChatFragment";

    private ApplicationLevel app;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ChatAdapter messageAdapter;

    /**
     * Custom auth token from the arguments; kept so sendMessage can restart sign-in when no chat
     * document reference exists yet.
     */
    private String chatToken;
    private String userName;
    private String itemTitle;
    private String itemId;

    /**
     * Null until sign-in succeeds in onChatCreated; sendMessage, updateLastSeen and
     * onActivityCreated all branch on whether it is set.
     */
    private DocumentReference chatRef;

    private ListenerRegistration messagesListener;
    /**
     * Set only in onChatReady, after the merge write of the chat document succeeded;
     * updateLastSeen does nothing before that.
     */
    private boolean chatReady = false;
    /**
     * Updated from the member document's isBlocked field; while true, sendMessage sends nothing.
     */
    private Boolean isBlocked = false;
    /**
     * Mirrors the chat document's chatEnabled field; a missing field counts as enabled.
     */
    private Boolean chatEnabled = true;
    private ChatStateListener stateListener;
    private ListenerRegistration usersListener;
    private ListenerRegistration chatSettingsListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained instance keeps chatRef, the adapter and the listeners across configuration
        // changes, which is what lets the else branch below skip the sign-in chain.
        setRetainInstance(true);
        Bundle bundle = getArguments();
        itemId = bundle.getString("ITEM_ID");
        itemTitle = bundle.getString("ITEM_TITLE");
        userName = bundle.getString("FNAME");
        // An empty first name falls back to "Learner", which then becomes uname on sent messages
        // and name in the member document.
        if(userName.isEmpty()){
            userName = "Learner";
        }
        chatToken = bundle.getString("CHAT_TOKEN");
        app = ApplicationLevel.getInstance();
        // On a fresh start, or while no chat exists yet, the whole sign-in chain runs; a retained
        // instance with a chat only has to wire its new view to the existing messages.
        if (savedInstanceState == null || chatRef == null) {
            createChat(chatToken);
        } else {
            updateLastSeen();
            setupRecycler();
            pushBlockedState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must provide both the list and the progress bar, because createChat shows the
        // bar from onActivityCreated, which runs after this method.
        View view = inflater.inflate(R.layout.chat_fragment, container, false);
        recyclerView = view.findViewById(R.id.chat_message_recycler_view);
        progressBar = view.findViewById(R.id.chat_progress_bar);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners are removed only here, not when the view goes away, so a retained instance
        // keeps receiving updates through a rotation.
        if (messagesListener != null) {
            messagesListener.remove();
        }

        if (usersListener != null) {
            usersListener.remove();
        }

        if (chatSettingsListener != null) {
            chatSettingsListener.remove();
        }
    }

    /**
     * Host callback: setBlocked receives the member document's blocked flag and setChatEnabled the
     * chat document's flag.
     */
    public interface ChatStateListener {
        void setBlocked(boolean isBlocked);
        void setChatEnabled(boolean chatEnabled);
    }

    private void attachUsersListener() {
        // Watches chats/<itemId>/users/<userId>; MetadataChanges.INCLUDE also delivers
        // metadata-only changes, such as a pending write becoming confirmed, so the handler still
        // sees the server state after its own write.
        usersListener = chatRef.collection("users").document(app.getUserId())
                .addSnapshotListener(MetadataChanges.INCLUDE, (snapshot, e) -> onUserSnapshot(snapshot, e));
    }

    private void attachChatSettingsListener() {
        chatSettingsListener = chatRef.addSnapshotListener(MetadataChanges.INCLUDE, (snapshot, e) -> onChatSettingsSnapshot(snapshot, e));
    }

    private void attachMessagesListener() {
        // The same date-ordered query feeds two handlers: the result of get() goes to
        // onMessagesLoaded, and live snapshots go to onMessageChanges.
        Query query = chatRef.collection("messages");
        query.orderBy("date").get()
                .addOnSuccessListener(result -> onMessagesLoaded(result));
        messagesListener = query.orderBy("date").addSnapshotListener((querySnapshot, e) -> onMessageChanges(querySnapshot, e));
    }

    private void createChat(String chatToken) {
        // Chat document fields; created takes the server's timestamp, not the device clock.
        Map<String, Object> d = new HashMap<>();
        d.put("name", itemTitle);
        d.put("created", FieldValue.serverTimestamp());
        progressBar.setVisibility(View.VISIBLE);
        // The activity-scoped completion listener is dropped when the activity stops, so a sign-in
        // that finishes later does not touch this fragment.
        FirebaseAuth.getInstance().signInWithCustomToken(chatToken)
                .addOnCompleteListener(getActivity(), task -> onChatCreated(d, task));
    }

    private void setupRecycler() {
        // Starts from the messages the current adapter already holds, so a rebuilt view shows the
        // same history without reloading it.
        ArrayList<ChatMessage> messages = new ArrayList<>();
        if (messageAdapter != null) {
            messages.addAll(messageAdapter.getMessages());
        }
        messageAdapter = new ChatAdapter(getContext(), messages);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        // Stacking from the end keeps the newest, last message anchored at the bottom. Each call
        // replaces the adapter, carrying over the messages already shown.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(messageAdapter);
    }

    private void onUserSnapshot(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
        boolean hasError = e != null;
        if (hasError) {
            return;
        }
        // Only snapshots reported as coming from the server update the state
        boolean isLocalChange = snapshot != null && snapshot.getMetadata().hasPendingWrites();
        String source = isLocalChange ? "Local" : "Server";
        boolean fromServer = source.equalsIgnoreCase("Server");
        if (fromServer) {
            if (snapshot.exists()) {
                Map<String,Object> data = snapshot.getData();
                // A missing isBlocked field counts as not blocked.
                isBlocked = data.containsKey("isBlocked")
                        ? (Boolean) data.get("isBlocked")
                        : false;
                pushBlockedState();
            }
        }
    }

    private void onChatSettingsSnapshot(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
        boolean hasError = e != null;
        if (hasError) {
            return;
        }

        // Only snapshots reported as coming from the server update the state
        boolean isLocalChange = snapshot != null && snapshot.getMetadata().hasPendingWrites();
        String source = isLocalChange ? "Local" : "Server";
        boolean fromServer = source.equalsIgnoreCase("Server");
        if (fromServer) {
            if (snapshot.exists()) {
                Map<String,Object> data = snapshot.getData();
                // A missing chatEnabled field counts as enabled.
                chatEnabled = data.containsKey("chatEnabled")
                        ? (Boolean) data.get("chatEnabled")
                        : true;
                // A fragment restored after process death has no listener until the host sets one.
                if (stateListener != null) {
                    stateListener.setChatEnabled(chatEnabled);
                }
            }
        }
    }

    private void onMessagesLoaded(QuerySnapshot result) {
        // An empty result leaves the list unchanged.
        if (result.isEmpty()) {
            AppLogger.logDebug(TAG, "onSuccess: LIST EMPTY");
            return;
        }

        // toObjects keeps the order of getDocuments, so index i pairs each object with its
        // document id in the loop below.
        List<ChatMessage> types = result.toObjects(ChatMessage.class);
        // Convert the whole Query Snapshot to a list
        // of objects directly! No need to fetch each
        // document.
        AppLogger.logDebug(TAG, "onSuccess: " + types.size());
        // The listener's first snapshot also brings these messages: each keeps its document id, and
        // one the listener has already shown is not appended again.
        for (int i = types.size() - 1; i >= 0; i--) {
            types.get(i).setId(result.getDocuments().get(i).getId());
            if (isShown(types.get(i).getId())) {
                types.remove(i);
            }
        }
        messageAdapter.appendMessages(types);
    }

    /**
     * Linear search by document id over everything shown, once per incoming message.
     */
    private boolean isShown(String messageId) {
        for (ChatMessage m : messageAdapter.getMessages()) {
            if (messageId.equals(m.getId())) {
                return true;
            }
        }
        return false;
    }

    private void onMessageChanges(QuerySnapshot querySnapshot, FirebaseFirestoreException e) {
        if (e != null) {
            return;
        }

        // Cached snapshots are skipped; only server-backed ones change the list.
        if (querySnapshot.getMetadata().isFromCache()) {
            return;
        }

        // Only ADDED and REMOVED changes scroll, to the last item; with 5 messages the target is
        // position 4, and an emptied list has none.
        for(DocumentChange dc : querySnapshot.getDocumentChanges()) {
            switch (dc.getType()) {
                case ADDED:
                    // A message the one-time load has already shown is not added twice.
                    if (isShown(dc.getDocument().getId())) {
                        break;
                    }
                    ChatMessage message = dc.getDocument().toObject(ChatMessage.class);
                    message.setId(dc.getDocument().getId());
                    messageAdapter.addMessage(message);
                    AppLogger.logDebug(TAG, "ADDED");
                    break;
                case REMOVED:
                    String deletedId = dc.getDocument().getId();
                    // The removal is made on the list that getMessages returns, then
                    // notifyDataSetChanged redraws the adapter.
                    List<ChatMessage> data = messageAdapter.getMessages();
                    for (ChatMessage m : data) {
                        if (deletedId.equals(m.getId())) {
                            // The break right after the removal leaves the for-each loop before it
                            // advances over the list it just changed.
                            data.remove(m);
                            messageAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    break;
                default:
                    // Other change types don't scroll the list
                    continue;
            }
            if (messageAdapter.getItemCount() > 0)
                recyclerView.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
        }
    }

    private void onChatCreated(Map<String, Object> d, Task<?> task) {
        if (task.isSuccessful()) {
            // The chat document's id is the item id, so every user opening the same item shares
            // one chat.
            chatRef = FirebaseFirestore.getInstance()
                    .collection("chats")
                    .document(itemId);
            // With merge, name and created are written without removing other fields of a chat
            // document that already exists.
            chatRef.set(d, SetOptions.merge())
                    .addOnCompleteListener(result -> onCreateSuccess(result))
                    .addOnFailureListener(e -> onCreateFailure(e))
                    .addOnCanceledListener(() -> onCreateComplete());
        } else {
            // Sign-in failed: chatRef stays null, so the next sendMessage tries createChat again.
            task.getException().printStackTrace();
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), app.getLocalizedString(R.string.chat_not_supported, "chat_not_supported"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The completion listener runs on failure too; only a successful write makes the chat ready.
     */
    private void onCreateSuccess(Task<Void> result) {
        if (result.isSuccessful()) {
            onChatReady();
        }
    }

    /**
     * On failure the completion listener also runs, but does nothing, so this only hides the
     * progress bar.
     */
    private void onCreateFailure(Exception e) {
        progressBar.setVisibility(View.GONE);
        e.printStackTrace();
    }

    private void onCreateComplete() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * chatReady must be true before updateLastSeen, or it returns early, and setupRecycler must
     * create the adapter before the message handlers use it.
     */
    private void onChatReady() {
        progressBar.setVisibility(View.GONE);
        chatReady = true;
        updateLastSeen();
        setupRecycler();
        pushBlockedState();
        attachUsersListener();
        attachChatSettingsListener();
        attachMessagesListener();
    }

    /**
     * Until the first server snapshot of the member document arrives, this pushes the initial
     * false.
     */
    private void pushBlockedState() {
        if (stateListener != null) {
            stateListener.setBlocked(isBlocked);
        }
    }

    /**
     * A blocked user sends nothing; with no chat yet, the text is dropped and sign-in starts
     * again; empty text is ignored.
     */
    public void sendMessage(String text) {
        AppLogger.logDebug(TAG, text);
        if (isBlocked) {
            return;
        }

        if (chatRef == null) {
            createChat(chatToken);
            return;
        }

        if (!text.equals("")) {
            // Line breaks are stripped from the message text
            String txt = text.replaceAll(System.getProperty("line.separator"),"");
            CollectionReference cRef = chatRef.collection("messages");
            Map<String, Object> d = new HashMap<>();
            // The server timestamp in date is the field both message queries sort on.
            d.put("date", FieldValue.serverTimestamp());
            d.put("txt", txt);
            d.put("uname", userName);
            d.put("uid", app.getUserId());
            cRef.add(d).addOnSuccessListener(r -> {
                // sent
            }).addOnFailureListener(getActivity(), e -> {
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * May be set at any time; state pushes made while it is null are skipped, not queued.
     */
    public void setStateListener(ChatStateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Public, but a no-op until the chat is ready; the merge writes only name and lastSeenTime
     * into the member document that attachUsersListener watches.
     */
    public void updateLastSeen() {
        if (chatRef == null) {
            return;
        }

        if (!chatReady) {
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("name", userName);
        data.put("lastSeenTime", FieldValue.serverTimestamp());

        chatRef.collection("users")
                .document(ApplicationLevel.getInstance().getUserId())
                .set(data, SetOptions.merge());
    }
}
