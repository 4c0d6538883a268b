package us.zoom.sdk;

// Stand-in for the video-meeting SDK's ZoomError (us.zoom.sdk, not served here): result codes of initialize.

public interface ZoomError {
    int ZOOM_ERROR_SUCCESS = 0;
}
