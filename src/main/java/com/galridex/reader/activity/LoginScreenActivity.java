/*
 * Presents an email-and-password login screen. It checks the two fields as the user types, and on
 * submit runs a background login request whose result decides whether the activity moves on to a
 * course page, to billing or to the home screen. A successful login stores the organisation id,
 * user id and auth token and saves the login details, then fetches the user record before it
 * reports success; afterwards the download folders on disk are scanned and recorded in settings. A
 * separate background task asks the server for a password reset for the entered email. Both tasks
 * share the single progressDialog field: they create it in onPreExecute, and dismiss and clear it
 * in onPostExecute.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.google.android.material.textfield.TextInputLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.DownloadUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The navigation extras read in onCreate (cart state, tab, course URL, entity flag) are passed on
 * unchanged to whichever screen follows login or sign-up. Because the settings and application
 * singletons are assigned in onCreate, onCreate must run before any click handler or task.
 */
public class LoginScreenActivity extends AppCompatActivity {
    /**
     * Stays empty unless the server settings turn on alternate login; it then holds the email
     * label, a slash and the alternate display name. That changes field validation, the hint text,
     * whether the organisation alias is prefixed to the login identifier, and the wording of
     * errors.
     */
    private String altLoginLabel = "";
    /**
     * Compared against the string "true" rather than parsed, so a null or any other value means no
     * cart is waiting.
     */
    private String cartReady;
    /**
     * Error text supplied by the caller; it is shown once in a dialog at the end of onCreate when
     * it is non-empty.
     */
    private String initialError = null;
    /**
     * Organisation type copied in onCreate; the value "coaching" removes the sign-up offer from
     * the 403 dialog.
     */
    private String accountType = "";
    private String goToTab;
    /**
     * When set, it takes priority over the cart and home navigation after a successful login.
     */
    private String courseWebUrl;
    /**
     * When true, and neither a course URL nor a ready cart applies, a successful login only closes
     * this screen and does not open home.
     */
    private boolean bookEntityFlag;


    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private EditText passwordField;
    private EditText emailField;

    private ApplicationLevel appLevel;
    private AppSettingsStore prefs;
    /**
     * Shared by both background tasks and by onPause; only one spinner exists at a time, and it is
     * recreated after it has been cleared.
     */
    private ProgressDialog progressDialog;


    /**
     * Takes the email as its only argument. It returns "true" for HTTP 200 and "500" for any other
     * status, including the case where the post threw and the placeholder response remained.
     */
    private class ResetPasswordTask extends AsyncTask<String, Void, String> {

        String email = "";
        String message = "";

