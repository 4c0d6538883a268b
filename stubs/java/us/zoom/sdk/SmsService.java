package us.zoom.sdk;

// Stand-in for the video-meeting SDK's SmsService (us.zoom.sdk, not served here): phone-number verification. The
// app calls none of its methods; ZoomSDK only hands it out.

public interface SmsService {
}
