/*
 * Sends HTTPS requests to the reader server and returns each reply's body and status as an
 * ApiResponse. Most request methods add the session parameters orgId, userId and authToken from
 * ApplicationLevel, as a query string for GET or a form body for POST. When sendGet, postForm or
 * postRequest receives the exact body "Session time out", it calls refreshSession to log in again
 * and retries once with the new token. A 503 reply from sendGet, fetchUrl, postForm or postRequest
 * opens the maintenance screen, and the method returns null. The static flag sessionRefreshing is
 * raised while a login runs, so that sendGetAfterLogin can wait for that login to finish.
 */
package app.network;

import android.content.Context;
import android.content.Intent;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AppMaintenanceActivity;
import com.galridex.reader.utility.AppLogger;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    // The server's base URL: the "reader.api.url" setting where one is given (runs and tests point it at the
    // backend stand-in), else the app's own server.
    private static final String BASE_URL_NEW = System.getProperty("reader.api.url", "https://reader-api.example/readerapi/");

    // A base URL of another of the server's hosts that a file writes out: the same setting replaces it where one is
    // given, else it stays as written.
    public static String serverUrl(String givenUrl) {
        return System.getProperty("reader.api.url", givenUrl);
    }

    /**
     * True from the start of refreshSession until its finally block, and polled by
     * sendGetAfterLogin.
     */
    private static boolean sessionRefreshing = false;
    private static boolean allowAnyHost = false;

    /**
     * The host part of the base URL, for example "reader-api.example"; when the URL has no host
     * this is null and every check below fails.
     */
    private static final String API_HOST = URI.create(BASE_URL_NEW).getHost();

    /**
     * A host passes only when it equals the API host, ignoring case, and the platform's default
     * verifier also accepts the certificate for it; connections to any other host fail with an
     * IOException.
     */
    private static boolean verifyApiHost(String host, SSLSession session) {
        return API_HOST != null && API_HOST.equalsIgnoreCase(host)
                && HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
    }

    /**
     * Writes six session entries into the caller's map, so the map must be mutable. Unlike
     * sendGet, this does not skip null values, so each value must be non-null for
     * URLEncoder.encode. Returns the raw body for any status, so the caller cannot tell an error
     * page from data.
     */
    public static byte[] requestBytes(String url, Map<String, String> params) throws IOException {
        ApplicationLevel appl = ApplicationLevel.getInstance();
        params.put("orgId", appl.getOrganisationId());
        params.put("userId", appl.getUserId());
        params.put("authToken", appl.getSessionAuthToken());
        params.put("mobile", "mobile");
        params.put("os", "android");
        params.put("version", appl.getDeviceId());
        // Each pair ends with "&", so the query has a trailing "&". The order of pairs follows the
        // map's own iteration order.
        StringBuilder buider = new StringBuilder(BASE_URL_NEW + url);
        buider.append("?");
        Iterator<Entry<String, String>> it = params.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            buider.append(pairs.getKey()).append("=").append(URLEncoder.encode(pairs.getValue())).append("&");
        }
        String query = buider.toString();
        // Only the base URL and path are logged, so the token and the other query values do not
        // reach the log.
        AppLogger.logError("URL=======", BASE_URL_NEW + url);
        HttpsURLConnection conn = null;
        // The URL must use https, or the cast to HttpsURLConnection throws ClassCastException.
        URL urll = new URL(query);
        try {
            conn = (HttpsURLConnection) urll.openConnection();
            conn.setConnectTimeout(4000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setHostnameVerifier(ApiClient::verifyApiHost);
            InputStream inputStream = (conn.getResponseCode() == HttpURLConnection.HTTP_OK) ? conn.getInputStream(): conn.getErrorStream();
            return IOUtils.toByteArray(inputStream);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

/**
 * Returns the open body stream on success, or null after any IOException. The error statuses make
 * getInputStream throw, so they also give null. The caller owns the returned stream and must close
 * it, because the connection is left open for it.
 */
public static InputStream openStream(URL connectionUrl) {
    HttpsURLConnection c = null;
    InputStream response = null;

    try {
        c = (HttpsURLConnection) connectionUrl.openConnection();
        c.setConnectTimeout(5000);
        c.setRequestMethod("GET");
        c.setRequestProperty("Accept-Charset", "UTF-8");
        c.setHostnameVerifier(ApiClient::verifyApiHost);
        c.connect();
        response = c.getInputStream();
        return response;
    } catch (IOException e) {
        e.printStackTrace();
    } finally {
        // The connection is released only when no stream reaches the caller.
        if (response == null && c != null) {
            c.disconnect();
        }
    }
    return null;
}

/**
 * Returns the reply for any status, or null after a 503. Session values are added to the caller's
 * map, and entries with null values are left out of the query.
 */
public static ApiResponse sendGet(String url, Map<String, String> params) throws IOException {
    ApplicationLevel appl = ApplicationLevel.getInstance();
    String baseurl = BASE_URL_NEW;
    if (url.contains("t/api/")) {
        baseurl = BASE_URL_NEW.replace("readerapi/", "");
    }
    params.put("orgId", appl.getOrganisationId());
    params.put("userId", appl.getUserId());
    params.put("authToken", appl.getSessionAuthToken());
    params.put("mobile", "mobile");
    params.put("os", "android");
    params.put("version", appl.getDeviceId());

    StringBuilder buider = new StringBuilder(baseurl + url);
    buider.append("?");
    Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
    while (it.hasNext()) {
        Map.Entry<String, String> pairs = it.next();
        if(pairs.getValue() != null) {
            buider.append(pairs.getKey()).append("=").append(URLEncoder.encode(pairs.getValue())).append("&");
        }
    }
    String query = buider.toString();
    AppLogger.logError("URL=======", baseurl + url);
    BufferedReader reader = null;
    URL urll = null;
    HttpsURLConnection conn = null;
    try {
        urll = new URL(query);
        conn = (HttpsURLConnection) urll.openConnection();
        conn.setConnectTimeout(4000);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setHostnameVerifier(ApiClient::verifyApiHost);

        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            InputStream response = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(response, "utf-8"));
        } else if (responseCode == 503) {
            Context context = appl.getApplicationContext();
            Intent intent = new Intent(context, AppMaintenanceActivity.class);
            // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
            // drops the screens the user had open.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            return null;
        } else {
            InputStream response = conn.getErrorStream();
            // A missing error stream is read as an empty body instead of failing.
            reader = new BufferedReader(response != null ? new InputStreamReader(response, "utf-8") : new StringReader(""));
        }

        String actResponse = IOUtils.toString(reader);
        AppLogger.logDebug("URL=======Response", actResponse);
        // Only an exact match starts the login; any other text is returned as it arrived.
        if (actResponse.equals("Session time out")) {
            // Log in again and retry once with the new session.
            try {
                refreshSession();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only the token and user id are replaced; orgId and the other entries keep their
            // first-attempt values.
            params.put("authToken", appl.getSessionAuthToken());
            params.put("userId", appl.getUserId());

            buider = new StringBuilder(baseurl + url);
            buider.append("?");
            it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pairs = it.next();
                if (pairs.getValue() != null) {
                    buider.append(pairs.getKey()).append("=").append(URLEncoder.encode(pairs.getValue())).append("&");
                }
            }
            query = buider.toString();
            // The first connection is closed here because the finally block releases only the
            // connection held at the end.
            conn.disconnect();
            urll = new URL(query);
            conn = (HttpsURLConnection) urll.openConnection();
            conn.setConnectTimeout(4000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setHostnameVerifier(ApiClient::verifyApiHost);
            responseCode = conn.getResponseCode();
            // The retry result is returned as it is, with no 503 check and no second login, even
            // if the body is "Session time out" again.
            InputStream response = (responseCode == HttpURLConnection.HTTP_OK) ? conn.getInputStream() : conn.getErrorStream();
            reader = new BufferedReader(response != null ? new InputStreamReader(response, "utf-8") : new StringReader(""));
            actResponse = IOUtils.toString(reader);

            return new ApiResponse(actResponse, responseCode);
        } else {

            return new ApiResponse(actResponse, responseCode);
        }
    }
    finally {
        if (conn != null) {
            conn.disconnect();
        }
    }
}

/**
 * With checkLogin set and either the user id or the token empty, a session is made before the
 * request. If a login is already running, this thread waits for that login's token; if not, it
 * logs in itself. A failed login is not reported, and the request is still sent with whatever
 * session values are present.
 */
public static ApiResponse sendGetAfterLogin(String subUrl, Map<String, String> params, boolean checkLogin) throws IOException {
    ApplicationLevel appl = ApplicationLevel.getInstance();
    if (checkLogin) {
        if (appl.getUserId().equals("") || appl.getSessionAuthToken().equals("")) {
            if (sessionRefreshing) {
                // Another request is logging in; wait for its token while that login runs.
                while (appl.getSessionAuthToken().equals("") && sessionRefreshing) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // An interrupt is swallowed, and the wait goes on.
                        e.printStackTrace();
                    }
                }
                sessionRefreshing = false;
            } else {
                try {
                    refreshSession();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    return sendGet(subUrl, params);

}

/**
 * Fetches a complete URL as is, with no session parameters and no retry. The host check still
 * applies, so the URL must be on the API host.
 */
public static ApiResponse fetchUrl(String url) throws IOException {

    AppLogger.logError("URL=======", url);
    BufferedReader reader = null;
    HttpsURLConnection conn = null;
    try {
        URL urll = new URL(url);
        conn = (HttpsURLConnection) urll.openConnection();
        conn.setConnectTimeout(4000);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setHostnameVerifier(ApiClient::verifyApiHost);

        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            InputStream response = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(response, "utf-8"));
        } else if (responseCode == 503) {
            Context context = ApplicationLevel.getInstance().getApplicationContext();
            Intent intent = new Intent(context, AppMaintenanceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            return null;
        } else {
            InputStream response = conn.getErrorStream();
            reader = new BufferedReader(response != null ? new InputStreamReader(response, "utf-8") : new StringReader(""));
        }
        String actResponse = IOUtils.toString(reader);
        return new ApiResponse(actResponse, responseCode);
    }
    finally {
        if (conn != null) {
            conn.disconnect();
        }
    }
}

/**
 * Raises sessionRefreshing and clears the current token, so waiting callers see no token until the
 * new one is stored. It then logs in through postRequest("login"), which also adds the other
 * session values. On a 200 reply, the organisation id, user id and token are read from the JSON
 * into ApplicationLevel. A reply missing "_id", "userId" or "authToken" throws JSONException to
 * the caller, and the token then stays empty.
 */
public static void refreshSession() throws JSONException {
    sessionRefreshing = true;
    // This placeholder stays the response if postRequest throws IOException.
    ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);

    ApplicationLevel appl = ApplicationLevel.getInstance();
    AppSettingsStore appDataStore = AppSettingsStore.getInstance(appl.getApplicationContext());
    HashMap<String, String> map = appDataStore.getLoginCredentials();

    Map<String, String> params = new HashMap<>();
    boolean isSSoLogin = false;
    // Cleared before the login, so the login request carries an empty authToken.
    appl.setSessionAuthToken("");

    if (appDataStore.getResponseBoolean("ssoEnabled", false)) {
        // For single sign-on, the stored SSO token goes in the email field, with an empty password
        // and group SSOTOKEN.
        params.put("email", appDataStore.getSsoToken());
        params.put("password", "");
        params.put("group", "SSOTOKEN");
        isSSoLogin = true;
    } else {
        // Missing stored credentials give null values, which postRequest leaves out of the body.
        params.put("email", map.get("email"));
        params.put("password", map.get("password"));
    }

    params.put("app", "android");
    params.put("deviceId", AppUtils.getOrCreateDeviceId(appl.getApplicationContext()));
    params.put("model", appl.getMachineId());
    params.put("osversion", appl.getDeviceInfo());

    // pubId is sent only when an institute id is stored.
    if (appDataStore.getInstitutePubId().length() > 0) {
        params.put("pubId", appDataStore.getInstitutePubId());
    }

    try {
        response = ApiClient.postRequest("login", params);
    } catch (IOException e) {
        e.printStackTrace();
    }
    try {
        if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            JSONObject jsonObject = new JSONObject(response.getBody());
            String useremail = "";

            if (jsonObject.has("userEmail")) {
                useremail = jsonObject.getString("userEmail");
            }
            appl.setOrganisationId(jsonObject.getString("_id"));
            appl.setUserId(jsonObject.getString("userId"));
            appl.setSessionAuthToken(jsonObject.getString("authToken"));
            if (isSSoLogin) {
                // An SSO login has no stored email or password, so the reply's email and phone are
                // saved here with the new id and token. The phone defaults to empty when the reply
                // has none.
                appDataStore.saveLoginDetails(useremail, "", jsonObject.optString("phone", ""), "", appl.getUserId(), appl.getSessionAuthToken());
            }
        }
    } finally {
        // Runs even when parsing throws, so waiters in sendGetAfterLogin are never left waiting on
        // the flag.
        sessionRefreshing = false;
    }
}

