package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The backend stand-in's paths for live classes: web, video-meeting and YouTube classes with their time windows,
 * meeting details, class pages and recordings. The classes are the liveclass items of the courses' contents
 * (Courses' courseCatalog: each item's resource as the app reads it: type, start and end time, messages, meeting
 * number, password and join link). Its data (live.json):
 * <ul>
 * <li>liveMeetingKeys: the organisation's key and secret for the in-app meeting SDK.</li>
 * <li>liveRecordings: the recordings of classes, whether they are processed, and their length in seconds; a
 * processed one streams, and downloads where its course can be downloaded.</li>
 * </ul>
 * A class is live between its start and end time, ended after it. The meeting link, the in-app meeting's password
 * and the SDK key and secret go out encrypted, with a key of this stand-in's own, which the app's refusing key
 * library can't give it. A class watched is recorded in the learner's course report, as the time spent in it is
 * (Courses), where the course's progress is read. A course that isn't in the catalog is passed on (null) to the
 * next route of the same path.
 */
final class LiveClasses {

    /** The stand-in's own key for the meeting details it sends encrypted. */
    private static final byte[] MEETING_KEY = new byte[16];

    static {
        new SecureRandom().nextBytes(MEETING_KEY);
    }

    private LiveClasses() {
    }

    static void register(final Backend backend) {
        backend.route("GET", "v1/courses/{courseId}/liveclasses/{itemId}/get", request -> liveClass(backend, request));
        backend.route("GET", "courses/{courseId}/liveclasses/{itemId}/join", request -> classPage(backend, request));
        backend.route("GET", "courses/{courseId}/liveclasses/{itemId}/videos/{recordingId}/get", request -> recording(backend, request, false));
        backend.route("GET", "courses/{courseId}/liveclasses/{itemId}/videos/{recordingId}/index.m3u8", request -> recording(backend, request, true));
        backend.route("GET", "courses/{courseId}/videos/{itemId}/download/v1", request -> recordingPackage(backend, request));
        backend.route("POST", "courses/{courseId}/videos/{itemId}/completed", request -> completed(backend, request));
    }

    /**
     * A class's state now: seconds till it starts, live or ended, its messages, while live a web class's page (with
     * the learner's session) or a meeting's number, password and link, and for the in-app meeting the SDK key and
     * secret; with chatToken=true a chat token for the user.
     */
    private static Backend.Reply liveClass(Backend backend, Backend.Request request) throws JSONException {
        Courses.Access access = Courses.access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        JSONObject item = Courses.item(access.course, request.path(1), "liveclass");
        if (item == null) {
            return Backend.status(404, "No such live class in this course");
        }
        JSONObject resource = new JSONObject(item.getJSONObject("resource").toString());
        long start = resource.getLong("galridex:startTime");
        long now = System.currentTimeMillis();
        boolean live = live(resource);
        resource.put("galridex:title", item.getString("title"))
                .put("galridex:isLive", live)
                .put("galridex:streamEnded", now >= end(resource));
        JSONObject reply = new JSONObject().put("galridex:resource", resource)
                .put("secondsTillLive", Math.max(0, (start - now) / 1000))
                .put("chatToken", request.param("chatToken").equals("true") ? "chat-" + access.userId + "-" + item.getString("id") : "");
        String type = resource.getString("galridex:type");
        if (!live) {
            resource.remove("galridex:zoomJoinUrl");
            resource.remove("galridex:zoomMeetingId");
            resource.remove("galridex:zoomPassword");
        } else if (resource.has("galridex:zoomJoinUrl")) {
            resource.put("galridex:zoomJoinUrl", encrypt(resource.getString("galridex:zoomJoinUrl")));
        }
        if (type.equals("spayeezoom")) {
            JSONObject keys = backend.data().getJSONObject("liveMeetingKeys");
            if (live) {
                resource.put("galridex:zoomPassword", encrypt(resource.getString("galridex:zoomPassword")));
            }
            reply.put("sdkkey", encrypt(keys.getString("sdkkey"))).put("sdksecret", encrypt(keys.getString("sdksecret")));
        }
        if (live && type.equals("live")) {
            reply.put("url", Courses.base() + "courses/" + access.course.getString("_id") + "/liveclasses/" + item.getString("id")
                    + "/join?userId=" + access.userId + "&authToken=" + access.authToken);
        }
        return Backend.json(reply);
    }

