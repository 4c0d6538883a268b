package us.zoom.androidlib.utils;

// Stand-in for the video-meeting SDK's ZmLocaleUtils (us.zoom.androidlib, not served here): locale helpers.

import java.util.Locale;

public class ZmLocaleUtils {

    public static Locale getLocalDefault() {
        return Locale.getDefault();
    }
}
