package com.google.firebase.messaging;

// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging, not served here): the data
// payload of one push message, built by whoever delivers it.

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
