/*
 * Static helpers for the reader app, in four groups. The first group parses server JSON for
 * courses, store products, product variants, discussions, reviews and store-home filter URLs into
 * entity objects. The second builds a device identifier once and keeps it in step between
 * AppSettingsStore and DownloadUtils. The third routes links to in-app screens, a custom tab, an
 * external app or a web view. The fourth formats durations, sizes, relative times and prices, and
 * checks device state such as permissions, network and root indicators. Course validity ties
 * parseCourseBookEntity, which reads and saves stored viewing time through AppSettingsStore, to
 * updateViewingHours, which rewrites the offline course copy held in OfflineStore.
 */
package com.galridex.reader.utility;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import androidx.browser.customtabs.CustomTabsIntent;

import app.storage.OfflineStore;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.activity.NewsLinkActivity;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.VerifyEmailActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.PackageEntity;
import com.galridex.reader.entities.ProductVariant;
import com.galridex.reader.entities.ReviewsEntity;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.entities.ValidityVariant;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member shown is static, so callers reach all helpers through the class name. Shared state
 * lives only in the static fields below and in the AppSettingsStore singleton the methods fetch.
 */
public class AppUtils {

	/**
	 * Process-wide static state that any class can read or change; each field starts at the value
	 * shown for every new process.
	 */
	public static boolean isLoggingEnabled = true;
    public static int sessionCounter  = 0;
    public static boolean isSyncing = false;
    public static boolean  isOfflineMode = false;
    /**
     * Feeds the trailing sequence number in generateUniqueId. AtomicLong.getAndIncrement gives
     * each caller a distinct value even when several threads call at once.
     */
    private static final AtomicLong idCounter = new AtomicLong();

