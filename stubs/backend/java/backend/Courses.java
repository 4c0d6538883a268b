package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The backend stand-in's paths for my courses, course contents and reports, items, files and assignments, item
 * discussions, offline course downloads. Its data (courses.json):
 * <ul>
 * <li>courseSettings: the organisation's course settings (archiving, downloads per course...); they join the
 * organisation's settings where those lack them.</li>
 * <li>courseCatalog: the courses, each with its resource (title, type, publisher...), its contents (toc flags and
 * items: labels with their items, each item with the resource its player reads) or, for a package, its
 * courses.</li>
 * <li>courseEnrolments: who is enrolled in which course, since when, until when, and whether they archived it. A
 * package's courses come with the package.</li>
 * <li>courseReports: each learner's report of a course (completion, time and video position by item).</li>
 * <li>courseDeviceDownloads: the devices that hold a learner's downloaded course.</li>
 * <li>courseAssignmentReports: the submissions of a learner to an assignment and their review.</li>
 * <li>courseOfflineEvents: the course analytics the app kept while offline and synced.</li>
 * </ul>
 * A course that isn't in courseCatalog (or an assessment that is no course item here) is passed on (null) to the
 * next route of the same path, which other areas keep over their own data. Downloaded course content comes
 * encrypted with a key of this stand-in's own, which the app's refusing key library can't give it. The posts of a
 * course and its items are the community's (discussions), and its live classes are answered by LiveClasses.
 */
final class Courses {

    /** The stand-in's own content key: what it encrypts downloaded item data with. */
    private static final byte[] CONTENT_KEY = new byte[16];

    static {
        new SecureRandom().nextBytes(CONTENT_KEY);
    }

    private Courses() {
    }

