package com.google.firebase.firestore;

// Stand-in for Cloud Firestore's DocumentChange (firebase-firestore, not served here), under the short names the
// app calls: b() = getDocument(), c() = getType().

public class DocumentChange {

    public enum Type {
        ADDED,
        MODIFIED,
        REMOVED
    }

    private final DocumentSnapshot document;
    private final Type type;

    DocumentChange(DocumentSnapshot document, Type type) {
        this.document = document;
        this.type = type;
    }

    public DocumentSnapshot b() {
        return document;
    }

    public Type c() {
        return type;
    }
}
