package com.google.android.exoplayer2.source;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for ExoPlayer 2.10's ConcatenatingMediaSource: the windows of its sources, one after another. */
public class ConcatenatingMediaSource implements MediaSource {

    private final MediaSource[] sources;

    public ConcatenatingMediaSource(MediaSource... sources) {
        this.sources = sources.clone();
    }

    @Override
    public com.google.android.exoplayer2.Timeline prepareSource() throws IOException {
        List<com.google.android.exoplayer2.Timeline> parts = new ArrayList<>();
        for (MediaSource source : sources) {
            // Sources load one after another here, while ExoPlayer prepares them together.
            parts.add(source.prepareSource());
        }
        return new com.google.android.exoplayer2.Timeline(parts);
    }
}
