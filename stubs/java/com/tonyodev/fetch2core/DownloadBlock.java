package com.tonyodev.fetch2core;

/**
 * Stand-in for Fetch2's com.tonyodev.fetch2core.DownloadBlock: the byte range of a download that one connection
 * fetches, and how much of it has arrived. The stand-in fetches each download as one block.
 */
public class DownloadBlock {

    public final int downloadId;
    public final int blockPosition;
    public final long startByte;
    public final long endByte;
    public final long downloadedBytes;

    public DownloadBlock(int downloadId, int blockPosition, long startByte, long endByte, long downloadedBytes) {
        this.downloadId = downloadId;
        this.blockPosition = blockPosition;
        this.startByte = startByte;
        this.endByte = endByte;
        this.downloadedBytes = downloadedBytes;
    }
}
