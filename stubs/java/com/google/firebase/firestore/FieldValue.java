package com.google.firebase.firestore;

// Stand-in for Cloud Firestore's FieldValue (firebase-firestore, not served here), under the short name the
// app calls: b() = serverTimestamp(), a marker that the store replaces with the time of the write.

public final class FieldValue {

    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue b() {
        return SERVER_TIMESTAMP;
    }

    static boolean isServerTimestamp(Object value) {
        return value == SERVER_TIMESTAMP;
    }
}
