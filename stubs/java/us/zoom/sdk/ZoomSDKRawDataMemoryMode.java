package us.zoom.sdk;

// Stand-in for the video-meeting SDK's ZoomSDKRawDataMemoryMode (us.zoom.sdk, not served here): where raw media
// data is kept.

public enum ZoomSDKRawDataMemoryMode {
    ZoomSDKRawDataMemoryModeStack,
    ZoomSDKRawDataMemoryModeHeap
}
