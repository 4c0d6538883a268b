/*
 * Runs the self-service sign-up screen. It builds a form from fixed name, email and password
 * fields plus extra profile fields read from the stored organisation response. It validates the
 * input and can verify the phone with an OTP bottom sheet before a background task creates the
 * account, logs in and fetches the profile. Several pieces of state are shared across callbacks.
 * userJson gathers profile values in submitSignUp and account values in SignUpTask.
 * uploadedFileNames is filled by uploadImage and read at submit time. otpCode is set by
 * OtpSendTask and checked by onSubmitOtp. When SSO is enabled the screen forwards straight to
 * SSOActivity and never builds the form.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.OtpBottomSheetDialog;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OtpListener so the OTP bottom sheet can call back into onSubmitOtp and onResendOtp.
 */
public class UserSignUpActivity extends AppCompatActivity implements OtpBottomSheetDialog.OtpListener {

    private EditText emailField;
    private EditText passwordField;
    private EditText nameField;
    private EditText phoneField;
    private EditText referralField;
    /**
     * Key of the file field whose picker was opened last. onActivityResult uses it to decide which
     * field the picked image belongs to, so only one pick can be pending at a time.
     */
    private String uploadFieldKey;
    private AppSettingsStore prefs;
    private ApplicationLevel appLevel;
    /**
     * Taken from the launching intent and passed on to the login screen. After a successful
     * sign-up with no course URL and no ready cart, a true value makes the screen finish without
     * opening the home screen.
     */
    private boolean bookEntityFlag;
    /**
     * Kept as a string. Only the exact value "true" routes a successful sign-up to the billing
     * screen.
     */
    private String isCartReady;
    /**
     * Shared by SignUpTask and the upload task. Each task builds it only when it is null, so its
     * message is whatever was set when it was created. The upload task sets it back to null after
     * dismissing it.
     */
    public ProgressDialog progressDialog;
    private SignUpTask signUpTask;
    private LinearLayout innerContainer;
    /**
     * Both flags are set while onCreate builds the dynamic fields. hasSignupFields controls
     * whether submitSignUp walks the profile fields again, and hasPhoneField controls whether the
     * phone row is shown and checked.
     */
    private boolean hasSignupFields = false, hasPhoneField = false;
    private TextInputLayout emailLayout;
    private TextInputLayout nameLayout;
    private TextInputLayout passwordLayout;
    /**
     * Overwritten with today's date each time a date picker opens, so the picker always starts at
     * today rather than at the field's current value.
     */
    private int calendarYear;
    private int calendarMonth;
    private int calendarDay;
    private CountryCodePicker countryCodePicker;
    /**
     * The two URLs are built in onCreate and read by the clickable spans when they are tapped.
     * phoneLabel is the phone field's displayName from the organisation config and becomes the
     * phone hint.
     */
    String privacyUrl = "", termsUrl = "", phoneLabel = "";
    private OtpBottomSheetDialog otpFragment;
    private OtpSendTask otpSendTask;
    /**
     * The code returned by the send-OTP call. onSubmitOtp compares the user's entry against it,
     * and it stays null until a send succeeds.
     */
    private String otpCode;
    private String goToTab;
    /**
     * Lives for the whole activity and is never cleared. Every put replaces the earlier value
     * under that key, so profile values from submitSignUp and account values from SignUpTask end
     * up in one object.
     */
    JSONObject userJson = new JSONObject();
    private String courseWebUrl;
    /**
     * True only when the app's package name contains a fixed marker. It caps the phone field at 10
     * characters and makes submit require exactly 10.
     */
    private boolean isFixedLengthPhoneApp = false;
    /**
     * Copied from the phone field's isRequired flag. It decides whether an empty phone blocks
     * sign-up or just skips OTP.
     */
    private boolean phoneRequired = false;
    /**
     * Maps a file field key to the file name returned by the upload call. Submit sends this server
     * name, not the local name shown in the field.
     */
    private final HashMap<String, String> uploadedFileNames = new HashMap<>();
    /**
     * Set by onResendOtp and consumed by the next OtpSendTask.onPostExecute, which clears it and
     * hides the resend button on the new sheet.
     */
    boolean otpResendPending = false;

    /**
     * Revalidates a field after each edit so its error message appears or clears as the user
     * types.
     */
    private class FieldWatcher implements TextWatcher {
        private View view;

