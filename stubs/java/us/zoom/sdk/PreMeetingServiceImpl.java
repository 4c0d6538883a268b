package us.zoom.sdk;

// Stand-in for the video-meeting SDK's PreMeetingServiceImpl (us.zoom.sdk, not served here): the PreMeetingService
// that ZoomSDK creates.

public class PreMeetingServiceImpl implements PreMeetingService {

    public PreMeetingServiceImpl(ZoomSDK sdk) {
    }
}
