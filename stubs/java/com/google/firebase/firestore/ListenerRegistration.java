package com.google.firebase.firestore;

// Stand-in for Cloud Firestore's ListenerRegistration (firebase-firestore, not served here): remove() stops
// the snapshot listener it was returned for.

public interface ListenerRegistration {
    void remove();
}
