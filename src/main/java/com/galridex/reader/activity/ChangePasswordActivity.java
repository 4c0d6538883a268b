/*
 * Lets a signed-in user change their password through a form of three fields. Each field has a
 * watcher that reruns its validator on every edit, so errors appear and clear as the user types.
 * On save, validateAndSubmit runs the same validators in order. It then checks that the new and
 * confirmation values match and that the current value equals the password held in
 * AppSettingsStore. After that, submitPasswordChange posts the old and new passwords on a
 * background task. A 200 response updates the stored password and closes the screen; any other
 * result leaves the form open with an error toast.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.google.android.material.textfield.TextInputLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ChangePasswordActivity extends AppCompatActivity {

    private EditText currentPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private TextInputLayout currentPasswordLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputLayout confirmPasswordLayout;
    /**
     * Values captured at submit time. The background task sends them and onPostExecute stores
     * newPassword, so they must be set before submitPasswordChange runs.
     */
    private String oldPassword;
    private String newPassword;
    private String confirmPassword;
    private ProgressDialog progressDialog;
    private HashMap<String, String> userDetails;
    private ApplicationLevel applicationLevel;
    /**
     * Assigned in validateAndSubmit just before the request starts, and used in onPostExecute to
     * save the new password.
     */
    private AppSettingsStore sessionStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        oldPassword = "";
        newPassword = "";
        confirmPassword = "";

        super.onCreate(savedInstanceState);

        applicationLevel = ApplicationLevel.getInstance();

        // When isWifiOnly reports true, FLAG_SECURE is set, which blocks screenshots and keeps the
        // window off non-secure displays.
        if (applicationLevel.isWifiOnly()) {

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_change_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(applicationLevel.getLocalizedString(R.string.changepassword, "changepassword"));
        }

        currentPasswordField = (EditText) findViewById(R.id.current_password);
        newPasswordField = (EditText) findViewById(R.id.new_password);
        confirmPasswordField = (EditText) findViewById(R.id.confirm_new_password);
        Button savePasswordButton = (Button) findViewById(R.id.save_password_button);

        currentPasswordField.setHint(applicationLevel.getLocalizedString(R.string.current_password, "current_password"));
        newPasswordField.setHint(applicationLevel.getLocalizedString(R.string.newpassword, "newpassword"));
        confirmPasswordField.setHint(applicationLevel.getLocalizedString(R.string.confirmpassword, "confirmpassword"));
        savePasswordButton.setText(applicationLevel.getLocalizedString(R.string.save_changes, "save_changes"));

        currentPasswordLayout = (TextInputLayout) findViewById(R.id.input_layout_current_password);
        newPasswordLayout = (TextInputLayout) findViewById(R.id.input_layout_new_password);
        confirmPasswordLayout = (TextInputLayout) findViewById(R.id.input_layout_confirm_new_password);

        // Each watcher holds its own field, so afterTextChanged can pick the matching validator by
        // view id.
        currentPasswordField.addTextChangedListener(new FieldValidationWatcher(currentPasswordField));
        newPasswordField.addTextChangedListener(new FieldValidationWatcher(newPasswordField));
        confirmPasswordField.addTextChangedListener(new FieldValidationWatcher(confirmPasswordField));

        savePasswordButton.setOnClickListener(v -> validateAndSubmit(v));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu is empty and only the home button is
        // handled below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves exactly like Back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    private void validateAndSubmit(View v) {
        // The raw text is kept untrimmed. Validators trim only to test emptiness and format, while
        // the match check and the request use the text as typed, so "abc1 " and "abc1" do not
        // match.
        oldPassword = currentPasswordField.getText().toString();
        newPassword = newPasswordField.getText().toString();
        confirmPassword = confirmPasswordField.getText().toString();

        // Validators run in order and stop at the first failure, so only one field gets the error
        // and focus per tap.
        if (!validateCurrentPassword()) {
            return;
        }

        if (!validateNewPassword()) {
            return;
        }

        if (!validateConfirmPassword()) {
            return;
        }

        // The mismatch check runs only after both fields pass validation, so it never fires while
        // either field is empty.
        if (!newPassword.equals(confirmPassword)) {
            confirmPasswordLayout.setError(applicationLevel.getLocalizedString(R.string.password_mismatch_alert, "password_mismatch_alert"));
            focusView(confirmPasswordField);
            return;
        }

        sessionStore = AppSettingsStore.getInstance(ChangePasswordActivity.this);
        // The current password is checked locally against the saved login credentials before any
        // network call. A mismatch marks the current field and sends nothing.
        userDetails = sessionStore.getLoginCredentials();
        String password = userDetails.get("password");

        if (!password.equals(oldPassword)) {
            currentPasswordLayout.setError(applicationLevel.getLocalizedString(R.string.wrong_password, "wrong_password"));
            focusView(currentPasswordField);
            return;
        }

        submitPasswordChange();
    }

    private void submitPasswordChange() {
        // In the AsyncTask, onPreExecute shows the dialog on the UI thread, doInBackground makes
        // the request, and onPostExecute handles the result back on the UI thread.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // This placeholder response is kept if postRequest throws. Its status code then
                // decides the outcome, and unless that code is 200 the attempt counts as failed.
                ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> data = new HashMap<String, String>();
                data.put("oldPassword", oldPassword);
                data.put("newPassword", newPassword);

                try {
                    response = ApiClient.postRequest("/users/" + applicationLevel.getUserId() + "/changePassword", data);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Only exactly 200 counts as success; any other code, including other 2xx codes,
                // returns "false".
                if (response.getStatusCode() == 200) {
                    return "true";
                }else{
                    return "false";
                }
            }

            @Override
            protected void onPostExecute(String response) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (response.equals("true")) {
                    // Saving the new password locally keeps the stored credentials in step with
                    // the server, so the current-password check above matches on the next change.
                    sessionStore.setPassword(newPassword);
                    Toast.makeText(ChangePasswordActivity.this, applicationLevel.getLocalizedString(R.string.password_changes_msg, "password_changes_msg"), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(ChangePasswordActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is built once and reused on later attempts. It is not cancelable, so
                // the user cannot dismiss it while the request runs.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(ChangePasswordActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(applicationLevel.getLocalizedString(R.string.updating_password, "updating_password"));
                }

                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        }.execute(null, null, null);
    }

    private boolean validateCurrentPassword() {
        // Only emptiness after trimming is checked here, so a whitespace-only entry counts as
        // empty.
        if (currentPasswordField.getText().toString().trim().isEmpty()) {
            currentPasswordLayout.setError(applicationLevel.getLocalizedString(R.string.validate_current_password, "validate_current_password"));
            focusView(currentPasswordField);
            return false;
        } else {
            currentPasswordLayout.setError(null);
            currentPasswordLayout.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validateNewPassword() {
        if (newPasswordField.getText().toString().trim().isEmpty()) {
            newPasswordLayout.setError(applicationLevel.getLocalizedString(R.string.validate_new_password, "validate_new_password"));
            focusView(newPasswordField);
            return false;
        } else {

            // A non-empty entry must also pass AppUtils.isValidPassword on the trimmed text;
            // failing that check shows the error_password_character message.
            if (!AppUtils.isValidPassword(newPasswordField.getText().toString().trim())) {
                newPasswordLayout.setError(applicationLevel.getLocalizedString(R.string.error_password_character, "error_password_character"));
                focusView(newPasswordField);
                return false;
            } else {
                newPasswordLayout.setError(null);
                newPasswordLayout.setErrorEnabled(false);
            }
        }

        return true;
    }

    private boolean validateConfirmPassword() {
        if (confirmPasswordField.getText().toString().trim().isEmpty()) {
            confirmPasswordLayout.setError(applicationLevel.getLocalizedString(R.string.validate_confirm_new_password, "validate_confirm_new_password"));
            focusView(confirmPasswordField);
            return false;
        } else {

            // The confirmation field gets the same format check as the new password, so a bad
            // format is flagged here even before the match test in validateAndSubmit.
            if (!AppUtils.isValidPassword(confirmPasswordField.getText().toString().trim())) {
                confirmPasswordLayout.setError(applicationLevel.getLocalizedString(R.string.error_password_character, "error_password_character"));
                focusView(confirmPasswordField);
                return false;
            } else {
                confirmPasswordLayout.setError(null);
                confirmPasswordLayout.setErrorEnabled(false);
            }
        }

        return true;
    }

    private void focusView(View view) {
        // requestFocus returns false when the view cannot take focus; the keyboard is forced
        // visible only when focus succeeded.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private class FieldValidationWatcher implements TextWatcher {

        private View field;

        private FieldValidationWatcher(View field) {
            this.field = field;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Ids other than the three password fields fall through with no validation.
            switch (field.getId()) {
                case R.id.current_password:
                    validateCurrentPassword();
                    break;
                case R.id.new_password:
                    validateNewPassword();
                    break;
                case R.id.confirm_new_password:
                    validateConfirmPassword();
                    break;
            }
        }
    }
}
