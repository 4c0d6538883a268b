package com.google.android.exoplayer2.upstream;

/** Stand-in for ExoPlayer 2.10's TransferListener: told of the bytes a data source transfers. */
public interface TransferListener {

    void onBytesTransferred(DataSource source, boolean isNetwork, int bytesTransferred);
}
