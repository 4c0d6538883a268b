/*
 * Android application object that holds the signed-in session's identifiers, builds ExoPlayer data
 * source factories and sets up downloads and analytics at process start. The identity getters
 * treat an empty field as unset and fill it on first call from AppSettingsStore or AppUtils.
 * setUserId, setSessionAuthToken and setOrganisationId also write to settings under the same keys
 * the getters read. onCreate stores the system-created object in the static instance, builds the
 * user agent that the HTTP factories use, configures Fetch, and starts DownloadService when a
 * queued or pending download exists.
 */
package com.galridex.applicationlevel;

import android.content.Context;
import android.content.Intent;

import androidx.multidex.MultiDexApplication;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import c.g.b.f.g_2;
import c.g.b.f.j_2;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Status;

import com.facebook.FacebookSdk;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.reciever.DownloadService;
import com.galridex.reader.utility.AppRestarter;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.util.List;
import java.util.Map;

public class ApplicationLevel extends MultiDexApplication {


    /**
     * Assigned in onCreate so that getInstance returns the application the system created and
     * attached to a context.
     */
    private static ApplicationLevel instance;


    /**
     * An empty string means not loaded yet: the matching getter loads a value only while the field
     * is empty, so a stored empty value is looked up again on each call.
     */
    public String userId = "";
    public String organisationId = "";
    public String sessionAuthToken = "";
    public String deviceId = "";
    public String machineId = "";
    public String deviceInfo = "";
    /**
     * Becomes true in onCreate only when a Segment key is configured.
     */
    private boolean analyticsEnabled = false;
    /**
     * Set only by the checkQueuedDownloads callback and read in onCreate.
     */
    private boolean hasQueuedDownloads = false;
    /**
     * Null until the first localized lookup and reset to null by clearLocalizedStrings, so the map
     * is loaded at most once per reset.
     */
    private Map<String, String> localizedStrings;

    public synchronized static ApplicationLevel getInstance() {
        if (instance == null) {
            instance = new ApplicationLevel();
        }
        return instance;
    }

    /**
     * Both network flags live only in memory and are not persisted, so each process start begins
     * with wifiOnly false and mobileDataAllowed true.
     */
    private boolean wifiOnly = false;
    private boolean mobileDataAllowed = true;

    /**
     * Stops at the first QUEUED download, so the service is started at most once per call; an
     * empty list or a list with no queued entry changes nothing.
     */
    private void checkQueuedDownloads(List<Download> downloads) {
        for(Download download: downloads){
            if(download.getStatus() == Status.QUEUED) {
                hasQueuedDownloads = true;
                startResumeDownloadService();
                return;
            }
        }
    }

