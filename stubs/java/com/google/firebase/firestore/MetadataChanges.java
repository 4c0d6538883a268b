package com.google.firebase.firestore;

// Stand-in for Cloud Firestore's MetadataChanges (firebase-firestore, not served here). The in-process store
// has no pending writes or cache, so no change is ever metadata-only and both values listen alike.

public enum MetadataChanges {
    EXCLUDE,
    INCLUDE
}
