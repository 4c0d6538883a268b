package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * The backend stand-in's paths for the discussions: feeds, groups, posts, comments, mentions, hashtags and reports
 * of abuse.
 *
 * Its data is stubs/backend/data/community.json: discussions (the organisation's posts: owner, HTML text, the
 * groups, hashtags and users each is tagged with, its image, its comments, and who reported it),
 * discussionGroups (the groups, whether discussions are on in each, and their members), reportedUsers (the
 * reports of users the app sent), communitySettings (the organisation's discussion setting; it joins the
 * organisation's settings where those don't set it already) and communityUsers (users of these jobs; they join the
 * users). Posts, comments, deletions and reports the app sends are recorded there; each post and comment is
 * answered with its owner's name and role as they are now.
 */
final class Community {

    private static final int PAGE = 12;

    private Community() {
    }

    static void register(final Backend backend) {
        try {
            JSONObject data = backend.data();
            if (data.has("organisation") && data.has("communitySettings")) {
                JSONObject organisation = Accounts.organisation(backend);
                JSONObject settings = data.getJSONObject("communitySettings");
                for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!organisation.has(key)) {
                        organisation.put(key, settings.get(key));
                    }
                }
            }
            if (data.has("users") && data.has("communityUsers")) {
                JSONArray users = data.getJSONArray("users");
                JSONArray mine = data.getJSONArray("communityUsers");
                for (int i = 0; i < mine.length(); i++) {
                    if (Backend.find(users, "_id", mine.getJSONObject(i).getString("_id")) == null) {
                        users.put(new JSONObject(mine.getJSONObject(i).toString()));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Bad community settings or users", e);
        }

        // Feeds and groups
        backend.route("GET", "activities/organization/{orgId}", request -> feed(backend, request, "all"));
        backend.route("GET", "organization/feeds/all", request -> publicFeed(backend, request));
        backend.route("GET", "userfeed/get", request -> feed(backend, request, "started"));
        backend.route("GET", "commentedUserfeed/get", request -> feed(backend, request, "commented"));
        backend.route("GET", "taggedUserfeed/get", request -> feed(backend, request, "tagged"));
        backend.route("GET", "{tag}/hashtagfeed", request -> feed(backend, request, "hashtag"));
        backend.route("GET", "hashtags/trending/get", request -> trendingTags(backend, request));
        backend.route("GET", "circles/discussions/enabled/get", request -> groups(backend, request));

        // One post
        backend.route("GET", "userfeed/{postId}/get", request -> post(backend, request));
        backend.route("POST", "v1/activities", request -> createPost(backend, request));
        backend.route("POST", "activities/{postId}/delete", request -> deletePost(backend, request));
        backend.route("POST", "feeds/{postId}/reportabuse", request -> reportPost(backend, request));

        // Comments, mentions, reports of users
        backend.route("POST", "activities/{postId}/addComment/v1", request -> addComment(backend, request, false));
        backend.route("POST", "v2/activities/{postId}/addComment", request -> addComment(backend, request, true));
        backend.route("POST", "comments/{commentId}/delete", request -> deleteComment(backend, request));
        backend.route("POST", "comments/{commentId}/reportabuse", request -> reportComment(backend, request));
        backend.route("GET", "activities/users/suggestions", request -> suggestions(backend, request));
        backend.route("GET", "activities/users/suggestions/v1", request -> suggestions(backend, request));
        backend.route("POST", "users/{userId}/reportuser", request -> reportUser(backend, request));
    }

    // Feeds and groups

    /**
     * One page (limit, skip) of the posts the user may see, newest first with pinned posts ahead: all of them,
     * the user's own (started), those the user commented on or was tagged in, or those of a hashtag (the path's
     * tag). Narrowed by a group (circleId), a search (query), a course (courseId) and its item (courseItemId).
     */
    private static Backend.Reply feed(Backend backend, Backend.Request request, String kind) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        if (kind.equals("all") && !request.path(0).equals(Accounts.organisation(backend).getString("_id"))) {
            return Backend.status(404, "No such organisation");
        }
        String userId = user.getString("_id");
        List<JSONObject> selected = new ArrayList<>();
        for (JSONObject post : posts(backend)) {
            if (!visible(backend, post, userId) || !narrowed(post, request)) {
                continue;
            }
            boolean wanted;
            switch (kind) {
                case "started":
                    wanted = post.getString("ownerId").equals(userId);
                    break;
                case "commented":
                    wanted = commentedBy(post, userId);
                    break;
                case "tagged":
                    wanted = tagged(post, userId);
                    break;
                case "hashtag":
                    wanted = contains(post.optJSONArray("hashTags"), request.path(0));
                    break;
                default:
                    wanted = true;
            }
            if (wanted) {
                selected.add(post);
            }
        }
        return page(backend, selected, request);
    }

