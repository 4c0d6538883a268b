package com.tonyodev.fetch2;

import android.net.Uri;

import java.io.File;

/**
 * Stand-in for Fetch2's com.tonyodev.fetch2.Download: one entry of the download queue. Listeners and queries get
 * copies taken at the moment of the event.
 */
public class Download {

    final int id;
    final String url;
    final String file;
    final Priority priority;
    final String tag;
    final com.tonyodev.fetch2core.Extras extras;
    volatile Status status = Status.QUEUED;
    volatile long downloaded;
    volatile long total = -1;

    /** The Fetch instance whose worker fetches this entry now, else null. */
    Fetch owner;
    /** Set when the running transfer has to stop (removed, deleted, or its Fetch instance closed). */
    volatile boolean stopRequested;

    Download(Request request) {
        this.id = request.getId();
        this.url = request.url;
        this.file = request.file;
        this.priority = request.priority;
        this.tag = request.tag;
        this.extras = request.extras;
    }

    private Download(Download other) {
        this.id = other.id;
        this.url = other.url;
        this.file = other.file;
        this.priority = other.priority;
        this.tag = other.tag;
        this.extras = other.extras;
        this.status = other.status;
        this.downloaded = other.downloaded;
        this.total = other.total;
    }

    Download copy() {
        return new Download(this);
    }

    public int getId() {
        return id;
    }

    public Status getStatus() {
        return status;
    }

    public String getTag() {
        return tag;
    }

    public com.tonyodev.fetch2core.Extras getExtras() {
        return extras;
    }

    public Uri getFileUri() {
        return Uri.fromFile(new File(file));
    }

    /** Percent done, or -1 while the size is unknown. */
    public int getProgress() {
        if (status == Status.COMPLETED) {
            return 100;
        }
        return total > 0 ? (int) (downloaded * 100 / total) : -1;
    }

    /** Bytes written so far. */
    public long getDownloaded() {
        return downloaded;
    }

    /** The file's size in bytes, or -1 while unknown. */
    public long getTotal() {
        return total;
    }
}