/**
 * Posts only the caller's own entries, with no session values added, to a path under the base URL.
 * Null values are left out of the body. Returns null after a 503.
 */
public static ApiResponse postForm(String url, Map<String, String> params) throws IOException {

    ApplicationLevel appl = ApplicationLevel.getInstance();
    BufferedReader reader = null;
    StringBuilder postData = new StringBuilder();
    Iterator<Entry<String, String>> it = params.entrySet().iterator();
    while (it.hasNext()) {
        Map.Entry<String, String> pairs = it.next();
        if(pairs.getValue() != null) {
            postData.append(pairs.getKey()).append("=").append(URLEncoder.encode(pairs.getValue())).append("&");
        }
    }
    String query = BASE_URL_NEW + url;
    AppLogger.logError("URL=======", query);
    URL urll = new URL(query);
    HttpsURLConnection conn = null;
    try {
        conn = (HttpsURLConnection) urll.openConnection();
        conn.setConnectTimeout(4000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setHostnameVerifier(ApiClient::verifyApiHost);

        // The writer is flushed but not closed; getResponseCode then completes the request and
        // reads the status.
        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
        wr.write(postData.toString());
        wr.flush();

        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
        } else if (responseCode == 503) {
            Context context = ApplicationLevel.getInstance().getApplicationContext();
            Intent intent = new Intent(context, AppMaintenanceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            return null;
        } else {
            InputStream errorStream = conn.getErrorStream();
            reader = new BufferedReader(errorStream != null ? new InputStreamReader(errorStream, StandardCharsets.UTF_8) : new StringReader(""));
        }

        String actRes = IOUtils.toString(reader);
        if (actRes.equals("Session time out")) {
            // Log in again and retry once with the new token.
            try {
                refreshSession();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only authToken is added or replaced for the retry, so the caller's map gains that
            // key even if it lacked one.
            params.put("authToken", appl.getSessionAuthToken());
            postData = new StringBuilder();
            it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pairs = it.next();
                if(pairs.getValue() != null) {
                    postData.append(pairs.getKey()).append("=").append(URLEncoder.encode(pairs.getValue())).append("&");
                }
            }

            conn.disconnect();
            // The same URL is opened again, and the new body is written before its status is read.
            conn = (HttpsURLConnection) urll.openConnection();
            conn.setConnectTimeout(4000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;  charset=UTF-8");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setHostnameVerifier(ApiClient::verifyApiHost);

            wr = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
            wr.write(postData.toString());
            wr.flush();

            responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            } else if (responseCode == 503) {
                Context context = ApplicationLevel.getInstance().getApplicationContext();
                Intent intent = new Intent(context, AppMaintenanceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                return null;
            } else {
                InputStream errorStream = conn.getErrorStream();
                reader = new BufferedReader(errorStream != null ? new InputStreamReader(errorStream, StandardCharsets.UTF_8) : new StringReader(""));
            }
            actRes = IOUtils.toString(reader);
            return new ApiResponse(actRes, responseCode);
        } else {
            return new ApiResponse(actRes, responseCode);
        }
    }
    finally {
        if (conn != null) {
            conn.disconnect();
        }
    }
}

/**
 * Adds the session values to the caller's map before sending. An existing "mobile" entry is kept,
 * so callers can override it, while os and version are always overwritten. Returns null after a
 * 503.
 */
public static ApiResponse postRequest(String url, Map<String, String> params) throws IOException {

    BufferedReader reader = null;
    ApplicationLevel appl = ApplicationLevel.getInstance();
    params.put("orgId", appl.getOrganisationId());
    params.put("userId", appl.getUserId());
    params.put("authToken", appl.getSessionAuthToken());
    if (!params.containsKey("mobile")) {
        params.put("mobile", "mobile");
    }
    params.put("os", "android");
    params.put("version", appl.getDeviceId());

    String qUrl = BASE_URL_NEW + url;
    AppLogger.logError("URL=======", qUrl);
    StringBuilder postData = new StringBuilder();
    Iterator<Entry<String, String>> it = params.entrySet().iterator();
    while (it.hasNext()) {
        Map.Entry<String, String> pairs = it.next();
        if (pairs.getValue() == null) {
            continue;
        }
        if (pairs.getValue() != null) {
            postData.append(pairs.getKey()).append("=").append(URLEncoder.encode(pairs.getValue())).append("&");
        }
    }

    HttpsURLConnection conn = null;
    try {

        URL urll = null;
        // A full URL may point to another host.
        final boolean anyHost = url.startsWith("http");
        if (anyHost) {
            qUrl = url;
        } else {
            qUrl = BASE_URL_NEW + url;
        }
        urll = new URL(qUrl);

        conn = (HttpsURLConnection) urll.openConnection();
        conn.setConnectTimeout(4000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setHostnameVerifier((s, sslSession) -> {
            if (anyHost) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
            } else {
                return verifyApiHost(s, sslSession);
            }
        });

        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
        wr.write(postData.toString());
        wr.flush();

        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
        } else if (responseCode == 503) {
            Context context = ApplicationLevel.getInstance().getApplicationContext();
            Intent intent = new Intent(context, AppMaintenanceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            return null;
        } else {
            InputStream errorStream = conn.getErrorStream();
            reader = new BufferedReader(errorStream != null ? new InputStreamReader(errorStream, StandardCharsets.UTF_8) : new StringReader(""));
        }

        String actRes = IOUtils.toString(reader);
        if (actRes.equals("Session time out")) {
            // Log in again and retry once with the new token.
            try {
                refreshSession();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The retry replaces only authToken; the userId and orgId from the first attempt stay
            // in the body.
            params.put("authToken", appl.getSessionAuthToken());
            postData = new StringBuilder();
            it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pairs = it.next();
                if (pairs.getValue() == null) {
                    continue;
                }
                if (pairs.getValue() != null) {
                    postData.append(pairs.getKey()).append("=").append(URLEncoder.encode(pairs.getValue())).append("&");
                }
            }
            conn.disconnect();
            // Reuses the first URL, and anyHost, captured in the verifier, keeps the same host
            // rule.
            conn = (HttpsURLConnection) urll.openConnection();
            conn.setConnectTimeout(4000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;  charset=UTF-8");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setHostnameVerifier((s, sslSession) -> {
                if (anyHost) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                } else {
                    return verifyApiHost(s, sslSession);
                }
            });

            wr = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
            wr.write(postData.toString());
            wr.flush();

            responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            } else if (responseCode == 503) {
                Context context = ApplicationLevel.getInstance().getApplicationContext();
                Intent intent = new Intent(context, AppMaintenanceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                return null;
            } else {
                InputStream errorStream = conn.getErrorStream();
                reader = new BufferedReader(errorStream != null ? new InputStreamReader(errorStream, StandardCharsets.UTF_8) : new StringReader(""));
            }
            actRes = IOUtils.toString(reader);

            return new ApiResponse(actRes, responseCode);
        } else {
            return new ApiResponse(actRes, responseCode);
        }
    }
    finally {
        if (conn != null) {
            conn.disconnect();
        }
    }
}


