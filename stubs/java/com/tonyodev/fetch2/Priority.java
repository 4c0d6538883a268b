package com.tonyodev.fetch2;

/** Stand-in for Fetch2's com.tonyodev.fetch2.Priority: higher-priority queued downloads start first. */
public enum Priority {
    NORMAL,
    HIGH
}
