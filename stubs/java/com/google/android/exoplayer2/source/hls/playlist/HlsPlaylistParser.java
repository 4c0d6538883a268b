/*
 * A master playlist has no #EXT-X-ENDLIST, so it reads as live here, where ExoPlayer's parser
 * returns it as a master playlist of variants.
 */
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for ExoPlayer 2.10's HlsPlaylistParser, for media playlists: a playlist that ends (#EXT-X-ENDLIST)
 * lasts the sum of its segments (#EXTINF); one that doesn't is live.
 */
public final class HlsPlaylistParser implements ParsingLoadable.Parser<Timeline> {

    private static final long TIME_UNSET = -9223372036854775807L;

    @Override
    public Timeline parse(Uri uri, InputStream inputStream) throws IOException {
        String playlist = new String(com.google.android.exoplayer2.util.Util.toByteArray(inputStream), StandardCharsets.UTF_8);
        if (!playlist.trim().startsWith("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + uri);
        }
        double seconds = 0;
        boolean ended = false;
        for (String line : playlist.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                try {
                    seconds += Double.parseDouble(comma >= 0 ? value.substring(0, comma) : value);
                } catch (NumberFormatException e) {
                    throw new IOException("Bad #EXTINF in " + uri + ": " + line);
                }
            } else if (line.equals("#EXT-X-ENDLIST")) {
                ended = true;
            }
        }
        return new Timeline(ended ? Math.round(seconds * 1000) : TIME_UNSET);
    }
}
