/*
 * Collects the remaining profile details of an already signed-in user and only leaves to the home
 * screen once the profile is saved. onCreate pre-fills the name and builds the terms and privacy
 * link text. It also adds one input view for each organisation profile field flagged as part of
 * signup, tagging each view with the field key so submitDetails can find it again by tag.
 * Submitting validates the input and gathers every field into the shared userData object. It then
 * either sends an OTP and waits for the bottom-sheet listener callbacks, or runs
 * SubmitProfileTask, which posts userData and reloads the user. File fields are uploaded earlier
 * through onActivityResult and uploadFile, which record the server file name in imageFileMap for
 * submit to use.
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
import android.widget.ImageView;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.textfield.TextInputLayout;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.OtpBottomSheetDialog;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompleteUserDetailsActivity extends AppCompatActivity implements OtpBottomSheetDialog.OtpListener {

	private EditText phoneNumber;
	private EditText password;
	ApplicationLevel app;
	private AppSettingsStore session;


	/**
	 * hasCnp is set when a signup field keyed "phone" exists. hasWA is set when any field is part
	 * of signup, and it gates the dynamic-field pass in submitDetails.
	 */
	private boolean hasCnp = false, hasWA = false;
	/**
	 * Chosen in onCreate from organisation settings and read only when a link span is tapped, so
	 * the spans always open the URLs picked there.
	 */
	String privacyUrl = "", termsUrl = "";

	/**
	 * Display name of the phone field, used as the phone hint when the stored user has no phone.
	 */
	String cnpLabel = "";

	/**
	 * Passed to startActivityForResult. onActivityResult checks only the result code, not this
	 * value.
	 */
	private static final int PICK_IMAGE_REQUEST = 0;

	private LinearLayout innerContainer;
	/**
	 * Kept so requestOtp can cancel a still-running send before starting another.
	 */
	private SendOtpTask sendOtpTask;
	/**
	 * Created lazily in requestOtp and set back to null when dismissed after a failure or a
	 * resend, so callers check it for null first.
	 */
	private OtpBottomSheetDialog bsdf;
	/**
	 * Filled from the send-OTP response in the background task and compared in onSubmitOtp with
	 * what the user typed.
	 */
	private String otp;
	/**
	 * Shared by the upload and submit tasks, each of which creates it only when null and reuses it
	 * otherwise.
	 */
	public ProgressDialog progressDialog;
	private EditText name;
	private TextInputLayout nameLayout;
	private TextInputLayout passwordLayout;

	/**
	 * Accumulates values across submit attempts. SubmitProfileTask adds the account fields and
	 * posts the whole object. A key put on an earlier attempt stays unless a later pass overwrites
	 * it.
	 */
	private JSONObject userData = new JSONObject();
	private CountryCodePicker phoneCountryCode;
	/**
	 * Maps a file-field key to the file name returned by the upload endpoint. submitDetails sends
	 * this value, not the label text.
	 */
	private HashMap<String, String> imageFileMap = new HashMap<String, String>();
	/**
	 * Key of the file field whose picker is open. It is set in selectImage and read in
	 * onActivityResult, because the pick result arrives in a separate callback.
	 */
	private String selectedImage;
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Preview image belonging to the same field as selectedImage, shown once its upload succeeds.
	 */
	private ImageView imageViewToUpdate;
	private RequestManager imageLoader;
	private EditText referralCodeEditText;

	/**
	 * Set by onResendOtp so that the next SendOtpTask result hides the resend button on the new
	 * sheet.
	 */
	boolean otpResendPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_sign_up);
		app = ApplicationLevel.getInstance();
		session = AppSettingsStore.getInstance(getApplicationContext());

		imageLoader = Glide.with(this);

		password = (EditText) findViewById(R.id.signup_password);
		name = (EditText) findViewById(R.id.fname);
		innerContainer = (LinearLayout) findViewById(R.id.inner_container);

		LinearLayout phoneContainer = (LinearLayout) findViewById(R.id.phone_number_container);
		phoneNumber = (EditText) findViewById(R.id.phone_number_edt);
		phoneCountryCode = (CountryCodePicker) findViewById(R.id.ccp);
		TextView termsOfUse = (TextView) findViewById(R.id.terms_of_use);
		Button submitBtn = (Button) findViewById(R.id.signup_button);
		submitBtn.setText(app.getLocalizedString(R.string.submit,"submit"));
		password.setHint(app.getLocalizedString(R.string.choose_password,"choose_password"));

		// The sign-up layout is reused here, so the existing-user button, divider and email input
		// are hidden. The email comes from the session at submit time instead.
		findViewById(R.id.already_user_button).setVisibility(View.GONE);
		findViewById(us.zoom.videomeetings.R.id.divider).setVisibility(View.GONE);
		findViewById(R.id.input_layout_signup_email).setVisibility(View.GONE);
		TextView header = (TextView) findViewById(R.id.header);
		header.setText(app.getLocalizedString(R.string.signup_complete_details,"signup_complete_details"));

		LinearLayout referralCodeLayout = (LinearLayout) findViewById(R.id.referral_code_layout);
		CheckBox referralCheckbox = (CheckBox) findViewById(R.id.referral_checkbox);
		referralCodeEditText = (EditText) findViewById(R.id.referral_code);

		nameLayout = (TextInputLayout) findViewById(R.id.input_layout_fname);
		passwordLayout = (TextInputLayout) findViewById(R.id.input_layout_signup_password);

		// Both fields get a watcher, but FieldWatcher only reacts to the password id, so the name
		// watcher has no effect.
		password.addTextChangedListener(new FieldWatcher(password));
		name.addTextChangedListener(new FieldWatcher(name));

		String fname = session.getUserJsonString("fname");
		name.setText(fname);

		String org = session.getOrganisationAlias();
		// Course platforms take the URLs from the organisation response when "termsofuse" is
		// "url", and otherwise build them from the organisation domain. Other builds point at
		// static pages under the organisation alias.
		if(session.isCoursePlatform()) {
		if(session.getResponseString("termsofuse").equalsIgnoreCase("url")){	

			termsUrl = session.getResponseString("termsofuseURL");
			privacyUrl = session.getResponseString("privacypolicyURL");
			}else{
				termsUrl = "https://" + app.getOrganisationDomain() + "/termsofuse?mobile";
				privacyUrl = "https://" + app.getOrganisationDomain() + "/privacypolicy?mobile";
			}
	       }else{
			termsUrl = "https://s3-ap-southeast-1.amazonaws.com/example-static/pages/" + org + "/termsofuse.html";
			privacyUrl = "https://s3-ap-southeast-1.amazonaws.com/example-static/pages/" + org + "/privacypolicy.html";
		}

	
		// The span offsets below are fixed character positions in this exact sentence. 32–45
		// covers "Terms of use" plus the following space, and 49–63 covers "Privacy Policy" to the
		// end. Any change to the text needs new offsets.
		SpannableString ss = new SpannableString("By clicking Sign Up, I agree to Terms of use and Privacy Policy");
		ClickableSpan clickableSpan2 = new ClickableSpan() {

			@Override
			public void onClick(View textView) {
				Intent i = new Intent(CompleteUserDetailsActivity.this, WebviewActivity.class);
				i.putExtra("TITLE", getString(R.string.termsofuse));
				i.putExtra("URL", termsUrl);
				startActivity(i);
			}
		};

		ClickableSpan clickableSpan1 = new ClickableSpan() {

			@Override
			public void onClick(View textView) {
				Intent i = new Intent(CompleteUserDetailsActivity.this, WebviewActivity.class);
				i.putExtra("TITLE", getString(R.string.privacypolicy));
				i.putExtra("URL", privacyUrl);
				startActivity(i);
			}
		};
		// clickableSpan2 opens the terms page and clickableSpan1 opens the privacy page, each in
		// WebviewActivity with a title and URL extra.
		ss.setSpan(clickableSpan2, 32, 45, 0);
		ss.setSpan(clickableSpan1, 49, 63, 0);

		ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.galridex_blue));
		int fcsStart = 32;
		int fcsEnd = 45;
		ss.setSpan(fcs, fcsStart, fcsEnd, 0);

		ForegroundColorSpan fcs1 = new ForegroundColorSpan(getResources().getColor(R.color.galridex_blue));
		int fcsStart1 = 49;
		int fcsEnd1 = 63;
		ss.setSpan(fcs1, fcsStart1, fcsEnd1, 0);

		UnderlineSpan underlineSpan1 = new UnderlineSpan();
		ss.setSpan(underlineSpan1, 32, 45, 0);

		UnderlineSpan underlineSpan2 = new UnderlineSpan();
		ss.setSpan(underlineSpan2, 49, 63, 0);

		// LinkMovementMethod is what lets the ClickableSpans receive taps. Without it the text
		// would only look like links.
		if(termsOfUse != null) {
		termsOfUse.setMovementMethod(LinkMovementMethod.getInstance());
		termsOfUse.setText(ss, TextView.BufferType.SPANNABLE);
		termsOfUse.setSelected(true);
	}

	// The referral code layout appears only when referral marketing is on. Its checkbox then shows
	// or hides the code input.
	if(session.isReferralMarketing()){

		referralCodeLayout.setVisibility(View.VISIBLE);

		referralCheckbox.setOnClickListener(v -> toggleReferralVisibility(v));

		}else{

			referralCodeLayout.setVisibility(View.GONE);
		}




		try {
			JSONObject orgResp = session.getOrganisationResponse();
			
			// Only fields with isPartOfSignup true produce a view. "phone" uses the fixed phone
			// container and "fname" uses the fixed name field, so neither gets a dynamic view.
			if(orgResp.has("userProfileFields")){
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				JSONArray fieldArr = orgResp.getJSONArray("userProfileFields");
				// Shared size for spinners and plain inputs: the configured width in dp, 40dp
				// tall, and a 25 top margin (setMargins takes pixels).
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						AppUtils.dpToPx(CompleteUserDetailsActivity.this, getResources().getInteger(
								R.integer.login_screen_editbox_width)), AppUtils.dpToPx(
								CompleteUserDetailsActivity.this, 40));
				layoutParams.setMargins(0, 25, 0, 0);
				for (byte i = 0; i < fieldArr.length(); i++) {
					JSONObject input = fieldArr.getJSONObject(i);
					// hasWA becomes true for any signup field, including fname and phone, which
					// alone is enough to run the field pass in submitDetails.
					if (input.optBoolean("isPartOfSignup",false)) {
						hasWA = true;
						final String key = input.getString("key");
						if (key.equalsIgnoreCase("phone")) {
							hasCnp = true;
							cnpLabel = input.getString("displayName");
						}else if(key.equalsIgnoreCase("fname")) {
							// The name comes from the fixed name input, so no second view is built
							// for it.
							continue;
						}
						
						else {

							
							if(input.has("type") && input.getString("type").equalsIgnoreCase("list")){
								LinearLayout ll = (LinearLayout) layoutInflater.inflate(R.layout.dynamic_spinner, null);
								ll.setLayoutParams(layoutParams);
								Spinner spinner_ = (Spinner) ll.findViewById(R.id.list_spinner);

								// The tag goes on the Spinner itself, not the wrapper layout, so
								// findViewWithTag in submitDetails returns the Spinner and matches
								// the instanceof branch.
								spinner_.setTag(key);

								// submitDetails treats a selected item equal to the display name
								// as no answer for required fields.
								List<String> list = AppUtils.combineStrings(input.getString("displayName"),input.getJSONArray("listValues"));

								ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
										android.R.layout.simple_spinner_item, list);
								dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								spinner_.setAdapter(dataAdapter);

								innerContainer.addView(ll);

							}else if(input.has("type") && input.getString("type").equalsIgnoreCase("radio")){

								LinearLayout ll = (LinearLayout) layoutInflater.inflate(R.layout.dynamic_radio_button_container, null);
								LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
		                                AppUtils.dpToPx(CompleteUserDetailsActivity.this, getResources().getInteger(
		                                        R.integer.login_screen_editbox_width)), LinearLayout.LayoutParams.WRAP_CONTENT);
								layoutParams1.setMargins(10,25,0,0);
								ll.setLayoutParams(layoutParams1);
								TextView label =  (TextView) ll.findViewById(R.id.radio_button_label);
								label.setText(input.getString("displayName"));
								RadioGroup radioGroup = (RadioGroup) ll.findViewById(R.id.radio_group);
								// The tag goes on the RadioGroup so submitDetails gets the group
								// back. Each button gets a generated id so getCheckedRadioButtonId
								// can find the chosen one.
								radioGroup.setTag(key);
								JSONArray radioButtonArr = input.getJSONArray("listValues");
								
								for(int i_= 0;i_< radioButtonArr.length() ; i_++){
							       RadioButton radioButton = new RadioButton(this);
							       radioButton.setId(View.generateViewId());
							       radioButton.setText(radioButtonArr.getString(i_));
							      radioGroup.addView(radioButton);

							       }
								innerContainer.addView(ll);
							}else if(input.has("type") && input.getString("type").equalsIgnoreCase("file")){

								// For file fields the label EditText carries the key tag and later
								// shows the uploaded file name. The button starts the picker for
								// this key and this preview.
								LinearLayout ll = (LinearLayout) layoutInflater.inflate(R.layout.dynamic_file_upload_container, null);
								LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
		                                AppUtils.dpToPx(CompleteUserDetailsActivity.this, getResources().getInteger(
		                                        R.integer.login_screen_editbox_width)), LinearLayout.LayoutParams.WRAP_CONTENT);
								layoutParams1.setMargins(0,25,0,20);
								ll.setLayoutParams(layoutParams1);
								ImageView imageView = (ImageView)ll.findViewById(R.id.img_file);
								EditText fileNamelabel =  (EditText) ll.findViewById(R.id.upload_button_label);
								Button uploadfileButton = (Button) ll.findViewById(R.id.dynamic_upload_button);
								fileNamelabel.setHint(input.getString("displayName"));
								fileNamelabel.setTag(key);
								// The lambda captures this field's key and image view, so each
								// upload button targets only its own field.
								uploadfileButton.setOnClickListener(v -> onUploadClicked(key,imageView,v));
								innerContainer.addView(ll);

							}
							
							else {

							// Every other type becomes a plain input. "number" gets a numeric
							// keyboard and everything else gets text.
							EditText editText = (EditText) layoutInflater.inflate(R.layout.dynamic_edit_text, null);
							editText.setLayoutParams(layoutParams);
							editText.setTag(key);
							editText.setHint(input.getString("displayName"));
							
								if (input.optString("type").equalsIgnoreCase("number")) {
									editText.setInputType(InputType.TYPE_CLASS_NUMBER);
								}else{
									editText.setInputType(InputType.TYPE_CLASS_TEXT);
								}
								
							// Date fields are not focusable, so a tap runs the click listener and
							// opens the picker instead of the keyboard.
							if (input.optString("type").equalsIgnoreCase("date")) {
							editText.setFocusable(false);	
							editText.setOnClickListener(v-> showDatePicker(editText,v));	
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
		
		if (hasCnp) {
			phoneCountryCode.s(phoneNumber);
			// Start from the country AppUtils.getCountryCode picks, so the stored phone can be
			// compared with that country's dialling code.
			phoneCountryCode.setDefaultCountryUsingNameCodeAndApply(AppUtils.getCountryCode(this));
			String ph = session.getUserJsonString("phone");
			if (!ph.isEmpty()) {
				// If the stored phone begins with the selected code, the code is removed so the
				// field shows local digits. For example, "+919876543210" with "+91" becomes
				// "9876543210".
				String code = phoneCountryCode.getSelectedCountryCodeWithPlus();
				if(ph.startsWith(code)){
					ph = ph.replace(code, "");
					phoneNumber.setText(ph);
				}else {
					phoneNumber.setText(ph);
				}
			}else{
				phoneNumber.setHint(cnpLabel);
			}
			phoneContainer.setVisibility(View.VISIBLE);
			// Builds whose package-name string contains this marker cap the phone at 10
			// characters, and the same check in submitDetails requires exactly 10.
			if(getResources().getString(R.string.packageName).contains("examplecollege")) {
				limitPhoneLength();
			}
		} else {
			phoneContainer.setVisibility(View.GONE);
		}



		submitBtn.setOnClickListener(v -> onSubmitClicked(v));

	}

	/**
	 * otp true asks for an OTP first when mobile verification applies, and smsVerified is recorded
	 * as phoneVerified. The submit button and resend call it with (true, false). A matching OTP
	 * calls it with (false, true), so the second pass skips the OTP and posts.
	 */
	private void submitDetails(boolean otp,boolean smsVerified) {

		
		// Name, password and phone are checked in that order. The first failure shows its error
		// and stops the submit.
		if(!validateName()) {

			return;
		}
		if(!validatePassword()) {

			return;
		}

		if(hasCnp && phoneNumber.getText().toString().isEmpty()){
			Toast.makeText(CompleteUserDetailsActivity.this, app.getLocalizedString(R.string.valid_phone_number_alert,"valid_phone_number_alert"),Toast.LENGTH_SHORT).show();
		    return;
		}else if(getResources().getString(R.string.packageName).contains("examplecollege") && hasCnp && phoneNumber.getText().length() != 10){
			Toast.makeText(CompleteUserDetailsActivity.this, app.getLocalizedString(R.string.valid_10_digit_phone_number_alert,"valid_10_digit_phone_number_alert"),Toast.LENGTH_SHORT).show();
		    return;
				
		}

		
		String emailStr = session.getUserEmailWithoutAlias();
		String passwordStr = password.getText().toString();
		String displayName = name.getText().toString();


        // The field list is read again from the organisation response, and each view is located by
        // the key tag set in onCreate.
        if(hasWA) {


        	try {
			JSONArray fieldArr = session.getOrganisationResponse().getJSONArray("userProfileFields");
			String requiredFieldErrorMsg = "";
			for (byte i = 0; i < fieldArr.length(); i++) {
				JSONObject input = fieldArr.getJSONObject(i);
				if (input.optBoolean("isPartOfSignup",false)) {
					final String key = input.getString("key");
					boolean isRequired = input.optBoolean("isRequired",false);

					if (key.equalsIgnoreCase("fname")) {
						continue;
					} else if (key.equalsIgnoreCase("phone")) {
						if (phoneNumber.getText().toString().isEmpty()) {
							userData.put("phone", "");
						} else {

							// The phone is stored as code plus number with spaces removed, for
							// example "+91" + "98765 43210" gives "+919876543210". phoneVerified
							// is false on the first pass and true after a matching OTP.
							String txt = phoneCountryCode.getSelectedCountryCodeWithPlus() + phoneNumber.getText();
							txt = txt.replaceAll(" ", "");
							userData.put(key, txt);
							userData.put("phoneVerified",smsVerified);

						}
					}else {

						View v = innerContainer.findViewWithTag(key);
						// File labels are EditTexts too, so this branch must come before the plain
						// EditText one. The value sent is the server file name from imageFileMap.
						if (v instanceof EditText && (input.has("type") && input.getString("type").equalsIgnoreCase("file"))) {
								if (((EditText) v).getText().length() > 0) {
									userData.put(key, imageFileMap.get(key));
								} else {
									if (isRequired) {
										requiredFieldErrorMsg = requiredFieldErrorMsg + ", " + input.getString("displayName");
									}else{
										continue;
									}
								}
						}else if (v instanceof EditText) {
							if (((EditText) v).getText().length() > 0) {
								userData.put(key, ((EditText) v).getText());
							}else {
								if (isRequired) {
									requiredFieldErrorMsg = requiredFieldErrorMsg + ", " + input.getString("displayName");
								}else{
									continue;
								}
							}
						}else if (v instanceof Spinner) {
							String spinnerText = ((Spinner) v).getSelectedItem().toString();
							if (isRequired && spinnerText.equalsIgnoreCase(input.getString("displayName"))) {
								requiredFieldErrorMsg = requiredFieldErrorMsg + ", " + input.getString("displayName");
							}else{
								userData.put(key,((Spinner) v).getSelectedItem().toString());
							}
						}else if(v instanceof RadioGroup){
							
							RadioGroup rb = ((RadioGroup) v);
							// With nothing checked the id is -1, findViewById finds no view, and
							// radio is null.
							RadioButton radio = ((RadioButton)rb.findViewById(rb.getCheckedRadioButtonId()));
							if(radio != null) {
								userData.put(key,radio.getText().toString());
							}else if(isRequired){
								requiredFieldErrorMsg = requiredFieldErrorMsg + ", " + input.getString("displayName");
							}else{
								continue;
							}
							
							
							
						}

					}
				}
			}

			// Names gather as ", Grade, Photo". substring(1) drops the leading comma, and " Grade,
			// Photo" is formatted into the alert before the submit stops.
			if(requiredFieldErrorMsg.length() != 0){

				String msg = app.getFormattedLocalizedString(R.string.please_enter_s, "please_enter_s", requiredFieldErrorMsg.substring(1));
								
				 AppUtils.showAlertDialog(this,app.getLocalizedString(R.string.error,"error"),msg);
				 return;
			}


		}catch (JSONException e) {
			e.printStackTrace();
		}


        }
        // The OTP path runs only on a pass called with otp true, when the phone field exists and
        // the organisation enables "userMobileVerify". Otherwise the profile is posted directly.
        if(otp && hasCnp && session.isOrganisationOptionEnabled("userMobileVerify")) {
           
        	String mobile = phoneNumber.getText().toString();
			if(mobile.isEmpty()){

				AppUtils.showAlertDialog(CompleteUserDetailsActivity.this, app.getLocalizedString(R.string.error,"error"), app.getLocalizedString(R.string.valid_phone_number_alert,"valid_phone_number_alert"));
			} else {
			String code = phoneCountryCode.getSelectedCountryCodeWithPlus();

			mobile = code + mobile;
			requestOtp(mobile, emailStr);
			}
        }else{
        	    // The arguments are in the order email, password, display name, matching args[0]
        	    // to args[2] in SubmitProfileTask.
        	    SubmitProfileTask task = new SubmitProfileTask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, emailStr, passwordStr,displayName);
        }


	
		
		
	}

	private void onSubmitClicked(View v) {

		submitDetails(true,false);
	}

	private void onUploadClicked(String key,ImageView imageView,View view) {

		selectImage(key, imageView);
	}


	/**
	 * Opens a picker set to today. The chosen date is written as year-month-day with zero padding.
	 * DatePicker months start at 0, so monthOfYear 2 and day 5 give "03" and "05".
	 */
	private void showDatePicker(EditText editText,View view) {

		final EditText eText = editText;
		// Get Current Date
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				(view_, year, monthOfYear, dayOfMonth) -> {

					String MonthText = "";
					String dayText = "";

					if ((monthOfYear + 1) < 10) {
						MonthText = "0";
					}

					MonthText += monthOfYear + 1;

					if (dayOfMonth < 10) {
						dayText = "0";
					}

					dayText += dayOfMonth;

					eText.setText(year + "-" + MonthText + "-" + dayText);
				}, mYear, mMonth, mDay);
		datePickerDialog.show();
	}
	
	private void toggleReferralVisibility(View v) {

		if(((CheckBox)v).isChecked()){
			referralCodeEditText.setVisibility(View.VISIBLE);
			}else{
			referralCodeEditText.setVisibility(View.GONE);
			}
	}
	
	/**
	 * Used by the validators to put the cursor on the failing field and force the soft keyboard
	 * visible.
	 */
	private void focusAndShowKeyboard(View view) {
		
	    if (view.requestFocus()) {
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    }
	}
	
	// Remembers the target field, asks for permissions if needed, then opens the image picker
	private void selectImage(String key, ImageView imageView) {

		selectedImage = key;
		imageViewToUpdate = imageView;

		// On API 23 to 32 the storage permission is requested if missing. This call then returns
		// without opening the picker.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 33) {
			String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
			if (!AppUtils.hasPermissions(this, permissions)) {
				ActivityCompat.requestPermissions(this, permissions, 1);
				return;
			}
		}
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(Intent.createChooser(intent, app.getLocalizedString(R.string.select_image,"select_image")),
				PICK_IMAGE_REQUEST);
	}


	/**
	 * Whitespace-only input counts as empty. On success the error is cleared and the error area
	 * disabled so the layout collapses.
	 */
	private boolean validateName() {
		if (name.getText().toString().trim().isEmpty()) {
			nameLayout.setError(app.getLocalizedString(R.string.valid_name_alert,"valid_name_alert"));
			focusAndShowKeyboard(name);
			return false;
		} else {
			nameLayout.setError(null);
			nameLayout.setErrorEnabled(false);
		}
		return true;
	}

	private boolean validatePassword() {
		if (password.getText().toString().trim().isEmpty()) {
			passwordLayout.setError(app.getLocalizedString(R.string.please_enter_password,"please_enter_password"));
			focusAndShowKeyboard(password);
			return false;
		} else {
			passwordLayout.setError(null);
			passwordLayout.setErrorEnabled(false);
		}
		return true;
	}

	/**
	 * Cancels any running send, starts a new one, and shows the bottom sheet as non-cancelable
	 * with this activity as listener. An already-added sheet is dismissed before it is shown
	 * again.
	 */
	private void requestOtp(String phno, String actualUserEmailId) {

		if (sendOtpTask != null) {
			sendOtpTask.cancel(true);
		}
		sendOtpTask = new SendOtpTask();
		sendOtpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phno, actualUserEmailId);
		if (bsdf == null) {
			bsdf = new OtpBottomSheetDialog();
		} else {
			if (bsdf.isAdded())
				bsdf.dismiss();
		}

		bsdf.setListener(this);
		bsdf.setCancelable(false);
		bsdf.show(getSupportFragmentManager(), bsdf.getTag());
	}

	@Override
	public void onResendOtp() {
		if (bsdf != null) {
			bsdf.getDialog().dismiss();
			bsdf = null;
		}
		otpResendPending = true;
		submitDetails(true,false);

	}

	/**
	 * Replaces all input filters on the phone field with a single 10-character limit.
	 */
	public void limitPhoneLength(){
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(10);
		phoneNumber.setFilters(filterArray);
	}
	
	/**
	 * Returns "true" on status 200 with response true and stores the OTP. Returns the server
	 * message when response is false, and "false" on any other status. onPostExecute turns these
	 * three cases into UI.
	 */
	private class SendOtpTask extends AsyncTask<String, Void, String> {

		String phone;

		@Override
		protected String doInBackground(String... args) {
			// Fallback object that the status check reads if the post throws.
			ApiResponse resp = new ApiResponse("", AppUtils.sessionCounter);

			Map<String, String> req = new HashMap<>();
			phone = args[0];
			req.put("phone", args[0].replaceAll(" ", ""));
			req.put("token", "YOUR_OTP_API_TOKEN");

			try {
				resp = ApiClient.postRequest("signup/mobile/sendotp", req);
			} catch (IllegalStateException | IOException e) {

				e.printStackTrace();

			}
			if (resp.getStatusCode() == 200) {

				try {
					JSONObject jobj = new JSONObject(resp.getBody());
					if (!jobj.getBoolean("response")) {
						return jobj.getString("message");
					} else {
						otp = jobj.getString("otp");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A 200 whose body fails to parse still returns "true", leaving otp as it was.
				return "true";
			}

			return "false";
		}

		@Override
		protected void onPostExecute(String s) {
			if (otpResendPending) {
				otpResendPending = false;
				bsdf.hideResendButton();
			}
			// On "true" the sheet shows the number the code went to. Either failure dismisses the
			// sheet, drops the reference, and shows a generic error or the server message.
			if (s.equals("true")) {
				bsdf.showStatus(app.getFormattedLocalizedString(R.string.otp_sent_on, "otp_sent_on",phone));
			} else if (s.equals("false")) {
				if (bsdf != null && bsdf.getDialog() != null) {
					bsdf.getDialog().dismiss();
					bsdf = null;
				}
				Toast.makeText(CompleteUserDetailsActivity.this, app.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_SHORT)
						.show();
			} else {
				if (bsdf != null && bsdf.getDialog() != null) {
					bsdf.getDialog().dismiss();
					bsdf = null;
				}
				Toast.makeText(CompleteUserDetailsActivity.this, s, Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Posts the bytes to the key's upload endpoint. On success it records the returned name, puts
	 * the local file name into the label, and loads a preview through Glide.
	 */
	public void uploadFile(String key,String fileName,String mimeType, byte[] bytes){
		
		new AsyncTask<Void, Void, String>() {

			String uploadedFileName;			

			@Override
			protected String doInBackground(Void... params) {
				
				String response = "false";
				try {
					ApiResponse resp = ApiClient.uploadFile("/users/" + key + "/uploadField", new HashMap<String, String>(), bytes, fileName,mimeType);

					if (resp.getStatusCode() == 200) {
						JSONObject obj = new JSONObject(resp.getBody());
						this.uploadedFileName = obj.getString("fileName");
						response = "true";
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				return response;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				if (!result.equalsIgnoreCase("true")) {

					Toast.makeText(CompleteUserDetailsActivity.this, app.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
				} else {
					
					// Stored before the auth parameters are appended below, so the map and the
					// submitted profile keep the bare server name.
					imageFileMap.put(key,this.uploadedFileName);
					View v1 = innerContainer.findViewWithTag(key);
					((EditText)v1).setText(fileName);
					
					if(imageViewToUpdate == null) return;
					
					// A name already carrying "?v=" gets the parameters joined with "&", and any
					// other name starts them with "?". So "a.jpg?v=2" becomes
					// "a.jpg?v=2&authToken=…" and "a.jpg" becomes "a.jpg?authToken=…".
					this.uploadedFileName = this.uploadedFileName.contains("?v=")?(this.uploadedFileName + "&authToken="
							+ app.getSessionAuthToken() + "&userId=" + app.getUserId()
							+ "&orgId=" + app.getOrganisationId()+"&mobile=mobile") :(this.uploadedFileName + "?authToken="
							+ app.getSessionAuthToken() + "&userId=" + app.getUserId()
							+ "&orgId=" + app.getOrganisationId()+"&mobile=mobile");
					String path = "https://media.example/readerapi/profile/images/" + this.uploadedFileName;
					
					imageLoader.load(path).transition(DrawableTransitionOptions.withCrossFade())
					.override(Target.SIZE_ORIGINAL).into(imageViewToUpdate);
					
					imageViewToUpdate.setVisibility((View.VISIBLE));

				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// Reuses an existing dialog and shows it only if it is not already visible, so
				// repeated uploads do not stack dialogs.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(CompleteUserDetailsActivity.this);
					progressDialog.setCancelable(false);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(app.getLocalizedString(R.string.updating,"updating"));
				}
				if (!progressDialog.isShowing())
					progressDialog.show();
			}

		}.execute(new Void[]{null, null, null});
	};
	
	/**
	 * A match reruns submit with otp false and smsVerified true, which posts the profile with
	 * phoneVerified true. Otherwise only a toast appears, and the sheet stays open.
	 */
	@Override
	public void onSubmitOtp(String otpStr) {
		// proceed next part
		if (otp != null && otp.equals(otpStr)) {
			submitDetails(false,true);

		} else {
			// show msg
			Toast.makeText(this, app.getLocalizedString(R.string.invalid_otp,"invalid_otp"), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any RESULT_OK result is handled as an image pick. The file path comes from the MediaStore
	 * DATA column, the image is decoded downsampled, re-encoded as JPEG at quality 100, and
	 * uploaded under the selectedImage key.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			Bitmap bmpSource= null;
			if (data.getData() != null) {
				Uri uri = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
				String fileName = "";
				if (cursor != null) {
					String filePath = null;
					try {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						if (columnIndex >= 0 && cursor.moveToFirst()) {
							filePath = cursor.getString(columnIndex);
						}
					} finally {
						cursor.close();
					}

					if (filePath != null && filePath.length() > 0) {

						fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
						BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
						bmpOpts.inJustDecodeBounds = true;
						// With inJustDecodeBounds this pass only fills the image width and height
						// for the sample-size calculation, without allocating pixels.
						BitmapFactory.decodeFile(filePath, bmpOpts);

						// sample down towards 120x120, at most by 8
						int sampleSize = AppUtils.calculateInSampleSize(bmpOpts, 120, 120);
						// The sample size is capped at 8, so a calculated 16 becomes 8 and the
						// image is decoded at one eighth of each dimension.
						bmpOpts.inSampleSize = sampleSize > 8 ? 8 : sampleSize;
						bmpOpts.inJustDecodeBounds = false;
						bmpSource = BitmapFactory.decodeFile(filePath, bmpOpts);
					}
				}
				String type = "image/jpeg";

				if (bmpSource != null && !fileName.isEmpty()) {

					if (selectedImage != null && selectedImage.length() > 0) {
						
						// The extension becomes ".jpg": "photo.png" gives "photo.jpg", and "photo"
						// gives "photo.jpg". A name whose only dot is at index 0 keeps it, so
						// ".png" gives ".png.jpg".
						String jpegName = fileName.lastIndexOf('.') > 0 ? fileName.substring(0, fileName.lastIndexOf('.')) + ".jpg" : fileName + ".jpg";
						uploadFile(selectedImage,jpegName,type,AppUtils.bitmapToJpegBytes(bmpSource,100));
						
					}
				}
			}
            
			// Shown whenever no bitmap was decoded, including a missing URI or an empty path.
			if(bmpSource == null){
				
				  Toast.makeText(this, app.getLocalizedString(R.string.unsupported_file_alert,"unsupported_file_alert"),
							Toast.LENGTH_LONG).show();
			}

		}
	}

	@Override
	public void onBackPressed() {

		Toast.makeText(this, app.getLocalizedString(R.string.complete_profile_alert2,"complete_profile_alert2"), Toast.LENGTH_LONG)
				.show();
	}
	
	/**
	 * Saves the profile, then fetches the user again and stores it with the password. Returns
	 * "true" only when both requests give 200.
	 */
	private class SubmitProfileTask extends AsyncTask<String, Void, String> {
		
		String response = "false";
		/**
		 * Field initializers run in the constructor on the main thread, so the referral text is
		 * read there rather than from the background thread.
		 */
		String referralCode = referralCodeEditText.getText().toString();
		@Override
		protected String doInBackground(String... args) {
			HashMap<String, String> resp = new HashMap<>();
			try {
				ApiClient.refreshSession();
				final String org = session.getOrganisationAlias();
				final String email = org +"-"+ args[0];
				String pass = args[1];

				userData.put("password", pass);
				userData.put("email", email);
				userData.put("type", "external");
				userData.put("role", "student");
				userData.put("fname", args[2]);
				userData.put("signUp","true");
				
				if(session.isReferralMarketing() && !referralCode.isEmpty()){
					userData.put("referralCode", referralCode);
				}
				if(!session.getUtmSource().isEmpty()){
					userData.put("utmSource", session.getUtmSource());
				}
				
				resp.put("userData",userData.toString());
				
				
				ApiResponse response_ = ApiClient.postRequest("/users/" + app.getUserId() + "/profile",resp);
				if (response_.getStatusCode() == 200) {
					// The same map is cleared and reused as the empty parameter set for the GET.
					resp.clear();
					ApiResponse res = ApiClient.sendGet("/user/getById", resp);
					if (res.getStatusCode()== 200) {
						String user = res.getBody();
						session.setUserJson(user);
						session.setPassword(args[1]);
						response = "true";

					}
				}

		}catch (Exception e) {
			e.printStackTrace();
		}
			return response;

		}
		
		/**
		 * On success the keyboard is hidden and the home screen opens on its "My Courses" tab. Any
		 * other result shows a generic error and the user stays here to retry.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (result.equals("true")) {
				View v = CompleteUserDetailsActivity.this.getCurrentFocus();
		        if (v != null) {  
		            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		            
		        }

				Intent intent = new Intent(CompleteUserDetailsActivity.this, HomeScreenActivity.class);
				intent.putExtra("GO_TO_TAB", "My Courses");
				// CLEAR_TASK only has effect together with NEW_TASK. Together they drop this
				// screen from the back stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

			} else {
				Toast.makeText(CompleteUserDetailsActivity.this, app.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(CompleteUserDetailsActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(app.getLocalizedString(R.string.update_user_details,"update_user_details"));
			}
			if (!progressDialog.isShowing())
				progressDialog.show();
		}
	}
	
	/**
	 * Revalidates on every text change, so the password error clears as soon as a character is
	 * typed.
	 */
	private class FieldWatcher implements TextWatcher {

		private View view;

		private FieldWatcher(View view) {
			this.view = view;
		}

		@Override
		public void afterTextChanged(Editable editable) {

			switch (view.getId()) {

			case R.id.signup_password:
				validatePassword();
				break;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

	}

}
