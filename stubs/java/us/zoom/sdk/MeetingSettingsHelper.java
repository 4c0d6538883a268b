package us.zoom.sdk;

// Stand-in for the video-meeting SDK's MeetingSettingsHelper (us.zoom.sdk, not served here): meeting settings. The
// app calls none of its methods; ZoomSDK only hands it out.

public interface MeetingSettingsHelper {
}
