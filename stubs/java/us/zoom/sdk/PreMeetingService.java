package us.zoom.sdk;

// Stand-in for the video-meeting SDK's PreMeetingService (us.zoom.sdk, not served here): scheduling meetings for
// the signed-in user. The app calls none of its methods; ZoomSDK only hands it out.

public interface PreMeetingService {
}
