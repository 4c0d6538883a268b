/*
 * Turns a typed organisation address into a bare host, checks it with the server on a background
 * task, and only after a confirmed match stores it and restarts the app's task. onContinueClicked
 * checks the input and connectivity before FindOrganisationTask runs. The task keeps the domain it
 * was given in a field, so onPostExecute saves exactly the value that was checked. The continue
 * button stays disabled while a check runs, which keeps two checks from overlapping through that
 * button.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the organisation the galridex build works with: the user enters the organisation's web
 * address, the server confirms that an organisation is served there, the address is saved as
 * the app's organisation domain, and the app starts again from the splash screen, which loads
 * that organisation's settings.
 */
public class SwitchOrgActivity extends AppCompatActivity {

    private EditText domainField;
    private Button continueButton;
    private ProgressBar progressBar;
    private ApplicationLevel appLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_org);
        appLevel = ApplicationLevel.getInstance();

        TextView titleView = (TextView) findViewById(R.id.switch_org_title);
        domainField = (EditText) findViewById(R.id.org_domain_field);
        continueButton = (Button) findViewById(R.id.org_continue_button);
        progressBar = (ProgressBar) findViewById(R.id.org_progress_bar);

        titleView.setText(appLevel.getLocalizedString(R.string.switch_org_title, "switch_org_title"));
        domainField.setHint(appLevel.getLocalizedString(R.string.org_domain_hint, "org_domain_hint"));
        continueButton.setText(appLevel.getLocalizedString(R.string.continue_label, "continue_label"));
        continueButton.setOnClickListener(v -> onContinueClicked(v));
    }

    /**
     * "https://School.example.com/" gives "school.example.com".
     */
    private String readDomain() {
        // Trimmed and lower-cased first, so the scheme checks below are case-insensitive. Only an
        // http or https scheme is removed. A port or a query without a slash stays:
        // "Example.org:8080/x" gives "example.org:8080", and "a.com?x" gives "a.com?x".
        String domain = domainField.getText().toString().trim().toLowerCase();
        if (domain.startsWith("https://")) {
            domain = domain.substring("https://".length());
        } else if (domain.startsWith("http://")) {
            domain = domain.substring("http://".length());
        }
        int slash = domain.indexOf('/');
        if (slash >= 0) {
            domain = domain.substring(0, slash);
        }
        return domain;
    }

    private void onContinueClicked(View v) {
        String domain = readDomain();
        if (domain.isEmpty()) {
            domainField.setError(appLevel.getLocalizedString(R.string.enter_org_domain_alert, "enter_org_domain_alert"));
            return;
        }
        // Without a connection, a toast is shown and the field is left as it is for another try.
        if (!AppUtils.isNetworkConnected(this)) {
            Toast.makeText(this, appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The thread-pool executor lets this check run alongside other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        new FindOrganisationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, domain);
    }

    /**
     * GET organisation/settings?domain=... : 200 with {"response": {...}} when an organisation is
     * served at that address. Returns "true", "not_found", "maintenance" or "false".
     */
    private class FindOrganisationTask extends AsyncTask<String, Void, String> {

        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        private String domain;

        @Override
        protected void onPreExecute() {
            continueButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            domain = args[0];
            Map<String, String> params = new HashMap<>();
            params.put("domain", domain);
            ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
            try {
                apiResponse = ApiClient.sendGet("organisation/settings", params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            // A null reply becomes "maintenance", which closes this screen without a message.
            if (apiResponse == null) {
                return "maintenance";
            }
            if (apiResponse.getStatusCode() == 200) {
                try {
                    // Only the presence of a "response" object is checked; its contents are not
                    // used here.
                    new JSONObject(apiResponse.getBody()).getJSONObject("response");
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (apiResponse.getStatusCode() == 404) {
                return "not_found";
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            // Once the activity is finishing, its views are left alone.
            if (isFinishing()) {
                return;
            }
            continueButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            switch (result) {
                case "true":
                    // Saved before the restart, so the value is already stored when the new task
                    // starts.
                    AppSettingsStore.getInstance(SwitchOrgActivity.this).setGalridexAppOrgDomain(domain);
                    Intent intent = new Intent(SwitchOrgActivity.this, SplashScreenActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes every activity of the current
                    // task, so the splash screen starts alone and Back cannot return to the
                    // previous organisation's screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    break;
                case "not_found":
                    // A 404 shows as an error on the field, and the user can edit the address and
                    // try again.
                    domainField.setError(appLevel.getLocalizedString(R.string.org_not_found, "org_not_found"));
                    break;
                case "maintenance":
                    finish();
                    break;
                default:
                    // Other failures keep the screen open with a toast.
                    Toast.makeText(SwitchOrgActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                            Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }
}
