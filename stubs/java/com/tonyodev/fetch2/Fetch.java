/*
 * Downloads live in one static list that every instance shares, and each read or change of that
 * list synchronizes on it. startQueued picks the highest-priority queued entry without an owner,
 * marks this instance as its owner and gives it a thread. On that thread, work calls transfer and
 * retries failures other than refused answers with a pause that grows by a second each try. Then
 * it clears the owner and starts the next entry, handing the queue to the open default instance
 * once this one is closed. Listener calls go through post, which drops them once the instance is
 * closed, and they carry copies of the download taken before posting.
 */
package com.tonyodev.fetch2;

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
public class Fetch {

    /** Stand-in for Fetch.Impl: the default instance. */
    public static class Impl {

        private static FetchConfiguration configuration;
        private static Fetch instance;

        private Impl() {
        }

        public static synchronized void setDefaultInstanceConfiguration(FetchConfiguration config) {
            configuration = config;
        }

        /** The open default instance, made anew once the last one was closed. */
        public static synchronized Fetch getDefaultInstance() {
            if (configuration == null) {
                throw new IllegalStateException("Global Fetch Configuration not set");
            }
            if (instance == null || instance.closed) {
                instance = new Fetch(configuration);
            }
            return instance;
        }

        private static synchronized Fetch openInstance() {
            return instance != null && !instance.closed ? instance : null;
        }
    }

    private static final List<Download> downloads = new ArrayList<>();

    private final FetchConfiguration config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    private Fetch(FetchConfiguration config) {
        this.config = config;
        startQueued();
    }

    public boolean isClosed() {
        return closed;
    }

    public Fetch addListener(FetchListener listener) {
        checkOpen();
        listeners.add(listener);
        return this;
    }

    public Fetch removeListener(FetchListener listener) {
        checkOpen();
        listeners.remove(listener);
        return this;
    }

