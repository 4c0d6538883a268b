package com.google.firebase.firestore;

// Stand-in for Cloud Firestore's QuerySnapshot (firebase-firestore, not served here): getDocumentChanges() are
// those since the listener's previous snapshot (all ADDED at first).

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Not Iterable here, unlike Firestore's QuerySnapshot, which can be looped over directly; go
 * through getDocuments().
 */
public class QuerySnapshot {

    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentChange> changes) {
        this.documents = Collections.unmodifiableList(documents);
        this.changes = Collections.unmodifiableList(changes);
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    public <T> List<T> toObjects(Class<T> type) {
        List<T> objects = new ArrayList<>();
        for (DocumentSnapshot document : documents) {
            objects.add(document.toObject(type));
        }
        return objects;
    }

    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }

    public SnapshotMetadata getMetadata() {
        return SnapshotMetadata.SERVER;
    }
}
