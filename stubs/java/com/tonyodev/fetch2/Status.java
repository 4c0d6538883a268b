package com.tonyodev.fetch2;

/** Stand-in for Fetch2's com.tonyodev.fetch2.Status: the state of a download. */
public enum Status {
    QUEUED,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    CANCELLED,
    FAILED,
    REMOVED,
    DELETED
}
