package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend stand-in's organisation and account paths: the organisation's settings (looked up by domain), sign-in, the signed-in user, sign-out and the push token.
 */
final class Accounts {

    private Accounts() {
    }

    static void register(final Backend backend) {
        backend.route("GET", "organisation/settings", request -> {
            JSONObject organisation = backend.data().getJSONObject("organisation");
            JSONArray domains = organisation.getJSONObject("response").getJSONArray("domainName");
            for (int i = 0; i < domains.length(); i++) {
                if (domains.getString(i).equalsIgnoreCase(request.param("domain"))) {
                    return Backend.json(organisation);
                }
            }
            return Backend.status(404, "No organisation at " + request.param("domain"));
        });
        backend.route("POST", "login", request -> login(backend, request));
        backend.route("GET", "user/getById", request -> {
            JSONObject user = backend.signedInUser(request);
            return user == null ? backend.sessionError(request) : Backend.json(publicView(user));
        });
        backend.route("POST", "users/{userId}/logout", request -> {
            if (backend.signedInUser(request) == null) {
                return backend.sessionError(request);
            }
            backend.endSession(request.path(0));
            return Backend.json(new JSONObject().put("response", true));
        });
        backend.route("POST", "fcm/token", request -> {
            JSONObject user = backend.signedInUser(request);
            if (user == null) {
                return backend.sessionError(request);
            }
            user.put("fcmToken", request.param("token"));
            return Backend.json(new JSONObject().put("response", true));
        });
    }

    /**
     * Signs a user in by email and password (the app puts the organisation's alias and "-" before an email), or by
     * the single-sign-on token with group=SSOTOKEN. A wrong password or an unknown email is refused with 403.
     */
    private static Backend.Reply login(Backend backend, Backend.Request request) throws JSONException {
        JSONObject organisation = organisation(backend);
        String email = request.param("email");
        String prefix = organisation.getString("alias") + "-";
        if (email.startsWith(prefix)) {
            email = email.substring(prefix.length());
        }
        JSONObject user;
        if ("SSOTOKEN".equals(request.param("group"))) {
            user = Backend.find(backend.data().getJSONArray("users"), "ssoToken", email);
            if (user == null) {
                return refused(102, "The sign-in link has expired");
            }
        } else {
            user = Backend.find(backend.data().getJSONArray("users"), "email", email);
            if (user == null) {
                return refused(101, "No account is registered with this email");
            }
            if (!user.getString("password").equals(request.param("password"))) {
                return refused(100, "Wrong password");
            }
        }
        user.put("deviceId", request.param("deviceId"));
        return Backend.json(new JSONObject()
                .put("_id", organisation.getString("_id"))
                .put("userId", user.getString("_id"))
                .put("authToken", backend.newSession(user.getString("_id")))
                .put("userEmail", user.getString("email"))
                .put("phone", user.optString("phone")));
    }

    static JSONObject organisation(Backend backend) throws JSONException {
        return backend.data().getJSONObject("organisation").getJSONObject("response");
    }

    private static Backend.Reply refused(int errorCode, String message) throws JSONException {
        return new Backend.Reply(403, new JSONObject().put("message", message).put("errorCode", errorCode).toString());
    }

    /** The user as the app reads it: all but the password and the sign-on token. */
    private static JSONObject publicView(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        copy.remove("ssoToken");
        return copy;
    }
}
