package com.google.firebase.firestore;

// Stand-in for Cloud Firestore's FirebaseFirestoreException (firebase-firestore, not served here): the error
// a snapshot listener may be handed.

public class FirebaseFirestoreException extends Exception {

    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