    /**
     * Sends the token to the "fcm/token" endpoint with platform "ANDROID"; a null or empty token
     * sends nothing. The response is not inspected, and IOException or IllegalStateException is
     * only printed, so callers get no sign that the upload failed.
     */
    public static void uploadFcmToken(String fcmToken) {
        if ((fcmToken != null) && (!fcmToken.isEmpty())) {
            Map<String,String> fcmMap = new HashMap<>();
            fcmMap.put("token",fcmToken);
            fcmMap.put("platform","ANDROID");
            try {
                ApiClient.postRequest("fcm/token",fcmMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the telephony device id, or "" when the device has no telephony service or
     * READ_PHONE_STATE is not granted. The permission check runs before the call so the call is
     * made only when it can succeed. buildDeviceId uses this as its second fallback after
     * ANDROID_ID.
     */
    public static String getDeviceId(Context context) {
        /* @RequiresPermission(READ_PHONE_STATE) */
        TelephonyManager tm = (TelephonyManager)  context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = "";
        if (tm == null) {
            return deviceId;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return deviceId;
        }
        try {
            // A SecurityException here is printed and the method still returns the "" it started
            // with.
            deviceId = tm.getDeviceId();
        } catch (SecurityException s) {
            s.printStackTrace();
        }
        return deviceId;
    }

    /**
     * Builds the high-quality thumbnail URL for a video link. It extracts the 11-character id,
     * then hands it to buildHqThumbnailUrl. When the link has no id, the id is "" and a URL with
     * an empty id segment is still returned. parseStoreProduct uses this for video items.
     */
    private static String getYoutubeThumbnailUrl(String ytUrl) {
        String vId = extractYoutubeVideoId(ytUrl);
        return buildHqThumbnailUrl(vId);
    }

    /**
     * Classifies the screen by its physical diagonal. Width and height in pixels are divided by
     * the x and y densities to get inches, and the diagonal comes from Pythagoras.
     */
    public static String getScreenType(Activity context) {
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // heightPixels is an int and ydpi a float, so this is float division. For 1920 px at 420
        // dpi it gives about 4.57 inches; 1080 px at 420 dpi gives about 2.57. The diagonal is
        // then about 5.24 inches, so the result is "Mobile".
        float y = dm.heightPixels / dm.ydpi;
        float x = dm.widthPixels / dm.xdpi;
        double screenInches = Math.sqrt(x * x + y * y);
        // Diagonals of 6.5 inches or more count as "Tablet"; anything smaller counts as "Mobile".
        if (screenInches >= 6.5) {
            return "Tablet";
        } else {
            return  "Mobile";
        }
    }


    /**
     * Returns the stored device id or creates one, keeping AppSettingsStore and DownloadUtils in
     * agreement. DownloadUtils is read or written only when READ_PHONE_STATE is granted. Any
     * exception along the way is printed and "" is returned, so callers must handle an empty id.
     */
    public static String getOrCreateDeviceId(Context context) {
        // Try getting unique device ID, and if failed, create a new one
        AppSettingsStore appSettingsStore = AppSettingsStore.getInstance(context);
        try{
            String deviceId  = appSettingsStore.getDeviceId();
            // When an id is already stored it wins. With the permission, it is also written to
            // DownloadUtils so both places hold the same value.
            if (deviceId != null && deviceId.length() > 0) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    // Send this device ID to DownloadUtils class
                    DownloadUtils.writeInstallationId(deviceId);
                }
                return deviceId;
            } else {
                // Check READ_PHONE_STATE permission
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    // Check for device ID obtained by DownloadUtils class
                    if (DownloadUtils.readInstallationId().length() > 0) {
                        deviceId = DownloadUtils.readInstallationId();
                        appSettingsStore.setDeviceId(deviceId);
                    } else {
                        deviceId = buildDeviceId(context);
                        appSettingsStore.setDeviceId(deviceId);
                        // Send this device ID to DownloadUtils class
                        DownloadUtils.writeInstallationId(deviceId);
                    }
                    return deviceId;
                } else {
                    // Don't have READ_PHONE_STATE permission
                    deviceId = buildDeviceId(context);
                    appSettingsStore.setDeviceId(deviceId);
                    return deviceId;
               }
            }
        } catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }

    public static String extractYoutubeVideoId(String ytUrl) {
        String videoId = "";
        // Group 1 captures exactly 11 word or hyphen characters that follow either the short-link
        // host path or the full host with a non-word separator. A link in a markup attribute or
        // anchor is skipped by the negative lookahead, which rejects a match followed by a quote
        // and then ">" or by "</a>". Matching ignores case and accepts http or https with an
        // optional subdomain.
        String pattern =
                "https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*";
        Pattern compiledPattern = Pattern.compile(pattern,Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(ytUrl);
        // find() stops at the first match, so only the first video id in a longer text is
        // returned. With no match the method returns "".
        if (matcher.find()){
            videoId = matcher.group(1);
        }
        return videoId;
    }

    /**
     * Builds a display name from the build manufacturer and model. When the model already starts
     * with the manufacturer, only the capitalized model is returned, which avoids repeating the
     * brand. For manufacturer "acme" and model "X1" the result is "Acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        else
        {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String buildHqThumbnailUrl(String vId) {
        // vId is inserted as is, without URL encoding. The host part and the file name are fixed.
        return "http://i1.ytimg.com/vi/" + vId + "/hqdefault.jpg";
    }

    /**
     * Parses both strings as doubles and subtracts, so "10.5" and "2" give 8.5. Non-numeric text
     * throws NumberFormatException and null throws NullPointerException, and neither is caught
     * here.
     */
    public static double subtractNumericStrings(String val1, String val2)
    {
        return Double.parseDouble(val1) - Double.parseDouble(val2);
    }

    /**
     * Parses DiscussionEntity object from JSONObject
     *
     * @param discussion JSONObject, contains discussion details.
     * @return DiscussionEntity, return parsed values from json to DiscussionEntity
     * @throws JSONException from JSON APIs
     */
    public static  DiscussionEntity parseDiscussionEntity(JSONObject discussion) throws JSONException {
        // The server timestamp carries a literal 'Z' that the pattern matches as text, not as a
        // zone. Setting the formatter to UTC makes the parsed instant correct. The same formatter
        // is reused for the post and every comment.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        DiscussionEntity disc = new DiscussionEntity();

        // Only the first image is used, and its height, width and name are required. A present but
        // empty "images" array makes getJSONObject(0) throw, which fails the whole parse.
        if (discussion.has("images")) {
            JSONArray images = discussion.getJSONArray("images");
            JSONObject imageObj = images.getJSONObject(0);
            disc.setImgHeight(imageObj.getInt("height"));
            disc.setImgWidth(imageObj.getInt("width"));
            // The image URL combines the discussion "_id" with the image file name on the content
            // server.
            disc.setImgUrl("https://content-server.example/readerapi/activities/"+discussion.getString("_id")+"/images/"+imageObj.getString("name"));
        }

        disc.setFeedId(discussion.getString("_id"));
        // A missing isPinned counts as not pinned.
        boolean isPinned = discussion.optBoolean("isPinned",false);
        disc.setPinned(isPinned);
        String pubDiscussTxt = discussion.getString("post-html-text");

        // Hashtags in the post HTML become in-app anchors before the HTML is stored.
        pubDiscussTxt = linkifyHashtags(pubDiscussTxt);

        disc.setPostHtml(pubDiscussTxt);
        disc.setOwnerId(discussion.getString("ownerId"));
        disc.setCourseItemTitle(discussion.optString("courseItemTitle", ""));
        // The owner's thumbnail URL is derived from ownerId, with no lookup.
        disc.setProfileImageUrl("https://content-server.example/readerapi/profile/"+discussion.getString("ownerId")+"/thumb");

        // "owner-info" is required. A missing first name shows as "User", and a missing role
        // counts as "student".
        JSONObject pubDiscOwnerInfo = discussion.getJSONObject("owner-info");
        String pubDiscOwnerName = pubDiscOwnerInfo.optString("fname", "User");
        String pubDiscOwnerRole = pubDiscOwnerInfo.optString("role", "student");
        disc.setName(pubDiscOwnerName);
        // Only the role "student", in any letter case, is non-admin. Any other role, for example
        // "tutor", marks the author as admin.
        if (pubDiscOwnerRole.equalsIgnoreCase("student")) {
            disc.setIsAdmin(false);
        } else {
            disc.setIsAdmin(true);
        }

        JSONObject pubDiscCreatedDate = discussion.getJSONObject("createdDate");
        // The post date is the "$date" string inside "createdDate". It is turned into relative
        // text such as "3 hour(s) ago", or "" if it cannot be parsed.
        String pubDiscCreatedDateVal = pubDiscCreatedDate.getString("$date");

        pubDiscCreatedDateVal = formatRelativeTime(pubDiscCreatedDateVal, simpleDateFormat);

        disc.setCreatedDate(pubDiscCreatedDateVal);
        ArrayList<CommentsEntity> comments = new ArrayList<>();
        // The comments list is attached only when the key exists. Without it the entity keeps
        // whatever default its own class gives, not an empty list.
        if (discussion.has("comments")) {
            JSONArray pubDiscComments = discussion.getJSONArray("comments");
            for (int num = 0; num < pubDiscComments.length(); num++) {
                CommentsEntity comment = new CommentsEntity();
                JSONObject pubDiscComment = pubDiscComments.getJSONObject(num);

                // Each comment repeats the post's owner rules. "comment-owner-info" is required,
                // and any role other than "student" makes the commenter an admin.
                JSONObject pubDiscCommentOwnerInfo = pubDiscComment.getJSONObject("comment-owner-info");
                String pubDiscCommentOwnerName = pubDiscCommentOwnerInfo.optString("fname", "User");
                String pubDiscCommentOwnerRole = pubDiscCommentOwnerInfo.optString("role", "student");
                comment.setName(pubDiscCommentOwnerName);
                comment.setCommentId(pubDiscComment.getString("_id"));
                if (pubDiscCommentOwnerRole.equalsIgnoreCase("student")) {
                    comment.setIsAdmin(false);
                } else {
                    comment.setIsAdmin(true);
                }

                if (pubDiscComment.has("images")) {
                    JSONArray images = pubDiscComment.getJSONArray("images");
                    JSONObject imageObj = images.getJSONObject(0);
                    comment.setImgHeight(imageObj.getInt("height"));
                    // A comment image without width takes its height as width, so it is treated as
                    // square.
                    comment.setImgWidth(imageObj.optInt("width", imageObj.getInt("height")));
                    // Comment image URLs are nested under both the discussion id and the comment
                    // id.
                    comment.setImgUrl("https://content-server.example/readerapi/activities/"+discussion.getString("_id")+"/comments/"+pubDiscComment.getString("_id")+"/images/"+imageObj.getString("name"));
                }

                String pubDiscCommentTxt = pubDiscComment.getString("comment-html-text");
                pubDiscCommentTxt = linkifyHashtags(pubDiscCommentTxt);
                comment.setCommentHtml(pubDiscCommentTxt);

                JSONObject pubDiscCommentCreatedDate = pubDiscComment.getJSONObject("createdDate");
                String pubDiscCreatedCommentDateVal = pubDiscCommentCreatedDate.getString("$date");

                pubDiscCreatedCommentDateVal = formatRelativeTime(pubDiscCreatedCommentDateVal, simpleDateFormat);

                comment.setTime(pubDiscCreatedCommentDateVal);
                comment.setUserId(pubDiscComment.getString("userId"));
                // The comment profile URL repeats userId, once in the path and once as a query
                // parameter.
                comment.setProfileUrl("https://content-server.example/readerapi/profile/"+pubDiscComment.getString("userId")+"/pic?userId="+pubDiscComment.getString("userId"));
                comments.add(comment);
            }
            disc.setComments(comments);
        }

        return disc;
    }

    /**
     * Splits seconds into hours, minutes and seconds and prints only the non-zero parts. For
     * example, 3725 gives 1 h, then 125 left gives 2 m, then 5 s, so the result is "1h 2m 5s".
     * 3600 gives "1h " with its trailing space.
     */
    public static String formatDurationHms(int seconds){
        int  timeInSeconds = seconds;
        int hours = timeInSeconds / 3600;
        int secondsLeft = timeInSeconds - hours * 3600;
        int minutes = secondsLeft / 60;
        secondsLeft = secondsLeft - minutes * 60;
        String formattedTime = "";

        if (hours >= 1)
            formattedTime += hours + "h ";
        if (minutes >= 1)
            formattedTime += minutes + "m ";
        if (secondsLeft >= 1)
            formattedTime += secondsLeft + "s";
        // Zero or negative input leaves every part below 1, so the method returns "0".
        return formattedTime.length() > 0 ? formattedTime : "0";
    }

    /**
     * Formats a byte count in binary units with one decimal place. Values below 1024 print as
     * whole bytes, for example "512 B".
     */
    public static String formatFileSize(long sizeInBytes) {
        if (sizeInBytes < 1024) {
            return sizeInBytes + " B";
        }
        // The exponent is the floor of the base-1024 logarithm. For 1536 bytes it is floor(1.058)
        // = 1, and the value prints as 1536 / 1024, giving "1.5 KiB". The largest long is below
        // 1024^7, so the exponent stays between 1 and 6.
        int exponent = (int) (Math.log(sizeInBytes) / Math.log(1024));
        // Exponent 1 selects 'K' and exponent 6 selects 'E'. The "i" marks binary units.
        String unit = ("KMGTPE").charAt(exponent - 1) + "i";
        return String.format("%.1f %sB", sizeInBytes/Math.pow(1024, exponent), unit);
    }

    /**
     * Formats a duration in seconds into one of three shapes chosen by size.
     */
    public static String formatDurationClock(int videoDuration) {
        String finalDurationString;
        if (videoDuration < 60) {
            // Under a minute the seconds are not padded, so 45 gives "00:45 sec" and 5 gives "00:5
            // sec".
            finalDurationString = "00:" + videoDuration + " sec";
        } else {
            int resultSec = videoDuration % 60;
            int resultMin = videoDuration / 60;
            // Up to 60 whole minutes, both parts are padded to two digits. 125 gives "02:05 min"
            // and 3600 gives "60:00 min".
            if (resultMin <= 60){
                String sec = Integer.toString(resultSec);
                if (resultSec < 10) {
                    sec = "0" + resultSec;
                }
                String min = Integer.toString(resultMin);
                if (resultMin < 10) {
                    min = "0" + resultMin;
                }
                finalDurationString = min + ":" + sec + " min";
            } else {
                // Past 60 minutes the seconds are dropped and hours:minutes are shown. 3660 gives
                // 61 minutes, so the result is "01:01 hr".
                int hours = resultMin / 60;
                int minutes = resultMin % 60;
                String resultMinStr = Integer.toString(minutes);
                if (minutes < 10) {
                    resultMinStr = "0" + minutes;
                }
                String resultHrsStr = Integer.toString(hours);
                if(hours< 10){
                    resultHrsStr = "0" + hours;
                }
                finalDurationString = resultHrsStr + ":" + resultMinStr + " hr";
            }
        }
        return finalDurationString;
    }

    public static String getMimeTypeFromUrl(String url) {
        // MimeTypeMap works only from the extension in the URL text. An unknown or missing
        // extension gives a null MIME type, which is returned as is.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType;
    }


    /**
     * Parses BookEntity object from JSONObject
     *
     * @param courseJson JSONObject, contains course details.
     * @param downloaded List of all downloaded ids
     * @return BookEntity, return parsed values from json to BookEntity
     * @throws JSONException from JSON APIs
     */

    public static BookEntity parseCourseBookEntity(AppSettingsStore settingsStore,JSONObject courseJson, List<String> downloaded) throws JSONException {
        // Parses a course from the user's library into a BookEntity. Besides reading the JSON, it
        // compares server viewing time with the value stored in settingsStore and may save a new
        // value, so calling it has side effects. Courses whose id is in downloaded get status
        // "remove"; all others get "download". Required keys are "_id" and "galridex:resource",
        // plus any nested key read with get; a missing one throws JSONException to the caller.
        BookEntity entity = new BookEntity();
        ApplicationLevel level = ApplicationLevel.getInstance();
        // Localized labels for "valid till" and "time left" are fetched once and used in every
        // subject string built below.
        String validtill = level.getLocalizedString(R.string.validtill, "validtill");
        String timeLeftString = level.getLocalizedString(R.string.timeleft, "timeleft");
        JSONObject resource = courseJson.getJSONObject("galridex:resource");
        // A version query is added to the cover url when galridex:coverVersion is present.
        String suffix = "/cover";
        // With a coverVersion, the cover URL ends in "/cover?v=<version>", so a new version gives
        // a new URL and any cached old cover is bypassed.
        if (resource.has("galridex:coverVersion")) {
            String coverVersion = resource.getString("galridex:coverVersion");
            suffix =  "/cover?v="+coverVersion;
        }
        String courseId = courseJson.getString("_id");
        // Live test and class counts are set only when their objects exist, and each then requires
        // a "live" integer.
        if (courseJson.has("livetestcount")) {
            JSONObject testCount = courseJson.getJSONObject("livetestcount");
            entity.setLiveTestCount(testCount.getInt("live"));
        }

        if (courseJson.has("liveclasscount")) {
            JSONObject classCount = courseJson.getJSONObject("liveclasscount");
            entity.setLiveClassCount(classCount.getInt("live"));
        }
        String platformAvailable = resource.optString("galridex:courseAvailability","");
        // A course counts as available on Android when courseAvailability is empty or contains
        // "all", "android" or "mobile". The match is by substring, so "web,mobile" also counts.
        boolean androidAvailable = platformAvailable.isEmpty() || platformAvailable.contains("all") || platformAvailable.contains("android") || platformAvailable.contains("mobile");
        entity.setAvailableOnAndroid(androidAvailable);

        // Progress defaults to 0 when the server sends none.
        int progress = courseJson.optInt("progress", 0);
        entity.setCourseProgress(progress);
        boolean certificateActive = resource.optBoolean("galridex:certificate", false);
        String certType = resource.optString("galridex:certificateGenType", "Automatic");
        // A blacklist entry or an inactive certificate always disables the certificate. A manual
        // type enables it only when certificateDetails exists. Otherwise only the "Automatic" type
        // enables it, so a manual course without details gets none.
        if (courseJson.has("blacklistCertificate") || !certificateActive) {
            entity.setCertificate(false);
        }
        else if (certType.equalsIgnoreCase("manual") && courseJson.has("certificateDetails" )){
            entity.setCertificate(true);
        } else {
            boolean isAutomatic = certType.equalsIgnoreCase("Automatic");
            entity.setCertificate(isAutomatic);
        }

        // The whole course JSON is kept as a string for screens that need fields not copied here.
        entity.setBookJsonObject(courseJson.toString());

        boolean showValidity = resource.optBoolean("galridex:showValidity", true);
        entity.setShowValidity(showValidity);

        String courseType = resource.optString("galridex:courseType","");
        entity.setCourseType(courseType);

        // Offline use on mobile is allowed unless the resource sets offlineUsageMobile to false.
        boolean allowOfflineMode = resource.optBoolean("galridex:offlineUsageMobile",true);
        entity.setIsAllowOffLine(allowOfflineMode);

        entity.setBookId(courseId);

        boolean availableForMarket = resource.optBoolean("galridex:availableForMarket", true);
        entity.setAvailableForMarket(availableForMarket);

        String webUrlId = resource.optString("galridex:courseUrl", "");
        entity.setWebUrlId(webUrlId);

        entity.setThumbnailUrl("https://content-server.example/readerapi//courses/" + courseJson.getString("_id") + suffix);
        String courseTitle = resource.optString("galridex:title", "");
        entity.setTitle(courseTitle);
        // -1 marks a user or discussion count the server did not send, keeping it apart from a
        // real zero.
        entity.setUserCount(courseJson.optInt("usersCount", -1));
        entity.setDiscussionCount(courseJson.optInt("discussionsCount", -1));
        // offlineOverrideFlag forces the server's remaining time to be saved even when it is not
        // lower than the stored value.
        boolean offlineFlag = courseJson.optBoolean("offlineOverrideFlag", false);
        // Validity handling has four cases. A valid course uses viewing time (timeRemaining) or a
        // date (validTill). An invalid course is marked expired. A course without isValid shows
        // its subject category instead. Each case writes the subject text shown in lists.
        if (courseJson.has("isValid")) {
            boolean isValid = courseJson.optBoolean("isValid");
            if (isValid) {
                String validityType = "days";
                if (courseJson.has("timeRemaining")) {
                    String postFix = "";
                    boolean isValidtillAvailable = false;
                    String date = "";
                    // validTill is a millisecond timestamp shown as dd-MM-yyyy in the device's
                    // default zone. It is appended to the time-left text when present.
                    if (courseJson.has("validTill")) {
                        long dateval = courseJson.getLong("validTill");
                        date = formatValidityDate(dateval, "dd-MM-yyyy");
                        isValidtillAvailable = true;
                    }
                    int minutes = courseJson.getInt("timeRemaining");
                    // The stored value is the last remaining time saved for this course. The
                    // displayed time is the lower of the stored and server values, so time used
                    // offline is not given back by an older server figure.
                    Integer vminutes = settingsStore.getCourseValidity(courseId);
                    // The server value is saved when the override flag is set, when nothing is
                    // stored yet, or when the server reports less than is stored. For example,
                    // stored 120 and server 90 saves 90; stored 60 and server 90 keeps showing 60
                    // through the else branch.
                    if (offlineFlag || (vminutes == null || (minutes < vminutes))) {
                       // A false result from saveCourseValidity is treated as the course having
                       // run out, so the course is marked expired and shows zero time.
                       boolean update = settingsStore.saveCourseValidity(courseId,minutes, offlineFlag);
                        if (update) {
                            String durationString = formatDurationHms(minutes);
                            if (isValidtillAvailable) {
                                postFix = validtill+" : " + date + " | " + durationString;
                            } else {
                                postFix = timeLeftString + durationString;
                            }
                        } else {
                            entity.setExpired(true);
                            if (isValidtillAvailable) {
                                postFix = validtill+" : " + date + " | 0 hrs";
                            } else {
                                 postFix = timeLeftString +"0";
                            }
                        }
                        entity.setSubject(postFix);
                    } else {
                        // Stored viewing time is lower than the server value: show the stored one
                        String durationString;
                        // The stored value is shown only while it is positive. Zero or less marks
                        // the course expired with zero time.
                        if (vminutes > 0) {
                            durationString = formatDurationHms(vminutes);
                            if (isValidtillAvailable) {
                                durationString = (validtill+" : " + date + " | ") + durationString;
                            } else {
                                 durationString = timeLeftString + durationString;
                            }
                        } else {
                            entity.setExpired(true);
                            if (isValidtillAvailable) {
                                durationString = validtill+" : " + date + " | 0 hrs";
                            } else {
                                durationString = timeLeftString + "0";
                            }
                        }
                        entity.setSubject(durationString);
                    }

                    // Any course with timeRemaining is typed "viewingHours", even when validTill
                    // is also present.
                    validityType = "viewingHours";
                } else if (courseJson.has("validTill")) {
                    // With a date but no viewing time, the subject is the localized label followed
                    // by the formatted date.
                    long date = courseJson.getLong("validTill");
                    String dateString = formatValidityDate(date, "dd-MM-yyyy");
                    String finalSubString = validtill+" "+dateString;
                    entity.setSubject(finalSubString);
                    validityType = "date";
                }
                entity.setValidityType(validityType);
            } else {
                // For a course the server marks invalid, the text shows zero time or the expiry
                // date. validityType is set only when validTill exists.
                entity.setExpired(true);
                if (!courseJson.has("validTill")) {
                    if (courseJson.has("timeRemaining")) {
                        String durationString = timeLeftString +"0";
                        entity.setSubject(durationString);
                        // Saving -1 records the course as used up, so later calls reach the
                        // expired branch through the stored value.
                        settingsStore.saveCourseValidity(courseJson.getString("_id"), -1, false);
                    } else {
                        // This fallback text is a fixed English string and is not localized like
                        // the other labels.
                        String datePrependString = "Days remaining : 0" ;
                        entity.setSubject(datePrependString);
                    }
                } else {
                    long date = courseJson.getLong("validTill");
                    String dateString = formatValidityDate(date, "dd-MM-yyyy");
                    dateString = validtill+" "+dateString;
                    entity.setSubject(dateString);
                    entity.setValidityType("date");
                }
            }
        } else {
            /* No validity info: set blank values */
            entity.setValidityType("");
            // Courses without validity information show their subject category in the subject line
            // instead.
            String subjectCategory = resource.optString("galridex:subject-category", "");
            entity.setSubject(subjectCategory);
        }
        String language = resource.optString("galridex:language","");
        entity.setDisplayLanguage(language);
        String publisher = resource.optString("galridex:publisher", "");
        entity.setPublisher(publisher);
        String cstatus = "";
        // Download status comes only from the caller's list of downloaded ids, compared by exact
        // "_id".
        if (downloaded.contains(courseJson.getString("_id"))) {
            cstatus = "remove";
        } else {
            cstatus = "download";
        }
        entity.setDonloadStatus(cstatus);
        return entity;
    }

    public static String getSdkVersion() {
        // Returns the platform API level as decimal text, for example "30".
        return (Build.VERSION.SDK_INT+"");
    }

    /**
     * Parses product variants and their validity options for one course price block. For each
     * option it computes the discount, the cashback label, the price before tax and any
     * subscription fields. gst and taxesIncluded come from parseCourseProduct, so both the country
     * and the top-level pricing paths share one rule set.
     */
    private static ArrayList<ProductVariant> parseProductVariants(JSONArray productVariantsArray, int
            gst, boolean taxesIncluded, boolean courseCreditsEnabled, String courseCredits, String courseCreditsPercent, String currencyAlias) throws JSONException {
        ArrayList<ProductVariant> pList = new ArrayList<>();
        DecimalFormat dec = new DecimalFormat("0.00");
        // Reset for each product, so only a product with a validity carrying "type" reports
        // allowSubscription true.
        boolean autoRenewAvailable = false;
        for (byte i = 0; i < productVariantsArray.length(); i++) {
            ProductVariant product = new ProductVariant();
            autoRenewAvailable = false;
            JSONObject productVariantEntity = productVariantsArray.getJSONObject(i);
            product.setId(productVariantEntity.getString("id"));
            product.setProductType(productVariantEntity.getString("productType"));
            JSONArray validities = productVariantEntity.getJSONArray("validityVariants");
            ArrayList<ValidityVariant> vList = new ArrayList<>();
            for (byte j = 0; j < validities.length(); j++) {
                JSONObject vv = validities.getJSONObject(j);
                ValidityVariant v1 = new ValidityVariant();
                v1.setId(vv.getString("id"));
                v1.setMrp(vv.getString("mrp"));
                v1.setPrice(vv.getString("price"));
                double discount = 0;
                // Discount is the percentage off mrp, computed only when mrp is non-zero. Price
                // 750 and mrp 1000 give 100 - 75 = 25, stored as "25.00". Without a usable mrp it
                // stays 0, shown as "0.00".
                if (vv.has("price") && vv.has("mrp") && vv.getDouble("mrp") != 0) {
                    try {
                        discount = (100 - ((vv.getDouble("price") * 100) / vv.getDouble("mrp")));
                    }
                    catch(ArithmeticException e) {
                        System.out.println ("Division by zero not Possible!");
                    }
                }
                v1.setDiscount(dec.format(discount));
                v1.setCourseCreditLabel("");
                // A cashback label needs all four of the following: a positive price, the learner
                // wallet enabled, credits not "0" and percent not "0". Empty credits or percent
                // still pass, and the branches below decide which label applies.
                if ((vv.optDouble("galridex:price",0)>0)&&(courseCreditsEnabled&&(courseCredits.isEmpty()||!courseCredits.equals("0"))&&(courseCreditsPercent.isEmpty()||!courseCreditsPercent.equals("0")))) {
                    if (!courseCreditsPercent.isEmpty()) {
                        // The percent sets a cap. With percent "10" and price 2000 the cap is 200,
                        // so credits "150" print as a fixed amount and credits "300" print the
                        // percent text. When credits are empty but percent is set, no label is
                        // produced.
                        double maxAmount = Double.parseDouble(courseCreditsPercent)*vv.getDouble("galridex:price")*0.01;
                        if (!courseCredits.isEmpty()) {
                            if (Double.parseDouble(courseCredits)<maxAmount) {
                                v1.setCourseCreditLabel(courseCredits+ " "+currencyAlias+ " as cashback");
                            } else {
                                v1.setCourseCreditLabel(courseCreditsPercent+"% cashback against payments made for this course.");
                            }
                        }
                    } else {
                        if (!courseCredits.isEmpty()) {
                            v1.setCourseCreditLabel(courseCredits+ " "+currencyAlias+ " as cashback");
                        }
                    }
                }
                // When prices exclude tax, the pre-tax price is price * 100 / (100 + gst). Price
                // 1180 at gst 18 gives 1000.00. It is set only for a positive price.
                if (!taxesIncluded && gst > 0) {
                    if (vv.getDouble("price")>0) {
                        double val = (vv.getDouble("price") * 100) / (100 + gst);
                        v1.setPriceWithoutTax(dec.format(val));
                    }
                }
                String label = vv.getString("label");
                v1.setLabel(label);
                // Missing validity days and hours default to 0, and a missing type defaults to
                // "none".
                v1.setValidityDays(vv.optInt("validity",0));
                v1.setValidityHours(vv.optInt("validityHours",0));
                v1.setValidityType(vv.optString("validityType","none"));
                // Any option carrying "type" is a subscription. Trial and setup-fee fields default
                // to no trial, 0 days and "0". It also marks the whole product as allowing
                // subscription.
                if (vv.has("type")) {
                    v1.setSubscriptionType(vv.getString("type"));
                    v1.setFreeTrial(vv.optBoolean("freeTrial", false));
                    v1.setTrialDays(vv.optInt("trialDays",0));
                    v1.setSetupFee(vv.optString("setupFee","0"));
                    // Only RECURRING options read the interval, defaulting to 1, and the period.
                    // "recurPeriod" is then required and throws if absent.
                    if ((vv.getString("type").equals("RECURRING"))) {
                        v1.setRecurInterval(vv.optInt("recurInterval",1));
                        v1.setRecurPeriod(vv.getString("recurPeriod"));
                    }
                    autoRenewAvailable = true;
                } else {
                    v1.setSubscriptionType("");
                }
                vList.add(v1);
            }
            product.setValidityVariants(vList);
            product.setAllowSubscription(autoRenewAvailable);
            pList.add(product);
        }
        return pList;
    }

    /**
     * Decodes the query of a URL into a map. Only the text between the first and second "?" is
     * read. A key without "=" is skipped, and in "a=b=c" only "b" is kept. A repeated key keeps
     * its last value. A null url throws NullPointerException.
     */
    public static HashMap<String, String> parseQueryParams(String url) {
        try {
            HashMap<String, String> params = new HashMap<>();
            String[] mUrlParts = url.split("\\?");
            if (mUrlParts.length > 1) {
                for (String param : mUrlParts[1].split("&")) {
                    String[] pair = param.split("=");
                    String key = URLDecoder.decode(pair[0], "UTF-8");
                    if (pair.length > 1) {
                        params.put(key, URLDecoder.decode(pair[1], "UTF-8"));
                    }
                }
            }
            return params;
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is always supported on the Java platform, so this branch is treated as
            // unreachable and rethrown as an error.
            throw new AssertionError(ex);
        }
    }

    /**
     * Builds a new device id with a version prefix. "v2-" marks an id from the DRM device value.
     * "v1-" marks ANDROID_ID, then the telephony id, then a random UUID, taking the first
     * non-empty one. The prefix lets stored ids show which source produced them.
     */
    private static String buildDeviceId(Context context) {
        // Get android device id
        String deviceId= "";
        // Only builds whose packageName resource contains "partnerapp" try the DRM id first. Other
        // builds go straight to the v1 chain.
        if (context.getResources().getString(R.string.packageName).contains("partnerapp"))
        {
            deviceId = getDrmDeviceId();
            if (deviceId!=null && !deviceId.isEmpty()){
                deviceId = "v2-"+deviceId;
            } else {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (deviceId == null || deviceId.isEmpty()) {
                    deviceId = getDeviceId(context);
                    if (deviceId.isEmpty()) {
                        // A random UUID is the last resort. It changes on every build call, so the
                        // id stays stable only because getOrCreateDeviceId stores it.
                        deviceId = UUID.randomUUID().toString();
                    }
                }
                deviceId = "v1-"+deviceId;
            }
        } else {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null || deviceId.isEmpty()) {
                deviceId = getDeviceId(context);
                if (deviceId.isEmpty()) {
                    deviceId = UUID.randomUUID().toString();
                }
            }
            deviceId = "v1-"+deviceId;
        }
        return deviceId;
    }

    /**
     * Returns a list with str first, followed by the array's elements in order. An element that
     * getString rejects is printed and left out, so the list can be shorter than the array plus
     * one.
     */
    public static List<String> combineStrings(String str, JSONArray jsonArray) {
        List<String> list = new ArrayList<>();
        list.add(str);
        for (int i=0; i<jsonArray.length(); i++) {
            try {
                list.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * @param settings
     * @return JSONArray
     */
    public static JSONArray getOfferFields(AppSettingsStore settings) {
        // Returns the offerFields array from androidOptions in the stored organisation config. It
        // returns null when the config, the option or the key is missing, when the array is empty,
        // or when parsing fails. hasOfferFields answers the same question as a boolean.
        JSONArray fields = null;
        try {
            JSONObject appConfig = settings.getOrganisationResponse();
            if (appConfig != null) {
                if (appConfig.has("androidOptions")) {
                    JSONObject androidOptions = appConfig.getJSONObject("androidOptions");
                    if (androidOptions.has("offerFields")) {
                        JSONArray offerFields = androidOptions.getJSONArray("offerFields");
                        if (offerFields.length() > 0) {
                            fields = offerFields;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fields;
    }

    /**
     * @param videoCount       videos count
     * @param pdfCount         pdf count
     * @param articleCount     articles count
     * @param quizCount        quizzes count
     * @param liveClassesCount number of live classes
     * @return String formatted content summary
     */
    public static String formatContentSummary(int videoCount, int pdfCount,
                                              int articleCount, int quizCount, int liveClassesCount) {
        // Each non-zero count is added with a leading space and a singular or plural noun. Zero
        // and negative counts are skipped.
        StringBuilder sb = new StringBuilder();

        if (videoCount > 0) {
            sb.append(" ").append(videoCount)
                    .append((videoCount > 1) ? " videos" : " video");
        }
        if (pdfCount > 0) {
            sb.append(" ").append(pdfCount)
                    .append((pdfCount > 1) ? " pdfs" : " pdf");
        }
        if (articleCount > 0) {
            sb.append(" ").append(articleCount)
                    .append((articleCount > 1) ? " articles" : " article");
        }
        if (quizCount > 0) {
            sb.append(" ").append(quizCount)
                    .append((quizCount > 1) ? " quizzes" : " quiz");
        }

        if (liveClassesCount > 0) {
            sb.append(" ").append(liveClassesCount)
                    .append((liveClassesCount > 1) ? " live classes" : " live class");
        }
        // The leading space of the first part is cut off. For counts (2, 1, 0, 0, 0) the builder
        // holds " 2 videos 1 pdf" and the result is "2 videos 1 pdf". All zero gives "".
        return sb.length() > 0 ? sb.toString().substring(1) : "";
    }

    /**
     * @param dateInString as received from API
     * @return mode (hours, min, sec); (age)
     */
    public static String formatRelativeTime(String dateInString, SimpleDateFormat simpleDateFormat) {

        // The caller supplies the formatter, so the string's pattern and zone must match it;
        // discussion and review parsing pass a UTC formatter for the server timestamp.
        Date eventDate = null;
        try {
            eventDate = simpleDateFormat.parse(dateInString);
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }

        long diffInMillis = 0;
        if (eventDate != null) {
            diffInMillis = System.currentTimeMillis() - eventDate.getTime();
        } else {
            // An unparseable date gives "" rather than an error.
            return "";
        }
        long diffMinute = TimeUnit.MILLISECONDS.toMinutes(diffInMillis);
        long diffHours = TimeUnit.MILLISECONDS.toHours(diffInMillis);
        long diffDays = TimeUnit.MILLISECONDS.toDays(diffInMillis);
        // Above 30 days, months are days / 30 rounded down, so 75 days shows "2 month(s) ago".
        // From 2 to 30 days the day count is shown.
        if (diffDays > 30) {
            return ((int) (diffDays / 30)) + " month(s) ago";

        } else if (diffDays > 1) {
            return diffDays + " day(s) ago";
        } else {
            // With 0 or 1 whole days, hours decide. 36 hours gives days = 1, which is not above 1,
            // so it reaches here and shows 36 / 24 = "1 day(s) ago".
            if (diffHours > 24) {
                return ((int) (diffHours / 24)) + " day(s) ago";

            } else if (diffHours > 1) {

                return diffHours + " hour(s) ago";
            } else {
                // Below 2 hours, minutes decide. 90 minutes gives "1 hour(s) ago", and 2 to 60
                // minutes show the minute count.
                if (diffMinute > 60) {
                    return ((int) (diffMinute / 60)) + " hour(s) ago";
                } else if (diffMinute > 1) {
                    return diffMinute + " minute(s) ago";

                } else {
                    // Under 2 minutes, and any event in the future, which makes the difference
                    // negative, give this text.
                    return "Few seconds ago";

                }
            }
        }
    }

    /**
     * Reads the DRM device-unique property as Base64 text and returns "" if any step fails.
     * buildDeviceId uses it for "v2-" ids, so its output must not change for a device that already
     * has a stored id.
     */
    public static String getDrmDeviceId() {
        // The two longs are the high and low halves of the DRM scheme UUID passed to MediaDrm.
        UUID Widevine_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
        String wvDrmId = "";
        MediaDrm wvDrm = null;

        try {
            wvDrm = new MediaDrm(Widevine_UUID);
            byte[] wvDrmIdBytes = wvDrm.getPropertyByteArray("deviceUniqueId");
            // Base64.DEFAULT adds line breaks and a final newline, so that newline is part of the
            // returned text and of any id built from it.
            wvDrmId = Base64.encodeToString(wvDrmIdBytes,  Base64.DEFAULT);
        } catch (Exception e) {
            // ignore
        } finally {
            if (wvDrm != null) {
                // MediaDrm.close exists from API 28. Older releases use release, and both free the
                // DRM session opened above.
                if (Build.VERSION.SDK_INT >= 28) {
                    wvDrm.close();
                } else {
                    wvDrm.release();
                }
            }
        }
        return wvDrmId;
    }

    /**
     * Looks for a hooking framework jar at a fixed system path. If the jar exists, it loads the
     * jar in a new class loader and calls the bridge class's static version method. A version of 0
     * or more counts as installed. Any failure, including a missing class or method, returns
     * false.
     */
    public static boolean isXposedInstalled(Context context){
        try
        {
            String filePath = "/system/framework/XposedBridge.jar";
            File file = new File(filePath);
            if (file.exists()) {
                // DexClassLoader needs a private directory for optimized output, so an app-private
                // "dex" directory is created or reused.
                final File optimizedDexOutputPath = context.getDir("dex", 0);
                DexClassLoader classloader = new DexClassLoader(file.getPath(), optimizedDexOutputPath.getPath(), null, ClassLoader.getSystemClassLoader());
                Class xposedHelpers = classloader.loadClass("de.robv.android.xposed.XposedBridge");
                Method xposedVersionMethod = xposedHelpers.getDeclaredMethod("getXposedVersion");
                if (!xposedVersionMethod.isAccessible()) xposedVersionMethod.setAccessible(true);
                // invoke(null) calls the method as static, and the Integer result is unboxed.
                int version = (int) xposedVersionMethod.invoke(null);
                return version >= 0;
            } else {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens a link in the most fitting place. Links on the app's or organisation's domain go to
     * in-app screens, chosen by URL substrings in a fixed order. Known social and messaging links
     * go to external apps, and anything else goes to WebviewActivity. Null or empty url and null
     * context do nothing.
     */
    public static void openLink(Context context, String url, boolean hasNewTask) {
        if (url != null && context != null && !url.isEmpty()) {
            Intent intent;
            AppSettingsStore settings = AppSettingsStore.getInstance(context);
            String host = ApplicationLevel.getInstance().getOrganisationDomain();
            String orgDomain = settings.getGalridexAppOrgDomain();
            // A link counts as in-app when its host equals either domain or is a subdomain of one;
            // see isLinkOnDomain.
            if (isLinkOnDomain(url, host) || isLinkOnDomain(url, orgDomain)) {
                /* Link on the app's own domain: check for store category url,
                 * blog detail url or another in-app link.
                 */
                if (url.contains("/store/content/")) {
                    // Store content links are turned into a filtered listing.
                    // parseStoreHomeFromUrl strips the app host and turns path segments into
                    // filter levels and query keys into filters and sort order. The listing screen
                    // receives all of these as extras.
                    StoreHomeEntity entity  = parseStoreHomeFromUrl(url,host);
                    intent = new Intent(context,StoreEndLevelItemListActivity.class);
                    intent.putExtra("HOME_ITEMS_JSON","");
                    intent.putExtra("ITEMS_TYPE",entity.getType());
                    intent.putExtra("ITEMS_TITLE",entity.getTitle());
                    intent.putExtra("QUERY_DATA",entity.getQueryData());
                    intent.putExtra("ITEM_LEVEL",entity.getLevel());
                    intent.putExtra("SORT_BY",entity.getSortBy());
                    intent.putExtra("SORT_DIR",entity.getSortDir());
                    intent.putExtra("FILTER_LABEL",entity.getFilterLabel());
                }
                /* Course detail screen */
                else if (url.contains("/store/courses/description/")) {
                    // Course detail links pass the whole URL as intent data, and the screen reads
                    // the course from it.
                    Intent detailIntent = new Intent(context,StoreCourseDetailActivity.class);
                    detailIntent.setData(Uri.parse(url));
                    // When hasNewTask is false, the detail screen starts in a fresh task with the
                    // old stack cleared.
                    if (!hasNewTask) {
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(detailIntent);
                    return;
                }
                /* Course category listing, the category is the last path segment */
                else if (url.contains("/s/store/courses/")) {
                    // Category links open the category screen at level 1 with an empty breadcrumb.
                    intent = new Intent(context,StoreCategoryActivity.class);
                    intent.putExtra("ITEM_TYPE","courses");
                    intent.putExtra("ITEM_LEVEL","1");
                    try {
                        // The last path segment is the URL-encoded category name; it is decoded
                        // and used as the title.
                        url = url.substring(url.lastIndexOf("/") + 1);
                        intent.putExtra("ITEM_TITLE", URLDecoder.decode(url, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    intent.putExtra("QUERY_DATA","");
                    List<String > bd = new ArrayList<>();
                    intent.putStringArrayListExtra("BREAD_CRUM",(ArrayList<String>)bd);
                } else if (url.contains("/blog/")) {
                    // The query is removed first so the last path segment is just the blog id.
                    if (url.contains("?")) {
                        /* Remove the question mark and everything after it */
                        String[] parts = url.split("\\?");
                        url = parts[0];
                    }
                    url = url.substring(url.lastIndexOf("/") + 1);
                    intent = new Intent(context,NewsDetailActivity.class);
                    intent.putExtra("blog_id", url);
                } else if (url.contains("/s/pages/")) {
                    // mobile=true is appended, with "&" or "?" as the URL needs, so the page is
                    // served for mobile.
                    if (url.contains("?")) {
                        url = url+"&mobile=true";
                    } else {
                        url = url+"?mobile=true";
                    }
                    // getCustomTabsIntent returns null when no browser handles http. The page then
                    // opens in the in-app web view instead.
                    CustomTabsIntent customTabsIntent = getCustomTabsIntent(context);
                    if (customTabsIntent != null) {
                        customTabsIntent.launchUrl(context, Uri.parse(url));
                        return;
                    } else {
                        intent = new Intent(context,WebviewActivity.class);
                        intent.putExtra("TITLE", "");
                        intent.putExtra("URL", url);
                    }
                } else if (url.contains("/store/eBooks/description")) {
                    // eBook, assessment and package detail screens each receive the full URL as
                    // intent data.
                    intent = new Intent(context,StoreBookDetailActivity.class);
                    intent.setData(Uri.parse(url));
                } else if (url.contains("/store/assessments/description")) {
                    intent = new Intent(context,StoreAssessmentDetailActivity.class);
                    intent.setData(Uri.parse(url));
                } else if (url.contains("/store/packages/description")) {
                    intent = new Intent(context, StorePackageDetailActivity.class);
                    intent.setData(Uri.parse(url));
                } else if (url.contains("/password/reset")){
                    // The reset page also gets mobile=true and opens in NewsLinkActivity under a
                    // localized title.
                    if (url.contains("?")) {
                        url = url+"&mobile=true";
                    } else {
                        url = url+"?mobile=true";
                    }
                    intent = new Intent(context, NewsLinkActivity.class);
                    intent.putExtra("TITLE", ApplicationLevel.getInstance().getLocalizedString(R.string.reset_password, "reset_password"));
                    intent.setData(Uri.parse(url));
                } else if (url.contains("play.google.com")) {
                    // Store links stay on ACTION_VIEW so the system picks the handler.
                    intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                } else {
                    // Intent can be open in any other tab
                    String tabName;
                    // Remaining in-app links open a tab on the home screen. Tabs that need a user
                    // show a toast and stop when no one is logged in. The checks run in this
                    // order, and the first substring that matches wins.
                    if (url.contains("mycourses")) {
                        boolean userLoggedIn = settings.isLoggedIn();
                        if (!userLoggedIn) {
                            Toast.makeText(context, ApplicationLevel.getInstance().getLocalizedString(R.string.login_my_course_alert, "login_my_course_alert"), Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            tabName = "My Courses";
                        }
                    } else if (url.contains("s/discussions")) {
                        boolean userLoggedIn = settings.isLoggedIn();
                        if (!userLoggedIn) {
                            Toast.makeText(context, ApplicationLevel.getInstance().getLocalizedString(R.string.login_discussion_alert, "login_discussion_alert"), Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            tabName = "Public Forum";
                        }
                    } else if (url.contains("contact-us")) {
                        tabName = "Help & Support";
                    } else if (url.contains("/s/referandearn")) {
                        boolean userLoggedIn = settings.isLoggedIn();
                        if (!userLoggedIn) {
                            Toast.makeText(context, ApplicationLevel.getInstance().getLocalizedString(R.string.default_login_alert, "default_login_alert"), Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            tabName = "Refer & Earn";
                        }
                    } else if (url.contains("about-us") && settings.getResponseBoolean("aboutUs", true)) {
                        tabName = "About";
                    } else {
                        tabName = getLandingTabName(context);
                    }
                    // The home screen replaces the whole task, so back does not return to the
                    // screen that opened the link.
                    intent = new Intent(context, HomeScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("GO_TO_TAB",tabName);
                }
            } else if (url.startsWith("whatsapp://") || url.startsWith("tg:join") || url.startsWith("tg://join") ||
                    url.contains("youtube.com") || url.contains("tg:resolve") || url.startsWith("https://t.me/") ||
                    url.contains("instagram.com") || url.contains("linkedin.com") || url.contains("facebook.com") ||
                    url.contains("twitter.com")) {
                // These links go to their own apps. SINGLE_TOP with NEW_TASK lets a context that
                // is not an activity start them.
                intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                // Any other external link opens in the in-app web view with an empty title.
                intent = new Intent(context,WebviewActivity.class);
                intent.putExtra("TITLE", "");
                intent.putExtra("URL", url);
            }
            // When no activity can handle the intent, the exception is swallowed and nothing
            // opens.
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app handles this link
            }
        }
    }

    /**
     * Tells whether url's host is domain or one of its subdomains, ignoring case. A null or empty
     * domain never matches.
     */
    private static boolean isLinkOnDomain(String url, String domain) {
        if (domain == null || domain.isEmpty()) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String linkHost = uri.getScheme() == null ? Uri.parse("https://" + url).getHost() : uri.getHost();
        if (linkHost == null) {
            return false;
        }
        linkHost = linkHost.toLowerCase(Locale.US);
        String domainHost = domain.toLowerCase(Locale.US);
        // The "." before the domain keeps look-alike hosts out. With domain "d", host "sub.d"
        // matches but "xd" does not.
        return linkHost.equals(domainHost) || linkHost.endsWith("." + domainHost);
    }

    /**
     * @param settings
     * @return true if offer fields are configured
     */
    public static boolean hasOfferFields(AppSettingsStore settings) {
        // Same path as getOfferFields, but returns true only when the array has at least one
        // entry; a JSON failure gives false.
        boolean hasFields = false;
        try {
            JSONObject appConfig = settings.getOrganisationResponse();
            if (appConfig.has("androidOptions")) {
                JSONObject androidOptions = appConfig.getJSONObject("androidOptions");
                if (androidOptions.has("offerFields")) {
                    JSONArray offerFields = androidOptions.getJSONArray("offerFields");
                    if (offerFields.length() > 0) {
                        hasFields = true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hasFields;
    }

    /**
     * Returns false as soon as one permission is not granted. Below API 23, or with a null context
     * or array, it returns true without checking, because those releases grant permissions at
     * install.
     */
    public static boolean hasPermissions(Context context, String ...p) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && p != null) {
            for (String parameter : p) {
                int result = ContextCompat.checkSelfPermission(context, parameter);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when any root sign is found. The checks run cheapest first: build tags, then file
     * lookups, then the class-loading check, then a process launch. Evaluation stops at the first
     * hit.
     */
    public static boolean isDeviceRooted(Context context) {
        return hasTestKeysBuild()
                || hasSuBinary()
                || isXposedInstalled(context)
                || hasSuCommand();
    }

    /**
     * Compares ignoring case with "gamified"; a null type throws NullPointerException.
     */
    public static boolean isGamifiedType(String type) {
        return type.equalsIgnoreCase("gamified");
    }

    /**
     * Copies in 2 KB chunks and leaves both streams open. A read or write error goes to the caller.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[2048];
        int length;
        while ((length = in.read(buffer,0,buffer.length))!= -1) {
            out.write(buffer,0,length);
        }
    }

    /**
     * True for "normal", "gamified" or "package" in any letter case, and false for every other
     * type.
     */
    public static boolean isNonStandardType(String course_type) {
        return  isNormalType(course_type) || isGamifiedType(course_type) || isPackageType(course_type);
    }

    /**
     * Shows a title and message that only the OK button can close, because the dialog is not
     * cancelable. A null context shows nothing.
     */
    public static void showAlertDialog(Context context, String title, String message) {
        if(context == null)
            return;

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok), (dialog, which) -> {
                })
                .show();

    }

    /**
     * Connected means an active network exists and reports CONNECTED. No active network gives
     * false.
     */
    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Picks the largest power-of-two decode scale whose halved size still exceeds both requested
     * sizes. options must hold outWidth and outHeight from a bounds-only decode.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // For 4000x3000 with a request of 1000x750, the halves are 2000x1500. Scale 1 passes
            // and doubles to 2, then 1500 / 2 = 750 is not above 750, so 2 is returned. An image
            // already within the request returns 1.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth)
            {
                inSampleSize *= 2;
            }

        }

        return inSampleSize;
    }

    /**
     * True only when the first task reported has exactly one activity and that activity's class is
     * the caller's class. The first entry is read without a size check.
     */
    public static boolean isTopActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(10);
        if(runningTaskInfo.get(0).numActivities == 1 &&
                runningTaskInfo.get(0).topActivity.getClassName().equals(context.getClass().getName())){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Upper-cases only the first character, so "acme" gives "Acme". Null or empty input returns
     * "".
     */
    private static String capitalize(String str) {
        if(str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Compares ignoring case with "normal"; a null type throws NullPointerException.
     */
    public static boolean isNormalType(String type) {
        return type.equalsIgnoreCase("normal");
    }

    /**
     * Uses exact, case-sensitive string comparison. Elements that cannot be read as strings are
     * printed and skipped.
     */
    public static boolean jsonArrayContains(JSONArray jsonArray, String strValue) {
        boolean hasValue = false;
        for (int i=0; i<jsonArray.length(); i++) {
            try {
                String val = jsonArray.getString(i);
                if (val.equals(strValue)) {
                   return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hasValue;
    }

    /**
     * Accepts anything Double.parseDouble accepts, including surrounding spaces, exponents such as
     * "1e3", and "NaN" or "Infinity". A null argument throws NullPointerException, which is not
     * caught.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch(NumberFormatException e){
            return false;
        }
    }

    /**
     * At least one lowercase letter, one uppercase letter and one digit.
     * Length between 8 and 30.
     * @param pass
     * @return true
     * false
     */
    public static boolean isValidPassword(String pass) {
        // Only letters, digits, space and # $ @ ! % & * ? are allowed. "Abcdefg1" passes, while
        // "Abcdef-1" fails because of "-". The pattern is compiled on every call.
        Pattern complex = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[A-Za-z\\d#$@!%&*? ]{8,30}$");
        Matcher m= complex.matcher(pass);
        if (!m.matches()) {
            return false;
        }
        return true;
    }

    /**
     * Compares ignoring case with "package"; a null type throws NullPointerException.
     */
    public static boolean isPackageType(String type) {
        return type.equalsIgnoreCase("package");
    }

    public static boolean hasTestKeysBuild() {
        // Check build tags whether it contains test key type of build
        String buildTags = android.os.Build.TAGS;
        // "test-keys" in the build tags marks a build signed with test keys rather than release
        // keys.
        return buildTags != null && buildTags.contains("test-keys");
    }

    public static boolean isSdCardPath(String pathSd) {
        // Matches only the whole word "sdcard" in any letter case; a path such as "/sdcard"
        // returns false.
        return pathSd.equalsIgnoreCase("sdcard");
    }

    public static boolean hasSuBinary() {
        // Check for the presence of common SU binary
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su","/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        // The first path that exists returns true, and no file is opened or run.
        for (String path: paths) {
            if ((new File(path)).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before the platform email pattern is applied.
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Runs "which su" at a fixed path. Any line of output means su is on the path. Every failure,
     * including a missing "which" binary, leaves the answer false.
     */
    public static boolean hasSuCommand() {
        boolean hasSU = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                hasSU = true;
            }
        } catch (Throwable t) {
            // swallow
        } finally {
            if (process != null) {
                // The child process is destroyed in every case, so its streams and process slot
                // are freed.
                process.destroy();
            }
        }
        return hasSU;
    }

    public static byte[] bitmapToJpegBytes(Bitmap bitmap,int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // quality runs from 0 to 100. The whole JPEG is held in memory and returned as one array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        byte [] imageBytes = stream.toByteArray();
        return imageBytes;
    }

    public static void sendEmail(Context context, String mailTo, String subject, String body, String chooserTitle ) {
        // Each part is URI-encoded so spaces, "&" and "?" in the subject or body cannot break the
        // mailto query.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(mailTo) +
                "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)));
        // The chooser title shows above the list of mail apps that can handle ACTION_SENDTO.
        context.startActivity(Intent.createChooser(emailIntent, chooserTitle));
    }

    /**
     * Copies a package's display and pricing fields into a BookEntity with product type "packages"
     * and an empty author, so package items can share book list screens.
     */
    public static BookEntity packageToBookEntity(PackageEntity packEntity) {
        BookEntity entity = new BookEntity();
        entity.setProductType("packages");
        entity.setTitle(packEntity.getPackageTitle());
        entity.setPrice(packEntity.getPrice());
        entity.setMrp(packEntity.getMrp());
        entity.setPublisher(packEntity.getPublisher());
        entity.setDescription(packEntity.getDescription());
        entity.setDiscount(packEntity.getDiscount());
        entity.setBookId(packEntity.getPackageId());
        entity.setThumbnailUrl(packEntity.getThumbnailUrl());
        entity.setAuthor("");
        entity.setBookJsonObject(packEntity.getPackageObject());
        entity.setWebUrlId(packEntity.getWebUrlId());
        return entity;
    }

    public static Intent createFileChooserIntent() {
        Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFileIntent.setType("*/*");
        chooseFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        return chooseFileIntent;
    }

    /**
     * Builds a store product from a course. It sets pricing from country prices when countryCode
     * has an entry, from top-level prices when there is no country table or code, and leaves
     * prices unset when the table lacks this country. It also fills the cart JSON saved with
     * setBookJsonObject. A JSONException at any point is printed and the partly filled entity is
     * returned.
     */
    public static BookEntity parseCourseProduct(AppSettingsStore settings, JSONObject courseObject, String countryCode, int gst) {
        String taxLabel = settings.getResponseString("taxLabel");

        BookEntity courseEntity = new BookEntity();
        JSONObject productObj = new JSONObject();
        DecimalFormat dec = new DecimalFormat("0.00");
        try {
            JSONObject resource = courseObject.getJSONObject("galridex:resource");
            String suffix = "/cover";
            if (resource.has("galridex:coverVersion")) {
                String coverVersion = resource.getString("galridex:coverVersion");
                suffix =  "/cover?v="+coverVersion;
            }

            // Category tags are joined with commas, and the trailing comma is cut off, so
            // ["A","B"] gives "A,B".
            JSONArray tags = resource.optJSONArray("galridex:filter1");
            if(tags!=null)
            {
                StringBuilder categories = new StringBuilder();
                for (byte i = 0; i < tags.length(); i++) {
                    String category = tags.getString(i);
                    categories.append(category).append(",");
                }
                String categoriesTemp = categories.toString();
                if (categoriesTemp.length() > 0) {
                    categoriesTemp = categoriesTemp.substring(0, categoriesTemp.length() - 1);
                }
                courseEntity.setCategory(categoriesTemp);
            }


            boolean hidePackageRibbon = resource.optBoolean("galridex:hidePackageRibbon",false);
            courseEntity.setHidePackageRibbon(hidePackageRibbon);

            // Reviews are on unless turned off. When on and no rating object exists, the rating
            // shows "0" with 0 ratings.
            boolean allowReview = resource.optBoolean("galridex:allowReviews",true);
           if (allowReview) {
                courseEntity.setAllowReview(true);
                if (courseObject.has("rating")) {
                    JSONObject ratingsObj = courseObject.getJSONObject("rating");
                    String rating = ratingsObj.getString("avgRating");
                    // The average is cut to three characters, not rounded, so "4.567" shows "4.5".
                    if (rating != null && rating.length() > 3) {
                        rating = rating.substring(0, 3);
                    }
                    courseEntity.setRating(rating);
                    int totalRatings = ratingsObj.getInt("total");
                    courseEntity.setTotalRatings(totalRatings);
                } else {
                    courseEntity.setRating("0");
                    courseEntity.setTotalRatings(0);
                }
            } else {
               courseEntity.setAllowReview(false);
           }

            // Sample data is stored only for courses marked sampleAvailable. Missing section ids
            // or TOC items become "".
            boolean hasSample = courseObject.optBoolean("sampleAvailable", false);
            if (hasSample) {
                courseEntity.setIsSample(true);

                if (courseObject.has("sampleSectionIds")) {
                    JSONArray sampleSectionIds = courseObject.getJSONArray("sampleSectionIds");
                    courseEntity.setSampleSectionJsonArray(sampleSectionIds.toString());
                } else {
                    courseEntity.setSampleSectionJsonArray("");
                }

                if (resource.has("galridex:items")) {
                    JSONArray sections = resource.optJSONArray("galridex:items");
                    courseEntity.setCourseTocItemsJsonArray(sections.toString());
                } else {
                    courseEntity.setCourseTocItemsJsonArray("");
                }
            } else {
                courseEntity.setIsSample(false);
            }

            boolean isSingleCheckout = false;
            // Only the purchase type "singlecheckout", in any letter case, enables single-click
            // checkout.
            if(resource.has("galridex:purchaseType")) {
                String purchaseType = resource.getString("galridex:purchaseType");
                if (purchaseType.equalsIgnoreCase("singlecheckout")) {
                    isSingleCheckout = true;
                }
            }
            courseEntity.setSingleClickCheckout(isSingleCheckout);

            courseEntity.setThumbnailUrl("https://content-server.example/readerapi/courses/" + courseObject.getString("_id") + suffix);
            String webUrlId = resource.optString("galridex:courseUrl", "");
            courseEntity.setWebUrlId(webUrlId);
            courseEntity.setUserCount(courseObject.optInt("usersCount", 0));
            courseEntity.setDiscussionCount(courseObject.optInt("discussionsCount", 0));
            // The type defaults to "normal". The package test below reads the raw value again, so
            // only an explicit "package" makes it a package.
            String courseType = resource.optString("galridex:courseType","normal");
            courseEntity.setCourseType(courseType);
            if (resource.optString("galridex:courseType").equalsIgnoreCase("package")) {
                // The count defaults to 0. It passes through text and back to int, which changes
                // nothing.
                String courseCount = courseObject.optInt("courses-count", 0)+"";
                courseEntity.setCourseCountInPackage(Integer.parseInt(courseCount));
                productObj.put("type", "package");
                courseEntity.setProductType("package");
            }  else {
                productObj.put("type", "course");
                courseEntity.setProductType("courses");
            }

            String language = resource.optString("galridex:language","");
            courseEntity.setDisplayLanguage(language);

            boolean allowOfflineMode = resource.optBoolean("galridex:offlineUsageMobile",true);
            courseEntity.setIsAllowOffLine(allowOfflineMode);

            boolean hasPhysicalGoods = resource.optBoolean("galridex:containPhysicalGoods", false);
            courseEntity.setHasPhysicalGoods(hasPhysicalGoods);

            // Validity text depends on the type. "days,viewingHours" with validity 30 and hours 10
            // gives "30 days,10 hours". An unknown type gives "".
            String validityType = resource.optString("galridex:validityType", "days");
            courseEntity.setValidityType(validityType);
            String validity = "";
            if (validityType.equalsIgnoreCase("date")) {
                validity= resource.optString("galridex:validityDate", "");
                courseEntity.setValidity(validity);
            } else if (validityType.equalsIgnoreCase("viewingHours")) {
                validity= resource.optString("galridex:validityHours", "");
                courseEntity.setValidity(validity);
            } else if (validityType.equalsIgnoreCase("days")) {
                validity = resource.optString("galridex:validity", "");
                courseEntity.setValidity(validity);
            } else if (validityType.equalsIgnoreCase("date,viewingHours")) {
                String date = resource.optString("galridex:validityDate", "");
                validity= date + ","+ resource.optString("galridex:validityHours", "") + " hours";
                courseEntity.setValidity(validity);
            } else if (validityType.equalsIgnoreCase("days,viewingHours")) {
                validity = resource.optString("galridex:validity", "");
                validity += " days,";
                validity += resource.optString("galridex:validityHours", "") + " hours";
                courseEntity.setValidity(validity);
            } else {
                courseEntity.setValidity(validity);
            }
            courseEntity.setTitle(resource.optString("galridex:title", ""));
            courseEntity.setPublisher(resource.optString("galridex:publisher", ""));
            courseEntity.setDescription(resource.optString("galridex:description", ""));
            boolean availableForMarket = resource.optBoolean("galridex:availableForMarket", false);
            courseEntity.setAvailableForMarket(availableForMarket);
            courseEntity.setBookId(courseObject.getString("_id"));
            // Starts true, and is cleared below only when a variants array is present but empty.
            courseEntity.setPricingPlanAdded(true);
            // Course GST rate, falling back to the given rate
            int vgst = resource.optInt("galridex:gstRate",0);
            if (vgst<=0) {
                vgst = gst;
            }

            /* Prices count as tax inclusive unless a tax label is set and the pricing says otherwise. */
            boolean taxesIncluded = (taxLabel.isEmpty()) || resource.optBoolean("galridex:pricingIncludingTaxes", true);
            boolean courseCreditsEnabled = (settings.isOrganisationOptionEnabled("learnerWallet"));
            String currencyAlias = settings.getCreditsAlias();
            // A null countryCode or no country table uses top-level prices. A table without this
            // country leaves the course unavailable on Android with no price set.
            if ((countryCode != null) && (resource.has("galridex:countryPricing"))) {
                if (resource.getJSONObject("galridex:countryPricing").has(countryCode)) {
                    double disc = 0;
                    JSONObject countryPricingObject = resource.getJSONObject("galridex:countryPricing").getJSONObject(countryCode);
                    /* Prices count as tax inclusive unless a tax label is set and the country pricing says otherwise. */
                    taxesIncluded = (taxLabel.isEmpty()) || countryPricingObject.optBoolean("pricingIncludingTaxes", true);
                    String courseCredits = "";
                    String courseCreditsPercent = "";
                    // Course credits on the country entry override the wallet-wide settings. Both
                    // values are read together from the same source.
                    if (countryPricingObject.has("galridex:courseCredits")) {
                        courseCredits = countryPricingObject.optString("galridex:courseCredits","");
                        courseCreditsPercent = countryPricingObject.optString("galridex:courseCreditsPercent","");
                    } else {
                        /* Check inside walletSettings for courseCredits override param. */
                        courseCredits = settings.getResponseOptionString("walletSettings", "courseCredits");
                        courseCreditsPercent = settings.getResponseOptionString("walletSettings", "courseCreditsPercent");
                    }
                    courseEntity.setProductVariant(false);
                    if (countryPricingObject.has("galridex:productVariants")) {
                        // An empty variants array still reaches parseProductVariants, which
                        // returns an empty list, but the course is marked as having no pricing
                        // plan.
                        if (countryPricingObject.optJSONArray("galridex:productVariants").length() == 0) {
                            courseEntity.setPricingPlanAdded(false);
                        }
                        ArrayList<ProductVariant> productVariants = parseProductVariants(countryPricingObject.optJSONArray("galridex:productVariants"), vgst, taxesIncluded,
                                courseCreditsEnabled, courseCredits, courseCreditsPercent, currencyAlias);
                        // The variant picker is needed unless there is exactly one product with
                        // exactly one validity option. An empty list gives true, because the first
                        // condition fails.
                        courseEntity.setProductVariant(!((productVariants.size()==1) && (productVariants.get(0).getValidityVariants().size()==1)));
                        courseEntity.setProductVariants(productVariants);
                        // One subscription-capable product is enough to allow subscription for the
                        // whole course.
                        for (ProductVariant pv : productVariants) {
                            if (pv.isAllowSubscription()) {
                                courseEntity.setAllowSubscription(true);
                                break;
                            }
                        }
                    } else {
                        courseEntity.setProductVariant(false);
                        courseEntity.setAllowSubscription(false);
                    }
                    // Android availability in a country entry defaults to false, so it must be set
                    // on that entry.
                    boolean androidAvailable = countryPricingObject.optBoolean("galridex:availableForAndroid", false);
                    courseEntity.setAvailableOnAndroid(androidAvailable);

                    courseEntity.setPrice(countryPricingObject.optString("galridex:price","0"));
                    courseEntity.setMrp(countryPricingObject.optString("galridex:mrp","0"));
                    // Same discount rule as for variants: percent off mrp, kept at 0 when mrp is
                    // missing or zero.
                    if (countryPricingObject.has("galridex:price") && countryPricingObject.has("galridex:mrp") && countryPricingObject.getDouble("galridex:mrp") != 0) {
                        try {
                            disc = (100 - ((countryPricingObject.getDouble("galridex:price") * 100) / countryPricingObject.getDouble("galridex:mrp")));
                        }
                        catch (ArithmeticException e) {
                            System.out.println("Division by zero not Possible!");
                        }
                    }
                    courseEntity.setDiscount(dec.format(disc));
                    // Same pre-tax rule as for variants, using the course or fallback rate in
                    // vgst.
                    if (!taxesIncluded && vgst > 0) {
                        if (countryPricingObject.getDouble("galridex:price")>0) {
                            double val = (countryPricingObject.getDouble("galridex:price") * 100) / (100 + vgst);
                            courseEntity.setPriceWithoutTax(dec.format(val));
                        }
                    }
                    courseEntity.setCourseCreditLabel("");
                    /* Setup course credit label for direct price. */
                    if ((countryPricingObject.optDouble("galridex:price",0)>0)&&(courseCreditsEnabled&&(courseCredits.isEmpty()||!courseCredits.equals("0"))&&(courseCreditsPercent.isEmpty()||!courseCreditsPercent.equals("0")))) {
                        if (!courseCreditsPercent.isEmpty()) {
                            double maxAmount = Double.parseDouble(courseCreditsPercent)*countryPricingObject.getDouble("galridex:price")*0.01;
                            if (!courseCredits.isEmpty()) {
                                if (Double.parseDouble(courseCredits)<maxAmount) {
                                    courseEntity.setCourseCreditLabel(courseCredits+ " "+currencyAlias+ " as Cashback");
                                } else {
                                    courseEntity.setCourseCreditLabel(courseCreditsPercent+"% CASHBACK Against Payments made for this course.");
                                }
                            }
                        } else {
                            if (!courseCredits.isEmpty()) {
                                courseEntity.setCourseCreditLabel(courseCredits+ " "+currencyAlias+ " as Cashback");
                            }
                        }
                    }
                    // In this path the cart JSON gets prices as numbers and the discount formatted
                    // with two decimals.
                    productObj.put("price", countryPricingObject.optDouble("galridex:price", 0));
                    productObj.put("mrp", countryPricingObject.optDouble("galridex:mrp", 0));
                    productObj.put("discount", dec.format(disc));

                } else {
                    courseEntity.setAvailableOnAndroid(false);
                }
            } else {

                // Top-level pricing repeats the country rules on resource keys, with the same
                // credit source rules and the same variant handling.
                String courseCredits = "";
                String courseCreditsPercent = "";
                if (resource.has("galridex:courseCredits")) {
                    courseCredits = resource.optString("galridex:courseCredits","");
                    courseCreditsPercent = resource.optString("galridex:courseCreditsPercent","");
                } else {
                    /* Check inside walletSettings for courseCredits override param. */
                    courseCredits = settings.getResponseOptionString("walletSettings", "courseCredits");
                    courseCreditsPercent = settings.getResponseOptionString("walletSettings", "courseCreditsPercent");
                }

                if (resource.has("galridex:productVariants")) {
                    if (resource.optJSONArray("galridex:productVariants").length() == 0) {
                        courseEntity.setPricingPlanAdded(false);
                    }
                    ArrayList<ProductVariant> productVariants = parseProductVariants(resource.optJSONArray("galridex:productVariants"), vgst, taxesIncluded,
                            courseCreditsEnabled, courseCredits, courseCreditsPercent, currencyAlias);
                    courseEntity.setProductVariant(!((productVariants.size()==1) && (productVariants.get(0).getValidityVariants().size()==1)));
                    courseEntity.setProductVariants(productVariants);
                    for (ProductVariant pv : productVariants) {
                        if (pv.isAllowSubscription()) {
                            courseEntity.setAllowSubscription(true);
                            break;
                        }
                    }
                } else {
                    courseEntity.setProductVariant(false);
                    courseEntity.setAllowSubscription(false);
                }

                boolean androidAvailable = resource.optBoolean("galridex:availableForAndroid", false);
                courseEntity.setAvailableOnAndroid(androidAvailable);
                courseEntity.setPrice(resource.optString("galridex:price","0"));
                courseEntity.setMrp(resource.optString("galridex:mrp","0"));
                double disc = 0;
                if (resource.has("galridex:price") && resource.has("galridex:mrp") && resource.getDouble("galridex:mrp") != 0) {
                    try {
                        disc = (100 - ((resource.getDouble("galridex:price") * 100) / resource.getDouble("galridex:mrp")));
                    }
                    catch (ArithmeticException e) {
                        System.out.println("Division by zero not Possible!");
                    }
                }
                courseEntity.setDiscount(dec.format(disc));
                if (!taxesIncluded && vgst > 0) {
                    if (resource.getDouble("galridex:price")>0) {
                        double val = (resource.getDouble("galridex:price") * 100) / (100 + vgst);
                        courseEntity.setPriceWithoutTax(dec.format(val));
                    }
                }
                /* Setup course credit label for direct price. */
                courseEntity.setCourseCreditLabel("");
                if ((resource.optDouble("galridex:price",0)>0)&&(courseCreditsEnabled&&(courseCredits.isEmpty()||!courseCredits.equals("0"))&&(courseCreditsPercent.isEmpty()||!courseCreditsPercent.equals("0")))) {
                    if (!courseCreditsPercent.isEmpty()) {
                        double maxAmount = Double.parseDouble(courseCreditsPercent)*resource.getDouble("galridex:price")*0.01;
                        if (!courseCredits.isEmpty()) {
                            if (Double.parseDouble(courseCredits)<maxAmount) {
                                courseEntity.setCourseCreditLabel(courseCredits+ " "+currencyAlias+ " as Cashback");
                            } else {
                                courseEntity.setCourseCreditLabel(courseCreditsPercent+"% CASHBACK Against Payments made for this course.");
                            }
                        }
                    } else {
                        if (!courseCredits.isEmpty()) {
                            courseEntity.setCourseCreditLabel(courseCredits+ " "+currencyAlias+ " as Cashback");
                        }
                    }
                }
                productObj.put("price", resource.optDouble("galridex:price", 0));
                productObj.put("mrp", resource.optDouble("galridex:mrp", 0));
                // Here the cart discount is raw double text, for example "25.0", while the entity
                // keeps "25.00".
                productObj.put("discount", disc+"");
            }
            courseEntity.setAuthor("");
            // Cart fields shared by every path. A missing title throws, which skips saving the
            // cart JSON.
            productObj.put("id", courseObject.getString("_id"));
            productObj.put("title", resource.getString("galridex:title"));
            productObj.put("quantity", "1");
            productObj.put("pubId",  resource.optString("galridex:pubId", ""));
            productObj.put("pubProductId", resource.optString("galridex:pubProductId", ""));
            courseEntity.setBookJsonObject(productObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return courseEntity;
    }

    /**
     * Combines 5 random alphanumerics, the current time in milliseconds and the process-wide
     * counter. Two calls in the same millisecond still differ through the counter.
     */
    public static String generateUniqueId() {
        Calendar calendar = Calendar.getInstance();
        String uniqueId = org.apache.commons.lang3.RandomStringUtils.randomAlphanumeric(5) + calendar.getTimeInMillis() + String.valueOf(idCounter.getAndIncrement());
        return uniqueId;
    }

    /**
     * Fills a ReviewsEntity from a review. status, reviewtext, userId, userName, isFeatured,
     * isVerifiedPurchase and createdDate.$date are required. If one is missing, the exception is
     * printed and the fields set so far are kept. The date goes through formatRelativeTime with
     * the caller's formatter.
     */
    public static ReviewsEntity parseReview(JSONObject reviewObj, SimpleDateFormat simpleDateFormat, boolean isMyReview) {
        ReviewsEntity entity = new ReviewsEntity();
        try {
            entity.setId(reviewObj.optString("_id", ""));
            entity.setStatus(reviewObj.getString("status"));
            entity.setReviewTextm(reviewObj.getString("reviewtext"));
            entity.setRating(reviewObj.optInt("rating", 0));
            entity.setOwnerId(reviewObj.getString("userId"));
            entity.setOwnerName(reviewObj.getString("userName"));
            entity.setFeatured(reviewObj.getBoolean("isFeatured"));
            entity.setVerifiedPurchase(reviewObj.getBoolean("isVerifiedPurchase"));
            entity.setMyReview(isMyReview);
            JSONObject createdDate = reviewObj.getJSONObject("createdDate");
            String eventDate = createdDate.getString("$date");
            eventDate = AppUtils.formatRelativeTime(eventDate, simpleDateFormat);
            entity.setCreatedDate(eventDate);
            entity.setProfileImageUrl("https://content-server.example/readerapi/" +
                    "profile/" + reviewObj.getString("userId") + "/thumb");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Schedules the launcher activity to start again shortly and then ends the process. A null
     * context, missing PackageManager or missing launch intent only logs a message, and the app
     * keeps running.
     */
    public static void restartApp(Context context) {
        String TAG = "doRestart";
        try {
            //check if the context is given
            if(context!=null){
                //fetch the packagemanager so we can get the default launch activity
                PackageManager pm = context.getPackageManager();
                //check if we got the PackageManager
                if(pm!=null){
                    //create the intent with the default start activity for your application
                    Intent mStartActivity = pm.getLaunchIntentForPackage(
                            context.getPackageName()
                    );
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // FLAG_CANCEL_CURRENT cancels an existing equivalent PendingIntent before creating this one.
                        int mPendingIntentID = 223344;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentID, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // The alarm fires 100 ms after now on the wall clock, giving the process
                        // time to exit before the launcher activity restarts.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        // System.exit ends the process at once, so nothing after this call runs.
                        System.exit(0);
                    }else{
                        AppLogger.logInfo(TAG, "Was not able to restart application, mStartActivity null");
                    }
                }else{
                    AppLogger.logInfo(TAG, "Was not able to restart application, PM null");
                }
            }else{
                AppLogger.logInfo(TAG, "Was not able to restart application, Context null");
            }
        }catch(Exception ex){
            AppLogger.logInfo(TAG, "Was not able to restart application");
        }
    }

    /**
     * &nbsp; becomes a plain space before matching. Only lowercase letters and digits, at least
     * two, form a tag, so "#Exam" is not linked. \B rejects a word character before "#". The
     * lookahead rejects tags followed by symbols such as "-" or "/", or by punctuation and then a
     * word character. "#maths." at a sentence end is still linked. A # after & (a numeric entity
     * such as &#39;) or inside a tag (an attribute such as color="#ff0000") is not a tag either.
     */
    private static String linkifyHashtags(String textHtml) {

        // Replacing &nbsp; first lets a tag right before a non-breaking space still end at a word
        // boundary.
        textHtml = textHtml.replace("&nbsp;"," ");

        Matcher matcher = Pattern.compile("(?<!&)\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w|[^<]*>)").matcher(textHtml);
        StringBuffer html = new StringBuffer(textHtml.length());
        while(matcher.find()) {
            String hashTag = matcher.group(1);
            // The replacement string is parsed for "$" and "\" escapes. Tags hold only a-z and
            // 0-9, so the text is safe to pass directly.
            matcher.appendReplacement(html, "<a href='readerapp://reader.example/" + hashTag + "'>#" + hashTag + "</a>");
        }
        matcher.appendTail(html);

        return html.toString();
    }

    /**
     * Returns the index of the first entry equal to str, ignoring case. When nothing matches it
     * returns 0.
     */
    public static int indexOfIgnoreCase(final String str, final List<String> strSet)
    {
        for (int i = 0; i < strSet.size(); i++)
        {
            if (strSet.get(i).equalsIgnoreCase(str)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Builds a store item of the given type from a product. It sets type-specific fields, an
     * author line for eBooks and assessments, prices and discount, and the cart JSON. A
     * JSONException is printed and the partly filled entity is returned.
     */
    public static BookEntity parseStoreProduct(JSONObject object, String type, String countryCode) {
        BookEntity entity = new BookEntity();
        JSONObject productObj = new JSONObject();
        try {
            JSONObject resource = object.getJSONObject("galridex:resource");
            String suffix = "/cover";
            if (resource.has("galridex:coverVersion")) {
                String coverVersion = resource.getString("galridex:coverVersion");
                suffix =  "/cover?v="+coverVersion;
            }
            entity.setProductType(type);
            // For eBooks the cover and existing-book id come from the resource "id", not from the
            // product "_id".
            if (type.equalsIgnoreCase("eBooks")) {
                entity.setThumbnailUrl("https://content-server.example/readerapi/" +
                        "books/" + resource.getString("id") + suffix);
                entity.setBookIdExist(resource.getString("id"));
                // The language code becomes its display name in the device locale, so "en" shows
                // as "English" on an English device.
                entity.setDisplayLanguage(new Locale(resource.optString("galridex:language"), "").getDisplayLanguage());
                String bookType = resource.optString("galridex:format","");
                entity.setBookType(bookType);
                String webUrlId = resource.optString("galridex:bookUrl","");
                entity.setWebUrlId(webUrlId);
                boolean hasSample = object.optBoolean("sampleAvailable", false);
                entity.setIsSample(hasSample);
                if (resource.has("galridex:downloadSize")) {
                    DecimalFormat dec = new DecimalFormat("0.0");
                    // Size divides by 1024 * 1000, so 5,120,000 bytes shows "5.0MB".
                    double sizeInMb =resource.getDouble("galridex:downloadSize")/(1024 * 1000);
                    String size = dec.format(sizeInMb) +"MB";
                    entity.setSizeInMb(size);
                }
            } else if (type.equalsIgnoreCase("packages")){
                entity.setThumbnailUrl("https://content-server.example/readerapi/packages/" + object.getString("_id") + suffix);
                entity.setBookId("");
                entity.setUserCount(object.optInt("usersCount", -1));
                String webUrlId = resource.optString("galridex:packageUrl","");
                entity.setWebUrlId(webUrlId);
            } else if (type.equalsIgnoreCase("assessments")){
                entity.setThumbnailUrl("https://content-server.example/readerapi/assessments/" + object.getString("_id") + suffix);
                entity.setBookId("");
                String webUrlId = resource.optString("galridex:assessmentUrl","");
                entity.setWebUrlId(webUrlId);
                entity.setTotalQuestionCount(resource.getString("galridex:totalQuestions"));
            } else if (type.equalsIgnoreCase("videos")){
                String videoType = resource.optString("galridex:type","");
                entity.setBookType(videoType);
                String videoWebId = resource.optString("galridex:videoUrl","");
                entity.setWebUrlId(videoWebId);
                // A stored video link takes priority for both thumbnail and playback URL.
                // Otherwise an uploaded thumbnail means the video is streamed from the server's
                // index.m3u8 playlist.
                if (resource.has("galridex:youtubeLink")) {
                    String youtubeUrl = getYoutubeThumbnailUrl(resource.getString("galridex:youtubeLink"));
                    entity.setThumbnailUrl(youtubeUrl);
                    String youtubeVideoUrl = resource.optString("galridex:youtubeLink");
                    entity.setVideoUrl(youtubeVideoUrl);
                } else if (resource.has("galridex:uploadVideoThumb")) {

                    entity.setThumbnailUrl("https://content-server.example/readerapi/videos/" + object.getString("_id") + suffix);
                    String playlistFile = "/index.m3u8";
                    String postUrl = ApiClient.serverUrl("https://content-server.example/readerapi/") + "v1/videos/"+object.getString("_id")+ playlistFile;
                    entity.setVideoUrl(postUrl);
                }
                String subjectType = resource.optString("galridex:subject-category","");
                entity.setSubject(subjectType);
                int duration = resource.optInt("galridex:duration",0);
                entity.setVideoDuration(duration);
                String language = resource.optString("galridex:language","");
                entity.setDisplayLanguage(language);
            } else if (type.equalsIgnoreCase("courses")) {
                entity.setThumbnailUrl("https://content-server.example/readerapi/courses/" + object.getString("_id") + suffix);
                String webUrlId = resource.optString("galridex:courseUrl", "");
                entity.setWebUrlId(webUrlId);
                entity.setUserCount(object.optInt("usersCount", -1));
                entity.setDiscussionCount(object.optInt("discussionsCount", -1));
                String courseType = resource.optString("galridex:courseType","normal");
                entity.setCourseType(courseType);
                String language = resource.optString("galridex:language","");
                entity.setDisplayLanguage(language);
                boolean availableForMarket = resource.optBoolean("galridex:availableForMarket", true);
                entity.setAvailableForMarket(availableForMarket);
                boolean hasPhysicalGoods = resource.optBoolean("galridex:containPhysicalGoods", false);
                entity.setHasPhysicalGoods(hasPhysicalGoods);
                // Only "date" and "viewingHours" carry a validity value here; every other type,
                // including the default "days", stores "".
                String validityType = resource.optString("galridex:validityType", "days");
                entity.setValidityType(validityType);
                String validity = "";
                if (validityType.equalsIgnoreCase("date")) {
                    validity = resource.optString("galridex:validityDate", "");
                    entity.setValidity(validity);
                } else if (validityType.equalsIgnoreCase("viewingHours")) {
                    validity = resource.optString("galridex:validityHours", "");
                    entity.setValidity(validity);
                } else {
                    entity.setValidity(validity);
                }
            }
            entity.setTitle(resource.optString("galridex:title", ""));
            entity.setPublisher(resource.optString("galridex:publisher",""));
            entity.setDescription(resource.optString("galridex:description",""));
            entity.setBookId(object.getString("_id"));

            StringBuilder prefix = new StringBuilder("");
            if (type.equalsIgnoreCase("eBooks")
                    || type.equalsIgnoreCase("assessments")) {
                // eBooks and assessments require "galridex:authors". The author may be a single
                // string or an array; both become one comma-separated text.
                if (resource.getJSONObject("galridex:authors").has("galridex:author")) {
                    JSONArray authorsJsonArr;
                    if (resource.getJSONObject("galridex:authors").get("galridex:author") instanceof JSONArray) {
                        authorsJsonArr = resource.getJSONObject("galridex:authors").getJSONArray("galridex:author");
                    } else {
                        authorsJsonArr = new JSONArray();
                        authorsJsonArr.put(resource.getJSONObject("galridex:authors").getString("galridex:author"));
                    }

                    for (byte aa = 0; aa < authorsJsonArr.length(); aa++) {
                        String authorname = authorsJsonArr.getString(aa);
                        prefix.append(",");
                        prefix.append(authorname);
                    }

                    // Each author was written with a leading comma, so cutting the first character
                    // leaves "A,B".
                    prefix = new StringBuilder(prefix.substring(1));
                }
            }
            entity.setAuthor(prefix.toString());

            double disc = 0;
            // Pricing follows the same three cases as parseCourseProduct: this country's entry, no
            // country table or code, or a table without this country.
            if ((countryCode != null) && (resource.has("galridex:countryPricing"))) {
                if (resource.getJSONObject("galridex:countryPricing").has(countryCode)) {
                    JSONObject countryPricingObject = resource.getJSONObject("galridex:countryPricing").getJSONObject(countryCode);
                    boolean androidAvailable = countryPricingObject.optBoolean("galridex:availableForAndroid", false);
                    entity.setAvailableOnAndroid(androidAvailable);
                    entity.setPrice(countryPricingObject.optString("galridex:price", "0"));
                    entity.setMrp(countryPricingObject.optString("galridex:mrp", "0"));
                    // Prices are read as text and parsed, so numbers stored either as strings or
                    // as numbers work. Price 750 and mrp 1000 give a discount of 25.0.
                    if (countryPricingObject.has("galridex:price") && countryPricingObject.has("galridex:mrp") && Double.parseDouble(countryPricingObject.getString("galridex:mrp")) != 0) {
                        try {
                            disc = (100 -
                                    (((Double.parseDouble(countryPricingObject.getString("galridex:price"))) * 100) /
                                            (Double.parseDouble(countryPricingObject.getString("galridex:mrp")))));
                        }
                        catch (ArithmeticException e) {
                            System.out.println("Division by zero not Possible!");
                        }
                    }
                    // The discount is kept as raw double text, for example "25.0", in both the
                    // entity and the cart JSON.
                    entity.setDiscount(disc+"");
                    productObj.put("price", Double.parseDouble(countryPricingObject.getString("galridex:price")));
                    productObj.put("mrp", Double.parseDouble(countryPricingObject.getString("galridex:mrp")));
                    productObj.put("discount", disc+"");
                } else {
                    //if countryPricing array exists but it does not contain a particular country
                    entity.setAvailableOnAndroid(false);

                }
            } else {
                //countryPricing array doesn't exist, book is visible to all and pricing is top level.
                boolean androidAvailable = resource.optBoolean("galridex:availableForAndroid", false);
                entity.setAvailableOnAndroid(androidAvailable);
                entity.setPrice(resource.optString("galridex:price", "0"));
                entity.setMrp(resource.optString("galridex:mrp", "0"));
                if (resource.has("galridex:price") && resource.has("galridex:mrp") && Double.parseDouble(resource.getString("galridex:mrp")) != 0) {
                    try {
                        disc = (100 -
                                (((Double.parseDouble(resource.getString("galridex:price"))) * 100) /
                                        (Double.parseDouble(resource.getString("galridex:mrp")))));
                    }
                    catch (ArithmeticException e) {
                        System.out.println("Division by zero not Possible!");
                    }
                }
                entity.setDiscount(disc+"");
                productObj.put("price", Double.parseDouble(resource.getString("galridex:price")));
                productObj.put("mrp", Double.parseDouble(resource.getString("galridex:mrp")));
                productObj.put("discount", disc+"");
            }

            int pid;
            // The type match is exact and case-sensitive, unlike the checks above. A type such as
            // "ebooks" gets pid -1 and no cart "type" entry.
            switch (type) {
                case "videos":
                    pid = 3;
                    break;
                case "courses":
                    pid = 4;
                    break;
                case "eBooks":
                    pid = 0;
                    break;
                case "assessments":
                    pid = 1;
                    break;
                case "packages":
                    pid = 2;
                    break;
                default:
                    pid = (-1);
                    break;
            }
            switch (pid) {
                case 0:
                    // Books also carry the resource "id" as "eid" in the cart JSON.
                    productObj.put("type", "book");
                    //noinspection SpellCheckingInspection
                    productObj.put("eid",resource.optString("id",""));
                    break;
                case 1:
                    productObj.put("type", "assessment");
                    break;
                case 2:
                    productObj.put("type", "package");
                    break;
                case 3:
                    productObj.put("type", "video");
                    break;
                case 4:
                    productObj.put("type", "course");
                    break;
            }
            // Cart fields shared by every type. "galridex:title" is required here even though the
            // entity title above is optional.
            productObj.put("id", object.getString("_id"));
            productObj.put("title", resource.getString("galridex:title"));
            productObj.put("quantity", "1");
            productObj.put("pubId",  resource.optString("galridex:pubId", ""));
            productObj.put("pubProductId", resource.optString("galridex:pubProductId", ""));
            entity.setBookJsonObject(productObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * @param str String value
     * @return index of the first case-insensitive match, or 0 if none
     */
    public static int indexOfIgnoreCaseArray(final String str, final String[] strSet) {
        for (int i = 0; i < strSet.length; i++)
        {
            if (strSet[i].equalsIgnoreCase(str)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Converts a store content URL into a listing query. For the path
     * "/store/content/courses/Science/Physics" with query "lang=en&sortBy=lowprice", it sets type
     * and title to "courses", filter1 to "Science", filter2 to "Physics" and level to 2. It also
     * sets the language to ["en"], sort to price ascending and the label to " Lang". On a parse
     * failure the partly filled entity is returned.
     */
    public static StoreHomeEntity parseStoreHomeFromUrl(String url, String appName) {
        StoreHomeEntity entity = new StoreHomeEntity();
        try {
            // Query values are decoded from the raw URL before the whole URL is decoded, so an
            // encoded "&" or "=" inside a value stays part of that value.
            HashMap<String, String> urlExtras = AppUtils.parseQueryParams(url);
            url = URLDecoder.decode(url, "UTF-8");
            String[] urlA = url.split("\\?");
            url = urlA.length > 1 ? urlA[0] : url;
            String type;
            if (url.startsWith("learn://" + appName)) {
                type = "learn://" + appName;
                url = url.replace(type, "");
            } else if (url.startsWith("https://" + appName)) {
                type = "https://" + appName;
                url = url.replace(type, "");
            } else if (url.startsWith("http://" + appName)) {
                type = "http://" + appName;
                url = url.replace(type, "");
            } else if (url.startsWith(appName)) {
                type = appName;
                url = url.replace(type, "");
            }
            // The first segment after "/store/content/" is the content type. Each further segment
            // becomes filter1, filter2 and so on, and the level is the number of such segments.
            String urlLink = url.replace("/store/content/", "");
            String[] itemsA = urlLink.split("/");
            entity.setTitle(itemsA[0]);
            entity.setType(itemsA[0]);
            byte pos = 0;
            JSONObject queryObj = new JSONObject();
            for (byte x = 1; x < itemsA.length; x++) {
                String fid = "galridex:resource.galridex:filter" + x;
                queryObj.put(fid, itemsA[x]);
                pos = x;
            }
            String label = "";
            String sortDir = "-1";
            String sortBy = "createdDate";
            // HashMap order is not defined, so with several filters the label order, such as
            // "Lang, Price" versus "Price, Lang", can vary.
            for (Map.Entry x : urlExtras.entrySet()) {
                List<String> langList = new ArrayList();
                // Each filter key gets a new one-element array, so values never carry over between
                // keys.
                JSONArray arr = new JSONArray(langList);
                if (x.getKey().equals("lang")) {
                    String value = x.getValue().toString();
                    arr.put(value);
                    queryObj.put("galridex:resource.galridex:language", arr);
                    label += ", Lang";
                }
                List<String> authorList = new ArrayList();
                arr = new JSONArray(authorList);
                if (x.getKey().equals("author")) {
                    String value = x.getValue().toString();
                    arr.put(value);
                    queryObj.put("galridex:resource.galridex:authors.galridex:author", arr);
                    label += ", Author";
                }
                List<String> publisherList = new ArrayList();
                arr = new JSONArray(publisherList);
                if (x.getKey().equals("publisher")) {
                    String value = x.getValue().toString();
                    arr.put(value);
                    queryObj.put("galridex:resource.galridex:publisher", arr);
                    label += ", Publisher";
                }
                if (x.getKey().equals("price")) {
                    String value = x.getValue().toString();
                    value = value.replaceAll("\\s+", "");
                    queryObj.put("galridex:resource.galridex:price", value);
                    label += ", Price";
                }
                // "recommended" sorts by recommend level and "newlyadded" by creation date, both
                // descending. "lowprice" and "title" sort ascending, and "highprice" sorts
                // descending by price. An unknown value keeps creation date descending.
                if (x.getKey().equals("sortBy")) {
                    String priceType = x.getValue().toString();
                    int sortByKey = (-1);
                    switch (priceType) {
                        case "recommended":
                            sortByKey = 0;
                            break;
                        case "newlyadded":
                            sortByKey = 1;
                            break;
                        case "lowprice":
                            sortByKey = 2;
                            break;
                        case "highprice":
                            sortByKey = 3;
                            break;
                        case "title":
                            sortByKey = 4;
                            break;
                    }
                    switch (sortByKey) {
                        case 0:
                            sortBy = "galridex:resource.galridex:recommendLevel";
                            break;
                        case 4:
                            sortDir = "1";
                            sortBy = "galridex:resource.galridex:title";
                            break;
                        case 3:
                            sortBy = "galridex:resource.galridex:price";
                            break;
                        case 2:
                            sortDir = "1";
                            sortBy = "galridex:resource.galridex:price";
                            break;
                        case 1:
                            sortBy = "createdDate";
                            break;
                    }
                }
            }
            // Only the first comma is cut, so the label keeps a leading space, as in " Lang,
            // Author".
            if (label.length() > 0) {
                label = label.substring(1);
            }
            entity.setQueryData(queryObj.toString());
            entity.setLevel(pos);
            entity.setSortBy(sortBy);
            entity.setFilterLabel(label);
            entity.setSortDir(sortDir);
            entity.setItemList(new ArrayList<>());
        } catch (JSONException|UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Returns the installed versionName, or "" if the package lookup fails.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

   /**
    * Does the same URL-to-query work as parseStoreHomeFromUrl, but for one store-home section. The
    * title comes from the section's label and the type from libType. The URL is not stripped of
    * any host, so it is expected to be a path beginning with "/store/content/".
    */
   public static StoreHomeEntity parseStoreHomeItem(JSONObject homeObj, String libType) {
        StoreHomeEntity item = new StoreHomeEntity();

       try {
           String label = homeObj.getString("label");
           item.setTitle(label);
           item.setType(libType);
           String url = homeObj.getString("url");
           HashMap<String, String> urlExtras = AppUtils.parseQueryParams(url);

           url = URLDecoder.decode(url, "UTF-8");
           String[] urlA = url.split("\\?");
           url = urlA.length > 1 ? urlA[0] : url;

           String urlLink = url.replace("/store/content/", "");
           String[] itemsA = urlLink.split("/");
           byte pos = 0;
           JSONObject queryObj = new JSONObject();
           for (byte x = 1; x < itemsA.length; x++) {
               String fid = "galridex:resource.galridex:filter" + x;
               queryObj.put(fid, itemsA[x]);
               pos = x;
           }
           String label1 = "";
           String sortDir = "-1";
           String sortBy = "createdDate";
           for (Map.Entry x : urlExtras.entrySet()) {
               List<String> langList = new ArrayList();
               JSONArray arr = new JSONArray(langList);
               if (x.getKey().equals("lang")) {
                   String value = x.getValue().toString();
                   arr.put(value);
                   queryObj.put("galridex:resource.galridex:language", arr);
                   label1 += ", Lang";
               }
               List<String> authorList = new ArrayList();
               arr = new JSONArray(authorList);
               if (x.getKey().equals("author")) {
                   String value = x.getValue().toString();
                   arr.put(value);
                   queryObj.put("galridex:resource.galridex:authors.galridex:author", arr);
                   label1 += ", Author";
               }
               List<String> publisherList = new ArrayList();
               arr = new JSONArray(publisherList);
               if (x.getKey().equals("publisher")) {
                   String value = x.getValue().toString();
                   arr.put(value);
                   queryObj.put("galridex:resource.galridex:publisher", arr);
                   label1 += ", Publisher";
               }
               if (x.getKey().equals("price")) {
                   String value = x.getValue().toString();
                   value = value.replaceAll("\\s+", "");
                   queryObj.put("galridex:resource.galridex:price", value);
                   label1 += ", Price";
               }
               if (x.getKey().equals("sortBy")) {
                   String priceType = x.getValue().toString();
                   int sortByKey = (-1);
                   switch (priceType) {
                       case "recommended":
                           sortByKey = 0;
                           break;
                       case "newlyadded":
                           sortByKey = 1;
                           break;
                       case "lowprice":
                           sortByKey = 2;
                           break;
                       case "highprice":
                           sortByKey = 3;
                           break;
                       case "title":
                           sortByKey = 4;
                           break;
                   }
                   switch (sortByKey) {
                       case 0:
                           sortBy = "galridex:resource.galridex:recommendLevel";
                           break;
                       case 4:
                           sortDir = "1";
                           sortBy = "galridex:resource.galridex:title";
                           break;
                       case 3:
                           sortBy = "galridex:resource.galridex:price";
                           break;
                       case 2:
                           sortDir = "1";
                           sortBy = "galridex:resource.galridex:price";
                           break;
                       case 1:
                           sortBy = "createdDate";
                           break;
                   }
               }
           }
           if (label1.length() > 0) {
               label1 = label1.substring(1);
           }
           item.setFilterLabel(label1);
           item.setQueryData(queryObj.toString());
           item.setLevel(pos);
           item.setSortBy(sortBy);
           item.setSortDir(sortDir);
           item.setItemList(new ArrayList<>());
           // Each section starts with skip -12 and not loading, so a fresh paging state is set
           // before its items are fetched.
           item.setSkip(-12);
           item.setIsLoading(false);
       } catch ( JSONException|UnsupportedEncodingException e) {
           e.printStackTrace();
       }

        return item;
    }

    /**
     * Looks up a finished download by its DownloadManager id and returns its local URI as text, or
     * "" when no row matches.
     */
    public static String getDownloadedFilePath(Context context, String downloadedId) {

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // downloadedId must be decimal text; anything else throws NumberFormatException to the
        // caller.
        long downloadID = Long.parseLong(downloadedId);
        String pathUri =  "";
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadID);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            pathUri= cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        }
        // The cursor is closed in both the found and not-found cases.
        cursor.close();
        return pathUri;
    }

    /**
     * This method converts dp unit to equivalent device specific value in pixels.
     *
     * @param dp
     *            A value in dp (Device independent pixels).
     *
     * @return A int value to represent Pixels equivalent to dp according to
     *         device
     */
    public static int dpToPx(Context context,int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. 10 dp at density 2.625 gives
        // 26.25 + 0.5, which becomes 26.
        return (int)(dp * density + 0.5f);
    }

    /**
     * Builds a custom-tab intent in the app's primary color, pinned to a browser package. It
     * returns null when no app handles a browsable http view, so callers must have another way to
     * open the link.
     */
    public static CustomTabsIntent getCustomTabsIntent(Context context) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(context.getResources().getColor(R.color.colorPrimary));
        CustomTabsIntent customTabsIntent1 = builder.build();

        // Prefer Chrome; otherwise use the first browser that handles http links
        PackageManager pm = context.getPackageManager();
        Intent activityIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));
        boolean chromeFound = false;
        String defaultViewHandlerPackageName = null;
        // Only the first activity the package manager resolves is examined. Its package is used
        // directly, or the preferred browser package if that is the first one.
        Iterator<ResolveInfo> iterator = pm.queryIntentActivities(activityIntent, 0).iterator();
        if (iterator.hasNext()) {
            defaultViewHandlerPackageName = iterator.next().activityInfo.packageName;
            if (TextUtils.equals(defaultViewHandlerPackageName, "com.android.chrome")) {
                chromeFound = true;
                customTabsIntent1.intent.setPackage("com.android.chrome");
                defaultViewHandlerPackageName = null;
            }
        }

        if (chromeFound) {
            return customTabsIntent1;
        }
        // Chrome is not the first browser
        if (defaultViewHandlerPackageName != null) {
            customTabsIntent1.intent.setPackage(defaultViewHandlerPackageName);
            return customTabsIntent1;
        }
        // Null tells openLink to fall back to the in-app web view.
        return null;
    }

    /**
     * Opens the email verification screen only when the organisation requires verification, a user
     * is logged in and the user's emailVerified flag is false.
     */
    public static void promptEmailVerification(Context context) {
        AppSettingsStore settings = AppSettingsStore.getInstance(context);
        if (settings.isOrganisationOptionEnabled("userEmailVerify")) {
            if (settings.isLoggedIn()) {
                if (!settings.getUserJsonBoolean("emailVerified")) {
                    Intent intent = new Intent(context, VerifyEmailActivity.class);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Maps a few currency codes to their symbols. Any other code is returned unchanged, so "JPY"
     * stays "JPY". A null code throws NullPointerException in the string switch.
     */
    public static String getCurrencySymbol(String configurationCurrency) {
        String currencySymbol = "";
        switch (configurationCurrency) {
            case "INR":
                currencySymbol = "\u20b9" ;
                break;
            case "AUD" :
                currencySymbol = "A$";
                break;
            case "EUR":
                currencySymbol = "\u20ac";
                break;
            case "GBP" :
                currencySymbol = "\u00a3";
                break;
            case "USD" :
                currencySymbol = "$";
                break;
            case "AED" :
                currencySymbol = "AED";
                break;
            case "NGN" :
                currencySymbol = "\u20a6";
                break;
            case "ZAR" :
                currencySymbol = "R";
                break;
            default:
                currencySymbol = configurationCurrency;
                break;
        }
        return currencySymbol;
    }

    /**
     * Sorts JSONArray, newer dates first, and keeps the first six entries
     * @param list
     */
    public static JSONArray sortRecentActivities(JSONArray list) throws JSONException {
        List<JSONObject> list1 = new ArrayList<>();
        for (int i = 0; i < list.length(); i++)
        {
            list1.add(list.getJSONObject(i));
        }
        // Sorts by time_stamp, newest first. If either entry lacks a readable time_stamp, the pair
        // is treated as equal.
        Collections.sort(list1,  (lhs,  rhs) -> {
            try {
                Long aLong = lhs.getLong("time_stamp");
                Long bLong = rhs.getLong("time_stamp");
                return bLong.compareTo(aLong);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        });

        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < list1.size(); i++) {
            // Only the six newest entries are copied into the result.
            if (i < 6) {
                jsonArray.put(list1.get(i));
            }
        }
        return jsonArray;
    }

    /**
     * Formats a millisecond timestamp with the given pattern in the device's default locale and
     * time zone.
     */
    public static String formatTimestamp(long videoMarkTime, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(videoMarkTime);
        return  formatter.format(calendar.getTime());
    }

    /**
     * Shows the second-login message and opens the login screen in a cleared task without history,
     * telling it the cart is not ready.
     */
    public static void redirectToLogin(Context context) {
        String message = context.getResources().getString(R.string.second_login_message);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        Intent homeIntent = new Intent(context, LoginScreenActivity.class);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        homeIntent.putExtra("IS_CART_READY", "false");
        context.startActivity(homeIntent);
    }

    /**
     * Formats a millisecond validity timestamp with the given pattern in the device's default
     * locale and zone. parseCourseBookEntity uses it with "dd-MM-yyyy".
     */
    public static String formatValidityDate(long validTillTimestamp, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(validTillTimestamp);
        return  formatter.format(calendar.getTime());
    }

    /**
     * Parses a UTC server timestamp and re-formats it in the device zone as day/month/year with
     * 12-hour time and AM/PM. An unparseable input returns "".
     */
    public static String formatIsoDateTime(String eventDate) {
        String inputFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat sdf = new SimpleDateFormat(inputFormat);
        try {
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date  = sdf.parse(eventDate);
            SimpleDateFormat destinationFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm aaa");
            destinationFormat.setTimeZone(TimeZone.getDefault());
            String formattedDate = destinationFormat.format(date);
            // Everything before any "GMT" in the formatted text is kept; text without it is
            // returned whole.
            String[] dateArray = formattedDate.split("GMT");
            return dateArray[0];

        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Prefers the SIM's ISO country code, which is usually lowercase. It falls back to the default
     * locale's country when the SIM gives none.
     */
    public static String getCountryCode(Context context) {
        final TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = manager.getSimCountryIso();
        if ((countryCode == null) || (countryCode.isEmpty())) {
            countryCode = Locale.getDefault().getCountry();
        }

        return countryCode;
    }

    /**
     * Uploads a course report as the "data" form field. It then refreshes the stored copy from the
     * server and marks it as not updated. Any failure is printed, and the stored report is left as
     * it was.
     */
    public static void syncCourseReport(JSONObject report, String courseId, AppSettingsStore settings) {
        Map<String, String> params = new HashMap();
        params.put("data", report.toString());
        try {
            ApiResponse response = ApiClient.postRequest("courses/"+courseId 
                    +"/report/update/v1", params);
            // 409 is handled like success, so the server's current report is fetched after a
            // conflict too.
            if (response.getStatusCode() == 409 || response.getStatusCode() == 200) {
                params.clear();
                response = ApiClient.sendGet("courses/"+courseId 
                        +"/report/get", params);
                if (response.getStatusCode() == 200) {
                    JSONObject reportObject  = new JSONObject();
                    reportObject.put("course_id",courseId);
                    reportObject.put("IS_REPORT_UPDATED",false);
                    reportObject.put("report", new JSONObject(response.getBody()));
                    settings.saveCourseReport(courseId,reportObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the SIM or locale country, uppercased, when the lookup gives null or empty.
     * Only NumberParseException is caught here.
     */
    public static String getPhoneCountryCode(Context context) {
        String country = null;
        AppSettingsStore settings = AppSettingsStore.getInstance(context);
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(context);
        try {
            // With no default region, only numbers in international "+" form parse. Others throw
            // NumberParseException and fall back to the SIM or locale country.
            country = phoneUtil.getRegionCodeForCountryCode(phoneUtil.parse(settings.getUserJsonString("phone"), null).getCountryCode());
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        if (country ==null || country.isEmpty()) {
            country = getCountryCode(context).toUpperCase();
        }

        return country;
    }

    /**
     * Collects the object's values in key iteration order and drops the keys.
     */
    public static JSONArray jsonObjectValuesToArray(JSONObject jsonObject) throws JSONException {
        Iterator objectKeys = jsonObject.keys();
        JSONArray jsonArray = new JSONArray();
        while (objectKeys.hasNext()) {
            jsonArray.put(jsonObject.get((String) objectKeys.next()));
        }
        return jsonArray;
    }

    /**
     * Maps the configured landing screen to a tab name. "mycourses" gives "My Courses" and "blog"
     * gives "Blog", both ignoring case. Anything else, including no setting, gives "Store".
     */
    public static String getLandingTabName(Context context) {
        String tabName = "Store";
        AppSettingsStore settings = AppSettingsStore.getInstance(context);
        String config_tabname = settings.getResponseOptionString("androidOptions", "landingScreen");
        if (config_tabname!=null && !config_tabname.isEmpty()) {
            if (config_tabname.equalsIgnoreCase("mycourses")) {
                tabName = "My Courses";
            } else if (config_tabname.equalsIgnoreCase("blog")) {
                tabName = "Blog";
            }
        }
        return tabName;
    }

    /**
     * Each element's first key becomes a key of the result, holding that element's array. A key
     * repeated in a later element replaces the earlier entry.
     */
    public static JSONObject mapArrayToObject(JSONArray courseZones) throws JSONException {
        JSONObject object =  new JSONObject();
        for (int i=0; i<courseZones.length(); i++) {
            String key = courseZones.getJSONObject(i).keys().next();
            JSONArray arr = courseZones.getJSONObject(i).getJSONArray(key.trim());
            object.put(key,arr);
        }
        return object;
    }

    /**
     * Returns the library title for the configured default library type.
     * @param context
     * @return
     */
    public static String getLibraryTitle(Context context) {
        String title = "";
        AppSettingsStore settings = AppSettingsStore.getInstance(context);

        String config_libraryval = settings.getResponseString("defaultLibrary");
        // Matching ignores case. Any other value, including an empty one, gives "My eBooks".
        if (config_libraryval.equalsIgnoreCase("assessments")) {
            title = "My Assessments";
        } else if (config_libraryval.equalsIgnoreCase("videos")) {
            title = "My Videos";
        } else if (config_libraryval.equalsIgnoreCase("courses")) {
            title = "My Courses";
        } else {
            title = "My eBooks";
        }
        return title;
    }

    /**
     * Updates one course's viewing time in the offline library copy held for the current user. It
     * returns true only when the course is found with validity type "viewingHours", and only then
     * is the copy written back. A JSON failure returns false.
     */
    public static boolean updateViewingHours(Context context, String courseId, int timeRemaining) {
        String jsonObject = OfflineStore.readData(ApplicationLevel.getInstance().getUserId(), context);
        boolean found = false;
        try {
            JSONObject object = new JSONObject(jsonObject);
            JSONObject dataObject = object.getJSONObject("data");
            JSONArray coursesArray = dataObject.getJSONArray("data");

            for (int x = 0; x < coursesArray.length(); x++) {
                JSONObject courseObject = coursesArray.getJSONObject(x);
                if (courseObject.getString("_id").equals(courseId)) {
                    // For a viewing-hours course, the remaining time is stored and validity
                    // follows it, so 0 marks the course invalid.
                    if (courseObject.getJSONObject("galridex:resource").getString("galridex:validityType").equals("viewingHours")) {
                        courseObject.put("isValid",(timeRemaining>0));
                        courseObject.put("timeRemaining", timeRemaining);
                        found = true;
                    } else {
                        // A course of any other validity type has its stored viewing time removed,
                        // so parseCourseBookEntity starts fresh for it.
                        AppSettingsStore.getInstance(context).removeCourseValidity(courseId);
                    }
                    break;
                }
            }
            // The offline copy is rewritten only after a change, so a course that was not found,
            // or was not viewing-hours based, leaves the file untouched.
            if (found) {
                OfflineStore.writeData(ApplicationLevel.getInstance().getUserId(), context, object.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return found;
    }
}
