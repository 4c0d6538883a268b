package com.google.firebase.firestore;

// Stand-in for Cloud Firestore's SetOptions (firebase-firestore, not served here): merge() makes set() keep
// the fields it does not name.

public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions(true);

    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
