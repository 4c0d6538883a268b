/*
 * Lists notifications in a RecyclerView and turns a tapped one into navigation. Rows show an image
 * loaded through Glide, a title, message and date. Binding the last row may ask the PagingListener
 * for more data through the static pagingRequested flag. A tap reaches openNotification, which
 * switches on the category string and reads the link and sub-link. From these it builds an intent
 * for a web page, the store, a course, a blog post, a category listing, a discussion, the wallet
 * or the course player. A web link opened in a custom tab returns without an intent, and any case
 * left without one starts the splash screen.
 */
package app.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.activity.NotificationActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.entities.NotificationEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<NotificationEntity> notifications;
    private final RequestManager glide;
    private final Context context;
    private final PagingListener listener;
    /**
     * Static, so one request from any instance blocks requests from all of them until something
     * clears it.
     */
    public static boolean pagingRequested = false;


    private boolean isLastItem(int pos) {
        // True only for the final index; with an empty list no position matches.
        return notifications.size() - 1 == pos;
    }

    private void onItemClick(NotificationEntity notificationEntity, View view) {
        openNotification(notificationEntity);
    }

    private void requestMorePages() {
        // Requests only when the list holds at least getTotalCount() + 12 entries, e.g. with a
        // total of 40, a list of 51 returns early, while 52 sets the flag and turns loading on.
        if (notifications.size() < listener.getTotalCount() + 12) {
            return;
        }
        pagingRequested = true;
        listener.setLoading(true);

    }

    private void openNotification(NotificationEntity item) {

        // The link is parsed by substring and split. When the sub-link is non-empty, it supplies
        // the id directly for course and blog entries.
        String pageUrl = item.getLink();
        String htmlDataEncoded = item.getSubLink();

        // Stays empty and is only passed on as the category screen's query data.
        String query = "";
        Intent intent = null;
        AppSettingsStore mAppSettingsStore = AppSettingsStore.getInstance(context);

        // the category picks the screen to open; anything left without an intent falls back to the splash screen
        switch (item.getCategory()) {
            case "LINK":
            case "CUSTOM":
            case "CUSTOM_PAGE": {


                // Store links become a market intent whose app id is everything after the first
                // "id=", e.g. ".../details?id=x.y&hl=en" gives "x.y&hl=en". This path breaks out
                // before the TITLE and URL extras are added.
                if (pageUrl.contains("play.google.com") && pageUrl.contains("?id=")) {
                    String[] parts = pageUrl.split("id=");
                    String appId = parts[1];

                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
                    break;

                } else if (pageUrl.contains("/s/pages/")) {
                    // custom pages are shown in the in-app web view in mobile mode
                    if (pageUrl.contains("?")) {
                        // A query string already present takes the flag after "&", otherwise after
                        // "?", e.g. ".../s/pages/about" becomes ".../s/pages/about?mobile=true".
                        pageUrl = pageUrl + "&mobile=true";
                    } else {
                        pageUrl = pageUrl + "?mobile=true";
                    }
                    intent = new Intent(context, WebviewActivity.class);
                } else {
                    // Other links open in a custom tab when AppUtils provides one, returning early
                    // so no activity is started below; only when it returns null does the in-app
                    // web view take the URL.
                    CustomTabsIntent mCustomTabOpener = AppUtils.getCustomTabsIntent(context);
                    if (mCustomTabOpener != null) {
                        mCustomTabOpener.launchUrl(this.context, Uri.parse(pageUrl));
                        return;
                    }

                    intent = new Intent(context, WebviewActivity.class);
                }

                // Both the custom-page path and the plain web view path arrive here, carrying the
                // possibly rewritten URL.
                intent.putExtra("TITLE", item.getTitle());
                intent.putExtra("URL", pageUrl);


                break;
            }
            case "HOMEPAGE": {
                intent = new Intent(context, SplashScreenActivity.class);
                break;
            }

            case "COURSE": {
                intent = new Intent(context, StoreCourseDetailActivity.class);


                // A non-empty sub-link is used as the course key; otherwise the last path segment
                // of the link is, e.g. ".../courses/intro-101" gives "intro-101".
                if (htmlDataEncoded != null && htmlDataEncoded.length() > 0) {
                    intent.putExtra("COURSE_WEB_URL", htmlDataEncoded);
                } else {
                    intent.putExtra("COURSE_WEB_URL", pageUrl.substring(pageUrl.lastIndexOf('/') + 1));
                }

                // Any course type other than "normal", in any letter case, marks the course as a
                // package.
                if (!item.getCourseType().equalsIgnoreCase("normal")) {
                    intent.putExtra("IS_PACKAGE_COURSE", true);
                }

                break;

            }

            case "BLOG_PAGE": {
                intent = new Intent(context, NewsDetailActivity.class);
                // Same rule as for courses: the sub-link wins, else the last path segment of the
                // link becomes the blog id.
                if (htmlDataEncoded != null && htmlDataEncoded.length() > 0) {
                    intent.putExtra("blog_id", htmlDataEncoded);
                } else {
                    intent.putExtra("blog_id", pageUrl.substring(pageUrl.lastIndexOf('/') + 1));
                }
                break;
            }

            case "CATEGORY": {

                // Reassigns the same link value; the title extra is its last path segment and the
                // breadcrumb list starts empty.
                pageUrl = item.getLink();
                intent = new Intent(context, StoreCategoryActivity.class);

                intent.putExtra("ITEM_TYPE", "courses");
                intent.putExtra("ITEM_LEVEL", "1");
                intent.putExtra("ITEM_TITLE", pageUrl.substring(pageUrl.lastIndexOf('/') + 1));
                intent.putExtra("QUERY_DATA", query);
                intent.putStringArrayListExtra("BREAD_CRUM", new ArrayList<String>());

                break;
            }
            case "NOTIFICATION": {
                intent = new Intent(context, NotificationActivity.class);
                break;
            }
            case "DISCUSSION": {

                // A null link leaves the intent null, so the splash fallback below applies.
                if (pageUrl == null) {
                    break;
                }

                // The discussions index opens the splash screen on the forum tab, and a fragment
                // names a post, e.g. ".../s/discussions#77" gives post id "77". Any other link
                // builds no intent and falls back to splash.
                if (pageUrl.endsWith("/s/discussions")) {
                    intent = new Intent(context, SplashScreenActivity.class);
                    intent.putExtra("GO_TO_TAB", "Public Forum");
                } else if (pageUrl.contains("/s/discussions#")) {
                    String[] parts = pageUrl.split("#");
                    String postId = parts[1];
                    intent = new Intent(context, PostDetailActivity.class);
                    intent.putExtra("post_id", postId);
                    intent.putExtra("item_type", "");
                    intent.putExtra("comment_id", "");
                }

                break;
            }
            case "WALLET": {

                // Only logged-in users get the wallet screen; others reach the splash fallback.
                if (mAppSettingsStore.isLoggedIn()) {
                    intent = new Intent(context, WalletTransactionsActivity.class);
                    break;
                }
                break;
            }
            case "COURSE_PLAYER": {


                if (pageUrl == null) {
                    break;
                }

                // The fragment after "/take" chooses what the player opens, and the test order
                // matters. "/take#high=" and both discussion forms are checked before the general
                // "/take#" case, which would also match them. A logged-out user gets the splash
                // fallback, and a logged-in link matching no pattern still starts the player, with
                // an empty course id.
                if (mAppSettingsStore.isLoggedIn()) {
                    String itemId = null;
                    intent = new Intent(context, CourseTocActivity2.class);
                    // the course id is the last path segment in front of the "/take" part
                    String courseId = "";
                    if (pageUrl.endsWith("/take")) {

                        // e.g. ".../course/123/take" loses "/take" and keeps the last segment,
                        // "123".
                        String coursePureUrl = pageUrl.replace("/take", "");
                        int startIndex = coursePureUrl.lastIndexOf('/') + 1;
                        courseId = coursePureUrl.substring(startIndex);

                    } else if (pageUrl.contains("/take#high=")) {

                        if (!pageUrl.endsWith("/take#high=")) {
                            // With an id after "high=", e.g. ".../course/123/take#high=9", the
                            // part after the first "=" is item id "9". It is removed from the link
                            // together with "/take#high=", leaving "123" as the course id.
                            String[] parts = pageUrl.split("=");
                            itemId = parts[1];
                            String coursePureUrl = pageUrl.replace(itemId, "");
                            coursePureUrl = coursePureUrl.replace("/take#high=", "");
                            int startIndex = coursePureUrl.lastIndexOf('/') + 1;
                            courseId = coursePureUrl.substring(startIndex);
                            intent.putExtra("ITEMS_ADDED", itemId);
                        } else {
                            // An empty highlight value only strips the marker, e.g.
                            // ".../course/123/take#high=" gives "123".
                            String coursePureUrl = pageUrl.replace("/take#high=", "");
                            int startIndex = coursePureUrl.lastIndexOf('/') + 1;
                            courseId = coursePureUrl.substring(startIndex);
                        }

                    } else if (pageUrl.endsWith("/take#discussions")) {
                        // A bare discussions fragment opens the course discussion list without a
                        // post.
                        String coursePureUrl = pageUrl.replace("/take#discussions", "");
                        int startIndex = coursePureUrl.lastIndexOf('/') + 1;
                        courseId = coursePureUrl.substring(startIndex);
                        intent.putExtra("OPEN_DISCUSSION", true);
                    } else if (pageUrl.contains("/take#discussions-")) {

                        // The post id is whatever follows the last hyphen, e.g.
                        // ".../course/123/take#discussions-45" gives post "45" and course "123".
                        String postId = pageUrl.substring(pageUrl.lastIndexOf('-') + 1);
                        String coursePureUrl = pageUrl.replace("/take#discussions-" + postId, "");
                        int startIndex = coursePureUrl.lastIndexOf('/') + 1;
                        courseId = coursePureUrl.substring(startIndex);
                        intent.putExtra("OPEN_DISCUSSION", true);

                        intent.putExtra("POST_ID", postId);

                    } else if (pageUrl.contains("/take#")) {
                        // Any other fragment names an item to open, e.g.
                        // ".../course/123/take#item7" gives "item7" and course "123".
                        String[] parts = pageUrl.split("#");
                        String openItemId = parts[1];
                        String coursePureUrl = pageUrl.replace(openItemId, "");
                        coursePureUrl = coursePureUrl.replace("/take#", "");
                        int startIndex = coursePureUrl.lastIndexOf('/') + 1;
                        courseId = coursePureUrl.substring(startIndex);
                        intent.putExtra("OPEN_ITEM", openItemId);
                    }

                    // These defaults are set for every logged-in course-player link, whichever
                    // pattern matched.
                    intent.putExtra("IS_DOWNLOADED", false);
                    intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                    intent.putExtra("TITLE", "");
                    intent.putExtra("COURSE_ID", courseId);
                    intent.putExtra("COURSE_TYPE", "normal");
                    intent.putExtra("IS_SAMPLE", false);

                    break;
                }
                break;
            }
            case "COURSE_DISCUSSION": {

                if (pageUrl == null) {
                    break;
                }


                // Needs both a login and a discussions fragment; otherwise the intent stays null
                // and the splash fallback applies.
                if (mAppSettingsStore.isLoggedIn() && pageUrl.contains("/take#discussions")) {
                    intent = new Intent(context, CourseTocActivity2.class);
                    String courseId = "";
                    intent.putExtra("IS_DOWNLOADED", false);
                    intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                    intent.putExtra("TITLE", "");
                    intent.putExtra("COURSE_TYPE", "normal");
                    intent.putExtra("IS_SAMPLE", false);
                    if (pageUrl.endsWith("/take#discussions")) {
                        String coursePureUrl = pageUrl.replace("/take#discussions", "");
                        int startIndex = coursePureUrl.lastIndexOf('/') + 1;
                        courseId = coursePureUrl.substring(startIndex);
                        intent.putExtra("OPEN_DISCUSSION", true);
                    } else if (pageUrl.contains("/take#discussions-")) {
                        // Same parsing as the course-player case: the text after the last hyphen
                        // is the post, the segment before "/take" is the course.
                        String openPostId = pageUrl.substring(pageUrl.lastIndexOf('-') + 1);
                        String coursePureUrl = pageUrl.replace("/take#discussions-" + openPostId, "");
                        int startIndex = coursePureUrl.lastIndexOf('/') + 1;
                        courseId = coursePureUrl.substring(startIndex);
                        intent.putExtra("OPEN_DISCUSSION", true);

                        intent.putExtra("POST_ID", openPostId);

                    }

                    intent.putExtra("COURSE_ID", courseId);
                    break;
                }

                break;
            }
            default: {
                // Unknown categories go to the splash screen.
                intent = new Intent(context, SplashScreenActivity.class);
            }
        }

        // Catches every case that broke out of the switch without building an intent.
        if (intent == null) {
            intent = new Intent(context, SplashScreenActivity.class);
        }

        // Reached for every tap except a web link handed to a custom tab, which returned earlier.
        this.context.startActivity(intent);
    }


    /**
     * Caches the four row views once per inflated row; all filling is done in the adapter's
     * onBindViewHolder.
     */
    private class NotificationViewHolder extends RecyclerView.ViewHolder {

        private final ImageView profileImage;
        private final TextView titleView;
        private final TextView dateView;
        private final TextView messageView;


        private NotificationViewHolder(View itemView) {
            super(itemView);

            profileImage = (ImageView) itemView.findViewById(R.id.profile_pic);
            titleView = (TextView) itemView.findViewById(R.id.notification_text_view);
            dateView = (TextView) itemView.findViewById(R.id.notification_time);
            messageView = (TextView) itemView.findViewById(R.id.notification_sub_title);


        }
    }

    /**
     * Supplies the total used in the paging threshold and receives the loading switch when more
     * rows are wanted.
     */
    public interface PagingListener {

        public void setLoading(boolean isLoading);

        public int getTotalCount();
    }

    public NotificationAdapter(Context context, PagingListener pagingListener, ArrayList<NotificationEntity> notifications) {
        this.context = context;
        this.listener = pagingListener;
        // Stored by reference, so rows follow the caller's list as it changes once the adapter is
        // notified.
        this.notifications = notifications;
        glide = Glide.with(context);
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

        // Paging is checked before the row is filled, and only when the last row binds while no
        // request is flagged.
        if (isLastItem(position) && !pagingRequested) {
            requestMorePages();
        }

        NotificationViewHolder holder = (NotificationViewHolder) viewHolder;

        final NotificationEntity notificationEntity = notifications.get(position);

        // An image that fails to load falls back to the launcher icon.
        glide.load(notificationEntity.getCustomImage())
                .error(R.drawable.ic_launcher)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.profileImage);

        holder.titleView.setText(notificationEntity.getTitle());
        holder.messageView.setText(notificationEntity.getMessage());
        holder.dateView.setText(notificationEntity.getDate());
        // The listener is reset on each bind, so a recycled row opens its current notification.
        holder.itemView.setOnClickListener(v -> onItemClick(notificationEntity, v));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        return new NotificationViewHolder(view);
    }
}
