/*
 * Maps each player path to a handler that reads and changes the JSON held by backend.data() in
 * place. The item handlers share one order of checks: find the course, then refuse (a signed-in,
 * enrolled user unless it is a preview), then find the item by type and its preview flag, and only
 * then build the reply. The recording handlers add to the playerProgress, videoSessions and
 * pdfBookmarks arrays or change their entries. The media route builds its bytes each time from a
 * playerMedia entry: a playlist text, MP4 header boxes with an empty mdat, or a small PDF.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The backend stand-in's paths for the course item players: video, audio, live-stream, web-embedded video, PDF, SCORM
 * and item descriptions. Its data (players.json): the courses whose items the players load ("playerCourses": who is
 * enrolled, each item's resource as the app reads it, its stream and qualities), the media files the stand-in
 * makes and serves itself ("playerMedia": HLS playlists, MP4 boxes with their duration and tracks, PDFs of some
 * pages), and what the players record: time spent and completion by user and item ("playerProgress"), PDF page
 * bookmarks ("pdfBookmarks") and library video viewing sessions ("videoSessions").
 *
 * A course that isn't in playerCourses, or a bookmark that isn't in pdfBookmarks, is passed on (null) to the next
 * route of the same path, which other areas may keep over their own data.
 */
final class Players {

    private Players() {
    }

    static void register(final Backend backend) {
        backend.route("GET", "courses/{courseId}/videos/{itemId}/get", request -> videoMeta(backend, request, false));
        backend.route("GET", "preview/courses/{courseId}/videos/{itemId}/get", request -> videoMeta(backend, request, true));
        backend.route("GET", "v1/courses/{courseId}/videos/{itemId}/index.m3u8", request -> stream(backend, request, false));
        backend.route("GET", "v1/preview/courses/{courseId}/videos/{itemId}/index.m3u8",
                request -> stream(backend, request, true));
        backend.route("GET", "v1/courses/{courseId}/pdfs/{itemId}/get", request -> pdfMeta(backend, request, false));
        backend.route("GET", "v1/preview/courses/{courseId}/pdfs/{itemId}/get", request -> pdfMeta(backend, request, true));
        backend.route("GET", "courses/{courseId}/pdfs/{itemId}/download", request -> pdfDownload(backend, request));
        backend.route("GET", "v1/courses/{courseId}/articles/{itemId}/get", request -> fileMeta(backend, request, false));
        backend.route("GET", "preview/courses/{courseId}/articles/{itemId}/get", request -> fileMeta(backend, request, true));
        backend.route("GET", "courses/{courseId}/articles/{itemId}/get", request -> page(backend, request, "article", false));
        backend.route("GET", "courses/{courseId}/scorms/{itemId}/render/index.html",
                request -> page(backend, request, "scorm", false));
        backend.route("GET", "preview/courses/{courseId}/scorms/{itemId}/render/index.html",
                request -> page(backend, request, "scorm", true));
        backend.route("POST", "courses/{courseId}/items/{itemId}/completed", request -> complete(backend, request));
        backend.route("POST", "courses/{courseId}/time/update", request -> timeUpdate(backend, request));
        backend.route("POST", "users/videoSession/create", request -> createVideoSession(backend, request));
        backend.route("POST", "users/videoSession/time/update", request -> videoSessionTime(backend, request));
        backend.route("GET", "bookmark/pdf/page/getAllByPdfId", request -> bookmarks(backend, request));
        backend.route("POST", "bookmark/pdf/page/add", request -> addBookmark(backend, request));
        backend.route("POST", "bookmark/delNote", request -> deleteBookmark(backend, request, true));
        backend.route("POST", "bookmark/delete", request -> deleteBookmark(backend, request, false));
        backend.route("GET", "media/{name}", request -> media(backend, request.path(0)));
    }

    // Item metadata

