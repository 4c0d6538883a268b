package us.zoom.sdk;

// Stand-in for the video-meeting SDK's ProxySettingHandlerImpl (us.zoom.sdk, not served here): the proxy a
// NetworkConnectionListener is asked to give credentials for.

public class ProxySettingHandlerImpl {

    private String proxyHost;
    private int proxyPort;

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }
}
