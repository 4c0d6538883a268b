package com.google.firebase.firestore;

// Stand-in for Cloud Firestore's DocumentChange (firebase-firestore, not served here).

public class DocumentChange {

    /**
     * Unlike Firestore's DocumentChange, this stub gives no old or new index for a change.
     */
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

    public DocumentSnapshot getDocument() {
        return document;
    }

    public Type getType() {
        return type;
    }
}
