package com.google.firebase.auth;

// Stand-in for Firebase Authentication's FirebaseAuth (firebase-auth, not served here). There is no auth
// server here: signInWithCustomToken(token) refuses a blank token and signs any other in, and the answer
// arrives through the returned Task like the real one's.

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Task;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<Void> signInWithCustomToken(String token) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (token == null || token.trim().isEmpty()) {
            source.setException(new IllegalArgumentException("The custom token is empty"));
        } else {
            source.setResult(null);
        }
        return source.getTask();
    }
}
