/*
 * Drives a two-level expandable list of course contents, in which each top-level row wraps a main
 * item and may expand to show child items, and lets the user download, cancel or delete items for
 * offline use. Both holder types bind an item's title, badges, completion ring and download
 * control, then send taps either to the host through CourseTocListener or into onItemClicked,
 * which branches on the item's download status. Downloads start in background tasks that query the
 * server and then call startDownload, which hands an Intent to DownloadService. Status changes
 * come back through setItemStatus, which edits the matching item in the shared parents list and
 * refreshes its row. A one-second tap timestamp and a pending-first-download flag are shared by
 * every row.
 */
package app.reader.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;
import com.galridex.reader.reciever.DownloadService;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.DownloadUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the expandable RecyclerView library, with CourseTocParent as the group type and
 * CourseTocItem as both the group's main item and its children. The two constructors choose
 * between online mode and offline mode; that choice fixes how locks, completion rings and download
 * taps behave for the adapter's whole lifetime.
 */
public class CourseTocAdapter2 extends com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter<CourseTocParent, CourseTocItem, CourseTocAdapter2.ParentViewHolder, CourseTocAdapter2.ChildViewHolder> {
    /**
     * Same list handed to the superclass, so items changed in place here are what the library
     * redraws after notifyChildChanged or notifyParentDataSetChanged. Several lookups read index 0
     * and the last index of this list as the course's first and last entries.
     */
    private final List<CourseTocParent> parents;
    private final LayoutInflater inflater;
    private final Context context;
    private final CourseTocListener listener;
    /**
     * Set only by the offline constructor. It is read through isItemDownloaded, which the bind
     * conditions reach only when offlineMode is true, because the && stops evaluation first in
     * online mode.
     */
    private ArrayList<String> downloadedIds;
    /**
     * Read only in updateDownloadViews: when false, the download control is hidden after every
     * status update, and only the lock branch in bind can make it visible again.
     */
    private final boolean readOnly;
    private boolean offlineMode = false;
    private final String courseId;
    private final AppSettingsStore downloadStore;
    private final ApplicationLevel appLevel;
    /**
     * One timestamp shared by all parent and child holders, so a tap on any row's title or
     * download control within 1000 ms of the last accepted tap on another row is also ignored.
     */
    private long lastClickTime = 0;
    /**
     * Armed from outside through markPendingFirstDownload. A DOWNLOADED status clears it and may
     * auto-open the item; it is also cleared when a new download is refused because the queue is
     * busy.
     */
    private boolean pendingFirstDownload = false;
    /**
     * Inserted into the not-downloadable alert text; filled in the constructors from the stored
     * settings or a fixed fallback.
     */
    private String supportEmail;

    /**
     * Callbacks to the screen that hosts the list: the progress dialog, permission requests,
     * opening an item, choosing video quality, and deciding whether a finished download should
     * open by itself.
     */
    public interface CourseTocListener {
        void showProgress(String message);
        void dismissProgress();
        boolean isDiscussionAllowed();
        void requestPermission();
        /**
         * The type argument is "first" for the first main item, "last" for the last entry of the
         * last group, and an empty string otherwise.
         */
        void openItem(CourseTocItem item, String type);
        /**
         * itemInfo carries the JSON text of the download variants object when VideoDownloadTask
         * finds more than one variant.
         */
        void openVideoChooser(String itemId, String title, String itemType, String itemInfo);
        /**
         * Return true if the downloaded item should be auto-opened.
         */
        boolean shouldAutoOpen(String itemId);
    }

    /**
     * Online constructor: offlineMode stays false and downloadedIds stays unset, so lock icons
     * come only from the item lock flags and completed items show a full ring.
     */
    public CourseTocAdapter2(Context context, String courseId, List<CourseTocParent> data, CourseTocListener listener, boolean readOnly) {
        super(data);
        this.inflater = LayoutInflater.from(context);
        this.parents = data;
        this.context = context;
        this.listener = listener;
        this.readOnly = readOnly;
        this.courseId = courseId;
        downloadStore = AppSettingsStore.getInstance(context);

        appLevel = ApplicationLevel.getInstance();

        supportEmail = downloadStore.getResponseString("supportEmailBCC");
        // An empty stored value falls back to the built-in address so the alert never shows a
        // blank contact.
        if (supportEmail.isEmpty()) {
            supportEmail = "care@support.example";
        }
    }

    /**
     * Offline constructor: marks offlineMode, stores the ids that are on the device, and forces
     * readOnly to false. As a result updateDownloadViews always hides the download control, and
     * only rows that are locked or not yet downloaded show the lock.
     */
    public CourseTocAdapter2(Context context, String courseId, List<CourseTocParent> data, CourseTocListener listener, ArrayList<String> downloadedIds) {
        super(data);
        this.inflater = LayoutInflater.from(context);
        this.parents = data;
        this.context = context;
        this.listener = listener;
        this.downloadedIds = downloadedIds;
        this.courseId = courseId;
        this.offlineMode = true;
        this.readOnly = false;
        downloadStore = AppSettingsStore.getInstance(context);

        appLevel = ApplicationLevel.getInstance();

        supportEmail = downloadStore.getResponseString("supportEmailBCC");
        if (supportEmail.isEmpty()) {
            supportEmail = "care@support.example";
        }
    }

