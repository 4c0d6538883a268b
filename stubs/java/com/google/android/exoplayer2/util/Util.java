package com.google.android.exoplayer2.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for ExoPlayer 2.10's Util, with the members the app and the stand-in use. */
public final class Util {

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private static final Pattern XS_DURATION = Pattern.compile(
            "^(-)?P(([0-9]*)Y)?(([0-9]*)M)?(([0-9]*)D)?(T(([0-9]*)H)?(([0-9]*)M)?(([0-9.]*)S)?)?$");

    private Util() {
    }

    /** The user agent: "appName/versionName (Linux;Android release) ExoPlayerLib/2.10.8". */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
                + ") ExoPlayerLib/2.10.8";
    }

    /** False when an http URI's host may not be reached in clear text. */
    public static boolean checkCleartextTrafficPermitted(Uri... uris) {
        if (SDK_INT < 24) {
            return true;
        }
        for (Uri uri : uris) {
            if ("http".equals(uri.getScheme())
                    && !NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(uri.getHost())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for storage permission when a URI is a local file and the
     * permission is missing; true when it asked.
     */
    public static boolean maybeRequestReadExternalStoragePermission(Activity activity, Uri... uris) {
        if (SDK_INT < 23) {
            return false;
        }
        for (Uri uri : uris) {
            String scheme = uri.getScheme();
            if (TextUtils.isEmpty(scheme) || "file".equals(scheme)) {
                if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /** The UUID for "widevine", "playready", "clearkey" or a UUID string; else null. */
    public static UUID getDrmUuid(String drmScheme) {
        switch (drmScheme.toLowerCase(Locale.US)) {
            case "widevine":
                return new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
            case "playready":
                return new UUID(0x9A04F07998404286L, 0xAB92E65BE0885F95L);
            case "clearkey":
                return new UUID(0xE2719D58A985B3C9L, 0x781AB030AF78D30EL);
            default:
                try {
                    return UUID.fromString(drmScheme);
                } catch (RuntimeException e) {
                    return null;
                }
        }
    }

    /**
     * The content type: 0 DASH (.mpd), 1 SmoothStreaming (.ism/.isml), 2 HLS (.m3u8), 3 other; from the override
     * extension when one is given, else from the URI's path.
     */
    public static int inferContentType(Uri uri, String overrideExtension) {
        String fileName = TextUtils.isEmpty(overrideExtension) ? uri.getPath() : "." + overrideExtension;
        if (fileName == null) {
            return 3;
        }
        fileName = fileName.toLowerCase(Locale.US);
        if (fileName.endsWith(".mpd")) {
            return 0;
        } else if (fileName.endsWith(".m3u8")) {
            return 2;
        } else if (fileName.matches(".*\\.ism(l)?(/manifest(\\(.+\\))?)?")) {
            return 1;
        }
        return 3;
    }

    /** parseXsDuration: an xs:duration ("PT1H2M3.5S") in milliseconds. */
    public static long parseXsDuration(String value) {
        Matcher matcher = XS_DURATION.matcher(value);
        if (!matcher.matches()) {
            return (long) (Double.parseDouble(value) * 3600 * 1000);
        }
        double seconds = part(matcher.group(3)) * 31556908
                + part(matcher.group(5)) * 2629739
                + part(matcher.group(7)) * 86400
                + part(matcher.group(10)) * 3600
                + part(matcher.group(12)) * 60
                + part(matcher.group(14));
        long milliseconds = (long) (seconds * 1000);
        return TextUtils.isEmpty(matcher.group(1)) ? milliseconds : -milliseconds;
    }

    private static double part(String number) {
        return TextUtils.isEmpty(number) ? 0 : Double.parseDouble(number);
    }

    /** toByteArray: the rest of a stream. */
    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
