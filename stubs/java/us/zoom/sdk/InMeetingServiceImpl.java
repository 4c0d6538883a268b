package us.zoom.sdk;

// Stand-in for the video-meeting SDK's InMeetingServiceImpl (us.zoom.sdk, not served here): keeps the
// InMeetingServiceListeners and tells them what MeetingServiceImpl reports.

import us.zoom.androidlib.util.IListener;
import us.zoom.androidlib.util.ListenerList;

public class InMeetingServiceImpl implements InMeetingService {

    private final ListenerList listeners = new ListenerList();

    @Override
    public void addListener(InMeetingServiceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(InMeetingServiceListener listener) {
        listeners.remove(listener);
    }

    void notifyMeetingFail(int errorCode, int internalErrorCode) {
        IListener[] all = listeners.getAll();
        if (all == null) {
            return;
        }
        for (IListener listener : all) {
            ((InMeetingServiceListener) listener).onMeetingFail(errorCode, internalErrorCode);
        }
    }
}
