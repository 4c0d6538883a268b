package us.zoom.sdk;

// Stand-in for the video-meeting SDK's InMeetingAudioController (us.zoom.sdk, not served here): the meeting's
// audio; the app uses only its microphone error kinds.

public interface InMeetingAudioController {

    enum MobileRTCMicrophoneError {
        MobileRTCMicrophoneError_MicMuted,
        MobileRTCMicrophoneError_FeedbackDetected,
        MobileRTCMicrophoneError_MicUnavailable
    }
}
