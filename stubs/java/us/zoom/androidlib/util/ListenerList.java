package us.zoom.androidlib.util;

// Stand-in for the video-meeting SDK's ListenerList (us.zoom.androidlib, not served here): a thread-safe list of
// listeners without duplicates.

import java.util.ArrayList;
import java.util.List;

public class ListenerList {

    private final List<IListener> listeners = new ArrayList<>();

    public synchronized void add(IListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void remove(IListener listener) {
        listeners.remove(listener);
    }

    /**
     * A copy of the registered listeners, or null when none is registered.
     */
    public synchronized IListener[] getAll() {
        if (listeners.isEmpty()) {
            return null;
        }
        return listeners.toArray(new IListener[0]);
    }
}
