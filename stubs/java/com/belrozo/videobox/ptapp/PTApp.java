package com.belrozo.videobox.ptapp;

// Stand-in for the video-meeting SDK's internal PTApp (renamed com.belrozo.videobox, not served here): the SDK
// core that authorises the app's SDK key, signs users in and keeps the web domain. There is no meeting cloud
// here: the app key and secret (or a JWT) are checked for presence only, and a user sign-in can't reach an
// account server, so it fails through the login event.

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;

public class PTApp {

    /** No authorisation has finished yet. */
    private static final int AUTH_NONE = -1;
    private static final int AUTH_SUCCESS = 0;
    /** The app key or secret is missing (reported to the SDK as an illegal key/secret). */
    private static final int AUTH_KEY_OR_SECRET_WRONG = 3024;
    /** A login that could not be completed for a reason other than user/password/lock. */
    private static final int LOGIN_OTHER_ISSUE = 100;
    /** No login type is stored: nobody has signed in. */
    private static final int LOGIN_TYPE_NONE = -1;

    private static PTApp instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int sdkAuthResult = AUTH_NONE;
    private PTAppAPI4SDKSinkUI sdkSink;
    private String webDomain = "https://zoom.us";

    public static synchronized PTApp getInstance() {
        if (instance == null) {
            instance = new PTApp();
        }
        return instance;
    }

    /**
     * Raw audio/video data needs a licence granted with the account; none is granted here.
     */
    public boolean hasRawDataLicense() {
        return false;
    }

    public void setPTAppAPI4SDKSink(PTAppAPI4SDKSinkUI sink) {
        sdkSink = sink;
    }

    /**
     * Starts authorising the app; the result arrives on the main thread through PTUI's SDK auth listeners.
     */
    public boolean sdk_Auth(String appKey, String appSecret, String jwtToken) {
        final int result = !TextUtils.isEmpty(jwtToken) || (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret))
                ? AUTH_SUCCESS : AUTH_KEY_OR_SECRET_WRONG;
        handler.post(new Runnable() {
            @Override
            public void run() {
                sdkAuthResult = result;
                PTUI.getInstance().dispatchSDKAuth(result);
            }
        });
        return true;
    }

    public int getSdkAuthResult() {
        return sdkAuthResult;
    }

    public boolean isEmailLoginEnable() {
        return true;
    }

    /**
     * Nobody is ever signed in: sign-ins can't reach an account server.
     */
    public boolean isWebSignedOn() {
        return false;
    }

    public int loginZoom(String email, byte[] password, boolean rememberMe) {
        Arrays.fill(password, (byte) 0);
        return startLogin();
    }

    public int loginWithSSOToken(String ssoToken) {
        return startLogin();
    }

    public int getPTLoginType() {
        return LOGIN_TYPE_NONE;
    }

    /**
     * No login token is stored, so nothing is started.
     */
    public int loginZoomWithLocalTokenForType(int loginType) {
        return LOGIN_OTHER_ISSUE;
    }

    public int loginSSOWithLocalToken() {
        return LOGIN_OTHER_ISSUE;
    }

    public void logout(int reason) {
        postEvent(PTUI.EVENT_LOGOUT, AUTH_SUCCESS);
    }

    public void configZoomDomain(String domain) {
        webDomain = domain;
    }

    public String getWebDomain() {
        return webDomain;
    }

    /**
     * Nobody is signed in, so the switch never has a session to drop.
     */
    public boolean switchDomain(String domain, boolean force) {
        webDomain = domain;
        return true;
    }

    /**
     * The login is started and fails on the main thread through the login event: no account server.
     */
    private int startLogin() {
        postEvent(PTUI.EVENT_LOGIN, LOGIN_OTHER_ISSUE);
        return 0;
    }

    private void postEvent(final int eventType, final long result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                PTUI.getInstance().dispatchPTAppEvent(eventType, result);
            }
        });
    }
}
