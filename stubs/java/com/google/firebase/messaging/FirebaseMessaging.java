package com.google.firebase.messaging;

// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging, not served here).

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** Deletes this installation's registration token. */
    public synchronized void deleteToken() {
        token = null;
    }
}
