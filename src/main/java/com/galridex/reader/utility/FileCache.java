/*
 * Downloads a named file once into a cache folder and returns its local path; later calls with the
 * same name skip the network. The folder is a fixed directory on external storage when that is
 * mounted, otherwise the app's cache directory, and the constructor creates it.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.os.Environment;

import app.network.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class FileCache {

    private final File cacheDir;
    private static Hashtable<String, File> cacheFiles = new Hashtable<String, File>();

    public FileCache(Context context) {
        // Find the dir to save cached files
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))
            cacheDir = new File(
                    Environment.getExternalStorageDirectory(), "exampleapp");
        else
            cacheDir = context.getCacheDir();

        if (!cacheDir.exists())
            cacheDir.mkdirs();
    }

    public void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer, 0, 1024)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * The cache key is the name alone, so a different URL under an existing name returns the old
     * file. The path is returned even when the download failed and no file exists.
     */
    public String getCachedFile(String imageName, String URL) {
        // Yields imageName unchanged; a null name becomes the file "null".
        String file_name = String.format("%s", imageName);
        File f = new File(cacheDir, file_name);
        if (!f.exists()) {
            InputStream input = null;
            FileOutputStream os = null;
            try {
                input = ApiClient.openStream(new URL(URL));
                os = new FileOutputStream(f);
                copyStream(input, os);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // Removes a partial file so a later call downloads again instead of returning it.
                f.delete();
            } finally {
                try {
                    if (input != null) input.close();
                } catch (IOException e) {
                }
                try {
                    if (os != null) os.close();
                } catch (IOException e) {
                    f.delete();
                }
            }
        }
        return f.getAbsolutePath();
    }
}
