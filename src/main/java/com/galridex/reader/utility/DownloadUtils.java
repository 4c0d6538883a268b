/*
 * Static helpers around downloaded courses. Most of them read or rewrite one JSON string held by
 * AppSettingsStore: an object keyed by "courseId-sectionId" whose values hold download_id, status
 * and sometimes recording_id. Each helper parses the whole string, and the writers save the whole
 * string back. downloadCourseZip fetches a course archive over HTTPS, unpacks it beside itself
 * through extractZipEntry and returns the decrypted table of contents. Other helpers resolve the
 * download root (courses live under root/userId/courseId), delete course files, report free
 * external storage and read or write an installation id file.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.content.ContextCompat;

import com.galridex.applicationlevel.ApplicationLevel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadUtils {

    /**
     * Checks if the download queue is considered busy.
     * The queue is busy if 3 or more entries are downloading, processing, queued or paused.
     *
     * @param appSettingsStore The application settings store for checking download state.
     * @return True if the queue is busy, false otherwise.
     */
    public static boolean isDownloadQueueBusy(AppSettingsStore appSettingsStore) {
        String downloadsJson = appSettingsStore.getLiveClassDownloadJson();
        // An empty string is how the store records no downloads; removeDownloadStatus writes it
        // back when the last entry goes.
        if (downloadsJson.isEmpty()) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(downloadsJson);
            Iterator<String> keys = jsonObject.keys();
            int downloadingCount = 0;

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject downloadObject = jsonObject.getJSONObject(key);
                String status = downloadObject.getString("status");

                // Count any entry that is downloading, processing, queued, or paused.
                if (status.equals("DOWNLOADING") ||
                        status.equals("PROCESSING") ||
                        status.equals("QUEUED") || 
                        status.equals("PAUSED")) { 
                    // Stops at the third match. For example, statuses DOWNLOADING, DOWNLOADED,
                    // PAUSED, QUEUED return true at the fourth key, while DOWNLOADED entries never
                    // count.
                    downloadingCount++;
                    if (downloadingCount >= 3) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed string or an entry without status ends the scan, and the method then
            // reports not busy.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies in 1 KB chunks until read returns -1, replacing any existing file; only the output
     * stream is closed here, and the caller keeps the input.
     */
    private static void copyStreamToFile(InputStream input, File outputFile) throws IOException {
        try(FileOutputStream output = new FileOutputStream(outputFile)) {
            byte[] bytes = new byte[1024];
            int read;
            while ((read = input.read(bytes)) != -1) {
                output.write(bytes, 0, read);
            }
        }
    }

    /**
     * Creates missing parents as well. A path that already exists passes even if it is a plain
     * file, and a failed mkdirs surfaces as an unchecked RuntimeException.
     */
    private static void ensureDirectory(File file) {
        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw new RuntimeException("Can not create dir " + file);
            }
        }
    }


    /**
     * Works inside root/userId/courseId. A subdirectory named exactly basePath is removed
     * recursively, and any other entry whose name contains basePath gets File.delete, which
     * removes files and only empty directories. With basePath "ch1", folder "ch1" and file
     * "ch1.zip" go, and so would a file "ch10.zip". Null or empty arguments do nothing.
     */
    public static void deleteCourseFiles(String courseId, String basePath, Context context) {

        if (courseId != null && !courseId.isEmpty() && basePath != null && !basePath.isEmpty()) {

            ApplicationLevel appLevel = ApplicationLevel.getInstance();
            String extractPath = DownloadUtils.getDownloadDirectory(context) + "/" + appLevel.getUserId() + "/" + courseId;
            File courseRootDirectory = new File(extractPath);

            if (courseRootDirectory.isDirectory()) {

                for (File course : courseRootDirectory.listFiles()) {

                    if (course.isDirectory() && course.getName().equals(basePath)) {
                        try {
                            FileUtils.deleteDirectory(course);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } else if (course.getName().contains(basePath)) {
                        course.delete();
                    }
                }
            }
        }
    }


    /**
     * Downloads the zip at url to destinationPath, extracts it into the zip's own folder, deletes
     * the archive and returns the decrypted content of tocFileName from that folder. Every
     * exception is caught and logged, so any failure, including a malformed path, returns null.
     */
    public static String downloadCourseZip(Context context, String url, String destinationPath, String basePath, String tocFileName) {

        HttpsURLConnection conn = null;
        InputStream urlConnectionInputStream = null;
        String decryptedJson = null;

        try {
            URL requestUrl = new URL(url);

            conn = (HttpsURLConnection) requestUrl.openConnection();
            // Only the connect phase is bounded, at 5000 ms; reads use the connection's default
            // timeout.
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            // A host passes only when the configured server address string contains its name and
            // the platform's default verifier also accepts the session.
            conn.setHostnameVerifier((hostname, session) -> {
                return app.network.ApiClient.serverUrl("https://api-host.example/readerapi/").contains(hostname)
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            });

            conn.connect();
            urlConnectionInputStream = conn.getInputStream();

            File target = new File(destinationPath);
            // Parent folder of the archive, created before writing; for "/root/u1/c9/book/c.zip"
            // it is "/root/u1/c9/book". A path with no slash makes substring throw, which ends in
            // a null return.
            String temp = destinationPath.substring(0, destinationPath.lastIndexOf("/"));
            File temporary = new File(temp);

            if(!temporary.exists())
                temporary.mkdirs();

            copyStreamToFile(urlConnectionInputStream, target);

            try (ZipFile zipFile = new ZipFile(target)) {
            String extractPath = destinationPath.substring(0, destinationPath.lastIndexOf('/'));
            File targetDirectory = new File(extractPath);

            // Walks two folders up from the extraction folder: "/root/u1/c9/book" gives
            // "/root/u1/c9" then "/root/u1", which is saved as the downloaded-books base path.
            String basePath1 = extractPath.substring(0, extractPath.lastIndexOf('/'));
            String basePath2 = basePath1.substring(0, basePath1.lastIndexOf('/'));

            AppSettingsStore.getInstance(context).setDownloadedBooksBasePath(basePath2, "");

            for (Enumeration<?> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                // An entry that would land outside targetDirectory throws SecurityException. That
                // aborts the remaining entries, skips the archive deletion and the decryption, and
                // makes the method return null; files already extracted stay.
                extractZipEntry(zipFile, entry, targetDirectory, extractPath);
            }
            }

            // Reached only after every entry was extracted; the boolean result of delete is
            // ignored.
            target.delete();

            //decrypt the downloaded file.
            CourseDecryptManager courseDecryptManager;
            // The manager is rooted at the extraction folder, the same one the archive was
            // unpacked into.
            courseDecryptManager = CourseDecryptManager.getFileInstance(basePath, destinationPath.substring(0, destinationPath.lastIndexOf('/')));

            decryptedJson = courseDecryptManager.readDecryptedJson(tocFileName);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, releasing the stream and the connection even when
            // extraction or decryption threw.
            if (urlConnectionInputStream != null) {
                try {
                    urlConnectionInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return decryptedJson;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Divides by 1024 at most three times with integer division, then adds thousands separators.
     * 1536 gives "1 KB"; 5,000,000,000 passes through 4882812, 4768 and 4, giving "4 GB"; 1023
     * stays in bytes as "1,023" with no suffix.
     */
    public static String formatBytes(long sizeBytes)
    {
        String suffix = null;

        if (sizeBytes >= 1024)
        {
            suffix = " KB";
            sizeBytes /= 1024;
            if (sizeBytes >= 1024)
            {
                suffix = " MB";
                sizeBytes /= 1024;
                if (sizeBytes >= 1024)
                {
                    suffix = " GB";
                    sizeBytes /= 1024;
                }
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long
                .toString(sizeBytes));

        // Inserts a comma every three digits counting from the right: "1234567" takes commas at
        // offsets 4 and 1, giving "1,234,567". Values above 1024 GB keep the GB suffix and grow
        // more digits.
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0)
        {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    /**
     * Free bytes of the external storage root, as available blocks times block size; 0 when
     * storage is not mounted.
     */
    public static long getAvailableStorageBytes()
    {
        if (isExternalStorageMounted())
        {
            File directory = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(directory.getPath());

            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();

            return availableBlocks * blockSize;
        }
        else
            return 0;
    }

    /**
     * Same figure as getAvailableStorageBytes run through formatBytes, or an empty string when
     * unmounted.
     */
    public static String getAvailableStorageText()
    {
        if (isExternalStorageMounted())
        {
            File directory = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(directory.getPath());

            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();

            return formatBytes(availableBlocks * blockSize);
        }
        else
            return "";
    }

    /**
     * A stored base path wins; when none is saved, the default is recomputed on each call and not
     * written back.
     */
    public static String getDownloadDirectory(Context context) {
        AppSettingsStore appSettingsStore = AppSettingsStore.getInstance(context);
        String appBasePath = appSettingsStore.getDownloadBasePath("");
        if (appBasePath == null || appBasePath.isEmpty()) {
            appBasePath = DownloadUtils.defaultDownloadDirectory(context);
        }
        return appBasePath;
    }

    /**
     * Returns -1 when there is no record, no entry for the pair, or the string fails to parse. An
     * entry without download_id also ends at -1 through the caught JSONException.
     */
    public static int getDownloadId(AppSettingsStore appSettingsStore, String courseId, String sectionId) {
        String downloadsJson = appSettingsStore.getLiveClassDownloadJson();

        if (downloadsJson.isEmpty()) {
            return -1;
        }

        try {
            JSONObject jsonObject = new JSONObject(downloadsJson);
            // Same key format as every other status helper here: course "c9" and section "s2" give
            // "c9-s2".
            String key = courseId + "-" + sectionId;

            if (jsonObject.has(key)) {
                JSONObject downloadObject = jsonObject.getJSONObject(key);
                return downloadObject.getInt("download_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * "NONE" stands for no entry, no record or a parse failure, so callers can compare against it
     * without null checks.
     */
    public static String getDownloadStatus(AppSettingsStore appSettingsStore, String courseId, String sectionId) {
        String downloadsJson = appSettingsStore.getLiveClassDownloadJson();

        if (downloadsJson.isEmpty()) {
            return "NONE";
        }

        try {
            JSONObject jsonObject = new JSONObject(downloadsJson);
            String key = courseId + "-" + sectionId;

            if (jsonObject.has(key)) {
                JSONObject downloadObject = jsonObject.getJSONObject(key);
                return downloadObject.getString("status");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "NONE";
    }

    /**
     * Counts entries of any status, finished ones included; a parse failure gives 0.
     */
    public static int countDownloads(AppSettingsStore appSettingsStore) {
        String downloadsJson = appSettingsStore.getLiveClassDownloadJson();

        if (downloadsJson.isEmpty()) {
            return 0;
        }

        int count = 0;
        try {
            JSONObject jsonObject = new JSONObject(downloadsJson);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                keys.next();
                count++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Base is the first app-specific external files directory when external storage is mounted,
     * otherwise internal files storage. The subfolder is the standard Downloads name, or
     * ".Download" once the new-path flag is set.
     */
    private static String defaultDownloadDirectory(Context context) {
        String base;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            base = ContextCompat.getExternalFilesDirs(context.getApplicationContext(), null)[0].getAbsolutePath();
        } else {
            base = context.getApplicationContext().getFilesDir().getAbsolutePath();
        }

        AppSettingsStore appSettingsStore = AppSettingsStore.getInstance(context);

        String downloadSubDirectory = Environment.DIRECTORY_DOWNLOADS;
        if(appSettingsStore.isNewDownloadPathSet()) {
            downloadSubDirectory = ".Download";
        }

        String downloadDirectory = base + File.separator + downloadSubDirectory;

        return downloadDirectory;
    }

    /**
     * Checks if any course is currently in an active downloading state (DOWNLOADING or PROCESSING).
     * Paused downloads are excluded from this check.
     * @param appSettingsStore The application's settings store.
     * @return True if at least one course is actively downloading, false otherwise.
     */
    public static boolean hasActiveDownloads(AppSettingsStore appSettingsStore) {
        String downloadsJson = appSettingsStore.getLiveClassDownloadJson();
        if (downloadsJson.isEmpty()) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(downloadsJson);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject downloadObject = jsonObject.getJSONObject(key);
                // Unlike isDownloadQueueBusy, QUEUED entries are ignored here as well as PAUSED; a
                // parse failure or missing status gives false.
                String status = downloadObject.getString("status");
                // We only care about courses that are actively downloading.
                if (status.equals("DOWNLOADING") || status.equals("PROCESSING")) {
                    return true; // Found an active download
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false; // No active downloads found
    }

    /**
     * Imports a coursetoc.json found in root/userId/courseId, an object from section id to status
     * text. Each section marked "downloaded" becomes a DOWNLOADED entry with download id -1, and
     * other statuses are skipped.
     */
    public static void syncDownloadedStatus(Context context, String courseId) {
        String appBasePath = DownloadUtils.getDownloadDirectory(context);
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        String filePath = appBasePath + "/" + appLevel.getUserId() + "/" + courseId;
        File courseFolder = new File(filePath);

        if (courseFolder.exists()) {
            File tocFile = new File(courseFolder, "coursetoc.json");
            if (tocFile.exists()) {
                try {
                    byte[] bytes = FileUtils.readFileToByteArray(tocFile);
                    JSONObject tocJson = new JSONObject(new String(bytes, StandardCharsets.UTF_8));

                    Iterator<String> keys = tocJson.keys();
                    while (keys.hasNext()) {
                        String sectionId = keys.next();
                        String status = tocJson.getString(sectionId);

                        if (status.equals("downloaded")) {
                            AppSettingsStore appSettingsStore = AppSettingsStore.getInstance(context);
                            putDownloadStatus(appSettingsStore, courseId, sectionId, "DOWNLOADED", -1);
                        }
                    }
                    // Deleted only after every key was read, so the import runs once. If anything
                    // throws first, the file stays and the next call retries, keeping entries
                    // already written.
                    tocFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the whole ID file under the external storage root and decodes it with the platform
     * default charset, matching how writeInstallationId encodes; an absent file gives an empty
     * string.
     */
    public static String readInstallationId() throws IOException {
        File installationPath = new File(Environment.getExternalStorageDirectory(), ".INSTALLATION/ID");
        if (installationPath.exists()) {
            RandomAccessFile f = new RandomAccessFile(installationPath, "r");
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            return new String(bytes);
        }
        return "";
    }

    public static void removeDownloadStatus(AppSettingsStore appSettingsStore, String courseId, String sectionId) {
        String downloadsJson = appSettingsStore.getLiveClassDownloadJson();

        if (downloadsJson.isEmpty()) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(downloadsJson);
            String key = courseId + "-" + sectionId;
            if (jsonObject.has(key)) {
                jsonObject.remove(key);
            }
            // Stores an empty string rather than "{}" once the last entry is gone, so the isEmpty
            // checks in the readers see no record.
            appSettingsStore.setLiveClassDownloadJson(jsonObject.keys().hasNext() ? jsonObject.toString() : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds an entry only when the pair has none. An existing entry keeps its status and download
     * id, and the store is written only when something was added.
     */
    public static void putDownloadStatusIfAbsent(AppSettingsStore appSettingsStore, final String courseId, final String sectionId, final String status, final int downloadId) {
        String downloadsJson = appSettingsStore.getLiveClassDownloadJson();

        try {
            JSONObject jsonObject;
            if(downloadsJson.isEmpty()) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(downloadsJson);
            }

            String key = courseId + "-" + sectionId;
            if (!jsonObject.has(key)) {
                JSONObject downloadObject = new JSONObject();
                downloadObject.put("download_id", downloadId);
                downloadObject.put("status", status);
                jsonObject.put(key, downloadObject);
                appSettingsStore.setLiveClassDownloadJson(jsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The added separator keeps
     * "/a/book2" from counting as inside "/a/book", while the directory itself counts as inside.
     */
    static boolean isWithinDirectory(File file, File directory) throws IOException {
        String dirPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
    }

    /**
     * Creates directory entries and copies file entries into targetDirectory, overwriting existing
     * files and creating missing parents. Each entry is checked first, so an entry named "../x"
     * throws SecurityException before anything is written for it.
     */
    public static void extractZipEntry(ZipFile zipFile, ZipEntry entry, File targetDirectory, String extractPath) throws IOException {
        File file;
        if (entry.isDirectory()) {
            file = new File(targetDirectory, entry.getName());
            if (isWithinDirectory(file, targetDirectory)) {
                ensureDirectory(file);

            } else {
                throw new SecurityException("security exception while unzipping");
            }
        } else {
            file = new File(targetDirectory, entry.getName());
            if (!isWithinDirectory(file, targetDirectory)) {
                throw new SecurityException("security exception while unzipping");
            }
            // getParentFile is non-null here because the file was built from targetDirectory.
            if (!file.getParentFile().exists()) {
                DownloadUtils.ensureDirectory(file.getParentFile());
            }

            try (InputStream in = zipFile.getInputStream(entry);
                 BufferedInputStream inputStream = new BufferedInputStream(in);
                 BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(file))) {
                AppUtils.copyStream(inputStream, outStream);
            }
        }
    }

    /**
     * Inserts or updates the entry for the pair, always overwriting download_id and status;
     * reusing an existing object keeps other fields such as recording_id.
     */
    public static void putDownloadStatus(AppSettingsStore appSettingsStore, final String courseId, final String sectionId, final String status, final int downloadId) {
        String downloadsJson = appSettingsStore.getLiveClassDownloadJson();

        try {
            JSONObject jsonObject;
            if (downloadsJson.isEmpty()) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(downloadsJson);
            }

            String key = courseId + "-" + sectionId;
            JSONObject downloadObject;

            if (jsonObject.has(key)) {
                downloadObject = jsonObject.getJSONObject(key);
            } else {
                downloadObject = new JSONObject();
            }

            downloadObject.put("download_id", downloadId);
            downloadObject.put("status", status);
            jsonObject.put(key, downloadObject);
            appSettingsStore.setLiveClassDownloadJson(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only an entry that already exists; for an unknown pair nothing is written, so
     * putDownloadStatus must run first.
     */
    public static void setRecordingId(AppSettingsStore appSettingsStore, final String courseId, final String sectionId, final String recordingId) {
        String downloadsJson = appSettingsStore.getLiveClassDownloadJson();
        try {
            JSONObject jsonObject;
            if (downloadsJson.isEmpty()) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(downloadsJson);
            }
            String key = courseId + "-" + sectionId;
            if (jsonObject.has(key)) {
                JSONObject details = jsonObject.getJSONObject(key);
                details.put("recording_id", recordingId);
                jsonObject.put(key, details);
                appSettingsStore.setLiveClassDownloadJson(jsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only when external storage is mounted and no ID file exists, so a stored id is never
     * replaced. mkdir makes one level only, and if .INSTALLATION exists as a plain file, nothing
     * is written.
     */
    public static void writeInstallationId(String id) throws IOException {
        if (DownloadUtils.isExternalStorageMounted()) {
            File installation = new File(Environment.getExternalStorageDirectory(), ".INSTALLATION");
            if (!installation.exists() || !new File(installation, "ID").exists()) {
                if (installation.isDirectory() || installation.mkdir()) {
                    File installationPath = new File(installation, "ID");
                    FileOutputStream fos = new FileOutputStream(installationPath);
                    fos.write(id.getBytes());
                    fos.close();
                }
            }
        }
    }
}