    /**
     * A video or audio item's resource as the app reads it, with its media links made absolute and a time-based
     * item's isAvailable worked out from its window. Enrolled users only; a preview only for items that have one.
     */
    private static Backend.Reply videoMeta(Backend backend, Backend.Request request, boolean preview)
            throws JSONException {
        JSONObject course = course(backend, request.path(0));
        if (course == null) {
            return null;
        }
        Backend.Reply refused = refuse(backend, request, course, preview);
        if (refused != null) {
            return refused;
        }
        JSONObject item = item(course, request.path(1), "video", "audio");
        if (item == null || (preview && !item.optBoolean("preview"))) {
            return itemMissing(item, preview);
        }
        JSONObject resource = new JSONObject(item.getJSONObject("resource").toString());
        resource.put("galridex:title", item.getString("title"));
        for (String key : new String[]{"galridex:link", "galridex:uploadVideoOnlineLink"}) {
            if (resource.has(key)) {
                resource.put(key, absolute(resource.getString(key)));
            }
        }
        if ("timebased".equals(resource.optString("galridex:availability"))) {
            resource.put("galridex:isAvailable", inWindow(resource.getLong("galridex:startTime"),
                    resource.getLong("galridex:endTime")));
        }
        return Backend.json(new JSONObject().put("_id", item.getString("_id")).put("galridex:resource", resource));
    }

    /** The HLS playlist of an uploaded item, for an enrolled user (the session in the query) or a preview. */
    private static Backend.Reply stream(Backend backend, Backend.Request request, boolean preview)
            throws JSONException {
        JSONObject course = course(backend, request.path(0));
        if (course == null) {
            return null;
        }
        Backend.Reply refused = refuse(backend, request, course, preview);
        if (refused != null) {
            return refused;
        }
        JSONObject item = item(course, request.path(1), "video", "audio");
        if (item == null || !item.has("stream") || (preview && !item.optBoolean("preview"))) {
            return itemMissing(item, preview);
        }
        return media(backend, item.getString("stream"));
    }

    /** A PDF item: its availability, download and watermark permissions and the URL of the document. */
    private static Backend.Reply pdfMeta(Backend backend, Backend.Request request, boolean preview)
            throws JSONException {
        JSONObject course = course(backend, request.path(0));
        if (course == null) {
            return null;
        }
        Backend.Reply refused = refuse(backend, request, course, preview);
        if (refused != null) {
            return refused;
        }
        JSONObject item = item(course, request.path(1), "pdf");
        if (item == null || (preview && !item.optBoolean("preview"))) {
            return itemMissing(item, preview);
        }
        JSONObject resource = item.getJSONObject("resource");
        JSONObject reply = new JSONObject()
                .put("url", absolute("media/" + resource.getString("media")))
                .put("allowDownload", resource.optBoolean("allowDownload"))
                .put("allowWatermark", resource.optBoolean("allowWatermark"));
        if ("timebased".equals(resource.optString("availability"))) {
            reply.put("availability", "timebased")
                    .put("startTime", resource.getLong("startTime"))
                    .put("endTime", resource.getLong("endTime"))
                    .put("isAvailable", inWindow(resource.getLong("startTime"), resource.getLong("endTime")));
        }
        return Backend.json(reply);
    }

    /** The download URL of a PDF item whose download is allowed. */
    private static Backend.Reply pdfDownload(Backend backend, Backend.Request request) throws JSONException {
        JSONObject course = course(backend, request.path(0));
        if (course == null) {
            return null;
        }
        Backend.Reply refused = refuse(backend, request, course, false);
        if (refused != null) {
            return refused;
        }
        JSONObject item = item(course, request.path(1), "pdf");
        if (item == null) {
            return itemMissing(null, false);
        }
        JSONObject resource = item.getJSONObject("resource");
        if (!resource.optBoolean("allowDownload")) {
            return Backend.status(403, "This document can't be downloaded");
        }
        return Backend.json(new JSONObject().put("url", absolute("media/" + resource.getString("media"))));
    }

