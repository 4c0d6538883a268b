/*
 * Answers the store's catalogue requests from the JSON data the Backend holds: register first
 * copies store settings the organisation lacks into it, then maps each path to a handler. The
 * browsing handlers share one pipeline: select keeps a type's items that fit the queryData JSON
 * and the search text, sort orders them, page cuts out skip and limit, and view copies each
 * without its contents, giving courses an average rating from approved reviews. New reviews and
 * free items are appended to storeReviews or storeLibrary in place, so later calls in the same run
 * see them.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The backend stand-in's paths for the store: home and tabs, sections, categories, search, end-level lists and filters,
 * detail pages, related items, package contents, course reviews, and adding a free item to the library (a priced item is
 * refused there: it goes through the cart and checkout, the payments area's paths).
 *
 * The catalogue is stubs/backend/data/store.json: storeCourses, storeBooks, storeAssessments, storePackages and
 * storeVideos (items as the app parses them, under "galridex:resource"), storeReviews, and storeLibrary (the free
 * items users added). storeSettings holds the organisation's store options (tabs, sections, ratings, samples, tax
 * label); they join the organisation's settings where those don't set them already.
 */
final class Store {

    private static final String RESOURCE = "galridex:resource";
    private static final String PRICE = "galridex:resource.galridex:price";

    private Store() {
    }