    /**
     * The request joins the queue, unless a download with its id or file is still queued or running; the
     * result goes to one of the two callbacks.
     */
    public Fetch enqueue(final Request request, final com.tonyodev.fetch2core.Func<Request> onEnqueued, final com.tonyodev.fetch2core.Func<Error> onError) {
        checkOpen();
        final Download download;
        Error error = null;
        synchronized (downloads) {
            Download existing = find(request.getId());
            if (existing != null && isActive(existing)) {
                error = Error.REQUEST_ALREADY_EXIST;
            } else {
                for (Download other : downloads) {
                    if (other.file.equals(request.file) && isActive(other)) {
                        error = Error.REQUEST_WITH_FILE_PATH_ALREADY_EXIST;
                    }
                }
            }
            if (error == null) {
                if (existing != null) {
                    downloads.remove(existing);
                }
                download = new Download(request);
                downloads.add(download);
            } else {
                download = null;
            }
        }
        if (download == null) {
            final Error reason = error;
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
        final Download snapshot = download.copy();
        post(new Runnable() {
            @Override
            public void run() {
                for (FetchListener listener : listeners) {
                    listener.onAdded(snapshot);
                    listener.onQueued(snapshot, false);
                }
                if (onEnqueued != null) {
                    onEnqueued.call(request);
                }
            }
        });
        startQueued();
        return this;
    }

    /** Copies of every download in the queue. */
    public Fetch getDownloads(final com.tonyodev.fetch2core.Func<List<Download>> callback) {
        checkOpen();
        final List<Download> result = new ArrayList<>();
        synchronized (downloads) {
            for (Download download : downloads) {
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
     * Whether a download is queued or running. The stand-in adds requests straight to the
     * queue, so it holds no merely added ones for includeAddedDownloads to count.
     */
    public Fetch hasActiveDownloads(boolean includeAddedDownloads, final com.tonyodev.fetch2core.Func<Boolean> callback) {
        checkOpen();
        boolean active = false;
        synchronized (downloads) {
            for (Download download : downloads) {
                active |= download.status == Status.QUEUED || download.status == Status.DOWNLOADING;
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

    /** A paused download is queued again; queued ones start as slots free up. */
    public Fetch resume(int id) {
        checkOpen();
        Download resumed = null;
        synchronized (downloads) {
            Download download = find(id);
            if (download != null && download.status == Status.PAUSED) {
                download.status = Status.QUEUED;
                resumed = download.copy();
            }
        }
        if (resumed != null) {
            final Download snapshot = resumed;
            post(new Runnable() {
                @Override
                public void run() {
                    for (FetchListener listener : listeners) {
                        listener.onResumed(snapshot);
                    }
                }
            });
        }
        startQueued();
        return this;
    }

    /** The download leaves the queue (a running one stops); its file stays. */
    public Fetch remove(int id) {
        checkOpen();
        drop(id, Status.REMOVED);
        return this;
    }

    /** The download leaves the queue (a running one stops) and its file is deleted. */
    public Fetch delete(int id) {
        checkOpen();
        drop(id, Status.DELETED);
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
            for (Download download : downloads) {
                if (download.owner == this) {
                    download.stopRequested = true;
                    download.status = Status.QUEUED;
                }
            }
        }
    }

    private void drop(int id, final Status status) {
        Download dropped;
        synchronized (downloads) {
            dropped = find(id);
            if (dropped == null) {
                return;
            }
            dropped.stopRequested = true;
            dropped.status = status;
            downloads.remove(dropped);
        }
        if (status == Status.DELETED) {
            new File(dropped.file).delete();
        }
        final Download snapshot = dropped.copy();
        post(new Runnable() {
            @Override
            public void run() {
                for (FetchListener listener : listeners) {
                    if (status == Status.DELETED) {
                        listener.onDeleted(snapshot);
                    } else {
                        listener.onRemoved(snapshot);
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
            for (Download download : downloads) {
                if (download.owner == this) {
                    running++;
                }
            }
            while (running < config.concurrentLimit) {
                Download next = null;
                for (Download download : downloads) {
                    if (download.status == Status.QUEUED && download.owner == null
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
                final Download download = next;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        work(download);
                    }
                }, "Fetch download " + download.id).start();
            }
        }
    }

    private void work(Download download) {
        int attempts = 0;
        try {
            while (true) {
                try {
                    transfer(download);
                    synchronized (downloads) {
                        if (download.stopRequested) {
                            return;
                        }
                        download.status = Status.COMPLETED;
                    }
                    final Download snapshot = download.copy();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            for (FetchListener listener : listeners) {
                                listener.onCompleted(snapshot);
                            }
                        }
                    });
                    return;
                } catch (final IOException e) {
                    if (download.stopRequested) {
                        return;
                    }
                    final Error error = errorOf(e);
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
                        download.status = Status.FAILED;
                    }
                    final Download snapshot = download.copy();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            for (FetchListener listener : listeners) {
                                listener.onError(snapshot, error, e);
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
            Fetch next = closed ? Impl.openInstance() : this;
            if (next != null) {
                next.startQueued();
            }
        }
    }

    /** Fetches the download's URL into its file, carrying on from the bytes a partial file already holds. */
    private void transfer(final Download download) throws IOException {
        File file = new File(download.file);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new HttpError(Error.FILE_NOT_CREATED, "Cannot create " + parent);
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
                throw new HttpError(code == 404 ? Error.HTTP_NOT_FOUND : Error.UNKNOWN, "Response code: " + code);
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
                download.status = Status.DOWNLOADING;
            }
            final Download started = download.copy();
            final com.tonyodev.fetch2core.DownloadBlock block = new com.tonyodev.fetch2core.DownloadBlock(download.id, 1, start, download.total, start);
            post(new Runnable() {
                @Override
                public void run() {
                    for (FetchListener listener : listeners) {
                        listener.onStarted(started, Collections.singletonList(block), 1);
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

    private void reportProgress(Download download, long bytes, long elapsedNanos) {
        final long perSecond = elapsedNanos > 0 ? bytes * 1000000000L / elapsedNanos : 0;
        final long eta = perSecond > 0 && download.total > 0
                ? (download.total - download.downloaded) * 1000 / perSecond : -1;
        final Download snapshot = download.copy();
        final com.tonyodev.fetch2core.DownloadBlock block = new com.tonyodev.fetch2core.DownloadBlock(download.id, 1, 0, download.total, download.downloaded);
        post(new Runnable() {
            @Override
            public void run() {
                for (FetchListener listener : listeners) {
                    listener.onProgress(snapshot, eta, perSecond);
                    listener.onDownloadBlockUpdated(snapshot, block, 1);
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

    private static Error errorOf(IOException e) {
        if (e instanceof HttpError) {
            return ((HttpError) e).error;
        }
        if (e instanceof UnknownHostException) {
            return Error.UNKNOWN_HOST;
        }
        if (e instanceof SocketTimeoutException) {
            return Error.CONNECTION_TIMED_OUT;
        }
        return Error.UNKNOWN;
    }

    private static boolean isActive(Download download) {
        return download.status == Status.QUEUED || download.status == Status.DOWNLOADING || download.status == Status.PAUSED;
    }

    private static Download find(int id) {
        for (Download download : downloads) {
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

        final Error error;

        HttpError(Error error, String message) {
            super(message);
            this.error = error;
        }
    }
}
