/*
 * When a notification is dismissed, sends a "notification_deleted" analytics event, but only if
 * analytics is enabled app-wide. The user id, notification title and notification id come from the
 * broadcast extras, and the device category comes from stored preferences.
 */
package com.galridex.reader.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.AppSettingsStore;

public class OnNotificationCancelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Returns before Analytics.with is called, so nothing is tracked or set up while analytics
        // is disabled.
        if (!ApplicationLevel.getInstance().isAnalyticsEnabled()) {
            return;
        }

        Analytics analytics = Analytics.with(context);

        if (analytics != null) {
            Bundle extras = intent.getExtras();
            analytics.track("notification_deleted",new Properties().putValue("userId",extras.getString("userId"))
                    .putValue("deviceCategory",AppSettingsStore.getInstance(context).getPreferenceString("device_category"))
                    .putValue("deviceType","Android").putValue("notification_title",extras.getString("notification_title"))
                    .putValue("notification_id",extras.getString("notification_id")));
        }

    }
}
