package com.google.firebase.messaging;

// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging, not served here), under
// the short names the app calls: g() = getInstance(), d() = deleteToken().

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging g() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** Deletes this installation's registration token. */
    public synchronized void d() {
        token = null;
    }
}
