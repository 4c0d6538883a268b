package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2.10's ProgressiveMediaSource: a media file read through a data source. Preparing reads
 * the file's top-level boxes; an MP4 file gives its duration (mvhd) and track kinds (hdlr), any other file plays
 * with an unknown duration. A file that can't be opened fails the preparation.
 */
public final class ProgressiveMediaSource implements MediaSource {

    private static final long TIME_UNSET = -9223372036854775807L;
    private static final int MAX_MOVIE_BOX = 16 * 1024 * 1024;

    private final Uri uri;
    private final com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory;

    private ProgressiveMediaSource(Uri uri, com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public com.google.android.exoplayer2.Timeline prepareSource() throws IOException {
        long offset = 0;
        for (int box = 0; box < 64; box++) {
            com.google.android.exoplayer2.upstream.DataSource dataSource = dataSourceFactory.createDataSource();
            try {
                dataSource.open(uri, offset);
                byte[] header = new byte[16];
                if (!readFully(dataSource, header, 0, 8)) {
                    break;
                }
                long size = readUnsignedInt(header, 0);
                String type = new String(header, 4, 4, StandardCharsets.US_ASCII);
                int headerSize = 8;
                if (size == 1) {
                    if (!readFully(dataSource, header, 8, 8)) {
                        break;
                    }
                    size = readUnsignedInt(header, 8) << 32 | readUnsignedInt(header, 12);
                    headerSize = 16;
                }
                if (box == 0 && !"ftyp".equals(type)) {
                    // A file that does not start with ftyp, even a well-formed MP3 or WebM, plays
                    // with an unknown duration here instead of going through ExoPlayer's other
                    // extractors. An unrecognised file also does not fail with
                    // UnrecognizedInputFormatException as it would there.
                    break;
                }
                if ("moov".equals(type)) {
                    if (size < headerSize || size - headerSize > MAX_MOVIE_BOX) {
                        break;
                    }
                    byte[] movie = new byte[(int) (size - headerSize)];
                    if (!readFully(dataSource, movie, 0, movie.length)) {
                        break;
                    }
                    long[] duration = {TIME_UNSET};
                    List<String> tracks = new ArrayList<>();
                    readBoxes(movie, 0, movie.length, duration, tracks);
                    return new com.google.android.exoplayer2.Timeline(duration[0], tracks.toArray(new String[0]));
                }
                // Size 0 means the box runs to the end of the file.
                if (size < headerSize) {
                    break;
                }
                offset += size;
            } finally {
                dataSource.close();
            }
        }
        return new com.google.android.exoplayer2.Timeline(TIME_UNSET);
    }

    private static void readBoxes(byte[] data, int start, int end, long[] duration, List<String> tracks) {
        int position = start;
        while (position + 8 <= end) {
            long size = readUnsignedInt(data, position);
            String type = new String(data, position + 4, 4, StandardCharsets.US_ASCII);
            if (size < 8 || position + size > end) {
                return;
            }
            int body = position + 8;
            int boxEnd = (int) (position + size);
            if ("trak".equals(type) || "mdia".equals(type)) {
                readBoxes(data, body, boxEnd, duration, tracks);
            } else if ("mvhd".equals(type) && body + 32 <= boxEnd) {
                boolean version1 = data[body] == 1;
                long timescale = readUnsignedInt(data, version1 ? body + 20 : body + 12);
                long units = version1
                        ? readUnsignedInt(data, body + 24) << 32 | readUnsignedInt(data, body + 28)
                        : readUnsignedInt(data, body + 16);
                boolean unknown = version1 ? units == -1L : units == 0xFFFFFFFFL;
                if (timescale > 0 && !unknown) {
                    duration[0] = units * 1000 / timescale;
                }
            } else if ("hdlr".equals(type) && body + 12 <= boxEnd) {
                String handler = new String(data, body + 8, 4, StandardCharsets.US_ASCII);
                if ("vide".equals(handler)) {
                    // Tracks get the container MIME type here, while ExoPlayer's formats carry the
                    // codec's type, such as video/avc or audio/mp4a-latm. Text and other tracks
                    // are dropped here.
                    tracks.add("video/mp4");
                } else if ("soun".equals(handler)) {
                    tracks.add("audio/mp4");
                }
            }
            position = boxEnd;
        }
    }

    private static boolean readFully(com.google.android.exoplayer2.upstream.DataSource dataSource, byte[] buffer, int offset, int length)
            throws IOException {
        int done = 0;
        while (done < length) {
            int read = dataSource.read(buffer, offset + done, length - done);
            if (read == -1) {
                return false;
            }
            done += read;
        }
        return true;
    }

    private static long readUnsignedInt(byte[] data, int offset) {
        return (data[offset] & 0xFFL) << 24 | (data[offset + 1] & 0xFFL) << 16
                | (data[offset + 2] & 0xFFL) << 8 | (data[offset + 3] & 0xFFL);
    }

    /** Stand-in for ProgressiveMediaSource.Factory. */
    public static final class Factory {

        private final com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory;

        public Factory(com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(uri, dataSourceFactory);
        }
    }
}