    /** A file item's description, at the top level as the file screen reads it. */
    private static Backend.Reply fileMeta(Backend backend, Backend.Request request, boolean preview)
            throws JSONException {
        JSONObject course = course(backend, request.path(0));
        if (course == null) {
            return null;
        }
        Backend.Reply refused = refuse(backend, request, course, preview);
        if (refused != null) {
            return refused;
        }
        JSONObject item = item(course, request.path(1), "file");
        if (item == null || (preview && !item.optBoolean("preview"))) {
            return itemMissing(item, preview);
        }
        JSONObject reply = new JSONObject(item.getJSONObject("resource").toString());
        reply.put("galridex:title", item.getString("title"));
        if ("timebased".equals(reply.optString("galridex:availability"))) {
            reply.put("galridex:isAvailable", inWindow(reply.getLong("galridex:startTime"),
                    reply.getLong("galridex:endTime")));
        }
        return Backend.json(reply);
    }

    /** The page a web view shows for an article or a SCORM package (the session in the query or in cookies). */
    private static Backend.Reply page(Backend backend, Backend.Request request, String type, boolean preview)
            throws JSONException {
        JSONObject course = course(backend, request.path(0));
        if (course == null) {
            return null;
        }
        Backend.Reply refused = refuse(backend, request, course, preview);
        if (refused != null) {
            return refused;
        }
        JSONObject item = item(course, request.path(1), type);
        if (item == null || (preview && !item.optBoolean("preview"))) {
            return itemMissing(item, preview);
        }
        return Backend.bytes("text/html; charset=utf-8",
                item.getJSONObject("resource").getString("html").getBytes(StandardCharsets.UTF_8));
    }

    // What the players record

    /**
     * Marks an item completed for the user, with the seconds spent on it since the last report. A user who is not
     * enrolled is told so in the message the app shows (response false).
     */
    private static Backend.Reply complete(Backend backend, Backend.Request request) throws JSONException {
        JSONObject course = course(backend, request.path(0));
        if (course == null) {
            return null;
        }
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        if (!enrolled(course, user)) {
            return Backend.json(new JSONObject().put("response", false)
                    .put("message", "You are not enrolled in " + course.getString("title")));
        }
        JSONObject item = item(course, request.path(1));
        if (item == null) {
            return Backend.json(new JSONObject().put("response", false)
                    .put("message", "This item is no longer part of the course"));
        }
        JSONObject progress = progress(backend, user.getString("_id"), course, item.getString("_id"));
        progress.put("timeSpent", progress.optLong("timeSpent") + seconds(request.param("time")));
        progress.put("completed", true);
        progress.put("completedAt", System.currentTimeMillis());
        return Backend.json(new JSONObject().put("response", true).put("message", "Item marked as completed"));
    }

    /**
     * Adds seconds spent on an item. A course watched by viewing hours answers the seconds its user has left.
     */
    private static Backend.Reply timeUpdate(Backend backend, Backend.Request request) throws JSONException {
        JSONObject course = course(backend, request.path(0));
        if (course == null) {
            return null;
        }
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        if (!enrolled(course, user)) {
            return Backend.status(403, "You are not enrolled in " + course.getString("title"));
        }
        JSONObject item = item(course, request.param("itemId"));
        if (item == null) {
            return Backend.status(404, "No item " + request.param("itemId") + " in this course");
        }
        long time = seconds(request.param("time"));
        JSONObject progress = progress(backend, user.getString("_id"), course, item.getString("_id"));
        progress.put("timeSpent", progress.optLong("timeSpent") + time);
        JSONObject reply = new JSONObject().put("response", true);
        if (course.has("viewingSeconds")) {
            long spent = 0;
            JSONArray all = backend.data().getJSONArray("playerProgress");
            for (int i = 0; i < all.length(); i++) {
                JSONObject entry = all.getJSONObject(i);
                if (entry.getString("userId").equals(user.getString("_id"))
                        && entry.getString("courseId").equals(course.getString("_id"))) {
                    spent += entry.optLong("timeSpent");
                }
            }
            reply.put("timeRemaining", Math.max(0, course.getLong("viewingSeconds") - spent));
        }
        return Backend.json(reply);
    }