    @Override
    public ParentViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup, int viewType) {
        View view = inflater.inflate(R.layout.course_toc_item_parent, parentViewGroup, false);
        return new ParentViewHolder(view);
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup childViewGroup, int viewType) {
        View view = inflater.inflate(R.layout.course_toc_item_child, childViewGroup, false);
        return new ChildViewHolder(view);
    }

    /**
     * Binding is delegated to the holders; parentPosition is passed on but the parent holder's
     * bind does not use it.
     */
    @Override
    public void onBindParentViewHolder(ParentViewHolder parentViewHolder, int parentPosition, CourseTocParent item) {
        parentViewHolder.bind(item, parentPosition);
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder childViewHolder, int parentPosition, int childPosition, CourseTocItem item) {
        childViewHolder.bind(item);
    }

    /**
     * Row for a top-level group. Because shouldItemViewClickToggleExpansion returns false, the row
     * expands or collapses only through the arrow or through a tap on the title of a "label" item.
     */
    public class ParentViewHolder extends com.bignerdranch.expandablerecyclerview.ParentViewHolder {
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView liveIcon;
        private final TextView newIcon;
        private final ImageView iconView;
        private final View alternateView;
        private final AppCompatImageView imageView;
        private final LinearLayout expandField;
        private final FrameLayout downloadIconContainer;
        private final CircularProgressBar circularProgress;
        private final CircularProgressBar itemCircularProgress;
        private final ImageView downloadImage;
        private final LinearLayout titleContainer;

        private ParentViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.course_toc_title);
            subtitleView = view.findViewById(R.id.course_toc_sub_title);
            liveIcon = view.findViewById(R.id.live_now_icon);
            newIcon = view.findViewById(R.id.new_icon);
            iconView = view.findViewById(R.id.course_toc_icon);
            alternateView = view.findViewById(R.id.alternate_view);
            imageView = view.findViewById(R.id.image_view);
            expandField = view.findViewById(R.id.expand_field);
            downloadIconContainer = view.findViewById(R.id.download_icon_container);
            circularProgress = view.findViewById(R.id.circular_progress_bar);
            itemCircularProgress = view.findViewById(R.id.item_circular_progress_bar);
            downloadImage = view.findViewById(R.id.download_course_imageview);
            titleContainer = view.findViewById(R.id.title_container);

            // Set once at creation because the arrow's action depends only on this holder's own
            // expanded state; the title and download listeners are set in bind because they
            // capture the item being shown.
            imageView.setOnClickListener(view1 -> {
                onArrowClicked(view1);
            });
        }

        /**
         * Every view is set on both branches of each condition because holders are recycled and
         * would otherwise keep state from a previously bound row.
         */
        public void bind(CourseTocParent parent, int position) {
            CourseTocItem item = parent.getItem();
            alternateView.setVisibility(View.GONE);
            titleView.setText(item.getTitle());
            if (item.getTestStatus() != null && item.getTestStatus().equalsIgnoreCase("live")) {
                liveIcon.setText(appLevel.getLocalizedString(R.string.nowlive, "nowlive"));
                liveIcon.setVisibility(View.VISIBLE);
            } else {
                liveIcon.setVisibility(View.GONE);
            }

            if (item.isNewItem()) {
                newIcon.setVisibility(View.VISIBLE);
            } else {
                newIcon.setVisibility(View.GONE);
            }

            if (item.getSubTitle() == null || item.getSubTitle().isEmpty()) {
                subtitleView.setVisibility(View.GONE);
            } else {
                subtitleView.setText(item.getSubTitle());
                subtitleView.setVisibility(View.VISIBLE);
            }

            // Groups with no children hide the arrow; onTitleClicked also returns early for them,
            // so they can never be expanded.
            if (parent.getChildList().size() == 0) {
                imageView.setVisibility(View.GONE);
            } else {
                // When isExpanded() is true, the arrow is given rotateArrowDown's end angle at once, so a
                // reused holder matches the row it now shows.
                if (isExpanded())
                    rotateArrowInstant(imageView);
                else
                    imageView.clearAnimation();
                imageView.setVisibility(View.VISIBLE);
            }

            iconView.setImageResource(item.getResourceId());
            downloadIconContainer.setVisibility(item.isShowDownloadIcon() ? View.VISIBLE : View.GONE);
            // The lock block below runs after this call on purpose: it overwrites the download
            // icon and forces the container visible, undoing any hiding done here for readOnly or
            // an unknown status.
            updateDownloadViews(item.getDownloadStatus(), item.getDownloadProgress(), downloadImage, circularProgress, downloadIconContainer);

            // The completion ring is shown full at 100 only in online mode; offline rows never
            // show it, even for completed items.
            if (!offlineMode && item.isCompleted()) {
                itemCircularProgress.setProgress(100f);
                itemCircularProgress.setVisibility(View.VISIBLE);
            } else {
                itemCircularProgress.setVisibility(View.GONE);
            }

            // A non-label row shows a lock when either lock flag is set, or when in offline mode
            // its id is not in downloadedIds. Label rows never get a lock. The circular progress
            // is hidden so that only the lock icon shows.
            if (((offlineMode && !isItemDownloaded(item.getId()) && !item.getType().equals("label")) || ((item.isLocked() || item.isLocked2()) && !item.getType().equals("label")))) {
                downloadImage.setBackgroundResource(R.drawable.empty_image);
                downloadImage.setImageResource(R.drawable.ic_lock);
                downloadIconContainer.setVisibility(View.VISIBLE);
                circularProgress.setVisibility(View.GONE);
            }

            // Certificate icons keep their own colours; every other parent icon is tinted with the
            // night-mode colour through a MULTIPLY filter.
            if (item.getType().equals("certificate")) {
                iconView.setColorFilter(null);
            } else {
                iconView.setColorFilter(ContextCompat.getColor(context, R.color.night_mode_color), PorterDuff.Mode.MULTIPLY);
            }

            titleContainer.setOnClickListener((v) -> {
                onTitleClicked(item, parent, v);
            });

            downloadImage.setOnClickListener((v) -> {
                onDownloadClicked(item, v);
            });
        }

        /**
         * Label rows act as section headers and toggle expansion; every other row opens through
         * the listener with a position tag. Unlike the child version, this path has no one-second
         * debounce and checks that parents is non-empty first.
         */
        private void onTitleClicked(CourseTocItem item, CourseTocParent parent, View view) {
            if (item.getType().equalsIgnoreCase("label")) {
                if (parent.getChildList().size() == 0)
                    return;
                // The arrow animation is started before collapseView or expandView, so it plays in
                // step with the library's expansion change; invalidate asks the container to
                // redraw.
                if (isExpanded()) {
                    rotateArrowUp(imageView);
                    expandField.invalidate();
                    collapseView();
                } else {
                    rotateArrowDown(imageView);
                    expandField.invalidate();
                    expandView();
                }
            } else {
                if (parents.size() > 0) {

                    // The first entry is compared with equalsIgnoreCase, the last through
                    // isLastItemId, which uses equals. Example: for parents [A with children a1,
                    // a2; B with child b1], tapping A gives "first", b1 gives "last", and a2 gives
                    // "".
                    if (parents.get(0).getItem().getId().equalsIgnoreCase(item.getId())) {
                        listener.openItem(item, "first");
                    } else if (isLastItemId(parents.get(parents.size() - 1), item.getId())) {
                        listener.openItem(item, "last");
                    } else {
                        listener.openItem(item, "");
                    }
                }
            }
        }

        /**
         * SystemClock.elapsedRealtime is monotonic, so changing the wall clock cannot break the
         * debounce. Example: accepted tap at 5000 ms, next tap at 5600 ms is dropped and
         * lastClickTime stays 5000, so a tap at 6100 ms is accepted. The timestamp is updated
         * before the offline return, so offline taps also open a new window.
         */
        private void onDownloadClicked(CourseTocItem item, View view) {
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            if (offlineMode) {
                return;
            }
            // Locked items ignore the tap here, so onItemClicked only ever sees unlocked items
            // from this control.
            if (!item.isLocked() && !item.isLocked2()) {
                onItemClicked(item);
            }
        }

        private void onArrowClicked(View view) {
            // collapseView() collapses and expandView() expands the parent row
            if (isExpanded()) {
                rotateArrowUp(imageView);
                expandField.invalidate();
                collapseView();
            } else {
                rotateArrowDown(imageView);
                expandField.invalidate();
                expandView();
            }
        }

        /**
         * Turns off the library's default of toggling on any tap on the row, so taps on the title
         * can open items instead.
         */
        @Override
        public boolean shouldItemViewClickToggleExpansion() {
            return false;
        }
    }

    /**
     * Row for an item inside an expanded group. It has no arrow and no expansion logic, and it
     * reuses the parent layout's view ids, with the alternate view shown instead of the arrow.
     */
    public class ChildViewHolder extends com.bignerdranch.expandablerecyclerview.ChildViewHolder {
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView liveIcon;
        private final TextView newIcon;
        private final ImageView iconView;
        private final AppCompatImageView imageView;
        private final View alternateView;
        private final FrameLayout downloadIconContainer;
        private final ImageView downloadImage;
        private final CircularProgressBar circularProgress;
        private final CircularProgressBar itemCircularProgress;
        private final LinearLayout titleContainer;

        private ChildViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.course_toc_title);
            subtitleView = view.findViewById(R.id.course_toc_sub_title);
            liveIcon = view.findViewById(R.id.live_now_icon);
            newIcon = view.findViewById(R.id.new_icon);
            iconView = view.findViewById(R.id.course_toc_icon);
            imageView = view.findViewById(R.id.image_view);
            alternateView = view.findViewById(R.id.alternate_view);
            downloadIconContainer = view.findViewById(R.id.download_icon_container);
            downloadImage = view.findViewById(R.id.download_course_imageview);
            circularProgress = view.findViewById(R.id.circular_progress_bar);
            itemCircularProgress = view.findViewById(R.id.item_circular_progress_bar);
            titleContainer = view.findViewById(R.id.title_container);
        }

        /**
         * Same binding steps as the parent row, except that the arrow is always hidden, the
         * certificate case is not handled, and the lock override again runs after
         * updateDownloadViews.
         */
        public void bind(CourseTocItem item) {
            imageView.setVisibility(View.GONE);
            alternateView.setVisibility(View.VISIBLE);

            titleView.setText(item.getTitle());
            if (item.getTestStatus() != null && item.getTestStatus().equalsIgnoreCase("live")) {
                liveIcon.setText(appLevel.getLocalizedString(R.string.nowlive, "nowlive"));
                liveIcon.setVisibility(View.VISIBLE);
            } else {
                liveIcon.setVisibility(View.GONE);
            }

            if (item.getSubTitle() == null || item.getSubTitle().isEmpty()) {
                subtitleView.setVisibility(View.GONE);
            } else {
                subtitleView.setText(item.getSubTitle());
                subtitleView.setVisibility(View.VISIBLE);
            }

            if (item.isNewItem()) {
                newIcon.setVisibility(View.VISIBLE);
            } else {
                newIcon.setVisibility(View.GONE);
            }

            iconView.setImageResource(item.getResourceId());
            downloadIconContainer.setVisibility(item.isShowDownloadIcon() ? View.VISIBLE : View.GONE);

            updateDownloadViews(item.getDownloadStatus(), item.getDownloadProgress(), downloadImage, circularProgress, downloadIconContainer);

            if (!offlineMode && item.isCompleted()) {
                itemCircularProgress.setProgress(100f);
                itemCircularProgress.setVisibility(View.VISIBLE);
            } else {
                itemCircularProgress.setVisibility(View.GONE);
            }

            // Child icons are always tinted, including certificates, unlike parent rows.
            iconView.setColorFilter(ContextCompat.getColor(context, R.color.night_mode_color), PorterDuff.Mode.MULTIPLY);

            if (((offlineMode && !isItemDownloaded(item.getId()) && !item.getType().equals("label")) || ((item.isLocked() || item.isLocked2()) && !item.getType().equals("label")))) {
                downloadImage.setBackgroundResource(R.drawable.empty_image);
                downloadImage.setImageResource(R.drawable.ic_lock);
                downloadIconContainer.setVisibility(View.VISIBLE);
                circularProgress.setVisibility(View.GONE);
            }

            titleContainer.setOnClickListener((v) -> {
                onTitleClicked(item, v);
            });

            downloadImage.setOnClickListener((v) -> {
                onDownloadClicked(item, v);
            });
        }

        /**
         * Debounced with the shared timestamp like the download taps. It always opens the item,
         * with "first" only when the child's id matches the first group's main item id, and it
         * reads parents without checking that the list is non-empty.
         */
        private void onTitleClicked(CourseTocItem item, View view) {
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            if (parents.get(0).getItem().getId().equalsIgnoreCase(item.getId())) {
                listener.openItem(item, "first");
            } else if (isLastItemId(parents.get(parents.size() - 1), item.getId())) {
                listener.openItem(item, "last");
            } else {
                listener.openItem(item, "");
            }
        }

        /**
         * Same logic as the parent's download tap: debounce, ignore in offline mode, ignore locked
         * items, otherwise hand the item to onItemClicked.
         */
        private void onDownloadClicked(CourseTocItem item, View view) {
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            if (offlineMode) {
                return;
            }
            if (!item.isLocked() && !item.isLocked2()) {
                onItemClicked(item);
            }
        }
    }

    /**
     * fillAfter keeps the final angle after the 300 ms animation; 360° is the same as 0°, so after
     * collapse the arrow rests in its starting direction.
     */
    private void rotateArrowUp(ImageView imageView) {
        // Rotates the arrow from 180° to 360° (0°)
        RotateAnimation rotateAnimation = new RotateAnimation(180, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);
        imageView.setAnimation(rotateAnimation);
    }

    /**
     * The reverse of rotateArrowUp; with fillAfter the arrow stays turned to 180° while the group
     * is expanded.
     */
    private void rotateArrowDown(ImageView imageView) {
        // Rotates the arrow from 360° (0°) to 180°
        RotateAnimation rotateAnimation = new RotateAnimation(360, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);
        imageView.setAnimation(rotateAnimation);
    }

    /**
     * Same end angle as rotateArrowDown but over 10 ms, so an expanded group that is rebound shows
     * a turned arrow almost at once, with no visible swing.
     */
    private void rotateArrowInstant(ImageView imageView) {
        RotateAnimation rotateAnimation = new RotateAnimation(360, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(10);
        rotateAnimation.setFillAfter(true);
        imageView.setAnimation(rotateAnimation);
    }

    /**
     * The last entry of a group is its last child, or the group's own main item when it has no
     * children. Ids are compared with case-sensitive equals.
     */
    private boolean isLastItemId(CourseTocParent parent, String itemId) {
        CourseTocItem lastItem;
        if (parent.getChildList().size() > 0) {
            List<CourseTocItem> childItems = parent.getChildList();
            lastItem = childItems.get(childItems.size() - 1);
        } else {
            lastItem = parent.getItem();
        }

        return lastItem.getId().equals(itemId);
    }

    /**
     * Branches on the item's current download status: NONE starts a download, in-progress statuses
     * offer to cancel, DOWNLOADED offers to delete, and any other status falls through with no
     * action. Since Java switches on String, a null status throws NullPointerException.
     */
    public void onItemClicked(CourseTocItem item) {
        switch (item.getDownloadStatus()) {
            case "NONE": {
                // The quota is checked before the queue, network or permission, so a course that
                // is over its limit always gets the alert, even when offline.
                if (!hasDownloadQuota(this.courseId)) {
                    // Show popup only when user has no existing quota
                    showNotDownloadableAlert();
                    return;
                }

                // Clearing pendingFirstDownload here means a refused first download cannot later
                // trigger an auto-open when some other item finishes.
                if (DownloadUtils.isDownloadQueueBusy(downloadStore)) {
                    if (pendingFirstDownload) {
                        pendingFirstDownload = false;
                    }
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.download_in_progress_alert, "download_in_progress_alert"), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (AppUtils.isNetworkConnected(context)) {
                    // The permission is requested as a literal string; when it is missing, the
                    // host's requestPermission is called and no download starts.
                    String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                    if (AppUtils.hasPermissions(context, perms)) {
                        // PDFs are marked DOWNLOADING here before their task runs. Other types get
                        // the same mark in VideoDownloadTask.onPreExecute, so in both cases the
                        // row shows progress before any network reply arrives.
                        if (item.getType().equalsIgnoreCase("pdf")) {
                            setItemStatus(item.getId(), "DOWNLOADING", 0);
                            new PdfDownloadTask(item.getId(), item.getTitle()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            // Non-PDF items are checked through the video endpoint first
                            new VideoDownloadTask(item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        listener.requestPermission();
                    }
                } else {
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_LONG).show();
                }
                break;
            }
            // PAUSED, QUEUED, PROCESSING and DOWNLOADING all share the cancel prompt. Yes sits on
            // the neutral button and No on the negative button; the dialog can also be dismissed
            // by tapping outside.
            case "PAUSED":
            case "QUEUED":
            case "PROCESSING":
            case "DOWNLOADING": {
                new AlertDialog.Builder(context)
                        .setTitle(appLevel.getLocalizedString(R.string.cancel_download_title, "cancel_download_title"))
                        .setMessage(appLevel.getLocalizedString(R.string.cancel_download_alert, "cancel_download_alert"))
                        .setCancelable(true)
                        .setNegativeButton(appLevel.getLocalizedString(R.string.no, "no"), (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setNeutralButton(appLevel.getLocalizedString(R.string.yes, "yes"), (dialog, which) -> {
                            cancelItemConfirmed(item, dialog, which);
                        })
                        .show();
                break;
            }
            // The network check comes before the prompt because confirming may lead to
            // removeCourseOffline, which posts a remove request to the server.
            case "DOWNLOADED": {
                // Asks before deleting the downloaded item
                if (AppUtils.isNetworkConnected(context)) {
                    new AlertDialog.Builder(context)
                            .setTitle(appLevel.getLocalizedString(R.string.delete_item_label, "delete_item_label"))
                            .setMessage(appLevel.getLocalizedString(R.string.delete_course_item_alert, "delete_course_item_alert"))
                            .setCancelable(true)
                            .setNegativeButton(appLevel.getLocalizedString(R.string.cancel, "cancel"), (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .setNeutralButton(appLevel.getLocalizedString(R.string.ok, "ok"), (dialog, which) -> {
                                deleteItemConfirmed(item, dialog, which);
                            })
                            .show();
                } else
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.delete_course_network_alert, "delete_course_network_alert"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps a status reported by the download flow onto the stored row status. Every error status
     * and REMOVED become NONE with a generic error toast, DELETED and CANCELLED become NONE with a
     * cancelled toast, and any status not listed is ignored. A progress of -1 resets the stored
     * progress to 0.
     */
    public void setItemStatus(String itemId, String status, int progress) {
        switch (status) {
            case "REMOVED":
            case "FAILED":
            case "ERROR":
            case "PROCESSING_ERROR": {
                updateItemStatus(itemId, "NONE", -1);
                showSomethingWentWrong();
                return;
            }
            case "DELETED":
            case "CANCELLED":
                updateItemStatus(itemId, "NONE", -1);
                Toast.makeText(context, appLevel.getLocalizedString(R.string.download_cancelled, "download_cancelled"), Toast.LENGTH_SHORT).show();
                return;
            case "DOWNLOADED":
                updateItemStatus(itemId, "DOWNLOADED", -1);
                // The flag is cleared only when the host agrees to auto-open, so a finished item
                // the host declines leaves the flag set for the next completion.
                if (pendingFirstDownload && listener != null) {
                    if (listener.shouldAutoOpen(itemId)) {
                        pendingFirstDownload = false;
                        // The first entry is opened straight from parents; the other cases look
                        // the item up with findItemById, which matches ids with case-sensitive
                        // equals, and skip opening when no match is found.
                        if (parents.get(0).getItem().getId().equalsIgnoreCase(itemId)) {
                            listener.openItem(parents.get(0).getItem(), "first");
                        } else if (isLastItemId(parents.get(parents.size() - 1), itemId)) {
                            CourseTocItem targetItem = findItemById(itemId);
                            if (targetItem != null) {
                                listener.openItem(targetItem, "last");
                            }
                        } else {
                            CourseTocItem targetItem = findItemById(itemId);
                            if (targetItem != null) {
                                listener.openItem(targetItem, "");
                            }
                        }
                    }
                }
                return;
            case "NONE":
                updateItemStatus(itemId, "NONE", -1);
                return;
            case "DOWNLOADING":
                // Progress is forwarded as given, and updateItemStatus only writes positive values
                // or -1. So a call with 0, as the download start makes, keeps the item's previous
                // progress: an item left at 40 stays at 40 until a new positive value arrives.
                updateItemStatus(itemId, "DOWNLOADING", progress);
                return;
            case "PROCESSING":
                updateItemStatus(itemId, "PROCESSING", -1);
                return;
            case "QUEUED":
                // QUEUED keeps the caller's progress under the same rule, but the QUEUED view uses
                // an indeterminate spinner, so the value is stored without being shown.
                updateItemStatus(itemId, "QUEUED", progress);
        }
    }

    /**
     * Linear search over the groups; within each group the main item is checked before its
     * children, and the first case-insensitive id match wins. The progress rule: values above 0
     * are stored, -1 stores 0, and 0 or other negatives leave it unchanged. An id that is not
     * found changes nothing and sends no notification.
     */
    private void updateItemStatus(String itemId, String status, int progress) {
        boolean found = false;
        int parentIndex = -1;
        int childIndex = -1;

        for (int i = 0; i < parents.size(); i++) {
            CourseTocParent parent = parents.get(i);
            CourseTocItem mainItem = parent.getItem();
            if (mainItem.getId().equalsIgnoreCase(itemId)) {
                // Item is a main item
                mainItem.setDownloadStatus(status);
                // Example: progress 55 stores 55, -1 stores 0, and 0 keeps whatever was stored
                // before.
                if (progress > 0) {
                    mainItem.setDownloadProgress(progress);
                } else if (progress == -1) {
                    mainItem.setDownloadProgress(0);
                }

                found = true;
                parentIndex = i;
                break;
            } else if (parent.getChildList().size() > 0) {
                // Item is a child item
                List<CourseTocItem> childItems = parent.getChildList();
                for (int j = 0; j < childItems.size(); j++) {
                    CourseTocItem childItem = childItems.get(j);
                    if (childItem.getId().equalsIgnoreCase(itemId)) {
                        childItem.setDownloadStatus(status);
                        if (progress > 0) {
                            childItem.setDownloadProgress(progress);
                        } else if (progress == -1) {
                            childItem.setDownloadProgress(0);
                        }
                        found = true;
                        parentIndex = i;
                        childIndex = j;
                        break;
                    }
                }
            }

            if (found)
                break;
        }

        // Refresh the changed child row, or the whole list for a main item
        if (parentIndex >= 0 && childIndex >= 0) {
            notifyChildChanged(parentIndex, childIndex);
        } else if (parentIndex >= 0) {
            notifyParentDataSetChanged(true);
        }
    }

    /**
     * Sets the download icon and ring from a status compared without case: NONE shows a download
     * icon with an empty ring, DOWNLOADING shows a stop icon with a determinate ring out of 100,
     * DOWNLOADED shows a green check with the ring hidden, QUEUED and PROCESSING show a stop icon
     * with a spinning ring, and any other status hides the container. The readOnly check runs last
     * and overrides all of these.
     */
    private void updateDownloadViews(String status, int progress, ImageView downloadIcon, CircularProgressBar circularProgressBar, FrameLayout downloadIconContainer) {
        if (status.equalsIgnoreCase("NONE")) {
            downloadIcon.setBackgroundResource(R.drawable.empty_image);
            downloadIcon.setImageResource(R.drawable.stat_sys_download_anim0);
            downloadIcon.setColorFilter(ContextCompat.getColor(context, R.color.night_mode_color), PorterDuff.Mode.MULTIPLY);
            circularProgressBar.setVisibility(View.VISIBLE);
            circularProgressBar.setProgress(0f);
            circularProgressBar.setIndeterminateMode(false);
        } else if (status.equalsIgnoreCase("DOWNLOADING")) {
            downloadIcon.setBackgroundResource(R.drawable.empty_image);
            downloadIcon.setImageResource(R.drawable.ic_stop_white);
            downloadIcon.setColorFilter(ContextCompat.getColor(context, R.color.night_mode_color), PorterDuff.Mode.MULTIPLY);

            circularProgressBar.setVisibility(View.VISIBLE);
            // The progress value is set before the maximum is set to 100, so it is read as a
            // percentage: a value of 40 fills 40% of the ring.
            circularProgressBar.setProgress(progress);
            circularProgressBar.setProgressMax(100f);
            circularProgressBar.setIndeterminateMode(false);
        } else if (status.equalsIgnoreCase("DOWNLOADED")) {
            downloadIcon.setBackgroundResource(R.drawable.bg_circular_green);
            downloadIcon.setImageResource(R.drawable.ic_stat_download_complete);
            downloadIcon.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.MULTIPLY);
            circularProgressBar.setVisibility(View.GONE);
            circularProgressBar.setProgress(0f);
            circularProgressBar.setIndeterminateMode(false);
        } else if (status.equalsIgnoreCase("QUEUED") || status.equalsIgnoreCase("PROCESSING")) {
            downloadIcon.setBackgroundResource(R.drawable.empty_image);
            downloadIcon.setImageResource(R.drawable.ic_stop_white);
            downloadIcon.setColorFilter(ContextCompat.getColor(context, R.color.night_mode_color), PorterDuff.Mode.MULTIPLY);
            circularProgressBar.setVisibility(View.VISIBLE);
            // Progress is not reset here, so the indeterminate spinner takes over whatever value
            // was set earlier.
            circularProgressBar.setIndeterminateMode(true);
        } else {
            downloadIconContainer.setVisibility(View.GONE);
        }

        if (!readOnly) {
            downloadIconContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the whole course from offline storage. onPreExecute shows a blocking progress
     * message, the background step posts the removal and deletes the course folder, and
     * onPostExecute dismisses the message and then clears local records. Those local steps run
     * whatever the result, so the course id and the item's status are cleared even when the server
     * call failed.
     */
    private void removeCourseOffline(String itemId) {
        new AsyncTask<Void, Void, String>() {
            // Filled only from a 200 response that parses; it stays empty on any failure, and then
            // onPostExecute does not overwrite the stored count.
            String downloadedCourses = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.showProgress(appLevel.getLocalizedString(R.string.removing_item_please_wait, "removing_item_please_wait"));
            }

            @Override
            protected String doInBackground(Void... voids) {
                // A placeholder response is kept when the request throws, so the status check
                // below reads it rather than a null reference.
                ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
                String result;
                Map<String, String> params = new HashMap<>();
                // The server identifies the copy to remove by this device's id and the current
                // user id; the course id is part of the path.
                params.put("deviceId", AppUtils.getOrCreateDeviceId(context));
                params.put("studentUserId", appLevel.getUserId());

                try {
                    apiResponse = ApiClient.postRequest("/offline/courses/" + courseId + "/remove", params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

                if (apiResponse.getStatusCode() == 200) {
                    try {
                        JSONObject responseObj = new JSONObject(apiResponse.getBody());
                        JSONArray jsonArray = responseObj.getJSONArray("downloadedCourses");
                        downloadedCourses = jsonArray.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The folder is deleted only after a 200 reply, so a failed request leaves the
                    // files on disk. The result becomes "true" only if the course folder existed
                    // and was deleted.
                    if (deleteCourseFiles(courseId)) {
                        result = "true";
                    } else {
                        result = "false";
                    }
                } else {
                    result = "false";
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                listener.dismissProgress();
                if (result.equals("true")) {
                    // The count is stored only when the server call and the folder deletion both
                    // succeeded and the JSON array was read.
                    if (!downloadedCourses.isEmpty()) {
                        downloadStore.setDownloadedCoursesCount(downloadedCourses);
                    }
                }
                // Delete offline course
                downloadStore.removeDownloadedCourseId(courseId);
                deleteItem(itemId);
            }
        }.execute(null, null, null);
    }

    /**
     * Looks up the Fetch download id recorded for this course and item; -1 means no download was
     * recorded, and then nothing is deleted and no toast appears. Any exception from Fetch or the
     * lookup is caught and only printed.
     */
    private void cancelItemConfirmed(CourseTocItem item, DialogInterface dialog, int which) {
        try {
            com.tonyodev.fetch2.Fetch fetch = com.tonyodev.fetch2.Fetch.Impl.getDefaultInstance();
            int downloadId = DownloadUtils.getDownloadId(downloadStore, this.courseId, item.getId());
            if (downloadId != -1) {
                fetch.delete(downloadId);
                deleteItem(item.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Item files are deleted first, and flatness is checked afterwards, so the deleted item's own
     * folder no longer counts. Example: a course folder holding only JSON files and zips counts as
     * flat, so the whole course is removed through the server; if another item's subfolder
     * remains, only this item's records are cleared.
     */
    private void deleteItemConfirmed(CourseTocItem item, DialogInterface dialog, int which) {
        DownloadUtils.deleteCourseFiles(courseId, item.getId(), context);
        // A course folder without item subfolders is removed as a whole
        if (isCourseFolderFlat()) {
            removeCourseOffline(item.getId());
        } else {
            deleteItem(item.getId());
        }
    }

    /**
     * Clears the stored download status and the video id for the item, resets its row to NONE, and
     * shows the success toast. A null or empty id does nothing, including no toast. The cancel
     * path also ends here, so cancelling shows the same success message.
     */
    private void deleteItem(String itemId) {
        if (itemId != null && !itemId.isEmpty()) {
            DownloadUtils.removeDownloadStatus(downloadStore, this.courseId, itemId);
            downloadStore.removeDownloadedVideoId(itemId);
            setItemStatus(itemId, "NONE", -1);
            Toast.makeText(context, appLevel.getLocalizedString(R.string.delete_success_message, "delete_success_message"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Searches the same way updateItemStatus does, but with case-sensitive equals, and returns the
     * first match or null when the list is empty or nothing matches.
     */
    private CourseTocItem findItemById(String itemId) {
        if (parents.size() == 0) {
            return null;
        }

        for (CourseTocParent parent : parents) {
            CourseTocItem mainItem = parent.getItem();
            if (mainItem.getId().equals(itemId)) {
                return mainItem;
            } else if (parent.getChildList().size() > 0) {
                List<CourseTocItem> childItems = parent.getChildList();
                for (CourseTocItem childItem : childItems) {
                    if (childItem.getId().equals(itemId)) {
                        return childItem;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Reached only in offline mode, where the offline constructor has set downloadedIds;
     * membership uses the list's equals, so ids must match exactly.
     */
    private boolean isItemDownloaded(String itemId) {
        return downloadedIds.contains(itemId);
    }

    private boolean deleteCourseFiles(String courseId) {
        return deleteItemFiles(courseId);
    }

    /**
     * The target is the download directory, then the user id, then the given id, so called with a
     * course id it removes that course's whole folder. Directories are deleted recursively through
     * Commons IO; a plain file counts as success without checking delete's return value; a missing
     * path returns false.
     */
    private boolean deleteItemFiles(String itemId) {
        String fileName = DownloadUtils.getDownloadDirectory(context) + "/" + ApplicationLevel.getInstance().getUserId() + "/" + itemId;
        boolean result;

        File file = new File(fileName);

        if (file.exists()) {
            if (file.isDirectory()) {
                try {
                    org.apache.commons.io.FileUtils.deleteDirectory(file);
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
            } else {
                file.delete();
                result = true;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * The next DOWNLOADED status for which shouldAutoOpen returns true opens that item through the
     * listener.
     */
    public void markPendingFirstDownload() {
        pendingFirstDownload = true;
    }

    /**
     * With an empty url, builds a server URL: video and audio use the v1 download endpoint and add
     * quality when it is given, other types use the plain endpoint, and the type is pluralised by
     * adding "s". Example: course c1, type video, item v9, quality 720 gives
     * courses/c1/videos/v9/download/v1?deviceId=…&quality=720, then the org, user and auth
     * parameters. A non-empty url is used unchanged.
     */
    public void startDownload(String itemId, String title, String itemType, String url, String quality) {
        setItemStatus(itemId, "DOWNLOADING", 0);
        String downloadUrl = "";
        if (url.isEmpty()) {
            if (itemType.equalsIgnoreCase("video") || itemType.equalsIgnoreCase("audio")) {
                // Only server-built video and audio downloads record the id as a downloaded video;
                // deleteItem removes this record again.
                downloadStore.addDownloadedVideoId(itemId);
                if (!quality.isEmpty()) {
                    downloadUrl = ApiClient.serverUrl("https://courses-api.example/readerapi/") + "courses" + File.separator + courseId + File.separator + itemType + "s" + File.separator + itemId + "/download/v1" + "?deviceId=" + AppUtils.getOrCreateDeviceId(context) + "&quality=" + quality;
                } else {
                    downloadUrl = ApiClient.serverUrl("https://courses-api.example/readerapi/") + "courses" + File.separator + courseId + File.separator + itemType + "s" + File.separator + itemId + "/download/v1" + "?deviceId=" + AppUtils.getOrCreateDeviceId(context);
                }
            } else {
                downloadUrl = ApiClient.serverUrl("https://courses-api.example/readerapi/") + "courses" + File.separator + courseId + File.separator + itemType + "s" + File.separator + itemId + "/download" + "?deviceId=" + AppUtils.getOrCreateDeviceId(context);
            }
            downloadUrl = downloadUrl + "&orgId=" + appLevel.getOrganisationId() + "&userId=" + appLevel.getUserId() + "&authToken=" + appLevel.getSessionAuthToken() + "&mobile=mobile&apiVersion=2";
        } else {
            downloadUrl = url;
        }

        // The stored status is reset to NONE with -1 before the service starts; the row itself has
        // already been set to DOWNLOADING above.
        DownloadUtils.putDownloadStatus(downloadStore, this.courseId, itemId, "NONE", -1);

        String coursePath = "";
        // Server-built downloads go to <course>/<item>.zip; downloads with a given url go to
        // <course>/<item>/<itemType>. PdfDownloadTask passes its file name as itemType, so a PDF
        // lands at <course>/<item>/book.pdf or open_book.pdf.
        if (url.isEmpty()) {
            coursePath = DownloadUtils.getDownloadDirectory(context) + "/" + appLevel.getUserId() + "/" + courseId + "/" + itemId + ".zip";
        } else {
            coursePath = DownloadUtils.getDownloadDirectory(context) + "/" + appLevel.getUserId() + "/" + courseId + "/" + itemId + "/" + itemType;
        }

        Intent downloadService = new Intent(context, DownloadService.class);
        downloadService.putExtra("COURSE_ID", courseId);
        downloadService.putExtra("ITEM_ID", itemId);
        downloadService.putExtra("COURSE_PATH", coursePath);
        downloadService.putExtra("DOWNLOAD_URL", downloadUrl);
        downloadService.putExtra("COURSE_TYPE", "normal");
        downloadService.putExtra("ITEM_TITLE", title);
        downloadService.putExtra("ITEM_TYPE", itemType);
        downloadService.putExtra("QUALITY", quality);
        // The discussion flag is read from the host when the download starts and travels in the
        // Intent with the rest of the item's data.
        downloadService.putExtra("ALLOW_DISCUSSION", listener.isDiscussionAllowed());
        context.startService(downloadService);
    }

    /**
     * Allows the download while the course's count of devices is below the configured limit.
     * Example: limit 2 and count 1 returns true; at count 2 it returns true only if this device
     * already holds the course. Integer.parseInt throws NumberFormatException if the stored limit
     * is not a number.
     */
    private boolean hasDownloadQuota(String courseId) {
        int downloadsPerCourse = Integer.parseInt(downloadStore.getResponseString("downloadsPerCourse"));
        int downloadedCourseCount = downloadStore.getDownloadedCourseDeviceCount(courseId);
        if (downloadedCourseCount < downloadsPerCourse) {
            return true;
        }
        String deviceId = AppUtils.getOrCreateDeviceId(context);
        // Course exists on this device
        return downloadStore.isCourseDownloadedOnDevice(courseId, deviceId);
    }

    /**
     * Returns true when the course folder has no subdirectory, and also when the folder does not
     * exist. An unset course id returns false, so deleteItemConfirmed then clears only the item's
     * records.
     */
    private boolean isCourseFolderFlat() {
        if (this.courseId == null || this.courseId.isEmpty()) {
            return false;
        }
        String fileName = DownloadUtils.getDownloadDirectory(context) + "/" + ApplicationLevel.getInstance().getUserId() + "/" + this.courseId;
        File file = new File(fileName);
        boolean flat = true;
        if (file.isDirectory()) {
            File[] subFiles = file.listFiles();

            for (File f : subFiles) {
                if (f.isDirectory()) {
                    flat = false;
                    break;
                }
            }
        }

        return flat;
    }

    private void showSomethingWentWrong() {
        Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
    }

    private void showNotDownloadableAlert() {
        AppUtils.showAlertDialog(context, appLevel.getLocalizedString(R.string.download_error, "download_error"), appLevel.getFormattedLocalizedString(R.string.course_not_downloadable_alert, "course_not_downloadable_alert", downloadStore.getResponseString("downloadsPerCourse"), this.supportEmail));
    }

    /**
     * Fetches a non-PDF item's metadata before downloading. onPreExecute marks the row
     * DOWNLOADING, doInBackground returns a short result word, and onPostExecute maps that word to
     * the chooser, a download, or a reset to NONE with a matching toast.
     */
    private class VideoDownloadTask extends AsyncTask<String, Void, String> {
        /**
         * Filled in doInBackground and read in onPostExecute; AsyncTask runs the two in order, so
         * the values are ready when they are read.
         */
        boolean hasVariants = false;
        String variantsJson;
        CourseTocItem item;

        private VideoDownloadTask(CourseTocItem item) {
            this.item = item;
        }

        @Override
        protected String doInBackground(String... strings) {
            String result;
            if (AppUtils.isNetworkConnected(context)) {
                ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> params = new HashMap<>();
                try {
                    params.put("apiVersion", "2");
                    apiResponse = ApiClient.sendGetAfterLogin("courses/" + courseId + "/videos/" + item.getId() + "/get", params, true);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

                // The body is compared before the status code, so this exact body text is handled
                // as a session mismatch whatever code came with it.
                if (apiResponse.getBody().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }

                if (apiResponse.getStatusCode() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(apiResponse.getBody());
                        JSONObject videoObject = jsonObject.getJSONObject("galridex:resource");
                        try {
                            // Saving the video json next to the course files
                            String fileName = DownloadUtils.getDownloadDirectory(context) + "/" + appLevel.getUserId() + "/" + courseId;
                            // The metadata is written as <item>.json next to the course's files
                            // before any checks; a write failure is only printed and does not stop
                            // the download.
                            org.apache.commons.io.FileUtils.writeStringToFile(new File(fileName, item.getId() + ".json"), videoObject.toString());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Check if video is under processing at server
                        if (videoObject.optBoolean("galridex:underProcess", false)) {
                            return "underProcess";
                        }

                        // Check if video is completed
                        if (!videoObject.optBoolean("galridex:completed", true)) {
                            return "not_completed";
                        }

                        if (videoObject.has("galridex:downloadVariants")) {
                            JSONObject downloadVariants = videoObject.getJSONObject("galridex:downloadVariants");
                            // Only more than one variant opens the quality chooser; with one
                            // variant or none the item downloads directly with an empty quality.
                            if (downloadVariants.length() > 1) {
                                hasVariants = true;
                                variantsJson = downloadVariants.toString();
                            }
                        }

                        result = "true";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = "false";
                    }
                } else {
                    result = "false";
                }
            } else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setItemStatus(item.getId(), "DOWNLOADING", 0);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            switch (result) {
                case "true":
                    if (hasVariants) {
                        listener.openVideoChooser(item.getId(), item.getTitle(), item.getType(), variantsJson);
                        return;
                    }

                    // An IllegalStateException from startDownload becomes a storage error toast;
                    // startDownload has already marked the row DOWNLOADING by then.
                    try {
                        startDownload(item.getId(), item.getTitle(), item.getType(), "", "");
                    } catch (IllegalStateException e) {
                        Toast.makeText(context, appLevel.getLocalizedString(R.string.storage_error, "storage_error"), Toast.LENGTH_LONG).show();
                    }
                    break;
                case "false":
                    // Every failure result resets the row to NONE with progress 0, so any progress
                    // stored earlier is kept under updateItemStatus's rule.
                    setItemStatus(item.getId(), "NONE", 0);
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    this.cancel(true);
                    setItemStatus(item.getId(), "NONE", 0);
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
                case "underProcess":
                    setItemStatus(item.getId(), "NONE", 0);
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.video_in_process_error, "video_in_process_error"), Toast.LENGTH_LONG).show();
                    break;
                case "not_completed":
                    setItemStatus(item.getId(), "NONE", 0);
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.video_processing_failed_error, "video_processing_failed_error"), Toast.LENGTH_LONG).show();
                    break;
                case "no_internet":
                    setItemStatus(item.getId(), "NONE", 0);
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Resolves the download URL for a PDF item. fileName becomes the itemType argument of
     * startDownload and so the last segment of the saved path; it switches to open_book.pdf only
     * when the server allows the download.
     */
    private class PdfDownloadTask extends AsyncTask<Void, Void, String> {
        String itemId, itemTitle;
        String fileName = "book.pdf";

        private PdfDownloadTask(String itemId, String itemTitle) {
            this.itemId = itemId;
            this.itemTitle = itemTitle;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String url = null;
            try {
                // The device id is URL-encoded here with UTF-8; that is the only checked exception
                // this block can raise before the JSON parsing.
                String downloadUrl = ApiClient.serverUrl("https://courses-api.example/readerapi/") + "courses/" + courseId + "/pdfs/" + itemId + "/download/zip?deviceId=" + URLEncoder.encode(AppUtils.getOrCreateDeviceId(context), "UTF-8") + "&orgId=" + appLevel.getOrganisationId() + "&userId=" + appLevel.getUserId() + "&authToken=" + appLevel.getSessionAuthToken() + "&mobile=mobile";
                String coursePath = DownloadUtils.getDownloadDirectory(context) + "/" + ApplicationLevel.getInstance().getUserId() + "/" + courseId + "/" + itemId + ".zip";
                // A null reply means failure. A JSON reply whose allowDownload is missing or false
                // returns its url at once, keeping book.pdf. Otherwise a second GET fetches the
                // url, and a non-200 answer leaves url null.
                String response = DownloadUtils.downloadCourseZip(context, downloadUrl, coursePath, courseId, itemId);
                if (response != null) {
                    JSONObject downloadObject = new JSONObject(response);
                    if (!downloadObject.optBoolean("allowDownload", false)) {
                        return downloadObject.getString("url");
                    }
                    fileName = "open_book.pdf";
                } else {
                    return null;
                }

                ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> params = new HashMap<>();
                try {
                    // A placeholder response is kept when the request throws, so the status check
                    // below reads it rather than a null reference.
                    apiResponse = ApiClient.sendGet("courses/" + courseId + "/pdfs/" + itemId + "/download", params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

                if (apiResponse.getStatusCode() == 200) {
                    JSONObject jsonObject = new JSONObject(apiResponse.getBody());
                    url = jsonObject.getString("url");
                }
            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
            }
            return url;
        }

        /**
         * A non-null url starts the download with the chosen file name; null resets the row to
         * NONE and shows the generic error toast.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                startDownload(itemId, itemTitle, fileName, result, "");
            } else {
                setItemStatus(itemId, "NONE", 0);
                showSomethingWentWrong();
            }
        }
    }
}
