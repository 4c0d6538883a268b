/*
 * Holds one row of PBX call history, built from either a call-history bean or a voicemail bean,
 * and can be passed between Android components as a Parcelable. isAll is true for call history and
 * false for voicemail. highLight means a missed call for history rows and an unread message for
 * voicemail rows. writeToParcel and the Parcel constructor must handle the fields in exactly the
 * same order.
 */
package com.belrozo.videobox.view.sip;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrozo.videobox.sip.server.CmmSIPAudioFileItemBean;
import com.belrozo.videobox.sip.server.CmmSIPCallHistoryItemBean;
import com.belrozo.videobox.sip.server.CmmSIPRecordingItemBean;
import com.belrozo.videobox.sip.server.CmmSIPVoiceMailItemBean;

public class PBXCallHistory implements Parcelable {
    public String id;
    
    /**
     * call create time
     */
    public long createTime;
    public boolean highLight;//for voice mail, it is the unread flag
    public boolean isInbound;
    
    /**
     * call recorder file, voice mail file
     */
    public CmmSIPAudioFileItemBean audioFile;
    
    public String peerNumber;
    /**
     * display for voice mail is false
     */
    public boolean isAll;
    
    /**
     * display name
     */
    public String displayName;
    
    /**
     * display number
     */
    public String displayNumber;
    
    /**
     * restrict number
     */
    public boolean isRestricted;
    
    /**
     * recording item
     */
    public CmmSIPRecordingItemBean recordingItem;
    
    /**
     * Only this constructor sets recordingItem, so the two permission checks below depend on it
     * only for call-history rows.
     */
    public PBXCallHistory(CmmSIPCallHistoryItemBean item) {
        id = item.getId();
        isAll = true;
        highLight = item.isMissedCall();
        isInbound = item.isInBound();
        createTime = item.getCreateTime();
        peerNumber = item.getPeerPhoneNumber();
        audioFile = item.getRecordingAudioFile();
        displayNumber = item.getDisplayPhoneNumber();
        displayName = item.getDisplayName();
        isRestricted = item.isRestricted();
        recordingItem = item.getRecordingExItem();
    }
    
    /**
     * recordingItem stays null here, so canDelete and canDownloadRecording both return true for
     * voicemail. audioFile is left null when the voicemail has no audio file list or the list is
     * empty.
     */
    public PBXCallHistory(CmmSIPVoiceMailItemBean vm) {
        id = vm.getId();
        isAll = false;
        highLight = vm.isUnread();
        isInbound = true;//voice mail is always inbound
        createTime = vm.getCreateTime();
        if (vm.getAudioFileList() != null && vm.getAudioFileList().size() > 0) {//get first item
            audioFile = vm.getAudioFileList().get(0);
        }
        
        peerNumber = vm.getPeerPhoneNumber();
        displayNumber = vm.getDisplayPhoneNumber();
        displayName = vm.getDisplayName();
        isRestricted = vm.isRestricted();
    }
    
    /**
     * Reads in writeToParcel's order: id, createTime, highLight, isInbound, audioFile, peerNumber,
     * isAll, displayName, displayNumber, isRestricted, recordingItem. Any mismatch would shift
     * every later field.
     */
    protected PBXCallHistory(Parcel in) {
        id = in.readString();
        createTime = in.readLong();
        // Each boolean is stored as one byte, and any nonzero value reads as true.
        highLight = in.readByte() != 0;
        isInbound = in.readByte() != 0;
        // The bean class's loader is passed so the nested Parcelable can be recreated.
        audioFile = in.readParcelable(CmmSIPAudioFileItemBean.class.getClassLoader());
        peerNumber = in.readString();
        isAll = in.readByte() != 0;
        displayName = in.readString();
        displayNumber = in.readString();
        isRestricted = in.readByte() != 0;
        recordingItem = in.readParcelable(CmmSIPRecordingItemBean.class.getClassLoader());
    }
    
    /**
     * check if can delete recording, just for recording call history
     */
    public boolean canDelete() {
        // With no recording item the row is treated as deletable.
        if (recordingItem != null) {
            return recordingItem.isCanDelete();
        }
        
        return true;
    }
    
    /**
     * check if can download recording, just for recording call history
     */
    public boolean canDownloadRecording() {
        // Likewise, the download check falls back to true when there is no recording item.
        if (recordingItem != null) {
            return recordingItem.isCanDownload();
        }
        
        return true;
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing written here needs special handling such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A field added or moved here must be read at the same position in the Parcel constructor.
        dest.writeString(id);
        dest.writeLong(createTime);
        dest.writeByte((byte) (highLight ? 1 : 0));
        dest.writeByte((byte) (isInbound ? 1 : 0));
        dest.writeParcelable(audioFile, flags);
        dest.writeString(peerNumber);
        dest.writeByte((byte) (isAll ? 1 : 0));
        dest.writeString(displayName);
        dest.writeString(displayNumber);
        dest.writeByte((byte) (isRestricted ? 1 : 0));
        dest.writeParcelable(recordingItem, flags);
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<PBXCallHistory> CREATOR = new Parcelable.Creator<PBXCallHistory>() {
        @Override
        public PBXCallHistory createFromParcel(Parcel in) {
            return new PBXCallHistory(in);
        }

        @Override
        public PBXCallHistory[] newArray(int size) {
            return new PBXCallHistory[size];
        }
    };
}
