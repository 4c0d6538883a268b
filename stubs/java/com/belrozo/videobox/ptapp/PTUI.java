package com.belrozo.videobox.ptapp;

// Stand-in for the video-meeting SDK's internal PTUI (renamed com.belrozo.videobox, not served here): the
// listeners that receive the SDK core's (PTApp's) results: app authorisation, login/logout, access-key refresh
// and network prompts.

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PTUI {

    public interface ISDKAuthListener {
        void onSDKAuth(int errorCode);
    }

    public interface IPTUIListener {
        void onDataNetworkStatusChanged(boolean bAvailable);

        void onPTAppCustomEvent(int type, long times);

        /**
         * eventType 0: login finished, 1: logout finished; result is the login result code.
         */
        void onPTAppEvent(int eventType, long result);
    }

    public interface INotifyZAKListener {
        void notifyZAKRefreshFailed(int errorCode);
    }

    public interface INetworkConnectionListener {
        void onProxySettingNotification(String proxyHost, int proxyPort);

        void onSSLCertVerifyNotification(VerifyCertEvent event);
    }

    static final int EVENT_LOGIN = 0;
    static final int EVENT_LOGOUT = 1;

    private static PTUI instance;

    private final List<ISDKAuthListener> authListeners = new CopyOnWriteArrayList<>();
    private final List<IPTUIListener> ptuiListeners = new CopyOnWriteArrayList<>();
    private final List<INotifyZAKListener> zakListeners = new CopyOnWriteArrayList<>();
    private INetworkConnectionListener networkConnectionListener;

    public static synchronized PTUI getInstance() {
        if (instance == null) {
            instance = new PTUI();
        }
        return instance;
    }

    public void addSDKAuthListener(ISDKAuthListener listener) {
        if (!authListeners.contains(listener)) {
            authListeners.add(listener);
        }
    }

    public void addPTUIListener(IPTUIListener listener) {
        if (!ptuiListeners.contains(listener)) {
            ptuiListeners.add(listener);
        }
    }

    public void addINotifyZAKListener(INotifyZAKListener listener) {
        if (!zakListeners.contains(listener)) {
            zakListeners.add(listener);
        }
    }

    /**
     * One listener only: a later call replaces the earlier one.
     */
    public void setNetworkConnectionListener(INetworkConnectionListener listener) {
        networkConnectionListener = listener;
    }

    void dispatchSDKAuth(int result) {
        for (ISDKAuthListener listener : authListeners) {
            listener.onSDKAuth(result);
        }
    }

    void dispatchPTAppEvent(int eventType, long result) {
        for (IPTUIListener listener : ptuiListeners) {
            listener.onPTAppEvent(eventType, result);
        }
    }
}
