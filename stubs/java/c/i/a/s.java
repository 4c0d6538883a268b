package c.i.a;

/** Stand-in for Fetch2's com.tonyodev.fetch2.Status: the state of a download. */
public enum s {
    QUEUED,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    CANCELLED,
    FAILED,
    REMOVED,
    DELETED
}
