/*
 * Sends a named event with its parameter bundle to Firebase Analytics for the given context.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {

    public static void logEvent(Context context, Bundle eventData, String eventName) {
        FirebaseAnalytics.getInstance(context).logEvent(eventName, eventData);
    }
}