    private void startResumeDownloadService() {
        // startService can throw IllegalStateException when the system does not allow a service to
        // start from the background; the trace is printed and no service starts.
        try {
            Intent intent = new Intent(this, DownloadService.class);
            intent.putExtra("RESUME_DOWNLOAD", true);
            startService(intent);
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The key "session_auth_tocken" must match the one getSessionAuthToken reads, or a restarted
     * process cannot reload the token.
     */
    public void setSessionAuthToken(String sessionAuthToken) {
        this.sessionAuthToken = sessionAuthToken;
        AppSettingsStore.getInstance(this).setPreferenceValue("session_auth_tocken", sessionAuthToken);
    }

    public void setUserId(String userId) {
        this.userId = userId;
        AppSettingsStore.getInstance(this).setPreferenceValue("user_id", userId);
    }

    public boolean isDebugMode() {
        return false;
    }

    /**
     * DefaultDataSourceFactory serves local, asset and content URIs itself and passes http and
     * https URIs to the j_2 factory built from userAgent.
     */
    public DataSource.Factory createDataSourceFactory() {
        return new DefaultDataSourceFactory(this, createHttpDataSourceFactory());
    }


    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context with the saved locale before super makes every resource lookup
        // resolve in that locale; MultiDex.install needs the attached context, so it runs after
        // super.
        super.attachBaseContext(AppRestarter.wrapContext(base, AppRestarter.getLocale(base)));
        androidx.multidex.MultiDex.install(this);
    }
    /**
     * Null until onCreate sets it, so an HTTP factory built earlier gets a null user agent.
     */
    protected String userAgent;

    public DataSource.Factory createDefaultDataSourceFactory(TransferListener bandwidthMeter) {
        // The same listener goes to g_2 and to the metered HTTP factory.
        return new g_2(this, bandwidthMeter, createMeteredHttpDataSourceFactory(bandwidthMeter));
    }

    public HttpDataSource.Factory createHttpDataSourceFactory() {
        return new j_2(userAgent);
    }

    public HttpDataSource.Factory createMeteredHttpDataSourceFactory(TransferListener bandwidthMeter) {
        HttpDataSource.BaseFactory dataSourceFactory = new j_2(userAgent, bandwidthMeter);
        // Every request from this factory carries an X-Requested-With header holding the
        // packageName string resource.
        dataSourceFactory.getDefaultRequestProperties().set("X-Requested-With", getString(R.string.packageName));
        return dataSourceFactory;
    }


    /**
     * Getters and Setters
     */

    public String getDeviceId() {
        if (deviceId.isEmpty()) {
            // When empty, the device id is filled with the app version name that AppUtils reports.
            deviceId = AppUtils.getAppVersionName(this);
        }
        return deviceId;
    }

    public String getMachineId() {
        if (machineId.isEmpty()) {
            machineId = AppUtils.getDeviceName();
        }
        return machineId;
    }

    public String getOrganisationDomain() {
        // The galridex build reads the domain from settings; other builds use the bundled resource.
        if(getResources().getBoolean(R.bool.is_galridex_app)){
            return AppSettingsStore.getInstance(this).getGalridexAppOrgDomain();
        } else return getString(R.string.org_domain_name);
    }

    public String getOrganisationId() {
        if (this.organisationId.isEmpty()) {
            // Reads the "organisation_id" value that setOrganisationId writes.
            organisationId = AppSettingsStore.getInstance(this).getPreferenceString("organisation_id");
        }
        return organisationId;
    }

    public String getDeviceInfo() {
        if (deviceInfo.isEmpty()) {
            deviceInfo = AppUtils.getSdkVersion();
        }

        return deviceInfo;
    }

    public String getSessionAuthToken() {
        if (this.sessionAuthToken.equals("")) {
            this.sessionAuthToken =
                    AppSettingsStore.getInstance(this).getPreferenceString("session_auth_tocken");
        }
        // When the settings lookup returns null, callers get an empty string.
        return this.sessionAuthToken != null ? this.sessionAuthToken : "";
    }

    /**
     * A key in the downloaded language map wins over the bundled resource: if the map holds key
     * "title" its value is returned, otherwise getString(resId).
     */
    public String getLocalizedString(int resId, String key) {
        if(this.localizedStrings == null) {
            this.localizedStrings =  AppSettingsStore.getInstance(this).getLanguageStrings(AppRestarter.getLocale(this));
        }
        return this.localizedStrings.containsKey(key) ? this.localizedStrings.get(key) : getString(resId);
    }

    public String getFormattedLocalizedString(int resId, String key, Object... args) {
        if(this.localizedStrings == null) {
            this.localizedStrings =  AppSettingsStore.getInstance(this).getLanguageStrings(AppRestarter.getLocale(this));
        }
        // Arguments are formatted into the map's string when the key exists, otherwise into the
        // resource string through getString(resId, args).
        return this.localizedStrings.containsKey(key) ? String.format(this.localizedStrings.get(key), args) : getString(resId, args);
    }

    public String getUserId() {
        if (userId.isEmpty()) {
            userId = AppSettingsStore.getInstance(this).getPreferenceString("user_id");
        }
        return userId;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Util.getUserAgent joins the given name with the app version and platform details; the
        // HTTP factories read this field.
        userAgent = Util.getUserAgent(this, "ExoPlayerDemo");

        AppSettingsStore appSettingsStore = AppSettingsStore.getInstance(this);

        // At most 3 downloads run at once, failed downloads retry when the network returns, and
        // auto-retries stop after 10 attempts.
        FetchConfiguration.Builder builder = new FetchConfiguration.Builder(this);
        builder.setDownloadConcurrentLimit(3);
        builder.enableRetryOnNetworkGain(true);
        builder.setAutoRetryMaxAttempts(10);
        FetchConfiguration config = builder.build();

        // The default configuration has to be set before getDefaultInstance is first called so
        // that the shared Fetch instance is built with it.
        Fetch.Impl.setDefaultInstanceConfiguration(config);
        // checkQueuedDownloads starts the download service when it finds a queued entry.
        Fetch.Impl.getDefaultInstance().getDownloads(this::checkQueuedDownloads);

        // Facebook initialisation runs in full before activateApp logs the activation event.
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
        com.facebook.appevents.AppEventsLogger.activateApp(this);

        // An empty key leaves Segment uninitialised and analyticsEnabled false.
        String segmentKey = appSettingsStore.getResponseOptionString("segmentSnippet", "androidId");
        if(!segmentKey.isEmpty()) {
            analyticsEnabled = true;
            // The shared Segment client records application lifecycle events and screen views.
            com.segment.analytics.Analytics
                    .setSingletonInstance(new com.segment.analytics.Analytics.Builder(this, segmentKey)
                            .trackApplicationLifecycleEvents()
                            .recordScreenViews().build());
        }

        // The pending-download flag is cleared before the service starts, so a saved pending
        // download triggers one resume only.
        if (hasQueuedDownloads || appSettingsStore.isPendingDownload()) {
            appSettingsStore.setPendingDownload(false);
            startResumeDownloadService();
        }
    }

    public boolean isMobileDataAllowed() {
        return mobileDataAllowed;
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    /**
     * The next localized lookup reloads the map for whatever locale AppRestarter returns then.
     */
    public void clearLocalizedStrings() {
        this.localizedStrings = null;
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public void setMobileDataAllowed(boolean mobileDataAllowed) {
        this.mobileDataAllowed = mobileDataAllowed;
    }

    /**
     * Unlike setUserId, this value is not persisted and lasts only until the process ends.
     */
    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public void setOrganisationId(String organisationId) {
        this.organisationId = organisationId;
        AppSettingsStore.getInstance(this).setPreferenceValue("organisation_id", organisationId);
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setAnalyticsEnabled(boolean analyticsEnable) {
        this.analyticsEnabled = analyticsEnable;
    }
}
