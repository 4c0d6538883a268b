package us.zoom.sdk;

// Stand-in for the video-meeting SDK's InMeetingEventHandler (us.zoom.sdk, not served here): answers a meeting's
// question, here a webinar's request for the attendee's name and email.

public interface InMeetingEventHandler {
    boolean setRegisterWebinarInfo(String name, String email, boolean cancel);
}
