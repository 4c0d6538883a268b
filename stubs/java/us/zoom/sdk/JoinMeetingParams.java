package us.zoom.sdk;

// Stand-in for the video-meeting SDK's JoinMeetingParams (us.zoom.sdk, not served here): who joins which meeting.

public class JoinMeetingParams {
    public String displayName;
    public String meetingNo;
    public String password;
}
