package com.belrozo.videobox.sip.server;

// Stand-in for the video-meeting SDK's internal CmmSIPRecordingItemBean (renamed com.belrozo.videobox, not served
// here): what the user may do with a call recording.

import android.os.Parcel;
import android.os.Parcelable;

public class CmmSIPRecordingItemBean implements Parcelable {

    private final boolean canDelete;
    private final boolean canDownload;

    public CmmSIPRecordingItemBean(boolean canDelete, boolean canDownload) {
        this.canDelete = canDelete;
        this.canDownload = canDownload;
    }

    protected CmmSIPRecordingItemBean(Parcel in) {
        canDelete = in.readByte() != 0;
        canDownload = in.readByte() != 0;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public boolean isCanDownload() {
        return canDownload;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (canDelete ? 1 : 0));
        dest.writeByte((byte) (canDownload ? 1 : 0));
    }

    public static final Creator<CmmSIPRecordingItemBean> CREATOR = new Creator<CmmSIPRecordingItemBean>() {
        @Override
        public CmmSIPRecordingItemBean createFromParcel(Parcel in) {
            return new CmmSIPRecordingItemBean(in);
        }

        @Override
        public CmmSIPRecordingItemBean[] newArray(int size) {
            return new CmmSIPRecordingItemBean[size];
        }
    };
}
