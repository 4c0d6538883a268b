package com.belrozo.videobox.sip.server;

// Stand-in for the video-meeting SDK's internal CmmSIPAudioFileItemBean (renamed com.belrozo.videobox, not served
// here): an audio file (call recording or voicemail) of the phone service: its id and local file.

import android.os.Parcel;
import android.os.Parcelable;

public class CmmSIPAudioFileItemBean implements Parcelable {

    private final String id;
    private final String localFileName;

    public CmmSIPAudioFileItemBean(String id, String localFileName) {
        this.id = id;
        this.localFileName = localFileName;
    }

    protected CmmSIPAudioFileItemBean(Parcel in) {
        id = in.readString();
        localFileName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(localFileName);
    }

    public static final Creator<CmmSIPAudioFileItemBean> CREATOR = new Creator<CmmSIPAudioFileItemBean>() {
        @Override
        public CmmSIPAudioFileItemBean createFromParcel(Parcel in) {
            return new CmmSIPAudioFileItemBean(in);
        }

        @Override
        public CmmSIPAudioFileItemBean[] newArray(int size) {
            return new CmmSIPAudioFileItemBean[size];
        }
    };
}
