package us.zoom.sdk;

// Stand-in for the video-meeting SDK's ZoomSDKInitParams (us.zoom.sdk, not served here): what ZoomSDK.initialize
// is given.

public class ZoomSDKInitParams {
    public String appKey;
    public String appSecret;
    public String jwtToken;
    public String domain;
    public boolean autoRetryVerifyApp;
    public boolean enableLog;
    public int logSize = 5;
    public boolean enableGenerateDump;
    public ZoomAppLocal appLocal = ZoomAppLocal.APP_LOCAL_DEFAULT;
    public ZoomSDKRawDataMemoryMode audioRawDataMemoryMode = ZoomSDKRawDataMemoryMode.ZoomSDKRawDataMemoryModeStack;
    public ZoomSDKRawDataMemoryMode videoRawDataMemoryMode = ZoomSDKRawDataMemoryMode.ZoomSDKRawDataMemoryModeStack;
    public ZoomSDKRawDataMemoryMode shareRawDataMemoryMode = ZoomSDKRawDataMemoryMode.ZoomSDKRawDataMemoryModeStack;
}
