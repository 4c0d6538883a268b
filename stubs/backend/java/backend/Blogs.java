package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend stand-in's paths for the organisation's blog: the list of posts (a page of them, of one category or
 * all, with the categories and how many posts each holds) and one post by its url.
 *
 * Its data is stubs/backend/data/blogs.json: blogs (each post's id, category, whether it is published, created
 * date and its resource: author, title, text, url, app deep link and cover size) and blogSettings (the
 * organisation's android options that put the blog in the app's drawer; they join the organisation's settings
 * where those don't set them already). Posts not published are served to nobody. The article pages and covers
 * are on the organisation's own site (https://{domain}/blog/...), not on this API host.
 */
final class Blogs {

    private static final String RESOURCE = "galridex:resource";

    private Blogs() {
    }

    static void register(final Backend backend) {
        try {
            JSONObject data = backend.data();
            if (data.has("organisation") && data.has("blogSettings")) {
                JSONObject organisation = Accounts.organisation(backend);
                if (!organisation.has("androidOptions")) {
                    organisation.put("androidOptions", new JSONObject());
                }
                JSONObject options = organisation.getJSONObject("androidOptions");
                JSONObject mine = data.getJSONObject("blogSettings").getJSONObject("androidOptions");
                for (Iterator<String> keys = mine.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!options.has(key)) {
                        options.put(key, mine.get(key));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Bad blog settings", e);
        }

        backend.route("GET", "blogslist/get", request -> list(backend, request));
        backend.route("GET", "blogs/description/get", request -> description(backend, request));
    }

    /** A page of the published posts, newest first, of the category asked for (all without one); the categories. */
    private static Backend.Reply list(Backend backend, Backend.Request request) throws JSONException {
        if (!request.param("userId").isEmpty() && backend.signedInUser(request) == null) {
            return backend.sessionError(request);
        }
        List<JSONObject> published = published(backend);
        String category = request.param("category");
        Map<String, Integer> counts = new LinkedHashMap<>();
        JSONArray page = new JSONArray();
        int skip = number(request.param("skip"), 0);
        int limit = number(request.param("limit"), 10);
        int matched = 0;
        for (JSONObject blog : published) {
            String its = blog.getString("category");
            counts.put(its, counts.containsKey(its) ? counts.get(its) + 1 : 1);
            if (category.isEmpty() || category.equals(its)) {
                if (matched >= skip && page.length() < limit) {
                    page.put(blog);
                }
                matched++;
            }
        }
        JSONArray categories = new JSONArray();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            categories.put(new JSONObject().put("_id", new JSONObject().put("filter", entry.getKey()))
                    .put("count", entry.getValue()));
        }
        return Backend.json(new JSONObject()
                .put("blogs", new JSONObject().put("data", page).put("total", matched))
                .put("categories", categories));
    }

    /** The published post with the url asked for. */
    private static Backend.Reply description(Backend backend, Backend.Request request) throws JSONException {
        if (!request.param("userId").isEmpty() && backend.signedInUser(request) == null) {
            return backend.sessionError(request);
        }
        for (JSONObject blog : published(backend)) {
            if (blog.getJSONObject(RESOURCE).optString("galridex:url").equals(request.param("url"))) {
                return Backend.json(new JSONObject().put("blogs", new JSONObject().put("data", new JSONArray().put(blog))));
            }
        }
        return Backend.status(404, "No such blog");
    }

    /** The published posts, newest first. */
    private static List<JSONObject> published(Backend backend) throws JSONException {
        JSONArray blogs = backend.data().getJSONArray("blogs");
        List<JSONObject> published = new ArrayList<>();
        for (int i = 0; i < blogs.length(); i++) {
            if (blogs.getJSONObject(i).optBoolean("published")) {
                published.add(blogs.getJSONObject(i));
            }
        }
        Collections.sort(published, (a, b) -> date(b).compareTo(date(a)));
        return published;
    }

    private static String date(JSONObject blog) {
        JSONObject created = blog.optJSONObject("createdDate");
        return created == null ? "" : created.optString("$date");
    }

    private static int number(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
