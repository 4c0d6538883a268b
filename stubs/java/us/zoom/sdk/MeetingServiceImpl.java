package us.zoom.sdk;

// Stand-in for the video-meeting SDK's MeetingServiceImpl (us.zoom.sdk, not served here). There is no meeting
// cloud here, so a join with a valid meeting number is started and then fails as a meeting that can't connect: the
// InMeetingServiceListeners get onMeetingFail(network unavailable) on the main thread.

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class MeetingServiceImpl implements MeetingService {

    private static final int MEETING_ERROR_SUCCESS = 0;
    private static final int MEETING_ERROR_INCORRECT_MEETING_NUMBER = 1;
    private static final int MEETING_ERROR_NETWORK_UNAVAILABLE = 3;
    private static final int MEETING_ERROR_INVALID_ARGUMENTS = 99;
    private static final int MEETING_ERROR_INVALID_STATUS = 101;

    private final ZoomSDK sdk;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;

    public MeetingServiceImpl(ZoomSDK sdk) {
        this.sdk = sdk;
    }

    @Override
    public int joinMeetingWithParams(Context context, JoinMeetingParams params, JoinMeetingOptions options) {
        if (context == null || params == null) {
            return MEETING_ERROR_INVALID_ARGUMENTS;
        }
        // Meeting numbers are digits; spaces and dashes people type between groups are allowed.
        String number = params.meetingNo == null ? "" : params.meetingNo.replace(" ", "").replace("-", "");
        if (number.isEmpty() || !TextUtils.isDigitsOnly(number)) {
            return MEETING_ERROR_INCORRECT_MEETING_NUMBER;
        }
        if (connecting) {
            return MEETING_ERROR_INVALID_STATUS;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                InMeetingService inMeetingService = sdk.getInMeetingService();
                if (inMeetingService instanceof InMeetingServiceImpl) {
                    ((InMeetingServiceImpl) inMeetingService).notifyMeetingFail(MEETING_ERROR_NETWORK_UNAVAILABLE, 0);
                }
            }
        });
        return MEETING_ERROR_SUCCESS;
    }

    /**
     * The meeting screen is gone, so no join is in progress any more.
     */
    @Override
    public void notifyVideoConfInstanceDestroyed() {
        connecting = false;
    }
}
