package us.zoom.sdk;

// Stand-in for the video-meeting SDK's SmsServiceImpl (us.zoom.sdk, not served here): the SmsService that ZoomSDK
// creates.

public class SmsServiceImpl implements SmsService {
}
