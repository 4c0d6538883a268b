package com.belrozo.videobox;

// Stand-in for the video-meeting SDK's internal VideoBoxApplication (renamed com.belrozo.videobox, not served
// here): holds the application context the SDK runs in and its logging switch.

import android.content.Context;

public class VideoBoxApplication {

    private static Context appContext;
    private static boolean logEnabled;

    public static void setZoomSDKApplicationContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Only the log switch is kept: there is no log file (logSize), locale pack (localType) or crash dump here.
     */
    public static void initializeForSDK(Context context, boolean enableLog, int logSize, int localType,
            boolean enableGenerateDump) {
        appContext = context.getApplicationContext();
        logEnabled = enableLog;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }
}
