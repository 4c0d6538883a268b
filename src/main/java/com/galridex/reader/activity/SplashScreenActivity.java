package com.galridex.reader.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppRestarter;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * The launcher. Loads the organisation's settings from the server (keyed by the organisation
 * domain) and saves them, records the device category and the install's utm_source, applies the
 * organisation's language, and then opens the home screen (logged in; first the sign-up details
 * when the user's record lacks one) or the welcome screen. In the galridex build with no
 * organisation chosen yet, the organisation picker opens instead.
 * GO_TO_TAB, when given (notification taps), is passed on.
 */
public class SplashScreenActivity extends AppCompatActivity {

    private AppSettingsStore prefs;
    private String goToTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        prefs = AppSettingsStore.getInstance(this);
        goToTab = getIntent().getStringExtra("GO_TO_TAB");

        prefs.setPreferenceValue("device_category", AppUtils.getScreenType(this));

        if (prefs.getUtmSource().isEmpty()) {
            readInstallReferrer();
        }

        // The galridex build serves many organisations: one has to be chosen first.
        if (getResources().getBoolean(R.bool.is_galridex_app) && prefs.getGalridexAppOrgDomain().isEmpty()) {
            Intent intent = new Intent(this, SwitchOrgActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        if (AppUtils.isNetworkConnected(this)) {
            new OrganisationSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (!prefs.getOrganisationJson().isEmpty()) {
            // Offline: go on with the settings saved last time.
            openNextScreen();
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection2), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Saves the utm_source of the install referrer ("utm_source=...&utm_medium=...").
     */
    private void readInstallReferrer() {
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(getApplicationContext()).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        String referrer = referrerClient.getInstallReferrer().getInstallReferrer();
                        if (referrer != null) {
                            String utmSource = Uri.parse("?" + referrer).getQueryParameter("utm_source");
                            if (utmSource != null && !utmSource.isEmpty()) {
                                prefs.setPreferenceValue("utm_source", utmSource);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    referrerClient.endConnection();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    private int getAppVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Applies the organisation's (or the user's chosen) language; a change restarts the app so
     * every screen and the application's own resources pick it up.
     */
    private boolean applyLanguage() {
        if (prefs.isLanguageChangeRequired(this)) {
            AppRestarter.applyLocale(this, prefs.getAppLanguage());
            ApplicationLevel.getInstance().clearLocalizedStrings();
            AppUtils.restartApp(this);
            return true;
        }
        return false;
    }

    private void openNextScreen() {
        if (applyLanguage()) {
            return;
        }

        String tab = goToTab != null && !goToTab.isEmpty() ? goToTab : AppUtils.getLandingTabName(this);
        Intent intent;
        if (prefs.isLoggedIn()) {
            intent = new Intent(this, prefs.hasSignupProfile() ? HomeScreenActivity.class : CompleteUserDetailsActivity.class);
        } else {
            intent = new Intent(this, CourseWelcomeScreenActivity.class);
        }
        intent.putExtra("GO_TO_TAB", tab);
        startActivity(intent);
        finish();
    }

    /**
     * GET organisation/settings?domain=... : {"response": {...organisation settings...}}.
     * Returns "true" when saved, "maintenance" when the server is down for maintenance (ApiClient
     * has opened that screen), else "false".
     */
    private class OrganisationSettingsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            params.put("domain", ApplicationLevel.getInstance().getOrganisationDomain());
            ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
            try {
                apiResponse = ApiClient.sendGet("organisation/settings", params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (apiResponse == null) {
                return "maintenance";
            }
            if (apiResponse.getStatusCode() == 200) {
                try {
                    if (prefs.saveOrganisationJson(apiResponse.getBody(), getAppVersionCode())) {
                        // Multi-currency organisation and no country chosen yet: the device's.
                        prefs.setOrganisationCountryCurcency(Locale.getDefault().getCountry());
                    }
                    ApplicationLevel.getInstance().setOrganisationId(prefs.getOrganisationId());
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            if (isFinishing()) {
                return;
            }
            if (result.equals("maintenance")) {
                finish();
            } else if (result.equals("true")) {
                // New settings may bring new translations: drop the ones loaded before.
                ApplicationLevel.getInstance().clearLocalizedStrings();
                openNextScreen();
            } else if (!prefs.getOrganisationJson().isEmpty()) {
                openNextScreen();
            } else {
                Toast.makeText(SplashScreenActivity.this,
                        getString(R.string.somethingwentwrong), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
