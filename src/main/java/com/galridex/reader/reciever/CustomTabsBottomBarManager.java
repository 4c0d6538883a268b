/*
 * Adds a previous/next bar to a Chrome Custom Tab and handles taps on it. The builder attaches a
 * mutable broadcast PendingIntent that carries the course and item ids. A tap comes back to this
 * same receiver through that PendingIntent. onReceive reads which label was tapped and opens
 * either CourseTocActivity2 with ACTION "prev" or EmptyActivity with the completion and sample
 * flags. The tab's package is pinned to the first app that resolves an http view intent, or no
 * intent is returned when none does.
 */
package com.galridex.reader.reciever;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.browser.customtabs.CustomTabsIntent;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.EmptyActivity;

import java.util.Iterator;

public class CustomTabsBottomBarManager extends BroadcastReceiver {

    /**
     * Returns null when no app handles browsable http links, so callers must check before
     * launching. When a handler exists, the tab is bound to the package of the first resolved
     * handler; Chrome is matched by name but ends up bound the same way.
     */
    public static CustomTabsIntent createCustomTabsIntent(Context context, String courseId, String itemId, boolean isCompleted, String title, boolean isSample) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(context.getResources().getColor(R.color.colorPrimary));
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.next_prev_item);
        // Only the next label gets the caller's title; the previous label keeps whatever text the
        // next_prev_item layout gives it.
        views.setTextViewText(R.id.next_item_label, title);
        builder.setSecondaryToolbarViews(views, getClickableViewIds(), createClickPendingIntent(context, courseId, itemId, isCompleted, isSample));
        CustomTabsIntent customTabsIntent = builder.build();
        PackageManager pm = context.getPackageManager();
        Intent browserIntent = new Intent().setAction(Intent.ACTION_VIEW).
                addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));
        Iterator<ResolveInfo> resolves = pm.queryIntentActivities(browserIntent, 0).iterator();
        String ourPackageName = null;
        boolean hasChrome = false;
        // Only the first browser that handles http links is considered
        if (resolves.hasNext()) {
            ourPackageName = resolves.next().activityInfo.packageName;
            if (TextUtils.equals(ourPackageName,"com.android.chrome")) {
                hasChrome = true;
                customTabsIntent.intent.setPackage("com.android.chrome");
            }
        }
        if (hasChrome) {
            return customTabsIntent;
        }
        if (ourPackageName!=null) {
            customTabsIntent.intent.setPackage(ourPackageName);
            return customTabsIntent;
        }

        return null;
    }

    /**
     * These ids must exist in next_prev_item; onReceive switches on the same two ids, so a
     * clickable id added here also needs a case there.
     */
    public static int[] getClickableViewIds() {
        int[] clickableIDs = new int[2];
        clickableIDs[0] = R.id.prev_item_label;
        clickableIDs[1] = R.id.next_item_label;
        return clickableIDs;
    }

    /**
     * Extras are not part of intent equality, so an existing PendingIntent for this receiver is
     * reused: FLAG_UPDATE_CURRENT gives it this item's extras. It stays mutable so the browser can
     * add the id of the tapped view.
     */
    public static PendingIntent createClickPendingIntent(Context context, String courseId, String itemId, boolean isCompleted, boolean isSample) {
        Intent intent = new Intent(context, CustomTabsBottomBarManager.class);
        intent.putExtra("CURRENT_ITEM_ID", itemId);
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("IS_COMPLETED", isCompleted);
        intent.putExtra("IS_SAMPLE", isSample);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The browser stores the tapped view's id in this extra. When it is absent the value is
        // -1, which hits the default case and starts nothing.
        int viewId = intent.getIntExtra("android.support.customtabs.extra.EXTRA_REMOTEVIEWS_CLICKED_ID", -1);
        Intent destIntent;
        switch (viewId) {
            case R.id.prev_item_label:
                // The previous button passes only the item id, course id and ACTION "prev";
                // IS_SAMPLE and IS_COMPLETED are not forwarded on this path.
                destIntent = new Intent(context, CourseTocActivity2.class);
                destIntent.putExtra("CURRENT_ITEM_ID", intent.getStringExtra("CURRENT_ITEM_ID"));
                destIntent.putExtra("ACTION", "prev");
                destIntent.putExtra("COURSE_ID", intent.getStringExtra("COURSE_ID"));
                destIntent.putExtra("ENABLE_NEXT_ITEM", false);
                destIntent.putExtra("IS_TAB", true);
                break;
            case R.id.next_item_label:
                destIntent = new Intent(context, EmptyActivity.class);
                destIntent.putExtra("CURRENT_ITEM_ID", intent.getStringExtra("CURRENT_ITEM_ID"));
                destIntent.putExtra("IS_SAMPLE", intent.getBooleanExtra("IS_SAMPLE", false));
                destIntent.putExtra("IS_COMPLETED",intent.getBooleanExtra("IS_COMPLETED", false));
                destIntent.putExtra("COURSE_ID",intent.getStringExtra("COURSE_ID"));
                break;
            default:
                return;
        }
        // NEW_TASK is required because a receiver's Context is not an Activity. CLEAR_TOP reuses
        // an existing instance of the destination in the task rather than stacking another.
        destIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        destIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(destIntent);
    }

}