        @Override
        protected String doInBackground(String... args) {
            // A placeholder response exists before the request, so the status check below still
            // has an object to read if the post throws.
            ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> resetData = new HashMap<String, String>();
            String endPoint = "users/resetPassword/v1";
            // Course-platform organisations use the v2 reset endpoint; all others use v1.
            if (prefs.isCoursePlatform())
                endPoint = "users/resetPassword/v2";
            String alias = prefs.getOrganisationAlias() + "-";
            resetData.put("email", alias + args[0]);
            try {
                apiResponse = ApiClient.postRequest(endPoint, resetData);
            } catch (IllegalStateException | IOException e1) {
                e1.printStackTrace();
            }
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject jObj = new JSONObject(apiResponse.getBody());
                    // The order of checks matters: a status of "123" sets the localized valid-user
                    // alert, and a server "message" field, if present, replaces it.
                    if (jObj.has("status") && jObj.getString("status").equals("123")) {
                        message = appLevel.getLocalizedString(R.string.valid_user_alert, "valid_user_alert");
                    }
                    if (jObj.has("email")) {
                        email = jObj.getString("email");
                    }
                    if (jObj.has("message")) {
                        message = jObj.getString("message");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Success is reported whenever the status is 200, even when parsing the body
                // failed, in which case the default success text is built later.
                return "true";
            } else {
                return "500";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            String title;
            if (result.equals("true")) {
                String emailId = email;
                // An email echoed by the server is preferred over what the user typed, for use in
                // the success text.
                if (emailId.isEmpty())
                    emailId = emailField.getText().toString();
                if (this.message.isEmpty())
                    this.message = appLevel.getFormattedLocalizedString(R.string.reset_password_success_msg, "reset_password_success_msg", emailId);
                // A finishing activity shows a toast instead of a dialog, because a dialog needs
                // the activity's window.
                if (!isFinishing()) {
                    title = appLevel.getLocalizedString(R.string.reset_password, "reset_password");
                } else {
                    Toast.makeText(LoginScreenActivity.this, this.message, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (result.equals("500")) {
                // Every non-200 response, including a failed request, is shown as "no such user".
                title = appLevel.getLocalizedString(R.string.error, "error");
                this.message = appLevel.getLocalizedString(R.string.no_user_exist_msg, "no_user_exist_msg");
            } else {
                title = appLevel.getLocalizedString(R.string.error, "error");
                this.message = appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong");
            }
            AppUtils.showAlertDialog(LoginScreenActivity.this, title, this.message);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is built only when none exists, so an existing spinner is reused and
            // re-shown.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(LoginScreenActivity.this);
                progressDialog
                        .setCancelable(false);
                progressDialog
                        .setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(appLevel.getLocalizedString(R.string.resetting_password, "resetting_password"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Takes the identifier and the password as arguments, and returns "true", "false" or "403". On
     * a 403 it fills errorMessage and errorCode for onPostExecute to use.
     */
    private class LoginTask extends AsyncTask<String, String, String> {

        ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
        String userEmail = "";
        String userpassword = "";
        String errorMessage;
        int errorCode = 0;

        @Override
        protected String doInBackground(String... args) {

            Map<String, String> loginData = new HashMap<String, String>();
            if (altLoginLabel.length() == 0 || args[0].indexOf('@') > 0) {
                String alias = prefs.getOrganisationAlias() + "-";
                userEmail = alias + args[0];
                // The secondary email is stored before the request, whatever the outcome.
                prefs.setEmailSecondary(userEmail);
                loginData.put("email", userEmail);
            } else {
                loginData.put("email", args[0]);
                prefs.setEmailSecondary(args[0]);
            }

            userpassword = args[1];
            loginData.put("password", args[1]);
            loginData.put("app", "android");
            loginData.put("model", appLevel.getMachineId());
            loginData.put("deviceId", AppUtils.getOrCreateDeviceId(LoginScreenActivity.this));
            loginData.put("osversion", appLevel.getDeviceInfo());
            // pubId is sent only when an institute publisher id has been stored.
            if (prefs.getInstitutePubId().length() > 0) {
                loginData.put("pubId", prefs.getInstitutePubId());
            }

            try {
                apiResponse = ApiClient.postRequest("login", loginData);
            } catch (IllegalStateException | IOException e1) {
                e1.printStackTrace();
            }

            try {


                // The keys _id, userId and authToken are required; if any is missing, getString
                // throws and the catch below turns the result into "false".
                if (apiResponse.getStatusCode() == 200) {
                    JSONObject jObj = new JSONObject(apiResponse.getBody());
                    // The email returned by the server replaces the locally prefixed one, and that
                    // value is what gets saved.
                    if (jObj.has("userEmail"))
                        userEmail = jObj.getString("userEmail");
                    appLevel.setOrganisationId(jObj.getString("_id"));
                    appLevel.setUserId(jObj.getString("userId"));
                    appLevel.setSessionAuthToken(jObj.getString("authToken"));
                    if (jObj.has("booksLastReadLocation")) {
                        JSONObject lasReadJSON = jObj.getJSONObject("booksLastReadLocation");
                        prefs.setLastReadOnline(lasReadJSON.toString());
                    }
                    // Downloaded books and downloaded courses are handled as alternatives: the
                    // course list is read only when the books key is absent.
                    if (jObj.has("downloadedBooks")) {
                        JSONArray downloadedBooks = jObj.getJSONArray("downloadedBooks");
                        prefs.setDownloadedBooksCount(downloadedBooks.toString());
                        prefs.syncDownloadedBooksList(LoginScreenActivity.this, jObj.getString("userId"));
                    } else {
                        if (jObj.has("downloadedCourses")) {
                            JSONArray downloadedCourses = jObj.getJSONArray("downloadedCourses");
                            prefs.setDownloadedCoursesCount(downloadedCourses.toString());
                        }
                    }

                    // Phone is optional and saved as an empty string when the response lacks it.
                    String phoneNo = jObj.optString("phone", "");
                    prefs.saveLoginDetails(userEmail, userpassword, phoneNo, "", jObj.getString("userId"), jObj.getString("authToken"));
                    AppUtils.uploadFcmToken(prefs.getFcmPushToken());
                    // The map is emptied and reused as the parameter set for the GET, so the
                    // second request sends no parameters.
                    loginData.clear();

                    apiResponse = new ApiResponse("", AppUtils.sessionCounter);
                    try {
                        apiResponse = ApiClient.sendGet("user/getById", loginData);
                    } catch (IllegalStateException | IOException e1) {
                        e1.printStackTrace();
                    }
                    // Login counts as successful only if the user record is also fetched;
                    // otherwise the result is "false", even though the tokens and login details
                    // are already saved.
                    if (apiResponse.getStatusCode() == 200) {
                        JSONObject object = new JSONObject(apiResponse.getBody());
                        prefs.setUserJson(object.toString());
                        return "true";
                    } else {
                        return "false";
                    }
                } else if (apiResponse.getStatusCode() == 403) {
                    // A 403 body must be JSON with a "message" field, or the catch turns the
                    // result into "false"; optInt gives 0 when errorCode is absent.
                    errorMessage = new JSONObject(apiResponse.getBody()).getString("message");
                    errorCode = new JSONObject(apiResponse.getBody()).optInt("errorCode");

                    return "403";
                } else {
                    return "false";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }

        }

        /**
         * Passes on the same extras as openSignUp, but leaves this activity open so that the user
         * can come back.
         */
        private void openSignUpFromDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent intent = new Intent(LoginScreenActivity.this, UserSignUpActivity.class);
            intent.putExtra("IS_CART_READY", cartReady);
            intent.putExtra("BOOK_ENTITY_FLAG", bookEntityFlag);
            intent.putExtra("GO_TO_TAB", goToTab);
            if (courseWebUrl != null) {
                intent.putExtra("COURSE_WEB_URL", courseWebUrl);
            }
            startActivity(intent);
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (result.equals("true")) {

                // finish() only schedules the close, so the analytics, the download scan and the
                // navigation below still run.
                LoginScreenActivity.this.finish();
                // In offline mode the home screen is flagged to restart, so that it reloads with
                // the signed-in user.
                if (AppUtils.isOfflineMode) {
                    HomeScreenActivity.needsRestart = true;
                }
                // When analytics is enabled, the user is identified with email, name, phone and a
                // creation time, and a sign-in event is sent.
                if(appLevel.isAnalyticsEnabled()) {
                    Analytics.with(LoginScreenActivity.this).identify(appLevel.getUserId(), new Traits()
                                    .putEmail(prefs.getUserEmailWithoutAlias())
                                    .putName(prefs.getUserJsonString("fname"))
                                    .putPhone(prefs.getUserJsonString("phone"))
                                    .putCreatedAt(AppUtils.formatTimestamp(System.currentTimeMillis(), "dd/MM/yyyy hh:mm aaa")),
                            null);

                    Analytics.with(LoginScreenActivity.this).track("user_sign_in", new Properties().putValue("userId", appLevel.getUserId()).putValue("createdAt", AppUtils.formatTimestamp(System.currentTimeMillis(), "dd/MM/yyyy hh:mm aaa")).putValue("deviceCategory", prefs.getPreferenceString("device_category")).putValue("deviceType", "Android"));
                }
                // With no stored base path, the default download directory is used in its
                // dot-prefixed form (".../Download" becomes ".../.Download"; replace changes every
                // occurrence). Files are expected under <dir>/<userId>; if at least one chapter
                // folder is found there, the base path and the new-path flag are saved.
                if (prefs.getDownloadBasePath("").isEmpty()) {
                    String downloadDir = DownloadUtils.getDownloadDirectory(LoginScreenActivity.this);
                    if (!downloadDir.contains(".Download")) {
                        downloadDir = downloadDir.replace("Download", ".Download");
                    }
                    String userDownloadPath = downloadDir + "/" + appLevel.getUserId();
                    File downloadedFiles = new File(userDownloadPath);
                    if (downloadedFiles.exists()) {
                        if (processDownloadedFiles(downloadedFiles)) {
                            prefs.setDownloadedBooksBasePath(downloadDir, "");
                            prefs.setNewDownloadPath();
                        }
                    }
                } else {
                    // With a stored base path, the folders are rescanned only when the disk holds
                    // more chapter folders than settings record; for example, 3 recorded and 5 on
                    // disk triggers a rescan.
                    int existingDownloadCount = DownloadUtils.countDownloads(prefs);
                    String basePathString = prefs.getDownloadBasePath("");
                    // The user id is appended unless the stored path already contains it.
                    if (!basePathString.contains(appLevel.getUserId())) {
                        basePathString = prefs.getDownloadBasePath("") + "/" + appLevel.getUserId();
                    }
                    File downloadedFiles = new File(basePathString);
                    if (downloadedFiles.exists()) {
                        int newCount = countDownloadedItems(downloadedFiles);
                        if (newCount > existingDownloadCount) {
                            processDownloadedFiles(downloadedFiles);
                        }
                    }
                }
                // Navigation priority: a course URL opens the course detail screen, then a ready
                // cart opens billing, then home opens unless bookEntityFlag is set.
                if (courseWebUrl != null) {
                    Intent intent1 = new Intent(LoginScreenActivity.this, StoreCourseDetailActivity.class);
                    intent1.putExtra("COURSE_WEB_URL", courseWebUrl);
                    startActivity(intent1);
                } else if ("true".equals(cartReady)) {
                    Intent intent1 = new Intent(LoginScreenActivity.this, BillingDetailsActivity.class);
                    startActivity(intent1);
                    finish();
                } else {
                    if (!bookEntityFlag) {
                        Intent intent1 = new Intent(LoginScreenActivity.this, HomeScreenActivity.class);
                        intent1.putExtra("GO_TO_TAB", goToTab != null ? goToTab : AppUtils.getLandingTabName(LoginScreenActivity.this));
                        startActivity(intent1);
                    }
                    finish();
                }


            } else if (result.equals("404")) {
                String errorMsg;
                if (altLoginLabel.length() == 0) {
                    errorMsg = appLevel.getLocalizedString(R.string.wrong_email_or_password_msg, "wrong_email_or_password_msg");
                } else {
                    errorMsg = appLevel.getFormattedLocalizedString(R.string.wrong_email_or_password_parameterized_msg, "wrong_email_or_password_parameterized_msg", altLoginLabel);
                }
                Toast.makeText(LoginScreenActivity.this, errorMsg, Toast.LENGTH_LONG).show();
            } else if (result.equals("403") && !isFinishing()) {
                // Error codes 100 and 102, and coaching organisations, get a plain error dialog;
                // any other 403, including a missing code read as 0, offers sign-up or a retry.
                if ((errorCode != 100) && (errorCode != 102) && !accountType.equals("coaching")) {
                    AlertDialog.Builder authenticationError = new AlertDialog.Builder(LoginScreenActivity.this).setTitle(appLevel.getLocalizedString(R.string.authentication_error, "authentication_error"))
                            .setMessage(errorMessage)
                            .setCancelable(true)
                            .setPositiveButton(appLevel.getLocalizedString(R.string.signup, "signup"), (dialog, which) -> openSignUpFromDialog(dialog, which))
                            .setNegativeButton(appLevel.getLocalizedString(R.string.try_again, "try_again"), (dialog, which) -> dialog.dismiss());
                    authenticationError.show();
                } else {
                    AppUtils.showAlertDialog(LoginScreenActivity.this, appLevel.getLocalizedString(R.string.error, "error"), errorMessage);
                }


            } else {
                // Covers "false" and any other result: network failures, bad JSON, and a failed
                // user-record fetch.
                Toast.makeText(LoginScreenActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The same reuse rule as the reset task: build the dialog once, and show it only if it
            // is not already visible.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(LoginScreenActivity.this);
                progressDialog
                        .setCancelable(false);
                progressDialog
                        .setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(appLevel.getLocalizedString(R.string.loading, "loading"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }


    /**
     * Counts second-level directories under the given folder, ignoring plain files; for example,
     * two course folders holding 2 and 3 chapter folders give 5. This number is compared with the
     * download count stored in settings.
     */
    private int countDownloadedItems(File downloadedFiles) {
        int countVal = 0;
        for (File coursePath : downloadedFiles.listFiles()) {
            if (coursePath.isDirectory()) {
                for (File chapterPath : coursePath.listFiles()) {
                    if (chapterPath.isDirectory()) {
                        ++countVal;
                    }
                }
            }
        }
        return countVal;
    }

    /**
     * Records every first-level directory name as a downloaded course id, even one with no
     * chapters. It marks each chapter directory as DOWNLOADED with -1 only where no status exists
     * yet, so existing entries are kept. It returns true when at least one chapter directory was
     * found.
     */
    private boolean processDownloadedFiles(File downloadedFiles) {

        boolean hasbooks = false;
        for (File coursePath : downloadedFiles.listFiles()) {
            if (coursePath.isDirectory()) {
                File[] chapterPaths = coursePath.listFiles();
                prefs.addDownloadedCourseId(coursePath.getName());
                for (File chapterPath : chapterPaths) {
                    if (chapterPath.isDirectory()) {
                        hasbooks = true;
                        DownloadUtils.putDownloadStatusIfAbsent(prefs, coursePath.getName(), chapterPath.getName(), "DOWNLOADED", -1);
                    }
                }

            }
        }
        return hasbooks;
    }

    /**
     * Checks connectivity before starting the reset task; offline, it shows only a toast and sends
     * no request.
     */
    private void resetPassword(String email, DialogInterface dialog, int which) {
        if (AppUtils.isNetworkConnected(LoginScreenActivity.this)) {
            String[] params = {email};

            new ResetPasswordTask().execute(params);
        } else {
            Toast.makeText(LoginScreenActivity.this,
                    appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Re-checks the field after every edit and picks the check by view id, so an error message
     * clears as soon as the field becomes non-blank.
     */
    private class FieldWatcher implements TextWatcher {

        // view parameter is the view you passed in constructor
        private View view;

        private FieldWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable editable) {

            switch (view.getId()) {
                case R.id.emailId:
                    validateEmail();
                    break;
                case R.id.password:
                    validatePassword();
                    break;
            }
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Passes on the cart and entity extras and closes this screen, so going back does not return
     * here.
     */
    private void openInstituteLogin(final View v) {
        Intent intent1 = new Intent(LoginScreenActivity.this, InstituteUserLoginActivity.class);
        intent1.putExtra("IS_CART_READY", cartReady);
        intent1.putExtra("BOOK_ENTITY_FLAG", bookEntityFlag);
        startActivity(intent1);
        finish();
    }

    /**
     * The email is checked before the password, so focus and the keyboard land on the first
     * invalid field.
     */
    private void attemptLogin() {
        // Check for a valid email address.
        if (!validateEmail()) {
            return;
        }

        // Check for a valid password.
        if (!validatePassword()) {
            return;
        }

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        // The email format is enforced only when alternate login is off; with alternate login, any
        // non-blank identifier passes.
        if (altLoginLabel.isEmpty() && !AppUtils.isValidEmail(email)) {
            emailLayout.setError(appLevel.getLocalizedString(R.string.valid_email_id_alert, "valid_email_id_alert"));
            focusView(emailField);
        } else {
            if (AppUtils.isNetworkConnected(getApplicationContext())) {
                // The keyboard is hidden before the task starts so that it does not cover the
                // spinner.
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                String[] params = {email, password};
                new LoginTask().execute(params);
            } else {
                Toast.makeText(LoginScreenActivity.this, appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_LONG).show();
            }

        }

    }

    private void onLoginClicked(final View v) {
        attemptLogin();
    }

    /**
     * Unlike login, a reset always needs a correctly formatted email, even under alternate login.
     * The request starts only after the user confirms the dialog.
     */
    private void onForgotPasswordClicked(final View v) {

        String message = "";
        // The email is captured when the click happens, so edits made while the dialog is open do
        // not change the request.
        String email = emailField.getText().toString();

        if (email.length() == 0 || !AppUtils.isValidEmail(email)) {
            // Invalid email address
            message = appLevel.getLocalizedString(R.string.valid_email_id_alert, "valid_email_id_alert");
        }


        if (message.length() != 0) {
            AppUtils.showAlertDialog(this, appLevel.getLocalizedString(R.string.error, "error"), message);
        } else {

            AlertDialog.Builder resetPasswordView = new AlertDialog.Builder(this)
                    .setTitle(appLevel.getLocalizedString(R.string.reset_password, "reset_password"))
                    .setMessage(appLevel.getLocalizedString(R.string.resetpasswordconfmsg,
                            "resetpasswordconfmsg"))
                    .setCancelable(true)
                    .setNeutralButton(
                            appLevel.getLocalizedString(R.string.ok, "ok"),
                            (dialog, which) -> {
                                resetPassword(email, dialog, which);
                            });
            resetPasswordView.show();
        }

    }



    /**
     * Passes on the cart, entity, tab and course-URL extras, closes this screen and plays a
     * bottom-in transition.
     */
    private void openSignUp(final View v) {
        // Create new Intent
        Intent intent1 = new Intent(this, UserSignUpActivity.class);
        intent1.putExtra("IS_CART_READY", cartReady);
        intent1.putExtra("BOOK_ENTITY_FLAG", bookEntityFlag);
        intent1.putExtra("GO_TO_TAB", goToTab);
        if (courseWebUrl != null) {
            intent1.putExtra("COURSE_WEB_URL", courseWebUrl);
        }
        startActivity(intent1);
        this.finish();
        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    /**
     * The keyboard is forced visible only when the view actually took focus.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Checks only for non-blank text after trimming; the message names the alternate label when
     * alternate login is on. Clearing the error and disabling it removes the space kept for the
     * error text.
     */
    private boolean validateEmail() {
        if (emailField.getText().toString().trim().isEmpty()) {
            String alertMessage;
            if (altLoginLabel.length() == 0)
                alertMessage = appLevel.getLocalizedString(R.string.valid_email_id_alert, "valid_email_id_alert");
            else
                alertMessage = appLevel.getFormattedLocalizedString(R.string.please_enter_post_parameter, "please_enter_post_parameter", altLoginLabel);
            emailLayout.setError(alertMessage);
            focusView(emailField);
            return false;
        } else {
            emailLayout.setError(null);
            emailLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Same blank-only rule as validateEmail; password length and content are not checked here.
     */
    private boolean validatePassword() {
        if (passwordField.getText().toString().trim().isEmpty()) {
            passwordLayout.setError(appLevel.getLocalizedString(R.string.please_enter_password, "please_enter_password"));
            focusView(passwordField);
            return false;
        } else {
            passwordLayout.setError(null);
            passwordLayout.setErrorEnabled(false);
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        appLevel = ApplicationLevel.getInstance();
        prefs = AppSettingsStore.getInstance(this);

        // When this setting is on, the window is marked secure, which keeps its contents out of
        // screenshots and non-secure displays.
        if (appLevel.isWifiOnly()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Each extra is read only when present, so fields keep their defaults when the caller
        // leaves an extra out.
        Intent intent1 = getIntent();
        cartReady = intent1.getStringExtra("IS_CART_READY");
        if (intent1.hasExtra("ERROR_MESSAGE"))
            initialError = intent1.getStringExtra("ERROR_MESSAGE");
        if (intent1.hasExtra("COURSE_WEB_URL"))
            courseWebUrl = intent1.getStringExtra("COURSE_WEB_URL");
        if (intent1.hasExtra("GO_TO_TAB"))
            goToTab = intent1.getStringExtra("GO_TO_TAB");
        if (intent1.hasExtra("BOOK_ENTITY_FLAG"))
            bookEntityFlag = intent1.getBooleanExtra("BOOK_ENTITY_FLAG", false);

        // When SSO is enabled, the SSO screen is launched with its login URL. The logout URL is
        // added only when is_logout is true, and the course URL only when bookEntityFlag is set.
        // finish() schedules the close, but the rest of onCreate still runs.
        boolean redirectToSso = prefs.getResponseBoolean("ssoEnabled", false);
        if (redirectToSso) {
            Intent intent = new Intent(LoginScreenActivity.this, SSOActivity.class);
            intent.putExtra("IS_CART_READY", cartReady);
            intent.putExtra("GO_TO_TAB", goToTab);
            if (intent1.hasExtra("is_logout") && intent1.getBooleanExtra("is_logout", false)) {
                String logout_url = prefs.getResponseString("ssoLogoutUrl");
                intent.putExtra("LOGOUT_URL", logout_url);
            }
            if (bookEntityFlag && intent1.hasExtra("COURSE_WEB_URL")) {
                String url = intent1.getStringExtra("COURSE_WEB_URL");
                intent.putExtra("COURSE_WEB_URL", url);
            }
            String url = prefs.getResponseString("ssoLoginUrl");
            intent.putExtra("URL", url);
            startActivity(intent);
            finish();
        }

        appLevel = ApplicationLevel.getInstance();

        setContentView(R.layout.activity_login_screen);

        // Storage and phone-state permissions are requested if any of them is missing; the screen
        // carries on without waiting for the answer.
        String[] permissionsArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        if (!AppUtils.hasPermissions(this, permissionsArray)) {
            int PERMISSION_ALL = 1;
            ActivityCompat.requestPermissions(this, permissionsArray, PERMISSION_ALL);
        }

        TextView loginText = findViewById(R.id.loginLabel);
        loginText.setText(appLevel.getLocalizedString(R.string.log_in, "log_in"));
        final Button loginButton = (Button) findViewById(R.id.loginButton);
        final Button signUpButton = (Button) findViewById(R.id.signUpButton);
        final TextView instituteLoginButton = (TextView) findViewById(R.id.institute_login_button);
        final TextView forgotPasswordView = (TextView) findViewById(R.id.forgotPassword);

        passwordField = (EditText) findViewById(R.id.password);
        emailField = (EditText) findViewById(R.id.emailId);
        emailLayout = (TextInputLayout) findViewById(R.id.input_layout_email);
        passwordLayout = (TextInputLayout) findViewById(R.id.input_layout_password);

        loginButton.setText(appLevel.getLocalizedString(R.string.login, "login"));
        signUpButton.setText(appLevel.getLocalizedString(R.string.signup, "signup"));
        passwordField.setHint(appLevel.getLocalizedString(R.string.password, "password"));
        forgotPasswordView.setText(appLevel.getLocalizedString(R.string.forgotpassword, "forgotpassword"));
        emailField.setHint(appLevel.getLocalizedString(R.string.email, "email"));

        emailField.addTextChangedListener(new FieldWatcher(emailField));
        passwordField.addTextChangedListener(new FieldWatcher(passwordField));

        // The setting is compared as a string, ignoring case, so only "true" turns on the
        // alternate label and hint.
        if (prefs.getResponseString("alternateLoginSupport").equalsIgnoreCase("true")) {
            altLoginLabel = appLevel.getLocalizedString(R.string.email, "email") + "/" + prefs.getResponseString("altLoginDispName");
            emailField.setHint(altLoginLabel);
        }

        instituteLoginButton.setVisibility(View.GONE);

        final TextView additional_remark = (TextView) findViewById(R.id.additional_remark);
        String package_name = getResources().getString(R.string.packageName);
        if (package_name.contains("iitianspace")) {
            additional_remark.setVisibility(View.VISIBLE);
        } else {
            additional_remark.setVisibility(View.GONE);
        }
        // Coaching organisations lose the sign-up button and its separator, and they always land
        // on the library tab.
        accountType = prefs.getOrganisationType();
        if (prefs.getOrganisationType().equals("coaching")) {
            signUpButton.setVisibility(View.GONE);
            LinearLayout loginSignUpSeperator = (LinearLayout) findViewById(R.id.login_signup_seperator);
            if (loginSignUpSeperator != null) {
                loginSignUpSeperator.setVisibility(View.GONE);
            }
            goToTab = AppUtils.getLibraryTitle(LoginScreenActivity.this);

        } else if (goToTab == null || goToTab.isEmpty()) {
            if (prefs.isCoursePlatform()) {
                goToTab = AppUtils.getLandingTabName(LoginScreenActivity.this);
            }
        }

        instituteLoginButton.setOnClickListener(v -> openInstituteLogin(v));
        loginButton.setOnClickListener(v -> onLoginClicked(v));
        forgotPasswordView.setOnClickListener(v -> onForgotPasswordClicked(v));


        signUpButton.setOnClickListener((v) -> {
            openSignUp(v);
        });
        // Runs last, so the error dialog appears over the fully built screen.
        if (initialError != null && initialError.length() > 0) {
            AppUtils.showAlertDialog(LoginScreenActivity.this, appLevel.getLocalizedString(R.string.error, "error"), initialError);
        }
    }

    @Override
    public void onDestroy() {
        // Drops the shared reference, so a task that finishes late finds null and skips the
        // dismiss.
        progressDialog = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


}
