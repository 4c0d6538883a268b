package us.zoom.sdk;

// Stand-in for the video-meeting SDK's ZoomAppLocal (us.zoom.sdk, not served here): the SDK's UI language.

public enum ZoomAppLocal {
    APP_LOCAL_DEFAULT
}
