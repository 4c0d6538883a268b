/*
 * Handles a tap on a notification. It parses the JSON in the "data" extra and sends a
 * "notification_clicked" analytics event that includes the seconds elapsed since the JSON's
 * timeInMillis. It then maps the payload's category to a destination activity, pulling course,
 * post and item ids out of the link's path and fragment. Whenever no destination is built, for
 * example for a category that needs a login when the user is logged out, it falls back to
 * SplashScreenActivity.
 */
package com.galridex.reader.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.activity.NotificationActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.utility.AppSettingsStore;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class OnNotificationClickedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Every field starts as "" so the string operations below still work when parsing stops
        // early. An empty category reaches the default case and opens the splash screen.
        String title = "", courseId = "", category = "", subLink = "", link = "", courseType = "";

        long timeToTap = 0;

        try {

            JSONObject jsonObject = new JSONObject(intent.getStringExtra("data"));

            title = jsonObject.optString("title", "");

            courseId = jsonObject.optString("courseId", "");

            category = jsonObject.optString("category", "");

            subLink = jsonObject.optString("subLink", "");

            link = jsonObject.optString("link", "");

            courseType = jsonObject.optString("courseType", "");

            long currentTime = System.currentTimeMillis();

            // getLong throws if timeInMillis is missing. Because it is read last, the fields above
            // keep their parsed values and only timeToTap stays 0.
            long notificationTime = jsonObject.getLong("timeInMillis");

            // Example: sent at 1,000,000 ms and tapped at 1,065,500 ms gives 65,500 ms, which
            // toSeconds truncates to 65.
            timeToTap = TimeUnit.MILLISECONDS.toSeconds(currentTime - notificationTime);

        } catch (JSONException e) {

            e.printStackTrace();

        }

        if (ApplicationLevel.getInstance().isAnalyticsEnabled()) {
            Analytics analytics = Analytics.with(context);

            if (analytics != null) {
                Bundle extras = intent.getExtras();
                analytics.track("notification_clicked", new Properties().putValue("userId", extras.getString("userId"))
                        .putValue("deviceCategory", AppSettingsStore.getInstance(context).getPreferenceString("device_category"))
                        .putValue("deviceType", "Android").putValue("time_to_tap",timeToTap).putValue("notification_title", extras.getString("notification_title"))
                        .putValue("notification_id", extras.getString("notification_id")));
            }
        }

        Intent intent2 = null;
        AppSettingsStore settings = AppSettingsStore.getInstance(context);

        switch (category) {
            case "WALLET":
                // For a logged-out user intent2 stays null, and the check after the switch sends
                // them to the splash screen.
                if (settings.isLoggedIn()) {
                    intent2 = new Intent(context, WalletTransactionsActivity.class);
                }
                break;
            case "NOTIFICATION":
                intent2 = new Intent(context, NotificationActivity.class);
                break;
            case "COURSE_PLAYER":
                if (link != null && settings.isLoggedIn()) {
                    intent2 = new Intent(context, CourseTocActivity2.class);
                    // The course id is the last path segment before the "/take" part of the link
                    if (link.endsWith("/take")) {
                        link = link.replace("/take", "");
                        int index = link.lastIndexOf('/');
                        courseId = link.substring(index + 1);
                    } else {
                        if (link.contains("/take#high=")) {
                            if (link.endsWith("/take#high=")) {
                                link = link.replace("/take#high=", "");
                                int index = link.lastIndexOf('/');
                                courseId = link.substring(index + 1);
                            } else {
                                // Example: "/c/abc/take#high=5,6" gives itemsAdded "5,6". Removing
                                // it leaves "/c/abc/take#high=", stripping the marker leaves
                                // "/c/abc", and courseId becomes "abc".
                                String itemsAdded = link.split("=")[1];
                                courseId = link.replace(itemsAdded, "");
                                courseId = courseId.replace("/take#high=", "");
                                int index = courseId.lastIndexOf('/');
                                courseId = courseId.substring(index + 1);
                                intent2.putExtra("ITEMS_ADDED", itemsAdded);
                            }
                        } else if (link.endsWith("/take#discussions")) {
                            link = link.replace("/take#discussions", "");
                            int index = link.lastIndexOf('/');
                            courseId = link.substring(index + 1);
                            intent2.putExtra("OPEN_DISCUSSION", true);
                        } else if (link.contains("/take#discussions-")) {
                            // Example: "/c/abc/take#discussions-p42" takes "p42" after the last
                            // '-' as the post id, strips "/take#discussions-p42", and leaves
                            // courseId "abc".
                            int subStringIndex = link.lastIndexOf('-');
                            String postId = link.substring(subStringIndex + 1);
                            link = link.replace("/take#discussions-" + postId, "");
                            int index = link.lastIndexOf('/');
                            courseId = link.substring(index + 1);
                            intent2.putExtra("OPEN_DISCUSSION", true);
                            intent2.putExtra("POST_ID", postId);
                        }else if(link.contains("/take#")){
                            String itemId = link.split("#")[1];
                            courseId = link.replace(itemId,"");
                            courseId = courseId.replace("/take#","");
                            int index = courseId.lastIndexOf('/');
                            courseId = courseId.substring(index + 1);
                            intent2.putExtra("OPEN_ITEM", itemId);
                        }
                    }
                    // These extras are shared by every COURSE_PLAYER route, so the course screen
                    // opens in online mode with the course id resolved above.
                    intent2.putExtra("IS_DOWNLOADED", false);
                    intent2.putExtra("IS_ITEM_DOWNLOADABLE", false);
                    intent2.putExtra("TITLE", "");
                    intent2.putExtra("COURSE_ID", courseId);
                    intent2.putExtra("COURSE_TYPE", "normal");
                    intent2.putExtra("IS_SAMPLE", false);
                }

                break;
            case "COURSE":
                intent2 = new Intent(context, StoreCourseDetailActivity.class);
                // A non-empty subLink is used as the course web URL; otherwise the last path
                // segment of link is used. Any courseType other than "normal", including an empty
                // one, marks the course as a package course.
                if (subLink != null && subLink.length() > 0) {
                    intent2.putExtra("COURSE_WEB_URL", subLink);
                } else {
                    int index = link.lastIndexOf('/');
                    subLink = link.substring(index + 1);
                    intent2.putExtra("COURSE_WEB_URL", subLink);
                }
                if(!courseType.equalsIgnoreCase("normal")){
                    intent2.putExtra("IS_PACKAGE_COURSE",true);
                }
                break;
            case "COURSE_DISCUSSION":
                // Without "/take#discussions" in the link or a logged-in user, intent2 stays null
                // and the splash screen opens. If the link contains the marker but matches neither
                // form, COURSE_ID falls back to the JSON courseId.
                if (link != null && settings.isLoggedIn() && link.contains("/take#discussions")) {
                    intent2 = new Intent(context, CourseTocActivity2.class);
                    intent2.putExtra("IS_DOWNLOADED", false);
                    intent2.putExtra("IS_ITEM_DOWNLOADABLE", false);
                    intent2.putExtra("TITLE", "");
                    intent2.putExtra("COURSE_TYPE", "normal");
                    intent2.putExtra("IS_SAMPLE", false);
                    if (link.endsWith("/take#discussions")) {
                        link = link.replace("/take#discussions", "");
                        int index = link.lastIndexOf('/');
                        courseId = link.substring(index + 1);
                        intent2.putExtra("OPEN_DISCUSSION", true);
                    } else if (link.contains("/take#discussions-")) {
                        int subStringIndex = link.lastIndexOf('-');
                        String postId = link.substring(subStringIndex + 1);
                        link = link.replace("/take#discussions-" + postId, "");
                        int index = link.lastIndexOf('/');
                        courseId = link.substring(index + 1);
                        intent2.putExtra("OPEN_DISCUSSION", true);
                        intent2.putExtra("POST_ID", postId);
                    }
                    intent2.putExtra("COURSE_ID", courseId);
                }
                break;
            case "BLOG_PAGE":
                // The blog id is subLink when present; otherwise it is the text after the last '/'
                // in link.
                if(subLink!=null && subLink.length()>0) {
                    intent2 = new Intent(context, NewsDetailActivity.class);
                    intent2.putExtra("blog_id", subLink);
                }else{
                    intent2 = new Intent(context, NewsDetailActivity.class);
                    int index = link.lastIndexOf('/');
                    link = link.substring(index+1);
                    intent2.putExtra("blog_id", link);
                }
                break;
            case "DISCUSSION":
                if (link != null) {
                    // The bare forum link opens the "Public Forum" tab through the splash screen,
                    // and a "#" fragment is taken as a post id. Any other link leaves intent2
                    // null.
                    if (link.endsWith("/s/discussions")) {
                        intent2 = new Intent(context, SplashScreenActivity.class);
                        intent2.putExtra("GO_TO_TAB", "Public Forum");
                    } else if (link.contains("/s/discussions#")) {
                        String postId = link.split("#")[1];
                        intent2 = new Intent(context, PostDetailActivity.class);
                        intent2.putExtra("post_id", postId);
                        intent2.putExtra("item_type", "");
                        intent2.putExtra("comment_id", "");
                    }
                }
                break;
            case "LINK":
            case "CUSTOM":
            case "CUSTOM_PAGE":
                if (link.contains("play.google.com") && link.contains("?id=")) {
                    String[] pathsArray = link.split("id=");
                    String id = pathsArray[1];
                    intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
                } else {
                    intent2 = new Intent(context, WebviewActivity.class);
                    intent2.putExtra("TITLE", title);
                    // Site pages get mobile=true appended, using '&' when the link already has a
                    // query and '?' when it does not.
                    if(link.contains("/s/pages/")){
                        if(link.contains("?")){
                            link = link + "&mobile=true";
                        }else{
                            link = link + "?mobile=true";
                        }
                    }
                    intent2.putExtra("URL", link);
                    intent2.putExtra("IS_TAB", true);
                }
                break;
            case "CATEGORY":
                intent2 = new Intent(context, StoreCategoryActivity.class);
                intent2.putExtra("ITEM_TYPE", "courses");
                intent2.putExtra("ITEM_LEVEL", "1");
                // The category title is the last path segment of the link, and the breadcrumb list
                // starts empty.
                int index = link.lastIndexOf('/');
                title = link.substring(index + 1);
                intent2.putExtra("ITEM_TITLE", title);
                intent2.putExtra("QUERY_DATA", "");
                intent2.putStringArrayListExtra("BREAD_CRUM", new ArrayList<String>());
                break;
            default:
                intent2 = new Intent(context, SplashScreenActivity.class);
                break;
        }

        // This covers every branch above that left intent2 unset, so a tap always opens some
        // screen.
        if (intent2 == null) {
            intent2 = new Intent(context, SplashScreenActivity.class);
        }
        // NEW_TASK is required when starting an activity from a receiver's Context. CLEAR_TOP
        // removes activities stacked above an existing instance of the target.
        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent2);

    }
}
