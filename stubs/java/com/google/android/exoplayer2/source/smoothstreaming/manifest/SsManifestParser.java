/*
 * Pulls only the root attributes and StreamIndex types out of the text with regular expressions,
 * naming each MIME type by appending "/mp4" (video gives video/mp4), where ExoPlayer's parser
 * reads the XML into a full SsManifest.
 */
package com.google.android.exoplayer2.source.smoothstreaming.manifest;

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
 * Stand-in for ExoPlayer 2.10's SsManifestParser: reads a SmoothStreaming manifest for its duration (Duration in
 * TimeScale units; a live one has none) and the types of its stream indexes.
 */
public class SsManifestParser implements ParsingLoadable.Parser<Timeline> {

    private static final long TIME_UNSET = -9223372036854775807L;
    private static final Pattern ROOT = Pattern.compile("<SmoothStreamingMedia\\b([^>]*)>");
    private static final Pattern STREAM_TYPE = Pattern.compile("<StreamIndex\\b[^>]*\\bType\\s*=\\s*\"([a-z]+)\"");

    @Override
    public Timeline parse(Uri uri, InputStream inputStream) throws IOException {
        String manifest = new String(com.google.android.exoplayer2.util.Util.toByteArray(inputStream), StandardCharsets.UTF_8);
        Matcher root = ROOT.matcher(manifest);
        if (!root.find()) {
            throw new IOException("Not a SmoothStreaming manifest: " + uri);
        }
        String attributes = root.group(1);
        long durationMs = TIME_UNSET;
        String duration = attribute(attributes, "Duration");
        String timeScale = attribute(attributes, "TimeScale");
        if (!"TRUE".equalsIgnoreCase(attribute(attributes, "IsLive")) && duration != null) {
            long scale = timeScale != null ? Long.parseLong(timeScale) : 10000000L;
            long units = Long.parseLong(duration);
            if (units > 0) {
                durationMs = units * 1000 / scale;
            }
        }
        Set<String> mimeTypes = new LinkedHashSet<>();
        Matcher type = STREAM_TYPE.matcher(manifest);
        while (type.find()) {
            mimeTypes.add(type.group(1) + "/mp4");
        }
        return new Timeline(durationMs, mimeTypes.toArray(new String[0]));
    }

    private static String attribute(String attributes, String name) {
        Matcher matcher = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(attributes);
        return matcher.find() ? matcher.group(1) : null;
    }
}
