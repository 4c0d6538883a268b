package com.belrozo.videobox.sip.server;

// Stand-in for the video-meeting SDK's internal CmmSIPVoiceMailItemBean (renamed com.belrozo.videobox, not served
// here): one voicemail of the phone service.

import java.util.List;

public class CmmSIPVoiceMailItemBean {

    private final String id;
    private final boolean unread;
    private final long createTime;
    private final List<CmmSIPAudioFileItemBean> audioFileList;
    private final String peerPhoneNumber;
    private final String displayPhoneNumber;
    private final String displayName;
    private final boolean restricted;

    public CmmSIPVoiceMailItemBean(String id, boolean unread, long createTime,
            List<CmmSIPAudioFileItemBean> audioFileList, String peerPhoneNumber, String displayPhoneNumber,
            String displayName, boolean restricted) {
        this.id = id;
        this.unread = unread;
        this.createTime = createTime;
        this.audioFileList = audioFileList;
        this.peerPhoneNumber = peerPhoneNumber;
        this.displayPhoneNumber = displayPhoneNumber;
        this.displayName = displayName;
        this.restricted = restricted;
    }

    public String getId() {
        return id;
    }

    public boolean isUnread() {
        return unread;
    }

    public long getCreateTime() {
        return createTime;
    }

    public List<CmmSIPAudioFileItemBean> getAudioFileList() {
        return audioFileList;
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
}
