package com.tonyodev.fetch2;

import java.util.List;

/**
 * Stand-in for Fetch2's com.tonyodev.fetch2.FetchListener. Fetch calls it on the main looper.
 */
public interface FetchListener {

    /** The server answered and bytes begin to arrive. */
    void onStarted(Download download, List<? extends com.tonyodev.fetch2core.DownloadBlock> downloadBlocks, int totalBlocks);

    /** The download failed. */
    void onError(Download download, Error error, Throwable throwable);

    /** More bytes arrived. */
    void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond);

    void onDownloadBlockUpdated(Download download, com.tonyodev.fetch2core.DownloadBlock downloadBlock, int totalBlocks);

    /** The request entered the queue. */
    void onAdded(Download download);

    void onWaitingNetwork(Download download);

    /** The whole file is written. */
    void onCompleted(Download download);

    /** The download left the queue; its file stays. */
    void onRemoved(Download download);

    void onCancelled(Download download);

    void onResumed(Download download);

    /** The download left the queue and its file was deleted. */
    void onDeleted(Download download);

    void onPaused(Download download);

    void onQueued(Download download, boolean waitingOnNetwork);
}
