package com.belrozo.videobox.confapp.meeting;

// Stand-in for the video-meeting SDK's internal SelectHostItem (renamed com.belrozo.videobox, not served here): a
// participant who may be made host, with the states the host list orders by. Equal items are the same user.

import com.belrozo.videobox.view.SelectParticipantItem;

public class SelectHostItem extends SelectParticipantItem {

    private final boolean coHost;
    private final boolean talking;
    private final boolean audioConnected;
    private final boolean muted;

    public SelectHostItem(long userId, String screenName, boolean coHost, boolean talking, boolean audioConnected,
            boolean muted) {
        super(userId, screenName);
        this.coHost = coHost;
        this.talking = talking;
        this.audioConnected = audioConnected;
        this.muted = muted;
    }

    public boolean isCoHost() {
        return coHost;
    }

    public boolean isTalking() {
        return talking;
    }

    /**
     * Unmuted and muted both need audio connected; without audio a user is neither.
     */
    public boolean isUnMute() {
        return audioConnected && !muted;
    }

    public boolean isMute() {
        return audioConnected && muted;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SelectHostItem && ((SelectHostItem) o).userId == userId;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(userId).hashCode();
    }
}
