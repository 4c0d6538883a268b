package com.belrozo.videobox.sip.server;

// Stand-in for the video-meeting SDK's internal CmmSIPCallHistoryItemBean (renamed com.belrozo.videobox, not
// served here): one call of the phone service's call history.

public class CmmSIPCallHistoryItemBean {

    private final String id;
    private final boolean missedCall;
    private final boolean inBound;
    private final long createTime;
    private final String peerPhoneNumber;
    private final String displayPhoneNumber;
    private final String displayName;
    private final boolean restricted;
    private final CmmSIPAudioFileItemBean recordingAudioFile;
    private final CmmSIPRecordingItemBean recordingExItem;

    public CmmSIPCallHistoryItemBean(String id, boolean missedCall, boolean inBound, long createTime,
            String peerPhoneNumber, String displayPhoneNumber, String displayName, boolean restricted,
            CmmSIPAudioFileItemBean recordingAudioFile, CmmSIPRecordingItemBean recordingExItem) {
        this.id = id;
        this.missedCall = missedCall;
        this.inBound = inBound;
        this.createTime = createTime;
        this.peerPhoneNumber = peerPhoneNumber;
        this.displayPhoneNumber = displayPhoneNumber;
        this.displayName = displayName;
        this.restricted = restricted;
        this.recordingAudioFile = recordingAudioFile;
        this.recordingExItem = recordingExItem;
    }

    public String getId() {
        return id;
    }

    public boolean isMissedCall() {
        return missedCall;
    }

    public boolean isInBound() {
        return inBound;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getPeerPhoneNumber() {
        return peerPhoneNumber;
    }

    public String getDisplayPhoneNumber() {
        return displayPhoneNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public CmmSIPAudioFileItemBean getRecordingAudioFile() {
        return recordingAudioFile;
    }

    public CmmSIPRecordingItemBean getRecordingExItem() {
        return recordingExItem;
    }
}
