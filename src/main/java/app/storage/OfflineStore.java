package app.storage;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The app's local key/value store for data kept offline (cached server replies, the downloaded
 * book list, stored notifications). Each key is one file under the app's files folder; a missing
 * entry reads as "".
 */
public class OfflineStore {

    private static final String STORE_DIR = "offline_store";
    private static final String NOTIFICATIONS_KEY = "notifications";
    private static final String LAST_NOTIFICATION_ID_KEY = "notifications_last_id";

    private static File entryFile(String key, Context context) {
        File dir = new File(context.getFilesDir(), STORE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String name;
        try {
            name = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            name = key.replace('/', '_');
        }
        return new File(dir, name);
    }

    /** The value stored under the key, or "" when there is none. */
    public static synchronized String readData(String key, Context context) {
        File file = entryFile(key, context);
        if (!file.exists()) {
            return "";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[(int) file.length()];
            int read = 0;
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(buffer, 0, read, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Stores the value under the key, replacing any earlier one. Returns its length, or -1 on failure. */
    public static synchronized long writeData(String key, Context context, String value) {
        File file = entryFile(key, context);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file, false);
            out.write(value.getBytes("UTF-8"));
            return value.length();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static synchronized void deleteEntry(String key, Context context) {
        File file = entryFile(key, context);
        if (file.exists()) {
            file.delete();
        }
    }

    /** The user's downloaded book list, {"data":[...]}, or "". */
    public static String getBookList(String userId, Context context) {
        return readData(userId + "_books", context);
    }

    public static long saveBookList(String userId, Context context, String json) {
        return writeData(userId + "_books", context, json);
    }

    /** The books stored for one subject of the user, {"data":[...]}, or "". */
    public static String getSubjectBooksJson(String userId, Context context, String subject) {
        return readData(userId + "_books_" + subject, context);
    }

    /** The ids of the books kept in the folder: one package file (id.spk) or folder (id) each. */
    public static ArrayList<String> listBookIds(String location, Context context) {
        ArrayList<String> ids = new ArrayList<>();
        File[] files = new File(location).listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(".spk")) {
                    name = name.substring(0, name.length() - ".spk".length());
                }
                if (name.length() > 0 && !ids.contains(name)) {
                    ids.add(name);
                }
            }
        }
        return ids;
    }

    /**
     * Appends a received notification (a JSON object) to the stored list under a new id (1, 2, ...)
     * kept in its "id" field. Returns the id, or -1 when it could not be stored.
     */
    public static synchronized long saveNotification(Context context, String json) {
        try {
            JSONObject notification = new JSONObject(json);
            String stored = readData(NOTIFICATIONS_KEY, context);
            JSONArray notifications = stored.length() > 0 ? new JSONArray(stored) : new JSONArray();
            String lastId = readData(LAST_NOTIFICATION_ID_KEY, context);
            long id = (lastId.length() > 0 ? Long.parseLong(lastId.trim()) : 0) + 1;
            notification.put("id", id);
            notifications.put(notification);
            if (writeData(NOTIFICATIONS_KEY, context, notifications.toString()) < 0
                    || writeData(LAST_NOTIFICATION_ID_KEY, context, String.valueOf(id)) < 0) {
                return -1;
            }
            return id;
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
