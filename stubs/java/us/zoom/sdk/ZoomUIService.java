package us.zoom.sdk;

// Stand-in for the video-meeting SDK's ZoomUIService (us.zoom.sdk, not served here): the SDK's own meeting
// screens. The app calls none of its methods; ZoomSDK only hands it out.

public interface ZoomUIService {
}
