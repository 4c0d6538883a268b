/*
 * Serves as the single entry point of the SDK. It sets up the native app layer, authenticates the
 * app with either a key and secret or a JWT, drives web login and logout, and hands out service
 * objects that are created lazily and only once authentication has succeeded. Results arrive
 * asynchronously through PTUI and PTAppAPI4SDKSinkUI listeners registered in the constructor,
 * initialize and verifyApp, which translate native codes and pass them to the initialize listener,
 * authentication listeners and network connection listeners. The flags mbVerifying and mbLogining
 * stop a second request from starting while one is pending. The verified app key and JWT are saved
 * under package-scoped preference keys so that a repeated initialize can skip verification.
 */
package us.zoom.sdk;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.belrozo.cmmlib.AppContext;
import com.belrozo.videobox.VideoBoxApplication;
import com.belrozo.videobox.ptapp.PTApp;
import com.belrozo.videobox.ptapp.PTAppAPI4SDKSinkUI;
import com.belrozo.videobox.ptapp.PTUI;
import com.belrozo.videobox.ptapp.VerifyCertEvent;
import com.belrozo.videobox.sdk.PromptProxyServerTaskManager;
import com.belrozo.videobox.util.PreferenceUtil;

import java.lang.ref.SoftReference;
import java.util.Locale;
import java.util.Objects;

import us.zoom.androidlib.util.IListener;
import us.zoom.androidlib.util.LanguageUtil;
import us.zoom.androidlib.util.ListenerList;
import us.zoom.androidlib.utils.ZmStringUtils;
import us.zoom.internal.RTCConference;
import us.zoom.videomeetings.R;

/**
 * Singleton reached through getInstance. The private constructor registers PTUI listeners, so only
 * one instance may ever exist.
 */
public final class ZoomSDK {

    private static final String TAG = ZoomSDK.class.getSimpleName();
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ZoomSDK instance;
    private static final String ZOOM_BOX_APP_REDIRECT_URL = "http://localhost";
    private AccountService mAccountService;
    private BroadcastReceiver mNetworkStateReceiver;
    private MeetingService mMeetingService;
    private Context mContext;
    /**
     * Holds the host without its scheme. setDomain and switchDomain overwrite it, and the older
     * initialize overloads pass it on when no domain is given.
     */
    private String mDomain = "zoom.us";
    private MeetingSettingsHelper mMeetingSettingsHelper;

    /**
     * Set by verifyApp and written to preferences by onSDKAuth when authentication succeeds, so
     * the next initialize can compare against it.
     */
    private String mJwtToken;
    private String mAppKey;
    private String mAppSecret;
    /**
     * Both lists are filled by the public add/remove methods. Their entries are cast back to
     * ZoomSDKAuthenticationListener and NetworkConnectionListener when events are dispatched.
     */
    private ListenerList mAuthenticationListener = new ListenerList();
    private ListenerList mNetworkConnectionListener = new ListenerList();

    /**
     * True from the moment sdk_Auth is started until onSDKAuth runs or sdk_Auth refuses, so
     * verifyApp ignores overlapping calls.
     */
    private boolean mbVerifying = false;
    /**
     * True while a login request is pending. It is cleared by onSDKLoginReturn, or at once when
     * the native login call returns a nonzero code.
     */
    private boolean mbLogining = false;

    private boolean mbAutoRetryVerifyApp = false;

    /**
     * Each suffix is appended to the application package name by the getPreferenceKey methods, so
     * the keys stay per-app.
     */
    private static final String KEY_LAST_VERIFIED_JWT_TOKEN = ".last_verified_jwt_token";
    private static final String KEY_LAST_VERIFIED_APP_KEY = ".last_verified_app_key";
    private static final String KEY_LAST_VERIFIED_APP_SECRET = ".last_verified_app_secret";
    private static final String KEY_IS_APP_VERIFIED = ".is_app_verified";

    private PreMeetingService mPreMeetingService;
    private InMeetingService mInMeetingService;
    private ZoomUIService mZoomUIService;
    private SmsService smsService;

    /**
     * verify app result listener.If app verify failed, you can found out the reason at this callback
     */
    private SoftReference<ZoomSDKInitializeListener> mInitializeListener;
    private Handler mHandler = new Handler();

    /**
     * Registered in verifyApp rather than in the constructor; it forwards the native
     * authentication code to onSDKAuth.
     */
    private PTUI.ISDKAuthListener mSDKAuthListener = new PTUI.ISDKAuthListener() {
        @Override
        public void onSDKAuth(int errorCode) {
            ZoomSDK.this.onSDKAuth(errorCode);
        }
    };

