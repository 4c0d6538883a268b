package c.e.a.c.s0.v0;

import android.net.Uri;

import c.e.a.c.j0;
import c.e.a.c.v0.ParsingLoadable;
import c.e.a.c.v0.k;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Stand-in for ExoPlayer 2.10's HlsMediaSource: an HLS stream. Preparing loads the playlist; a master playlist
 * leads to its first variant's media playlist, which the playlist parser reads.
 */
public final class l implements c.e.a.c.s0.d0 {

    private static final ParsingLoadable.Parser<String> TEXT = new ParsingLoadable.Parser<String>() {
        @Override
        public String parse(Uri uri, InputStream inputStream) throws IOException {
            return new String(c.e.a.c.w0.i0.toByteArray(inputStream), StandardCharsets.UTF_8);
        }
    };

    private final Uri playlistUri;
    private final k.a_2 dataSourceFactory;
    private final ParsingLoadable.Parser<j0> playlistParser;

    private l(Uri playlistUri, k.a_2 dataSourceFactory, ParsingLoadable.Parser<j0> playlistParser) {
        this.playlistUri = playlistUri;
        this.dataSourceFactory = dataSourceFactory;
        this.playlistParser = playlistParser;
    }

    @Override
    public j0 prepareSource() throws IOException {
        String playlist = ParsingLoadable.load(dataSourceFactory.createDataSource(), TEXT, playlistUri);
        String variant = firstVariant(playlist);
        if (variant == null) {
            return playlistParser.parse(playlistUri,
                    new ByteArrayInputStream(playlist.getBytes(StandardCharsets.UTF_8)));
        }
        Uri variantUri = Uri.parse(URI.create(playlistUri.toString()).resolve(variant).toString());
        return ParsingLoadable.load(dataSourceFactory.createDataSource(), playlistParser, variantUri);
    }

    /** The URI line after the first #EXT-X-STREAM-INF of a master playlist, or null for a media playlist. */
    private static String firstVariant(String playlist) {
        boolean streamInfo = false;
        for (String line : playlist.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                streamInfo = true;
            } else if (streamInfo && !line.isEmpty() && !line.startsWith("#")) {
                return line;
            }
        }
        return null;
    }

    /** Stand-in for HlsMediaSource.Factory. */
    public static final class b_2 {

        private final k.a_2 dataSourceFactory;
        private c.e.a.c.s0.v0.r.b_2 playlistParserFactory =
                new c.e.a.c.s0.v0.r.b_2(Collections.<c.e.a.c.r0.c_2>emptyList());

        public b_2(k.a_2 dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /** setPlaylistParserFactory */
        public b_2 d(c.e.a.c.s0.v0.r.b_2 playlistParserFactory) {
            this.playlistParserFactory = playlistParserFactory;
            return this;
        }

        /** createMediaSource */
        public l b(Uri playlistUri) {
            return new l(playlistUri, dataSourceFactory, playlistParserFactory.createPlaylistParser());
        }
    }
}
