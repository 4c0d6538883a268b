package com.belrozo.videobox.util;

// Stand-in for the video-meeting SDK's internal PreferenceUtil (renamed com.belrozo.videobox, not served here):
// the SDK's own shared preferences, in the context VideoBoxApplication holds.

import android.content.Context;
import android.content.SharedPreferences;

import com.belrozo.videobox.VideoBoxApplication;

public class PreferenceUtil {

    private static final String PREFS = "us.zoom.sdk.preferences";

    private static SharedPreferences prefs() {
        return VideoBoxApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveBooleanValue(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static boolean readBooleanValue(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void saveStringValue(String key, String value) {
        if (value == null) {
            prefs().edit().remove(key).apply();
        } else {
            prefs().edit().putString(key, value).apply();
        }
    }

    public static String readStringValue(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }
}
