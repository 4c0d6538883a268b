package us.zoom.sdk;

// Stand-in for the video-meeting SDK's AccountService (us.zoom.sdk, not served here): the signed-in user's account
// service. The app calls none of its methods; ZoomSDK only hands it out.

public interface AccountService {
}
