package com.galridex.reader.spextractor2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

/**
 * Stand-in for the second stream extractor, which reads a video site's pages for the stream files of a video
 * (SpFile by format tag). That site can't be had here, so every extraction completes without files (null, the
 * extractor's answer when it finds none), on the main looper, and the caller takes its own fallback.
 */
public abstract class GalridexExtractor {

    private final Handler handler;

    public GalridexExtractor(Context context) {
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void extract(String videoLink, boolean parseDashManifest, boolean includeWebM) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onExtractionComplete(null, null);
            }
        });
    }

    public abstract void onExtractionComplete(SparseArray<SpFile> files, VideoMeta videoMeta);
}
