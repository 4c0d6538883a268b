package c.e.a.c.s0.s0;

import android.net.Uri;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2.10's AdsMediaSource: content with the ads its ads loader inserts. The ads loaders come
 * from an ads extension, and none is here, so the content plays without ads.
 */
public final class f_2 implements c.e.a.c.s0.d0 {

    private final c.e.a.c.s0.d0 contentMediaSource;

    public f_2(c.e.a.c.s0.d0 contentMediaSource, d_2 adMediaSourceFactory, e_2 adsLoader,
               e_2.AdViewProvider adViewProvider) {
        this.contentMediaSource = contentMediaSource;
    }

    @Override
    public c.e.a.c.j0 prepareSource() throws IOException {
        return contentMediaSource.prepareSource();
    }

    /** Stand-in for AdsMediaSource.MediaSourceFactory: makes the media sources of ads. */
    public interface d_2 {

        /** createMediaSource */
        c.e.a.c.s0.d0 b(Uri uri);

        /** getSupportedTypes: content types (0 DASH, 1 SmoothStreaming, 2 HLS, 3 other). */
        int[] a();
    }
}
