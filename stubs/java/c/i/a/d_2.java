package c.i.a;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Fetch2's com.tonyodev.fetch2.Fetch: a download queue that fetches each request's URL over HTTP(S)
 * (HttpURLConnection, one background thread per running download, at most the configured number at once, higher
 * priority first) into the file the request names; a download that stopped part way carries on with a Range
 * request. Listeners and
 * callbacks run on the main looper, as Fetch's do. The queue lives for the process (Fetch keeps it in a database),
 * so a new instance sees the downloads of a closed one and carries on with the queued ones.
 */
public class d_2 {

    /** Stand-in for Fetch.Impl: the default instance. */
    public static class a {

        private static e_2 configuration;
        private static d_2 instance;

        private a() {
        }

        /** setDefaultInstanceConfiguration */
        public static synchronized void b(e_2 config) {
            configuration = config;
        }

        /** getDefaultInstance: the open default instance, made anew once the last one was closed. */
        public static synchronized d_2 a() {
            if (configuration == null) {
                throw new IllegalStateException("Global Fetch Configuration not set");
            }
            if (instance == null || instance.closed) {
                instance = new d_2(configuration);
            }
            return instance;
        }

        private static synchronized d_2 openInstance() {
            return instance != null && !instance.closed ? instance : null;
        }
    }

    private static final List<a_2> downloads = new ArrayList<>();

    private final e_2 config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<k> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    private d_2(e_2 config) {
        this.config = config;
        startQueued();
    }

    /** isClosed */
    public boolean n() {
        return closed;
    }

    /** addListener */
    public d_2 q(k listener) {
        checkOpen();
        listeners.add(listener);
        return this;
    }

    /** removeListener */
    public d_2 m(k listener) {
        checkOpen();
        listeners.remove(listener);
        return this;
    }

    /**
     * enqueue: the request joins the queue, unless a download with its id or file is still queued or running; the
     * result goes to one of the two callbacks.
     */
    public d_2 s(final q request, final c.i.b.Func<q> onEnqueued, final c.i.b.Func<c_2> onError) {
        checkOpen();
        final a_2 download;
        c_2 error = null;
        synchronized (downloads) {
            a_2 existing = find(request.getId());
            if (existing != null && isActive(existing)) {
                error = c_2.REQUEST_ALREADY_EXIST;
            } else {
                for (a_2 other : downloads) {
                    if (other.file.equals(request.file) && isActive(other)) {
                        error = c_2.REQUEST_WITH_FILE_PATH_ALREADY_EXIST;
                    }
                }
            }
            if (error == null) {
                if (existing != null) {
                    downloads.remove(existing);
                }
                download = new a_2(request);
                downloads.add(download);
            } else {
                download = null;
            }
        }
        if (download == null) {
            final c_2 reason = error;
            post(new Runnable() {
                @Override
                public void run() {
                    if (onError != null) {
                        onError.call(reason);
                    }
                }
            });
            return this;
        }
        final a_2 snapshot = download.copy();
        post(new Runnable() {
            @Override
            public void run() {
                for (k listener : listeners) {
                    listener.g(snapshot);
                    listener.y(snapshot, false);
                }
                if (onEnqueued != null) {
                    onEnqueued.call(request);
                }
            }
        });
        startQueued();
        return this;
    }