    /** The feed a signed-out visitor sees: the organisation's posts tagged with no group. */
    private static Backend.Reply publicFeed(Backend backend, Backend.Request request) throws JSONException {
        if (!request.param("orgId").equals(Accounts.organisation(backend).getString("_id"))) {
            return Backend.status(404, "No such organisation");
        }
        List<JSONObject> selected = new ArrayList<>();
        for (JSONObject post : posts(backend)) {
            if (post.optJSONArray("taggedCircles") == null || post.getJSONArray("taggedCircles").length() == 0) {
                if (narrowed(post, request)) {
                    selected.add(post);
                }
            }
        }
        return page(backend, selected, request);
    }

    /** The hashtags of the posts the user may see, most used first, with how many posts carry each. */
    private static Backend.Reply trendingTags(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        final Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject post : posts(backend)) {
            JSONArray tags = post.optJSONArray("hashTags");
            for (int i = 0; tags != null && i < tags.length() && visible(backend, post, user.getString("_id")); i++) {
                counts.put(tags.getString(i), counts.containsKey(tags.getString(i)) ? counts.get(tags.getString(i)) + 1 : 1);
            }
        }
        List<String> tags = new ArrayList<>(counts.keySet());
        Collections.sort(tags, (a, b) -> counts.get(b) - counts.get(a));
        JSONArray data = new JSONArray();
        int limit = number(request.param("limit"), 20);
        for (int i = 0; i < tags.size() && i < limit; i++) {
            data.put(new JSONObject().put("tag", tags.get(i)).put("count", counts.get(tags.get(i))));
        }
        return Backend.json(new JSONObject().put("data", data));
    }

    /** The groups the user is a member of that have discussions turned on. */
    private static Backend.Reply groups(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONArray groups = backend.data().getJSONArray("discussionGroups");
        JSONArray data = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            if (group.optBoolean("discussionsEnabled") && contains(group.optJSONArray("members"), user.getString("_id"))) {
                data.put(new JSONObject().put("_id", group.getString("_id")).put("name", group.getString("name")));
            }
        }
        return Backend.json(new JSONObject().put("data", data));
    }

    // One post

    private static Backend.Reply post(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject post = Backend.find(backend.data().getJSONArray("discussions"), "_id", request.path(0));
        if (post == null || !visible(backend, post, user.getString("_id"))) {
            return Backend.status(404, "No such post");
        }
        return Backend.json(new JSONObject().put("data", new JSONArray().put(answer(backend, post))));
    }

    /**
     * Records a post (postHtml; activityData: its groups, hashtags and tagged users; courseId, courseItemId) with
     * the image of a multipart upload. Groups the user is not a member of are refused.
     */
    private static Backend.Reply createPost(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        if (request.param("postHtml").replaceAll("<[^>]*>", "").trim().isEmpty()) {
            return new Backend.Reply(400, "A post needs some text");
        }
        JSONObject activity = new JSONObject(request.params.containsKey("activityData") ? request.param("activityData") : "{}");
        JSONArray circles = activity.optJSONArray("tagged-circles") == null ? new JSONArray() : activity.getJSONArray("tagged-circles");
        for (int i = 0; i < circles.length(); i++) {
            JSONObject group = Backend.find(backend.data().getJSONArray("discussionGroups"), "_id", circles.getString(i));
            if (group == null || !contains(group.optJSONArray("members"), user.getString("_id"))) {
                return Backend.status(403, "You are not a member of this group");
            }
        }
        JSONObject post = new JSONObject()
                .put("_id", "post-" + UUID.randomUUID())
                .put("ownerId", user.getString("_id"))
                .put("post-html-text", request.param("postHtml"))
                .put("createdDate", new JSONObject().put("$date", now()))
                .put("taggedCircles", circles)
                .put("hashTags", activity.optJSONArray("hash-tags") == null ? new JSONArray() : activity.getJSONArray("hash-tags"))
                .put("taggedUsers", activity.optJSONArray("tagged-users") == null ? new JSONArray() : activity.getJSONArray("tagged-users"))
                .put("activityType", activity.optString("activity-type"))
                .put("privacyLevel", activity.optString("privacy-level"))
                .put("comments", new JSONArray());
        if (!request.param("courseId").isEmpty()) {
            post.put("courseId", request.param("courseId")).put("courseItemId", request.param("courseItemId"));
        }
        if (request.files.containsKey("file")) {
            post.put("images", new JSONArray().put(image(request)));
        }
        backend.data().getJSONArray("discussions").put(post);
        return Backend.json(new JSONObject().put("id", post.getString("_id")));
    }

    /** Deletes a post of the user's own. */
    private static Backend.Reply deletePost(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONArray posts = backend.data().getJSONArray("discussions");
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getString("_id").equals(request.path(0))) {
                if (!posts.getJSONObject(i).getString("ownerId").equals(user.getString("_id"))) {
                    return Backend.status(403, "Only the owner may delete a post");
                }
                posts.remove(i);
                return Backend.json(new JSONObject().put("response", true));
            }
        }
        return Backend.status(404, "No such post");
    }

    private static Backend.Reply reportPost(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject post = Backend.find(backend.data().getJSONArray("discussions"), "_id", request.path(0));
        if (post == null) {
            return Backend.status(404, "No such post");
        }
        report(post, user);
        return Backend.json(new JSONObject().put("response", true));
    }

    // Comments, mentions, reports of users

    /**
     * Records a comment on a post the user may see (commentData: commentHtml, hashTags, taggedUsers), with the
     * image of a multipart upload (v2). The v1 answer is the comment's id; v2 answers the id and the image.
     */
    private static Backend.Reply addComment(Backend backend, Backend.Request request, boolean upload) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject post = Backend.find(backend.data().getJSONArray("discussions"), "_id", request.path(0));
        if (post == null || !visible(backend, post, user.getString("_id"))) {
            return Backend.status(404, "No such post");
        }
        JSONObject form = new JSONObject(request.params.containsKey("commentData") ? request.param("commentData") : "{}");
        if (form.optString("commentHtml").replaceAll("<[^>]*>", "").trim().isEmpty()) {
            return new Backend.Reply(400, "A comment needs some text");
        }
        JSONObject comment = new JSONObject()
                .put("_id", "comment-" + UUID.randomUUID())
                .put("userId", user.getString("_id"))
                .put("comment-html-text", form.getString("commentHtml"))
                .put("createdDate", new JSONObject().put("$date", now()))
                .put("hashTags", form.optJSONArray("hashTags") == null ? new JSONArray() : form.getJSONArray("hashTags"))
                .put("taggedUsers", form.optJSONArray("taggedUsers") == null ? new JSONArray() : form.getJSONArray("taggedUsers"));
        if (!request.param("courseId").isEmpty()) {
            comment.put("courseId", request.param("courseId"));
        }
        if (upload) {
            if (!request.files.containsKey("file")) {
                return new Backend.Reply(400, "No image");
            }
            comment.put("images", new JSONArray().put(image(request)));
        }
        post.getJSONArray("comments").put(comment);
        return upload ? Backend.json(new JSONObject().put("id", comment.getString("_id")).put("images", comment.getJSONArray("images")))
                : new Backend.Reply(200, comment.getString("_id"));
    }

    /** Deletes a comment of the user's own, or any comment on the user's own post (activityId). */
    private static Backend.Reply deleteComment(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject post = Backend.find(backend.data().getJSONArray("discussions"), "_id", request.param("activityId"));
        JSONArray comments = post == null ? new JSONArray() : post.getJSONArray("comments");
        for (int i = 0; i < comments.length(); i++) {
            if (comments.getJSONObject(i).getString("_id").equals(request.path(0))) {
                if (!comments.getJSONObject(i).getString("userId").equals(user.getString("_id"))
                        && !post.getString("ownerId").equals(user.getString("_id"))) {
                    return Backend.status(403, "Only the owner may delete a comment");
                }
                comments.remove(i);
                return Backend.json(new JSONObject().put("response", true));
            }
        }
        return Backend.status(404, "No such comment");
    }

    private static Backend.Reply reportComment(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject post = Backend.find(backend.data().getJSONArray("discussions"), "_id", request.param("activityId"));
        JSONObject comment = post == null ? null : Backend.find(post.getJSONArray("comments"), "_id", request.path(0));
        if (comment == null) {
            return Backend.status(404, "No such comment");
        }
        report(comment, user);
        return Backend.json(new JSONObject().put("response", true));
    }

    /** Users whose first name starts with the typed name (case ignored), other than the user, to mention. */
    private static Backend.Reply suggestions(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        String name = request.param("name").trim().toLowerCase(Locale.ROOT);
        JSONArray users = backend.data().getJSONArray("users");
        JSONArray data = new JSONArray();
        for (int i = 0; i < users.length() && !name.isEmpty(); i++) {
            JSONObject other = users.getJSONObject(i);
            if (!other.getString("_id").equals(user.getString("_id"))
                    && other.optString("fname").toLowerCase(Locale.ROOT).startsWith(name)) {
                data.put(new JSONObject().put("_id", other.getString("_id")).put("fname", other.getString("fname")));
            }
        }
        return Backend.json(new JSONObject().put("data", data));
    }

    private static Backend.Reply reportUser(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        if (Backend.find(backend.data().getJSONArray("users"), "_id", request.path(0)) == null) {
            return Backend.status(404, "No such user");
        }
        backend.data().getJSONArray("reportedUsers").put(new JSONObject().put("userId", request.path(0))
                .put("reportedBy", user.getString("_id")).put("date", now()));
        return Backend.json(new JSONObject().put("response", true));
    }

    // Helpers

    /** The posts, pinned first, then newest first. */
    private static List<JSONObject> posts(Backend backend) throws JSONException {
        JSONArray all = backend.data().getJSONArray("discussions");
        List<JSONObject> posts = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            posts.add(all.getJSONObject(i));
        }
        Collections.sort(posts, (a, b) -> a.optBoolean("isPinned") != b.optBoolean("isPinned") ? (a.optBoolean("isPinned") ? -1 : 1)
                : date(b).compareTo(date(a)));
        return posts;
    }

    /** A post tagged with groups is seen by their members only. */
    private static boolean visible(Backend backend, JSONObject post, String userId) throws JSONException {
        JSONArray circles = post.optJSONArray("taggedCircles");
        if (circles == null || circles.length() == 0 || post.getString("ownerId").equals(userId)) {
            return true;
        }
        for (int i = 0; i < circles.length(); i++) {
            JSONObject group = Backend.find(backend.data().getJSONArray("discussionGroups"), "_id", circles.getString(i));
            if (group != null && contains(group.optJSONArray("members"), userId)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a post is in the group, search, course and course item the request names (each when given). */
    private static boolean narrowed(JSONObject post, Backend.Request request) throws JSONException {
        String query = request.param("query").trim().toLowerCase(Locale.ROOT);
        return (request.param("circleId").isEmpty() || contains(post.optJSONArray("taggedCircles"), request.param("circleId")))
                && (query.isEmpty() || post.getString("post-html-text").replaceAll("<[^>]*>", "").toLowerCase(Locale.ROOT).contains(query))
                && (request.param("courseId").isEmpty() || request.param("courseId").equals(post.optString("courseId")))
                && (request.param("courseItemId").isEmpty() || request.param("courseItemId").equals(post.optString("courseItemId")));
    }

    private static boolean commentedBy(JSONObject post, String userId) throws JSONException {
        JSONArray comments = post.getJSONArray("comments");
        for (int i = 0; i < comments.length(); i++) {
            if (comments.getJSONObject(i).getString("userId").equals(userId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean tagged(JSONObject post, String userId) throws JSONException {
        JSONArray comments = post.getJSONArray("comments");
        for (int i = 0; i < comments.length(); i++) {
            if (contains(comments.getJSONObject(i).optJSONArray("taggedUsers"), userId)) {
                return true;
            }
        }
        return contains(post.optJSONArray("taggedUsers"), userId);
    }

    private static Backend.Reply page(Backend backend, List<JSONObject> posts, Backend.Request request) throws JSONException {
        int skip = Math.max(number(request.param("skip"), 0), 0);
        int limit = number(request.param("limit"), PAGE);
        JSONArray data = new JSONArray();
        for (int i = skip; i < posts.size() && data.length() < limit; i++) {
            data.put(answer(backend, posts.get(i)));
        }
        return Backend.json(new JSONObject().put("data", data).put("total", posts.size()));
    }

    /** A post as the app reads it: with its owner's and each commenter's name and role as they are now. */
    static JSONObject answer(Backend backend, JSONObject post) throws JSONException {
        JSONObject copy = new JSONObject(post.toString());
        copy.remove("reportedBy");
        copy.put("owner-info", ownerInfo(backend, post.getString("ownerId")));
        JSONArray comments = copy.getJSONArray("comments");
        for (int i = 0; i < comments.length(); i++) {
            comments.getJSONObject(i).remove("reportedBy");
            comments.getJSONObject(i).put("comment-owner-info", ownerInfo(backend, comments.getJSONObject(i).getString("userId")));
        }
        return copy;
    }

    private static JSONObject ownerInfo(Backend backend, String userId) throws JSONException {
        JSONObject user = Backend.find(backend.data().getJSONArray("users"), "_id", userId);
        return user == null ? new JSONObject() : new JSONObject().put("fname", user.optString("fname")).put("role", user.optString("role", "student"));
    }

    /** Records who reported a post or a comment, once each. */
    private static void report(JSONObject item, JSONObject user) throws JSONException {
        if (!item.has("reportedBy")) {
            item.put("reportedBy", new JSONArray());
        }
        if (!contains(item.getJSONArray("reportedBy"), user.getString("_id"))) {
            item.getJSONArray("reportedBy").put(user.getString("_id"));
        }
    }

    /** The uploaded image's record: its file name and its size read from the image. */
    private static JSONObject image(Backend.Request request) throws JSONException {
        int width = 0;
        int height = 0;
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(request.files.get("file")));
            if (image != null) {
                width = image.getWidth();
                height = image.getHeight();
            }
        } catch (IOException e) {
            // Not an image the JDK reads: recorded without a size.
        }
        return new JSONObject().put("name", request.param("file")).put("height", height).put("width", width);
    }

    private static String date(JSONObject post) {
        JSONObject created = post.optJSONObject("createdDate");
        return created == null ? "" : created.optString("$date");
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static boolean contains(JSONArray values, String value) throws JSONException {
        for (int i = 0; values != null && i < values.length(); i++) {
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
