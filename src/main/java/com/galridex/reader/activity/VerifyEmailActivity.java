/*
 * Verifies either the user's email address or phone number, depending on whether the launching
 * intent carries an IS_MOBILE extra. onCreate sets up one of two input modes. The send button
 * starts a background task that asks the server for a code and, on success, flips the ViewFlipper
 * to the code-entry page. The submit button then checks the code: phone mode compares it with the
 * otp field filled by SendPhoneOtpTask before posting a profile update, while email mode posts the
 * code to the server. The tasks share the progressDialog field and the enteredContact field, which
 * sendVerification sets before a send task starts; a successful verification writes the result to
 * AppSettingsStore and finishes the activity.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.google.android.material.textfield.TextInputLayout;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyEmailActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * When true, both skip buttons are hidden and back presses are ignored. Phone mode always sets
     * it; email mode reads it from the organisation option.
     */
    private boolean emailVerifyCompulsory = false;

    private EditText verificationCodeField;
    private EditText emailField;
    private AppSettingsStore prefs;
    private ApplicationLevel app;
    private ProgressDialog progressDialog;
    private TextInputLayout emailLayout, verifyCodeLayout;
    private ViewFlipper viewFlipper;
    private TextView otpSentLabel;
    /**
     * Set in onCreate from whether the extra is present; the extra's value is never read.
     */
    private boolean isMobile = false;
    /**
     * Contact the code was sent to. In email mode it is the email field text; in phone mode it is
     * the dial code plus the number with spaces removed. It is written to prefs after a successful
     * verification.
     */
    private String enteredContact;
    /**
     * Code returned in the send-OTP response. verifyCode compares the typed code with it, so it is
     * null until a phone send succeeds.
     */
    private String otp;
    private EditText phoneField;
    private CountryCodePicker countryCodePicker;
    /**
     * Latest phone OTP request, kept so that a new send can cancel one that is still running.
     */
    private SendPhoneOtpTask phoneOtpTask;

    //Hides the keyboard forcefully from anywhere
    private void hideKeyboard() {
        // Only when some view has focus
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 0 hides the keyboard without extra conditions; the focused view only supplies
            // the window token.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ApplicationLevel.getInstance();
        // FLAG_SECURE blocks screenshots and hides the window content in the recents screen; it is
        // applied only when isWifiOnly returns true.
        if (app.isWifiOnly()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_verify_email);
        viewFlipper = (ViewFlipper) findViewById(R.id.verify_email_view_flipper);

        Button skipButton = (Button) findViewById(R.id.skip_button);
        Button skipButtonOne = (Button) findViewById(R.id.skip_button2);
        Button sendCodeButton = (Button) findViewById(R.id.send_code_button);
        Button verifyCodeButton = (Button) findViewById(R.id.verify_code_button);
        otpSentLabel = (TextView) findViewById(R.id.text_label);

        TextView verifyEmailLabel = (TextView) findViewById(R.id.label);
        TextView remark = (TextView) findViewById(R.id.remark);
        verificationCodeField = (EditText) findViewById(R.id.verification_code);
        emailField = findViewById(R.id.email_id);
        phoneField = findViewById(R.id.phone_number_edit);
        countryCodePicker = findViewById(R.id.ccp);
        emailLayout = findViewById(R.id.input_layout_email);
        LinearLayout phoneContainer = findViewById(R.id.phone_number_container);
        verifyCodeLayout = (TextInputLayout) findViewById(R.id.input_layout_verify_code);

        emailField.setHint(app.getLocalizedString(R.string.enter_email_id, "enter_email_id"));
        phoneField.setHint(app.getLocalizedString(R.string.enter_phone_number, "enter_phone_number"));
        skipButton.setText(app.getLocalizedString(R.string.skip, "skip"));
        skipButtonOne.setText(app.getLocalizedString(R.string.skip, "skip"));
        sendCodeButton.setText(app.getLocalizedString(R.string.send_code, "send_code"));
        verifyCodeButton.setText(app.getLocalizedString(R.string.submit, "submit"));

        // Each watcher revalidates on every edit, so an error shown on a layout clears as soon as
        // its field holds non-blank text.
        emailField.addTextChangedListener(new InputWatcher(emailField));
        verificationCodeField.addTextChangedListener(new InputWatcher(verificationCodeField));

        prefs = AppSettingsStore.getInstance(this);

        if (getIntent().hasExtra("IS_MOBILE")) isMobile = true;

        if (isMobile) {
            emailVerifyCompulsory = true;
            verifyEmailLabel.setText(app.getLocalizedString(R.string.verify_phone_label, "verify_phone_label"));
            remark.setText(app.getLocalizedString(R.string.verify_phone_remark, "verify_phone_remark"));
            countryCodePicker.s(phoneField);
            countryCodePicker.setDefaultCountryUsingNameCodeAndApply(AppUtils.getPhoneCountryCode(this));
            String phone = prefs.getUserJsonString("phone");

            // Strips the picker's dial code so the field shows only the local part. For example, a
            // stored "+911234567890" with the picker on "+91" shows "1234567890"; a number without
            // that prefix is shown unchanged.
            if (!phone.isEmpty()) {
                String ccPick = countryCodePicker.getSelectedCountryCodeWithPlus();
                if (phone.startsWith(ccPick)) {
                    phoneField.setText(phone.replace(ccPick, ""));
                } else {
                    phoneField.setText(phone);
                }
            }
            verificationCodeField.setHint(app.getLocalizedString(R.string.enter_otp_alert, "enter_otp_alert"));
            // Numeric keypad for the OTP, unlike the free-text email code.
            verificationCodeField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            emailLayout.setVisibility(View.GONE);
            phoneContainer.setVisibility(View.VISIBLE);
        } else {
            verifyEmailLabel.setText(app.getLocalizedString(R.string.verify_email_label, "verify_email_label"));
            remark.setText(app.getLocalizedString(R.string.verify_email_remark, "verify_email_remark"));
            emailField.setText(prefs.getUserEmailWithoutAlias());
            verificationCodeField.setHint(app.getLocalizedString(R.string.enter_verification_code, "enter_verification_code"));
            verificationCodeField.setInputType(InputType.TYPE_CLASS_TEXT);
            emailLayout.setVisibility(View.VISIBLE);
            phoneContainer.setVisibility(View.GONE);
            // In email mode, verification is forced only when the organisation enables this
            // option.
            emailVerifyCompulsory = prefs.isOrganisationOptionEnabled("userEmailVerifyCompulsory");
        }

        if (emailVerifyCompulsory) {
            skipButton.setVisibility(View.GONE);
            skipButtonOne.setVisibility(View.GONE);
        }

        skipButton.setOnClickListener(view -> {

            onSkipClick(view);
        });

        skipButtonOne.setOnClickListener(view -> {

            onSecondSkipClick(view);
        });

        sendCodeButton.setOnClickListener(view -> {

            onSendCodeClick(view);
        });

        verifyCodeButton.setOnClickListener(view -> {

            onVerifyCodeClick(view);
        });
    }


    /**
     * Closes the activity without verifying; it is reachable only when the skip buttons are
     * visible, so only when verification is not compulsory.
     */
    private void onSkipClick(View view) {
        hideKeyboard();
        finish();
    }

    /**
     * Same behaviour as onSkipClick, wired to the second skip button in the layout.
     */
    private void onSecondSkipClick(View view) {
        hideKeyboard();
        finish();
    }

    private void onSendCodeClick(View view) {
        sendVerification();
    }

    private void onVerifyCodeClick(View view) {
        verifyCode(verificationCodeField.getText().toString());
    }

    /**
     * The keyboard is forced visible only if the view actually took focus. The soft input mode
     * then stays set on the window.
     */
    private void focusAndShowInput(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Validates the contact and starts the matching send task; enteredContact is overwritten on
     * every send, so verification always uses the most recently submitted contact.
     */
    private void sendVerification() {
        if (isMobile) {
            enteredContact = phoneField.getText().toString();
            // The phone branch only rejects an empty field; it does no format check.
            if (enteredContact.isEmpty()) {
                AppUtils.showAlertDialog(this, app.getLocalizedString(R.string.error, "error"), app.getLocalizedString(R.string.valid_phone_number_alert, "valid_phone_number_alert"));
            } else {
                if (phoneOtpTask != null) phoneOtpTask.cancel(true);
                // The task receives the number with its spaces and strips them itself, while
                // enteredContact is stripped here. For example, "+91" plus "98 765 43210" becomes
                // "+919876543210".
                String phone = countryCodePicker.getSelectedCountryCodeWithPlus() + enteredContact;
                enteredContact = phone.replaceAll(" ", "");
                phoneOtpTask = new SendPhoneOtpTask();
                phoneOtpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone);
            }
        } else {
            enteredContact = emailField.getText().toString();
            // An invalid email sets the layout error and focuses the field instead of sending.
            if (!AppUtils.isValidEmail(enteredContact)) {
                emailLayout.setError(app.getLocalizedString(R.string.valid_email_id_alert, "valid_email_id_alert"));
                focusAndShowInput(emailField);
            } else {
                // No parameters are passed because SendEmailOtpTask reads enteredContact directly.
                new SendEmailOtpTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Driven by the email field's watcher: whitespace-only text counts as empty, sets an error on
     * emailLayout and returns false; otherwise it clears and disables the error.
     */
    private boolean validateEmail() {
        if (emailField.getText().toString().trim().isEmpty()) {
            if (isMobile)
                emailLayout.setError(app.getLocalizedString(R.string.valid_phone_number_alert, "valid_phone_number_alert"));
            else
                emailLayout.setError(app.getLocalizedString(R.string.valid_email_id_alert, "valid_email_id_alert"));
            focusAndShowInput(emailField);
            return false;
        } else {
            emailLayout.setError(null);
            emailLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Same pattern as validateEmail for the code field, with an OTP-specific message in phone
     * mode.
     */
    private boolean validateCode() {
        if (verificationCodeField.getText().toString().trim().isEmpty()) {
            if (isMobile)
                verifyCodeLayout.setError(app.getLocalizedString(R.string.enter_otp_alert, "enter_otp_alert"));
            else
                verifyCodeLayout.setError(app.getLocalizedString(R.string.please_enter_verification_code, "please_enter_verification_code"));
            focusAndShowInput(verificationCodeField);
            return false;
        } else {
            verifyCodeLayout.setError(null);
            verifyCodeLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * In phone mode the code is checked locally against otp, so submitting before a successful
     * send (otp still null) always shows the invalid-OTP toast. In email mode the typed code is
     * posted as is.
     */
    private void verifyCode(String code) {
        if (isMobile) {
            if (otp != null && otp.equals(code)) {
                PhoneVerifyTask verifyTask = new PhoneVerifyTask();
                // The profile update sends the stripped contact saved by sendVerification, not the
                // current field text.
                verifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, enteredContact);
            } else
                Toast.makeText(this, app.getLocalizedString(R.string.invalid_otp, "invalid_otp"), Toast.LENGTH_LONG).show();
        } else
            new VerifyEmailCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, code);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses without clearing the field, so a later onPreExecute reuses the same dialog and
        // shows it again.
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Clear the reference to the progress hud
        progressDialog = null;
        super.onDestroy();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        // In compulsory mode a back press only hides the keyboard and leaves the activity open.
        if (emailVerifyCompulsory)
            return;
        super.onBackPressed();
    }

    /**
     * Routes text changes to the validator for the view it was built with; views with other ids
     * are ignored.
     */
    private class InputWatcher implements TextWatcher {

        private final View view;

        private InputWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            switch (view.getId()) {
                case R.id.email_id:
                    validateEmail();
                    break;
                case R.id.verification_code:
                    validateCode();
                    break;
            }
        }
    }

    /**
     * Posts the typed email code. It reports through string results: "no_internet", "true", "409",
     * "ERROR" (with message) or "false". An auth-mismatch body is returned verbatim, and an empty
     * string is returned when the body cannot be parsed.
     */
    private class VerifyEmailCodeTask extends AsyncTask<String, String, String> {

        /**
         * Server or fallback text shown when the result is "ERROR".
         */
        String message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A dialog is built and its message set only if none exists; a dialog left by another
            // task is shown with its existing text.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(VerifyEmailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(app.getLocalizedString(R.string.verifying_your_email, "verifying_your_email"));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            String result;
            if (!AppUtils.isNetworkConnected(VerifyEmailActivity.this)) {
                result = "no_internet";
            } else {
                result = "";
                // A placeholder that stays in use when postRequest throws, so the code after the
                // try always has a response object to read.
                ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);

                Map<String, String> data = new HashMap<>();
                data.put("code", params[0]);

                try {
                    response = ApiClient.postRequest("/users/emailVerify/verifyCode", data);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

                try {
                    // This plain-text body is not valid JSON, so it must be caught before the
                    // JSONObject parse.
                    if (response.getBody().trim().equals("Auth token do not match")) {
                        return response.getBody().trim();
                    }
                    // A parse failure jumps to the catch below and leaves result as "", which
                    // onPostExecute reports as a generic error.
                    JSONObject resp = new JSONObject(response.getBody());
                    if (response.getStatusCode() == 200) {
                        result = response.getBody();
                        if (result.trim().equals("Auth token do not match")) {
                            return result;
                        } else {
                            // A missing "response" key defaults to true, so a 200 without it
                            // counts as success.
                            if (resp.optBoolean("response", true)) {
                                result = "true";
                            } else {
                                result = "ERROR";
                                message = resp.optString("message", app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"));
                            }
                        }
                    } else if (response.getStatusCode() == 409) {
                        result = "409"; //EMAIL ALREADY EXISTS
                    } else if (response.getStatusCode() == 500) {
                        // The server's own message is shown for a 500, with a localized fallback.
                        result = "ERROR";
                        message = resp.optString("message", app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"));
                    } else {
                        result = "false";
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // An auth mismatch redirects to login and then reaches the finish() at the end,
            // because this branch does not return.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                AppUtils.redirectToLogin(VerifyEmailActivity.this);
            } else if (result.equals("409")) {
                Toast.makeText(VerifyEmailActivity.this,
                        app.getLocalizedString(R.string.email_already_exists_alert, "email_already_exists_alert"),
                        Toast.LENGTH_SHORT).show();
                return;
            } else if (result.equals("ERROR")) {
                Toast.makeText(VerifyEmailActivity.this, message, Toast.LENGTH_SHORT).show();
                return;
            } else if (result.equals("true") && enteredContact != null && !enteredContact.isEmpty()) {
                hideKeyboard();
                prefs.setUserJsonBoolean("emailVerified", true);
                // Stores the verified address through the org-alias setter, alongside the
                // emailVerified flag.
                prefs.setEmailWithOrgAlias(enteredContact);
                Toast.makeText(VerifyEmailActivity.this,
                        app.getLocalizedString(R.string.email_verified_successfully,
                                "email_verified_successfully"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(VerifyEmailActivity.this,
                        result.equals("no_internet") ? app.getLocalizedString(R.string.nointernet, "nointernet") :
                                app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            finish();
        }
    }

    /**
     * Requests a phone OTP. Its results are "true" (otp stored), "123" (server refused, with
     * message), "no_internet" or "false".
     */
    private class SendPhoneOtpTask extends AsyncTask<String, Void, String> {

        String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(VerifyEmailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(app.getLocalizedString(R.string.sending_verification_code, "sending_verification_code"));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            if (!AppUtils.isNetworkConnected(VerifyEmailActivity.this)) {
                return "no_internet";
            }

            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> data = new HashMap<>();
            // Spaces are stripped again here, because the caller passes the raw concatenated
            // number.
            data.put("phone", params[0].replaceAll(" ", ""));
            data.put("token", "YOUR_API_TOKEN");

            try {
                response = ApiClient.postRequest("signup/mobile/sendotp", data);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                try {
                    JSONObject resp = new JSONObject(response.getBody());
                    if (resp.optBoolean("response")) {
                        // getString throws if "otp" is missing; the catch then lets the method
                        // fall through to "false".
                        otp = resp.getString("otp");
                        return "true";
                    } else {
                        message = resp.optString("message", app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"));
                        // Distinct code so onPostExecute shows the server's message instead of the
                        // generic one.
                        return "123";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            switch (result) {
                case "true":
                    Toast.makeText(VerifyEmailActivity.this, app.getLocalizedString(R.string.code_sent, "code_sent"), Toast.LENGTH_SHORT).show();

                    // Names the contact in the label, then advances the flipper to the code-entry
                    // page.
                    otpSentLabel.setText(app.getFormattedLocalizedString(R.string.otp_sent_on, "otp_sent_on", enteredContact));
                    viewFlipper.showNext();
                    break;
                case "no_internet":
                    Toast.makeText(VerifyEmailActivity.this, app.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    cancel(true);
                    AppUtils.redirectToLogin(VerifyEmailActivity.this);
                    finish();
                    break;

                case "123":
                    Toast.makeText(VerifyEmailActivity.this, message, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(VerifyEmailActivity.this, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Marks the phone as verified on the server by posting userData JSON with phoneVerified and
     * phone to the user's profile endpoint. A 200 returns "true"; any other status or any
     * exception returns "false".
     */
    private class PhoneVerifyTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(VerifyEmailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(app.getLocalizedString(R.string.verifying_your_phone, "verifying_your_phone"));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            if (AppUtils.isNetworkConnected(VerifyEmailActivity.this)) {

                Map<String, String> data = new HashMap<>();
                JSONObject userObject = new JSONObject();

                try {

                    userObject.put("phoneVerified", true);
                    userObject.put("phone", params[0]);

                    data.put("userData", userObject.toString());

                    // The user id comes from ApplicationLevel, so the update targets the signed-in
                    // user.
                    ApiResponse response = ApiClient.postRequest("/users/" + app.getUserId() + "/profile", data);

                    if (response.getStatusCode() == 200) {
                        return "true";
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return "false";
            } else return "no_internet";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Only on success are the flag and phone saved locally and the activity finished; on
            // failure it stays open so the user can retry.
            if (result.equals("true")) {
                hideKeyboard();
                prefs.setUserJsonBoolean("phoneVerified", true);
                prefs.setUserJsonValue("phone", enteredContact);
                Toast.makeText(VerifyEmailActivity.this,
                        app.getLocalizedString(R.string.phone_verified_successfully, "phone_verified_successfully"),
                        Toast.LENGTH_LONG).show();
                finish();
            }else {
                Toast.makeText(VerifyEmailActivity.this,
                        result.equals("no_internet") ? app.getLocalizedString(R.string.nointernet, "nointernet") :
                                app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks the server to email a code to enteredContact. Results are "true", "409", "no_internet",
     * "false", or the auth-mismatch text for a 200 that carries it.
     */
    private class SendEmailOtpTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(VerifyEmailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(app.getLocalizedString(R.string.sending_verification_code, "sending_verification_code"));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            if (!AppUtils.isNetworkConnected(VerifyEmailActivity.this)) {
                result = "no_internet";
            } else {
                ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> data = new HashMap<>();
                data.put("email", enteredContact);
                // pubId is sent only when the store holds a non-empty institute id.
                if (prefs.getInstitutePubId().length() > 0)
                    data.put("pubId", prefs.getInstitutePubId());

                try {
                    response = ApiClient.postRequest("/users/emailVerify/sendEmail", data);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

                // Any other 200 body counts as sent; the body is not parsed.
                if (response.getStatusCode() == 200) {
                    String responseString = response.getBody();
                    if (responseString.trim().equals("Auth token do not match")) {
                        result = responseString.trim();
                    } else {
                        result = "true";
                    }
                } else if (response.getStatusCode() == 409) {
                    result = "409"; //EMAIL ALREADY EXISTS
                } else {
                    result = "false";
                }
            }
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            switch (result) {
                case "Auth token do not match":
                    cancel(true);
                    AppUtils.redirectToLogin(VerifyEmailActivity.this);
                    finish();
                    break;

                case "true":
                    Toast.makeText(VerifyEmailActivity.this, app.getLocalizedString(R.string.code_sent, "code_sent"), Toast.LENGTH_SHORT).show();
                    // In email mode the HTML shows the address in bold with an italic spam-folder
                    // hint, and Html.fromHtml renders it in the label.
                    String msg = isMobile ? app.getFormattedLocalizedString(R.string.otp_sent_on, "otp_sent_on", enteredContact) :
                            "<p>The 5 digit code has been sent to <b>" + enteredContact + "</b>.</p>" +
                                    "<p><i>In case you didn't find in INBOX, please check in SPAM and other\n" +
                                    "                folders.</i></p>";
                    otpSentLabel.setText(Html.fromHtml(msg));
                    // Moves to the code-entry page only after a successful send, so the submit
                    // button is reached with a contact already recorded.
                    viewFlipper.showNext();
                    break;

                case "409":
                    Toast.makeText(VerifyEmailActivity.this,
                            app.getLocalizedString(R.string.email_already_exists_alert, "email_already_exists_alert"),
                            Toast.LENGTH_SHORT).show();
                    break;

                case "no_internet":
                    Toast.makeText(VerifyEmailActivity.this, app.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(VerifyEmailActivity.this, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
