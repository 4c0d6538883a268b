package us.zoom.sdk;

// Stand-in for the video-meeting SDK's NetworkConnectionListener (us.zoom.sdk, not served here): asked to trust a
// server certificate or to give proxy credentials.

import us.zoom.androidlib.util.IListener;

public interface NetworkConnectionListener extends IListener {
    void onSSLCertVerifyNotification(SSLCertVerificationHandlerImpl handler);

    void onProxySettingNotification(ProxySettingHandlerImpl handler);
}
