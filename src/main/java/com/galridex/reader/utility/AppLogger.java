package com.galridex.reader.utility;

// Logging is disabled: all methods are no-ops.
public class AppLogger {

    /**
     * Arguments are never read, so null tag or message is accepted.
     */
    public static void logInfo(String tag, String message) {
    }

    public static void logError(String tag, String message) {
    }

    public static void logDebug(String tag, String message) {
    }

}