    private PTUI.IPTUIListener mPTUIListener = new PTUI.IPTUIListener() {
        @Override
        public void onDataNetworkStatusChanged(boolean bAvailable) {
        }

        @Override
        public void onPTAppCustomEvent(int type, long times) {
        }

        // Event type 0 means login finished and type 1 means logout finished. In both cases the
        // result is translated by mappingLoginResult, and every other event type is ignored.
        @Override
        public void onPTAppEvent(int eventType, long result) {
            switch (eventType) {
                // login returned
                case 0:
                    onSDKLoginReturn(mappingLoginResult((int) result));
                    break;
                // logout returned
                case 1:
                    onSDKLogoutReturn(mappingLoginResult((int) result));
                    break;
            }
        }
    };

    private PTUI.INotifyZAKListener mNotifyZAKListener = new PTUI.INotifyZAKListener() {
        @Override
        public void notifyZAKRefreshFailed(int errorCode) {
            // Only codes 1001 and 1134 are handled. For these the user is logged out if still
            // signed in, and then the identity-expired callback is sent. Any other refresh failure
            // is ignored.
            switch (errorCode) {
                case 1001:
                case 1134:
                    if (isLoggedIn()) {
                        logoutZoom();
                    }
                    onZoomIdentityExpired(errorCode);
                    break;
            }
        }
    };

    /**
     * Forwards proxy and certificate prompts from the native layer to the registered
     * NetworkConnectionListeners.
     */
    private PTUI.INetworkConnectionListener mPTNetworkConnectionListener = new PTUI.INetworkConnectionListener() {
        @Override
        public void onProxySettingNotification(String proxyHost, int proxyPort) {
            ZoomSDK.this.onProxySettingNotification(proxyHost, proxyPort);
        }

        @Override
        public void onSSLCertVerifyNotification(VerifyCertEvent event) {
            ZoomSDK.this.onSSLCertVerifyNotification(event);
        }
    };

    /**
     * Bridges the sink's token-expiry notice to both listener sets, and tells the meeting service,
     * if one exists, that the meeting window was destroyed.
     */
    private PTAppAPI4SDKSinkUI.IPTAppAPI4SDKSinkUIListener mIPTAppAPI4SDKSinkUIListener = new PTAppAPI4SDKSinkUI.IPTAppAPI4SDKSinkUIListener() {
        @Override
        public void Notify_AuthTokenExpiredNotification() {
            ZoomSDK.this.onZoomAuthIdentityExpired();
        }

        @Override
        public void Notify_VideoConfInstanceDestroyed() {
            // meeting window is destroyed
            if (mMeetingService != null) {
                mMeetingService.notifyVideoConfInstanceDestroyed();
            }
        }
    };

    /**
     * Copies the password into a char array and converts it to UTF-8 bytes with ZmStringUtils, in
     * the form PTApp.loginZoom takes.
     */
    private byte[] getPasswordByteArrayWithClearance(String password) {
        char[] passwordCharArray = new char[password.length()];
        password.getChars(0, password.length(), passwordCharArray, 0);
        byte[] passBytes = ZmStringUtils.charArray2UTF8ByteArrayWithClearance(passwordCharArray);

        return passBytes;
    }

    /**
     * Translates native auth failure codes into initialize result codes. For example, 3024 becomes
     * 2, 3112 becomes 4, and an unlisted code such as 5000 becomes 100.
     */
    private int mappingError(int subErrCode) {
        switch (subErrCode) {
            case 3023:
            case 3024:
            case 3025:
                return 2;

            case 3112:
                return 4;

            default:
                return 100;
        }
    }

    /**
     * Translates native login codes. For example, 1001 becomes 2, 1002 becomes 3 and 2104 becomes
     * 1, while any other value, including 0 for success, passes through unchanged.
     */
    private int mappingLoginResult(int ptLoginResult) {
        switch (ptLoginResult) {
            case 1001:
                return 2;
            case 1002:
                return 3;
            case 2104:
                return 1;
            default:
                return ptLoginResult;
        }
    }

