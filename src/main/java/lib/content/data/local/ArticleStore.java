/*
 * Keeps the saved articles as one JSON array string in OfflineStore under a single key. Each
 * public method reads the whole array, and the editing methods then write a rebuilt copy back. The
 * methods are static synchronized, so a read-modify-write sequence in one method can't interleave
 * with another within the process. getArticles turns the entries back into RSSItems, newest first,
 * and uses the extra field to tell blog articles from RSS ones.
 */
package lib.content.data.local;

import android.content.Context;

import com.galridex.reader.entities.RSSItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.storage.OfflineStore;

/**
 * The user's saved (favourite) articles, kept on the device and keyed by link. The last field of
 * an article is the blog's JSON {id, height, width} or, for an RSS article, its clean regex.
 */
public class ArticleStore {

    private static final String ARTICLES_KEY = "saved_articles";

    /**
     * Empty or unparsable stored text gives an empty array, so a corrupt store reads as no
     * articles and the next save replaces it.
     */
    private static JSONArray readArticles(Context context) {
        String stored = OfflineStore.readData(ARTICLES_KEY, context);
        if (stored.length() > 0) {
            try {
                return new JSONArray(stored);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONArray();
    }

    /** Saves the article (replacing one with the same link). Returns 1 when stored, 0 otherwise. */
    public static synchronized int saveArticle(Context context, String link, String description, String pubDate,
                                               String title, String extra) {
        try {
            JSONArray articles = readArticles(context);
            JSONArray updated = new JSONArray();
            // Dropping an entry with the same link makes a re-save move the article to the end, so
            // it shows as newest. getJSONObject throws JSONException on a non-object element,
            // which makes the save return 0.
            for (int i = 0; i < articles.length(); i++) {
                JSONObject article = articles.getJSONObject(i);
                if (!article.optString("link").equals(link)) {
                    updated.put(article);
                }
            }
            JSONObject article = new JSONObject();
            article.put("link", link);
            article.put("description", description);
            article.put("pubDate", pubDate);
            article.put("title", title);
            article.put("extra", extra);
            updated.put(article);
            // A negative result from writeData counts as failure (0). Any other result counts as
            // stored (1).
            return OfflineStore.writeData(ARTICLES_KEY, context, updated.toString()) < 0 ? 0 : 1;
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Removes the article with this link. Returns whether one was removed. */
    public static synchronized boolean removeArticle(String link, Context context) {
        JSONArray articles = readArticles(context);
        JSONArray updated = new JSONArray();
        boolean removed = false;
        // Every entry with the link is removed. Elements that aren't objects are also left out of
        // the rewritten array.
        for (int i = 0; i < articles.length(); i++) {
            JSONObject article = articles.optJSONObject(i);
            if (article != null && article.optString("link").equals(link)) {
                removed = true;
            } else if (article != null) {
                updated.put(article);
            }
        }
        // When nothing matched, storage is not touched and the result is false.
        if (removed) {
            return OfflineStore.writeData(ARTICLES_KEY, context, updated.toString()) >= 0;
        }
        return false;
    }

    /**
     * Links come back in stored order, oldest first. An entry with no link yields "".
     */
    public static synchronized ArrayList<String> getSavedLinks(Context context) {
        ArrayList<String> links = new ArrayList<>();
        JSONArray articles = readArticles(context);
        for (int i = 0; i < articles.length(); i++) {
            JSONObject article = articles.optJSONObject(i);
            if (article != null) {
                links.add(article.optString("link"));
            }
        }
        return links;
    }

    /** The saved articles, the most recently saved first. */
    public static synchronized ArrayList<RSSItem> getArticles(Context context) {
        ArrayList<RSSItem> items = new ArrayList<>();
        JSONArray articles = readArticles(context);
        // Entries are read from the end because saves append, so the latest save comes first.
        for (int i = articles.length() - 1; i >= 0; i--) {
            JSONObject article = articles.optJSONObject(i);
            if (article == null) {
                continue;
            }
            RSSItem item = new RSSItem();
            item.setLink(article.optString("link"));
            item.setDescription(article.optString("description"));
            item.setPubdate(article.optString("pubDate"));
            item.setTitle(article.optString("title"));
            String extra = article.optString("extra");
            JSONObject blog = null;
            // Only an extra starting with "{" is parsed as blog JSON. If the parse fails, it falls
            // back to the clean-regex branch.
            if (extra.trim().startsWith("{")) {
                try {
                    blog = new JSONObject(extra);
                } catch (JSONException e) {
                    blog = null;
                }
            }
            if (blog != null && blog.has("id")) {
                item.setId(blog.optString("id"));
                item.setImgHeight(blog.optInt("height", 0));
                item.setImgWidth(blog.optInt("width", 0));
                // A cover is set only when both sizes are positive. For example, height 300 with a
                // missing width (optInt gives 0) means no cover.
                item.setCover(item.getImgHeight() > 0 && item.getImgWidth() > 0);
            } else {
                // For a missing extra this is "", since optString returns that.
                item.setCleanRegex(extra);
            }
            items.add(item);
        }
        return items;
    }
}
