package us.zoom.sdk;

// Stand-in for the video-meeting SDK's AccoutServiceImpl (us.zoom.sdk, not served here): the AccountService that
// ZoomSDK creates.

public class AccoutServiceImpl implements AccountService {
}