    /**
     * Handles the asynchronous result of sdk_Auth. It clears the verifying flag first, so a new
     * verification can start from inside a listener callback.
     */
    private void onSDKAuth(final int ret) {
        mbVerifying = false;
        if (ret == 0) {
            // save auth info to shared preference
            PreferenceUtil.saveBooleanValue(getPreferenceKeyIsAppVerified(), true);
            // Saving the verified flag, JWT and key lets initialize skip a second sdk_Auth for the
            // same credentials. The secret slot is written as null.
            PreferenceUtil.saveStringValue(getPreferenceKeyLastVerifiedJwtToken(), mJwtToken);
            PreferenceUtil.saveStringValue(getPreferenceKeyLastVerifiedAppKey(), mAppKey);
            PreferenceUtil.saveStringValue(getPreferenceKeyLastVerifiedAppSecret(), null);

            if (mInitializeListener != null && mInitializeListener.get() != null) {
                mInitializeListener.get().onZoomSDKInitializeResult(0, 0);
            }

        } else {
            // Codes 3023 to 3025 also erase the saved verification, so the next initialize must
            // verify again. Other failure codes leave the saved values as they are.
            switch (ret) {
                case 3023:
                case 3024:
                case 3025:
                    // reset auth info result
                    PreferenceUtil.saveBooleanValue(getPreferenceKeyIsAppVerified(), false);
                    PreferenceUtil.saveStringValue(getPreferenceKeyLastVerifiedJwtToken(), null);
                    PreferenceUtil.saveStringValue(getPreferenceKeyLastVerifiedAppKey(), null);
                    PreferenceUtil.saveStringValue(getPreferenceKeyLastVerifiedAppSecret(), null);

                    if (mInitializeListener != null && mInitializeListener.get() != null) {
                        mInitializeListener.get().onZoomSDKInitializeResult(mappingError(ret), ret);
                    }
                    break;

                // Reports 4 together with the raw code, and returns without reaching
                // stopListenNetworkState.
                case 3112:
                    if (mInitializeListener != null && mInitializeListener.get() != null) {
                        mInitializeListener.get().onZoomSDKInitializeResult(mappingError(ret), ret);
                    }
                    return;

                // Any other failure reports 3 together with the raw native code, and also returns
                // early.
                default:
                    if (mInitializeListener != null && mInitializeListener.get() != null) {
                        mInitializeListener.get().onZoomSDKInitializeResult(3, ret);
                    }
                    return;
            }
        }
        // Reached only on success or on codes 3023 to 3025.
        stopListenNetworkState();
    }

    //This function will be calld when login or auto login complete.
    private void onSDKLoginReturn(long ret) {
        // Cleared before dispatch, so a listener may start another login from its callback.
        mbLogining = false;

        IListener[] listeners = mAuthenticationListener.getAll();
        // ListenerList.getAll can yield null when nothing is registered, so this guard stops the
        // loop from throwing.
        if (null == listeners) {
            return;
        }
        for (IListener listener : listeners) {
            ((ZoomSDKAuthenticationListener) listener).onZoomSDKLoginResult(ret);
        }
    }

    private void onSDKLogoutReturn(long ret) {
        IListener[] listeners = mAuthenticationListener.getAll();
        if (null == listeners) {
            return;
        }
        for (IListener listener : listeners) {
            ((ZoomSDKAuthenticationListener) listener).onZoomSDKLogoutResult(ret);
        }
    }

    /**
     * Sends the identity-expired callback to every authentication listener. The errorCode is
     * passed in but not used by the dispatch.
     */
    private void onZoomIdentityExpired(long errorCode) {
        IListener[] listeners = mAuthenticationListener.getAll();
        if (listeners != null) {
            for (IListener listener : listeners) {
                ((ZoomSDKAuthenticationListener) listener).onZoomIdentityExpired();
            }
        }
    }

    /**
     * Notifies the authentication listeners first, then the initialize listener if its soft
     * reference has not been cleared.
     */
    private void onZoomAuthIdentityExpired() {
        IListener[] listeners = mAuthenticationListener.getAll();
        if (null != listeners) {
            for (IListener listener : listeners) {
                ((ZoomSDKAuthenticationListener) listener).onZoomAuthIdentityExpired();
            }
        }

        if (mInitializeListener != null && mInitializeListener.get() != null) {
            mInitializeListener.get().onZoomAuthIdentityExpired();
        }
    }

    private void onSSLCertVerifyNotification(VerifyCertEvent event) {
        // Events without a certificate item are dropped. Each listener receives its own
        // SSLCertVerificationHandlerImpl that wraps the same event.
        if (null == event || event.cert_item_ == null) {
            return;
        }

        IListener[] listeners = mNetworkConnectionListener.getAll();
        if (null == listeners) {
            return;
        }

        for (IListener listener : listeners) {
            SSLCertVerificationHandlerImpl handler = new SSLCertVerificationHandlerImpl(event);
            ((NetworkConnectionListener) listener).onSSLCertVerifyNotification(handler);
        }
    }

