package us.zoom.sdk;

// Stand-in for the video-meeting SDK's JoinMeetingOptions (us.zoom.sdk, not served here): which parts of the
// meeting screen to hide.

public class JoinMeetingOptions {
    public boolean no_driving_mode;
    public boolean no_invite;
    public boolean no_dial_in_via_phone;
    public boolean no_webinar_register_dialog;
    public int meeting_views_options;
}
