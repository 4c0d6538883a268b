/*
 * Opens an encrypted book archive and decrypts its entries on demand; the entry names are
 * themselves AES-encrypted hex strings. getInstance opens the zip into a shared static field and
 * builds the singleton, whose constructor decrypts every entry name into entryNames so plain names
 * such as "meta.json" map to stored ones. The getters look up an entry by plain name and decrypt
 * its bytes with a per-document key, while extractBook copies the book PDF beside the archive as
 * stored. Keys and the IV come from native methods, each hashed with SHA-1 and cut to 16 bytes.
 * deleteExtractedBook removes that copy, closes the zip and clears the singleton.
 */
package com.galridex.reader.utility;

import android.content.Context;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PdfFileDecryptManager {
    /**
     * Shared by every call and set in getInstance; deleteExtractedBook closes it and sets it to
     * null.
     */
    private static ZipFile zipFile;
    /**
     * Keyed by decrypted plain name, valued with the encrypted name actually stored in the zip.
     */
    private static Map<String, String> entryNames = new HashMap<>();
    private static PdfFileDecryptManager instance;
    /**
     * Full path of the archive; the directory before its last "/" is where extractBook writes the
     * book.
     */
    private static String bookPath = "";

    static {
        // The native key and IV methods below are bound from this library when the class loads, so
        // it must load before any key is requested.
        System.loadLibrary("hello-jni");
    }

    /**
     * Passed to the native functions for both the entry-name key and the content keys.
     */
    private String secret;

    private PdfFileDecryptManager(String secret) {
        try {
            this.secret = secret;
            Cipher ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(getIv());
            IvParameterSpec ivspec = new IvParameterSpec(Arrays.copyOf(digest, 16));
            ecipher.init(Cipher.DECRYPT_MODE, getFilenameKey(), ivspec);

            // Map each decrypted entry name to its encrypted name inside the zip
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // Derived once so all entry names share one key; a name that fails to decrypt is
            // stored under a null key.
            SecretKeySpec key = getEntryNameKey();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                entryNames.put(decryptEntryName(entry.getName(), key), entry.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void copyStream(InputStream input, OutputStream output) {
        try {
            byte[] buffer = new byte[2048];
            int size = 0;
            // Reads up to 2048 bytes per pass until read returns -1; any failure is rethrown as an
            // unchecked RuntimeException.
            size = input.read(buffer, 0, buffer.length);

            while (size != -1) {
                output.write(buffer, 0, size);
                size = input.read(buffer, 0, buffer.length);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] decryptBytes(byte[] input, String documentName) throws UnsupportedEncodingException {
        // Returned as an empty array if any step of decryption throws.
        byte[] data = "".getBytes("UTF-8");
        try {
            Cipher ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = getIv();
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            // The same IV from getIv serves every document; only the key varies, derived from the
            // entry's plain name, e.g. "documents/ch1.pdf" or "meta.json".
            ecipher.init(Cipher.DECRYPT_MODE, getContentKey(documentName), ivspec);
            data = ecipher.doFinal(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    private String decryptEntryName(String input, SecretKeySpec key) {
        Cipher ecipher;
        String data = null;
        try {
            ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = getIv();

            IvParameterSpec ivspec = new IvParameterSpec(iv);

            ecipher.init(Cipher.DECRYPT_MODE, key, ivspec);
            // Stored names are hex, two characters per byte, decoded before decryption; the
            // plaintext is read as UTF-8.
            data = new String(ecipher.doFinal(hexToBytes(input)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public static synchronized void deleteExtractedBook(Context context) {

        if (zipFile != null && entryNames.get("documents/book.pdf") != null) {
            ZipEntry entry = zipFile.getEntry(entryNames.get("documents/book.pdf"));
            if (entry != null) {
                // The extracted copy sits in the archive's directory under the stored entry name,
                // the same path extractBook builds.
                File file = new File(bookPath.substring(0, bookPath.lastIndexOf("/")), entry.getName());
                if (file.exists())
                    file.delete();
            }
        }
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            zipFile = null;
        }
        // Clearing instance makes the next getInstance reopen the zip and rebuild with its own
        // secret and path.
        instance = null;
    }

    private SecretKeySpec getFilenameKey() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String key = generateFilenameDecryptKeyFromJNI(this.secret);
        byte[] kbytes = key.getBytes("UTF-8");
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        kbytes = sha.digest(kbytes);
        // SHA-1 yields 20 bytes; the first 16 form an AES-128 key. getContentKey, getIv and
        // getEntryNameKey trim the same way.
        kbytes = Arrays.copyOf(kbytes, 16);
        SecretKeySpec skeySpec = new SecretKeySpec(kbytes, "AES");

        return skeySpec;
    }

    private SecretKeySpec getContentKey(String documentName) {
        byte[] kbytes = null;
        try {
            String key = getBookContentDecryptKeyFromJNI(documentName, this.secret);
            kbytes = key.getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            kbytes = sha.digest(kbytes);
            kbytes = Arrays.copyOf(kbytes, 16);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        SecretKeySpec skeySpec = new SecretKeySpec(kbytes, "AES");

        return skeySpec;
    }

    private byte[] getIv() {
        // The native string is hashed and trimmed to 16 bytes, the AES block size; null is
        // returned only if SHA-1 or UTF-8 is unavailable.
        String iv = getEncryptedIVFromJNI();

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");

            byte[] digest = md.digest(iv.getBytes("UTF-8"));

            byte[] encodedIV = Arrays.copyOf(digest, 16);

            return encodedIV;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private SecretKeySpec getEntryNameKey() {
        byte[] kbytes = null;
        try {
            String key = generateFilenameDecryptKeyFromJNI(this.secret);
            kbytes = key.getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            kbytes = sha.digest(kbytes);
            kbytes = Arrays.copyOf(kbytes, 16);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        SecretKeySpec skeySpec = new SecretKeySpec(kbytes, "AES");

        return skeySpec;
    }

    /**
     * Once an instance exists it is returned as is, so the secret and bPath of later calls are
     * ignored until deleteExtractedBook resets it. If opening the zip throws, the error is printed
     * and the constructor still runs with zipFile left as it was.
     */
    public static synchronized PdfFileDecryptManager getInstance(Context context, String secret, String bPath) {
        if (instance == null) {
            PdfFileDecryptManager.bookPath = bPath;
            try {
                zipFile = new ZipFile(new File(bookPath));
            } catch (ZipException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            instance = new PdfFileDecryptManager(secret);
        }
        return instance;
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first: "1f" gives (1 << 4) + 15 = 0x1F.
     * The input length must be even.
     */
    private byte[] hexToBytes(String str) {
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        }
        return data;
    }

    public native String generateFilenameDecryptKeyFromJNI(String input);

    public native String getBookContentDecryptKeyFromJNI(String documentName, String passPhrase);

    public native String getEncryptedIVFromJNI();

    public native String getPdfEncryptionKeyFromJni(String password);

    public String extractBook() throws IOException {

        // Found by its plain name; the stored name then decides the output file name.
        ZipEntry entry = zipFile.getEntry(entryNames.get("documents/book.pdf"));
        InputStream zis = null;
        File folder = new File(bookPath.substring(0, bookPath.lastIndexOf("/")));
        File file = new File(folder, entry.getName());
        // Refuses to write when DownloadUtils.isWithinDirectory reports the target outside the
        // archive's folder.
        if (!DownloadUtils.isWithinDirectory(file, folder)) {
            throw new SecurityException("security exception while unzipping");
        }
        // An existing file is reused, so later calls return the same path without copying again. A
        // failed copy closes both streams, deletes the partial file and rethrows as IOException.
        if (!file.exists()) {
            FileOutputStream fileOutputStream = null;
            try {
                zis = zipFile.getInputStream(entry);
                fileOutputStream = new FileOutputStream(file);
                copyStream(zis, fileOutputStream);
                zis.close();
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                IOUtils.closeQuietly(zis);
                IOUtils.closeQuietly(fileOutputStream);
                file.delete();
                throw new IOException(e);
            }
        }
        return file.getAbsolutePath();
    }

    public byte[] getDocumentBytes(String documentName) throws IOException {
        // Takes a bare name: "ch1" reads "documents/ch1.pdf", which is also the name its content
        // key is derived from.
        ZipEntry entry = zipFile.getEntry(entryNames.get("documents/" + documentName + ".pdf"));
        InputStream zis = zipFile.getInputStream(entry);
        try {
            return decryptBytes(IOUtils.toByteArray(zis), "documents/" + documentName + ".pdf");
        } finally {
            zis.close();
        }
    }

    public String getMetaJson() throws IOException {
        ZipEntry entry = zipFile.getEntry(entryNames.get("meta.json"));
        InputStream zis = zipFile.getInputStream(entry);
        try {
            return new String(decryptBytes(IOUtils.toByteArray(zis), "meta.json"), "UTF-8");
        } finally {
            zis.close();
        }
    }

    /**
     * Delegates straight to the native library; unlike the other keys, this one is not hashed
     * here.
     */
    public String getPdfEncryptionKey(String password) {
        return getPdfEncryptionKeyFromJni(password);
    }

    public String getTocJson() throws IOException {
        ZipEntry entry = zipFile.getEntry(entryNames.get("toc.json"));
        InputStream zis = zipFile.getInputStream(entry);
        try {
            return new String(decryptBytes(IOUtils.toByteArray(zis), "toc.json"), "UTF-8");
        } finally {
            zis.close();
        }
    }
}
