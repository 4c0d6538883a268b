package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The backend stand-in's paths for the eBook readers: book samples, pages read online, tables of contents, bookmarks,
 * highlights and notes, and the course PDF bookmarks of My Bookmarks. (A downloaded book is read from its file, and the
 * last-read position is kept on the device.)
 *
 * Its data (reader.json): the organisation's reader options ("readerSettings"), the books the readers open ("readerBooks": the store's, and the
 * library's that read online (all but its PDFs); the catalogue entry as the store shows it, its
 * sample sections, its pages in order and table of contents, each page's content, and who bought it), the users'
 * bookmarks, highlights and notes in those books ("readerAnnotations") and bookmarks of course PDF pages kept before
 * this run ("readerPdfBookmarks"; the course PDF player records new ones in Players' "pdfBookmarks", which the
 * My Bookmarks list shows with them).
 *
 * A store book offered with a sample (store.json's storeBooks) carries its sample section ids, pages in order and
 * pages' content the same way: the store area answers its entry and contents, and its pages are served here.
 *
 * A book that isn't in readerBooks, or an annotation or bookmark that isn't kept here, is passed on (null) to the
 * next route of the same path, which other areas keep over their own data.
 */
final class Reader {

    private Reader() {
    }

    static void register(final Backend backend) {
        // The organisation's reader options ("readerSettings": My Bookmarks), where the organisation has none set.
        try {
            JSONObject settings = backend.data().optJSONObject("readerSettings");
            for (Iterator<String> keys = settings == null ? null : settings.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                if (!Accounts.organisation(backend).has(key)) {
                    Accounts.organisation(backend).put(key, settings.get(key));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Bad reader settings", e);
        }

        // A sample: the book's store entry with its sample section ids, and its table of contents.
        backend.route("GET", "books/description/{webUrl}", request -> {
            JSONObject book = book(backend, "galridex:bookUrl", request.path(0));
            return book == null ? null : Backend.json(new JSONObject().put("data", new JSONArray().put(entry(book))));
        });
        backend.route("GET", "books/{bookId}/toc", request -> {
            JSONObject book = book(backend, "id", request.path(0));
            return book == null ? null : Backend.json(new JSONObject()
                    .put("chapterIds", book.getJSONArray("chapterIds"))
                    .put("toc", book.getJSONArray("toc")));
        });

        // Pages: a sample's pages for anyone signed in, every page for those who bought the book.
        backend.route("GET", "free/pdf/books/{bookId}/{pageId}", request -> page(backend, request, true, true));
        backend.route("GET", "free/books/{bookId}/sections/{sectionId}", request -> page(backend, request, true, false));
        backend.route("GET", "books/{bookId}/sections/{sectionId}", request -> page(backend, request, false, false));

        // Bookmarks, highlights and notes in a book.
        backend.route("GET", "activities/bookmarks/{bookId}", request -> annotations(backend, request, true));
        backend.route("GET", "activities/books/{bookId}", request -> annotations(backend, request, false));
        backend.route("POST", "activities/{annotationId}/delete", request ->
                delete(backend, request, "readerAnnotations", request.path(0)));

        // My Bookmarks, "pdfs" tab: the course PDF pages the user bookmarked.
        backend.route("GET", "bookmark/get", request -> {
            if (!"pdf".equals(request.param("type"))) {
                return null;
            }
            JSONObject user = backend.signedInUser(request);
            if (user == null) {
                return backend.sessionError(request);
            }
            return Backend.json(new JSONObject().put("data", pdfBookmarks(backend, user.getString("_id"),
                    number(request.param("skip"), 0), number(request.param("limit"), 12))));
        });
        backend.route("POST", "bookmark/delete", request ->
                delete(backend, request, "readerPdfBookmarks", request.param("id")));
    }

    // Books

    /** A book of the readers, or a store book (whose store entry and contents the store area answers). */
    private static JSONObject book(Backend backend, String key, String value) throws JSONException {
        for (String list : new String[]{"readerBooks", "storeBooks"}) {
            JSONArray books = backend.data().optJSONArray(list);
            for (int i = 0; books != null && i < books.length(); i++) {
                JSONObject book = books.getJSONObject(i);
                if (value.equals(book.getJSONObject("galridex:resource").optString(key))) {
                    return book;
                }
            }
        }
        return null;
    }

    /** The book as the store lists it: all but its pages, their contents and its readers. */
    private static JSONObject entry(JSONObject book) throws JSONException {
        JSONObject copy = new JSONObject(book.toString());
        copy.remove("chapterIds");
        copy.remove("toc");
        copy.remove("sections");
        copy.remove("readers");
        return copy;
    }

    /**
     * One page or section of a book: a sample's (free) only when it is one of the sample sections, any other
     * only to a user who bought the book. A PDF book's page is a one-page PDF; any other book's section is HTML.
     */
    private static Backend.Reply page(Backend backend, Backend.Request request, boolean free, boolean pdf)
            throws JSONException {
        JSONObject book = book(backend, "id", request.path(0));
        if (book == null) {
            return null;
        }
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        String pageId = request.path(1);
        String content = book.getJSONObject("sections").optString(pageId, null);
        if (content == null) {
            return Backend.status(404, "No such page in this book");
        }
        if (free ? !contains(book.getJSONArray("sampleSectionIds"), pageId)
                : !contains(book.getJSONArray("readers"), user.getString("_id"))) {
            return Backend.status(403, free ? "This page is not in the sample" : "Buy the book to read it");
        }
        if (pdf) {
            return Backend.bytes("application/pdf", pdfPage(content));
        }
        Backend.Reply reply = new Backend.Reply(200, content);
        reply.contentType = "text/html; charset=utf-8";
        return reply;
    }

    /** A one-page PDF showing the text. */
    static byte[] pdfPage(String text) {
        String escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 18 Tf 72 720 Td (" + escaped + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + stream
                        + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // Annotations

    /**
     * The signed-in user's bookmarks in a book, or their highlights and notes, newest first, paged by limit and
     * skip. A note carries its text as "post-text".
     */
    private static Backend.Reply annotations(Backend backend, Backend.Request request, boolean bookmarks)
            throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = backend.data().getJSONArray("readerAnnotations");
        for (int i = 0; i < all.length(); i++) {
            JSONObject annotation = all.getJSONObject(i);
            if (annotation.getString("userId").equals(user.getString("_id"))
                    && annotation.getString("bookId").equals(request.path(0))
                    && "bookmark".equals(annotation.getString("type")) == bookmarks) {
                found.add(annotation);
            }
        }
        JSONArray data = new JSONArray();
        for (JSONObject annotation : newestFirst(found, number(request.param("skip"), 0),
                number(request.param("limit"), 100))) {
            JSONObject view = new JSONObject()
                    .put("_id", annotation.getString("_id"))
                    .put("documentId", annotation.getString("documentId"))
                    .put("selected-text", annotation.getString("selected-text"))
                    .put("createdDate", annotation.getJSONObject("createdDate"));
            if (annotation.has("segments")) {
                view.put("segments", annotation.getJSONArray("segments"));
            }
            if ("note".equals(annotation.getString("type"))) {
                view.put("post-text", annotation.getString("post-text"));
            }
            data.put(view);
        }
        return Backend.json(new JSONObject().put("data", data));
    }

    /** Deletes the signed-in user's own annotation or bookmark kept under the data key. */
    private static Backend.Reply delete(Backend backend, Backend.Request request, String key, String id)
            throws JSONException {
        JSONArray all = backend.data().getJSONArray(key);
        int index = -1;
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("_id").equals(id)) {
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
        if (!all.getJSONObject(index).getString("userId").equals(user.getString("_id"))) {
            return Backend.status(403, "This belongs to another user");
        }
        all.remove(index);
        return Backend.json(new JSONObject().put("response", true));
    }

    /**
     * The user's course PDF bookmarks (kept here and those the course PDF player recorded), newest first, each
     * with the title of its PDF in the course.
     */
    private static JSONArray pdfBookmarks(Backend backend, String userId, int skip, int limit) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (String key : new String[]{"readerPdfBookmarks", "pdfBookmarks"}) {
            JSONArray all = backend.data().optJSONArray(key);
            for (int i = 0; all != null && i < all.length(); i++) {
                if (all.getJSONObject(i).getString("userId").equals(userId)) {
                    found.add(all.getJSONObject(i));
                }
            }
        }
        JSONArray data = new JSONArray();
        for (JSONObject bookmark : newestFirst(found, skip, limit)) {
            data.put(new JSONObject()
                    .put("_id", bookmark.getString("_id"))
                    .put("courseId", bookmark.getString("courseId"))
                    .put("pdfId", bookmark.getString("pdfId"))
                    .put("pdfPage", bookmark.getInt("pdfPage"))
                    .put("notes", bookmark.optString("notes"))
                    .put("title", pdfTitle(backend, bookmark.getString("courseId"), bookmark.getString("pdfId")))
                    .put("createdDate", bookmark.getJSONObject("createdDate")));
        }
        return data;
    }

    /** The title of a PDF item in its course (the courses the players load), or "" when it isn't there. */
    private static String pdfTitle(Backend backend, String courseId, String pdfId) throws JSONException {
        JSONArray courses = backend.data().optJSONArray("playerCourses");
        JSONObject course = courses == null ? null : Backend.find(courses, "_id", courseId);
        JSONObject item = course == null ? null : Backend.find(course.getJSONArray("items"), "_id", pdfId);
        return item == null ? "" : item.optString("title");
    }

    // Helpers

    private static List<JSONObject> newestFirst(List<JSONObject> items, int skip, int limit) {
        items.sort((a, b) -> b.optJSONObject("createdDate").optString("$date")
                .compareTo(a.optJSONObject("createdDate").optString("$date")));
        return items.subList(Math.min(skip, items.size()), Math.min(skip + limit, items.size()));
    }

    private static boolean contains(JSONArray values, String value) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            if (values.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
