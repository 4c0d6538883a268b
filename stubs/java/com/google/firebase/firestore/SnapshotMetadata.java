package com.google.firebase.firestore;

// Stand-in for Cloud Firestore's SnapshotMetadata (firebase-firestore, not served here). Writes to the
// in-process store are applied at once and nothing is cached, so hasPendingWrites() and isFromCache() are
// both false.

public final class SnapshotMetadata {

    static final SnapshotMetadata SERVER = new SnapshotMetadata(false, false);

    private final boolean pendingWrites;
    private final boolean fromCache;

    SnapshotMetadata(boolean pendingWrites, boolean fromCache) {
        this.pendingWrites = pendingWrites;
        this.fromCache = fromCache;
    }

    public boolean hasPendingWrites() {
        return pendingWrites;
    }

    public boolean isFromCache() {
        return fromCache;
    }
}
