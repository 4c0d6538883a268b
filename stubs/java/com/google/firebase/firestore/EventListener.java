package com.google.firebase.firestore;

// Stand-in for Cloud Firestore's EventListener (firebase-firestore, not served here): receives snapshots.

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
