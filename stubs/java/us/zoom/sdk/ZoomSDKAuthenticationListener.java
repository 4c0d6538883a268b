package us.zoom.sdk;

// Stand-in for the video-meeting SDK's ZoomSDKAuthenticationListener (us.zoom.sdk, not served here): receives user
// login/logout results and identity expiry.

import us.zoom.androidlib.util.IListener;

public interface ZoomSDKAuthenticationListener extends IListener {
    void onZoomSDKLoginResult(long result);

    void onZoomSDKLogoutResult(long result);

    void onZoomIdentityExpired();

    void onZoomAuthIdentityExpired();
}
