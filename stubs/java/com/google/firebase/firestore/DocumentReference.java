package com.google.firebase.firestore;

// Stand-in for Cloud Firestore's DocumentReference (firebase-firestore, not served here): one document of the
// in-process store (see FirebaseFirestore).

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(db, path + "/" + collectionPath);
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        // Merge here replaces each given top-level field whole, while Firestore's merge also
        // merges nested maps key by key; the Task below is already complete, whereas Firestore's
        // completes once the server takes the write.
        db.write(path, data, options.merge);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public Task<Void> delete() {
        db.delete(path);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges, EventListener<DocumentSnapshot> listener) {
        return db.addWatch(db.new Watch() {
            private boolean seen;
            private Map<String, Object> lastData;

            @Override
            void check() {
                DocumentSnapshot snapshot = db.read(path);
                Map<String, Object> data = snapshot.getData();
                synchronized (this) {
                    if (seen && (data == null ? lastData == null : data.equals(lastData))) {
                        return;
                    }
                    seen = true;
                    lastData = data;
                }
                post(() -> listener.onEvent(snapshot, null));
            }
        });
    }

    String getPath() {
        return path;
    }
}
