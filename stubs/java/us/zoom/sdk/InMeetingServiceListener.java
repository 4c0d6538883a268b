/*
 * Callbacks about a meeting being joined or running; extending IListener lets InMeetingServiceImpl
 * keep them in a ListenerList, and onMeetingFail is the only one the shown services call.
 */
package us.zoom.sdk;

// Stand-in for the video-meeting SDK's InMeetingServiceListener (us.zoom.sdk, not served here): what happens in a
// meeting being joined or running.

import java.util.List;

import us.zoom.androidlib.util.IListener;

public interface InMeetingServiceListener extends IListener {
    void onWebinarNeedRegister();

    void onJoinWebinarNeedUserNameAndEmail(InMeetingEventHandler inMeetingEventHandler);

    void onMeetingNeedPasswordOrDisplayName(boolean needPassword, boolean needDisplayName,
            InMeetingEventHandler inMeetingEventHandler);

    void onMeetingNeedColseOtherMeeting(InMeetingEventHandler inMeetingEventHandler);

    void onMeetingFail(int errorCode, int internalErrorCode);

    void onMeetingLeaveComplete(long ret);

    void onMeetingUserJoin(List<Long> userList);

    void onMeetingUserLeave(List<Long> userList);

    void onMeetingUserUpdated(long userId);

    void onMeetingHostChanged(long userId);

    void onMeetingCoHostChanged(long userId);

    void onActiveVideoUserChanged(long userId);

    void onActiveSpeakerVideoUserChanged(long userId);

    void onSpotlightVideoChanged(boolean on);

    void onLowOrRaiseHandStatusChanged(long userId, boolean isRaiseHand);

    void onChatMessageReceived(InMeetingChatMessage msg);

    void onSinkAllowAttendeeChatNotification(int privilege);

    void onSinkAttendeeChatPriviledgeChanged(int privilege);

    void onUserNameChanged(long userId, String name);

    void onUserNetworkQualityChanged(long userId);

    void onMicrophoneStatusError(InMeetingAudioController.MobileRTCMicrophoneError error);

    void onFreeMeetingReminder(boolean isOrignalHost, boolean canUpgrade, boolean isFirstGift);

    void onMeetingActiveVideo(long userId);

    void onSilentModeChanged(boolean inSilentMode);

    void onHostAskStartVideo(long userId);

    void onHostAskUnMute(long userId);

    void onZoomAuthIdentityExpired();

    void onUserVideoStatusChanged(long userId);

    void onUserAudioStatusChanged(long userId);

    void onUserAudioTypeChanged(long userId);

    void onMyAudioSourceTypeChanged(int type);

    void onMeetingSecureKeyNotification(byte[] key);
}
