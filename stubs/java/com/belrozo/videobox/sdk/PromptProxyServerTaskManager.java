package com.belrozo.videobox.sdk;

// Stand-in for the video-meeting SDK's internal PromptProxyServerTaskManager (renamed com.belrozo.videobox, not
// served here): whether a proxy-credentials prompt is shown at once or when a screen can show it.

public class PromptProxyServerTaskManager {

    private static PromptProxyServerTaskManager instance;

    private boolean runImmediately;

    public static synchronized PromptProxyServerTaskManager getInstance() {
        if (instance == null) {
            instance = new PromptProxyServerTaskManager();
        }
        return instance;
    }

    public void setRunImmediatelyEnabled(boolean runImmediately) {
        this.runImmediately = runImmediately;
    }
}
