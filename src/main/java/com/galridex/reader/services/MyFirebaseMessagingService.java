/*
 * Receives Firebase Cloud Messaging data messages, stores each payload offline and posts a system
 * notification for it, and uploads refreshed push tokens to the server. onMessageReceived copies
 * the data map into a JSON object and into the instance fields, saves the JSON to get an id, then
 * calls showNotification, which reads those same fields, so they must be filled before that call.
 * showNotification loads optional images synchronously with Glide, picks a big-picture or big-text
 * style, and then clears the image fields. onNewToken hands the token to a background task, which
 * stores it in settings only when the server answers HTTP 200.
 */
package com.galridex.reader.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.network.ApiClient;
import app.network.ApiResponse;
import app.storage.OfflineStore;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.reciever.OnNotificationCancelReceiver;
import com.galridex.reader.reciever.OnNotificationClickedReceiver;
import com.galridex.reader.utility.AppLogger;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Assigned in onMessageReceived and onNewToken before use; TokenUploadTask reads it on a
     * background thread to save an accepted token.
     */
    private AppSettingsStore prefs;

    /**
     * Per-message values parsed from the data payload; onMessageReceived resets all of them to
     * empty first, so a key missing from one message does not keep the previous message's value.
     */
    private String title = "";
    private String message = "";
    private String category = "";
    private String customImage = "";
    private String customIcon = "";
    private String courseId = "";
    /**
     * True when the packageName string resource contains "stucor"; in that case course
     * notifications never fetch a course cover picture.
     */
    private boolean isStucor = false;

    /**
     * notificationId is the id from OfflineStore, or 0 when nothing was saved; it is cast to int
     * and used as the notification id, so a later notify with the same id replaces the shown
     * notification.
     */
    private void showNotification(JSONObject notificationData, long notificationId) {
        // The time-based request code is shared by both PendingIntents, which stay distinct
        // because they target different receiver classes.
        int intentCode = (int) System.currentTimeMillis();
        // Fired through setDeleteIntent when the user dismisses the notification; it carries the
        // user id and title but not the payload.
        Intent cancelIntent = new Intent(this, OnNotificationCancelReceiver.class);
        cancelIntent.putExtra("userId", ApplicationLevel.getInstance().getUserId());
        cancelIntent.putExtra("notification_title", title);
        cancelIntent.putExtra("notification_id", "");

        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(
                getApplicationContext(),
                intentCode,
                cancelIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Fired through setContentIntent on tap; unlike the dismiss intent it also carries the
        // whole payload as a JSON string under "data".
        Intent notApprovedActionIntent = new Intent(this, OnNotificationClickedReceiver.class);
        notApprovedActionIntent.putExtra("userId", ApplicationLevel.getInstance().getUserId());
        notApprovedActionIntent.putExtra("notification_title", title);
        notApprovedActionIntent.putExtra("notification_id", "");
        notApprovedActionIntent.putExtra("data", notificationData.toString());

        PendingIntent notcationContentIntent = PendingIntent.getBroadcast(
                getApplicationContext(),
                intentCode,
                notApprovedActionIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // The same channel id is used to create the channel on Android O and later before posting.
        String NOTIFICATION_CHANNEL_ID = getString(R.string.default_notification_channel_id);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        notification.setSmallIcon(R.drawable.ic_notify);
        notification.setColor(getResources().getColor(R.color.colorPrimary));
        notification.setContentTitle(title);

        notification.setContentText(message);

        notification.setAutoCancel(true);
        notification.setSound(alarmSound);
        notification.setDeleteIntent(cancelPendingIntent);
        notification.setContentIntent(notcationContentIntent);
        try {

            // A customIcon URL is used only when it is non-empty and not the literal text "null";
            // a failed load or no URL falls back to the launcher icon.
            Bitmap customIconPicturebBitmap = null;
            if (customIcon != null && !customIcon.equalsIgnoreCase("null") && customIcon.length() > 0) {
                try {
                    // submit().get() blocks this thread until Glide has fetched and decoded the
                    // bitmap.
                    customIconPicturebBitmap = Glide.with(this).asBitmap().load(customIcon).submit().get();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    customIconPicturebBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                }
            } else {
                customIconPicturebBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            }
            notification.setLargeIcon(customIconPicturebBitmap);

            // customImage takes precedence; otherwise, for category COURSE or COURSE_PLAYER with a
            // courseId and not the stucor build, the cover is fetched from a URL built from
            // courseId. Example: category "COURSE", courseId "42", no customImage loads the cover
            // for course 42.
            Bitmap largePictureBitmap = null;
            if (customImage != null && !customImage.equalsIgnoreCase("null") && customImage.length() > 0) {
                largePictureBitmap = Glide.with(this).asBitmap().load(customImage).submit().get();
            } else if (category.equalsIgnoreCase("COURSE") || category.equalsIgnoreCase("COURSE_PLAYER")) {
                if (!courseId.isEmpty() && !isStucor) {
                    largePictureBitmap = Glide.with(this).asBitmap().load("https://content.example/readerapi/courses/" + courseId + "/cover").submit().get();
                }
            }

            // With a picture the expanded notification shows it; without one, the expanded view
            // shows the whole message text instead.
            if (largePictureBitmap != null) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(largePictureBitmap);
                notification.setStyle(bigPictureStyle);
            } else {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(message);
                notification.setStyle(bigTextStyle);
            }

        } catch (ExecutionException e) {
            // An image-load failure here skips the remaining style setup, but the notification is
            // still built and posted below with what was set so far.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


// Get an instance of the NotificationManager service
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(this);

        // Build the notification and issues it with notification manager.

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On Android O and later a notification is only shown on an existing channel; creating
            // a channel that already exists does not change its importance.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel human readable title", importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify((int) notificationId, notification.build());
        // Clears the image fields after posting; onMessageReceived resets them again for the next
        // message.
        customIcon = "";
        customImage = "";

    }

    /**
     * Only data messages are handled; a message with an empty data map is neither saved nor shown.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().size() > 0) {

            prefs = AppSettingsStore.getInstance(this);

            isStucor = getString(R.string.packageName).contains("stucor");
            // Chained assignment resets all six per-message fields to the empty string.
            title = message = category = customImage = customIcon = courseId = "";

            Map<String, String> maps = remoteMessage.getData();
            JSONObject notificationData = new JSONObject();

            // Every entry is copied into notificationData; only the six recognised keys also set
            // fields, and any other key lives only in the JSON.
            for (Map.Entry<String, String> entry : maps.entrySet()) {
                try {
                    notificationData.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                switch (entry.getKey()) {
                    case "title":
                        title = entry.getValue();
                        break;
                    case "message":
                        message = entry.getValue();
                        break;
                    case "category":
                        category = entry.getValue();
                        break;
                    case "customImage":
                        customImage = entry.getValue();
                        break;
                    case "customIcon":
                        customIcon = entry.getValue();
                        break;
                    case "courseId":
                        courseId = entry.getValue();
                        break;
                }
            }

            // Stays 0 unless the payload is saved with a positive id.
            long notificationId = 0;
            if (notificationData.length() > 0) {
                try {
                    // Stamps the receipt time in milliseconds into the stored payload.
                    notificationData.put("timeInMillis", System.currentTimeMillis());
                    if(!courseId.isEmpty())
                        notificationData.put("courseId", courseId);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // save the notification and increase the notification count
                String notificationString = notificationData.toString();
                // A positive return is taken as a saved id and only then is the unread
                // notification count incremented.
                notificationId = OfflineStore.saveNotification(this, notificationString);
                if(notificationId > 0) {
                    prefs.incrementNotificationCount();
                }

            }

            // Runs even when saving failed, in which case the notification is posted with id 0.
            showNotification(notificationData, notificationId);

        }
    }

    /**
     * Called when FCM issues a new token; the token is uploaded only when an organisation id is
     * set, otherwise it is neither sent nor stored.
     */
    @Override
    public void onNewToken(String token) {
        AppLogger.logDebug("MyFirebaseMsgService", "Refreshed token: " + token);
        prefs = AppSettingsStore.getInstance(this);
        if (!ApplicationLevel.getInstance().getOrganisationId().isEmpty()) {
            // The thread-pool executor lets this run in parallel instead of queuing behind other
            // serial AsyncTasks.
            new TokenUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
        }
    }

    /****  Upload token to server  ***/
    private class TokenUploadTask extends AsyncTask<String, Void, Void> {

        String token;

        /**
         * Posts the token with platform "ANDROID" to "fcm/token"; apiResponse starts non-null so
         * the status check below still runs when the request throws, and only a 200 reply saves
         * the token.
         */
        @Override
        protected Void doInBackground(String... strings) {

            token = strings[0];

            Map<String, String> formData = new HashMap<>();
            ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
            formData.put("token", token);
            formData.put("platform", "ANDROID");
            try {
                apiResponse = ApiClient.postRequest("fcm/token", formData);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (apiResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                prefs.setFcmPushToken(token);
            }


            return null;
        }

    }

}
