/*
 * Describes one table-of-contents row. It carries both content facts (id, titles, type, icon) and
 * per-user runtime state: completion, two independent lock flags, prerequisite and new markers,
 * download status and progress, and video resume data. Every field is a plain bean property with
 * no checks, so keeping the fields consistent with each other, such as progress against
 * downloadStatus, is left to whoever sets them.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One row of a course table of contents (a section or an item).
 */
public class CourseTocItem implements Serializable {
    /**
     * Fixed at 1L so that rows serialized earlier still deserialize after compatible changes;
     * changing it makes them fail.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String subTitle;
    /**
     * The item type: "label", "video", "pdf", "assessment", "certificate"...
     */
    private String type;
    private String videoType;
    private String testStatus;
    /**
     * The drawable shown as the item icon.
     */
    private int resourceId;
    /**
     * Completion and the lock flags are independent booleans, so a completed row can still be
     * marked locked unless the caller prevents it.
     */
    private boolean completed;
    /**
     * Separate from locked2, so a row can be locked for one reason, the other, both or neither;
     * isLocked alone does not report the sequential case.
     */
    private boolean locked;
    /**
     * Locked by the sequential (controlled) flow until the item before is completed.
     */
    private boolean locked2;
    private boolean prerequisite;
    private boolean newItem;
    private boolean showDownloadIcon;
    /**
     * NONE, QUEUED, PROCESSING, PAUSED, DOWNLOADING or DOWNLOADED.
     */
    private String downloadStatus = "NONE";
    /**
     * Starts at 0. It is not limited to a range or tied to downloadStatus, so setting one does not
     * update the other.
     */
    private int downloadProgress;
    private boolean forceVideoCompletion;
    /**
     * A long, unlike videoDuration, which is an int. Both start at 0, which is also what a row
     * that was never played returns.
     */
    private long videoSeekPosition;
    private int videoDuration;
    /**
     * Text that is not parsed here; null until set.
     */
    private String activityDataJson;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public String getTestStatus() {
        return testStatus;
    }

    public void setTestStatus(String testStatus) {
        this.testStatus = testStatus;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked2() {
        return locked2;
    }

    public void setLocked2(boolean locked2) {
        this.locked2 = locked2;
    }

    public boolean isPrerequisite() {
        return prerequisite;
    }

    public void setPrerequisite(boolean prerequisite) {
        this.prerequisite = prerequisite;
    }

    public boolean isNewItem() {
        return newItem;
    }

    public void setNewItem(boolean newItem) {
        this.newItem = newItem;
    }

    public boolean isShowDownloadIcon() {
        return showDownloadIcon;
    }

    public void setShowDownloadIcon(boolean showDownloadIcon) {
        this.showDownloadIcon = showDownloadIcon;
    }

    public String getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(String downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public boolean isForceVideoCompletion() {
        return forceVideoCompletion;
    }

    public void setForceVideoCompletion(boolean forceVideoCompletion) {
        this.forceVideoCompletion = forceVideoCompletion;
    }

    public long getVideoSeekPosition() {
        return videoSeekPosition;
    }

    public void setVideoSeekPosition(long videoSeekPosition) {
        this.videoSeekPosition = videoSeekPosition;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public String getActivityDataJson() {
        return activityDataJson;
    }

    public void setActivityDataJson(String activityDataJson) {
        this.activityDataJson = activityDataJson;
    }
}
