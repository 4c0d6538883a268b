package com.belrozo.cmmlib;

// Stand-in for the video-meeting SDK's internal AppContext (renamed com.belrozo.cmmlib, not served here): a named
// configuration store of key/value pairs per SDK module, held in memory for the process.

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppContext {

    public static final String APP_NAME_CHAT = "chat";

    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    private final String name;

    public AppContext(String name) {
        this.name = name;
    }

    /**
     * Nothing is loaded: the configuration lives in memory only, so a context is not needed.
     */
    public static void initialize(Context context) {
    }

    public boolean setKeyValue(String key, String value, String appName) {
        String id = name + "/" + appName + "/" + key;
        if (value == null) {
            VALUES.remove(id);
        } else {
            VALUES.put(id, value);
        }
        return true;
    }
}
