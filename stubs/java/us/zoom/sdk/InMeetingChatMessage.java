package us.zoom.sdk;

// Stand-in for the video-meeting SDK's InMeetingChatMessage (us.zoom.sdk, not served here): a chat message in the
// meeting. The app reads nothing from it.

public interface InMeetingChatMessage {
}