    /** A web class's page, while the class is live, for a learner of its course (the session in the query). */
    private static Backend.Reply classPage(Backend backend, Backend.Request request) throws JSONException {
        Courses.Access access = Courses.access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        JSONObject item = Courses.item(access.course, request.path(1), "liveclass");
        if (item == null || !item.getJSONObject("resource").getString("galridex:type").equals("live")) {
            return Backend.status(404, "No such web class in this course");
        }
        if (!live(item.getJSONObject("resource"))) {
            return Backend.status(403, item.getString("title") + " is not live now");
        }
        String page = "<html><head><title>" + item.getString("title") + "</title></head><body><h1>" + item.getString("title")
                + "</h1><p>Live now: " + access.user.optString("fname") + " has joined.</p></body></html>";
        return Backend.bytes("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A class's recording: whether it is still processing or failed, and its description; or, once processed, its
     * HLS playlist (stream).
     */
    private static Backend.Reply recording(Backend backend, Backend.Request request, boolean stream) throws JSONException {
        Courses.Access access = Courses.access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        JSONObject recording = Backend.find(backend.data().getJSONArray("liveRecordings"), "_id", request.path(2));
        if (recording == null || !recording.getString("courseId").equals(request.path(0))
                || !recording.getString("liveclassId").equals(request.path(1))) {
            return Backend.status(404, "No such recording of this class");
        }
        if (stream) {
            return recording.getBoolean("underProcess") || !recording.getBoolean("completed")
                    ? Backend.status(409, "This recording is not ready") : Backend.playlist(recording.getInt("seconds"));
        }
        return Backend.json(new JSONObject().put("galridex:resource", new JSONObject()
                .put("galridex:underProcess", recording.getBoolean("underProcess"))
                .put("galridex:completed", recording.getBoolean("completed"))
                .put("galridex:description", recording.getString("description"))));
    }

    /**
     * The offline package of a class's processed recording, for a course that can be downloaded: its HLS stream,
     * encrypted as the course's videos are (Courses).
     */
    private static Backend.Reply recordingPackage(Backend backend, Backend.Request request) throws JSONException {
        Courses.Access access = Courses.access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        JSONObject item = Courses.item(access.course, request.path(1), "liveclass");
        if (item == null) {
            return null;
        }
        JSONObject recording = Backend.find(backend.data().getJSONArray("liveRecordings"), "_id",
                item.getJSONObject("resource").optString("galridex:recordingId"));
        if (recording == null || recording.getBoolean("underProcess") || !recording.getBoolean("completed")) {
            return Backend.status(409, "This class has no recording to download");
        }
        return Courses.hlsPackage(recording.getString("_id"), recording.getInt("seconds"), 2048);
    }

    /** Marks a class the learner watched completed in the course report. */
    private static Backend.Reply completed(Backend backend, Backend.Request request) throws JSONException {
        Courses.Access access = Courses.access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        if (Courses.item(access.course, request.path(1), "liveclass") == null) {
            return Backend.status(404, "No live class " + request.path(1) + " in this course");
        }
        Courses.itemReport(backend, access.userId, access.course, request.path(1)).put("completed", true);
        return Backend.json(new JSONObject().put("response", true));
    }

    private static boolean live(JSONObject resource) throws JSONException {
        long now = System.currentTimeMillis();
        return resource.getLong("galridex:startTime") <= now && now < end(resource);
    }

    /** A class without an end lasts an hour. */
    private static long end(JSONObject resource) throws JSONException {
        return resource.optLong("galridex:endTime", resource.getLong("galridex:startTime") + 3600000L);
    }

    /** AES-CBC under the stand-in's own key, as the app's format has it: the IV in 32 hex digits, then Base64. */
    private static String encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MEETING_KEY, "AES"), new IvParameterSpec(iv));
            StringBuilder hex = new StringBuilder();
            for (byte b : iv) {
                hex.append(String.format("%02x", b));
            }
            return hex + Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
