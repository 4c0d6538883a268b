package com.google.firebase.firestore;

// Stand-in for Cloud Firestore's FirebaseFirestore (firebase-firestore, not served here). It is a small
// in-process document store: one static in-memory
// database of documents keyed by path ("chats/<id>/messages/<id>"), written and read through the references,
// with snapshot listeners that are told on the main looper when they register and after every change.

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    // Document path -> fields, in the order the documents were created.
    private final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
    private final List<Watch> watches = new ArrayList<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** Writes a document: replaces its fields, or with merge keeps the fields not given. */
    void write(String path, Map<String, Object> fields, boolean merge) {
        synchronized (this) {
            Map<String, Object> stored = documents.get(path);
            if (stored == null || !merge) {
                stored = new LinkedHashMap<>();
                documents.put(path, stored);
            }
            Date now = new Date();
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                Object value = field.getValue();
                stored.put(field.getKey(), FieldValue.isServerTimestamp(value) ? now : value);
            }
        }
        notifyWatches();
    }

    void delete(String path) {
        synchronized (this) {
            documents.remove(path);
        }
        notifyWatches();
    }

    synchronized DocumentSnapshot read(String path) {
        Map<String, Object> stored = documents.get(path);
        return new DocumentSnapshot(path, stored == null ? null : new LinkedHashMap<>(stored));
    }

    /** The documents directly inside a collection, in creation order. */
    synchronized List<DocumentSnapshot> list(String collectionPath) {
        List<DocumentSnapshot> result = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            String path = document.getKey();
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                result.add(new DocumentSnapshot(path, new LinkedHashMap<>(document.getValue())));
            }
        }
        return result;
    }

    ListenerRegistration addWatch(Watch watch) {
        synchronized (watches) {
            watches.add(watch);
        }
        watch.check();
        return watch;
    }

    private void notifyWatches() {
        List<Watch> current;
        synchronized (watches) {
            current = new ArrayList<>(watches);
        }
        for (Watch watch : current) {
            watch.check();
        }
    }

    /**
     * One snapshot listener: check() compares the store with what the listener last saw and, when it
     * differs (or on the first check), hands it a new snapshot on the main looper.
     */
    abstract class Watch implements ListenerRegistration {

        private volatile boolean removed;

        abstract void check();

        void post(Runnable delivery) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!removed) {
                    delivery.run();
                }
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (watches) {
                watches.remove(this);
            }
        }
    }
}
