package c.i.a;

import android.net.Uri;

import java.io.File;

/**
 * Stand-in for Fetch2's com.tonyodev.fetch2.Download: one entry of the download queue. Listeners and queries get
 * copies taken at the moment of the event.
 */
public class a_2 {

    final int id;
    final String url;
    final String file;
    final o priority;
    final String tag;
    final c.i.b.f_2 extras;
    volatile s status = s.QUEUED;
    volatile long downloaded;
    volatile long total = -1;

    /** The Fetch instance whose worker fetches this entry now, else null. */
    d_2 owner;
    /** Set when the running transfer has to stop (removed, deleted, or its Fetch instance closed). */
    volatile boolean stopRequested;

    a_2(q request) {
        this.id = request.getId();
        this.url = request.url;
        this.file = request.file;
        this.priority = request.priority;
        this.tag = request.tag;
        this.extras = request.extras;
    }

    private a_2(a_2 other) {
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

    a_2 copy() {
        return new a_2(this);
    }

    public int getId() {
        return id;
    }

    public s getStatus() {
        return status;
    }

    /** getTag */
    public String c() {
        return tag;
    }

    /** getExtras */
    public c.i.b.f_2 s() {
        return extras;
    }

    /** getFileUri */
    public Uri B0() {
        return Uri.fromFile(new File(file));
    }

    /** getProgress: percent done, or -1 while the size is unknown. */
    public int b1() {
        if (status == s.COMPLETED) {
            return 100;
        }
        return total > 0 ? (int) (downloaded * 100 / total) : -1;
    }

    /** getDownloaded: bytes written so far. */
    public long W0() {
        return downloaded;
    }

    /** getTotal: the file's size in bytes, or -1 while unknown. */
    public long E() {
        return total;
    }
}