    /** getDownloads: copies of every download in the queue. */
    public d_2 p(final c.i.b.Func<List<a_2>> callback) {
        checkOpen();
        final List<a_2> result = new ArrayList<>();
        synchronized (downloads) {
            for (a_2 download : downloads) {
                result.add(download.copy());
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.call(Collections.unmodifiableList(result));
            }
        });
        return this;
    }

    /**
     * hasActiveDownloads: whether a download is queued or running. The stand-in adds requests straight to the
     * queue, so it holds no merely added ones for includeAddedDownloads to count.
     */
    public d_2 o(boolean includeAddedDownloads, final c.i.b.Func<Boolean> callback) {
        checkOpen();
        boolean active = false;
        synchronized (downloads) {
            for (a_2 download : downloads) {
                active |= download.status == s.QUEUED || download.status == s.DOWNLOADING;
            }
        }
        final boolean result = active;
        post(new Runnable() {
            @Override
            public void run() {
                callback.call(result);
            }
        });
        return this;
    }

    /** resume: a paused download is queued again; queued ones start as slots free up. */
    public d_2 r(int id) {
        checkOpen();
        a_2 resumed = null;
        synchronized (downloads) {
            a_2 download = find(id);
            if (download != null && download.status == s.PAUSED) {
                download.status = s.QUEUED;
                resumed = download.copy();
            }
        }
        if (resumed != null) {
            final a_2 snapshot = resumed;
            post(new Runnable() {
                @Override
                public void run() {
                    for (k listener : listeners) {
                        listener.s(snapshot);
                    }
                }
            });
        }
        startQueued();
        return this;
    }

    /** remove: the download leaves the queue (a running one stops); its file stays. */
    public d_2 remove(int id) {
        checkOpen();
        drop(id, s.REMOVED);
        return this;
    }

    /** delete: the download leaves the queue (a running one stops) and its file is deleted. */
    public d_2 e(int id) {
        checkOpen();
        drop(id, s.DELETED);
        return this;
    }

    /** Closes this instance: no more callbacks; running downloads stop and stay queued for the next instance. */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        listeners.clear();
        synchronized (downloads) {
            for (a_2 download : downloads) {
                if (download.owner == this) {
                    download.stopRequested = true;
                    download.status = s.QUEUED;
                }
            }
        }
    }

    private void drop(int id, final s status) {
        a_2 dropped;
        synchronized (downloads) {
            dropped = find(id);
            if (dropped == null) {
                return;
            }
            dropped.stopRequested = true;
            dropped.status = status;
            downloads.remove(dropped);
        }
        if (status == s.DELETED) {
            new File(dropped.file).delete();
        }
        final a_2 snapshot = dropped.copy();
        post(new Runnable() {
            @Override
            public void run() {
                for (k listener : listeners) {
                    if (status == s.DELETED) {
                        listener.v(snapshot);
                    } else {
                        listener.q(snapshot);
                    }
                }
            }
        });
        startQueued();
    }

    /** Starts queued downloads, highest priority first, while this instance has free slots. */
    private void startQueued() {
        if (closed) {
            return;
        }
        synchronized (downloads) {
            int running = 0;
            for (a_2 download : downloads) {
                if (download.owner == this) {
                    running++;
                }
            }
            while (running < config.concurrentLimit) {
                a_2 next = null;
                for (a_2 download : downloads) {
                    if (download.status == s.QUEUED && download.owner == null
                            && (next == null || download.priority.ordinal() > next.priority.ordinal())) {
                        next = download;
                    }
                }
                if (next == null) {
                    return;
                }
                next.owner = this;
                next.stopRequested = false;
                running++;
                final a_2 download = next;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        work(download);
                    }
                }, "Fetch download " + download.id).start();
            }
        }
    }

    private void work(a_2 download) {
        int attempts = 0;
        try {
            while (true) {
                try {
                    transfer(download);
                    synchronized (downloads) {
                        if (download.stopRequested) {
                            return;
                        }
                        download.status = s.COMPLETED;
                    }
                    final a_2 snapshot = download.copy();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            for (k listener : listeners) {
                                listener.o(snapshot);
                            }
                        }
                    });
                    return;
                } catch (final IOException e) {
                    if (download.stopRequested) {
                        return;
                    }
                    final c_2 error = errorOf(e);
                    // A failure on the way (no answer, host unknown, timeout) is tried again; an answer that
                    // refuses is not.
                    if (!(e instanceof HttpError) && attempts < config.autoRetryMaxAttempts) {
                        attempts++;
                        try {
                            Thread.sleep(1000L * attempts);
                        } catch (InterruptedException interrupted) {
                            return;
                        }
                        continue;
                    }
                    synchronized (downloads) {
                        if (download.stopRequested) {
                            return;
                        }
                        download.status = s.FAILED;
                    }
                    final a_2 snapshot = download.copy();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            for (k listener : listeners) {
                                listener.b(snapshot, error, e);
                            }
                        }
                    });
                    return;
                }
            }
        } finally {
            synchronized (downloads) {
                if (download.owner == this) {
                    download.owner = null;
                }
            }
            // Once this instance is closed, the open default instance carries on with the queue.
            d_2 next = closed ? a.openInstance() : this;
            if (next != null) {
                next.startQueued();
            }
        }
    }

    /** Fetches the download's URL into its file, carrying on from the bytes a partial file already holds. */
    private void transfer(final a_2 download) throws IOException {
        File file = new File(download.file);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new HttpError(c_2.FILE_NOT_CREATED, "Cannot create " + parent);
        }
        // A download that already got bytes (before a failure or its Fetch instance closed) carries on from its
        // file; a new one starts the file afresh.
        long start = download.downloaded > 0 && file.exists() ? file.length() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(download.url).openConnection();
        try {
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (start > 0) {
                connection.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = connection.getResponseCode();
            if (code == 416 && start > 0 && start == rangeTotal(connection)) {
                // The partial file is already whole.
                download.downloaded = start;
                download.total = start;
                return;
            }
            if (code < 200 || code > 299) {
                throw new HttpError(code == 404 ? c_2.HTTP_NOT_FOUND : c_2.UNKNOWN, "Response code: " + code);
            }
            if (code != 206) {
                start = 0;
            }
            long length = connection.getContentLengthLong();
            download.downloaded = start;
            download.total = length < 0 ? -1 : start + length;
            synchronized (downloads) {
                if (download.stopRequested) {
                    throw new InterruptedIOException("Stopped");
                }
                download.status = s.DOWNLOADING;
            }
            final a_2 started = download.copy();
            final c.i.b.c_2 block = new c.i.b.c_2(download.id, 1, start, download.total, start);
            post(new Runnable() {
                @Override
                public void run() {
                    for (k listener : listeners) {
                        listener.a(started, Collections.singletonList(block), 1);
                    }
                }
            });

            long startedAt = System.nanoTime();
            long lastReport = 0;
            long bytesThisRun = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file, start > 0);
            try {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (download.stopRequested) {
                        throw new InterruptedIOException("Stopped");
                    }
                    out.write(buffer, 0, read);
                    download.downloaded += read;
                    bytesThisRun += read;
                    long now = System.nanoTime();
                    if (now - lastReport > 500000000L) {
                        lastReport = now;
                        reportProgress(download, bytesThisRun, now - startedAt);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (download.total < 0) {
                download.total = download.downloaded;
            }
            reportProgress(download, bytesThisRun, System.nanoTime() - startedAt);
        } finally {
            connection.disconnect();
        }
    }

    private void reportProgress(a_2 download, long bytes, long elapsedNanos) {
        final long perSecond = elapsedNanos > 0 ? bytes * 1000000000L / elapsedNanos : 0;
        final long eta = perSecond > 0 && download.total > 0
                ? (download.total - download.downloaded) * 1000 / perSecond : -1;
        final a_2 snapshot = download.copy();
        final c.i.b.c_2 block = new c.i.b.c_2(download.id, 1, 0, download.total, download.downloaded);
        post(new Runnable() {
            @Override
            public void run() {
                for (k listener : listeners) {
                    listener.c(snapshot, eta, perSecond);
                    listener.d(snapshot, block, 1);
                }
            }
        });
    }

    /** The full size a 416 answer gives in "Content-Range: bytes *&#47;SIZE", or -1. */
    private static long rangeTotal(HttpURLConnection connection) {
        String range = connection.getHeaderField("Content-Range");
        if (range != null && range.contains("/")) {
            try {
                return Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
        return -1;
    }

    private static c_2 errorOf(IOException e) {
        if (e instanceof HttpError) {
            return ((HttpError) e).error;
        }
        if (e instanceof UnknownHostException) {
            return c_2.UNKNOWN_HOST;
        }
        if (e instanceof SocketTimeoutException) {
            return c_2.CONNECTION_TIMED_OUT;
        }
        return c_2.UNKNOWN;
    }

    private static boolean isActive(a_2 download) {
        return download.status == s.QUEUED || download.status == s.DOWNLOADING || download.status == s.PAUSED;
    }

    private static a_2 find(int id) {
        for (a_2 download : downloads) {
            if (download.id == id) {
                return download;
            }
        }
        return null;
    }

    private void post(final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!closed) {
                    callback.run();
                }
            }
        });
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Fetch instance has been closed");
        }
    }

    /** A failure the server or the file system reported, with the Fetch error it stands for. */
    private static class HttpError extends IOException {

        final c_2 error;

        HttpError(c_2 error, String message) {
            super(message);
            this.error = error;
        }
    }
}
