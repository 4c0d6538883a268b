package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The backend stand-in's paths for home, wishlist, notifications, the eBook and video libraries, affiliate links and codes, refer and earn, help and contact pages.
 *
 * Its data is stubs/backend/data/library.json: libraryBooks and libraryVideos (the items in users' libraries,
 * with the ids of the users who own each), libraryBookDownloads (the devices each user has a book on),
 * libraryReadSessions (offline reading time the app sent), wishlist (courses users saved), affiliateCourses and
 * affiliateCodes, browserCourses (a course of web-link items, for the in-app browser and its prev/next bar),
 * librarySettings (the organisation's library, referral, affiliate, offer and page settings and its own names for
 * labels; they join the organisation's settings where those don't set them already) and libraryUsers (users of
 * these jobs; they join the users).
 */
final class Library {

    private static final String RESOURCE = "galridex:resource";

    private Library() {
    }

    static void register(final Backend backend) {
        try {
            JSONObject data = backend.data();
            if (data.has("organisation") && data.has("librarySettings")) {
                merge(Accounts.organisation(backend), data.getJSONObject("librarySettings"));
            }
            if (data.has("users") && data.has("libraryUsers")) {
                JSONArray users = data.getJSONArray("users");
                JSONArray mine = data.getJSONArray("libraryUsers");
                for (int i = 0; i < mine.length(); i++) {
                    if (Backend.find(users, "_id", mine.getJSONObject(i).getString("_id")) == null) {
                        users.put(new JSONObject(mine.getJSONObject(i).toString()));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Bad library settings", e);
        }

        // eBook and video libraries
        backend.route("GET", "v1/users/circleData/get", request -> circleData(backend, request));
        backend.route("GET", "v1/videos/{videoId}/index.m3u8", request -> videoStream(backend, request));
        backend.route("GET", "v1/users/books/circles", request -> subjects(backend, request));
        backend.route("GET", "books/subjects/{subject}", request -> subjectBooks(backend, request));
        backend.route("POST", "offline/bookId/{bookId}/downloaded", request -> bookDownloaded(backend, request));
        backend.route("POST", "offline/bookId/{bookId}/remove", request -> bookRemoved(backend, request));
        backend.route("GET", "v3/offline/book/{bookId}/download", request -> bookPackage(backend, request));
        backend.route("POST", "users/readSession/offline/sync", request -> readSessions(backend, request));

        // Wishlist, search suggestions
        backend.route("GET", "wishlist/get", request -> wishlist(backend, request));
        backend.route("GET", "bs/organizations/{orgId}/suggest", request -> catalogueSuggestions(backend, request));
        backend.route("GET", "organizations/suggestions", request -> affiliateSuggestions(backend, request));
        backend.route("GET", "assessments/suggestions/quizlivetest", request -> assessmentSuggestions(backend, request));

        // Affiliates
        backend.route("GET", "users/affiliatelinks/get", request -> affiliateLinks(backend, request));
        backend.route("GET", "users/affiliatecodes/get", request -> affiliateCodes(backend, request));
        backend.route("POST", "users/becomeAffiliate", request -> becomeAffiliate(backend, request));

        // Web-link course items opened in the browser, and the next button of its bar
        backend.route("GET", "v1/courses/{courseId}/articles/{itemId}/get", request -> linkItem(backend, request));
        backend.route("POST", "courses/{courseId}/items/{itemId}/completed", request -> completeLinkItem(backend, request));
    }

    /** Puts each setting the target lacks; objects present in both are merged the same way. */
    private static void merge(JSONObject target, JSONObject settings) throws JSONException {
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = settings.get(key);
            if (!target.has(key)) {
                target.put(key, value instanceof JSONObject ? new JSONObject(value.toString())
                        : value instanceof JSONArray ? new JSONArray(value.toString()) : value);
            } else if (value instanceof JSONObject && target.get(key) instanceof JSONObject) {
                merge(target.getJSONObject(key), (JSONObject) value);
            }
        }
    }

    // eBook and video libraries

    /** One page of the user's eBooks (searched by title or author) or videos (filtered by category). */
    private static Backend.Reply circleData(Backend backend, Backend.Request request) throws JSONException {
        String type = request.param("type");
        if (!type.equals("books") && !type.equals("videos")) {
            return null;
        }
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        List<JSONObject> owned = owned(backend, type.equals("books") ? "libraryBooks" : "libraryVideos", user);
        List<JSONObject> selected = new ArrayList<>();
        JSONObject query = request.param("queryData").isEmpty() ? new JSONObject() : new JSONObject(request.param("queryData"));
        String search = request.param("searchQuery").trim().toLowerCase(Locale.ROOT);
        for (JSONObject item : owned) {
            if (matches(item, query) && (search.isEmpty() || searchText(item).contains(search))) {
                selected.add(item);
            }
        }
        JSONArray filters = new JSONArray();
        if (request.param("isVerticalFilters").equals("true")) {
            // The values of the next category level among the selected items, with how many items hold each.
            String key = "galridex:filter" + (number(request.param("categoryLevel"), 0) + 1);
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (JSONObject item : selected) {
                String value = item.getJSONObject(RESOURCE).optString(key);
                if (!value.isEmpty()) {
                    counts.put(value, counts.containsKey(value) ? counts.get(value) + 1 : 1);
                }
            }
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                filters.put(new JSONObject().put("_id", new JSONObject().put(RESOURCE + "." + key, entry.getKey()))
                        .put("count", entry.getValue()));
            }
        }
        return Backend.json(new JSONObject()
                .put("data", new JSONObject().put("data", page(selected, request, 12)).put("total", selected.size()))
                .put("verticalFilters", filters));
    }

    /** The subjects of the user's eBooks, in the order the books come. */
    private static Backend.Reply subjects(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject book : owned(backend, "libraryBooks", user)) {
            String subject = book.getJSONObject(RESOURCE).optString("galridex:subject");
            counts.put(subject, counts.containsKey(subject) ? counts.get(subject) + 1 : 1);
        }
        JSONArray reply = new JSONArray();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            reply.put(new JSONObject().put("_id", new JSONObject().put("subject", entry.getKey()))
                    .put("count", entry.getValue()));
        }
        return Backend.json(reply);
    }

    /** The user's eBooks of one subject. */
    private static Backend.Reply subjectBooks(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        List<JSONObject> selected = new ArrayList<>();
        for (JSONObject book : owned(backend, "libraryBooks", user)) {
            if (book.getJSONObject(RESOURCE).optString("galridex:subject").equalsIgnoreCase(request.path(0))) {
                selected.add(book);
            }
        }
        return Backend.json(new JSONObject().put("data", page(selected, request, 500)).put("total", selected.size()));
    }

    /**
     * Records the device a book was downloaded to, within the organisation's limit of devices a book
     * (downloadsPerBook); answers every book of the user with the devices it is on.
     */
    private static Backend.Reply bookDownloaded(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        String bookId = request.path(0);
        if (ownedBook(backend, user, bookId) == null) {
            return Backend.status(404, "This eBook is not in your library");
        }
        JSONArray devices = devices(backend, user, bookId);
        String device = request.param("deviceId");
        if (!contains(devices, device)) {
            if (devices.length() >= deviceLimit(backend)) {
                return Backend.status(403, "This eBook is already on " + devices.length()
                        + " device(s), the most it may be on");
            }
            devices.put(device);
        }
        return downloadedBooks(backend, user);
    }

    /** Takes the device off the book's devices; answers every book of the user with the devices it is on. */
    private static Backend.Reply bookRemoved(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        String bookId = request.path(0);
        if (ownedBook(backend, user, bookId) == null) {
            return Backend.status(404, "This eBook is not in your library");
        }
        JSONArray devices = devices(backend, user, bookId);
        for (int i = devices.length() - 1; i >= 0; i--) {
            if (devices.getString(i).equals(request.param("deviceId"))) {
                devices.remove(i);
            }
        }
        return downloadedBooks(backend, user);
    }

    /**
     * The book's package (.spk, a zip of its pages) for a download to a device, with the session in the query;
     * refused for a book not in the user's library or a new device past the book's device limit.
     */
    private static Backend.Reply bookPackage(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject book = ownedBook(backend, user, request.path(0));
        if (book == null) {
            return Backend.status(404, "This eBook is not in your library");
        }
        JSONArray devices = devices(backend, user, request.path(0));
        if (!contains(devices, request.param("deviceId")) && devices.length() >= deviceLimit(backend)) {
            return Backend.status(403, "This eBook is already on as many devices as it may be on");
        }
        JSONObject resource = book.getJSONObject(RESOURCE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("book.json"));
            zip.write(publicView(book).toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("pages/1.html"));
            zip.write(("<html><body><h1>" + resource.optString("galridex:title") + "</h1></body></html>")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Backend.bytes("application/octet-stream", bytes.toByteArray());
    }

    /** Keeps the reading time the app gathered offline (data: a JSON text). */
    private static Backend.Reply readSessions(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        Object sessions;
        try {
            String data = request.param("data").trim();
            sessions = data.startsWith("[") ? new JSONArray(data) : new JSONObject(data);
        } catch (JSONException e) {
            return Backend.status(400, "data is not JSON");
        }
        backend.data().getJSONArray("libraryReadSessions").put(new JSONObject()
                .put("userId", user.getString("_id")).put("data", sessions).put("receivedAt", System.currentTimeMillis()));
        return Backend.json(new JSONObject().put("response", true));
    }

    private static Backend.Reply downloadedBooks(Backend backend, JSONObject user) throws JSONException {
        JSONArray books = new JSONArray();
        JSONArray downloads = backend.data().getJSONArray("libraryBookDownloads");
        for (int i = 0; i < downloads.length(); i++) {
            JSONObject download = downloads.getJSONObject(i);
            if (download.getString("userId").equals(user.getString("_id")) && download.getJSONArray("deviceId").length() > 0) {
                books.put(new JSONObject().put("bookId", download.getString("bookId"))
                        .put("deviceId", new JSONArray(download.getJSONArray("deviceId").toString())));
            }
        }
        return Backend.json(new JSONObject().put("response", true).put("downloadedBooks", books));
    }

    /** The devices the user has the book on (a record made on first use). */
    private static JSONArray devices(Backend backend, JSONObject user, String bookId) throws JSONException {
        JSONArray downloads = backend.data().getJSONArray("libraryBookDownloads");
        for (int i = 0; i < downloads.length(); i++) {
            JSONObject download = downloads.getJSONObject(i);
            if (download.getString("userId").equals(user.getString("_id")) && download.getString("bookId").equals(bookId)) {
                return download.getJSONArray("deviceId");
            }
        }
        JSONObject download = new JSONObject().put("userId", user.getString("_id")).put("bookId", bookId)
                .put("deviceId", new JSONArray());
        downloads.put(download);
        return download.getJSONArray("deviceId");
    }

    private static int deviceLimit(Backend backend) throws JSONException {
        return number(Accounts.organisation(backend).optString("downloadsPerBook"), Integer.MAX_VALUE);
    }

    /** The user's book whose resource id is bookId, or null. */
    private static JSONObject ownedBook(Backend backend, JSONObject user, String bookId) throws JSONException {
        for (JSONObject book : owned(backend, "libraryBooks", user)) {
            if (book.getJSONObject(RESOURCE).getString("id").equals(bookId)) {
                return book;
            }
        }
        return null;
    }

    // Wishlist and search suggestions

    private static Backend.Reply wishlist(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        List<JSONObject> items = new ArrayList<>();
        JSONArray wishlist = backend.data().getJSONArray("wishlist");
        for (int i = 0; i < wishlist.length(); i++) {
            if (wishlist.getJSONObject(i).getString("userId").equals(user.getString("_id"))) {
                items.add(wishlist.getJSONObject(i).getJSONObject("item"));
            }
        }
        return Backend.json(new JSONObject().put("data", page(items, request, 12)).put("total", items.size()));
    }

    /** The titles in the store's catalogue (courses or eBooks) that contain the query, as {_id: title}. */
    private static Backend.Reply catalogueSuggestions(Backend backend, Backend.Request request) throws JSONException {
        JSONArray items = backend.data().optJSONArray(request.param("type").equals("eBooks") ? "storeBooks" : "storeCourses");
        JSONArray reply = new JSONArray();
        for (String title : titles(items, request.param("query"))) {
            reply.put(new JSONObject().put("_id", title));
        }
        return Backend.json(reply);
    }

    /** The titles of the courses affiliates may link to that contain the value, as plain strings. */
    private static Backend.Reply affiliateSuggestions(Backend backend, Backend.Request request) throws JSONException {
        if (!request.param("type").equals("course")) {
            return null;
        }
        return Backend.json(new JSONArray(titles(backend.data().getJSONArray("affiliateCourses"), request.param("value"))));
    }

    /** The store's tests whose title contains the name, as {_id, galridex:resource.galridex:title}. */
    private static Backend.Reply assessmentSuggestions(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONArray items = backend.data().optJSONArray("storeAssessments");
        JSONArray data = new JSONArray();
        String name = request.param("name").trim().toLowerCase(Locale.ROOT);
        for (int i = 0; items != null && i < items.length(); i++) {
            String title = items.getJSONObject(i).getJSONObject(RESOURCE).optString("galridex:title");
            if (title.toLowerCase(Locale.ROOT).contains(name)) {
                data.put(new JSONObject().put("_id", items.getJSONObject(i).getString("_id"))
                        .put(RESOURCE, new JSONObject().put("galridex:title", title)));
            }
        }
        return Backend.json(new JSONObject().put("data", data));
    }

    private static List<String> titles(JSONArray items, String text) throws JSONException {
        List<String> titles = new ArrayList<>();
        String needle = text.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; items != null && i < items.length(); i++) {
            String title = items.getJSONObject(i).getJSONObject(RESOURCE).optString("galridex:title");
            if (!title.isEmpty() && title.toLowerCase(Locale.ROOT).contains(needle) && titles.size() < 10) {
                titles.add(title);
            }
        }
        return titles;
    }

    // Affiliates

    private static boolean isAffiliate(JSONObject user) {
        return "affiliate".equals(user.optString("role")) || user.optBoolean("isAffiliate");
    }

    /** The courses an affiliate may link to, newest first, searched by title (queries). */
    private static Backend.Reply affiliateLinks(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        if (!isAffiliate(user)) {
            return Backend.status(403, "Only affiliates have affiliate links");
        }
        String title = request.param("queries").isEmpty() ? ""
                : new JSONObject(request.param("queries")).optString(RESOURCE + ".galridex:title");
        List<JSONObject> selected = new ArrayList<>();
        JSONArray courses = backend.data().getJSONArray("affiliateCourses");
        for (int i = 0; i < courses.length(); i++) {
            JSONObject course = courses.getJSONObject(i);
            if (course.getJSONObject(RESOURCE).optString("galridex:title").toLowerCase(Locale.ROOT)
                    .contains(title.trim().toLowerCase(Locale.ROOT))) {
                selected.add(course);
            }
        }
        sortByCreated(selected, request);
        return Backend.json(new JSONObject().put("data", page(selected, request, 12)).put("total", selected.size()));
    }

    /** The affiliate's own codes, newest first. */
    private static Backend.Reply affiliateCodes(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        if (!isAffiliate(user)) {
            return Backend.status(403, "Only affiliates have affiliate codes");
        }
        List<JSONObject> selected = new ArrayList<>();
        JSONArray codes = backend.data().getJSONArray("affiliateCodes");
        for (int i = 0; i < codes.length(); i++) {
            if (codes.getJSONObject(i).getString("userId").equals(user.getString("_id"))) {
                selected.add(codes.getJSONObject(i));
            }
        }
        sortByCreated(selected, request);
        List<JSONObject> views = new ArrayList<>();
        for (JSONObject code : selected) {
            JSONObject view = new JSONObject(code.toString());
            view.remove("userId");
            views.add(view);
        }
        return Backend.json(new JSONObject().put("data", page(views, request, 12)).put("total", views.size()));
    }

    /** A learner becomes an affiliate where the organisation allows it; one without a referral code gets one. */
    private static Backend.Reply becomeAffiliate(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject settings = Accounts.organisation(backend).optJSONObject("affiliateSettings");
        if (settings == null || !settings.optBoolean("allowLearnerAsAffiliate")) {
            return Backend.status(403, "Learners may not become affiliates here");
        }
        if (isAffiliate(user)) {
            return Backend.status(409, "You are already an affiliate");
        }
        user.put("isAffiliate", true);
        if (user.optString("referCode").isEmpty()) {
            user.put("referCode", Accounts.referCode(user.optString("fname", "AFF")));
        }
        return Backend.json(new JSONObject().put("response", true).put("referCode", user.getString("referCode")));
    }

    private static void sortByCreated(List<JSONObject> items, Backend.Request request) {
        final boolean newestFirst = request.param("sortDir").equals("-1");
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int order = created(a).compareTo(created(b));
                return newestFirst ? -order : order;
            }
        });
    }

    private static String created(JSONObject item) {
        Object created = item.opt("createdDate");
        return created instanceof JSONObject ? ((JSONObject) created).optString("$date") : String.valueOf(created);
    }

    // Web-link course items

    /** A link item of a course kept here: its address as the content; null for other courses. */
    private static Backend.Reply linkItem(Backend backend, Backend.Request request) throws JSONException {
        JSONObject course = Backend.find(backend.data().getJSONArray("browserCourses"), "_id", request.path(0));
        if (course == null) {
            return null;
        }
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        if (!contains(course.getJSONArray("enrolledUserIds"), user.getString("_id"))) {
            return Backend.status(403, "You are not enrolled in " + course.getString("title"));
        }
        JSONObject item = Backend.find(course.getJSONArray("items"), "_id", request.path(1));
        if (item == null) {
            return Backend.status(404, "No such item");
        }
        return Backend.json(new JSONObject().put("galridex:title", item.getString("title"))
                .put("galridex:content", item.getString("content")).put("galridex:allowPrint", false));
    }

    /** Marks a link item of a course kept here complete for the user; null for other courses. */
    private static Backend.Reply completeLinkItem(Backend backend, Backend.Request request) throws JSONException {
        JSONObject course = Backend.find(backend.data().getJSONArray("browserCourses"), "_id", request.path(0));
        if (course == null) {
            return null;
        }
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        if (!contains(course.getJSONArray("enrolledUserIds"), user.getString("_id"))) {
            return Backend.json(new JSONObject().put("response", false)
                    .put("message", "You are not enrolled in " + course.getString("title")));
        }
        if (Backend.find(course.getJSONArray("items"), "_id", request.path(1)) == null) {
            return Backend.json(new JSONObject().put("response", false)
                    .put("message", "This item is no longer part of the course"));
        }
        course.getJSONArray("completions").put(new JSONObject().put("userId", user.getString("_id"))
                .put("itemId", request.path(1)).put("time", number(request.param("time"), 0)));
        return Backend.json(new JSONObject().put("response", true).put("message", "Item marked as completed"));
    }

    /** The HLS playlist of an uploaded video in the user's library, as long as the video (galridex:duration). */
    private static Backend.Reply videoStream(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject video = Backend.find(backend.data().getJSONArray("libraryVideos"), "_id", request.path(0));
        if (video == null || !video.getJSONObject(RESOURCE).optString("galridex:type").equals("upload")) {
            return Backend.status(404, "No such video");
        }
        if (!contains(video.getJSONArray("userIds"), user.getString("_id"))) {
            return Backend.status(403, "This video is not in your library");
        }
        return Backend.playlist(video.getJSONObject(RESOURCE).optInt("galridex:duration", 10));
    }

    // Helpers

    /** The items of a library the user owns, as the app reads them (without the owners). */
    private static List<JSONObject> owned(Backend backend, String key, JSONObject user) throws JSONException {
        List<JSONObject> owned = new ArrayList<>();
        JSONArray items = backend.data().getJSONArray(key);
        for (int i = 0; i < items.length(); i++) {
            if (contains(items.getJSONObject(i).getJSONArray("userIds"), user.getString("_id"))) {
                owned.add(publicView(items.getJSONObject(i)));
            }
        }
        return owned;
    }

    private static JSONObject publicView(JSONObject item) throws JSONException {
        JSONObject view = new JSONObject(item.toString());
        view.remove("userIds");
        return view;
    }

    /** Whether each "galridex:resource.<field>" value of the query equals the item's. */
    private static boolean matches(JSONObject item, JSONObject query) throws JSONException {
        for (Iterator<String> keys = query.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String field = key.startsWith(RESOURCE + ".") ? key.substring(RESOURCE.length() + 1) : key;
            if (!item.getJSONObject(RESOURCE).optString(field).equals(query.optString(key))) {
                return false;
            }
        }
        return true;
    }

    private static String searchText(JSONObject item) throws JSONException {
        JSONObject resource = item.getJSONObject(RESOURCE);
        JSONObject authors = resource.optJSONObject("galridex:authors");
        return (resource.optString("galridex:title") + " "
                + (authors == null ? "" : authors.opt("galridex:author"))).toLowerCase(Locale.ROOT);
    }

    private static JSONArray page(List<JSONObject> items, Backend.Request request, int defaultLimit) {
        int skip = number(request.param("skip"), 0);
        int limit = number(request.param("limit"), defaultLimit);
        JSONArray page = new JSONArray();
        for (int i = Math.max(skip, 0); i < items.size() && page.length() < limit; i++) {
            page.put(items.get(i));
        }
        return page;
    }

    private static boolean contains(JSONArray values, String value) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            if (values.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static int number(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
