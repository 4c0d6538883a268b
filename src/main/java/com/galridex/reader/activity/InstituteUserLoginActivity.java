/*
 * Logs a user into an institute. On creation it fetches the organisation's institute list in the
 * background, and only once at least one institute arrives does it inflate the login form, so
 * every later step can read institutes.get(0). The login button validates the fields, checks
 * connectivity and runs LoginTask, which posts the credentials, stores the returned session and
 * user data, and then fetches the user profile. Its result string chooses between navigating
 * onward, an error dialog or a toast. Both background tasks share one ProgressDialog field: each
 * creates it when null and dismisses and clears it when it finishes.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.google.android.material.textfield.TextInputLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppLogger;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstituteUserLoginActivity extends AppCompatActivity {

    private EditText emailField, passwordField;
    private Button loginButton;
    /**
     * Copied from the IS_CART_READY extra in setupLoginForm. Only the exact string "true" sends a
     * successful login to billing, and the value is handed back to LoginScreenActivity on back
     * press.
     */
    private String cartReadyFlag;
    /**
     * Set from BOOK_ENTITY_FLAG only when that extra is present, otherwise false. When true and
     * the cart is not ready, a successful login just finishes this screen instead of opening the
     * home screen.
     */
    private boolean bookEntityFlag;
    private ProgressDialog progressDialog;
    private AppSettingsStore prefs;
    private TextInputLayout inputLayoutEmail, inputLayoutPassword;
    ApplicationLevel appLevel;

    /**
     * Inserted into the empty-field error through please_enter_post_parameter. While it is
     * non-empty, attemptLogin skips the email format check, so a value without '@' can be
     * submitted.
     */
    private String emailHint = "Enter Email Id or CLID";

    /**
     * Filled by FetchInstitutesTask. The spinner and the login request read only the first
     * element.
     */
    private ArrayList<InstituteEntity> institutes = new ArrayList<InstituteEntity>();

    /**
     * Runs the same validators the text watchers use and stops at the first failure, so only one
     * field takes focus and shows its error.
     */
    private void attemptLogin() {
        final String email = emailField.getText()
                .toString();
        final String password = passwordField
                .getText().toString();
        if (!validateEmail()) {
            return;
        }
        if (!validatePassword()) {
            return;
        }

        // The format check runs only when emailHint is empty.
        if(emailHint.length() == 0 && !AppUtils.isValidEmail(email)) {
            inputLayoutEmail.setError(getString(R.string.valid_email_id_alert));
            focusAndShowKeyboard(emailField);
            return;
        }

        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            // Hides the soft keyboard from whichever view holds focus before the progress dialog
            // appears. With no focused view there is nothing to hide.
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) this
                        .getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            }
            // Email goes in args[0] and password in args[1], the order doInBackground reads them
            // in.
            new LoginTask().execute(email, password);
        } else {
            Toast.makeText(InstituteUserLoginActivity.this,appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Results for onPostExecute: "true" when login and profile fetch both succeed, "false" when
     * login succeeded but the profile fetch did not, "403" with errorMessage set, "404" for any
     * other login status, and null when the login request throws or parsing fails.
     */
    private class LoginTask extends AsyncTask<String, String, String> {

        ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);

        String loginEmail = "", password = "";
        String errorMessage;

        @Override
        protected String doInBackground(String... args) {

            Map<String, String> values = new HashMap<String, String>();
            // Kept for saveLoginDetails after the response arrives.
            password = args[1];

            // Email logins are prefixed with the organisation alias
            if(args[0].indexOf('@') > 0 ) {
                loginEmail = prefs.getOrganisationAlias() + "-";
                loginEmail += args[0];
            } else {
                loginEmail = args[0];
            }

            values.put("email", loginEmail);
            values.put("password", args[1]);
            values.put("app", "android");
            values.put("deviceId", AppUtils.getOrCreateDeviceId(InstituteUserLoginActivity.this));
            values.put("model", appLevel.getMachineId());
            values.put("osversion", appLevel.getDeviceInfo());
            // The institute id comes from the first fetched institute, the only one the spinner
            // offers.
            values.put("pubId", institutes.get(0).getId());

            try {
                response = ApiClient.postRequest("login", values);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            try {
                if (response.getStatusCode() == 200) {
                    JSONObject responseObject = new JSONObject(response.getBody());
                    // The server's userEmail replaces the submitted identifier, so the saved login
                    // and the profile request below use the server's form.
                    loginEmail = responseObject.getString("userEmail");
                    AppLogger.logError("email>>>>>", loginEmail + "");
                    // Session state goes into ApplicationLevel first. A missing _id, userId or
                    // authToken throws JSONException, which the outer catch turns into a null
                    // result.
                    appLevel.setOrganisationId(responseObject.getString("_id"));
                    appLevel.setUserId(responseObject.getString("userId"));
                    appLevel.setSessionAuthToken(responseObject.getString("authToken"));
                    if (responseObject.has("booksLastReadLocation")) {
                        prefs.setLastReadOnline(responseObject
                                .getJSONObject("booksLastReadLocation")
                                .toString());
                    }

                    // Downloaded books take precedence: downloadedCourses is stored only when the
                    // response has no downloadedBooks key.
                    if (responseObject.has("downloadedBooks")) {
                        prefs.setDownloadedBooksCount(responseObject.getJSONArray("downloadedBooks").toString());
                        prefs.syncDownloadedBooksList(InstituteUserLoginActivity.this, responseObject.getString("userId"));
                    } else if (responseObject.has("downloadedCourses")) {
                        prefs.setDownloadedCoursesCount(responseObject.getJSONArray("downloadedCourses").toString());
                    }

                    // Credentials and token are saved before the profile request, so they stay
                    // stored even when that request fails and the task returns "false".
                    prefs.saveLoginDetails(loginEmail, password,
                            responseObject.optString("phone",""), institutes.get(0).getId(),
                            responseObject.getString("userId"),
                            responseObject.getString("authToken"));
                    values.clear();
                    // A fresh object keeps the check below from seeing the login response. If
                    // sendGet throws, the exception is only printed, and the status of this new
                    // object decides the outcome.
                    response = new ApiResponse("", AppUtils.sessionCounter);
                    values.put("email", loginEmail);
                    try {
                        response = ApiClient.sendGet("user/get", values);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (response.getStatusCode() == 200) {
                        JSONObject userObj = new JSONObject(response.getBody());
                        prefs.setUserJson(userObj.toString());
                        return "true";
                    } else {
                        return "false";
                    }
                } else if (response.getStatusCode() == 403) {
                    // The 403 body must carry a message field. Without it, JSONException reaches
                    // the outer catch and the result is null, which gives the generic toast
                    // instead of the dialog.
                    errorMessage = new JSONObject(response.getBody()).getString("message");
                    new JSONObject(response.getBody()).optInt("errorCode");
                    return "403";
                }
                else {
                    // Every status other than 200 and 403 is reported to the user as wrong
                    // credentials.
                    return "404";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Clearing the shared field makes the next task's onPreExecute build a fresh dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if ("true".equalsIgnoreCase(result)) {
                if (AppUtils.isOfflineMode) {
                    HomeScreenActivity.needsRestart = true;
                }
                // A ready cart goes to billing. Otherwise a caller without bookEntityFlag goes to
                // the home screen. With bookEntityFlag set nothing is started, and finish() closes
                // this screen in each successful case.
                if ("true".equals(cartReadyFlag)) {
                    Intent intent = new Intent(InstituteUserLoginActivity.this,
                            BillingDetailsActivity.class);
                    startActivity(intent);

                } else if(!bookEntityFlag) {
                    Intent intent = new Intent(InstituteUserLoginActivity.this,
                            HomeScreenActivity.class);
                    // A tab is chosen in order: course catalog enabled gives "My Courses", else a
                    // publisher store gives "Store", else AppUtils.getLandingTabName decides.
                    intent.putExtra("GO_TO_TAB",
                            (prefs.isCourseCatalogEnabled() ? "My Courses" : (prefs.isPublisherStore() ? "Store" : AppUtils.getLandingTabName(InstituteUserLoginActivity.this))));
                    startActivity(intent);
                }
                finish();
            } else {
                // Both "false" and null fall through to the generic toast below.
                if (result == "404") {
                    Toast.makeText(
                            InstituteUserLoginActivity.this,
                            "Incorrect Email Id/CLID Or Password",
                            Toast.LENGTH_LONG).show();
                } else if(result=="403"){
                    AppUtils.showAlertDialog(InstituteUserLoginActivity.this, getString(R.string.error), errorMessage);
                }
                else {
                    Toast.makeText(
                            InstituteUserLoginActivity.this,
                            getResources()
                                    .getString(
                                            R.string.somethingwentwrong),
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AppLogger.logInfo("Login Task", "Task onPreExecute ");
            // Reuses an existing shared dialog. The isShowing check keeps show from being called
            // on a visible dialog.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(
                        InstituteUserLoginActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog
                        .setMessage(getString(R.string.loading));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

        }
    }

    /**
     * Value holder for one institute entry from the list request: its id and publisher name.
     */
    private class InstituteEntity implements Serializable{
        String id, publisherName;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPublisherName() {
            return publisherName;
        }

        public void setPublisherName(String publisherName) {
            this.publisherName = publisherName;
        }

        public void setAltLoginDispName(String altLoginDispName) {

        }
    }

    /**
     * Fetches the institutes of the organisation whose id ApplicationLevel holds. It returns
     * "true" only when at least one entry was parsed, which setupLoginForm needs.
     */
    private class FetchInstitutesTask extends AsyncTask<Void, String, String> {

        ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);

        @Override
        protected String doInBackground(Void... arg0) {

            Map<String, String> values = new HashMap<String, String>();
            try {
                // If the request throws, the exception is only printed, and the status check runs
                // on the initial placeholder response.
                response = ApiClient.sendGet("bs/organizations/" + appLevel.getOrganisationId() + "/institutes/list", values);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject responseObject = new JSONObject(response.getBody());
                    JSONArray array = responseObject.getJSONArray("data");
                    // Each entry needs altLoginDispName, _id and publisherName as strings. A
                    // missing key throws JSONException, which leaves earlier entries in institutes
                    // but returns "false".
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject jsonChildObject = array.getJSONObject(index);
                        InstituteEntity instituteEntity = new InstituteEntity();
                        instituteEntity.setAltLoginDispName(jsonChildObject.getString("altLoginDispName"));
                        instituteEntity.setId(jsonChildObject.getString("_id"));
                        instituteEntity.setPublisherName(jsonChildObject.getString("publisherName"));
                        institutes.add(instituteEntity);
                    }
                    return institutes.isEmpty() ? "false" : "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return "false";
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // On "false" the content view is never set, so no login fields appear; only the toast
            // is shown.
            if (result.equals("true")) {
                setupLoginForm();
            } else {
                Toast.makeText(InstituteUserLoginActivity.this,
                        getString(R.string.somethingwentwrong),
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(
                        InstituteUserLoginActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog
                        .setMessage(getString(R.string.loading));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Re-runs the matching validator after every edit, keyed on the watched view's id, so errors
     * appear and clear while typing.
     */
    private class FieldTextWatcher implements TextWatcher {
        private View view;

        private FieldTextWatcher(View view) {
            this.view = view;
        }

        /**
         * The validators also request focus on failure, so emptying a field keeps focus and the
         * keyboard on it.
         */
        public void afterTextChanged(Editable s) {
            switch (view.getId()) {
                case R.id.email_id:
                    validateEmail();
                    break;
                case R.id.password:
                    validatePassword();
                    break;
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Input is trimmed, so whitespace-only counts as empty. The error uses emailHint when it is
     * non-empty and valid_email_id_alert otherwise. Disabling the error on success removes the
     * error area from the layout.
     */
    private boolean validateEmail() {
        String email = emailField.getText().toString().trim();
        if (email.isEmpty()) {
            String alertMessage = emailHint.length() == 0 ?
                    getString(R.string.valid_email_id_alert) : getString(R.string.please_enter_post_parameter, emailHint);
            inputLayoutEmail.setError(alertMessage);
            focusAndShowKeyboard(emailField);
            return false;
        } else {
            inputLayoutEmail.setError(null);
            inputLayoutEmail.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Checks only that the trimmed text is non-empty. The password itself is sent untrimmed.
     */
    private boolean validatePassword() {
        if (passwordField.getText().toString().trim().isEmpty()) {
            inputLayoutPassword.setError("Please enter Password.");
            focusAndShowKeyboard(passwordField);
            return false;
        } else {
            inputLayoutPassword.setError(null);
            inputLayoutPassword.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Forces the soft keyboard visible only when the view actually accepted focus.
     */
    private void focusAndShowKeyboard(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Must run only after institutes holds at least one entry, because it reads institutes.get(0).
     * The flags are read from the launching intent here rather than in onCreate.
     */
    private void setupLoginForm() {
        setContentView(R.layout.activity_institute_user_login);
        Intent intent = getIntent();

        cartReadyFlag = intent.getStringExtra("IS_CART_READY");
        if(intent.hasExtra("BOOK_ENTITY_FLAG")) {
            bookEntityFlag = intent.getBooleanExtra("BOOK_ENTITY_FLAG", false);
        }
        Spinner instituteSpinner = (Spinner) findViewById(R.id.institute_spinner);
        emailField = (EditText) findViewById(R.id.email_id);
        passwordField = (EditText) findViewById(R.id.password);
        CheckBox showHidePasswordCheckBox = (CheckBox) findViewById(R.id.chk_show_hide_password);
        loginButton = (Button) findViewById(R.id.login_button);
        inputLayoutEmail = (TextInputLayout) findViewById(R.id.input_layout_email_id);
        inputLayoutPassword = (TextInputLayout) findViewById(R.id.input_layout_password);

        emailField.addTextChangedListener(new FieldTextWatcher(emailField));
        passwordField.addTextChangedListener(new FieldTextWatcher(passwordField));
        List<String> list = new ArrayList<String>();
        // The spinner lists only the first institute's publisher name, matching the pubId the
        // login sends.
        list.add(institutes.get(0).getPublisherName());
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        instituteSpinner.setAdapter(dataAdapter);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        showHidePasswordCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // Checked shows the password as plain text; unchecked masks it again.
                if (cb.isChecked()) {
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Posted so the cursor moves to the end of the text after the field has applied
                // the new transformation.
                passwordField.post(new Runnable() {
                    @Override
                    public void run() {
                        passwordField.setSelection(passwordField.getText().length());
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Opens LoginScreenActivity with both flags, so the cart and book-entity context carries
        // back to the general login screen.
        super.onBackPressed();
        Intent i =new Intent(InstituteUserLoginActivity.this, LoginScreenActivity.class);
        i.putExtra("IS_CART_READY", cartReadyFlag);
        i.putExtra("BOOK_ENTITY_FLAG", bookEntityFlag);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appLevel = ApplicationLevel.getInstance();
        prefs = AppSettingsStore.getInstance(this);
        // A new instance starts with an empty list, which starts the fetch. The form is then built
        // in the fetch's onPostExecute.
        if (institutes.size() == 0) {
            new FetchInstitutesTask().execute();
        } else {
            setupLoginForm();
        }
    }
}
