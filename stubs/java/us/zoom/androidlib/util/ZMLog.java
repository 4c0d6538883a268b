package us.zoom.androidlib.util;

// Stand-in for the video-meeting SDK's ZMLog (us.zoom.androidlib, not served here): debug logging, written only
// when the SDK was initialised with logging enabled.

import android.util.Log;

import com.belrozo.videobox.VideoBoxApplication;

public class ZMLog {

    public static void d(String tag, String msg) {
        if (VideoBoxApplication.isLogEnabled()) {
            Log.d(tag, msg);
        }
    }
}