    private void onProxySettingNotification(String proxyHost, int proxyPort) {
        IListener[] listeners = mNetworkConnectionListener.getAll();
        if (null == listeners) {
            return;
        }

        // A separate handler is built for each listener, each carrying the same host and port.
        for (IListener listener : listeners) {
            ProxySettingHandlerImpl handler = new ProxySettingHandlerImpl();
            handler.setProxyHost(proxyHost);
            handler.setProxyPort(proxyPort);
            ((NetworkConnectionListener) listener).onProxySettingNotification(handler);
        }
    }

    /**
     * Runs once because of the singleton, so these PTUI listeners are never registered twice.
     */
    private ZoomSDK() {
        PTUI.getInstance().addPTUIListener(mPTUIListener);
        PTUI.getInstance().addINotifyZAKListener(mNotifyZAKListener);
        PTUI.getInstance().setNetworkConnectionListener(mPTNetworkConnectionListener);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized ZoomSDK getInstance() {
        if (instance == null) {
            instance = new ZoomSDK();
        }
        return instance;
    }

    /**
     * Returns false instead of throwing when the native PTApp instance is not available.
     */
    public boolean hasRawDataLicense() {
        if (null == PTApp.getInstance()) {
            return false;
        }
        return PTApp.getInstance().hasRawDataLicense();
    }

    public ZoomUIService getZoomUIService() {
        // Returns null until native authentication has succeeded. After that the same instance is
        // reused.
        if (!isInitialized()) {
            return null;
        }

        if (mZoomUIService == null) {
            mZoomUIService = new ZoomUIServiceImpl();
        }
        return mZoomUIService;
    }

    /**
     * init ZoomSDK, and verify the app. You can only call other ZoomSDK services when init operation is succeeded.
     *
     * @param context           the application context
     * @param appKey            the app key is generated by zoom
     * @param appSecret         the app secret is generated by zoom
     * @param listener          the listener gets the result of initialization
     * @param autoRetryVerifyApp Whether auto retry verify app.
     */
    @Deprecated
    public void initialize(Context context,String appKey,String appSecret,boolean autoRetryVerifyApp,ZoomSDKInitializeListener listener) {
        // Uses the current mDomain, which is the default host or the last one set.
        initialize(context, appKey, appSecret, mDomain, autoRetryVerifyApp, listener, false);
    }

    /**
     * init ZoomSDK, and verify the app. You can only call other ZoomSDK services when init operation is succeeded.
     *
     * @param context   the application context
     * @param appKey    the app key is generated by zoom
     * @param appSecret the app secret is generated by zoom
     * @param listener  the listener gets the result of initialization
     */
    @Deprecated
    public void initialize(Context context,String appKey,String appSecret,ZoomSDKInitializeListener listener) {
        initialize(context, appKey, appSecret, mDomain, false, listener,false);
    }

    /**
     * @deprecated  using {@link #initialize(Context, ZoomSDKInitializeListener, ZoomSDKInitParams)} instead
     */
    @Deprecated
    public void initialize(Context context,String appKey,String appSecret,String domain,ZoomSDKInitializeListener listener) {
        initialize(context, appKey, appSecret, domain, false, listener, false);
    }

    @Deprecated
    public void initialize(Context context,String appKey,String appSecret,String domain,ZoomSDKInitializeListener listener,boolean enableLog) {
        initialize(context, appKey, appSecret, domain, false, listener,enableLog);
    }

    @Deprecated
    public void initialize(Context context,String appKey,String appSecret,String domain,ZoomSDKInitializeListener listener,boolean enableLog,int logSize) {
        initialize(context, appKey, appSecret, domain, false, listener,enableLog,logSize);
    }

    /**
     * @deprecated  using {@link #initialize(Context, ZoomSDKInitializeListener, ZoomSDKInitParams)} instead
     */
    @Deprecated
    public void initialize(Context context,String appKey,String appSecret,String domain,boolean autoRetryVerifyApp,ZoomSDKInitializeListener listener) {
        initialize(context, appKey, appSecret, domain, autoRetryVerifyApp, listener, false);
    }

    @Deprecated
    public void initialize(Context context,
                           String appKey,
                           String appSecret,
                           String domain,
                           boolean autoRetryVerifyApp,
                           ZoomSDKInitializeListener listener,boolean enableLog) {
        // Fills in a default log size of 5.
        initialize(context, appKey, appSecret, domain, autoRetryVerifyApp, listener,enableLog, 5);
    }

    /**
     * @deprecated  using {@link #initialize(Context, ZoomSDKInitializeListener, ZoomSDKInitParams)} instead
     */
    @Deprecated
    public void initialize(Context context,String appKey,String appSecret,String domain,boolean autoRetryVerifyApp,ZoomSDKInitializeListener listener, boolean enableLog, int logSize) {
        // Validates the legacy arguments and packs them into ZoomSDKInitParams, so every overload
        // ends in the params-based initialize.
        Objects.requireNonNull(context, "context cannot be null");
        Objects.requireNonNull(appKey, "appKey cannot be null");
        Objects.requireNonNull(appSecret, "appSecret cannot be null");
        Objects.requireNonNull(listener, "listener cannot be null");
        ZoomSDKInitParams initParams = new ZoomSDKInitParams();
        initParams.appKey = appKey;
        initParams.appSecret = appSecret;
        initParams.domain = domain;
        initParams.autoRetryVerifyApp = autoRetryVerifyApp;
        initParams.enableLog = enableLog;
        initParams.logSize = logSize;

        initialize(context,listener,initParams);
    }

    /**
     * Requires a context, the params and a listener. An appKey and appSecret are required only
     * when no JWT is supplied.
     */
    public void initialize(Context context, ZoomSDKInitializeListener listener, ZoomSDKInitParams initParams) {
        Objects.requireNonNull(context, "context cannot be null");
        Objects.requireNonNull(initParams, "ZoomSDKInitParams cannot be null");
        if (TextUtils.isEmpty(initParams.jwtToken)) {
            Objects.requireNonNull(initParams.appKey, "appKey cannot be null");
            Objects.requireNonNull(initParams.appSecret, "appSecret cannot be null");
        }
        Objects.requireNonNull(listener, "listener cannot be null");

        // The one-time native setup runs only while native authentication has not yet succeeded. A
        // later call skips it and goes straight to the verification check.
        if (!isInitialized()) {
            //check device supported?
            boolean deviceSupported = isDeviceSupported(context);
            if (!deviceSupported) {
                // 99 reports an unsupported device. No context is stored and no verification is
                // tried.
                listener.onZoomSDKInitializeResult(99, 0);
                return;
            }

            // Stores the application context. The preference-key getters need it, so they only
            // work after this line has run at least once.
            mContext = context.getApplicationContext();
            Objects.requireNonNull(mContext, "call getApplicationContext() from the input context returns null");
            VideoBoxApplication.setZoomSDKApplicationContext(mContext);

            // Each raw data stream is switched to heap memory only when its mode asks for heap.
            // Any other mode leaves RTCConference at its own default.
            if (initParams.audioRawDataMemoryMode == ZoomSDKRawDataMemoryMode.ZoomSDKRawDataMemoryModeHeap) {
                RTCConference.getInstance().setAudioRawDataMemoryModeHeap(true);
            }
            if (initParams.videoRawDataMemoryMode == ZoomSDKRawDataMemoryMode.ZoomSDKRawDataMemoryModeHeap) {
                RTCConference.getInstance().setVideoRawDataMemoryModeHeap(true);
            }
            if (initParams.shareRawDataMemoryMode == ZoomSDKRawDataMemoryMode.ZoomSDKRawDataMemoryModeHeap) {
                RTCConference.getInstance().setShareRawDataMemoryModeHeap(true);
            }
            AppContext.initialize(mContext);

            //enable log and sync zoom log.
            int localType = 0;
            // The locale is passed as the enum ordinal, or 0 when appLocal is null.
            if (initParams.appLocal != null) {
                localType = initParams.appLocal.ordinal();
            }
            VideoBoxApplication.initializeForSDK(mContext,initParams.enableLog, initParams.logSize, localType, initParams.enableGenerateDump);
        }

        // The sink and the sink listener are set on every call, including calls that return early
        // below.
        PTApp.getInstance().setPTAppAPI4SDKSink(PTAppAPI4SDKSinkUI.getInstance());
        PTAppAPI4SDKSinkUI.getInstance().addListener(mIPTAppAPI4SDKSinkUIListener);

        //skip verification when the same app has already been verified.
        boolean bSDKAuthResult = PreferenceUtil.readBooleanValue(getPreferenceKeyIsAppVerified(), false);
        String lastVerifiedJwtToken = PreferenceUtil.readStringValue(getPreferenceKeyLastVerifiedJwtToken(), null);
        String lastVerifiedAppKey = PreferenceUtil.readStringValue(getPreferenceKeyLastVerifiedAppKey(), null);
        // Skips sdk_Auth when authentication already succeeded and either the app key or the JWT
        // matches the saved one. For example, a second initialize with the same appKey after
        // success reports 0, 0 at once.
        if (isInitialized() && bSDKAuthResult && (ZmStringUtils.isSameString(initParams.appKey, lastVerifiedAppKey) || ZmStringUtils.isSameString(initParams.jwtToken, lastVerifiedJwtToken))) {
            Log.w(TAG, "initialized twice!!!");
            listener.onZoomSDKInitializeResult(0, 0);
            return;
        }

        //store listener and domain
        mInitializeListener = new SoftReference<ZoomSDKInitializeListener>(listener);
        // setDomain ignores a null or empty domain, so mDomain keeps its previous value.
        setDomain(initParams.domain);
        verifyApp(initParams.appKey, initParams.appSecret, initParams.jwtToken, initParams.autoRetryVerifyApp);
    }

    /**
     * device_id carries the app key and device_md5 the app secret. Failures detected here are
     * reported synchronously through the stored initialize listener.
     */
    private void verifyApp(final String device_id, final String device_md5, final String jwtToken, final boolean autoRetryVerifyApp) {
        // Either a full key and secret pair or a JWT must be present. Otherwise result 2 is
        // reported with sub-code 0.
        if ((TextUtils.isEmpty(device_id) || TextUtils.isEmpty(device_md5)) && TextUtils.isEmpty(jwtToken)) {
            Log.e(TAG, "illegal app key and secret or jwtToken. Key: " + device_id);
            if (mInitializeListener != null && mInitializeListener.get() != null) {
                mInitializeListener.get().onZoomSDKInitializeResult(2, 0);
            }
            return;
        }

        // A pending verification makes this call a silent no-op, so its listener gets no callback
        // from this call.
        if (mbVerifying) {
            return;
        }

        // Adding the auth listener here ensures the coming sdk_Auth result reaches onSDKAuth.
        PTUI.getInstance().addSDKAuthListener(mSDKAuthListener);

        mbAutoRetryVerifyApp = autoRetryVerifyApp;
        mAppKey = device_id;
        mJwtToken = jwtToken;
        mbVerifying = true;
        // The boolean only says whether the request was accepted. The real outcome arrives later
        // through onSDKAuth.
        boolean result = PTApp.getInstance().sdk_Auth(device_id, device_md5, jwtToken);

        // A refused request reports 1 and clears the flag so the call can be retried.
        if (!result) {
            mbVerifying = false;
            if (mInitializeListener != null && mInitializeListener.get() != null) {
                mInitializeListener.get().onZoomSDKInitializeResult(1, 0);
            }
        }
    }

    public boolean isInitialized() {
        // Native code 0 means authentication succeeded. Every service getter and login call uses
        // this as its gate.
        return PTApp.getInstance().getSdkAuthResult() == 0;
    }

    public boolean isDeviceSupported(Context ctx) {
        Objects.requireNonNull(ctx, "argument context is null");
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = am.getDeviceConfigurationInfo();

        // reqGlEsVersion holds the major version in its upper 16 bits, so any value below 0x20000
        // means OpenGL ES 2.0 is not supported.
        if (configurationInfo.reqGlEsVersion < 0x20000) {
            Log.w(TAG, "isDeviceSupported, GLES version is too low: " + String.format(Locale.US, "0x%05x", configurationInfo.reqGlEsVersion));
            return false;
        }

        // Rejects plain armeabi and any ABI starting with armeabi-v6, and accepts all other ABIs.
        if (Build.CPU_ABI.equals("armeabi") || Build.CPU_ABI.startsWith("armeabi-v6")) {
            Log.w(TAG, "isDeviceSupported, CPU ABI is not supported: " + Build.CPU_ABI);
            return false;
        }

        return true;
    }

    public boolean isEmailLoginEnable() {
        if (!isInitialized()) {
            return false;
        }

        return PTApp.getInstance().isEmailLoginEnable();
    }

    public boolean isLoggedIn() {
        if (!isInitialized()) {
            return false;
        }

        return PTApp.getInstance().isWebSignedOn();
    }

    /**
     * Returns 1 when not initialized, 101 when already logged in or a login is pending, 9 when
     * email login is disabled, 6 for an empty email or password, and otherwise the native result.
     */
    public int loginWithZoom(String email, String password) {
        if (!isInitialized()) {
            return 1;
        }

        if (isLoggedIn()) {
            return 101;
        }

        if (!PTApp.getInstance().isEmailLoginEnable()) {
            return 9;
        }

        if (null == email || 0 == email.length() || null == password || 0 == password.length()) {
            Log.e(TAG, "illegal email or password. email: " + email);
            return 6;
        }

        //if in login progress, ignore this operate.
        if (mbLogining) {
            return 101;
        }

        // Set before the native call so that a second call made meanwhile gets 101. It stays set
        // until the login event arrives, unless the call fails at once.
        mbLogining = true;
        byte[] passBytes = getPasswordByteArrayWithClearance(password);
        int nRet = PTApp.getInstance().loginZoom(email, passBytes, true);
        if (nRet != 0) {
            mbLogining = false;
        }
        return nRet;
    }

    /**
     * Follows the same checks and codes as loginWithZoom, except that there is no email-login
     * check.
     */
    public int loginWithSSOToken(String sSOToken) {
        if (!isInitialized()) {
            return 1;
        }

        if (isLoggedIn()) {
            return 101;
        }

        if (null == sSOToken || 0 == sSOToken.length()) {
            Log.e(TAG, "illegal sso Token. ssoToken: " + sSOToken);
            return 6;
        }

        //if in login progress, ignore this operate.
        if (mbLogining) {
            return 101;
        }

        mbLogining = true;
        int nRet = PTApp.getInstance().loginWithSSOToken(sSOToken);
        if (nRet != 0) {
            mbLogining = false;
        }
        return nRet;
    }

    /**
     * Returns true once the request is issued. The actual outcome arrives later as PTUI event type
     * 1 and goes to onSDKLogoutReturn.
     */
    public boolean logoutZoom() {
        if (!isInitialized()) {
            return false;
        }

        PTApp.getInstance().logout(0);
        return true;
    }

    /**
     * try to auto login, if logged in before.
     *
     * @return 0 if auto login operation is started, otherwise an error code.
     */
    public int tryAutoLoginZoom() {
        // Returns 1 when not initialized and 101 while a login is pending. Otherwise it starts a
        // token login that matches the saved login type.
        if (!isInitialized()) {
            return 1;
        }
        //if in login progress, ignore this operate.
        if (mbLogining) {
            return 101;
        }

        mbLogining = true;
        // Stays 101 when the saved login type is neither 100 nor 101, so nothing starts and the
        // flag is reset below.
        int nRet = 101;
        if (PTApp.getInstance().getPTLoginType() == 100) {
            nRet = PTApp.getInstance().loginZoomWithLocalTokenForType(100);
        } else if (PTApp.getInstance().getPTLoginType() == 101){
            nRet = PTApp.getInstance().loginSSOWithLocalToken();
        }

        if (nRet != 0) {
            mbLogining = false;
        }

        return nRet;
    }

    private void stopListenNetworkState() {
        // Does nothing unless a receiver has been set. The field is cleared so that a second call
        // does not unregister it again.
        if (null != mNetworkStateReceiver) {
            mContext.unregisterReceiver(mNetworkStateReceiver);
            mNetworkStateReceiver = null;
        }
    }

    /**
     * Listeners added here receive login, logout and identity-expiry callbacks.
     */
    public void addAuthenticationListener(ZoomSDKAuthenticationListener authenticationListener) {
        mAuthenticationListener.add(authenticationListener);
    }

    public void removeAuthenticationListener(ZoomSDKAuthenticationListener authenticationListener) {
        mAuthenticationListener.remove(authenticationListener);
    }

    public void addNetworkConnectionListener(NetworkConnectionListener listener) {
        mNetworkConnectionListener.add(listener);
    }

    public void removeNetworkConnectionListener(NetworkConnectionListener listener) {
        mNetworkConnectionListener.remove(listener);
    }

    /**
     * Like the other service getters, returns null before authentication succeeds and then builds
     * one instance and keeps it. This service receives this SDK instance.
     */
    public MeetingService getMeetingService() {
        if (!isInitialized()) {
            return null;
        }
        if (mMeetingService == null) {
            mMeetingService = new MeetingServiceImpl(this);
        }
        return mMeetingService;
    }

    public MeetingSettingsHelper getMeetingSettingsHelper() {
        if (!isInitialized()) {
            return null;
        }
        if (mMeetingSettingsHelper == null) {
            mMeetingSettingsHelper = new MeetingSettingsHelperImpl();
        }
        return mMeetingSettingsHelper;
    }

    public SmsService getSmsService() {
        if(!isInitialized()) {
            return null;
        }
        if(smsService == null) {
            smsService = new SmsServiceImpl();
        }
        return smsService;
    }
    public PreMeetingService getPreMeetingService() {
        // Also requires an active web sign-on, because this service is only available to a
        // logged-in user.
        if (!isInitialized() || !PTApp.getInstance().isWebSignedOn()) {
            Log.e(TAG, "ZoomSdk not initialized or User not login!");
            return null;
        }
        if (mPreMeetingService == null) {
            mPreMeetingService = new PreMeetingServiceImpl(this);
        }
        return mPreMeetingService;
    }

    public InMeetingService getInMeetingService() {
        if (!isInitialized()) {
            return null;
        }
        if (mInMeetingService == null) {
            mInMeetingService = new InMeetingServiceImpl();
        }
        return mInMeetingService;
    }

    /**
     * Set the ZoomSDK domain before initialize sdk
     * @param domain the web domain, with or without scheme
     */
    public void setDomain(String domain) {
        if (domain != null && domain.length() > 0) {
            domain = formatDomain(domain);
            mDomain = domain.split("://")[1];

            // The full domain with its scheme is written to both webserver keys of the config
            // context before PTApp is reconfigured.
            AppContext configContext = new AppContext("config");
            configContext.setKeyValue("conf.webserver", domain, AppContext.APP_NAME_CHAT);
            configContext.setKeyValue("conf.webserver.before.cn", domain, AppContext.APP_NAME_CHAT);

            PTApp.getInstance().configZoomDomain(domain);
            Log.i(TAG, "setDomain, set Zoom domain as " + mDomain);
        }
    }

    /**
     * switch domain when sdk has initialized.
     * @param domain the web domain, with or without scheme. specify force be true if discard login with this domain.
     */
    public boolean switchDomain(String domain, boolean force) {
        // Returns false for an empty domain, before authentication succeeds, or when the formatted
        // domain equals PTApp's current web domain.
        if (TextUtils.isEmpty(domain)) {
            return false;
        }

        if (!isInitialized()) {
            return false;
        }
        domain = formatDomain(domain);
        //if no changed, then nothing to do.
        if (domain.equals(PTApp.getInstance().getWebDomain())) {
            return false;
        }
        // mDomain is updated only when PTApp accepts the switch. With force, the native layer may
        // drop the current login.
        boolean ret  = PTApp.getInstance().switchDomain(domain, force);
        if (ret) {
            mDomain = domain.split("://")[1];
            Log.i(TAG, "switchDomain, set Zoom domain as " + mDomain);
        }

        return ret;
    }

    public String getDomain() {
        return mDomain;
    }

    private String formatDomain(String domain) {
        if (domain == null || domain.length() == 0) {
            return domain;
        }

        if (domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
            domain = formatDomain(domain);
        } else if (domain.startsWith("http://")
                || domain.startsWith("https://")) {
            return domain;
        } else {
            domain = "https://" + domain;
        }

        return domain;
    }

    public void setSdkLocale(Context context, Locale locale) {
        LanguageUtil.setAppLocale(context, locale);
    }

    public Locale getSdkLocale(Context context) {
        return LanguageUtil.getAppLocale(context);
    }

    public AccountService getAccountService() {
        // Requires both successful authentication and web sign-on. The instance is reused after it
        // is first created.
        if (!isInitialized() || !PTApp.getInstance().isWebSignedOn()) {
            Log.e(TAG, "ZoomSdk not initialized or User not login!");
            return null;
        }
        if (mAccountService == null) {
            mAccountService = new AccoutServiceImpl();
        }
        return mAccountService;
    }

    public String getVersion(Context c) {
        // Reads the version name from the SDK's string resources in the given context.
        Objects.requireNonNull(c, "argument context is null");
        return c.getString(R.string.zm_version_name);
    }

    public String getPreferenceKeyLastVerifiedJwtToken() {
        // Requires mContext, which is set by the first initialize call that passes the device
        // check.
        return mContext.getPackageName() + KEY_LAST_VERIFIED_JWT_TOKEN;
    }

    public String getPreferenceKeyLastVerifiedAppKey() {
        return mContext.getPackageName() + KEY_LAST_VERIFIED_APP_KEY;
    }

    public String getPreferenceKeyLastVerifiedAppSecret() {
        return mContext.getPackageName() + KEY_LAST_VERIFIED_APP_SECRET;
    }

    public String getPreferenceKeyIsAppVerified() {
        return mContext.getPackageName() + KEY_IS_APP_VERIFIED;
    }

    public void setShowProxyServerDialogImmediatelyIfNeeded(boolean runImmediately) {
        // Passes the flag to the singleton that handles the proxy prompt; ZoomSDK keeps no copy of
        // it.
        PromptProxyServerTaskManager.getInstance().setRunImmediatelyEnabled(runImmediately);
    }
}
