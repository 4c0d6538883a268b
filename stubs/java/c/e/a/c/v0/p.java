package c.e.a.c.v0;

/** Stand-in for ExoPlayer 2.10's TransferListener: told of the bytes a data source transfers. */
public interface p {

    void onBytesTransferred(k source, boolean isNetwork, int bytesTransferred);
}