        private FieldWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Only the email and password ids are handled here; any other view, such as the name
            // field, falls through with no action.
            switch (view.getId()) {
                case R.id.signup_email:
                    validateEmail();
                    break;
                case R.id.signup_password:
                    validatePassword();
                    break;
            }
        }
    }

    /**
     * Reads the launch extras, redirects to SSO when enabled, and otherwise inflates the form. It
     * then sets localized text, builds the terms and privacy links, shows the referral row and
     * creates one view per sign-up profile field. Each field view is tagged with its config key so
     * submitSignUp can find it again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppSettingsStore.getInstance(getApplicationContext());
        appLevel = ApplicationLevel.getInstance();
        // When appLevel.isWifiOnly() is true the window is marked secure, which keeps the system
        // from taking screenshots or recording this screen.
        if (appLevel.isWifiOnly()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Each extra is read only when present, so fields whose extra is missing keep their
        // defaults: null for the strings and false for the flag.
        Intent intent = getIntent();
        isCartReady = intent.getStringExtra("IS_CART_READY");

        if (intent.hasExtra("BOOK_ENTITY_FLAG")) {
            bookEntityFlag = getIntent().getBooleanExtra("BOOK_ENTITY_FLAG", false);
        }

        if (intent.hasExtra("COURSE_WEB_URL")) {
            courseWebUrl = intent.getStringExtra("COURSE_WEB_URL");
        }

        if (intent.hasExtra("GO_TO_TAB")) {
            goToTab = intent.getStringExtra("GO_TO_TAB");
        }

        // When ssoEnabled is set, the extras are handed to SSOActivity and this activity finishes.
        // The return skips setContentView, so none of the view lookups below run. The course URL
        // is forwarded only when the book entity flag is also true.
        if (prefs.getResponseBoolean("ssoEnabled", false)) {
            Intent intent1 = new Intent(this, SSOActivity.class);
            intent1.putExtra("IS_CART_READY", isCartReady);
            intent1.putExtra("GO_TO_TAB", goToTab);
            intent1.putExtra("URL", prefs.getResponseString("ssoSignupUrl"));
            if (bookEntityFlag && intent.hasExtra("COURSE_WEB_URL")) {
                intent1.putExtra("COURSE_WEB_URL", intent.getStringExtra("COURSE_WEB_URL"));
            }
            startActivity(intent1);
            finish();
            return;
        }

        setContentView(R.layout.activity_user_sign_up);
        // Storage and phone-state permissions are requested up front with request code 1, the same
        // code openFilePicker uses for its own storage request.
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
        };
        if (!AppUtils.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
        passwordField = (EditText) findViewById(R.id.signup_password);
        emailField = (EditText) findViewById(R.id.signup_email);
        nameField = (EditText) findViewById(R.id.fname);
        innerContainer = (LinearLayout) findViewById(R.id.inner_container);
        LinearLayout phoneContainer = (LinearLayout) findViewById(R.id.phone_number_container);
        phoneField = (EditText) findViewById(R.id.phone_number_edt);
        countryCodePicker = (CountryCodePicker) findViewById(R.id.ccp);
        TextView terms = (TextView) findViewById(R.id.terms_of_use);
        Button signupButton = (Button) findViewById(R.id.signup_button);
        Button alreadyUserButton = (Button) findViewById(R.id.already_user_button);
        LinearLayout referralLayout = (LinearLayout) findViewById(R.id.referral_code_layout);
        CheckBox referralCheckBox = (CheckBox) findViewById(R.id.referral_checkbox);
        referralField = (EditText) findViewById(R.id.referral_code);
        emailLayout = (TextInputLayout) findViewById(R.id.input_layout_signup_email);
        nameLayout = (TextInputLayout) findViewById(R.id.input_layout_fname);
        passwordLayout = (TextInputLayout) findViewById(R.id.input_layout_signup_password);
        TextView referralLabel = (TextView) findViewById(R.id.referral_label);
        TextView header = (TextView) findViewById(R.id.header);

        //set localized strings
        emailField.setHint(appLevel.getLocalizedString(R.string.email, "email"));
        passwordField.setHint(appLevel.getLocalizedString(R.string.createpassword, "createpassword"));
        nameField.setHint(appLevel.getLocalizedString(R.string.name, "name"));
        phoneField.setHint(appLevel.getLocalizedString(R.string.phone, "phone"));
        referralField.setHint(appLevel.getLocalizedString(R.string.signup_ref_code, "signup_ref_code"));
        signupButton.setText(appLevel.getLocalizedString(R.string.sign_up, "sign_up"));
        alreadyUserButton.setText(appLevel.getLocalizedString(R.string.alreadyuser, "alreadyuser"));
        referralLabel.setText(appLevel.getLocalizedString(R.string.signup_have_code, "signup_have_code"));
        header.setText(appLevel.getLocalizedString(R.string.signup, "signup"));

        // The name field gets a watcher too, but FieldWatcher ignores its id, so the name is only
        // checked on submit.
        passwordField.addTextChangedListener(new FieldWatcher(passwordField));
        emailField.addTextChangedListener(new FieldWatcher(emailField));
        nameField.addTextChangedListener(new FieldWatcher(nameField));

        // Builds whose package name contains this marker get the fixed 10-digit phone rule.
        String packageName = getResources().getString(R.string.packageName);
        if (packageName.contains("sampleinstitute")) {
            isFixedLengthPhoneApp = true;
        }

        String orgAlias = prefs.getOrganisationAlias();
        if (prefs.isCoursePlatform()) {
            String urlPrefix = prefs.getDomainName();
            if (!urlPrefix.startsWith("http")) {
                urlPrefix = "https://" + prefs.getDomainName();
            }
            termsUrl = urlPrefix + "/termsofuse?mobile";
            privacyUrl = urlPrefix + "/privacypolicy?mobile";
        } else {
            termsUrl = "https://static-pages.example/pages/"
                    + orgAlias + "/termsofuse.html";
            privacyUrl = "https://static-pages.example/pages/"
                    + orgAlias + "/privacypolicy.html";
        }
        // The label comes from a plain string resource, and fixed character ranges of it are
        // turned into two links.
        SpannableString ss = new SpannableString(getString(R.string.terms_and_condition_lable));
        // The span reads termsUrl when tapped, not when the span is built. Custom Tabs are used
        // when AppUtils returns an intent, and the in-app WebviewActivity opens the same URL with
        // a title otherwise.
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                androidx.browser.customtabs.CustomTabsIntent opener = AppUtils.getCustomTabsIntent(UserSignUpActivity.this);
                if (opener != null) {
                    opener.launchUrl(UserSignUpActivity.this, Uri.parse(termsUrl));
                } else {
                    Intent intent = new Intent(UserSignUpActivity.this, WebviewActivity.class);
                    intent.putExtra("TITLE", getString(R.string.termsofuse));
                    intent.putExtra("URL", termsUrl);
                    startActivity(intent);
                }
            }
        };

        // Same opening logic as the terms span, but for privacyUrl with the privacy policy title.
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                androidx.browser.customtabs.CustomTabsIntent opener = AppUtils.getCustomTabsIntent(UserSignUpActivity.this);
                if (opener != null) {
                    opener.launchUrl(UserSignUpActivity.this, Uri.parse(privacyUrl));
                } else {
                    Intent intent = new Intent(UserSignUpActivity.this, WebviewActivity.class);
                    intent.putExtra("TITLE", getString(R.string.privacypolicy));
                    intent.putExtra("URL", privacyUrl);
                    startActivity(intent);
                }
            }
        };

        // The terms link spans characters 15 to 27 and the privacy link spans 32 to 46 (15 + 17 to
        // 32 + 14). These offsets are fixed, so the resource text must be at least 46 characters
        // long or setSpan throws IndexOutOfBoundsException. Each range gets a click, colour and
        // underline span.
        ss.setSpan(clickableSpan1, 15, 27, 0);
        ss.setSpan(clickableSpan2, 15 + 17, 32 + 14, 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.galridex_blue)), 15, 27, 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.galridex_blue)), 15 + 17, 32 + 14, 0);
        ss.setSpan(new UnderlineSpan(), 15, 27, 0);
        ss.setSpan(new UnderlineSpan(), 15 + 17, 32 + 14, 0);

        if (terms != null) {
            // Without LinkMovementMethod, a TextView does not pass touches to its ClickableSpans,
            // so the links would not respond.
            terms.setMovementMethod(LinkMovementMethod.getInstance());
            terms.setText(ss, TextView.BufferType.SPANNABLE);
            terms.setSelected(true);
        }

        // With referral marketing on, the checkbox toggles the code field. A saved referral code
        // is pre-filled with the box checked and the field shown.
        if (prefs.isReferralMarketing()) {
            referralLayout.setVisibility(View.VISIBLE);
            referralCheckBox.setOnClickListener(this::onReferralCheckChanged);

            if (!prefs.getReferCode().isEmpty()) {
                String code = prefs.getReferCode();
                referralField.setText(code);
                referralCheckBox.setChecked(true);
                referralField.setVisibility(View.VISIBLE);
            }
        } else {
            referralLayout.setVisibility(View.GONE);
        }

        // Walks userProfileFields and handles only entries marked isPartOfSignup. The phone entry
        // configures the fixed phone row, fname is skipped because the fixed name field covers it,
        // and each other entry becomes a spinner, radio group, file row or text field based on its
        // type. Each view is tagged with the field's key.
        try {
            JSONObject response = prefs.getOrganisationResponse();
            if (response.has("userProfileFields")) {
                LinearLayout.LayoutParams layoutParams;
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                JSONArray profileFields = response.getJSONArray("userProfileFields");
                // One LayoutParams object is shared by the spinner, file and text views. Its width
                // comes from an integer resource in dp, its height is 40dp, and its top margin is
                // 25 raw pixels because setMargins takes pixels.
                layoutParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, getResources().getInteger(R.integer.login_screen_editbox_width)), AppUtils.dpToPx(this, 40));
                layoutParams.setMargins(0, 25, 0, 0);
                for (byte i = 0; i < profileFields.length(); i++) {
                    JSONObject jsonObject = profileFields.getJSONObject(i);
                    boolean isPartOfSignup = jsonObject.optBoolean("isPartOfSignup", false);
                    if (isPartOfSignup) {
                        hasSignupFields = true;
                        String key = jsonObject.getString("key");

                        // The phone does not get a new view. It reuses the fixed phone container
                        // below, and its displayName becomes the hint.
                        if (key.equalsIgnoreCase("phone")) {
                            hasPhoneField = true;
                            phoneRequired = jsonObject.optBoolean("isRequired", false);
                            phoneLabel = jsonObject.getString("displayName");
                        } else if (!key.equalsIgnoreCase(("fname"))) {
                            if (jsonObject.has("type") && jsonObject.getString("type").equalsIgnoreCase("list")) {
                                // The spinner is tagged with the key. submitSignUp treats a
                                // selection still equal to the field's displayName as "nothing
                                // chosen".
                                LinearLayout spinnerContainer = (LinearLayout) inflater.inflate(R.layout.dynamic_spinner, null);
                                spinnerContainer.setLayoutParams(layoutParams);
                                Spinner listSpinner = (Spinner) spinnerContainer.findViewById(R.id.list_spinner);
                                listSpinner.setTag(key);

                                List<String> values = AppUtils.combineStrings(jsonObject.getString("displayName"), jsonObject.getJSONArray("listValues"));
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                                        android.R.layout.simple_spinner_item, values);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                listSpinner.setAdapter(adapter);

                                innerContainer.addView(spinnerContainer);
                            } else if (jsonObject.has("type") && jsonObject.getString("type").equalsIgnoreCase("radio")) {
                                LinearLayout radioButtonContainer = (LinearLayout) inflater.inflate(R.layout.dynamic_radio_button_container, null);
                                // Radio groups get their own params with wrap-content height so
                                // the group can grow with the number of options.
                                LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, getResources().getInteger(R.integer.login_screen_editbox_width)), LinearLayout.LayoutParams.WRAP_CONTENT);
                                radioParams.setMargins(10, 25, 0, 0);
                                radioButtonContainer.setLayoutParams(radioParams);
                                TextView radioLabel = radioButtonContainer.findViewById(R.id.radio_button_label);
                                radioLabel.setText(jsonObject.getString("displayName"));
                                RadioGroup radioGroup = radioButtonContainer.findViewById(R.id.radio_group);
                                radioGroup.setTag(key);
                                JSONArray radioValues = jsonObject.getJSONArray("listValues");
                                for (int j = 0; j < radioValues.length(); j++) {
                                    RadioButton radioButton = new RadioButton(this);
                                    // Each button needs a unique id so RadioGroup can track the
                                    // checked one and return it from getCheckedRadioButtonId.
                                    radioButton.setId(View.generateViewId());
                                    String optionText = radioValues.getString(j);
                                    radioButton.setText(optionText);
                                    radioGroup.addView(radioButton);
                                }
                                innerContainer.addView(radioButtonContainer);
                            } else if (jsonObject.has("type") && jsonObject.getString("type").equalsIgnoreCase("file")) {
                                LinearLayout uploadButtonLayout = (LinearLayout) inflater.inflate(R.layout.dynamic_file_upload_container, null);
                                uploadButtonLayout.setLayoutParams(layoutParams);
                                // The EditText in the file row carries the tag and shows the
                                // picked file's name. Submit uses a non-empty text here as the
                                // sign that an upload finished.
                                EditText uploadEditText = (EditText) uploadButtonLayout.findViewById(R.id.upload_button_label);
                                Button uploadButton = (Button) uploadButtonLayout.findViewById(R.id.dynamic_upload_button);
                                uploadEditText.setHint(jsonObject.getString("displayName"));
                                uploadEditText.setTag(key);
                                // Each button captures its own key, so the picker result is linked
                                // to the right field through uploadFieldKey.
                                uploadButton.setOnClickListener((v) -> {
                                    onUploadClicked(key, v);
                                });
                                innerContainer.addView(uploadButtonLayout);
                            } else {
                                EditText editText = (EditText) inflater.inflate(R.layout.dynamic_edit_text, null);
                                editText.setLayoutParams(layoutParams);
                                editText.setTag(key);
                                editText.setHint(jsonObject.getString("displayName"));
                                // Only the "number" type gets numeric input; every other type,
                                // including "date", gets plain text input.
                                if (jsonObject.optString("type").equalsIgnoreCase("number")) {
                                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                } else {
                                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                }
                                // Date fields are not focusable, so the keyboard never opens and
                                // the value can only be set through the picker, always in
                                // year-month-day form.
                                if (jsonObject.optString("type").equalsIgnoreCase("date")) {
                                    editText.setFocusable(false);
                                    editText.setOnClickListener((v) -> {
                                        showDatePicker(editText, v);
                                    });
                                }
                                innerContainer.addView(editText);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The phone row is shown only when the config has a sign-up phone field. Its default
        // country comes from AppUtils.getPhoneCountryCode, and fixed-length builds also get the
        // 10-character cap.
        if (hasPhoneField) {
            countryCodePicker.s(phoneField);
            countryCodePicker.setDefaultCountryUsingNameCodeAndApply(AppUtils.getPhoneCountryCode(this));
            phoneField.setHint(phoneLabel);
            phoneContainer.setVisibility(View.VISIBLE);
            if (isFixedLengthPhoneApp) {
                limitPhoneLength();
            }
        } else {
            phoneContainer.setVisibility(View.GONE);
        }

        // Both buttons are wired last, after every dynamic field exists, so a submit can always
        // find the tagged views.
        signupButton.setOnClickListener((v) -> {
            onSignUpClicked(v);
        });

        alreadyUserButton.setOnClickListener((v) -> {
            onAlreadyUserClicked(v);
        });

    }

    /**
     * Hiding the field does not clear its text. SignUpTask reads the text no matter whether the
     * field is visible.
     */
    private void onReferralCheckChanged(View view) {
        CheckBox cb = (CheckBox) view;
        if (cb.isChecked()) {
            referralField.setVisibility(View.VISIBLE);
        } else {
            referralField.setVisibility(View.GONE);
        }
    }

    private void onUploadClicked(String key, View view) {
        openFilePicker(key);
    }

    /**
     * Opens a date dialog starting at today and writes the pick as zero-padded year-month-day. The
     * picker's month is zero-based, so a monthOfYear of 2 becomes month 3, written "03", and day 5
     * is written "05", giving year-03-05.
     */
    private void showDatePicker(EditText field, View view) {
        Calendar calendar = Calendar.getInstance();
        calendarYear = calendar.get(Calendar.YEAR);
        calendarMonth = calendar.get(Calendar.MONTH);
        calendarDay = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                (datePicker, year, monthOfYear, dayOfMonth) -> {
                    int month = monthOfYear + 1;
                    String formattedMonth = (month < 10) ? "0" + month : month + "";
                    String formattedDayOfMonth = (dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth + "";
                    field.setText(year + "-" + formattedMonth + "-" + formattedDayOfMonth);
                }, calendarYear, calendarMonth, calendarDay);
        datePickerDialog.show();
    }

    /**
     * First pass: the phone may still need OTP verification and is not yet marked verified.
     */
    private void onSignUpClicked(View view) {
        submitSignUp(true, false);
    }

    /**
     * Validates the form, copies the profile values into userJson, and then either sends an OTP
     * and stops or starts SignUpTask. It is called with (true, false) from the sign-up button and
     * from resend, and with (false, true) after a correct OTP, which skips the OTP step and marks
     * the phone verified.
     */
    private void submitSignUp(boolean checkMobile, boolean phoneVerified) {
        boolean proceed = true;
        // Name, email and password are checked in that order, and each returns at the first
        // failure. Only one field shows an error and takes focus per tap.
        if (!validateName()) {
            return;
        }
        if (!validateEmail()) {
            return;
        }
        if (!validatePassword()) {
            return;
        }
        // A required phone left empty blocks submit with a toast before any profile field is read.
        if (hasPhoneField && phoneRequired && phoneField.getText().toString().isEmpty()) {
            Toast.makeText(UserSignUpActivity.this, appLevel.getLocalizedString(R.string.valid_phone_number_alert, "valid_phone_number_alert"), Toast.LENGTH_SHORT).show();
            return;
        }
        // limitPhoneLength already caps input at 10 characters, so this check catches numbers that
        // are too short. It counts raw characters, spaces included.
        if (isFixedLengthPhoneApp && hasPhoneField && phoneField.getText().length() != 10) {
            Toast.makeText(UserSignUpActivity.this, appLevel.getLocalizedString(R.string.valid_10_digit_phone_number_alert, "valid_10_digit_phone_number_alert"), Toast.LENGTH_SHORT).show();
            return;
        }

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String name = nameField.getText().toString();

        // validateEmail only rejects an empty value; the format is checked here. A bad format sets
        // proceed to false, so nothing is sent.
        if (!AppUtils.isValidEmail(email)) {
            proceed = false;
            emailLayout.setError(appLevel.getLocalizedString(R.string.valid_email_id_alert, "valid_email_id_alert"));
            focusView(emailField);
        }

        if (proceed) {
            // Reads the field list again from the organisation response instead of from the views.
            // A field missing from this list is not submitted even if a tagged view for it exists.
            if (hasSignupFields) {
                StringBuilder fieldsNotFilled = new StringBuilder("");
                try {
                    JSONArray fields = prefs.getOrganisationResponse().getJSONArray("userProfileFields");
                    for (byte i = 0; i < fields.length(); i++) {
                        JSONObject jsonObject = fields.getJSONObject(i);
                        boolean isPartOfSignup = jsonObject.optBoolean("isPartOfSignup", false);
                        if (isPartOfSignup) {
                            String key = jsonObject.getString("key");
                            boolean isRequired = jsonObject.optBoolean("isRequired", false);
                            if (!key.equalsIgnoreCase("fname")) {
                                if (key.equalsIgnoreCase("phone")) {
                                    // A non-empty phone is stored as the country code with plus
                                    // followed by the number with all spaces removed. For example,
                                    // "+1" with "555 0100" becomes "+15550100". phoneVerified is
                                    // stored with it. An empty phone is sent as an empty string.
                                    if (!phoneField.getText().toString().isEmpty()) {
                                        String text = countryCodePicker.getSelectedCountryCodeWithPlus() + phoneField.getText();
                                        userJson.put(key, text.replaceAll(" ", ""));
                                        userJson.put("phoneVerified", phoneVerified);
                                    } else {
                                        userJson.put("phone", "");
                                    }
                                } else {
                                    // Views are found by the key tag set in onCreate. The file
                                    // check must come before the plain EditText check because file
                                    // rows also hold an EditText under that tag.
                                    View view = innerContainer.findViewWithTag(key);
                                    if (view instanceof EditText && jsonObject.has("type") && jsonObject.getString("type").equalsIgnoreCase("file")) {
                                        EditText editText = (EditText) view;
                                        if (editText.getText().length() > 0) {
                                            // The value sent is the server-side name saved by
                                            // uploadImage, not the local file name shown in the
                                            // field.
                                            userJson.put(key, uploadedFileNames.get(key));
                                        } else if (isRequired) {
                                            fieldsNotFilled.append(", ").append(jsonObject.getString("displayName"));
                                        }
                                    } else if (view instanceof EditText) {
                                        EditText editText = (EditText) view;
                                        if (editText.getText().length() > 0) {
                                            userJson.put(key, editText.getText());
                                        } else if (isRequired) {
                                            fieldsNotFilled.append(", ").append(jsonObject.getString("displayName"));
                                        }
                                    } else if (view instanceof Spinner) {
                                        Spinner spinner = (Spinner) view;
                                        // A required spinner still on its displayName entry counts
                                        // as missing. Any other selection is stored, including the
                                        // displayName entry of an optional spinner.
                                        if (isRequired && spinner.getSelectedItem().toString().equalsIgnoreCase(jsonObject.getString("displayName"))) {
                                            fieldsNotFilled.append(", ").append(jsonObject.getString("displayName"));
                                        } else {
                                            userJson.put(key, spinner.getSelectedItem().toString());
                                        }
                                    } else if (view instanceof RadioGroup) {
                                        RadioGroup radioGroup = (RadioGroup) view;
                                        // With nothing checked, the id is -1 (View.NO_ID) and
                                        // findViewById returns null, which is treated as missing.
                                        int selectedId = radioGroup.getCheckedRadioButtonId();
                                        RadioButton radioButton = (RadioButton) radioGroup.findViewById(selectedId);
                                        if (radioButton != null) {
                                            userJson.put(key, radioButton.getText().toString());
                                        } else if (isRequired) {
                                            fieldsNotFilled.append(", ").append(jsonObject.getString("displayName"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Each missing name was appended with a leading ", ", so substring(1) drops
                    // only the first comma. For example, ", City, Photo" becomes " City, Photo".
                    // The dialog then stops the submit, so neither OTP nor sign-up runs.
                    if (fieldsNotFilled.length() != 0) {
                        StringBuilder fieldString = new StringBuilder(appLevel.getFormattedLocalizedString(R.string.please_enter_s, "please_enter_s", fieldsNotFilled.substring(1)));
                        AppUtils.showAlertDialog(this, appLevel.getLocalizedString(R.string.error, "error"), fieldString.toString());
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // OTP runs only on the first pass and only when the organisation enables
            // userMobileVerify. A non-empty phone triggers sendOtp and this pass ends, to be
            // resumed by onSubmitOtp. An empty phone blocks submit if it is required and otherwise
            // signs up without verification.
            if (checkMobile && hasPhoneField && prefs.isOrganisationOptionEnabled("userMobileVerify")) {
                String phone = phoneField.getText().toString();
                if (!phone.isEmpty()) {
                    // orgId holds the full phone number: the country code with plus followed by
                    // the typed text. OtpSendTask removes the spaces.
                    String orgId = countryCodePicker.getSelectedCountryCodeWithPlus() + phone;
                    sendOtp(orgId, email);
                    proceed = false;
                } else {
                    if (phoneRequired) {
                        AppUtils.showAlertDialog(this, appLevel.getLocalizedString(R.string.error, "error"),
                                appLevel.getLocalizedString(R.string.valid_phone_number_alert, "valid_phone_number_alert"));
                        proceed = false;
                    } else {
                        proceed = true;
                    }
                }

            }
            if (proceed) {
                signUpTask = new SignUpTask();
                // The order of the arguments matters: SignUpTask reads strings[0] as email,
                // strings[1] as password and strings[2] as name.
                signUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email, password, name);
            }
        }
    }

    /**
     * Passes the same launch context on to the login screen, adding the tab and course URL only
     * when set, then finishes this screen with a custom transition.
     */
    private void onAlreadyUserClicked(View view) {
        Intent intent = new Intent(this, LoginScreenActivity.class);
        intent.putExtra("IS_CART_READY", isCartReady);
        intent.putExtra("BOOK_ENTITY_FLAG", bookEntityFlag);
        if (goToTab != null) {
            intent.putExtra("GO_TO_TAB", goToTab);
        }

        if (courseWebUrl != null) {
            intent.putExtra("COURSE_WEB_URL", courseWebUrl);
        }
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
    }

    /**
     * The keyboard is forced open only if the view actually took focus.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * The key is stored before any permission check, so onActivityResult can map the image to its
     * field. On API 23 to 32 a missing storage permission triggers a request and returns without
     * opening the picker, so the user must tap again after granting. Other API levels skip the
     * check and open an image picker with request code 0.
     */
    private void openFilePicker(String key) {
        uploadFieldKey = key;
        Intent intent;
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 33) {
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            if (!AppUtils.hasPermissions(this, permissions)) {
                ActivityCompat.requestPermissions(this, permissions, 1);
                return;
            } else {
                intent = new Intent();
            }
        } else {
            intent = new Intent();
        }
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent,
                appLevel.getLocalizedString(R.string.select_image, "select_image")), 0);
    }

    /**
     * Checks only that the trimmed email is not empty. When it passes, the error is cleared and
     * its reserved space is removed.
     */
    private boolean validateEmail() {
        String email = emailField.getText().toString().trim();

        if (email.isEmpty()) {
            emailLayout.setError(appLevel.getLocalizedString(R.string.valid_email_id_alert, "valid_email_id_alert"));
            focusView(emailField);
            return false;
        }

        emailLayout.setError(null);
        emailLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Rejects a name that is empty or only whitespace, focusing the field and showing the
     * localized alert.
     */
    private boolean validateName() {
        String fname = nameField.getText().toString().trim();
        if (fname.isEmpty()) {
            nameLayout.setError(appLevel.getLocalizedString(R.string.valid_name_alert, "valid_name_alert"));
            focusView(nameField);
            return false;
        }

        nameLayout.setError(null);
        nameLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * The empty check and the AppUtils.isValidPassword rule run on trimmed text, but submitSignUp
     * sends the untrimmed field text.
     */
    private boolean validatePassword() {
        String password = passwordField.getText().toString().trim();
        if (password.isEmpty()) {
            passwordLayout.setError(appLevel.getLocalizedString(R.string.please_enter_password, "please_enter_password"));
            focusView(passwordField);
            return false;
        } else {
            if (!AppUtils.isValidPassword(password)) {
                passwordLayout.setError(appLevel.getLocalizedString(R.string.error_password_character, "error_password_character"));
                focusView(passwordField);
                return false;
            }
        }

        passwordLayout.setError(null);
        passwordLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Cancelling the previous task means only the latest send can deliver its result. The sheet is
     * reused when it exists, dismissed first if it is showing, and then shown again. It is not
     * cancelable, so it closes only through its own callbacks or a failed send.
     */
    private void sendOtp(String phone, String email) {
        if (otpSendTask != null) {
            otpSendTask.cancel(true);
        }
        otpSendTask = new UserSignUpActivity.OtpSendTask();
        otpSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone, email);
        if (otpFragment == null) {
            otpFragment = new OtpBottomSheetDialog();
        } else {
            if (otpFragment.isAdded()) {
                otpFragment.dismiss();
            }
        }
        otpFragment.setListener(this);
        otpFragment.setCancelable(false);
        otpFragment.show(getSupportFragmentManager(), otpFragment.getTag());
    }

    /**
     * Drops the current sheet and flags the resend, then reruns the full submit with validation.
     * That pass reaches sendOtp, which creates a fresh sheet because otpFragment is now null.
     */
    @Override
    public void onResendOtp() {
        if (otpFragment != null) {
            otpFragment.getDialog().dismiss();
            otpFragment = null;
        }
        otpResendPending = true;
        submitSignUp(true, false);
    }

    /**
     * Replaces any existing input filters with a single 10-character length filter, so extra
     * characters cannot be typed or pasted.
     */
    public void limitPhoneLength() {
        int maxLength = 10;
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        phoneField.setFilters(FilterArray);
    }

    /**
     * Runs three calls in order: create the user, log in, and fetch the profile. It returns "200"
     * when all succeed, "202" when the account was created and logged in but the profile fetch
     * failed, "400" when creation was rejected, and "failure" otherwise.
     */
    private class SignUpTask extends AsyncTask<String, Void, String> {
        String errorMessage = "";
        /**
         * Copied from the referral field in onPreExecute on the UI thread, so doInBackground never
         * touches the view.
         */
        String referralCode = "";

        @Override
        protected String doInBackground(String... strings) {
            HashMap<String, String> reqParams = new HashMap<String, String>();
            // A default response is kept so the status checks below still have an object when the
            // request throws.
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            String organisationId = "", alias = "";

            try {
                // Course validity is cleared before the new account's data is written.
                prefs.clearCourseValidity();
                organisationId = prefs.getOrganisationId();
                // The stored email is the organisation alias plus "-" in front of the typed email,
                // so alias "org" and input E are sent as "org-E". The login call and the saved
                // secondary email use the same prefixed form.
                alias = prefs.getOrganisationAlias() + "-";
                userJson.put("password", strings[1]);
                userJson.put("email", alias + strings[0]);
                userJson.put("type", "external");
                userJson.put("role", "student");
                userJson.put("fname", strings[2]);
                // A referral code is sent only when referral marketing is on and the user's code
                // is not empty.
                if (prefs.isReferralMarketing() && !referralCode.isEmpty()) {
                    userJson.put("referralCode", referralCode);
                }
                if (!prefs.getUtmSource().isEmpty()) {
                    userJson.put("utmSource", prefs.getUtmSource());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The whole user object is sent as one form parameter holding its JSON text.
            reqParams.put("user", userJson.toString());
            reqParams.put("SendEmail", "true");
            reqParams.put("deviceId", AppUtils.getDeviceId(UserSignUpActivity.this));
            // Set to the stored organisation id before the create call; after a successful login
            // it is replaced with the "_id" from the login reply.
            appLevel.setOrganisationId(organisationId);
            try {
                response = ApiClient.postRequest("users", reqParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {

                // The saved referral code is cleared only after it was actually sent with a
                // successful create.
                if (prefs.isReferralMarketing() && !referralCode.isEmpty()) {
                    prefs.setReferCode("");
                }

                prefs.setEmailSecondary(alias + strings[0]);
                reqParams.clear();

                reqParams.put("email", alias + strings[0]);
                reqParams.put("password", strings[1]);
                reqParams.put("app", "android");
                reqParams.put("deviceId", AppUtils.getDeviceId(UserSignUpActivity.this));
                reqParams.put("model", appLevel.getMachineId());
                reqParams.put("osversion", appLevel.getDeviceInfo());

                // pubId is added only when the institute has one.
                if (prefs.getInstitutePubId().length() > 0) {
                    reqParams.put("pubId", prefs.getInstitutePubId());
                }
                try {
                    response = ApiClient.postRequest("login", reqParams);

                    if (response.getStatusCode() == 200) {
                        JSONObject jsonObject = new JSONObject(response.getBody());
                        String email;
                        // The server's userEmail is preferred, and the locally prefixed email is
                        // used when the reply lacks it.
                        if (jsonObject.has("userEmail")) {
                            email = jsonObject.getString("userEmail");
                        } else {
                            email = alias + strings[0];
                        }
                        appLevel.setOrganisationId(jsonObject.getString("_id"));
                        appLevel.setUserId(jsonObject.getString("userId"));
                        appLevel.setSessionAuthToken(jsonObject.getString("authToken"));
                        // Only one list is stored: downloaded books take priority, and courses are
                        // used only when the books list is absent.
                        if (jsonObject.has("downloadedBooks")) {
                            prefs.setDownloadedBooksCount(jsonObject.getJSONArray("downloadedBooks").toString());
                            prefs.syncDownloadedBooksList(UserSignUpActivity.this, jsonObject.getString("userId"));
                        } else if (jsonObject.has("downloadedCourses")) {
                            prefs.setDownloadedCoursesCount(jsonObject.getJSONArray("downloadedCourses").toString());
                        }
                        prefs.saveLoginDetails(email, strings[1], jsonObject.optString("phone", "")
                                , "", jsonObject.getString("userId"), jsonObject.getString("authToken"));
                        AppUtils.uploadFcmToken(prefs.getFcmPushToken());
                        reqParams.clear();
                        // The response is reset so that a throwing profile call cannot be read as
                        // the login's 200.
                        response = new ApiResponse("", AppUtils.sessionCounter);
                        try {
                            response = ApiClient.sendGet("/user/getById", reqParams);
                        } catch (IllegalStateException | IOException e) {
                            e.printStackTrace();
                        }
                        if (response.getStatusCode() == 200) {
                            // This local object shadows the field. It holds the fetched profile,
                            // which is saved as the user JSON.
                            JSONObject userJson = new JSONObject(response.getBody());
                            prefs.setUserJson(userJson.toString());
                            return "200";
                        } else {
                            return "202";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (response.getStatusCode() == 400) {
                // The raw response body becomes the message shown to the user.
                errorMessage = response.getBody();
                return "400";
            }

            return "failure";
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result.equals("200") || result.equals("202")) {
                // These values come from the stored profile, which this task updated only on
                // "200".
                String name = prefs.getUserJsonString("fname");

                String email = prefs.getUserEmailWithoutAlias();
                String phone = prefs.getUserJsonString("phone");
                // The creation time is the local clock at this moment, formatted with hour, minute
                // and AM/PM marker, and sent to both Segment calls.
                String createdAt = AppUtils.formatTimestamp(System.currentTimeMillis(), "dd/MM/yyyy hh:mm aaa");
                String utmSource = prefs.getUtmSource();

                FirebaseAnalytics mFirebaseAnalytics;
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(UserSignUpActivity.this);
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "User Sign");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, email);
                // The Firebase event is always logged, while the Segment identify and track calls
                // run only when analytics is enabled.
                mFirebaseAnalytics.logEvent("sign_up", bundle);
                if (appLevel.isAnalyticsEnabled()) {
                    Analytics.with(UserSignUpActivity.this)
                            .identify(appLevel.getUserId(), new Traits()
                                    .putName(name)
                                    .putEmail(email)
                                    .putPhone(phone)
                                    .putCreatedAt(createdAt), null);
                    Analytics.with(UserSignUpActivity.this).track("user_sign_up", new Properties()
                            .putValue("name", name).putValue("phone", phone).putValue("email", email)
                            .putValue("createdAt", createdAt)
                            .putValue("deviceCategory", prefs.getPreferenceString("device_category"))
                            .putValue("utmSource", utmSource)
                            .putValue("deviceType", "Android")
                    );
                }
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // In offline mode the home screen is flagged so it restarts with the new login.
                if (AppUtils.isOfflineMode) {
                    HomeScreenActivity.needsRestart = true;
                }
                // A course URL opens the course detail page and leaves this activity open.
                // Otherwise a ready cart opens billing, and a false book flag opens home. All
                // three of these other paths finish this activity. The home tab is goToTab when
                // given; otherwise it is the landing tab when the catalog is enabled, "Store" for
                // a publisher store, or else the landing tab.
                if (courseWebUrl != null) {
                    Intent intent = new Intent(UserSignUpActivity.this, StoreCourseDetailActivity.class);
                    intent.putExtra("COURSE_WEB_URL", courseWebUrl);
                    startActivity(intent);
                } else {
                    if ("true".equals(isCartReady)) {
                        Intent intent = new Intent(UserSignUpActivity.this, BillingDetailsActivity.class);
                        startActivity(intent);
                    } else if (!bookEntityFlag) {
                        Intent intent = new Intent(UserSignUpActivity.this, HomeScreenActivity.class);
                        intent.putExtra("GO_TO_TAB", goToTab != null ? goToTab : prefs.isCourseCatalogEnabled()
                                ? AppUtils.getLandingTabName(UserSignUpActivity.this) : prefs.isPublisherStore() ? "Store" : AppUtils.getLandingTabName(UserSignUpActivity.this));
                        startActivity(intent);
                    }
                    finish();
                }
            } else if (result.equalsIgnoreCase("400") && !errorMessage.isEmpty()) {
                Toast.makeText(UserSignUpActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(UserSignUpActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            referralCode = referralField.getText().toString();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(UserSignUpActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(appLevel.getLocalizedString(R.string.signing_up_message, "signing_up_message"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Asks the server to send an OTP to the phone and keeps the returned code in otpCode. It
     * returns "true" on success, "false" for a non-200 status, and the server's message when the
     * reply's response flag is false.
     */
    private class OtpSendTask extends AsyncTask<String, Void, String> {
        String phoneNumber;

        @Override
        protected String doInBackground(String... strings) {
            HashMap<String, String> reqParams = new HashMap<String, String>();
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            // Kept with its spaces so the status message shows the number as typed.
            phoneNumber = strings[0];
            reqParams.put("email", strings[1]);
            reqParams.put("phone", strings[0].replaceAll(" ", ""));
            reqParams.put("token", "YOUR_SIGNUP_OTP_TOKEN");

            try {
                response = ApiClient.postRequest("signup/mobile/sendotp", reqParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject;
                    jsonObject = new JSONObject(response.getBody());
                    // A false flag returns the server's message for a toast. A JSON error still
                    // returns "true" with otpCode unchanged.
                    if (!jsonObject.getBoolean("response")) {
                        return jsonObject.getString("message");
                    } else {
                        otpCode = jsonObject.getString("otp");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return "true";
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (otpResendPending) {
                otpResendPending = false;
                otpFragment.hideResendButton();
            }
            if (result.equals("true")) {
                otpFragment.showStatus(appLevel.getFormattedLocalizedString(R.string.otp_sent_on, "otp_sent_on", phoneNumber));
            } else if (result.equals("false")) {
                if (otpFragment != null && otpFragment.getDialog() != null) {
                    otpFragment.getDialog().dismiss();
                    otpFragment = null;
                }
                Toast.makeText(UserSignUpActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            } else {
                if (otpFragment != null && otpFragment.getDialog() != null) {
                    otpFragment.getDialog().dismiss();
                    otpFragment = null;
                }
                Toast.makeText(UserSignUpActivity.this, result, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSubmitOtp(String otp) {
        if (otpCode != null && otpCode.equals(otp)) {
            submitSignUp(false, true);
        } else {
            Toast.makeText(this, appLevel.getLocalizedString(R.string.invalid_otp, "invalid_otp"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uploads the image bytes for one file field. On success it stores the server's file name
     * under the key and writes the local file name into the tagged field, which marks the field as
     * filled for submit.
     */
    public void uploadImage(String key, String fileName, String contentType, byte[] buffer) {
        // execute runs the task on AsyncTask's default serial executor, so uploads run one at a
        // time.
        new AsyncTask<Void, Void, String>() {
            String uploadedFileName;

            @Override
            protected String doInBackground(Void... params) {
                String result = "false";
                try {
                    // The field key is part of the upload path, and no extra form parameters are
                    // sent.
                    ApiResponse response = ApiClient.uploadFile("/myprofile/upload/" + key, new HashMap<>(), buffer, fileName, contentType);
                    if (response.getStatusCode() == 200) {
                        JSONObject jsonObject = new JSONObject(response.getBody());
                        uploadedFileName = jsonObject.getString("fileName");
                        result = "true";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The dialog is set back to null after dismissal, so the next task builds a new
                // one with its own message.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (s.equalsIgnoreCase("true")) {
                    uploadedFileNames.put(key, uploadedFileName);
                    ((EditText) innerContainer.findViewWithTag(key)).setText(fileName);
                } else {
                    Toast.makeText(UserSignUpActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong,
                            "somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Creates the shared dialog with the updating message only when none exists, then
                // shows it.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(UserSignUpActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(appLevel.getLocalizedString(R.string.updating, "updating"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }.execute(null, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            Bitmap bitmap = null;
            String fileName = "";
            String imagePath, filePathColumn;

            if (data.getData() != null) {

                Uri mImageUri = data.getData();
                filePathColumn = MediaStore.Images.Media.DATA;
                String[] filePathColumn2 = {"_data"};
                Cursor cursor = getContentResolver().query(mImageUri, filePathColumn2, null, null, null);
                if (cursor != null) {
                    int column_index;
                    // getColumnIndex returns -1 when the column is missing and moveToFirst returns
                    // false on an empty cursor; either case gives a null path and no bitmap.
                    column_index = cursor.getColumnIndex(filePathColumn);
                    imagePath = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
                    cursor.close();
                    if (imagePath != null && imagePath.length() > 0) {
                        fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first decode only reads the image size. The sample size is then
                        // computed for 120 by 120 and capped at 8, so a computed 16 becomes 8 and
                        // the image is decoded at one eighth of its width and height.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imagePath, options);
                        int inSampleSize = AppUtils.calculateInSampleSize(options, 120, 120);
                        options.inSampleSize = inSampleSize > 8 ? 8 : inSampleSize;
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(imagePath, options);
                    }
                }

                String contentType = "image/jpeg";
                if (bitmap != null && !fileName.isEmpty()) {
                    // Removes only the last extension before adding ".jpg". For example,
                    // "photo.png" becomes "photo.jpg", "a.tar.gz" becomes "a.tar.jpg", and "scan"
                    // becomes "scan.jpg".
                    fileName = fileName.replaceFirst("\\.[^.]*$", "") + ".jpg";
                    if (uploadFieldKey != null && uploadFieldKey.length() > 0) {
                        uploadImage(uploadFieldKey, fileName, contentType, AppUtils.bitmapToJpegBytes(bitmap, 100));
                    }
                }

            }
            // An OK result with no URI, no path or an undecodable file leaves bitmap null and
            // shows the unsupported-file alert.
            if (bitmap == null) {
                Toast.makeText(this, appLevel.getLocalizedString(R.string.unsupported_file_alert, "unsupported_file_alert"), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (signUpTask != null) {
            signUpTask.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