    static void register(final Backend backend) {
        JSONObject data = backend.data();
        try {
            if (data.has("organisation") && data.has("courseSettings")) {
                JSONObject organisation = Accounts.organisation(backend);
                JSONObject settings = data.getJSONObject("courseSettings");
                for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!organisation.has(key)) {
                        organisation.put(key, settings.get(key));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        // My courses
        backend.route("GET", "v1/users/circleData/get", request -> myCourses(backend, request));
        backend.route("GET", "organizations/{orgId}/activeUsers/count", request -> activeUsers(backend, request));
        backend.route("POST", "courses/{courseId}/archive", request -> archive(backend, request, true));
        backend.route("POST", "courses/{courseId}/unarchive", request -> archive(backend, request, false));
        backend.route("POST", "courses/offline/sync", request -> offlineSync(backend, request));

        // Contents, report, completion, certificate
        backend.route("GET", "courses/{courseId}/toc/get", request -> toc(backend, request));
        backend.route("GET", "courses/{courseId}/report/get", request -> report(backend, request));
        backend.route("POST", "courses/{courseId}/report/update/v1", request -> updateReport(backend, request));
        backend.route("POST", "courses/{courseId}/report/update", request -> updateReport(backend, request));
        backend.route("POST", "courses/{courseId}/items/{itemId}/completed", request -> complete(backend, request));
        backend.route("POST", "courses/{courseId}/time/update", request -> timeSpent(backend, request));
        backend.route("GET", "v1/courses/{courseId}/certificate/details", request -> certificateDetails(backend, request));
        backend.route("GET", "courses/{courseId}/certificate", request -> certificate(backend, request));

        // Items as the contents screen opens them
        backend.route("GET", "v1/courses/{courseId}/pdfs/{itemId}/get", request -> pdfMeta(backend, request));
        backend.route("GET", "courses/{courseId}/pdfs/{itemId}/download", request -> pdfDownloadUrl(backend, request));
        backend.route("GET", "courses/{courseId}/pdfs/{itemId}/document", request -> pdfDocument(backend, request));
        backend.route("GET", "courses/{courseId}/pdfs/{itemId}/download/zip", request -> pdfPackage(backend, request));
        backend.route("GET", "courses/{courseId}/videos/{itemId}/get", request -> videoMeta(backend, request));
        backend.route("GET", "v1/courses/{courseId}/videos/{itemId}/index.m3u8", request -> stream(backend, request));
        backend.route("GET", "courses/{courseId}/videos/{itemId}/download/v1", request -> mediaPackage(backend, request, "video"));
        backend.route("GET", "courses/{courseId}/audios/{itemId}/download/v1", request -> mediaPackage(backend, request, "audio"));
        backend.route("GET", "assessments/{itemId}/meta", request -> assessmentMeta(backend, request));
        backend.route("GET", "courses/{courseId}/assessments/{itemId}/isAttempted", request -> attempts(backend, request));
        backend.route("GET", "v1/courses/{courseId}/articles/{itemId}/get", request -> fileMeta(backend, request));
        backend.route("GET", "courses/{courseId}/files/{itemId}/download", request -> fileDownload(backend, request));
        backend.route("GET", "courses/{courseId}/scorms/{itemId}/render/index.html", request -> page(backend, request, "scorm"));
        backend.route("GET", "courses/mobile/{courseId}/activities/{itemId}/get", request -> page(backend, request, "activity"));

        // Assignments
        backend.route("GET", "courses/{courseId}/assignments/{itemId}/get", request -> assignment(backend, request));
        backend.route("POST", "courses/{courseId}/assignments/{itemId}/notes/save", request -> saveNotes(backend, request));
        backend.route("POST", "courses/{courseId}/assignments/{itemId}/file/mobile/upload", request -> upload(backend, request));
        backend.route("GET", "assignments/{itemId}/template/get", request -> assignmentFileUrl(backend, request));
        backend.route("GET", "assignments/{itemId}/files/download", request -> assignmentFile(backend, request));

        // Discussions of a course and its items
        backend.route("GET", "activities/organization/{orgId}", request -> discussions(backend, request));

        // Downloaded courses by device
        backend.route("POST", "offline/courses/{courseId}/downloaded", request -> downloaded(backend, request));
        backend.route("POST", "offline/courses/{courseId}/remove", request -> removed(backend, request));
    }

    // My courses

    /**
     * The user's courses (type=courses): the ones enrolled in directly, archived or not as asked, newest first, or
     * the courses of a package (queryData {"packageId"}) the user holds; paged by skip and limit.
     */
    private static Backend.Reply myCourses(Backend backend, Backend.Request request) throws JSONException {
        if (!request.param("type").equals("courses")) {
            return null;
        }
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        String userId = user.getString("_id");
        JSONObject query = request.param("queryData").isEmpty() ? new JSONObject() : new JSONObject(request.param("queryData"));
        List<JSONObject> listed = new ArrayList<>();
        if (query.has("packageId")) {
            JSONObject pack = course(backend, query.getString("packageId"));
            if (pack == null || enrolment(backend, userId, pack.getString("_id")) == null) {
                return Backend.status(403, "You don't hold this package");
            }
            JSONArray members = pack.optJSONArray("packageCourses");
            for (int i = 0; members != null && i < members.length(); i++) {
                JSONObject course = course(backend, members.getString(i));
                if (course != null) {
                    listed.add(entry(backend, userId, course, enrolment(backend, userId, course.getString("_id"))));
                }
            }
        } else {
            boolean archived = request.param("archived").equals("true");
            List<JSONObject> enrolments = new ArrayList<>();
            JSONArray all = backend.data().getJSONArray("courseEnrolments");
            for (int i = 0; i < all.length(); i++) {
                JSONObject enrolment = all.getJSONObject(i);
                if (enrolment.getString("userId").equals(userId) && enrolment.optBoolean("archived") == archived
                        && course(backend, enrolment.getString("courseId")) != null) {
                    enrolments.add(enrolment);
                }
            }
            Collections.sort(enrolments, (a, b) -> Long.compare(b.optLong("enrolledOn"), a.optLong("enrolledOn")));
            for (JSONObject enrolment : enrolments) {
                listed.add(entry(backend, userId, course(backend, enrolment.getString("courseId")), enrolment));
            }
        }
        int skip = number(request.param("skip"), 0);
        int limit = number(request.param("limit"), 20);
        JSONArray page = new JSONArray();
        for (int i = skip; i < listed.size() && i < skip + limit; i++) {
            page.put(listed.get(i));
        }
        return Backend.json(new JSONObject().put("data", new JSONObject().put("data", page).put("total", listed.size())));
    }

    /** A course as the list shows it: its resource, the user's progress, counts and validity. */
    private static JSONObject entry(Backend backend, String userId, JSONObject course, JSONObject enrolment)
            throws JSONException {
        JSONObject entry = new JSONObject()
                .put("_id", course.getString("_id"))
                .put("galridex:resource", new JSONObject(course.getJSONObject("resource").toString()))
                .put("progress", progress(backend, userId, course))
                .put("usersCount", enrolledCount(backend, course.getString("_id")))
                .put("discussionsCount", discussionsOf(backend, course.getString("_id"), null).size());
        if (enrolment != null && enrolment.has("validTill")) {
            entry.put("isValid", enrolment.getLong("validTill") > System.currentTimeMillis());
            entry.put("validTill", enrolment.getLong("validTill"));
        }
        return entry;
    }

    /** The learners of the organisation: the users enrolled in at least one course. */
    private static Backend.Reply activeUsers(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        if (!request.path(0).equals(Accounts.organisation(backend).getString("_id"))) {
            return Backend.status(404, "No such organisation");
        }
        List<String> learners = new ArrayList<>();
        JSONArray all = backend.data().getJSONArray("courseEnrolments");
        for (int i = 0; i < all.length(); i++) {
            String userId = all.getJSONObject(i).getString("userId");
            if (!learners.contains(userId)) {
                learners.add(userId);
            }
        }
        return Backend.json(new JSONObject().put("count", learners.size()));
    }

    /** Archives a course the user is enrolled in (or brings it back): it leaves (or rejoins) the user's list. */
    private static Backend.Reply archive(Backend backend, Backend.Request request, boolean archived)
            throws JSONException {
        JSONObject course = course(backend, request.path(0));
        if (course == null) {
            return null;
        }
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject enrolment = Backend.find(enrolmentsOf(backend, user.getString("_id")), "courseId", course.getString("_id"));
        if (enrolment == null) {
            return Backend.status(403, "You are not enrolled in " + title(course));
        }
        enrolment.put("archived", archived);
        return Backend.json(new JSONObject().put("response", true));
    }

    /** The course analytics the app kept offline (data: a JSON array of events), kept with the user's id. */
    private static Backend.Reply offlineSync(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONArray events = new JSONArray(request.param("data").isEmpty() ? "[]" : request.param("data"));
        for (int i = 0; i < events.length(); i++) {
            backend.data().getJSONArray("courseOfflineEvents").put(new JSONObject(events.getJSONObject(i).toString())
                    .put("userId", user.getString("_id")));
        }
        return Backend.json(new JSONObject().put("response", true).put("synced", events.length()));
    }

    // Contents, report, completion, certificate

    /** The course contents: its flags and items (labels with their items), without the items' resources. */
    private static Backend.Reply toc(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        if (!access.course.has("items")) {
            return Backend.status(404, title(access.course) + " has no contents of its own");
        }
        JSONObject toc = new JSONObject(access.course.optJSONObject("toc") == null ? "{}" : access.course.getJSONObject("toc").toString());
        toc.put("galridex:title", title(access.course));
        toc.put("galridex:items", tocItems(access.course.getJSONArray("items")));
        return Backend.json(toc);
    }

    private static JSONArray tocItems(JSONArray items) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = new JSONObject(items.getJSONObject(i).toString());
            JSONObject resource = (JSONObject) item.remove("resource");
            if (item.getString("type").equals("liveclass") && resource != null && liveNow(resource)) {
                item.put("testStatus", "live");
            }
            if (item.has("items")) {
                item.put("items", tocItems(item.getJSONArray("items")));
            }
            out.put(item);
        }
        return out;
    }

