/*
 * Shows the confirmed order's id, message and amount from intent extras, logs a purchase analytics
 * event, and can start SignInTask with the order JSON. The button's target depends on the signedIn
 * flag, which SignInTask sets on the main thread in onPostExecute. Until that happens, or if
 * sign-in fails, a tap on the button opens the login screen.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AnalyticsLogger;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result screen of a single-click checkout paid by a buyer who was not logged in. The gateway
 * screen opens it only after the backend confirmed the payment, with the "order" object of that
 * reply as USER_JSON. When the order carries the buyer's account (userId and authToken) the buyer
 * is signed in with it, as the login screen does, and the button leads to the purchased items;
 * otherwise the button leads to the login screen.
 */
public class SingleClickPostPaymentActivity extends AppCompatActivity {

    private ApplicationLevel applicationLevel;
    private AppSettingsStore appSettingsStore;
    private Button actionButton;
    /**
     * Written only in SignInTask.onPostExecute and read only in navigateAfterPayment, both on the
     * main thread.
     */
    private boolean signedIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationLevel = ApplicationLevel.getInstance();
        if (applicationLevel.isWifiOnly()) {
            // FLAG_SECURE blocks screenshots and the recent-apps preview of this screen when
            // isWifiOnly reports true.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_post_payment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.green_button));
        setSupportActionBar(toolbar);
        // Window.setStatusBarColor exists from API 21 (Lollipop) on, so older devices keep their
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.green_button_dark));
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(applicationLevel.getLocalizedString(R.string.payment_successful, "payment_successful"));
        }

        TextView status = (TextView) findViewById(R.id.pos_payment_status);
        TextView orderIdText = (TextView) findViewById(R.id.orderIdText);
        TextView remarkText = (TextView) findViewById(R.id.payment_remark);
        TextView subTotalText = (TextView) findViewById(R.id.subTotalText);
        TextView amountLabel = (TextView) findViewById(R.id.subTotalLabel);
        TextView orderIdLabel = (TextView) findViewById(R.id.orderIdLabel);
        actionButton = (Button) findViewById(R.id.go_to_library_btn);
        amountLabel.setText(applicationLevel.getLocalizedString(R.string.amount, "amount"));
        orderIdLabel.setText(applicationLevel.getLocalizedString(R.string.checkout_order_id, "checkout_order_id"));

        Intent intent = getIntent();
        String orderId = intent.getStringExtra("ORDER_ID");
        status.setText(intent.getStringExtra("MESSAGE"));
        orderIdText.setText(orderId);
        subTotalText.setText(intent.getStringExtra("SUB_TOTAL"));

        appSettingsStore = AppSettingsStore.getInstance(this);
        String supportEmail = appSettingsStore.getResponseString("supportEmailBCC");
        // A blank stored setting falls back to the built-in address, so the support remark always
        // names some address.
        if (supportEmail.isEmpty()) {
            supportEmail = "care@support.example";
        }
        remarkText.setText(applicationLevel.getFormattedLocalizedString(R.string.post_payment_support_msg, "post_payment_support_msg", supportEmail));

        Bundle item = intent.getBundleExtra("ITEMS");
        // The ITEMS bundle becomes a one-element items array, and value defaults to 0 when
        // TOTAL_PAYABLE_AMOUNT is absent. The order id doubles as the transaction id.
        Bundle bundle = new Bundle();
        bundle.putString("currency", appSettingsStore.getOrganisationCountryCode());
        if (item != null)
            bundle.putParcelableArray("items", new Bundle[]{item});
        bundle.putDouble("value", intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0));
        bundle.putString("transaction_id", orderId);
        AnalyticsLogger.logEvent(this, bundle, "purchase");

        // The label starts as login to match navigateAfterPayment's default branch, and SignInTask
        // replaces it only on success.
        actionButton.setText(applicationLevel.getLocalizedString(R.string.login, "login"));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateAfterPayment();
            }
        });

        String userJson = intent.getStringExtra("USER_JSON");
        // A missing or empty USER_JSON skips sign-in, so signedIn stays false and the button keeps
        // leading to login.
        if (userJson != null && !userJson.isEmpty()) {
            new SignInTask().execute(userJson);
        }
    }

    /**
     * When signed in, CLEAR_TASK with NEW_TASK empties the back stack so Back cannot return to the
     * payment screens. The home tab is "My Courses" when hasCourses holds, else the library title.
     * Otherwise the login screen opens with IS_CART_READY "false". In both cases finish() removes
     * this screen.
     */
    private void navigateAfterPayment() {
        Intent intent;
        if (signedIn) {
            intent = new Intent(this, HomeScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("GO_TO_TAB", hasCourses() ? "My Courses" : AppUtils.getLibraryTitle(this));
        } else {
            intent = new Intent(this, LoginScreenActivity.class);
            intent.putExtra("IS_CART_READY", "false");
        }
        startActivity(intent);
        finish();
    }

    /**
     * True if any one of the three settings is on. The same test picks both the button label and
     * the GO_TO_TAB value, so the two agree.
     */
    private boolean hasCourses() {
        return appSettingsStore.isCoursePlatform() || appSettingsStore.isOrganisationOptionEnabled("storeCourses")
                || appSettingsStore.isOrganisationOptionEnabled("library-courses");
    }

    /**
     * Signs the buyer in with the account in the order object (userId, authToken, email, phone)
     * and loads the user profile (GET user/getById), as LoginScreenActivity does after a login.
     */
    private class SignInTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                // Malformed JSON throws JSONException, which the catch below turns into "false".
                JSONObject order = new JSONObject(params[0]);
                String userId = order.optString("userId", "");
                String authToken = order.optString("authToken", "");
                // Both fields are required, and returning here changes no stored state.
                if (userId.isEmpty() || authToken.isEmpty())
                    return "false";

                // Session and login details are stored before the profile request. If that request
                // throws, the task reports "false" although these values remain saved.
                applicationLevel.setUserId(userId);
                applicationLevel.setSessionAuthToken(authToken);
                appSettingsStore.saveLoginDetails(order.optString("email", ""), "", order.optString("phone", ""), "", userId, authToken);
                AppUtils.uploadFcmToken(appSettingsStore.getFcmPushToken());

                Map<String, String> userParams = new HashMap<>();
                // A null or non-200 response still yields "true", with only the profile left
                // unsaved. The body is parsed into a JSONObject and serialised back, so a non-JSON
                // body raises JSONException and gives "false".
                ApiResponse response = ApiClient.sendGet("user/getById", userParams);
                if (response != null && response.getStatusCode() == 200) {
                    appSettingsStore.setUserJson(new JSONObject(response.getBody()).toString());
                }
                return "true";
            } catch (JSONException | IOException | IllegalStateException e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only "true" marks the buyer signed in, and any other result leaves the button
            // leading to login.
            if (result.equals("true")) {
                signedIn = true;
                if (hasCourses())
                    actionButton.setText(applicationLevel.getLocalizedString(R.string.go_to_my_courses, "go_to_my_courses"));
                else
                    actionButton.setText(applicationLevel.getLocalizedString(R.string.gotolibrary, "gotolibrary"));
            }
        }
    }
}
