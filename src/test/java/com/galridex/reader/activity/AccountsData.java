package com.galridex.reader.activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.Backend;

/** What the sign-in tests read and set in the backend stand-in's data (stubs/backend/data/accounts.json). */
public final class AccountsData {

    private AccountsData() {
    }

    /** A user's record on the stand-in, by id. */
    public static JSONObject user(String id) throws JSONException {
        JSONArray users = Backend.get().data().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("_id").equals(id)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The organisation's settings the stand-in serves (a test that changes one sets it back when done). */
    public static JSONObject organisation() throws JSONException {
        return Backend.get().data().getJSONObject("organisation").getJSONObject("response");
    }

    /** The last OTP the stand-in sent (what the user reads in the text message). */
    public static String lastOtp() throws JSONException {
        JSONArray otps = Backend.get().data().getJSONArray("otps");
        return otps.getJSONObject(otps.length() - 1).getString("otp");
    }
}