/**
 * Uploads one file, then each entry of params as a text field, in one multipart POST. The session
 * values are joined into the query without URL encoding, so they must contain no characters that
 * need escaping. There is no 503 check and no login retry.
 */
public static ApiResponse uploadFile(String subUrl, Map<String, String> params, byte[] buffer, String fileName,
                                     String fileContentType) throws IOException {

    String twoHyphens = "--";
    String boundary = "*****";
    String lineEnd = "\r\n";
    DataOutputStream outputStream;
    ApplicationLevel appl = ApplicationLevel.getInstance();

    // Unlike the other requests, this query carries no os entry.
    String qUrl = BASE_URL_NEW + subUrl + "?orgId=" + appl.getOrganisationId() + "&userId=" + appl.getUserId() + "&authToken=" + appl.getSessionAuthToken()
            + "&mobile=mobile&version=" + appl.getDeviceId();
    AppLogger.logError("URL=======", BASE_URL_NEW + subUrl);

    URL urll = new URL(qUrl);
    HttpsURLConnection conn = null;
    try {
        conn = (HttpsURLConnection) urll.openConnection();
        conn.setConnectTimeout(4000);
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setHostnameVerifier(ApiClient::verifyApiHost);

        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

        outputStream = new DataOutputStream(conn.getOutputStream());
        // Each part starts with "--*****" followed by CRLF; the body ends with "--*****--" after
        // the last field.
        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
        // Headers holding a file name or key are written as UTF-8 bytes because writeBytes keeps
        // only the low 8 bits of each char.
        outputStream.write(("Content-Disposition: form-data; name=\"file\";filename=\"" + fileName + "\"" + lineEnd).getBytes(StandardCharsets.UTF_8));
        outputStream.writeBytes("Content-Type:" + fileContentType + lineEnd);
        outputStream.writeBytes(lineEnd);
        outputStream.write(buffer);
        outputStream.writeBytes(lineEnd);

        for (String key : params.keySet()) {
            String value = params.get(key);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.write(("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd).getBytes(StandardCharsets.UTF_8));
            outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
            outputStream.writeBytes(lineEnd);
            // Every value must be non-null, or getBytes throws NullPointerException partway
            // through the body.
            outputStream.write(value.getBytes(StandardCharsets.UTF_8));
            outputStream.writeBytes(lineEnd);
        }

        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
        outputStream.flush();
        // The body must be fully written and closed before the status is read.
        outputStream.close();

        BufferedReader reader = null;
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        } else {
            InputStream errorStream = conn.getErrorStream();
            reader = new BufferedReader(errorStream != null ? new InputStreamReader(errorStream, "UTF-8") : new StringReader(""));
        }

        String actRes = IOUtils.toString(reader);
        return new ApiResponse(actRes, responseCode);
    }
    finally {
        if (conn != null) {
            conn.disconnect();
        }
    }
}

}
