package c.i.a;

import java.util.List;

/**
 * Stand-in for Fetch2's com.tonyodev.fetch2.FetchListener. Fetch calls it on the main looper.
 */
public interface k {

    /** onStarted: the server answered and bytes begin to arrive. */
    void a(a_2 download, List<? extends c.i.b.c_2> downloadBlocks, int totalBlocks);

    /** onError: the download failed. */
    void b(a_2 download, c_2 error, Throwable throwable);

    /** onProgress: more bytes arrived. */
    void c(a_2 download, long etaInMilliSeconds, long downloadedBytesPerSecond);

    /** onDownloadBlockUpdated. */
    void d(a_2 download, c.i.b.c_2 downloadBlock, int totalBlocks);

    /** onAdded: the request entered the queue. */
    void g(a_2 download);

    /** onWaitingNetwork. */
    void l(a_2 download);

    /** onCompleted: the whole file is written. */
    void o(a_2 download);

    /** onRemoved: the download left the queue; its file stays. */
    void q(a_2 download);

    /** onCancelled. */
    void r(a_2 download);

    /** onResumed. */
    void s(a_2 download);

    /** onDeleted: the download left the queue and its file was deleted. */
    void v(a_2 download);

    /** onPaused. */
    void w(a_2 download);

    /** onQueued. */
    void y(a_2 download, boolean waitingOnNetwork);
}
