/*
 * Scans the MPD text with regular expressions for a duration and representation MIME types, where
 * ExoPlayer's parser reads the XML into a full DashManifest of periods and adaptation sets.
 */
package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for ExoPlayer 2.10's DashManifestParser: reads an MPD for its duration (mediaPresentationDuration of a
 * static presentation; a dynamic one is live) and the MIME types of its representations.
 */
public class DashManifestParser implements ParsingLoadable.Parser<Timeline> {

    private static final long TIME_UNSET = -9223372036854775807L;
    private static final Pattern DYNAMIC = Pattern.compile("\\btype\\s*=\\s*\"dynamic\"");
    private static final Pattern DURATION = Pattern.compile("mediaPresentationDuration\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern MIME_TYPE = Pattern.compile("mimeType\\s*=\\s*\"([a-z]+/[^\"]*)\"");

    @Override
    public Timeline parse(Uri uri, InputStream inputStream) throws IOException {
        String mpd = new String(com.google.android.exoplayer2.util.Util.toByteArray(inputStream), StandardCharsets.UTF_8);
        if (!mpd.contains("<MPD")) {
            throw new IOException("Not a DASH manifest: " + uri);
        }
        long durationMs = TIME_UNSET;
        Matcher duration = DURATION.matcher(mpd);
        if (!DYNAMIC.matcher(mpd).find() && duration.find()) {
            durationMs = com.google.android.exoplayer2.util.Util.parseXsDuration(duration.group(1));
        }
        Set<String> mimeTypes = new LinkedHashSet<>();
        Matcher mimeType = MIME_TYPE.matcher(mpd);
        while (mimeType.find()) {
            mimeTypes.add(mimeType.group(1));
        }
        return new Timeline(durationMs, mimeTypes.toArray(new String[0]));
    }
}