    /** Opens a viewing session for a library video; its watch time is added to it. */
    private static Backend.Reply createVideoSession(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        if (request.param("videoId").isEmpty()) {
            return Backend.status(400, "videoId is required");
        }
        JSONObject session = new JSONObject()
                .put("_id", "session-" + UUID.randomUUID())
                .put("userId", user.getString("_id"))
                .put("videoId", request.param("videoId"))
                .put("videoTitle", request.param("videoTitle"))
                .put("videoType", request.param("videoType"))
                .put("pubId", request.param("pubId"))
                .put("time", 0)
                .put("createdDate", System.currentTimeMillis());
        backend.data().getJSONArray("videoSessions").put(session);
        return Backend.json(new JSONObject().put("response", true).put("sessionId", session.getString("_id")));
    }

    /** Adds seconds to the user's latest viewing session of the video. */
    private static Backend.Reply videoSessionTime(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONArray sessions = backend.data().getJSONArray("videoSessions");
        for (int i = sessions.length() - 1; i >= 0; i--) {
            JSONObject session = sessions.getJSONObject(i);
            if (session.getString("userId").equals(user.getString("_id"))
                    && session.getString("videoId").equals(request.param("videoId"))) {
                session.put("time", session.getLong("time") + seconds(request.param("time")));
                return Backend.json(new JSONObject().put("response", true).put("time", session.getLong("time")));
            }
        }
        return Backend.status(404, "No viewing session for video " + request.param("videoId"));
    }

    // PDF page bookmarks

    /** The user's bookmarks on a PDF item, page order. */
    private static Backend.Reply bookmarks(Backend backend, Backend.Request request) throws JSONException {
        JSONObject course = course(backend, request.param("courseId"));
        if (course == null) {
            return null;
        }
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        if (!enrolled(course, user)) {
            return Backend.status(403, "You are not enrolled in " + course.getString("title"));
        }
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = backend.data().getJSONArray("pdfBookmarks");
        for (int i = 0; i < all.length(); i++) {
            JSONObject bookmark = all.getJSONObject(i);
            if (bookmark.getString("userId").equals(user.getString("_id"))
                    && bookmark.getString("courseId").equals(request.param("courseId"))
                    && bookmark.getString("pdfId").equals(request.param("pdfId"))) {
                found.add(bookmark);
            }
        }
        found.sort((a, b) -> Integer.compare(a.optInt("pdfPage"), b.optInt("pdfPage")));
        JSONArray reply = new JSONArray();
        for (JSONObject bookmark : found) {
            reply.put(new JSONObject()
                    .put("_id", bookmark.getString("_id"))
                    .put("notes", bookmark.getString("notes"))
                    .put("pdfPage", bookmark.getInt("pdfPage"))
                    .put("createdDate", bookmark.getJSONObject("createdDate")));
        }
        return Backend.json(reply);
    }

