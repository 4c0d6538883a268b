package com.google.android.exoplayer2.source.ads;

import android.net.Uri;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2.10's AdsMediaSource: content with the ads its ads loader inserts. The ads loaders come
 * from an ads extension, and none is here, so the content plays without ads.
 */
public final class AdsMediaSource implements com.google.android.exoplayer2.source.MediaSource {

    private final com.google.android.exoplayer2.source.MediaSource contentMediaSource;

    public AdsMediaSource(com.google.android.exoplayer2.source.MediaSource contentMediaSource, MediaSourceFactory adMediaSourceFactory, AdsLoader adsLoader,
               AdsLoader.AdViewProvider adViewProvider) {
        this.contentMediaSource = contentMediaSource;
    }

    @Override
    public com.google.android.exoplayer2.Timeline prepareSource() throws IOException {
        return contentMediaSource.prepareSource();
    }

    /** Stand-in for AdsMediaSource.MediaSourceFactory: makes the media sources of ads. */
    public interface MediaSourceFactory {

        com.google.android.exoplayer2.source.MediaSource createMediaSource(Uri uri);

        /** Content types (0 DASH, 1 SmoothStreaming, 2 HLS, 3 other). */
        int[] getSupportedTypes();
    }
}
