package us.zoom.sdk;

// Stand-in for the video-meeting SDK's MeetingService (us.zoom.sdk, not served here): joins meetings.

import android.content.Context;

public interface MeetingService {

    /**
     * Starts joining; returns 0 when the join was started, else a meeting error code. How the join ends is told to
     * the InMeetingServiceListeners.
     */
    int joinMeetingWithParams(Context context, JoinMeetingParams params, JoinMeetingOptions options);

    void notifyVideoConfInstanceDestroyed();
}
