/*
 * Shows and updates per-download notifications, each keyed by an int notification id. A single,
 * lazily created instance holds the Context and NotificationManagerCompat from its first
 * getInstance call. It caches one NotificationCompat.Builder per id, created along with its own
 * channel the first time the id is used. Each show or update method rebuilds the custom layout,
 * adjusts the cached builder for one state (progress, processing, paused, failed or complete) and
 * posts it under the same id, so it replaces the earlier notification. release drops the instance
 * and cache, so the next getInstance builds a fresh one.
 */
package com.galridex.reader.utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galridex.neeraj.reader.R;

import java.util.HashMap;

public class DownloadNotificationManager {

    /**
     * Shared instance, set by getInstance and reset to null by release.
     */
    private static DownloadNotificationManager instance;
    /**
     * Builders keyed by the notification id as a string, for example id 7 under "7". Builders are
     * reused, so any setting that a state method does not overwrite carries over from the previous
     * state.
     */
    private HashMap<String, NotificationCompat.Builder> notificationBuilders = new HashMap<>();
    private Context context;
    private NotificationManagerCompat notificationManager;

    private DownloadNotificationManager(Context context) {
        this.context = context;
        notificationManager = NotificationManagerCompat.from(context);
    }

    /**
     * Each notification id gets its own low-importance channel, e.g. id 7 gives
     * "galridex_notification7". Below Android O no channel is created, but the id is still returned.
     */
    private String createNotificationChannel2(int notificationId) {
        String id = "galridex_notification" + notificationId;

        String name = "Foreground Service Channel";

        int importance = NotificationManager.IMPORTANCE_LOW;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        return id;
    }

