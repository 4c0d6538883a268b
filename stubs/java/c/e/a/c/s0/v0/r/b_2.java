package c.e.a.c.s0.v0.r;

import c.e.a.c.j0;
import c.e.a.c.v0.ParsingLoadable;

import java.util.List;

/**
 * Stand-in for ExoPlayer 2.10's DefaultHlsPlaylistParserFactory: makes the playlist parser, filtered by the
 * stream keys when there are any.
 */
public final class b_2 {

    private final List<c.e.a.c.r0.c_2> streamKeys;

    public b_2(List<c.e.a.c.r0.c_2> streamKeys) {
        this.streamKeys = streamKeys;
    }

    public ParsingLoadable.Parser<j0> createPlaylistParser() {
        HlsPlaylistParser parser = new HlsPlaylistParser();
        if (streamKeys == null || streamKeys.isEmpty()) {
            return parser;
        }
        return new c.e.a.c.r0.b_2<j0>(parser, streamKeys);
    }
}