    /** Bookmarks a page of a PDF item with a note (one bookmark a page: a second one replaces the note). */
    private static Backend.Reply addBookmark(Backend backend, Backend.Request request) throws JSONException {
        JSONObject course = course(backend, request.param("courseId"));
        if (course == null) {
            return null;
        }
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        if (!enrolled(course, user)) {
            return Backend.json(new JSONObject().put("response", false)
                    .put("message", "You are not enrolled in " + course.getString("title")));
        }
        if (item(course, request.param("pdfId"), "pdf") == null) {
            return Backend.json(new JSONObject().put("response", false).put("message", "No such document"));
        }
        int page;
        try {
            page = Integer.parseInt(request.param("pdfPage"));
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (page < 1) {
            return Backend.json(new JSONObject().put("response", false).put("message", "No such page"));
        }
        JSONArray all = backend.data().getJSONArray("pdfBookmarks");
        for (int i = 0; i < all.length(); i++) {
            JSONObject bookmark = all.getJSONObject(i);
            if (bookmark.getString("userId").equals(user.getString("_id"))
                    && bookmark.getString("pdfId").equals(request.param("pdfId"))
                    && bookmark.getString("courseId").equals(request.param("courseId"))
                    && bookmark.getInt("pdfPage") == page) {
                bookmark.put("notes", request.param("notes"));
                return Backend.json(new JSONObject().put("response", true).put("id", bookmark.getString("_id")));
            }
        }
        JSONObject bookmark = new JSONObject()
                .put("_id", "bookmark-" + UUID.randomUUID())
                .put("userId", user.getString("_id"))
                .put("courseId", request.param("courseId"))
                .put("pdfId", request.param("pdfId"))
                .put("pdfPage", page)
                .put("notes", request.param("notes"))
                .put("createdDate", new JSONObject().put("$date", isoNow()));
        all.put(bookmark);
        return Backend.json(new JSONObject().put("response", true).put("id", bookmark.getString("_id")));
    }

    /** Deletes one of the user's PDF bookmarks, or only clears its note. */
    private static Backend.Reply deleteBookmark(Backend backend, Backend.Request request, boolean noteOnly)
            throws JSONException {
        JSONArray all = backend.data().getJSONArray("pdfBookmarks");
        int index = -1;
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("_id").equals(request.param("id"))) {
                index = i;
            }
        }
        if (index < 0) {
            return null;
        }
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject bookmark = all.getJSONObject(index);
        if (!bookmark.getString("userId").equals(user.getString("_id"))) {
            return Backend.status(403, "This bookmark belongs to another user");
        }
        if (noteOnly) {
            bookmark.put("notes", "");
        } else {
            all.remove(index);
        }
        return Backend.json(new JSONObject().put("response", true));
    }

    // Media the stand-in makes itself

    /** An HLS playlist, an MP4 file (its boxes: duration and tracks) or a PDF, made from playerMedia. */
    private static Backend.Reply media(Backend backend, String name) throws JSONException {
        JSONObject media = backend.data().getJSONObject("playerMedia").optJSONObject(name);
        if (media == null) {
            return Backend.status(404, "No media " + name);
        }
        switch (media.getString("kind")) {
            case "hls":
                return Backend.bytes("application/vnd.apple.mpegurl", playlist(media).getBytes(StandardCharsets.UTF_8));
            case "mp4":
                return Backend.bytes("video/mp4", mp4(media.getLong("durationMs"), media.getJSONArray("tracks")));
            default:
                return Backend.bytes("application/pdf", pdf(media.getString("title"), media.getInt("pages")));
        }
    }

    /** A media playlist of the segments' lengths; a live one has no end. */
    private static String playlist(JSONObject media) throws JSONException {
        JSONArray segments = media.getJSONArray("segments");
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        int longest = 0;
        for (int i = 0; i < segments.length(); i++) {
            longest = Math.max(longest, (int) Math.ceil(segments.getDouble(i)));
        }
        out.append("#EXT-X-TARGETDURATION:").append(longest).append('\n');
        out.append("#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < segments.length(); i++) {
            out.append(String.format(Locale.US, "#EXTINF:%.3f,\nsegment-%d.ts\n", segments.getDouble(i), i));
        }
        if (!media.optBoolean("live")) {
            out.append("#EXT-X-ENDLIST\n");
        }
        return out.toString();
    }

    /** An MP4 file's boxes: ftyp, then moov with the movie header (duration, ms timescale) and a track a kind. */
    private static byte[] mp4(long durationMs, JSONArray tracks) throws JSONException {
        ByteArrayOutputStream movie = new ByteArrayOutputStream();
        byte[] header = new byte[100];
        put32(header, 12, 1000);
        put32(header, 16, durationMs);
        put32(header, 20, 0x00010000);
        header[24] = 1;
        put32(header, 36, 0x00010000);
        put32(header, 52, 0x00010000);
        put32(header, 68, 0x40000000);
        put32(header, 96, tracks.length() + 1);
        write(movie, box("mvhd", header));
        for (int i = 0; i < tracks.length(); i++) {
            String kind = tracks.getString(i);
            byte[] name = ("vide".equals(kind) ? "VideoHandler\0" : "SoundHandler\0").getBytes(StandardCharsets.US_ASCII);
            byte[] handler = new byte[24 + name.length];
            System.arraycopy(kind.getBytes(StandardCharsets.US_ASCII), 0, handler, 8, 4);
            System.arraycopy(name, 0, handler, 24, name.length);
            write(movie, box("trak", box("mdia", box("hdlr", handler))));
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        write(file, box("ftyp", "isom\0\0\2\0isomiso2mp41".getBytes(StandardCharsets.US_ASCII)));
        write(file, box("moov", movie.toByteArray()));
        write(file, box("mdat", new byte[0]));
        return file.toByteArray();
    }

    /** A PDF of the given number of pages, each saying the title and its page number. */
    private static byte[] pdf(String title, int pages) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        int fontId = 3 + pages * 2;
        for (int page = 0; page < pages; page++) {
            kids.append(3 + page * 2).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        for (int page = 0; page < pages; page++) {
            String text = "BT /F1 18 Tf 40 340 Td (" + title.replaceAll("[()\\\\]", "") + " - page " + (page + 1)
                    + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Contents " + (4 + page * 2)
                    + " 0 R /Resources << /Font << /F1 " + fontId + " 0 R >> >> >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            out.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] box(String type, byte[] body) {
        byte[] box = new byte[8 + body.length];
        put32(box, 0, box.length);
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, box, 4, 4);
        System.arraycopy(body, 0, box, 8, body.length);
        return box;
    }

    private static void put32(byte[] data, int offset, long value) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    // Data helpers

    private static JSONObject course(Backend backend, String courseId) throws JSONException {
        return Backend.find(backend.data().getJSONArray("playerCourses"), "_id", courseId);
    }

    /** An item of the course, of one of the given types (any type when none is given). */
    private static JSONObject item(JSONObject course, String itemId, String... types) throws JSONException {
        JSONObject item = Backend.find(course.getJSONArray("items"), "_id", itemId);
        if (item == null || types.length == 0) {
            return item;
        }
        for (String type : types) {
            if (type.equals(item.getString("type"))) {
                return item;
            }
        }
        return null;
    }

    private static boolean enrolled(JSONObject course, JSONObject user) throws JSONException {
        JSONArray users = course.getJSONArray("enrolledUserIds");
        for (int i = 0; i < users.length(); i++) {
            if (users.getString(i).equals(user.getString("_id"))) {
                return true;
            }
        }
        return false;
    }

    /** For an enrolled item, the session's refusal or "not enrolled"; null when the user may go on. */
    private static Backend.Reply refuse(Backend backend, Backend.Request request, JSONObject course, boolean preview)
            throws JSONException {
        if (preview) {
            return null;
        }
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        if (!enrolled(course, user)) {
            return Backend.status(403, "You are not enrolled in " + course.getString("title"));
        }
        return null;
    }

    private static Backend.Reply itemMissing(JSONObject item, boolean preview) throws JSONException {
        if (item != null && preview) {
            return Backend.status(403, "This item has no preview");
        }
        return Backend.status(404, "No such item in this course");
    }

    private static JSONObject findProgress(Backend backend, String userId, String courseId, String itemId)
            throws JSONException {
        JSONArray all = backend.data().getJSONArray("playerProgress");
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            if (entry.getString("userId").equals(userId) && entry.getString("courseId").equals(courseId)
                    && entry.getString("itemId").equals(itemId)) {
                return entry;
            }
        }
        return null;
    }

    private static JSONObject progress(Backend backend, String userId, JSONObject course, String itemId)
            throws JSONException {
        JSONObject entry = findProgress(backend, userId, course.getString("_id"), itemId);
        if (entry == null) {
            entry = new JSONObject().put("userId", userId).put("courseId", course.getString("_id"))
                    .put("itemId", itemId).put("timeSpent", 0).put("completed", false);
            backend.data().getJSONArray("playerProgress").put(entry);
        }
        return entry;
    }

    private static long seconds(String value) {
        try {
            return Math.max(0, Long.parseLong(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean inWindow(long start, long end) {
        long now = System.currentTimeMillis();
        return now >= start && now <= end;
    }

    /** A media path of the stand-in ("media/x.m3u8") as the absolute URL the app loads. */
    private static String absolute(String link) {
        if (!link.startsWith("media/")) {
            return link;
        }
        return System.getProperty("reader.api.url", "https://localhost/readerapi/") + link;
    }

    private static String isoNow() {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date());
    }
}