    /**
     * Not synchronized; while an instance exists, the context passed on later calls is ignored.
     */
    public static DownloadNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadNotificationManager(context);
        }

        return instance;
    }

    /**
     * Returns the cached builder for the id, or creates the id's channel and a new builder and
     * caches them.
     */
    private NotificationCompat.Builder getOrCreateBuilder(int notificationId) {
        String key = String.valueOf(notificationId);
        if (notificationBuilders.containsKey(key)) {
            return notificationBuilders.get(key);
        }

        String channelId = createNotificationChannel2(notificationId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        notificationBuilders.put(key, builder);

        return builder;
    }

    /**
     * Shows an indeterminate, ongoing progress notification that cannot be swiped away and opens
     * the given intent when tapped; title and text go into the custom layout.
     */
    public void showDownloadProgress(Intent intent, String text, String title, int notificationId) {

        NotificationCompat.Builder builder = getOrCreateBuilder(notificationId);

        if(builder == null)
            return;

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification_view);

        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setTextViewText(R.id.text, text);

        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomContentView(remoteViews);
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        builder.setAutoCancel(false);
        builder.setProgress(0, 0, true);
        builder.setOngoing(true);

        // The activity is started from a notification, outside any activity, so
        // FLAG_ACTIVITY_NEW_TASK is needed; CLEAR_TASK also clears the task it is launched into.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The notification id is used as the request code. FLAG_CANCEL_CURRENT cancels any
        // earlier PendingIntent for this id whose intent matches this one, extras aside.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);

        // Posting under the same id replaces any earlier notification for this download.
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Cancels every notification the app has posted, not only download ones; it is skipped once
     * release has cleared the manager.
     */
    public void cancelAllNotifications() {
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Looks up the id's builder, creating the builder and channel if needed, before cancelling the
     * posted notification.
     */
    public void cancelNotification(int notificationId) {

        if (getOrCreateBuilder(notificationId) == null)
            return;

        notificationManager.cancel(notificationId);
    }

    /**
     * Clears the static instance and this object's manager and cache, but keeps its context; the
     * next getInstance builds a new instance with an empty cache.
     */
    public void release() {
        instance = null;
        notificationManager = null;
        if (notificationBuilders != null) {
            notificationBuilders.clear();
            notificationBuilders = null;
        }
    }

    /**
     * Turns the id's notification into a dismissible error with the download_failed text.
     * setProgress with max 0 and indeterminate false removes the bar, and any content intent set
     * earlier stays on the reused builder.
     */
    public void showDownloadFailed(String title, int notificationId) {

        NotificationCompat.Builder builder = getOrCreateBuilder(notificationId);

        if (builder == null)
            return;

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification_view);

        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setTextViewText(R.id.text, context.getString(R.string.download_failed));

        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomContentView(remoteViews);
        builder.setSmallIcon(android.R.drawable.stat_notify_error);
        builder.setCategory(NotificationCompat.CATEGORY_ERROR);
        builder.setAutoCancel(true);
        builder.setProgress(0, 0, false);
        builder.setOngoing(false);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Only the text view is set, so the title view shows whatever the layout itself holds; the
     * small icon comes from the app's drawables, and the category is CATEGORY_ERROR.
     */
    public void showDownloadPaused(int notificationId) {

        NotificationCompat.Builder builder = getOrCreateBuilder(notificationId);

        if (builder == null)
            return;

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification_view);
        remoteViews.setTextViewText(R.id.text, context.getString(R.string.download_paused));

        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomContentView(remoteViews);
        builder.setSmallIcon(R.drawable.stat_sys_download_anim0);
        builder.setCategory(NotificationCompat.CATEGORY_ERROR);
        builder.setAutoCancel(true);
        builder.setProgress(0, 0, false);
        builder.setOngoing(false);
        notificationManager.notify(notificationId, builder.build());
    }

    public void showProcessingDownload(String title, int notificationId) {

        NotificationCompat.Builder builder = getOrCreateBuilder(notificationId);

        if (builder == null)
            return;

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification_view);

        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setTextViewText(R.id.text, context.getString(R.string.processing_download));

        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomContentView(remoteViews);
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        builder.setAutoCancel(false);
        builder.setProgress(0, 0, true);
        builder.setOngoing(true);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Unlike the other states, this one sets no category, so the builder keeps the category of its
     * last state, for example CATEGORY_PROGRESS after a progress update.
     */
    public void showDownloadComplete(String title, int notificationId) {

        NotificationCompat.Builder builder = getOrCreateBuilder(notificationId);

        if (builder == null)
            return;

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification_view);

        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setTextViewText(R.id.text, context.getString(R.string.download_complete));

        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomContentView(remoteViews);
        builder.setSmallIcon(R.drawable.ic_stat_download_complete);
        builder.setAutoCancel(true);
        builder.setProgress(0, 0, false);
        builder.setOngoing(false);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Same as showDownloadComplete, but it replaces the tap action with the given intent, using
     * the id as request code and FLAG_CANCEL_CURRENT as in showDownloadProgress.
     */
    public void showDownloadCompleteWithIntent(String title, int notificationId, Intent intent) {

        NotificationCompat.Builder builder = getOrCreateBuilder(notificationId);

        if (builder == null)
            return;

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification_view);

        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setTextViewText(R.id.text, context.getString(R.string.download_complete));

        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomContentView(remoteViews);
        builder.setSmallIcon(R.drawable.ic_stat_download_complete);
        builder.setAutoCancel(true);
        builder.setProgress(0, 0, false);
        builder.setOngoing(false);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);

        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Shows a determinate bar; for example, max 100 and progress 40 fill 40 percent. Unlike
     * showDownloadProgress, ongoing is false here, so the notification can be swiped away
     * mid-download. The null context check returns before any builder is touched.
     */
    public void updateDownloadProgress(String title, String text, int max, int progress, int notificationId) {

        if(context == null)
            return;

        NotificationCompat.Builder builder = getOrCreateBuilder(notificationId);

        if (builder == null)
            return;

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification_view);

        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setTextViewText(R.id.text, text);

        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomContentView(remoteViews);
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        builder.setAutoCancel(false);
        builder.setProgress(max, progress, false);
        builder.setOngoing(false);

        notificationManager.notify(notificationId, builder.build());
    }
}
