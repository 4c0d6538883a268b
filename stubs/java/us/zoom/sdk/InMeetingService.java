package us.zoom.sdk;

// Stand-in for the video-meeting SDK's InMeetingService (us.zoom.sdk, not served here): the running meeting, and
// the listeners told about it.

public interface InMeetingService {
    void addListener(InMeetingServiceListener listener);

    void removeListener(InMeetingServiceListener listener);
}
