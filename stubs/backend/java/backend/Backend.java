package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's server, which can't be had here: a small HTTPS server on localhost with its own data
 * (stubs/backend/data/*.json, one file an area, merged: the organisation and its settings, users, and what each
 * area's jobs read). It answers
 * the paths the app calls with real logic over that data: it checks the session the app sends, filters and pages,
 * and records what the app posts, in memory for the life of the run.
 *
 * {@link #start()} starts it once per JVM on a free port and points the app at it through the "reader.api.url"
 * setting that app.network.ApiClient reads.
 */
public final class Backend {

    /** One answer: the HTTP status and the body. */
    public static final class Reply {
        final int status;
        final String body;
        /** A body of bytes (media, documents) with its content type, sent instead of the text body when set. */
        byte[] bytes;
        String contentType;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** One request: its method, path parameters and the query or form parameters. */
    public static final class Request {
        final String method;
        final List<String> pathParams = new ArrayList<>();
        final Map<String, String> params = new HashMap<>();
        /** The files of a multipart upload by part name (the part's file name is in params under that name). */
        final Map<String, byte[]> files = new HashMap<>();

        Request(String method) {
            this.method = method;
        }

        String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        String path(int index) {
            return pathParams.get(index);
        }
    }

    interface Handler {
        /** The answer, or null when the request is about something this handler doesn't keep: the next route
         * registered for the same path answers then (areas that share a path, each over its own data). */
        Reply handle(Request request) throws JSONException;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(path.replaceAll("\\{[a-zA-Z]+\\}", "([^/]+)"));
            this.handler = handler;
        }
    }

    private static final String PASSWORD = "changeit";
    private static Backend instance;

    private final JSONObject data;
    private final List<Route> routes = new ArrayList<>();
    /** authToken by userId, for the users that are signed in. */
    private final Map<String, String> sessions = new HashMap<>();
    private String baseUrl;

    private Backend(JSONObject data) {
        this.data = data;
        Accounts.register(this);
        Library.register(this);
        Store.register(this);
        Payments.register(this);
        Courses.register(this);
        Players.register(this);
        Assessments.register(this);
        Reader.register(this);
        Community.register(this);
        Blogs.register(this);
        LiveClasses.register(this);
    }

    /** Starts the stand-in once for this JVM, points the app at it and returns its base URL. */
    public static synchronized String start() {
        if (instance != null) {
            return instance.baseUrl;
        }
        try {
            File home = new File(System.getProperty("reader.backend.home", "stubs/backend"));
            JSONObject data = new JSONObject();
            File[] files = new File(home, "data").listFiles();
            Arrays.sort(files);
            for (File file : files) {
                JSONObject part = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (Iterator<String> keys = part.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, part.get(key));
                }
            }
            Backend backend = new Backend(data);
            backend.listen(new File(System.getProperty("reader.backend.keystore", "target/backend/server.p12")));
            System.setProperty("reader.api.url", backend.baseUrl);
            instance = backend;
            return backend.baseUrl;
        } catch (Exception e) {
            throw new IllegalStateException("The backend stand-in did not start", e);
        }
    }

    /** The running stand-in, for tests that read or set its data. */
    public static synchronized Backend get() {
        start();
        return instance;
    }

    /** The data the stand-in serves and records. */
    public JSONObject data() {
        return data;
    }

    /** Ends a user's session, as when its token expires: the next request with the old token is told so. */
    public synchronized void expireSession(String userId) {
        sessions.put(userId, "expired-" + UUID.randomUUID());
    }

    void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private void listen(File keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        baseUrl = "https://localhost:" + server.getAddress().getPort() + "/readerapi/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Exception e) {
            reply = new Reply(500, String.valueOf(e));
        }
        byte[] body = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                reply.contentType != null ? reply.contentType : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply dispatch(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/readerapi/", "").replaceAll("/+", "/");
        path = path.replaceAll("^/|/$", "");
        Request request = new Request(exchange.getRequestMethod());
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), request.params);
        } else if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            parseMultipart(readAll(exchange.getRequestBody()), type.substring(type.indexOf("boundary=") + 9), request);
        }
        // The whole server is down for maintenance while the data says so: every request gets 503.
        if (data.optBoolean("maintenance")) {
            return new Reply(503, "Down for maintenance");
        }
        // Pages the app opens in a web view carry the session in cookies (userId, orgId, authToken).
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                int equals = cookie.indexOf('=');
                if (equals > 0 && !request.params.containsKey(cookie.substring(0, equals))) {
                    request.params.put(cookie.substring(0, equals), cookie.substring(equals + 1));
                }
            }
        }
        Reply notFound = null;
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(path);
            if (route.method.equals(request.method) && matcher.matches()) {
                request.pathParams.clear();
                for (int i = 1; i <= matcher.groupCount(); i++) {
                    request.pathParams.add(URLDecoder.decode(matcher.group(i), "UTF-8"));
                }
                synchronized (this) {
                    Reply reply = route.handler.handle(request);
                    if (reply != null && reply.status != 404) {
                        return reply;
                    }
                    // A 404 (the item isn't in this area's data) also lets the next route for the path answer; it
                    // stands when none does.
                    if (notFound == null) {
                        notFound = reply;
                    }
                }
            }
        }
        return notFound != null ? notFound : new Reply(404, "Not found: " + request.method + " " + path);
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
    }

    /** Splits a multipart/form-data body into its text parts (params) and file parts (files). */
    private static void parseMultipart(byte[] body, String boundary, Request request) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary.replace("\"", "")))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            String content = part.substring(headersEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headersEnd));
            if (fileName.find()) {
                request.files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                request.params.put(name.group(1), fileName.group(1));
            } else {
                request.params.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    // Sessions

    String newSession(String userId) {
        String token = UUID.randomUUID().toString();
        sessions.put(userId, token);
        return token;
    }

    void endSession(String userId) {
        sessions.remove(userId);
    }

    /**
     * The signed-in user a request speaks for, or null when its token is not the user's current one (the reply
     * for that case is {@link #sessionError(Request)}).
     */
    JSONObject signedInUser(Request request) throws JSONException {
        String token = sessions.get(request.param("userId"));
        if (token == null || !token.equals(request.param("authToken"))) {
            return null;
        }
        return find(data.getJSONArray("users"), "_id", request.param("userId"));
    }

    /** A token that was replaced or expired gets "Session time out", on which the app signs in again. */
    Reply sessionError(Request request) {
        if (sessions.containsKey(request.param("userId"))) {
            return new Reply(200, "Session time out");
        }
        return new Reply(401, "Auth token do not match");
    }

    // Data helpers

    static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (value.equals(item.optString(key))) {
                return item;
            }
        }
        return null;
    }

    static Reply json(Object value) {
        return new Reply(200, value.toString());
    }

    static Reply status(int status, String message) throws JSONException {
        return new Reply(status, new JSONObject().put("message", message).toString());
    }

    /** The HLS playlist of a stream of one segment as long as the given seconds (an uploaded video or audio). */
    static Reply playlist(int seconds) {
        return bytes("application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + seconds
                + "\n#EXTINF:" + seconds + ".0,\nsegment-0.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
    }

    /** A 200 answer of bytes of the given content type (a media file, a document). */
    static Reply bytes(String contentType, byte[] bytes) {
        Reply reply = new Reply(200, "");
        reply.bytes = bytes;
        reply.contentType = contentType;
        return reply;
    }
}
