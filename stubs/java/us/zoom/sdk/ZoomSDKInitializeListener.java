package us.zoom.sdk;

// Stand-in for the video-meeting SDK's ZoomSDKInitializeListener (us.zoom.sdk, not served here): receives the
// result of ZoomSDK.initialize.

import us.zoom.androidlib.util.IListener;

public interface ZoomSDKInitializeListener extends IListener {
    void onZoomSDKInitializeResult(int errorCode, int internalErrorCode);

    void onZoomAuthIdentityExpired();
}
