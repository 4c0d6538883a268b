package us.zoom.sdk;

// Stand-in for the video-meeting SDK's ZoomUIServiceImpl (us.zoom.sdk, not served here): the ZoomUIService that
// ZoomSDK creates.

public class ZoomUIServiceImpl implements ZoomUIService {
}
