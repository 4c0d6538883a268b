package com.belrozo.videobox.ptapp;

// Stand-in for the video-meeting SDK's internal PTAppAPI4SDKSinkUI (renamed com.belrozo.videobox, not served
// here): tells the SDK layer that its auth token expired or that the meeting window is gone.

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PTAppAPI4SDKSinkUI {

    public interface IPTAppAPI4SDKSinkUIListener {
        void Notify_AuthTokenExpiredNotification();

        void Notify_VideoConfInstanceDestroyed();
    }

    private static PTAppAPI4SDKSinkUI instance;

    private final List<IPTAppAPI4SDKSinkUIListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized PTAppAPI4SDKSinkUI getInstance() {
        if (instance == null) {
            instance = new PTAppAPI4SDKSinkUI();
        }
        return instance;
    }

    public void addListener(IPTAppAPI4SDKSinkUIListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Called by the meeting screen when it is finishing.
     */
    public void notifyVideoConfInstanceDestroyed() {
        for (IPTAppAPI4SDKSinkUIListener listener : listeners) {
            listener.Notify_VideoConfInstanceDestroyed();
        }
    }
}
