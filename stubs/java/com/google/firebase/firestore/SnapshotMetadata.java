package com.google.firebase.firestore;

// Stand-in for Cloud Firestore's SnapshotMetadata (firebase-firestore, not served here), under the short names
// the app calls: a() = hasPendingWrites(), b() = isFromCache(). Writes to the in-process store are applied
// at once and nothing is cached, so both are false.

public final class SnapshotMetadata {

    static final SnapshotMetadata SERVER = new SnapshotMetadata(false, false);

    private final boolean pendingWrites;
    private final boolean fromCache;

    SnapshotMetadata(boolean pendingWrites, boolean fromCache) {
        this.pendingWrites = pendingWrites;
        this.fromCache = fromCache;
    }

    public boolean a() {
        return pendingWrites;
    }

    public boolean b() {
        return fromCache;
    }
}
