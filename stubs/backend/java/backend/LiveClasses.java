package backend;

import org.json.JSONArray;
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
 * The backend stand-in's paths for live classes: web, video-meeting and YouTube classes with their time windows and meeting details.
 * Its data (live.json):
 * <ul>
 * <li>liveCourses: the courses of live classes, who is enrolled, and each class's resource as the app reads it
 * (type, start and end time, messages, meeting number, password and join link; a web class's page, classUrl).</li>
 * <li>liveMeetingKeys: the organisation's key and secret for the in-app meeting SDK.</li>
 * <li>liveRecordings: the recordings of classes and whether they are processed.</li>
 * <li>liveProgress: what the class screens record: time spent and completion by user and class.</li>
 * </ul>
 * A class is live between its start and end time, ended after it. The meeting link, the in-app meeting's password
 * and the SDK key and secret go out encrypted, with a key of this stand-in's own, which the app's refusing key
 * library can't give it. A course that isn't in liveCourses is passed on (null) to the next route of the same path.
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
        backend.route("GET", "courses/{courseId}/liveclasses/{itemId}/videos/{recordingId}/get", request -> recording(backend, request));
        backend.route("POST", "courses/{courseId}/time/update", request -> timeUpdate(backend, request));
        backend.route("POST", "courses/{courseId}/videos/{itemId}/completed", request -> completed(backend, request));
    }

    /**
     * A class's state now: seconds till it starts, live or ended, its messages, while live a web class's page or a
     * meeting's number, password and link, and for the in-app meeting the SDK key and secret; with chatToken=true a
     * chat token for the user.
     */
    private static Backend.Reply liveClass(Backend backend, Backend.Request request) throws JSONException {
        JSONObject course = course(backend, request.path(0));
        if (course == null) {
            return null;
        }
        Backend.Reply refused = refuse(backend, request, course);
        if (refused != null) {
            return refused;
        }
        JSONObject item = Backend.find(course.getJSONArray("items"), "_id", request.path(1));
        if (item == null || !item.getString("type").equals("liveclass")) {
            return Backend.status(404, "No such live class in this course");
        }
        JSONObject resource = new JSONObject(item.getJSONObject("resource").toString());
        long start = resource.getLong("galridex:startTime");
        long end = resource.getLong("galridex:endTime");
        long now = System.currentTimeMillis();
        boolean live = start <= now && now < end;
        resource.put("galridex:title", item.getString("title"))
                .put("galridex:isLive", live)
                .put("galridex:streamEnded", now >= end);
        JSONObject reply = new JSONObject().put("galridex:resource", resource)
                .put("secondsTillLive", Math.max(0, (start - now) / 1000))
                .put("chatToken", request.param("chatToken").equals("true")
                        ? "chat-" + request.param("userId") + "-" + item.getString("_id") : "");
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
        if (live && item.has("classUrl")) {
            reply.put("url", item.getString("classUrl"));
        }
        return Backend.json(reply);
    }

    /** A class's recording: whether it is still processing or failed, and its description. */
    private static Backend.Reply recording(Backend backend, Backend.Request request) throws JSONException {
        JSONObject course = course(backend, request.path(0));
        if (course == null) {
            return null;
        }
        Backend.Reply refused = refuse(backend, request, course);
        if (refused != null) {
            return refused;
        }
        JSONObject recording = Backend.find(backend.data().getJSONArray("liveRecordings"), "_id", request.path(2));
        if (recording == null || !recording.getString("courseId").equals(request.path(0))
                || !recording.getString("liveclassId").equals(request.path(1))) {
            return Backend.status(404, "No such recording of this class");
        }
        return Backend.json(new JSONObject().put("galridex:resource", new JSONObject()
                .put("galridex:underProcess", recording.getBoolean("underProcess"))
                .put("galridex:completed", recording.getBoolean("completed"))
                .put("galridex:description", recording.getString("description"))));
    }

    /** Adds the seconds spent in a class (itemId, time) to the user's progress. */
    private static Backend.Reply timeUpdate(Backend backend, Backend.Request request) throws JSONException {
        JSONObject course = course(backend, request.path(0));
        if (course == null) {
            return null;
        }
        Backend.Reply refused = refuse(backend, request, course);
        if (refused != null) {
            return refused;
        }
        if (Backend.find(course.getJSONArray("items"), "_id", request.param("itemId")) == null) {
            return Backend.status(404, "No item " + request.param("itemId") + " in this course");
        }
        long time;
        try {
            time = Math.max(0, Long.parseLong(request.param("time")));
        } catch (NumberFormatException e) {
            return Backend.status(400, "time must be a number of seconds");
        }
        JSONObject progress = progress(backend, request.param("userId"), request.path(0), request.param("itemId"));
        progress.put("timeSpent", progress.getLong("timeSpent") + time);
        return Backend.json(new JSONObject().put("response", true));
    }

    /** Marks a class the user watched completed. */
    private static Backend.Reply completed(Backend backend, Backend.Request request) throws JSONException {
        JSONObject course = course(backend, request.path(0));
        if (course == null) {
            return null;
        }
        Backend.Reply refused = refuse(backend, request, course);
        if (refused != null) {
            return refused;
        }
        if (Backend.find(course.getJSONArray("items"), "_id", request.path(1)) == null) {
            return Backend.status(404, "No item " + request.path(1) + " in this course");
        }
        progress(backend, request.param("userId"), request.path(0), request.path(1)).put("completed", true);
        return Backend.json(new JSONObject().put("response", true));
    }

    private static JSONObject course(Backend backend, String courseId) throws JSONException {
        return Backend.find(backend.data().getJSONArray("liveCourses"), "_id", courseId);
    }

    /** The session's refusal, or "not enrolled"; null when the user may go on. */
    private static Backend.Reply refuse(Backend backend, Backend.Request request, JSONObject course) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONArray enrolled = course.getJSONArray("enrolledUserIds");
        for (int i = 0; i < enrolled.length(); i++) {
            if (enrolled.getString(i).equals(user.getString("_id"))) {
                return null;
            }
        }
        return Backend.status(403, "You are not enrolled in " + course.getString("title"));
    }

    private static JSONObject progress(Backend backend, String userId, String courseId, String itemId) throws JSONException {
        JSONArray all = backend.data().getJSONArray("liveProgress");
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            if (entry.getString("userId").equals(userId) && entry.getString("courseId").equals(courseId)
                    && entry.getString("itemId").equals(itemId)) {
                return entry;
            }
        }
        JSONObject entry = new JSONObject().put("userId", userId).put("courseId", courseId).put("itemId", itemId)
                .put("timeSpent", 0).put("completed", false);
        all.put(entry);
        return entry;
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
