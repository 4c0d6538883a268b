/*
 * Runs background downloads of course items through the Fetch download manager and turns each
 * finished file into openable content. A start command either enqueues one new request built from
 * intent extras, or, with RESUME_DOWNLOAD, re-dispatches every download Fetch already holds
 * according to its status. The shared FetchListener records each state in AppSettingsStore through
 * DownloadUtils, sends local progress broadcasts and updates notifications. A completed file goes
 * to DownloadTask, which unpacks it, registers the download with the server and reports back in
 * onPostExecute. Paths that end a download call removeDownload, which stops the service once
 * neither Fetch nor the stored statuses show active downloads.
 */
package com.galridex.reader.reciever;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import app.network.ApiClient;
import app.network.ApiResponse;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Extras;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.DownloadNotificationManager;
import com.galridex.reader.utility.DownloadUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {

    /**
     * Shared by every path in the service; stopIfNoDownloads closes it, and handleDownloadRequest
     * swaps in a fresh default instance when it finds it closed.
     */
    private Fetch downloadManager;
    /**
     * Read by broadcastProgress, which fetches it again if it is null.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager;

    private ApplicationLevel app;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start this service with intents.
        return null;
    }

    @Override
    public void onCreate() {
        // The listener is registered once here; handleDownloadRequest registers it again whenever
        // it has to replace a closed Fetch instance.
        localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
        app = ApplicationLevel.getInstance();
        downloadManager = Fetch.Impl.getDefaultInstance();
        downloadManager.addListener(downloadListener);
    }

    @Override
    public void onLowMemory() {
        // Only informs the user; no download is paused or removed when memory runs low.
        Toast.makeText(this, app.getLocalizedString(R.string.low_memory_message,
                "low_memory_message"), Toast.LENGTH_LONG).show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command gets its own HandlerThread, so work from separate commands never
        // queues behind a single shared worker.
        HandlerThread thread = new HandlerThread("ServiceStartArguments");
        thread.start();

        final Looper mServiceLooper = thread.getLooper();
        final Handler mServiceHandler = new Handler(mServiceLooper);

        // Fetch delivers the download list asynchronously; each entry is posted to the handler,
        // and quitSafely then lets those already queued messages run before the looper ends.
        if (intent != null && intent.hasExtra("RESUME_DOWNLOAD")) {
            downloadManager.getDownloads(downloads -> {
                resumeDownloads(mServiceHandler, downloads);
                thread.quitSafely();
            });
        } else {
            // A null intent is also posted; handleDownloadRequest returns at once for it.
            mServiceHandler.post(() -> handleIntent(intent));
            thread.quitSafely();
        }

        // With START_NOT_STICKY the system does not restart the service on its own after it is
        // killed, so interrupted downloads continue only through a later RESUME_DOWNLOAD start.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // the app's task was removed; set pending download flag

        AppSettingsStore dataManager = AppSettingsStore.getInstance(this);
        dataManager.setPendingDownload(true);
        // Every download notification is cleared, while Fetch's queue and the stored statuses are
        // not touched here.
        DownloadNotificationManager.getInstance(this).cancelAllNotifications();
    }

    /**
     * Called from onCompleted and, on resume, from onDownloadStateChanged for COMPLETED entries.
     * It stores and broadcasts PROCESSING with progress 0, switches the notification to its
     * processing form, then hands the file to DownloadTask. The unpacking and network calls
     * therefore run off the caller's thread.
     */
    private void startProcessing(Download download) {

        String compositeKey = download.getTag();
        // The tag is built in handleDownloadRequest as courseId-itemId, so a tag of "17-42" gives
        // courseId "17" and itemId "42"; only the first two hyphen-separated parts are used.
        final String courseId = compositeKey.split("-")[0];
        final String itemId = compositeKey.split("-")[1];

        Map<String, String> map = download.getExtras().getMap();
        String recordingId = map.get("RECORDING_ID");
        String itemType = map.get("ITEM_TYPE");
        String quality = map.get("QUALITY");

        // The local path Fetch wrote to, which is the COURSE_PATH given when the request was
        // built.
        String filePath = download.getFileUri().getPath();
        int downloadId = download.getId();

        AppSettingsStore dataManager = AppSettingsStore.getInstance(this);

        DownloadUtils.putDownloadStatus(dataManager, courseId, itemId, "PROCESSING", downloadId);
        broadcastProgress(courseId, itemId, itemType, "PROCESSING", 0, downloadId);

        String title = map.get("TITLE");
        updateNotificationTitle(title, downloadId);

        DownloadTask downloadTask = new DownloadTask(dataManager, courseId, itemId,
                map.get("TITLE"), itemType, recordingId, downloadId, filePath,
                map.get("ALLOW_DISCUSSION"), quality);
        // The thread pool executor lets several completed downloads be processed at the same time
        // instead of one after another.
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelNotification(int downloadId) {
        DownloadNotificationManager.getInstance(this).cancelNotification(downloadId);
    }

    /**
     * Shows the download-failed notification; finishDownload uses it for every status except those
     * ending in DELETED.
     */
    private void showNotificationTitle(String title, int downloadId) {
        DownloadNotificationManager.getInstance(this)
                .showDownloadFailed(title, downloadId);
    }

    /**
     * Replaces the progress notification with the paused one; onPaused is its only caller.
     */
    private void dismissNotification(int downloadId) {
        DownloadNotificationManager.getInstance(this).showDownloadPaused(downloadId);
    }

    /**
     * Shows the processing notification with the item title before DownloadTask starts.
     */
    private void updateNotificationTitle(String title, int downloadId) {
        DownloadNotificationManager.getInstance(this).showProcessingDownload(title, downloadId);
    }

    /**
     * Builds an intent that opens the finished item and attaches it to the completion
     * notification. Any type containing "pdf" opens CoursePdfPlayerActivity, while exactly "video"
     * or "audio" opens VideoPlayerActivity2. Other types, such as liveclass, get no intent and a
     * plain completion notification.
     */
    private void notifyItemReady(String courseId, String itemId, String itemType, String title,
                                 int downloadId, boolean allowDiscussion) {
        Intent intent = null;
        // The manager is bound to the directory downloadDir/userId/courseId, for example
        // "<downloads>/u1/17" for user u1 and course 17.
        CourseDecryptManager manager = CourseDecryptManager.getFileInstance(courseId,
                DownloadUtils.getDownloadDirectory(this)
                        + File.separator
                        + ApplicationLevel.getInstance().getUserId()
                        + File.separator
                        + courseId);

        String errorMessage = null;
        // A substring match, so every item type with "pdf" anywhere in it takes this branch.
        if (itemType.contains("pdf")) {

            JSONObject jsonObject;
            String s = "";
            boolean allowDownload = false;
            boolean allowWatermark = false;

            // a failure leaves the remaining values at their defaults
            try {
                // Reads the item's decrypted JSON metadata; availability, password and flags all
                // come from this single object.
                jsonObject = new JSONObject(manager.readDecryptedJson(itemId));
                if (jsonObject.has("availability")) {
                    if (jsonObject.getString("availability").equalsIgnoreCase("timebased")) {
                        long currTime = System.currentTimeMillis();
                        long startTime = jsonObject.getLong("startTime");
                        long endTime = jsonObject.getLong("endTime");
                        // The item is outside its window when now is at or before startTime, or at
                        // or after endTime. With start 1000, end 2000 and now 2000, the message is
                        // set. The intent is still built, and the message is passed to the reader
                        // as ERROR_MESSAGE.
                        if (currTime <= startTime || currTime >= endTime) {
                            String startTimeStr = AppUtils.formatTimestamp(jsonObject.getLong("startTime"), "dd/MM/yyyy hh:mm aaa");
                            String endTimeStr = AppUtils.formatTimestamp(jsonObject.getLong("endTime"), "dd/MM/yyyy hh:mm aaa");

                            errorMessage = app.getFormattedLocalizedString(R.string.item_availability_alert, "item_availability_alert", startTimeStr, endTimeStr);
                        } else {
                            errorMessage = null;
                        }

                    }

                }
                // The password is read from "p" if that key exists, otherwise from the nested
                // resource object. If neither exists, the exception leaves allowDownload and
                // allowWatermark false, though an availability message set above is kept.
                if (jsonObject.has("p"))
                    s = jsonObject.getString("p");
                else {
                    s = jsonObject.getJSONObject("galridex:resource").getString("galridex:password");
                }
                // Missing keys count as false.
                allowDownload = (jsonObject.has("allowDownload")) ?
                        jsonObject.getBoolean("allowDownload") : false;
                allowWatermark = (jsonObject.has("allowWatermark")) ?
                        jsonObject.getBoolean("allowWatermark") : false;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Resolved outside the try, so the path is set even when the metadata could not be
            // read.
            String bookPath = manager.getBookPdfPath(itemId);

            // Keeps its initial value when the metadata read failed before the password step.
            String pass = s;
            intent = new Intent(this, CoursePdfPlayerActivity.class);
            intent.putExtra("TITLE", title);
            intent.putExtra("ITEM_ID", itemId);
            intent.putExtra("IS_DOWNLOADED", false);
            intent.putExtra("ALLOW_DOWNLOAD", allowDownload);
            intent.putExtra("ALLOW_WATER_MARK", allowWatermark);
            intent.putExtra("IS_ITEM_DOWNLOADABLE", true);
            intent.putExtra("PASS", pass);
            intent.putExtra("PATH", bookPath);
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("COURSE_TYPE", "normal");
            intent.putExtra("INDEX", "");
            intent.putExtra("IS_SAMPLE", false);
            intent.putExtra("ALLOW_DISCUSSION", allowDiscussion);
            intent.putExtra("FROM_NOTIFICATION", true);
            if (errorMessage != null) {
                intent.putExtra("ERROR_MESSAGE", errorMessage);
            }
            intent.putExtra("IS_COMPLETED", false);
        } else if (itemType.equals("video") || itemType.equals("audio")) {
            boolean isAudio = false;
            Uri uri;
            // Videos and other media resolve their URI through different manager methods; only the
            // audio path sets IS_AUDIO.
            if (itemType.equals("video")) {
                uri = manager.getVideoUri(itemId);
            } else {
                uri = manager.getMediaUri(itemId);
                isAudio = true;
            }

            try {
                // Media metadata is read with readJson rather than readDecryptedJson. Availability
                // relies on the stored isAvailable flag instead of comparing times, and a missing
                // flag counts as available, so no message is set.
                JSONObject videoJson = new JSONObject(manager.readJson(itemId));
                if (videoJson.has("galridex:availability")) {
                    if (videoJson.getString("galridex:availability").equalsIgnoreCase("timebased")) {
                        if (!videoJson.optBoolean("galridex:isAvailable", true)) {
                            String startTimeStr = AppUtils.formatTimestamp(videoJson.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                            String endTimeStr = AppUtils.formatTimestamp(videoJson.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                            errorMessage = app.getFormattedLocalizedString(R.string.item_availability_alert, "item_availability_alert", startTimeStr, endTimeStr);
                        }

                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            intent = new Intent(this, VideoPlayerActivity2.class);
            intent.setData(uri);
            intent.putExtra("IS_ITEM_DOWNLOADED", true);
            intent.putExtra("IS_ITEM_DOWNLOADABLE", true);
            intent.putExtra("IS_DOWNLOADED", false);
            intent.putExtra("IS_COMPLETED", false);
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("COURSE_TYPE", "normal");
            intent.putExtra("SEEK_TO", 0);
            intent.putExtra("ITEM_TITLE", title);
            intent.putExtra("IS_SAMPLE", false);
            intent.putExtra("IS_AUDIO", isAudio);
            intent.putExtra("ALLOW_DISCUSSION", allowDiscussion);
            intent.putExtra("ITEM_DESCRIPTION", "");
            intent.putExtra("FROM_NOTIFICATION", true);
            // Media items always request a watermark, whereas the pdf branch uses the value from
            // the metadata.
            intent.putExtra("ALLOW_WATER_MARK", true);

            if (errorMessage != null) {
                intent.putExtra("ERROR_MESSAGE", errorMessage);
            }

            // setAction returns the same intent, so the item id and the action are applied
            // together.
            intent.putExtra("ITEM_ID", itemId)
                    .setAction("com.google.android.exoplayer.demo.action.VIEW");
        }

        // The intent stays null only when the item type matched neither branch above.
        if (intent != null) {
            DownloadNotificationManager.getInstance(this).showDownloadCompleteWithIntent(title, downloadId, intent);
        } else {
            DownloadNotificationManager.getInstance(this).showDownloadComplete(title, downloadId);
        }
    }

    /**
     * Posts the progress notification, whose tap intent depends on the item type. Audio, video and
     * pdf items open the course table of contents, and every other type opens LiveClassActivity in
     * recording mode with RECORDING_ID from the extras. onDownloadStateChanged can pass a null
     * action when a status matched none of its branches.
     */
    private void notifyItemStart(String action, String courseId, String itemId, String itemType, int downloadId, Map<String, String> itemParams) {
        Intent intent;


        if (itemType.equals("audio") || itemType.equals("video") || itemType.contains("pdf")) {
            intent = new Intent(this, CourseTocActivity2.class);
            intent.putExtra("IS_DOWNLOADED", false);
            intent.putExtra("IS_ITEM_DOWNLOADABLE", true);
            intent.putExtra("TITLE", itemParams.get("TITLE"));
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("COURSE_TYPE", "normal");
            intent.putExtra("IS_SAMPLE", false);

        } else {

            // This branch builds its intent from the application context rather than the service.
            intent = new Intent(getApplicationContext(), LiveClassActivity.class);
            intent.putExtra("URL", "");
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("COURSE_TYPE", "normal");
            intent.putExtra("ITEM_TITLE", itemParams.get("TITLE"));
            intent.putExtra("TITLE", itemParams.get("TITLE"));
            intent.putExtra("TIME_TO_LIVE", 0);
            intent.putExtra("IS_LIVE", false);
            intent.putExtra("SHOW_RECORDING", true);
            intent.putExtra("SHOW_RECORDING2", true);
            intent.putExtra("RECORDING_ID", itemParams.get("RECORDING_ID"));
            intent.putExtra("IS_STREAM_ENDED", true);
            intent.putExtra("PRE_LIVE_MESSAGE", "");
            intent.putExtra("POST_LIVE_MESSAGE", "");
            intent.putExtra("START_DATE", "");
            intent.putExtra("ITEM_ID", itemId);
        }


        // Title and recording id come from the request extras, so they must have been stored by
        // handleDownloadRequest.
        DownloadNotificationManager.getInstance(this).showDownloadProgress(intent, action, itemParams.get("TITLE"), downloadId);
    }

    /**
     * Drops the entry from Fetch, then asks Fetch whether anything is still active; the answer
     * goes to stopIfNoDownloads, which may stop the service. Used after a successful processing
     * and at the end of finishDownload.
     */
    private void removeDownload(int downloadId) {
        AppSettingsStore dataManager = AppSettingsStore.getInstance(this);

        if (downloadManager != null) {
            try {
                downloadManager.remove(downloadId);
                downloadManager.hasActiveDownloads(false, hasDownloads -> stopIfNoDownloads(dataManager, hasDownloads));
            } catch (Exception _e) {
                _e.printStackTrace();
            }
        }
    }

    private void handleIntent(Intent intent) {
        // A thin wrapper, so every non-resume start command goes through handleDownloadRequest.
        handleDownloadRequest(intent);
    }

    /**
     * Turns the start intent into a Fetch Request: the URL and target path come from the extras,
     * and every value later callbacks need is stored in the request's Extras map. Processing,
     * notifications and broadcasts all read back ITEM_TYPE, TITLE, RECORDING_ID, QUALITY and
     * ALLOW_DISCUSSION from that map.
     */
    private void handleDownloadRequest(Intent intent) {
        if (intent == null) return;
        final String courseId;
        final String itemId;
        final Request download;
        Map<String, String> itemParams = new HashMap<>();
        courseId = intent.getStringExtra("COURSE_ID");
        itemId = intent.getStringExtra("ITEM_ID");
        String downloadUrl = intent.getStringExtra("DOWNLOAD_URL");
        String downloadPath = intent.getStringExtra("COURSE_PATH");

        String itemTitle = intent.getStringExtra("ITEM_TITLE");
        String itemType = intent.getStringExtra("ITEM_TYPE");

        // A missing RECORDING_ID or QUALITY is stored as an empty string, so both keys are always
        // present in the extras.
        if (intent.hasExtra("RECORDING_ID")) {
            itemParams.put("RECORDING_ID", intent.getStringExtra("RECORDING_ID"));
        } else {
            itemParams.put("RECORDING_ID", "");
        }

        if (intent.hasExtra("QUALITY")) {
            itemParams.put("QUALITY", intent.getStringExtra("QUALITY"));
        } else {
            itemParams.put("QUALITY", "");
        }

        // Extras hold only strings, so the flag is stored as "true" or "false"; DownloadTask later
        // compares it with "true".
        boolean allowDiscussion = (intent.hasExtra("ALLOW_DISCUSSION")) ?
                intent.getBooleanExtra("ALLOW_DISCUSSION", false) : false;
        itemParams.put("ALLOW_DISCUSSION", (allowDiscussion) ? "true" : "false");

        itemParams.put("ITEM_TYPE", itemType);
        itemParams.put("TITLE", itemTitle);

        download = new Request(downloadUrl, downloadPath);
        download.setPriority(Priority.HIGH);
        download.setNetworkType(NetworkType.ALL);
        // Every callback recovers course and item ids by splitting this tag on "-".
        download.setTag(courseId + "-" + itemId);
        download.setExtras(new Extras(itemParams));
        // When isClosed() reports true, a new instance is taken and the listener registered again before
        // the request is submitted.
        if (downloadManager.isClosed()) {
            downloadManager = Fetch.Impl.getDefaultInstance();
            downloadManager.addListener(downloadListener);
        }
        // A successful enqueue reports QUEUED and shows the progress notification; a failure
        // removes the item's files and status and broadcasts ERROR.
        downloadManager.enqueue(download, request -> onDownloadStarted(courseId, itemId, itemType, request),
                error -> onDownloadError(courseId, itemId, itemType, error));
    }

    /**
     * Stops only when Fetch reports no active downloads and DownloadUtils finds none in the stored
     * statuses. It unregisters the listener, closes Fetch and releases the notification manager
     * before stopSelf. The next request then finds Fetch closed and reopens it.
     */
    private void stopIfNoDownloads(AppSettingsStore dataManager, Boolean paramBoolean) {
        if (!paramBoolean && !DownloadUtils.hasActiveDownloads(dataManager)) {

            try {
                downloadManager.removeListener(downloadListener);
                downloadManager.close();
                DownloadNotificationManager.getInstance(this).release();
                stopSelf();
            } catch (Exception _e) {
                _e.printStackTrace();
            }
        }
    }

    private void onDownloadStarted(String courseId, String itemId, String itemType,
                                   Request download) {
        // Uses the id Fetch assigned to the request, which later listener events for the same
        // download carry as well.
        broadcastProgress(courseId, itemId, itemType, "QUEUED", 0, download.getId());
        notifyItemStart(app.getLocalizedString(R.string.starting_download, "starting_download"), courseId, itemId, itemType,
                download.getId(), download.getExtras().getMap());
    }

    private void onDownloadError(String courseId, String itemId, String itemType, com.tonyodev.fetch2.Error error) {
        // Files and stored status are removed, and the broadcast uses -1 as the download id.
        removeDownloadFiles(courseId, itemId);
        broadcastProgress(courseId, itemId, itemType, "ERROR", 0, -1);
    }


    /**
     * Used when resuming after a restart. Completed entries go to processing, ended ones are
     * cleaned up as FAILED, and paused or queued ones are passed to resume().
     */
    private void onDownloadStateChanged(Download download) {
        // Any status not handled below, for example DOWNLOADING, leaves action null;
        // notifyItemStart still runs after the branches for every status.
        String compositeKey = download.getTag();
        final String courseId = compositeKey.split("-")[0];
        final String itemId = compositeKey.split("-")[1];

        Map<String, String> map = download.getExtras().getMap();

        String itemType = map.get("ITEM_TYPE");
        String title = map.get("TITLE");

        String action = null;

        if (download.getStatus() == Status.COMPLETED) {
            action = app.getLocalizedString(R.string.processing_download, "processing_download");
            startProcessing(download);
        } else if (download.getStatus() == Status.FAILED || download.getStatus() == Status.REMOVED || download.getStatus() == Status.DELETED || download.getStatus() == Status.CANCELLED) {
            action = app.getLocalizedString(R.string.download_failed, "download_failed");
            finishDownload(title, courseId, itemId, itemType, download.getId(), "FAILED");
        } else if (download.getStatus() == Status.PAUSED || download.getStatus() == Status.QUEUED) {
            action = app.getLocalizedString(R.string.resuming_download, "resuming_download");
            downloadManager.resume(download.getId());
        }

        notifyItemStart(action, courseId, itemId, itemType, download.getId(), download.getExtras().getMap());
    }

    private void resumeDownloads(Handler mServiceHandler, List<Download> downloads) {
        // One message per download, so entries are handled one after another on the command's
        // HandlerThread in the order Fetch returned them.
        for (final Download download : downloads) {
            mServiceHandler.post(() -> onDownloadStateChanged(download));
        }
    }

    /**
     * Registered in onCreate and handleDownloadRequest and removed in stopIfNoDownloads; every
     * event recovers the ids from the tag and the type from the extras.
     */
    FetchListener downloadListener = new FetchListener() {

        @Override
        public void onStarted(Download aDownload, List<? extends DownloadBlock> allLocations, int bytesSize) {
            String compositeKey = aDownload.getTag();
            final String courseId = compositeKey.split("-")[0];
            final String itemId = compositeKey.split("-")[1];
            String itemType = (String) aDownload.getExtras().getMap().get("ITEM_TYPE");

            // The stored DOWNLOADING status is what DownloadUtils.hasActiveDownloads consults when
            // deciding whether the service may stop.
            DownloadUtils.putDownloadStatus(AppSettingsStore.getInstance(DownloadService.this), courseId, itemId, "DOWNLOADING", aDownload.getId());
            broadcastProgress(courseId, itemId, itemType, "DOWNLOADING", aDownload.getProgress(), aDownload.getId());

        }

        @Override
        public void onError(Download aDownload, com.tonyodev.fetch2.Error error, Throwable paramThrowable) {
            // Errors take the same cleanup path as cancel and delete, with status ERROR.
            onDownloadStopped(aDownload, "ERROR");
        }

        @Override
        public void onProgress(Download aDownload, long l, long l1) {
            String title = (String) aDownload.getExtras().getMap().get("TITLE");
            String compositeKey = aDownload.getTag();
            final String courseId = compositeKey.split("-")[0];
            final String itemId = compositeKey.split("-")[1];
            String itemType = (String) aDownload.getExtras().getMap().get("ITEM_TYPE");
            // Only broadcasts; the stored status is not rewritten on each progress event.
            broadcastProgress(courseId, itemId, itemType, "DOWNLOADING", aDownload.getProgress(), aDownload.getId());

            // The text shows getDownloaded() over getTotal(), each formatted with formatBytes.
            String msg = DownloadUtils.formatBytes(aDownload.getDownloaded()) + "/" + DownloadUtils.formatBytes(aDownload.getTotal());

            // The long byte counts are cast to int, so values above 2147483647 wrap to negative
            // numbers in the progress bar.
            DownloadNotificationManager.getInstance(DownloadService.this)
                    .updateDownloadProgress(title, msg, (int) aDownload.getTotal(),
                            (int) aDownload.getDownloaded(), aDownload.getId());
        }

        // Block updates are ignored, as are the added, waiting-network and removed events below,
        // so a download dropped through removeDownload causes no further handling here.
        @Override
        public void onDownloadBlockUpdated(Download aFDownload, DownloadBlock baseFDownloadBlock, int i) {

        }

        @Override
        public void onAdded(Download aDownload) {

        }

        @Override
        public void onWaitingNetwork(Download aDownload) {

        }

        @Override
        public void onCompleted(Download aDownload) {
            // A finished file is not yet usable; it is marked DOWNLOADED only after DownloadTask
            // succeeds.
            startProcessing(aDownload);
        }

        @Override
        public void onRemoved(Download aDownload) {

        }

        @Override
        public void onCancelled(Download aDownload) {
            // Cancellation removes the files and ends with the failed notification.
            onDownloadStopped(aDownload, "CANCELLED");
        }

        @Override
        public void onResumed(Download aDownload) {
            // Does the same as onStarted: stores DOWNLOADING and broadcasts the current progress.
            String compositeKey = aDownload.getTag();
            final String courseId = compositeKey.split("-")[0];
            final String itemId = compositeKey.split("-")[1];
            String itemType = (String) aDownload.getExtras().getMap().get("ITEM_TYPE");

            DownloadUtils.putDownloadStatus(AppSettingsStore.getInstance(DownloadService.this), courseId, itemId, "DOWNLOADING", aDownload.getId());
            broadcastProgress(courseId, itemId, itemType, "DOWNLOADING", aDownload.getProgress(), aDownload.getId());
        }

        @Override
        public void onDeleted(Download aDownload) {
            // The DELETED status makes finishDownload cancel the notification instead of showing
            // the failed one.
            onDownloadStopped(aDownload, "DELETED");
        }

        @Override
        public void onPaused(Download aDownload) {
            // Pausing keeps the downloaded data and stores PAUSED, so a later resume can continue
            // it.
            String compositeKey = aDownload.getTag();
            final String courseId = compositeKey.split("-")[0];
            final String itemId = compositeKey.split("-")[1];
            String itemType = (String) aDownload.getExtras().getMap().get("ITEM_TYPE");

            DownloadUtils.putDownloadStatus(AppSettingsStore.getInstance(DownloadService.this), courseId, itemId, "PAUSED", aDownload.getId());
            broadcastProgress(courseId, itemId, itemType, "PAUSED", aDownload.getProgress(), aDownload.getId());
            dismissNotification(aDownload.getId());
        }

        @Override
        public void onQueued(Download aDownload, boolean b) {
            // Queued downloads are stored as QUEUED, which onDownloadStateChanged resumes after a
            // restart.
            String compositeKey = aDownload.getTag();
            final String courseId = compositeKey.split("-")[0];
            final String itemId = compositeKey.split("-")[1];
            String itemType = (String) aDownload.getExtras().getMap().get("ITEM_TYPE");

            DownloadUtils.putDownloadStatus(AppSettingsStore.getInstance(DownloadService.this), courseId, itemId, "QUEUED", aDownload.getId());
            broadcastProgress(courseId, itemId, itemType, "QUEUED", aDownload.getProgress(), aDownload.getId());
        }
    };

    /**
     * Clears the stored status, then runs finishDownload, which clears it again through
     * removeDownloadFiles along with the files.
     */
    private void onDownloadStopped(Download aDownload, String status) {
        String compositeKey = aDownload.getTag();
        final String courseId = compositeKey.split("-")[0];
        final String itemId = compositeKey.split("-")[1];
        String itemType = (String) aDownload.getExtras().getMap().get("ITEM_TYPE");
        String title = (String) aDownload.getExtras().getMap().get("TITLE");

        DownloadUtils.removeDownloadStatus(AppSettingsStore.getInstance(this), courseId, itemId);

        finishDownload(title, courseId, itemId, itemType, aDownload.getId(), status);
    }

    /**
     * Shared ending for every unsuccessful outcome: ERROR, CANCELLED, DELETED, FAILED, ERROR412
     * and PROCESSING_ERROR. It deletes the files and status, broadcasts the status with progress
     * -1, updates the notification and removes the entry from Fetch, which may stop the service.
     */
    private void finishDownload(String title, String courseId, String itemId, String itemType,
                                int downloadId, String status) {
        removeDownloadFiles(courseId, itemId);
        broadcastProgress(courseId, itemId, itemType, status, -1, downloadId);

        // Of the statuses passed in, only DELETED matches, so all the others show the failed
        // notification.
        if (status.endsWith("DELETED")) {
            cancelNotification(downloadId);
        } else {
            showNotificationTitle(title, downloadId);
        }
        removeDownload(downloadId);
    }

    private void removeDownloadFiles(String courseId, String itemId) {
        AppSettingsStore dataManager = AppSettingsStore.getInstance(this);
        // Deletes the item's files first, then its stored status, so a status never outlives its
        // files.
        DownloadUtils.deleteCourseFiles(courseId, itemId, this);
        DownloadUtils.removeDownloadStatus(dataManager, courseId, itemId);
    }

    /**
     * Sends nothing when the item type is null. Live class items use their own action, so their
     * listeners receive only their own progress. Delivery goes through LocalBroadcastManager and
     * stays inside the app.
     */
    private void broadcastProgress(String courseId, String itemId, String itemType, String status, int progress, int downloadId) {
        if (itemType == null) return;
        String ACTION = "PUBLISH_DOWNLOAD_PROGRESS";

        if (itemType.equals("liveclass")) {
            ACTION = "PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS";
        }

        Intent intent = new Intent(ACTION);
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("STATUS", status);
        intent.putExtra("PROGRESS", progress);
        intent.putExtra("DOWNLOAD_ID", downloadId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (localBroadcastManager == null) {
            localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
        }
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Runs the post-download work off the main thread and returns one of "true", "ERROR412" or
     * "PROCESSING_ERROR"; onPostExecute turns that result into stored status, broadcasts and
     * notifications.
     */
    private class DownloadTask extends AsyncTask<Void, Void, String> {
        boolean allowDiscussion = false;
        AppSettingsStore dataManager;
        String courseId, itemId, title, itemType, recordingId, filePath, quality;
        int downloadId;

        private DownloadTask(AppSettingsStore dataManager, String courseId, String itemId,
                             String title, String itemType, String recordingId, int downloadId,
                             String filePath, String allowDiscussion, String quality) {
            this.dataManager = dataManager;
            this.courseId = courseId;
            this.itemId = itemId;
            this.itemType = itemType;
            this.recordingId = recordingId;
            this.downloadId = downloadId;
            this.filePath = filePath;
            this.title = title;
            this.quality = quality;
            // Expects the extra as stored by handleDownloadRequest, where it is always "true" or
            // "false".
            this.allowDiscussion = allowDiscussion.equals("true");
        }

        @Override
        protected String doInBackground(Void... voids) {
            boolean isPdf = false;
            try {
                ZipFile zipFile = null;
                // PDFs need no unpacking. The base path is four directory levels above the file,
                // so "/a/b/c/d/e/f.pdf" records "/a/b".
                if (filePath.endsWith(".pdf")) {
                    isPdf = true;
                    String path = filePath;

                    path = path.substring(0, path.lastIndexOf('/'));
                    path = path.substring(0, path.lastIndexOf('/'));
                    path = path.substring(0, path.lastIndexOf('/'));
                    path = path.substring(0, path.lastIndexOf('/'));
                    dataManager.setDownloadedBooksBasePath(path, "");
                } else {

                    // Archives are unpacked into their own directory, and the base path is three
                    // levels above the file, so "/a/b/c/d/x.zip" unpacks into "/a/b/c/d" and
                    // records "/a/b".
                    File archive;
                    archive = new File(filePath);
                    zipFile = new ZipFile(archive);
                    String path = filePath;

                    File destination;

                    path = path.substring(0, path.lastIndexOf('/'));
                    String destinationPath = path;
                    destination = new File(path);

                    path = path.substring(0, path.lastIndexOf('/'));
                    path = path.substring(0, path.lastIndexOf('/'));
                    dataManager.setDownloadedBooksBasePath(path, "");
                    for (Enumeration e = zipFile.entries(); e.hasMoreElements(); ) {
                        ZipEntry entry = (ZipEntry) e.nextElement();
                        try {
                            DownloadUtils.extractZipEntry(zipFile, entry, destination, destinationPath);
                        } catch (Exception _e) {
                            _e.printStackTrace();
                            zipFile.close();
                            return "PROCESSING_ERROR";
                        }
                    }

                    zipFile.close();
                    // The archive is deleted only after every entry has been extracted.
                    archive.delete();
                }

                // Live class recordings are only recorded locally; the report and registration
                // requests below are skipped.
                if (itemType.equals("liveclass")) {
                    dataManager.addDownloadedVideoId(recordingId);
                    return "true";
                }

                if (!AppUtils.isNetworkConnected(DownloadService.this)) {
                    // Retry for upto ten seconds
                    int retries = 10;
                    // After the wait the code goes on whether or not a network appeared, and
                    // InterruptedException does not cut the wait short; the server call decides
                    // the outcome.
                    while (retries-- > 0) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                        }
                        if (AppUtils.isNetworkConnected(DownloadService.this)) {
                            break;
                        }
                    }
                }

                // If sendGet throws, this placeholder response stays, and its status code decides
                // the branch below.
                ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> params = new HashMap<>();

                try {
                    response = ApiClient.sendGet("courses/" + courseId + "/report/get", params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }


                // Any status other than 200 falls through to the PROCESSING_ERROR return at the
                // end. On success the report is saved wrapped as {course_id, report}.
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject courseReport = new JSONObject();
                        courseReport.put("course_id", courseId);
                        courseReport.put("report", new JSONObject(response.getBody()));
                        dataManager.saveCourseReport(courseId, courseReport);

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        return "PROCESSING_ERROR";
                    }

                    // Reuses the map sent empty with the report request, now filled with device,
                    // model, item, API version and, when present, quality.
                    params.put("deviceId", AppUtils.getOrCreateDeviceId(DownloadService.this));
                    params.put("model", ApplicationLevel.getInstance().getMachineId());
                    params.put("courseItemId", itemId);
                    params.put("apiVersion", "2");
                    if (quality != null && !quality.isEmpty()) {
                        params.put("quality", quality);
                    }

                    ApiResponse downloadedListResponse = ApiClient.postRequest("/offline/courses/" +
                            courseId + "/downloaded", params);

                    // 200 records the course, stores the downloadedCourses array as text, and adds
                    // the item to the downloaded videos unless it was a PDF. 412 maps to ERROR412,
                    // and any other status to PROCESSING_ERROR.
                    if (downloadedListResponse.getStatusCode() == 200) {
                        try {
                            JSONObject subscribedCoursesObj = new JSONObject(downloadedListResponse.getBody());
                            String subCoursesStr = subscribedCoursesObj.getJSONArray("downloadedCourses").toString();
                            dataManager.addDownloadedCourseId(courseId);
                            dataManager.setDownloadedCoursesCount(subCoursesStr);

                            if (!isPdf) {
                                dataManager.addDownloadedVideoId(itemId);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return "PROCESSING_ERROR";
                        }
                    } else if (downloadedListResponse.getStatusCode() == 412) {
                        return "ERROR412";
                    } else {
                        return "PROCESSING_ERROR";
                    }

                    return "true";
                }

            } catch (IOException _e) {
                // Covers failures opening or closing the archive.
                _e.printStackTrace();
                return "PROCESSING_ERROR";
            }
            return "PROCESSING_ERROR";
        }

        @Override
        protected void onPostExecute(String paramString) {
            super.onPostExecute(paramString);
            // doInBackground returns only these three strings, so the default case does nothing.
            switch (paramString) {
                case "true":
                    // A successful item is stored and broadcast as DOWNLOADED at 100 and gets its
                    // completion notification. It is then removed from Fetch, which may stop the
                    // service.
                    DownloadUtils.putDownloadStatus(dataManager, courseId, itemId, "DOWNLOADED",
                            downloadId);
                    if (itemType.equals("liveclass")) {
                        DownloadUtils.setRecordingId(dataManager, courseId, itemId, recordingId);
                    }
                    broadcastProgress(courseId, itemId, itemType, "DOWNLOADED", 100, downloadId);
                    notifyItemReady(courseId, itemId, itemType, title, downloadId, allowDiscussion);
                    removeDownload(downloadId);
                    break;
                case "ERROR412":
                    // A 412 from the registration request is handled like any other failure, but
                    // the broadcast carries ERROR412 so receivers can tell it apart.
                    finishDownload(title, courseId, itemId, itemType, downloadId, "ERROR412");
                    break;
                case "PROCESSING_ERROR":
                    finishDownload(title, courseId, itemId, itemType, downloadId,
                            "PROCESSING_ERROR");
                    break;
                default:
                    break;
            }

        }
    }
}
