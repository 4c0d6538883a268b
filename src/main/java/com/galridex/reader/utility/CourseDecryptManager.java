/*
 * Locates and decrypts downloaded course files kept either under a plain directory or inside a
 * Storage Access Framework document tree. One static instance is cached per content key;
 * getDocumentInstance and getFileInstance set the static root, mode flag and key that every
 * instance method then reads, so one of them must be called first. AES/CBC/PKCS5Padding keys come
 * from native methods: the returned string is UTF-8 encoded, hashed with SHA-1 and cut to its
 * first 16 bytes, and the IV is derived the same way from a native IV string. Results are returned
 * as byte arrays, strings, WebView response streams or a temporary file.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import androidx.documentfile.provider.DocumentFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class CourseDecryptManager {

    static {
        // Loaded once when the class is initialised; the native methods below are resolved from
        // this library and would throw UnsatisfiedLinkError without it.
        System.loadLibrary("hello-jni");
    }

    /**
     * Root of the document tree, read only when fromDocumentTree is true; baseDir is the root in
     * file mode.
     */
    private static DocumentFile documentRoot;
    private static File baseDir;
    /**
     * Set only by getDocumentInstance; used for the content resolver and the settings store.
     */
    private static Context appContext;
    public static CourseDecryptManager instance = null;
    private static boolean fromDocumentTree = false;
    /**
     * Book id recorded by getVideoUri and getMediaUri in document mode; getFileUri and
     * decryptStream resolve against it.
     */
    private String currentBookId;
    /**
     * Key passed to native key derivation; the cached instance is reused only when a later request
     * passes an equal key.
     */
    private static String contentKey;

    /**
     * Drops the cached instance so the next getter builds a new one; the static root, mode and key
     * keep their values until then.
     */
    public synchronized static void reset(Context context) {
        if (instance == null) {
            return;
        }
        instance = null;

    }

    /**
     * Returns the cached instance whenever the key matches, even for a different docTree; for
     * example, calling with key "k" and treeA, then "k" and treeB, keeps reading treeA.
     */
    public static synchronized CourseDecryptManager getDocumentInstance(Context context, String contentKey, DocumentFile docTree) {
        if (instance != null && CourseDecryptManager.contentKey.equals(contentKey))
            return instance;
        appContext = context;
        fromDocumentTree = true;
        CourseDecryptManager.contentKey = contentKey;
        CourseDecryptManager.documentRoot = docTree;
        instance = new CourseDecryptManager();
        return instance;
    }

    /**
     * Same caching rule as getDocumentInstance, but switches to file mode rooted at the given
     * path.
     */
    public static synchronized CourseDecryptManager getFileInstance(String contentKey, String root) {
        if (instance != null && CourseDecryptManager.contentKey.equals(contentKey))
            return instance;
        fromDocumentTree = false;
        CourseDecryptManager.contentKey = contentKey;
        CourseDecryptManager.baseDir = new File(root);
        instance = new CourseDecryptManager();
        return instance;
    }


    /*
     * Native methods implemented by the 'hello-jni' native library,
     * which is packaged with this application.
     */
    public native String getCourseContentDecryptKeyFromJNI(String bookId, String contentKey);

    /**
     * Like the course-key method above, returns a string for a video id that buildVideoKey hashes
     * into an AES key.
     */
    public native String getVideoContentDecryptKeyFromJNI(String bookId, String contentKey);

    public native String getCourseEncryptedIVFromJNI();

    public native String getVimeoTockenFromJNI();

    /**
     * SHA-1 yields 20 bytes and the first 16 are kept to match the AES block size; every
     * decryption that calls this uses the same IV, and null is returned only if SHA-1 or UTF-8 is
     * unavailable.
     */
    public byte[] getIv() {
        String iv = getCourseEncryptedIVFromJNI();
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] tempIv = sha1.digest(iv.getBytes("UTF-8"));
            return Arrays.copyOf(tempIv, 16);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }
        return null;
    }

    /**
     * Derives an AES-128 key from the static content key and an id that is often path-like, such
     * as "abc.json" or "abc/key.dat".
     */
    private SecretKeySpec buildCourseKey(String bookId) {

        byte[] contentKey = null;
        try {
            contentKey = getCourseContentDecryptKeyFromJNI(bookId, CourseDecryptManager.contentKey).getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            contentKey = sha.digest(contentKey);
            contentKey = Arrays.copyOf(contentKey, 16); // use only first 128 bit
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return new SecretKeySpec(contentKey, "AES");
    }

    private SecretKeySpec buildVideoKey(String videoId, String contentKey) {

        byte[] contentKey2 = null;
        try {
            contentKey2 = getVideoContentDecryptKeyFromJNI(videoId, contentKey).getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            contentKey2 = sha.digest(contentKey2);
            contentKey2 = Arrays.copyOf(contentKey2, 16); // use only first 128 bit
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return new SecretKeySpec(contentKey2, "AES");
    }

    /**
     * Decrypts the whole array at once; any failure, such as a wrong key or bad padding, is logged
     * and gives an empty array instead of an exception.
     */
    private byte[] decryptBytes(byte[] encrypted, String bookId) throws UnsupportedEncodingException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            SecretKeySpec key = buildCourseKey(bookId);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(getIv());
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);

            byte[] original = cipher.doFinal(encrypted);
            return original;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "".getBytes("UTF-8");
    }

    /**
     * Same as decryptBytes, but the key is derived from the given contentKey instead of the static
     * one.
     */
    private byte[] decryptBytesWithKey(byte[] encrypted, String bookId, String contentKey) throws UnsupportedEncodingException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            SecretKeySpec key = buildCourseKeyForIds(bookId, contentKey);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(getIv());
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);

            byte[] original = cipher.doFinal(encrypted);
            return original;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "".getBytes("UTF-8");
    }

    private SecretKeySpec buildCourseKeyForIds(String bookId, String contentKey) {

        byte[] contentKeyBytes = null;
        try {
            contentKeyBytes = getCourseContentDecryptKeyFromJNI(bookId, contentKey).getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            contentKeyBytes = sha.digest(contentKeyBytes);
            contentKeyBytes = Arrays.copyOf(contentKeyBytes, 16); // use only first 128 bit
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return new SecretKeySpec(contentKeyBytes, "AES");
    }

    /**
     * Each pair of hex characters becomes one byte, so "0aff" gives {0x0A, (byte) 0xFF}; the
     * length must be even or the last charAt(i + 1) throws.
     */
    public byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Prefers the HLS playlist index.m3u8, then video.mp4, inside folder bookId. Document mode
     * returns null when the root, folder or both files are missing; file mode returns a video.mp4
     * URI without checking that it exists.
     */
    public Uri getVideoUri(String bookId) {
        Uri videoUri = null;
        if (fromDocumentTree) {
            if (documentRoot == null)
                return null;
            this.currentBookId = bookId;
            DocumentFile bookTree = documentRoot.findFile(bookId);
            if (bookTree != null) {
                DocumentFile videoFile = bookTree.findFile("index.m3u8");
                if (videoFile != null) {
                    videoUri = videoFile.getUri();
                } else {
                    videoFile = bookTree.findFile("video.mp4");
                    if (videoFile != null) {
                        videoUri = videoFile.getUri();
                    }
                }
            } else {
                videoUri = null;
            }

        } else {
            File videoFile = new File(baseDir.getAbsolutePath() + File.separator + bookId + File.separator + "index.m3u8");
            if (videoFile.exists()) {
                videoUri = Uri.fromFile(videoFile);
            } else {
                videoFile = new File(baseDir.getAbsolutePath() + File.separator + bookId + File.separator + "video.mp4");
                videoUri = Uri.fromFile(videoFile);
            }
        }
        return videoUri;
    }

    /**
     * Reads the password from the decrypted metadata, trying key "p" first and then the nested
     * resource object; any read or parse failure returns "".
     */
    public String getPassword(String bookId) {
        String password = "";
        try {
            String book = readDecryptedJson(bookId);
            JSONObject jsonObject = new JSONObject(book);
            if (jsonObject.has("p"))
                password = jsonObject.getString("p");
            else
                password = jsonObject.getJSONObject("galridex:resource").getString("galridex:password");
        } catch (Exception ignored) {

        }
        return password;
    }

    /**
     * book.pdf is preferred over open_book.pdf. Document mode returns a content URI string, or ""
     * when neither is found; file mode returns an absolute path and does not check the fallback
     * file.
     */
    public String getBookPdfPath(String bookId) {
        String path = "";
        if (fromDocumentTree) {
            DocumentFile bookTree = documentRoot.findFile(bookId);
            DocumentFile pdfFile = bookTree == null ? null : bookTree.findFile("book.pdf");
            if (pdfFile == null && bookTree != null)
                pdfFile = bookTree.findFile("open_book.pdf");
            if (pdfFile != null)
                path = pdfFile.getUri().toString();
        } else {
            path = baseDir.getAbsolutePath() + File.separator + bookId + File.separator + "book.pdf";
            File pdfFile = new File(path);
            if (!pdfFile.exists()) {
                path = baseDir.getAbsolutePath() + File.separator + bookId + File.separator + "open_book.pdf";
            }
        }
        return path;
    }

    // Get the Uri of the selected file
    public Uri getMediaUri(String bookId) {
        Uri fileUri = null;
        if (fromDocumentTree) {
            this.currentBookId = bookId;
            DocumentFile bookTree = documentRoot.findFile(bookId);
            DocumentFile audioFile = bookTree.findFile("index.m3u8");
            if (audioFile != null) {
                fileUri = audioFile.getUri();
            } else {
                audioFile = bookTree.findFile("audio.mp3");
                fileUri = audioFile.getUri();
            }

        } else {
            File audioFile = new File(baseDir.getAbsolutePath() + File.separator + bookId + File.separator + "index.m3u8");
            if (audioFile.exists()) {
                fileUri = Uri.fromFile(audioFile);
            } else {
                audioFile = new File(baseDir.getAbsolutePath() + File.separator + bookId + File.separator + "audio.mp3");
                fileUri = Uri.fromFile(audioFile);
            }
        }

        return fileUri;
    }

    /**
     * Resolves a file inside the book last chosen by getVideoUri or getMediaUri; returns null
     * unless a document root and current book are set and the file exists.
     */
    public Uri getFileUri(String fileName) {
        Uri fileUri = null;
        if (documentRoot != null && currentBookId != null) {
            DocumentFile bookTree = documentRoot.findFile(currentBookId);
            DocumentFile audioFile = bookTree == null ? null : bookTree.findFile(fileName);
            if (audioFile != null) {
                fileUri = audioFile.getUri();
            } else {
                fileUri = null;
            }

        }

        return fileUri;
    }

    /**
     * The returned stream decrypts lazily as the WebView reads it, using a per-file key derived
     * from "bookId/fileName". Document mode returns null when the folder, file or descriptor is
     * missing; file mode throws FileNotFoundException for a missing file.
     */
    public WebResourceResponse buildWebResourceResponse(String url, String bookId, String fileName) throws FileNotFoundException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        WebResourceResponse response = null;

        if (fromDocumentTree) {
            DocumentFile bookFolderTree = documentRoot.findFile(bookId);
            if (bookFolderTree == null) return null;
            DocumentFile bookFile = bookFolderTree.findFile(fileName);

            if (bookFile == null) return null;
            ParcelFileDescriptor fileDescriptor = appContext.getContentResolver().openFileDescriptor(bookFile.getUri(), "rw");
            if (fileDescriptor == null) return null;
            FileInputStream fileInputStream = new ParcelFileDescriptor.AutoCloseInputStream(fileDescriptor);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); // Transformation of the algorithm
            SecretKeySpec key = buildCourseKey(bookId + File.separator + fileName);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(getIv());
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
            CipherInputStream cipherInputStream = new CipherInputStream(fileInputStream, cipher);

            response = new WebResourceResponse(AppUtils.getMimeTypeFromUrl(url), "UTF-8", cipherInputStream);

        } else {
            File file = new File(baseDir, bookId + File.separator + fileName);
            FileInputStream fileInputStream = new FileInputStream(file);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); // Transformation of the algorithm
            SecretKeySpec key = buildCourseKey(bookId + File.separator + fileName);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(getIv());
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);

            CipherInputStream cipherInputStream = new CipherInputStream(fileInputStream, cipher);
            response = new WebResourceResponse(AppUtils.getMimeTypeFromUrl(url), "UTF-8", cipherInputStream);


        }
        return response;
    }

    /**
     * Reads all of bookId.json beside the book folders and decrypts it with the key for
     * "bookId.json"; returns "" if the file is missing or decryption fails.
     */
    public String readDecryptedJson(String bookId) throws IOException {
        byte[] encryptedBytes;
        String decrypted = "";
        if (fromDocumentTree) {
            if (documentRoot == null)
                return decrypted;

            DocumentFile jsonDocument = documentRoot.findFile(bookId + ".json");
            if (jsonDocument != null && jsonDocument.exists()) {
                ParcelFileDescriptor fileDescriptor = appContext.getContentResolver().openFileDescriptor(jsonDocument.getUri(), "rw");
                try (InputStream descriptorStream = new ParcelFileDescriptor.AutoCloseInputStream(fileDescriptor)) {
                    encryptedBytes = IOUtils.toByteArray(descriptorStream);
                }
                decrypted = new String(decryptBytes(encryptedBytes, bookId + ".json"), "UTF-8");
            }
        } else {
            File jsonFile = new File(baseDir, bookId + ".json");
            if (jsonFile.exists()) {
                try (FileInputStream jsonStream = new FileInputStream(jsonFile)) {
                    encryptedBytes = IOUtils.toByteArray(jsonStream);
                }
                decrypted = new String(decryptBytes(encryptedBytes, bookId + ".json"), "UTF-8");
            }

        }
        return decrypted;
    }

    /**
     * Reads bookId.json from baseDir as plain UTF-8 with no decryption, in file mode only.
     */
    public String readJson(String bookId) throws IOException {
        byte[] encryptedBytes;
        String decrypted = "";

        File jsonFile = new File(baseDir, bookId + ".json");
        if (jsonFile.exists()) {
            try (FileInputStream jsonStream = new FileInputStream(jsonFile)) {
                encryptedBytes = IOUtils.toByteArray(jsonStream);
            }
            decrypted = new String(encryptedBytes, "UTF-8");
        }

        return decrypted;
    }


    /**
     * videoId is the parent folder name, so "/x/v123/key.dat" gives "v123"; the downloaded-video
     * flag picks a key derived from videoId, otherwise the static key. Every call writes the same
     * tem.dat in the app files directory, and null is returned on any failure.
     */
    public RandomAccessFile openDecryptedFile(Context context, String filePath) {
        byte[] decrypted;
        RandomAccessFile raf = null;
        String videoId = filePath.replace("/key.dat", "");
        videoId = videoId.substring(videoId.lastIndexOf("/") + 1);

        try {
            File encryptedFile = new File(filePath);
            String tempFilePath = context.getFilesDir().getAbsolutePath() + "/tem.dat";
            File tempFile = new File(tempFilePath);
            try (FileInputStream fis = new FileInputStream(encryptedFile)) {
                boolean decryptWithKey = AppSettingsStore.getInstance(context).isVideoDownloaded(videoId);
                if (decryptWithKey)
                    decrypted = decryptBytesWithKey(IOUtils.toByteArray(fis), videoId + "/key.dat", videoId);
                else
                    decrypted = decryptBytes(IOUtils.toByteArray(fis), videoId + "/key.dat");
            }
            FileUtils.writeByteArrayToFile(tempFile, decrypted);
            raf = new RandomAccessFile(tempFile, "r");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return raf;

    }

    /**
     * Buffers the whole stream in memory and decrypts it with the key for "currentBookId/key.dat";
     * a read error returns null, a decryption error an empty stream.
     */
    public InputStream decryptStream(InputStream input) {
        try {
            byte[] original = decryptBytes(IOUtils.toByteArray(input), currentBookId + "/key.dat");
            return new ByteArrayInputStream(original);
        } catch (IOException io) {
            io.printStackTrace();
            return null;
        }
    }

    /**
     * Removes the tem.dat written by openDecryptedFile.
     */
    public void deleteTempFile(Context context, String filePath) {
        String tempFilePath = context.getFilesDir().getAbsolutePath() + "/tem.dat";

        File tempFile = new File(tempFilePath);
        if (tempFile.exists()) tempFile.delete();
    }

    /**
     * Applies the same SHA-1 and 16-byte truncation to the native token string; returns null only
     * if SHA-1 or UTF-8 is unavailable.
     */
    public byte[] getVimeoKey() {
        byte[] contentKey = null;
        try {
            contentKey = getVimeoTockenFromJNI().getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            contentKey = sha.digest(contentKey);
            contentKey = Arrays.copyOf(contentKey, 16); // use only first 128 bit
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return contentKey;
    }

    /**
     * Expects 32 hex characters for a 16-byte IV followed by base64 ciphertext; returns "" for
     * empty input and null on any failure, including input shorter than 32 characters.
     */
    public String decryptString(String key) {
        if (key.isEmpty()) return "";

        try {
            byte[] vimeoKey = getVimeoKey();
            String iv = key.substring(0, 32);
            String encValue = key.substring(32, key.length());
            byte[] dataValueIV = hexToBytes(iv);

            SecretKeySpec secretKeySpec = new SecretKeySpec(vimeoKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(dataValueIV));

            byte[] buffer = Base64.decode(encValue, Base64.DEFAULT);
            byte[] decrypted = cipher.doFinal(buffer);

            // Decoded with the platform default charset, not explicitly UTF-8.
            String decryptedToken = new String(decrypted);
            return decryptedToken;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Exposes the course key derived from the static content key for this id.
     */
    public SecretKeySpec getKeySpec(String bookId) {
        return buildCourseKey(bookId);
    }

    /**
     * When settings mark fileName as a downloaded video, the key comes from the video native
     * method with (bookId, fileName); otherwise it is the course key for bookId.
     */
    public SecretKeySpec getFileKey(String bookId, String fileName) {
        AppSettingsStore storeSettings = AppSettingsStore.getInstance(appContext);
        if (storeSettings.isVideoDownloaded(fileName)) {
            return buildVideoKey(bookId, fileName);
        } else {
            return buildCourseKey(bookId);
        }

    }

    /**
     * Returns false unless the decrypted metadata has allowDownload set to true; any read or parse
     * error also gives false.
     */
    public boolean isDownloadAllowed(String bookId) {
        boolean flag = false;
        try {
            String book = readDecryptedJson(bookId);
            JSONObject jsonObject = new JSONObject(book);
            if (jsonObject.has("allowDownload"))
                flag = jsonObject.getBoolean("allowDownload");
        } catch (Exception ignored) {

        }
        return flag;
    }

}