    static void register(final Backend backend) {
        try {
            if (backend.data().has("organisation") && backend.data().has("storeSettings")) {
                merge(Accounts.organisation(backend), backend.data().getJSONObject("storeSettings"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Bad store settings", e);
        }

        // Browsing: category tags, sections and lists, the filter values of a list, related items.
        backend.route("GET", "bs/organizations/{orgId}/categories/level/v2", request -> categories(backend, request));
        backend.route("GET", "bs/organizations/{orgId}/categories/level", request -> categories(backend, request));
        backend.route("GET", "bs/organizations/{orgId}/subFilters/v3", request -> subFilters(backend, request));
        backend.route("GET", "bs/organizations/{orgId}/subFilters", request -> subFilters(backend, request));
        backend.route("GET", "bs/organizations/{orgId}/filters", request -> filters(backend, request));
        backend.route("GET", "bs/organizations/{orgId}/content/{itemId}/related/get/v2", request -> related(backend, request));
        backend.route("GET", "bs/organizations/{orgId}/content/{itemId}/related/get", request -> related(backend, request));

        // Detail pages, looked up by the item's web URL id (or its id).
        backend.route("GET", "courses/description/{id}", request -> description(backend, "courses", request.path(0)));
        backend.route("GET", "books/description/{id}", request -> description(backend, "eBooks", request.path(0)));
        backend.route("GET", "videos/description/{id}", request -> description(backend, "videos", request.path(0)));
        backend.route("GET", "packages/description/{id}", request -> description(backend, "packages", request.path(0)));
        backend.route("GET", "assessments/description/{id}", request -> description(backend, "assessments", request.path(0)));

        // Paths other areas call for their own books and packages too: a book or package not in the
        // catalogue is left to the next route.
        backend.route("GET", "books/{bookId}/toc", request -> {
            JSONObject book = findBy(items(backend, "eBooks"), "id", request.path(0));
            JSONArray toc = book == null ? null : book.optJSONArray("toc");
            return book == null ? null : Backend.json(new JSONObject().put("toc", toc != null ? toc : new JSONArray())
                    .put("chapterIds", book.optJSONArray("chapterIds")));
        });
        backend.route("GET", "packages/{packageId}/books", request -> packageItems(backend, request.path(0), "books", "eBooks"));
        backend.route("GET", "packages/{packageId}/courses", request -> packageItems(backend, request.path(0), "courses", "courses"));
        backend.route("GET", "packages/{packageId}/assessments", request -> packageItems(backend, request.path(0), "assessments", "assessments"));
        backend.route("GET", "packages/{packageId}/videos", request -> packageItems(backend, request.path(0), "videos", "videos"));

        // Course reviews.
        backend.route("GET", "courses/{courseId}/description/reviews/get", request -> reviews(backend, request));
        backend.route("POST", "courses/{courseId}/review/add", request -> addReview(backend, request));
        backend.route("POST", "courses/{courseId}/review/{reviewId}/delete", request -> deleteReview(backend, request));

        // A free item into the user's library.
        backend.route("POST", "bs/users/addCourse", request -> addToLibrary(backend, request, "courses", "courseId"));
        backend.route("POST", "bs/users/addBook", request -> addToLibrary(backend, request, "eBooks", "bookId"));
        backend.route("POST", "bs/users/addVideo", request -> addToLibrary(backend, request, "videos", "videoId"));
        backend.route("POST", "bs/users/addAssessment", request -> addToLibrary(backend, request, "assessments", "assessmentId"));
        backend.route("POST", "bs/users/addPackage", request -> addToLibrary(backend, request, "packages", "packageId"));
    }

    /** Puts each setting the target lacks; objects present in both are merged the same way. */
    private static void merge(JSONObject target, JSONObject settings) throws JSONException {
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = settings.get(key);
            if (!target.has(key)) {
                target.put(key, copy(value));
            } else if (value instanceof JSONObject && target.get(key) instanceof JSONObject) {
                merge(target.getJSONObject(key), (JSONObject) value);
            }
        }
    }

    /** A deep copy of a JSON value, so the organisation's settings and store.json don't share objects. */
    private static Object copy(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return new JSONObject(value.toString());
        }
        if (value instanceof JSONArray) {
            return new JSONArray(value.toString());
        }
        return value;
    }

    // Catalogue

    private static JSONArray items(Backend backend, String type) throws JSONException {
        String key;
        switch (type) {
            case "courses":
                key = "storeCourses";
                break;
            case "eBooks":
                key = "storeBooks";
                break;
            case "assessments":
                key = "storeAssessments";
                break;
            case "packages":
                key = "storePackages";
                break;
            case "videos":
                key = "storeVideos";
                break;
            default:
                return new JSONArray();
        }
        return backend.data().optJSONArray(key) != null ? backend.data().getJSONArray(key) : new JSONArray();
    }

    /** The resource key holding an item's web URL id. */
    private static String urlKey(String type) {
        switch (type) {
            case "courses":
                return "galridex:courseUrl";
            case "eBooks":
                return "galridex:bookUrl";
            case "assessments":
                return "galridex:assessmentUrl";
            case "packages":
                return "galridex:packageUrl";
            default:
                return "galridex:videoUrl";
        }
    }

    /** The item whose resource field key equals value. */
    private static JSONObject findBy(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject resource = items.getJSONObject(i).optJSONObject(RESOURCE);
            if (resource != null && value.equals(resource.optString(key, null))) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean isOrganisation(Backend backend, Backend.Request request) throws JSONException {
        return Accounts.organisation(backend).getString("_id").equals(request.path(0));
    }

    private static JSONObject query(Backend.Request request) throws JSONException {
        String queryData = request.param("queryData");
        return queryData.trim().isEmpty() ? new JSONObject() : new JSONObject(queryData);
    }

    /** The values at a dotted path (each key may hold ":"), arrays flattened. */
    private static List<Object> values(JSONObject item, String path) {
        List<Object> current = new ArrayList<>();
        current.add(item);
        for (String key : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object value : current) {
                if (value instanceof JSONObject && ((JSONObject) value).has(key)) {
                    Object child = ((JSONObject) value).opt(key);
                    if (child instanceof JSONArray) {
                        for (int i = 0; i < ((JSONArray) child).length(); i++) {
                            next.add(((JSONArray) child).opt(i));
                        }
                    } else if (child != null && child != JSONObject.NULL) {
                        next.add(child);
                    }
                }
            }
            current = next;
        }
        return current;
    }

    private static String text(Object value) {
        if (value instanceof JSONObject && ((JSONObject) value).has("$date")) {
            return ((JSONObject) value).optString("$date");
        }
        return String.valueOf(value);
    }

    private static double price(JSONObject item) {
        List<Object> prices = values(item, PRICE);
        if (prices.isEmpty()) {
            return 0;
        }
        try {
            return Double.parseDouble(text(prices.get(0)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A price filter value as the app sends it (its label without spaces): "Free", "1-500", "Above1000".
     */
    private static boolean inPriceRange(double price, String range) {
        if (range.equalsIgnoreCase("Free")) {
            return price == 0;
        }
        try {
            if (range.startsWith("Above")) {
                return price > Double.parseDouble(range.substring("Above".length()));
            }
            String[] bounds = range.split("-");
            return price >= Double.parseDouble(bounds[0]) && price <= Double.parseDouble(bounds[1]);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static final String[] PRICE_RANGES = {"Free", "1 - 500", "501 - 1000", "Above 1000"};

    /**
     * Whether an item fits the query: each key is a dotted path; a list value asks for any of its values, a single
     * value for that value, and the price key for a price range.
     */
    private static boolean matches(JSONObject item, JSONObject query) throws JSONException {
        for (Iterator<String> keys = query.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object wanted = query.get(key);
            if (key.equals(PRICE)) {
                if (!inPriceRange(price(item), String.valueOf(wanted).replaceAll("\\s+", ""))) {
                    return false;
                }
                continue;
            }
            List<String> have = new ArrayList<>();
            for (Object value : values(item, key)) {
                have.add(text(value));
            }
            boolean found = false;
            if (wanted instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) wanted).length() && !found; i++) {
                    found = have.contains(((JSONArray) wanted).getString(i));
                }
            } else {
                found = have.contains(String.valueOf(wanted));
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** Search text against the title, publisher and authors, ignoring case. */
    private static boolean matchesSearch(JSONObject item, String search) {
        if (search.trim().isEmpty()) {
            return true;
        }
        String needle = search.trim().toLowerCase(Locale.ROOT);
        for (String path : new String[]{"galridex:resource.galridex:title", "galridex:resource.galridex:publisher",
                "galridex:resource.galridex:authors.galridex:author"}) {
            for (Object value : values(item, path)) {
                if (text(value).toLowerCase(Locale.ROOT).contains(needle)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<JSONObject> select(Backend backend, String type, JSONObject query, String search) throws JSONException {
        List<JSONObject> selected = new ArrayList<>();
        JSONArray all = items(backend, type);
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (matches(item, query) && matchesSearch(item, search)) {
                selected.add(item);
            }
        }
        return selected;
    }

    /** Sorts by a dotted path (createdDate when none is given), numbers as numbers, newest first by default. */
    private static void sort(List<JSONObject> items, String sortBy, String sortDir) {
        final String path = sortBy.isEmpty() ? "createdDate" : sortBy;
        final int direction = "1".equals(sortDir) ? 1 : -1;
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                List<Object> va = values(a, path);
                List<Object> vb = values(b, path);
                if (va.isEmpty() || vb.isEmpty()) {
                    return va.isEmpty() == vb.isEmpty() ? 0 : (va.isEmpty() ? 1 : -1);
                }
                Object x = va.get(0);
                Object y = vb.get(0);
                int order;
                if (x instanceof Number && y instanceof Number) {
                    order = Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
                } else {
                    order = text(x).compareToIgnoreCase(text(y));
                }
                return order * direction;
            }
        });
    }

    private static int number(Backend.Request request, String name, int fallback) {
        try {
            return Integer.parseInt(request.param(name).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static JSONArray page(List<JSONObject> items, Backend.Request request, Backend backend, String type) throws JSONException {
        int skip = Math.max(0, number(request, "skip", 0));
        int limit = number(request, "limit", 12);
        JSONArray page = new JSONArray();
        for (int i = skip; i < items.size() && page.length() < limit; i++) {
            page.put(view(backend, type, items.get(i)));
        }
        return page;
    }

    /** An item as the app reads it: courses carry their rating from the approved reviews. */
    private static JSONObject view(Backend backend, String type, JSONObject item) throws JSONException {
        JSONObject copy = new JSONObject(item.toString());
        copy.remove("toc");
        copy.remove("chapterIds");
        copy.remove("sections");
        if (type.equals("courses")) {
            int total = 0;
            int sum = 0;
            JSONArray reviews = backend.data().getJSONArray("storeReviews");
            for (int i = 0; i < reviews.length(); i++) {
                JSONObject review = reviews.getJSONObject(i);
                if (review.getString("courseId").equals(item.getString("_id")) && review.getString("status").equals("approved")) {
                    total++;
                    sum += review.getInt("rating");
                }
            }
            if (total > 0) {
                copy.put("rating", new JSONObject().put("avgRating", String.valueOf((double) sum / total)).put("total", total));
            }
        }
        return copy;
    }

    /** Counts of each value at a path over the items, as [{_id: {path: value}, count}] sorted by value. */
    private static JSONArray groups(List<JSONObject> items, String path, boolean keyed) throws JSONException {
        Map<String, Integer> counts = new TreeMap<>();
        for (JSONObject item : items) {
            for (Object value : new LinkedHashSet<>(values(item, path))) {
                String name = text(value);
                counts.put(name, counts.containsKey(name) ? counts.get(name) + 1 : 1);
            }
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            Object id = keyed ? new JSONObject().put(path, entry.getKey()) : entry.getKey();
            out.put(new JSONObject().put("_id", id).put("count", entry.getValue()));
        }
        return out;
    }

    private static String filterKey(int level) {
        return "galridex:resource.galridex:filter" + level;
    }

    // Browsing

    /** The categories one level below the query: level 0 lists filter1 values, level 1 the filter2 values under it. */
    private static Backend.Reply categories(Backend backend, Backend.Request request) throws JSONException {
        if (!isOrganisation(backend, request)) {
            return Backend.status(404, "No such organisation");
        }
        int level = number(request, "level", 0);
        List<JSONObject> selected = select(backend, request.param("type"), query(request), "");
        return Backend.json(groups(selected, filterKey(level + 1), true));
    }

    /**
     * One page of a store list: the items of a type that fit the query (and the search text), sorted and paged,
     * with the categories under the list's level when asked for.
     */
    private static Backend.Reply subFilters(Backend backend, Backend.Request request) throws JSONException {
        if (!isOrganisation(backend, request)) {
            return Backend.status(404, "No such organisation");
        }
        String type = request.param("type");
        List<JSONObject> selected = select(backend, type, query(request), request.param("searchQuery"));
        sort(selected, request.param("sortBy"), request.param("sortDir"));
        JSONArray vertical = new JSONArray();
        if ("true".equals(request.param("isVerticalFilters"))) {
            vertical = groups(selected, filterKey(number(request, "categoryLevel", 1) + 1), true);
        }
        return Backend.json(new JSONObject()
                .put("sub-home", new JSONObject().put("data", page(selected, request, backend, type)).put("total", selected.size()))
                .put("verticalFilters", vertical));
    }

    /** The values a list can be filtered by, each with its item count: languages, authors, publishers, price ranges. */
    private static Backend.Reply filters(Backend backend, Backend.Request request) throws JSONException {
        if (!isOrganisation(backend, request)) {
            return Backend.status(404, "No such organisation");
        }
        List<JSONObject> selected = select(backend, request.param("type"), query(request), "");
        JSONArray prices = new JSONArray();
        for (String range : PRICE_RANGES) {
            int count = 0;
            for (JSONObject item : selected) {
                if (inPriceRange(price(item), range.replaceAll("\\s+", ""))) {
                    count++;
                }
            }
            if (count > 0) {
                prices.put(new JSONObject().put("_id", range).put("count", count));
            }
        }
        return Backend.json(new JSONObject()
                .put("language", groups(selected, "galridex:resource.galridex:language", false))
                .put("author", groups(selected, "galridex:resource.galridex:authors.galridex:author", false))
                .put("publisher", groups(selected, "galridex:resource.galridex:publisher", false))
                .put("price", prices));
    }

    /** Items of the same type sharing a top category with the given one, newest first, paged. */
    private static Backend.Reply related(Backend backend, Backend.Request request) throws JSONException {
        if (!isOrganisation(backend, request)) {
            return Backend.status(404, "No such organisation");
        }
        String type = request.param("type");
        JSONObject item = Backend.find(items(backend, type), "_id", request.path(1));
        if (item == null) {
            return Backend.status(404, "No such item");
        }
        List<Object> categories = values(item, filterKey(1));
        List<JSONObject> related = new ArrayList<>();
        for (JSONObject other : select(backend, type, query(request), "")) {
            if (other != item && !Collections.disjoint(categories, values(other, filterKey(1)))) {
                related.add(other);
            }
        }
        sort(related, "createdDate", "-1");
        return Backend.json(new JSONObject().put("data", page(related, request, backend, type)));
    }

    private static Backend.Reply description(Backend backend, String type, String id) throws JSONException {
        JSONArray all = items(backend, type);
        JSONObject item = findBy(all, urlKey(type), id);
        if (item == null) {
            item = Backend.find(all, "_id", id);
        }
        // An item not in the catalogue is left to the next route (the reader area keeps its own books); when none
        // has it, the answer is 404.
        return item == null ? null : Backend.json(new JSONObject().put("data", new JSONArray().put(view(backend, type, item))));
    }

    /** The items a package holds, by the ids in its list. */
    private static Backend.Reply packageItems(Backend backend, String packageId, String list, String type) throws JSONException {
        JSONObject pack = Backend.find(items(backend, "packages"), "_id", packageId);
        if (pack == null) {
            return null;
        }
        JSONArray ids = pack.optJSONArray("galridex:" + list);
        JSONArray data = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject item = Backend.find(items(backend, type), "_id", ids.getString(i));
            if (item != null) {
                data.put(view(backend, type, item));
            }
        }
        return Backend.json(new JSONObject().put("data", data));
    }

    // Reviews

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * A course's reviews: the signed-in user's own review (with the first page), then the approved reviews of
     * others, newest first, paged by limit and skip.
     */
    private static Backend.Reply reviews(Backend backend, Backend.Request request) throws JSONException {
        JSONObject course = Backend.find(items(backend, "courses"), "_id", request.path(0));
        if (course == null) {
            return Backend.status(404, "No such course");
        }
        JSONObject user = backend.signedInUser(request);
        JSONObject mine = null;
        List<JSONObject> others = new ArrayList<>();
        JSONArray all = backend.data().getJSONArray("storeReviews");
        for (int i = 0; i < all.length(); i++) {
            JSONObject review = all.getJSONObject(i);
            if (!review.getString("courseId").equals(request.path(0))) {
                continue;
            }
            if (user != null && review.getString("userId").equals(user.getString("_id"))) {
                mine = review;
            } else if (review.getString("status").equals("approved")) {
                others.add(review);
            }
        }
        sort(others, "createdDate", "-1");
        int skip = Math.max(0, number(request, "skip", 0));
        int limit = number(request, "limit", 12);
        JSONArray data = new JSONArray();
        for (int i = skip; i < others.size() && data.length() < limit; i++) {
            data.put(others.get(i));
        }
        JSONObject body = new JSONObject().put("data", data).put("total", others.size());
        if (mine != null && skip == 0) {
            body.put("userReview", mine);
        }
        return Backend.json(body);
    }

    /** Records the signed-in user's review: a rating of 1 to 5 and some text, one review a user. */
    private static Backend.Reply addReview(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject course = Backend.find(items(backend, "courses"), "_id", request.path(0));
        if (course == null) {
            return Backend.status(404, "No such course");
        }
        if (!course.getJSONObject(RESOURCE).optBoolean("galridex:allowReviews", true)) {
            return Backend.status(403, "Reviews are closed for this course");
        }
        int rating = number(request, "rating", 0);
        if (rating < 1 || rating > 5) {
            return Backend.status(400, "Give a rating of 1 to 5 stars");
        }
        if (request.param("reviewtext").trim().isEmpty()) {
            return Backend.status(400, "Write a few words about the course");
        }
        JSONArray all = backend.data().getJSONArray("storeReviews");
        for (int i = 0; i < all.length(); i++) {
            JSONObject review = all.getJSONObject(i);
            if (review.getString("courseId").equals(request.path(0)) && review.getString("userId").equals(user.getString("_id"))) {
                return Backend.status(409, "You have already reviewed this course");
            }
        }
        JSONObject review = new JSONObject()
                .put("_id", "rv-" + UUID.randomUUID())
                .put("courseId", request.path(0))
                .put("userId", user.getString("_id"))
                .put("userName", (user.optString("fname") + " " + user.optString("lname")).trim())
                .put("reviewtext", request.param("reviewtext").trim())
                .put("rating", rating)
                .put("status", "approved")
                .put("isFeatured", false)
                .put("isVerifiedPurchase", inLibrary(backend, user.getString("_id"), "courses", request.path(0)))
                .put("createdDate", new JSONObject().put("$date", now()));
        all.put(review);
        return Backend.json(new JSONObject().put("response", true).put("_id", review.getString("_id")));
    }

    /** Removes a review of the course, when it is the signed-in user's own. */
    private static Backend.Reply deleteReview(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONArray all = backend.data().getJSONArray("storeReviews");
        for (int i = 0; i < all.length(); i++) {
            JSONObject review = all.getJSONObject(i);
            if (review.getString("_id").equals(request.path(1)) && review.getString("courseId").equals(request.path(0))) {
                if (!review.getString("userId").equals(user.getString("_id"))) {
                    return Backend.status(403, "Only the writer can delete a review");
                }
                all.remove(i);
                return Backend.json(new JSONObject().put("response", true));
            }
        }
        return Backend.status(404, "No such review");
    }

    // Library

    static boolean inLibrary(Backend backend, String userId, String type, String itemId) throws JSONException {
        JSONArray library = backend.data().getJSONArray("storeLibrary");
        for (int i = 0; i < library.length(); i++) {
            JSONObject entry = library.getJSONObject(i);
            if (entry.getString("userId").equals(userId) && entry.getString("itemType").equals(type)
                    && entry.getString("itemId").equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a free catalogue item to the user's library (recorded in storeLibrary). An item with a price must be
     * bought through checkout, so it is refused here. An item not in the catalogue is left to the next route.
     */
    private static Backend.Reply addToLibrary(Backend backend, Backend.Request request, String type, String idParam) throws JSONException {
        JSONObject item = Backend.find(items(backend, type), "_id", request.param(idParam));
        if (item == null) {
            return null;
        }
        JSONObject user = Backend.find(backend.data().getJSONArray("users"), "_id", request.param("userId"));
        if (user == null) {
            return new Backend.Reply(401, "Auth token do not match");
        }
        double itemPrice = price(item);
        JSONArray variants = item.getJSONObject(RESOURCE).optJSONArray("galridex:productVariants");
        if (variants != null && !request.param("vid").isEmpty()) {
            itemPrice = -1;
            for (int i = 0; i < variants.length(); i++) {
                JSONArray validities = variants.getJSONObject(i).getJSONArray("validityVariants");
                for (int j = 0; j < validities.length(); j++) {
                    if (validities.getJSONObject(j).getString("id").equals(request.param("vid"))) {
                        itemPrice = validities.getJSONObject(j).getDouble("price");
                    }
                }
            }
        }
        double mrp = values(item, "galridex:resource.galridex:mrp").isEmpty() ? 0
                : Double.parseDouble(text(values(item, "galridex:resource.galridex:mrp").get(0)));
        if (itemPrice != 0 && mrp != 0) {
            return Backend.status(402, "This item has a price: buy it through checkout");
        }
        String orderId = "FREE-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
        if (!inLibrary(backend, user.getString("_id"), type, item.getString("_id"))) {
            backend.data().getJSONArray("storeLibrary").put(new JSONObject()
                    .put("userId", user.getString("_id"))
                    .put("itemType", type)
                    .put("itemId", item.getString("_id"))
                    .put("ORDERID", orderId)
                    .put("createdDate", new JSONObject().put("$date", now())));
        }
        return Backend.json(new JSONObject().put("ORDERID", orderId).put("response", true));
    }
}
