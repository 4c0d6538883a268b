package com.google.firebase.firestore;

// Stand-in for Cloud Firestore's FieldValue (firebase-firestore, not served here): serverTimestamp() is a
// marker that the store replaces with the time of the write.

public final class FieldValue {

    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }

    static boolean isServerTimestamp(Object value) {
        return value == SERVER_TIMESTAMP;
    }
}
