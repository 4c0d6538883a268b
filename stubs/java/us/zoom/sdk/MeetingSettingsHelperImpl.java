package us.zoom.sdk;

// Stand-in for the video-meeting SDK's MeetingSettingsHelperImpl (us.zoom.sdk, not served here): the
// MeetingSettingsHelper that ZoomSDK creates.

public class MeetingSettingsHelperImpl implements MeetingSettingsHelper {
}
