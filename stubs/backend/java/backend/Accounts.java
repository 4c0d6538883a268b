package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

/**
 * The backend stand-in's organisation and account paths: the organisation's settings (looked up by domain),
 * sign-in (email and password, or the single-sign-on token), the signed-in user, sign-up with the organisation's
 * profile fields and the phone OTP, password reset and change, email verification, profile updates and uploads,
 * sign-out and the push token.
 *
 * Users are kept in "users" with their plain email; the app speaks of an email as "&lt;organisation alias&gt;-&lt;email&gt;",
 * so the alias is taken off what it sends and put before the email it reads. OTPs, verification codes and uploads
 * are recorded in "otps", on the user and in "uploads".
 */
final class Accounts {

    private static final SecureRandom RANDOM = new SecureRandom();
    /** What a profile update may not change: the account's identity, role and verification state. */
    private static final String[] PROTECTED = {"_id", "email", "password", "role", "type", "signUp", "ssoToken",
            "emailVerified", "emailVerifyCode", "pendingEmail", "resetToken", "profilePicVersion"};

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
            return user == null ? backend.sessionError(request) : Backend.json(publicView(backend, user));
        });
        backend.route("GET", "user/get", request -> {
            JSONObject user = backend.signedInUser(request);
            if (user == null) {
                return backend.sessionError(request);
            }
            JSONObject found = Backend.find(users(backend), "email", plainEmail(backend, request.param("email")));
            return found == null ? Backend.status(404, "No such user") : Backend.json(publicView(backend, found));
        });
        backend.route("POST", "users", request -> signUp(backend, request));
        backend.route("POST", "signup/mobile/sendotp", request -> sendOtp(backend, request));
        backend.route("POST", "users/resetPassword/v1", request -> resetPassword(backend, request));
        backend.route("POST", "users/resetPassword/v2", request -> resetPassword(backend, request));
        backend.route("POST", "users/emailVerify/sendEmail", request -> sendEmailCode(backend, request));
        backend.route("POST", "users/emailVerify/verifyCode", request -> verifyEmailCode(backend, request));
        backend.route("POST", "users/{userId}/profile", request -> updateProfile(backend, request));
        backend.route("POST", "users/{userId}/changePassword", request -> {
            JSONObject user = ownUser(backend, request);
            if (user == null) {
                return backend.sessionError(request);
            }
            if (!user.getString("password").equals(request.param("oldPassword"))) {
                return Backend.status(403, "The current password is wrong");
            }
            if (request.param("newPassword").isEmpty()) {
                return Backend.status(400, "A new password is required");
            }
            user.put("password", request.param("newPassword"));
            return Backend.json(new JSONObject().put("response", true));
        });
        // Uploads: a file field of the sign-up form (before there is a session), a file field of a signed-in
        // user's profile, and the profile picture.
        backend.route("POST", "myprofile/upload/{key}", request -> upload(backend, request, null, request.path(0)));
        backend.route("POST", "users/{key}/uploadField", request -> {
            JSONObject user = backend.signedInUser(request);
            return user == null ? backend.sessionError(request) : upload(backend, request, user, request.path(0));
        });
        backend.route("POST", "users/{userId}/uploadpic", request -> {
            JSONObject user = ownUser(backend, request);
            if (user == null) {
                return backend.sessionError(request);
            }
            Backend.Reply reply = upload(backend, request, user, "profilePic");
            if (reply.status == 200) {
                user.put("profilePic", new JSONObject(reply.body).getString("fileName"));
                user.put("profilePicVersion", user.optInt("profilePicVersion", 1) + 1);
            }
            return reply;
        });
        backend.route("POST", "users/{userId}/logout", request -> {
            JSONObject user = ownUser(backend, request);
            if (user == null) {
                return backend.sessionError(request);
            }
            backend.endSession(user.getString("_id"));
            user.remove("fcmToken");
            user.put("signedOutAt", System.currentTimeMillis());
            return Backend.json(new JSONObject().put("response", true));
        });
        backend.route("POST", "fcm/token", request -> {
            JSONObject user = backend.signedInUser(request);
            if (user == null) {
                return backend.sessionError(request);
            }
            user.put("fcmToken", request.param("token"));
            user.put("fcmPlatform", request.param("platform"));
            return Backend.json(new JSONObject().put("response", true));
        });
    }

    /**
     * Signs a user in by email and password, or by the single-sign-on token (sent as the email) with
     * group=SSOTOKEN. A wrong password or an unknown email is refused with 403 and the errorCode the app reads.
     */
    private static Backend.Reply login(Backend backend, Backend.Request request) throws JSONException {
        JSONObject organisation = organisation(backend);
        JSONObject user;
        if ("SSOTOKEN".equals(request.param("group"))) {
            user = Backend.find(users(backend), "ssoToken", request.param("email"));
            if (user == null || request.param("email").isEmpty()) {
                return refused(102, "The sign-in link has expired");
            }
        } else {
            user = Backend.find(users(backend), "email", plainEmail(backend, request.param("email")));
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
                .put("userEmail", appEmail(backend, user.getString("email")))
                .put("phone", user.optString("phone")));
    }

    /**
     * Creates an account from the form the app posts (user = its JSON: email, password, fname and the
     * organisation's sign-up fields). A taken email, a missing name or password or a missing required field is
     * refused with 400 and the reason as the body.
     */
    private static Backend.Reply signUp(Backend backend, Backend.Request request) throws JSONException {
        JSONObject form = new JSONObject(request.param("user"));
        String email = plainEmail(backend, form.optString("email"));
        if (email.isEmpty() || form.optString("password").isEmpty() || form.optString("fname").isEmpty()) {
            return new Backend.Reply(400, "Name, email and password are required");
        }
        if (Backend.find(users(backend), "email", email) != null) {
            return new Backend.Reply(400, "An account with this email already exists");
        }
        JSONArray fields = organisation(backend).optJSONArray("userProfileFields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            if (field.optBoolean("isPartOfSignup") && field.optBoolean("isRequired")
                    && form.optString(field.getString("key")).isEmpty()) {
                return new Backend.Reply(400, field.optString("displayName") + " is required");
            }
        }
        JSONObject user = new JSONObject(form.toString());
        user.put("_id", "user-" + UUID.randomUUID());
        user.put("email", email);
        user.put("role", "student");
        user.put("emailVerified", false);
        user.put("deviceId", request.param("deviceId"));
        user.put("referCode", referCode(form.getString("fname")));
        users(backend).put(user);
        return Backend.json(new JSONObject().put("response", true).put("userId", user.getString("_id")));
    }

    /** A user's referral code: the first name without spaces, in capitals, and four random characters. */
    static String referCode(String name) {
        return (name.replaceAll("\\s", "") + UUID.randomUUID().toString().substring(0, 4)).toUpperCase(Locale.ROOT);
    }

    /**
     * Sends a one-time password to a phone (recorded in "otps") and, as the app expects, returns it. A number
     * that belongs to another account is refused with response=false and a message.
     */
    private static Backend.Reply sendOtp(Backend backend, Backend.Request request) throws JSONException {
        String phone = digits(request.param("phone"));
        if (phone.length() < 6) {
            return Backend.json(new JSONObject().put("response", false).put("message", "Enter a valid phone number"));
        }
        JSONArray users = users(backend);
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            String own = digits(user.optString("phone"));
            if (!own.isEmpty() && (own.endsWith(phone) || phone.endsWith(own))
                    && !user.getString("_id").equals(request.param("userId"))) {
                return Backend.json(new JSONObject().put("response", false)
                        .put("message", "This phone number is registered with another account"));
            }
        }
        String otp = String.format("%06d", RANDOM.nextInt(1000000));
        otps(backend).put(new JSONObject().put("phone", request.param("phone")).put("otp", otp)
                .put("sentAt", System.currentTimeMillis()));
        return Backend.json(new JSONObject().put("response", true).put("otp", otp).put("message", "OTP sent"));
    }

    /** Starts a password reset for a registered email (a reset token on the user); an unknown email gets 404. */
    private static Backend.Reply resetPassword(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = Backend.find(users(backend), "email", plainEmail(backend, request.param("email")));
        if (user == null) {
            return Backend.status(404, "No account is registered with this email");
        }
        user.put("resetToken", UUID.randomUUID().toString());
        return Backend.json(new JSONObject().put("email", user.getString("email")));
    }

    /**
     * Mails a 5-digit code to the email the user gives (kept on the user until verified). An email that another
     * account holds gets 409.
     */
    private static Backend.Reply sendEmailCode(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        String email = plainEmail(backend, request.param("email"));
        JSONObject holder = Backend.find(users(backend), "email", email);
        if (email.isEmpty() || (holder != null && holder != user)) {
            return Backend.status(409, "This email is registered with another account");
        }
        user.put("pendingEmail", email);
        user.put("emailVerifyCode", String.format("%05d", RANDOM.nextInt(100000)));
        return Backend.json(new JSONObject().put("response", true));
    }

    /** Checks the mailed code: a match verifies the email (and makes it the account's); a wrong code is told so. */
    private static Backend.Reply verifyEmailCode(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        if (user.optString("emailVerifyCode").isEmpty()
                || !user.getString("emailVerifyCode").equals(request.param("code").trim())) {
            return Backend.json(new JSONObject().put("response", false).put("message", "The verification code is not valid"));
        }
        JSONObject holder = Backend.find(users(backend), "email", user.getString("pendingEmail"));
        if (holder != null && holder != user) {
            return Backend.status(409, "This email is registered with another account");
        }
        user.put("email", user.getString("pendingEmail"));
        user.put("emailVerified", true);
        user.remove("pendingEmail");
        user.remove("emailVerifyCode");
        return Backend.json(new JSONObject().put("response", true));
    }

    /**
     * Saves the fields of userData on the signed-in user's own profile. The account's identity and verification
     * state stay; completing a sign-up (signUp=true) also sets the password.
     */
    private static Backend.Reply updateProfile(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = ownUser(backend, request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject userData = new JSONObject(request.param("userData"));
        if (userData.optString("signUp").equals("true") && !userData.optString("password").isEmpty()) {
            user.put("password", userData.getString("password"));
        }
        for (String key : PROTECTED) {
            userData.remove(key);
        }
        for (Iterator<String> keys = userData.keys(); keys.hasNext(); ) {
            String key = keys.next();
            user.put(key, userData.get(key));
        }
        return Backend.json(new JSONObject().put("response", true));
    }

    /** Keeps an uploaded file (the multipart "file" part) in "uploads" and answers the name it is kept under. */
    private static Backend.Reply upload(Backend backend, Backend.Request request, JSONObject user, String field)
            throws JSONException {
        byte[] file = request.files.get("file");
        if (file == null || file.length == 0) {
            return Backend.status(400, "No file");
        }
        String fileName = field + "-" + UUID.randomUUID() + "-" + request.param("file").replaceAll("[^A-Za-z0-9._-]", "_");
        if (!backend.data().has("uploads")) {
            backend.data().put("uploads", new JSONArray());
        }
        backend.data().getJSONArray("uploads").put(new JSONObject().put("fileName", fileName).put("field", field)
                .put("userId", user == null ? "" : user.getString("_id"))
                .put("content", Base64.getEncoder().encodeToString(file)));
        return Backend.json(new JSONObject().put("fileName", fileName));
    }

    static JSONObject organisation(Backend backend) throws JSONException {
        return backend.data().getJSONObject("organisation").getJSONObject("response");
    }

    private static JSONArray users(Backend backend) throws JSONException {
        return backend.data().getJSONArray("users");
    }

    private static JSONArray otps(Backend backend) throws JSONException {
        if (!backend.data().has("otps")) {
            backend.data().put("otps", new JSONArray());
        }
        return backend.data().getJSONArray("otps");
    }

    /** The signed-in user when the path's user id is that user's own, else null. */
    private static JSONObject ownUser(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        return user != null && user.getString("_id").equals(request.path(0)) ? user : null;
    }

    /** An email as the app sends it ("alias-email"), without the organisation's alias. */
    private static String plainEmail(Backend backend, String email) throws JSONException {
        String prefix = organisation(backend).getString("alias") + "-";
        return email.startsWith(prefix) ? email.substring(prefix.length()) : email;
    }

    /** An email as the app reads it, with the organisation's alias before it. */
    private static String appEmail(Backend backend, String email) throws JSONException {
        return organisation(backend).getString("alias") + "-" + email;
    }

    private static String digits(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }

    private static Backend.Reply refused(int errorCode, String message) throws JSONException {
        return new Backend.Reply(403, new JSONObject().put("message", message).put("errorCode", errorCode).toString());
    }

    /** The user as the app reads it: the email as the app speaks of it, without the password and secrets. */
    private static JSONObject publicView(Backend backend, JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.put("email", appEmail(backend, user.getString("email")));
        for (String secret : new String[]{"password", "ssoToken", "emailVerifyCode", "resetToken", "fcmToken"}) {
            copy.remove(secret);
        }
        return copy;
    }
}