    /**
     * The user's report of the course: completion, time and position by item, progress and total time. A reviewed
     * assignment is completed in the report once the app marks it so (the learner moves on from it).
     */
    private static Backend.Reply report(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        JSONObject report = findReport(backend, access.userId, access.course.getString("_id"));
        JSONArray courseItems = report == null ? new JSONArray() : new JSONArray(report.getJSONArray("courseItems").toString());
        long totalTime = 0;
        for (int i = 0; i < courseItems.length(); i++) {
            totalTime += courseItems.getJSONObject(i).optLong("totalTime");
        }
        int progress = progress(backend, access.userId, access.course);
        return Backend.json(new JSONObject().put("courseItems", courseItems).put("progress", progress)
                .put("totalTime", totalTime).put("completed", progress == 100));
    }

    /**
     * The report the app kept while offline (data): the items it marks completed are completed, the time spent on
     * this device (androidTime) adds to each item's total and the video position is the app's.
     */
    private static Backend.Reply updateReport(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        JSONObject posted = new JSONObject(request.param("data").isEmpty() ? "{}" : request.param("data"));
        Object postedItems = posted.opt("courseItems");
        List<JSONObject> states = new ArrayList<>();
        if (postedItems instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) postedItems).length(); i++) {
                states.add(((JSONArray) postedItems).getJSONObject(i));
            }
        } else if (postedItems instanceof JSONObject) {
            for (Iterator<String> keys = ((JSONObject) postedItems).keys(); keys.hasNext(); ) {
                String key = keys.next();
                states.add(((JSONObject) postedItems).getJSONObject(key).put("id", key));
            }
        }
        for (JSONObject state : states) {
            if (item(access.course, state.optString("id")) == null) {
                continue;
            }
            JSONObject itemReport = itemReport(backend, access.userId, access.course, state.getString("id"));
            if (state.optBoolean("completed")) {
                itemReport.put("completed", true);
            }
            itemReport.put("totalTime", itemReport.optLong("totalTime") + Math.max(0, state.optLong("androidTime")));
            if (state.has("seekTime")) {
                itemReport.put("seekTime", state.optLong("seekTime"));
            }
        }
        return Backend.json(new JSONObject().put("response", true));
    }

    /** Marks an item of the course completed for the user, with the seconds spent on it (time). */
    private static Backend.Reply complete(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null) {
            return null;
        }
        if (access.refusal != null) {
            return access.user == null ? access.refusal : Backend.json(new JSONObject().put("response", false)
                    .put("message", "You are not enrolled in " + title(access.course)));
        }
        JSONObject item = item(access.course, request.path(1));
        if (item == null || item.getString("type").equals("label")) {
            return Backend.json(new JSONObject().put("response", false)
                    .put("message", "This item is no longer part of the course"));
        }
        JSONObject itemReport = itemReport(backend, access.userId, access.course, item.getString("id"));
        itemReport.put("completed", true);
        itemReport.put("totalTime", itemReport.optLong("totalTime") + Math.max(0, number(request.param("time"), 0)));
        return Backend.json(new JSONObject().put("response", true).put("message", "Item marked as completed"));
    }

    /** Adds the seconds spent on an item (itemId, time) to the user's report. */
    private static Backend.Reply timeSpent(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        if (item(access.course, request.param("itemId")) == null) {
            return Backend.status(404, "No such item in this course");
        }
        JSONObject itemReport = itemReport(backend, access.userId, access.course, request.param("itemId"));
        itemReport.put("totalTime", itemReport.optLong("totalTime") + Math.max(0, number(request.param("time"), 0)));
        return Backend.json(new JSONObject().put("response", true));
    }

    /** Whether the user has earned the course's certificate: every item (labels aside) completed. */
    private static Backend.Reply certificateDetails(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        JSONObject reply = new JSONObject().put("response", "true");
        if (!access.course.getJSONObject("resource").optBoolean("galridex:certificate")) {
            return Backend.json(reply.put("certificateDetails", false).put("message", title(access.course) + " gives no certificate"));
        }
        int[] counts = completion(backend, access.userId, access.course);
        if (counts[0] < counts[1]) {
            return Backend.json(reply.put("certificateDetails", false).put("message",
                    "Complete all " + counts[1] + " items to get your certificate (" + counts[0] + " done)"));
        }
        return Backend.json(reply.put("certificateDetails", true).put("message", "Your certificate is ready"));
    }

    /** The certificate document, once earned. */
    private static Backend.Reply certificate(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        int[] counts = completion(backend, access.userId, access.course);
        if (!access.course.getJSONObject("resource").optBoolean("galridex:certificate") || counts[0] < counts[1]) {
            return Backend.status(403, "No certificate yet");
        }
        return Backend.bytes("application/pdf", pdf("Certificate: " + title(access.course) + " - "
                + access.user.optString("fname") + " " + access.user.optString("lname"), 1));
    }

    // Items

    /**
     * A PDF item: its availability (a time window is open only between its start and end), download and watermark
     * permissions and, while open, the URL of the document.
     */
    private static Backend.Reply pdfMeta(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        JSONObject item = item(access.course, request.path(1), "pdf");
        if (item == null) {
            return Backend.status(404, "No such document in this course");
        }
        JSONObject resource = item.getJSONObject("resource");
        JSONObject reply = new JSONObject()
                .put("availability", resource.optString("availability", "always"))
                .put("allowDownload", resource.optBoolean("allowDownload"))
                .put("allowWatermark", resource.optBoolean("allowWatermark"));
        boolean open = true;
        if (resource.optString("availability").equals("timebased")) {
            open = inWindow(resource);
            reply.put("startTime", resource.getLong("startTime")).put("endTime", resource.getLong("endTime"))
                    .put("isAvailable", open);
        }
        if (open) {
            reply.put("url", documentUrl(access, item));
        }
        return Backend.json(reply);
    }

    /** The download URL of a PDF item whose download is allowed. */
    private static Backend.Reply pdfDownloadUrl(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        JSONObject item = item(access.course, request.path(1), "pdf");
        if (item == null) {
            return Backend.status(404, "No such document in this course");
        }
        if (!item.getJSONObject("resource").optBoolean("allowDownload")) {
            return Backend.status(403, "This document can't be downloaded");
        }
        return Backend.json(new JSONObject().put("url", documentUrl(access, item)));
    }

    /** The document of a PDF item (the URL the item's meta gives, with the session in its query). */
    private static Backend.Reply pdfDocument(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        JSONObject item = item(access.course, request.path(1), "pdf");
        if (item == null) {
            return Backend.status(404, "No such document in this course");
        }
        JSONObject resource = item.getJSONObject("resource");
        if (resource.optString("availability").equals("timebased") && !inWindow(resource)) {
            return Backend.status(403, "This document isn't open now");
        }
        return Backend.bytes("application/pdf", pdf(item.getString("title"), resource.optInt("pages", 1)));
    }

    /**
     * The offline package of a PDF item for a downloadable course: a zip of the item's meta (its availability,
     * permissions, password and document URL), encrypted with the stand-in's content key.
     */
    private static Backend.Reply pdfPackage(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        if (!access.course.getJSONObject("resource").optBoolean("galridex:offlineUsageMobile")) {
            return Backend.status(403, title(access.course) + " can't be downloaded");
        }
        JSONObject item = item(access.course, request.path(1), "pdf");
        if (item == null) {
            return Backend.status(404, "No such document in this course");
        }
        JSONObject resource = item.getJSONObject("resource");
        JSONObject meta = new JSONObject()
                .put("availability", resource.optString("availability", "always"))
                .put("allowDownload", resource.optBoolean("allowDownload"))
                .put("allowWatermark", resource.optBoolean("allowWatermark"))
                .put("p", "")
                .put("url", documentUrl(access, item));
        if (resource.has("startTime")) {
            meta.put("startTime", resource.getLong("startTime")).put("endTime", resource.getLong("endTime"));
        }
        return Backend.bytes("application/zip", zip(item.getString("id") + ".json", encrypt(meta.toString())));
    }

    /** A video or audio item's resource, with whether a time window is open now. */
    private static Backend.Reply videoMeta(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        JSONObject item = item(access.course, request.path(1), "video", "audio");
        if (item == null) {
            return Backend.status(404, "No such video in this course");
        }
        JSONObject resource = new JSONObject(item.getJSONObject("resource").toString());
        resource.put("galridex:title", item.getString("title"));
        if (resource.optString("galridex:availability").equals("timebased")) {
            resource.put("galridex:isAvailable", resource.getLong("galridex:startTime") <= System.currentTimeMillis()
                    && System.currentTimeMillis() < resource.getLong("galridex:endTime"));
        }
        return Backend.json(new JSONObject().put("galridex:resource", resource));
    }

    /** The HLS playlist an uploaded video or an audio item streams, as long as the item (duration, in seconds). */
    private static Backend.Reply stream(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        JSONObject item = item(access.course, request.path(1), "video", "audio");
        if (item == null) {
            return Backend.status(404, "No such video in this course");
        }
        return Backend.playlist(item.optInt("duration", 10));
    }

    /**
     * The offline package of an uploaded video or an audio item of a downloadable course, in the quality asked
     * for (one of its download variants): a zip of the item's encrypted HLS stream (playlist, key and segment).
     */
    private static Backend.Reply mediaPackage(Backend backend, Backend.Request request, String type)
            throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        if (!access.course.getJSONObject("resource").optBoolean("galridex:offlineUsageMobile")) {
            return Backend.status(403, title(access.course) + " can't be downloaded");
        }
        JSONObject item = item(access.course, request.path(1), type);
        if (item == null) {
            return Backend.status(404, "No such " + type + " in this course");
        }
        JSONObject variants = item.getJSONObject("resource").optJSONObject("galridex:downloadVariants");
        String quality = request.param("quality");
        if (!quality.isEmpty() && (variants == null || !variants.has(quality))) {
            return Backend.status(400, "No " + quality + " quality of this " + type);
        }
        return hlsPackage(item.getString("id"), item.getJSONObject("resource").optInt("seconds", 10),
                variants != null && variants.has(quality) ? variants.getJSONObject(quality).optInt("size", 2048) : 2048);
    }

    /** A zip of an encrypted HLS stream under the id: its playlist, key and one segment of the given size. */
    static Backend.Reply hlsPackage(String id, int seconds, int size) {
        String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + seconds + "\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.dat\"\n#EXTINF:" + seconds + ".0,\nseg0.ts\n#EXT-X-ENDLIST\n";
        byte[] segmentKey = new byte[16];
        new SecureRandom().nextBytes(segmentKey);
        byte[] segment = new byte[size];
        new SecureRandom().nextBytes(segment);
        return Backend.bytes("application/zip", zip(
                id + "/index.m3u8", playlist.getBytes(StandardCharsets.UTF_8),
                id + "/key.dat", encrypt(segmentKey),
                id + "/seg0.ts", segment));
    }

    /** The instructions of a course's test (an assessment item here); another area's tests are passed on. */
    private static Backend.Reply assessmentMeta(Backend backend, Backend.Request request) throws JSONException {
        JSONObject course = null;
        JSONObject item = null;
        JSONArray catalog = backend.data().getJSONArray("courseCatalog");
        for (int i = 0; i < catalog.length() && item == null; i++) {
            course = catalog.getJSONObject(i);
            item = course.has("items") ? item(course, request.path(0), "assessment", "livetest") : null;
        }
        if (item == null) {
            return null;
        }
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        if (enrolment(backend, user.getString("_id"), course.getString("_id")) == null) {
            return Backend.status(403, "You are not enrolled in " + title(course));
        }
        return Backend.json(new JSONObject().put("data", new JSONArray().put(new JSONObject()
                .put("_id", item.getString("id"))
                .put("galridex:resource", item.getJSONObject("resource")))));
    }

    /** How often the user has taken a test of the course. */
    private static Backend.Reply attempts(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        if (item(access.course, request.path(1), "assessment", "livetest") == null) {
            return Backend.status(404, "No such test in this course");
        }
        JSONObject report = findReport(backend, access.userId, access.course.getString("_id"));
        JSONObject state = report == null ? null : Backend.find(report.getJSONArray("courseItems"), "id", request.path(1));
        return Backend.json(new JSONObject().put("attempts", state == null ? 0 : state.optInt("attempts")));
    }

    /** A file item's description or an article's text (at the top level, as their screens read them) and availability. */
    private static Backend.Reply fileMeta(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        JSONObject item = item(access.course, request.path(1), "file", "article");
        if (item == null) {
            return Backend.status(404, "No such file in this course");
        }
        JSONObject reply = new JSONObject(item.getJSONObject("resource").toString());
        reply.remove("file");
        reply.put("galridex:title", item.getString("title"));
        if (reply.optString("galridex:availability").equals("timebased")) {
            reply.put("galridex:isAvailable", reply.getLong("galridex:startTime") <= System.currentTimeMillis()
                    && System.currentTimeMillis() < reply.getLong("galridex:endTime"));
        }
        return Backend.json(reply);
    }

    /** The file of a file item, as the browser downloads it. */
    private static Backend.Reply fileDownload(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        JSONObject item = item(access.course, request.path(1), "file");
        if (item == null) {
            return Backend.status(404, "No such file in this course");
        }
        JSONObject file = item.getJSONObject("resource").getJSONObject("file");
        return Backend.bytes("application/pdf", pdf(file.getString("name"), file.optInt("pages", 1)));
    }

    /** The page a web view loads for a SCORM package or an activity (the session in the query or in cookies). */
    private static Backend.Reply page(Backend backend, Backend.Request request, String type) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        JSONObject item = item(access.course, request.path(1), type);
        if (item == null) {
            return Backend.status(404, "No such " + type + " in this course");
        }
        return Backend.bytes("text/html; charset=utf-8", item.getJSONObject("resource").getString("html")
                .getBytes(StandardCharsets.UTF_8));
    }

    // Assignments

    /** An assignment: its instructions and template, and the user's submissions with their review, if any. */
    private static Backend.Reply assignment(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        JSONObject item = item(access.course, request.path(1), "assignment");
        if (item == null) {
            return Backend.status(404, "No such assignment in this course");
        }
        JSONObject resource = new JSONObject(item.getJSONObject("resource").toString());
        resource.remove("pages");
        resource.put("galridex:title", item.getString("title"))
                .put("galridex:filePath", "templates/" + item.getString("id") + "/" + resource.optString("galridex:fileName"));
        JSONObject reply = new JSONObject().put("galridex:resource", resource);
        JSONObject report = assignmentReport(backend, access.userId, access.course, item, false);
        if (report != null) {
            reply.put("report", new JSONObject().put("status", report.getString("status")).put("data", report.getJSONArray("data")));
        }
        return Backend.json(reply);
    }

    /**
     * Notes with a submission: addToLast=true puts them on the submission just uploaded, else they are a
     * submission of their own. Either way the assignment waits for review.
     */
    private static Backend.Reply saveNotes(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        JSONObject item = item(access.course, request.path(1), "assignment");
        if (item == null) {
            return Backend.status(404, "No such assignment in this course");
        }
        if (request.param("notes").trim().isEmpty()) {
            return Backend.status(400, "Notes are empty");
        }
        JSONObject report = assignmentReport(backend, access.userId, access.course, item, true);
        if (report.getString("status").equals("reviewed")) {
            return Backend.status(409, "This assignment is already reviewed");
        }
        JSONArray submissions = report.getJSONArray("data");
        if (request.param("addToLast").equals("true") && submissions.length() > 0) {
            submissions.getJSONObject(submissions.length() - 1).put("notes", request.param("notes"));
        } else {
            submissions.put(submission("", "", 0, request.param("notes")));
        }
        report.put("status", "under review");
        return Backend.json(new JSONObject().put("response", true));
    }

    /** A file submitted to an assignment (multipart part fileToUpload): it waits for review. */
    private static Backend.Reply upload(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        JSONObject item = item(access.course, request.path(1), "assignment");
        if (item == null) {
            return Backend.status(404, "No such assignment in this course");
        }
        byte[] file = request.files.get("fileToUpload");
        String fileName = request.param("fileToUpload");
        if (file == null || fileName.isEmpty()) {
            return Backend.status(400, "No file in the upload");
        }
        JSONObject report = assignmentReport(backend, access.userId, access.course, item, true);
        if (report.getString("status").equals("reviewed")) {
            return Backend.status(409, "This assignment is already reviewed");
        }
        JSONArray submissions = report.getJSONArray("data");
        String path = "submissions/" + access.userId + "/" + item.getString("id") + "/" + (submissions.length() + 1) + "/" + fileName;
        JSONObject submission = submission(fileName, path, file.length, "");
        submission.put("content", Base64.getEncoder().encodeToString(file));
        submissions.put(submission);
        report.put("status", "under review");
        return Backend.json(new JSONObject().put("response", true).put("file", new JSONObject()
                .put("fileName", fileName).put("filePath", path).put("fileSize", file.length)));
    }

    /**
     * The download URL of an assignment's file (url: its path): the template, or one of the user's own
     * submissions. The body is the URL itself.
     */
    private static Backend.Reply assignmentFileUrl(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        Object[] found = assignmentFile(backend, request.path(0));
        if (found == null) {
            return null;
        }
        if (user == null) {
            return backend.sessionError(request);
        }
        if (fileBytes(backend, user.getString("_id"), (JSONObject) found[0], (JSONObject) found[1], request.param("url")) == null) {
            return Backend.status(404, "No such file");
        }
        return new Backend.Reply(200, base() + "assignments/" + request.path(0) + "/files/download?url="
                + java.net.URLEncoder.encode(request.param("url")) + "&userId=" + user.getString("_id")
                + "&authToken=" + request.param("authToken"));
    }

    /** An assignment's file (the URL the template call gives). */
    private static Backend.Reply assignmentFile(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        Object[] found = assignmentFile(backend, request.path(0));
        if (found == null) {
            return null;
        }
        if (user == null) {
            return backend.sessionError(request);
        }
        byte[] bytes = fileBytes(backend, user.getString("_id"), (JSONObject) found[0], (JSONObject) found[1], request.param("url"));
        return bytes == null ? Backend.status(404, "No such file") : Backend.bytes("application/octet-stream", bytes);
    }

    /** The course and item of an assignment, or null. */
    private static Object[] assignmentFile(Backend backend, String itemId) throws JSONException {
        JSONArray catalog = backend.data().getJSONArray("courseCatalog");
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject course = catalog.getJSONObject(i);
            JSONObject item = course.has("items") ? item(course, itemId, "assignment") : null;
            if (item != null) {
                return new Object[]{course, item};
            }
        }
        return null;
    }

    /** The bytes of the template or of one of the user's submissions, by path; null when the user may not have it. */
    private static byte[] fileBytes(Backend backend, String userId, JSONObject course, JSONObject item, String path)
            throws JSONException {
        if (enrolment(backend, userId, course.getString("_id")) == null) {
            return null;
        }
        JSONObject resource = item.getJSONObject("resource");
        if (path.equals("templates/" + item.getString("id") + "/" + resource.optString("galridex:fileName"))) {
            return pdf(resource.optString("galridex:fileName"), resource.optInt("pages", 1));
        }
        JSONObject report = assignmentReport(backend, userId, course, item, false);
        JSONObject submission = report == null ? null : Backend.find(report.getJSONArray("data"), "filePath", path);
        if (submission == null || submission.optString("fileName").isEmpty()) {
            return null;
        }
        return submission.has("content") ? Base64.getDecoder().decode(submission.getString("content"))
                : pdf(submission.getString("fileName"), 1);
    }

    private static JSONObject submission(String fileName, String path, long size, String notes) throws JSONException {
        return new JSONObject().put("date", new JSONObject().put("time", System.currentTimeMillis()))
                .put("fileName", fileName).put("filePath", path).put("fileSize", size)
                .put("message", "").put("status", "under review").put("notes", notes);
    }

    private static JSONObject assignmentReport(Backend backend, String userId, JSONObject course, JSONObject item,
                                               boolean create) throws JSONException {
        JSONArray all = backend.data().getJSONArray("courseAssignmentReports");
        for (int i = 0; i < all.length(); i++) {
            JSONObject report = all.getJSONObject(i);
            if (report.getString("userId").equals(userId) && report.getString("courseId").equals(course.getString("_id"))
                    && report.getString("itemId").equals(item.getString("id"))) {
                return report;
            }
        }
        if (!create) {
            return null;
        }
        JSONObject report = new JSONObject().put("userId", userId).put("courseId", course.getString("_id"))
                .put("itemId", item.getString("id")).put("status", "under review").put("data", new JSONArray());
        all.put(report);
        return report;
    }

    // Discussions

    /**
     * The posts of a course (courseId), or of one of its items (courseItemId), newest first, paged by skip and
     * limit. The organisation's feed without a course is another area's.
     */
    private static Backend.Reply discussions(Backend backend, Backend.Request request) throws JSONException {
        JSONObject course = course(backend, request.param("courseId"));
        if (course == null) {
            return null;
        }
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        if (!request.path(0).equals(Accounts.organisation(backend).getString("_id"))) {
            return Backend.status(404, "No such organisation");
        }
        if (enrolment(backend, user.getString("_id"), course.getString("_id")) == null) {
            return Backend.status(403, "You are not enrolled in " + title(course));
        }
        List<JSONObject> posts = discussionsOf(backend, course.getString("_id"),
                request.param("courseItemId").isEmpty() ? null : request.param("courseItemId"));
        Collections.sort(posts, (a, b) -> b.optJSONObject("createdDate").optString("$date")
                .compareTo(a.optJSONObject("createdDate").optString("$date")));
        int skip = number(request.param("skip"), 0);
        int limit = number(request.param("limit"), 12);
        JSONArray page = new JSONArray();
        for (int i = skip; i < posts.size() && i < skip + limit; i++) {
            page.put(Community.answer(backend, posts.get(i)));
        }
        return Backend.json(new JSONObject().put("data", page).put("total", posts.size()));
    }

    private static List<JSONObject> discussionsOf(Backend backend, String courseId, String itemId) throws JSONException {
        List<JSONObject> posts = new ArrayList<>();
        JSONArray all = backend.data().getJSONArray("discussions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject post = all.getJSONObject(i);
            if (post.optString("courseId").equals(courseId) && (itemId == null || itemId.equals(post.optString("courseItemId")))) {
                posts.add(post);
            }
        }
        return posts;
    }

    // Downloads by device

    /**
     * Registers the course as downloaded on a device (deviceId). A course may be on downloadsPerCourse devices of
     * a learner: a further device is refused with 412. The answer lists the learner's downloaded courses and their
     * devices.
     */
    private static Backend.Reply downloaded(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        String deviceId = request.param("deviceId");
        if (deviceId.isEmpty()) {
            return Backend.status(400, "No device");
        }
        if (!access.course.getJSONObject("resource").optBoolean("galridex:offlineUsageMobile")) {
            return Backend.status(403, title(access.course) + " can't be downloaded");
        }
        JSONObject record = deviceRecord(backend, access.userId, access.course.getString("_id"), true);
        JSONArray devices = record.getJSONArray("deviceId");
        if (!contains(devices, deviceId)) {
            int limit = number(Accounts.organisation(backend).optString("downloadsPerCourse"), 1);
            if (devices.length() >= limit) {
                return Backend.status(412, title(access.course) + " is already on " + limit + " devices");
            }
            devices.put(deviceId);
        }
        if (!request.param("courseItemId").isEmpty() && !contains(record.getJSONArray("items"), request.param("courseItemId"))) {
            record.getJSONArray("items").put(request.param("courseItemId"));
        }
        return Backend.json(new JSONObject().put("downloadedCourses", downloadedCourses(backend, access.userId)));
    }

    /** The course leaves a device of the learner (deviceId). */
    private static Backend.Reply removed(Backend backend, Backend.Request request) throws JSONException {
        Access access = access(backend, request);
        if (access == null || access.refusal != null) {
            return access == null ? null : access.refusal;
        }
        JSONObject record = deviceRecord(backend, access.userId, access.course.getString("_id"), false);
        if (record != null) {
            JSONArray devices = record.getJSONArray("deviceId");
            for (int i = devices.length() - 1; i >= 0; i--) {
                if (devices.getString(i).equals(request.param("deviceId"))) {
                    devices.remove(i);
                }
            }
        }
        return Backend.json(new JSONObject().put("downloadedCourses", downloadedCourses(backend, access.userId)));
    }

    private static JSONObject deviceRecord(Backend backend, String userId, String courseId, boolean create)
            throws JSONException {
        JSONArray all = backend.data().getJSONArray("courseDeviceDownloads");
        for (int i = 0; i < all.length(); i++) {
            JSONObject record = all.getJSONObject(i);
            if (record.getString("userId").equals(userId) && record.getString("courseId").equals(courseId)) {
                return record;
            }
        }
        if (!create) {
            return null;
        }
        JSONObject record = new JSONObject().put("userId", userId).put("courseId", courseId)
                .put("deviceId", new JSONArray()).put("items", new JSONArray());
        all.put(record);
        return record;
    }

    private static JSONArray downloadedCourses(Backend backend, String userId) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray all = backend.data().getJSONArray("courseDeviceDownloads");
        for (int i = 0; i < all.length(); i++) {
            JSONObject record = all.getJSONObject(i);
            if (record.getString("userId").equals(userId) && record.getJSONArray("deviceId").length() > 0) {
                out.put(new JSONObject().put("courseId", record.getString("courseId")).put("deviceId", record.getJSONArray("deviceId")));
            }
        }
        return out;
    }

    // Access to a course

    /** Who asks about which of this area's courses, or why they may not. */
    static final class Access {
        JSONObject course;
        JSONObject user;
        String userId;
        String authToken;
        Backend.Reply refusal;
    }

    /**
     * The course of the path (its first parameter) when it is one of this area's (else null: another area's route
     * answers), with the signed-in user enrolled in it; else the refusal: the session's, "not enrolled", or
     * "access ended" once the enrolment's validity is over.
     */
    static Access access(Backend backend, Backend.Request request) throws JSONException {
        JSONObject course = course(backend, request.path(0));
        if (course == null) {
            return null;
        }
        Access access = new Access();
        access.course = course;
        access.user = backend.signedInUser(request);
        if (access.user == null) {
            access.refusal = backend.sessionError(request);
            return access;
        }
        access.userId = access.user.getString("_id");
        access.authToken = request.param("authToken");
        JSONObject enrolment = enrolment(backend, access.userId, course.getString("_id"));
        if (enrolment == null) {
            access.refusal = Backend.status(403, "You are not enrolled in " + title(course));
        } else if (enrolment.has("validTill") && enrolment.getLong("validTill") <= System.currentTimeMillis()) {
            access.refusal = Backend.status(403, "Your access to " + title(course) + " has ended");
        }
        return access;
    }

    private static JSONObject course(Backend backend, String courseId) throws JSONException {
        return Backend.find(backend.data().getJSONArray("courseCatalog"), "_id", courseId);
    }

    private static JSONArray enrolmentsOf(Backend backend, String userId) throws JSONException {
        JSONArray mine = new JSONArray();
        JSONArray all = backend.data().getJSONArray("courseEnrolments");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("userId").equals(userId)) {
                mine.put(all.getJSONObject(i));
            }
        }
        return mine;
    }

    /** The user's enrolment in the course: their own, or the one of a package that holds it. */
    static JSONObject enrolment(Backend backend, String userId, String courseId) throws JSONException {
        JSONArray mine = enrolmentsOf(backend, userId);
        JSONObject direct = Backend.find(mine, "courseId", courseId);
        if (direct != null) {
            return direct;
        }
        for (int i = 0; i < mine.length(); i++) {
            JSONObject pack = course(backend, mine.getJSONObject(i).getString("courseId"));
            if (pack != null && pack.has("packageCourses") && contains(pack.getJSONArray("packageCourses"), courseId)) {
                return mine.getJSONObject(i);
            }
        }
        return null;
    }

    private static int enrolledCount(Backend backend, String courseId) throws JSONException {
        int count = 0;
        JSONArray all = backend.data().getJSONArray("courseEnrolments");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("courseId").equals(courseId)) {
                count++;
            }
        }
        return count;
    }

    private static String title(JSONObject course) throws JSONException {
        return course.getJSONObject("resource").getString("galridex:title");
    }

    // Items and reports

    /** An item of the course (labels and the items under them), of one of the given types (any when none). */
    static JSONObject item(JSONObject course, String itemId, String... types) throws JSONException {
        for (JSONObject item : flatItems(course)) {
            if (item.getString("id").equals(itemId)) {
                return types.length == 0 || Arrays.asList(types).contains(item.getString("type")) ? item : null;
            }
        }
        return null;
    }

    private static List<JSONObject> flatItems(JSONObject course) throws JSONException {
        List<JSONObject> flat = new ArrayList<>();
        JSONArray items = course.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            flat.add(items.getJSONObject(i));
            JSONArray children = items.getJSONObject(i).optJSONArray("items");
            for (int k = 0; children != null && k < children.length(); k++) {
                flat.add(children.getJSONObject(k));
            }
        }
        return flat;
    }

    /**
     * Items completed and items to complete (all but labels and certificates). An item is completed when the
     * user's report says so, or for an assignment, once its last submission is reviewed.
     */
    private static int[] completion(Backend backend, String userId, JSONObject course) throws JSONException {
        int done = 0;
        int total = 0;
        for (JSONObject item : flatItems(course)) {
            String type = item.getString("type");
            if (type.equals("label") || type.equals("certificate")) {
                continue;
            }
            total++;
            if (completed(backend, userId, course, item)) {
                done++;
            }
        }
        return new int[]{done, total};
    }

    private static boolean completed(Backend backend, String userId, JSONObject course, JSONObject item)
            throws JSONException {
        JSONObject report = findReport(backend, userId, course.getString("_id"));
        JSONObject state = report == null ? null : Backend.find(report.getJSONArray("courseItems"), "id", item.getString("id"));
        if (state != null && state.optBoolean("completed")) {
            return true;
        }
        JSONObject review = item.getString("type").equals("assignment") ? assignmentReport(backend, userId, course, item, false) : null;
        return review != null && review.getString("status").equals("reviewed");
    }

    private static int progress(Backend backend, String userId, JSONObject course) throws JSONException {
        int[] counts = completion(backend, userId, course);
        return counts[1] == 0 ? 0 : counts[0] * 100 / counts[1];
    }

    private static JSONObject findReport(Backend backend, String userId, String courseId) throws JSONException {
        JSONArray all = backend.data().getJSONArray("courseReports");
        for (int i = 0; i < all.length(); i++) {
            JSONObject report = all.getJSONObject(i);
            if (report.getString("userId").equals(userId) && report.getString("courseId").equals(courseId)) {
                return report;
            }
        }
        return null;
    }

    static JSONObject itemReport(Backend backend, String userId, JSONObject course, String itemId)
            throws JSONException {
        JSONObject report = findReport(backend, userId, course.getString("_id"));
        if (report == null) {
            report = new JSONObject().put("userId", userId).put("courseId", course.getString("_id"))
                    .put("courseItems", new JSONArray());
            backend.data().getJSONArray("courseReports").put(report);
        }
        JSONObject state = Backend.find(report.getJSONArray("courseItems"), "id", itemId);
        if (state == null) {
            state = new JSONObject().put("id", itemId).put("completed", false).put("seekTime", 0).put("totalTime", 0);
            report.getJSONArray("courseItems").put(state);
        }
        return state;
    }

    private static boolean inWindow(JSONObject resource) throws JSONException {
        long now = System.currentTimeMillis();
        return resource.getLong("startTime") <= now && now < resource.getLong("endTime");
    }

    private static boolean liveNow(JSONObject resource) throws JSONException {
        long start = resource.getLong("galridex:startTime");
        long now = System.currentTimeMillis();
        return start <= now && now < resource.optLong("galridex:endTime", start + 3600000L);
    }

    // Files the stand-in makes

    /** The stand-in's own base URL, for the links it hands out. */
    static String base() {
        return System.getProperty("reader.api.url", "https://localhost/readerapi/");
    }

    /** The document of a PDF item, with the session of the request in the query (the app hands the URL on as is). */
    private static String documentUrl(Access access, JSONObject item) throws JSONException {
        return base() + "courses/" + access.course.getString("_id") + "/pdfs/" + item.getString("id")
                + "/document?userId=" + access.userId + "&authToken=" + access.authToken;
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static int number(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Encrypted with the stand-in's content key (AES/CBC, the IV first). */
    private static byte[] encrypt(String text) {
        return encrypt(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] encrypt(byte[] plain) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(CONTENT_KEY), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(plain);
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A zip of the given entries (name, bytes, name, bytes...). */
    private static byte[] zip(Object... entries) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** A small PDF of the given number of pages, each showing the title and its page number. */
    private static byte[] pdf(String title, int pages) {
        String text = title.replace("\\", "").replace("(", "").replace(")", "");
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages; i++) {
            String content = "BT /F1 18 Tf 72 720 Td (" + text + " - page " + (i + 1) + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            out.append(String.format("%010d 00000 n \n", offset));
        }
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
