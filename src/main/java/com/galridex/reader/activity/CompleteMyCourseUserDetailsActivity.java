/*
 * Builds a form at runtime from the organisation response's userProfileFields and then checks and
 * posts the user's answers. It shows only fields flagged isPartOfMyCourses whose key is not yet in
 * the stored user JSON. onCreate inflates a spinner, radio group, file-upload row or text box for
 * each such field and tags each one with the field key, and collectProfileData later finds those
 * views by the same tag. Image fields go from pickImage through onActivityResult to uploadFile,
 * which records the server's file name in uploadedFileNames so it can be submitted.
 * saveProfileData posts the collected JSON, merges it into the stored user when it succeeds and
 * closes the screen; both background tasks share one progress dialog.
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
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppLogger;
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

public class CompleteMyCourseUserDetailsActivity extends AppCompatActivity {

	private AppSettingsStore userSession;
	private ApplicationLevel appLevel;
	private LinearLayout innerContainer;
	/**
	 * Maps a field key to the file name the server returned for its upload. uploadFile writes it
	 * and collectProfileData sends it in place of the text shown in the box.
	 */
	private HashMap<String, String> uploadedFileNames = new HashMap<String, String>();
	/**
	 * Field key of the upload in progress, set by pickImage and read in onActivityResult, because
	 * the picker result does not carry it back.
	 */
	private String uploadFieldKey;
	/**
	 * Shared by the save and upload tasks: each shows it in onPreExecute and dismisses it in
	 * onPostExecute.
	 */
	public ProgressDialog progressDialog;
	private RequestManager imageLoader;
	/**
	 * Becomes true when any field is flagged isPartOfMyCourses, even one already answered; when
	 * false, collectProfileData skips validation and posts an empty object.
	 */
	private boolean hasCourseFields = false;
	/**
	 * Computed once in onCreate and not updated after a submit; it decides whether the skip button
	 * shows and whether back navigation is allowed.
	 */
	private boolean allRequiredFilled = true;
	
	@SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_my_course_user_details);

		appLevel = ApplicationLevel.getInstance();
		userSession = AppSettingsStore.getInstance(getApplicationContext());
		imageLoader = Glide.with(this);
		innerContainer = (LinearLayout) findViewById(R.id.inner_container);
		LinearLayout.LayoutParams params = null;

		Button submitButton = (Button) findViewById(R.id.submit_button);
		Button skipButton = (Button) findViewById(R.id.skip_button);
		submitButton.setText(appLevel.getLocalizedString(R.string.submit, "submit"));
		skipButton.setText(appLevel.getLocalizedString(R.string.skip, "skip"));
		
		submitButton.setOnClickListener(view -> CompleteMyCourseUserDetailsActivity.this.onSubmitClicked(view));

		try {
			// Keys already present in the stored user JSON are treated as answered and get no
			// input view.
			JSONObject previousUserData = new JSONObject(userSession.getUserJson());
			JSONObject currentUserData = userSession.getOrganisationResponse();
			if (currentUserData.has("userProfileFields")) {
				LayoutInflater layoutInflater = (LayoutInflater) this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				JSONArray userProfileFields = currentUserData.getJSONArray("userProfileFields");

				// Width comes from an integer resource in dp and height is 40dp; setMargins takes
				// pixels, so the 25 top margin is raw pixels. This one params object is shared by
				// every spinner and plain text box.
				params = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, this.getResources().getInteger(R.integer.login_screen_editbox_width)), AppUtils.dpToPx(this, 40));
				int spinnerTopMarginPx = 25;
				params.setMargins(0, spinnerTopMarginPx, 0, 0);
				for (byte i = 0; i < userProfileFields.length(); i++) {
					JSONObject currentUserProfileFieldObject = userProfileFields.getJSONObject(i);
					if (currentUserProfileFieldObject.optBoolean("isPartOfMyCourses", false)) {

						hasCourseFields = true;
						// Here a field without isRequired counts as required, so it can hide the
						// skip button.
						boolean isRequired = currentUserProfileFieldObject.optBoolean("isRequired", true);
						String key = currentUserProfileFieldObject.getString("key");
						if (!previousUserData.has(key)) {

							if (isRequired) {
								allRequiredFilled = false;
							}

							if (currentUserProfileFieldObject.has("type") && 
									currentUserProfileFieldObject.getString("type").equalsIgnoreCase("list")) {

								LinearLayout linearLayout = (LinearLayout) layoutInflater
										.inflate(R.layout.dynamic_spinner, null);
								linearLayout.setLayoutParams(params);
								Spinner spinner = (Spinner) linearLayout.findViewById(R.id.list_spinner);
								// The tag is the field key; collectProfileData calls
								// findViewWithTag(key) to find this view, so each key needs a
								// distinct tag.
								spinner.setTag(key);
								List<String> listitems = AppUtils.combineStrings(
										currentUserProfileFieldObject.getString("displayName"),
										currentUserProfileFieldObject.getJSONArray("listValues"));
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listitems);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								spinner.setAdapter(adapter);
								innerContainer.addView(linearLayout);

							} else if (currentUserProfileFieldObject.has("type") && 
									currentUserProfileFieldObject.getString("type").equalsIgnoreCase("radio")) {

								LinearLayout linearLayout = (LinearLayout) layoutInflater
										.inflate(R.layout.dynamic_radio_button_container, null);
								LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, this.getResources().getInteger(R.integer.login_screen_editbox_width)), ViewGroup.LayoutParams.WRAP_CONTENT);
								radioParams.setMargins(10, 25, 0, 0);
								linearLayout.setLayoutParams(radioParams);

								TextView textView = (TextView) linearLayout.findViewById(R.id.radio_button_label);
								textView.setText(currentUserProfileFieldObject.getString("displayName"));

								RadioGroup radioGroup = (RadioGroup) linearLayout.findViewById(R.id.radio_group);
								radioGroup.setTag(key);
								JSONArray options = currentUserProfileFieldObject.getJSONArray("listValues");
								for (int j = 0; j < options.length(); j++) {
									RadioButton rb = new RadioButton(this);
									// Each button gets a generated unique id so that
									// getCheckedRadioButtonId returns one that findViewById can
									// resolve inside the group.
									rb.setId(View.generateViewId());
									rb.setText(options.getString(j));
									radioGroup.addView(rb);
								}

								innerContainer.addView(linearLayout);
							} else if (currentUserProfileFieldObject.has("type") && 
									currentUserProfileFieldObject.getString("type").equalsIgnoreCase("file")) {

								final LinearLayout linearLayout = (LinearLayout) layoutInflater
										.inflate(R.layout.dynamic_file_upload_container, null);
								LinearLayout.LayoutParams fileParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, this.getResources().getInteger(R.integer.login_screen_editbox_width)), ViewGroup.LayoutParams.WRAP_CONTENT);
								fileParams.setMargins(0, 25, 0, 20);
								linearLayout.setLayoutParams(fileParams);

								final ImageView imgView = (ImageView)linearLayout.findViewById(R.id.img_file);
								EditText editText = (EditText) linearLayout.findViewById(R.id.upload_button_label);
								Button uploadButton = (Button) linearLayout.findViewById(R.id.dynamic_upload_button);
								editText.setHint(currentUserProfileFieldObject.getString("displayName"));
								// The key tag sits on the text box, not the row, so
								// collectProfileData sees an EditText and tells it apart from
								// plain text by the field's type.
								editText.setTag(key);

								// The image view is passed along so the uploaded picture can be
								// previewed in this row once the upload finishes.
								uploadButton.setOnClickListener(view -> CompleteMyCourseUserDetailsActivity.this.onUploadClicked(key, imgView, view));

								innerContainer.addView(linearLayout);
							} else {
								final EditText editText = (EditText) layoutInflater
										.inflate(R.layout.dynamic_edit_text, null);
								editText.setLayoutParams(params);
								editText.setTag(key);
								editText.setHint(currentUserProfileFieldObject.getString("displayName"));
								// A field reaching here without a "type" gets a plain text box.
								if (currentUserProfileFieldObject.optString("type").equalsIgnoreCase("number")) {
									editText.setInputType(InputType.TYPE_CLASS_NUMBER);
								} else {
									editText.setInputType(InputType.TYPE_CLASS_TEXT);
								}

								if (currentUserProfileFieldObject.optString("type").equalsIgnoreCase("date")) {
									// Turning off focus keeps the keyboard away, so a date field
									// can only be filled through the picker opened on click.
									editText.setFocusable(false);
									editText.setOnClickListener(view -> showDatePicker(editText, view));
								}

								innerContainer.addView(editText);
							}
						}
					}
				}
			} 
		} catch (JSONException jSONException) {
			jSONException.printStackTrace();
		}
		
		skipButton.setOnClickListener(view -> onSkipClicked(view));

		// Skipping is offered only when no required field is missing; onBackPressed applies the
		// same test.
		if (allRequiredFilled) {
			skipButton.setVisibility(View.VISIBLE);
		} else {
			skipButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Seeded with today's date each time the picker opens, so the dialog starts on the current day
	 * rather than on a value already in the box.
	 */
	private int pickerYear;
	private int pickerMonth;
	private int pickerDay;

	private void showDatePicker(final EditText eBox, View view)
	{
		// Process to get Current Date
		final Calendar c = Calendar.getInstance();
		pickerYear = c.get(Calendar.YEAR);
		pickerMonth = c.get(Calendar.MONTH);
		pickerDay = c.get(Calendar.DAY_OF_MONTH);

		// Launch Date Picker Dialog
		DatePickerDialog dpd = new DatePickerDialog(this,
				(view1, year, monthOfYear, dayOfMonth) -> {
					// Display Selected date in TextView
					monthOfYear++;
					// The picker's month is zero-based, hence the increment. Month and day are
					// zero-padded: month index 2 and day 7 produce "-03-07".
					eBox.setText(year + "-" + (monthOfYear < 10 ? "0" + monthOfYear : monthOfYear + "") + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth + ""));
				}, pickerYear, pickerMonth , pickerDay);
		dpd.show();
	}

	private void onSkipClicked(View view) {
		// Skip goes through onBackPressed so it sets the same HomeScreenActivity flags as the back
		// key.
		onBackPressed();
	}

	private void onSubmitClicked(View view) {
		collectProfileData();
	}

	private void onUploadClicked(String key, ImageView imageView, View view) {
		pickImage(key, imageView);
	}

	private void collectProfileData() {
		JSONObject userData = new JSONObject();
		try {
			// Every flagged field is walked again; fields already answered have no view, so
			// findViewWithTag returns null and none of the instanceof branches below match.
			if (hasCourseFields) {
				StringBuilder validationMsg = new StringBuilder("");
				JSONObject userProfileData = userSession.getOrganisationResponse();
				JSONArray userProfileFields = userProfileData.getJSONArray("userProfileFields");

				for (byte i = 0; i < userProfileFields.length(); i++) {
					JSONObject currentUserProfileFieldObject = userProfileFields.getJSONObject(i);
					if (currentUserProfileFieldObject.optBoolean("isPartOfMyCourses", false)) {
						// Here a missing isRequired counts as optional.
						boolean isRequired = currentUserProfileFieldObject.optBoolean("isRequired", false);
						String key = currentUserProfileFieldObject.getString("key");
						View view = innerContainer.findViewWithTag(currentUserProfileFieldObject.getString("key"));
						if (view instanceof EditText && currentUserProfileFieldObject.has("type") && 
								currentUserProfileFieldObject.getString("type").equalsIgnoreCase("file")) {

							EditText editText = (EditText)view;
							// Either typed text or a recorded upload counts as filled; the value
							// sent is the server file name from uploadedFileNames.
							if (editText.getText().length() > 0 || uploadedFileNames.containsKey(key)) {
								userData.put(key, uploadedFileNames.get(key));
							} else {
								if (isRequired) {
									validationMsg.append(", ");
									validationMsg.append(currentUserProfileFieldObject.getString("displayName"));
								}
							}
						} else if (view instanceof EditText) {
							EditText editText = (EditText)view;
							if (editText.getText().length() > 0) {
								// Puts the Editable object itself; JSONObject turns it into a
								// string through toString when the object is serialised.
								userData.put(key, editText.getText());
							} else {
								if (isRequired) {
									validationMsg.append(", ");
									validationMsg.append(currentUserProfileFieldObject.getString("displayName"));
								}
							}
						} else if (view instanceof Spinner) {
							Spinner spinner = (Spinner)view;
							// A selection equal to the field's display name counts as no choice,
							// so a required list whose selection still reads the display name
							// fails validation.
							if (isRequired && spinner.getSelectedItem().toString().equalsIgnoreCase(currentUserProfileFieldObject.getString("displayName"))) {
								validationMsg.append(", ");
								validationMsg.append(currentUserProfileFieldObject.getString("displayName"));
							} else {
								userData.put(key, spinner.getSelectedItem().toString());
							}
						} else if (view instanceof RadioGroup) {
							RadioGroup radioGroup = (RadioGroup)view;
							// With nothing checked the id is View.NO_ID, for which findViewById
							// returns null, so that case lands in the null branch.
							RadioButton selectedRadioButton = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
							if (selectedRadioButton == null) {
								if (isRequired) {
									validationMsg.append(", ");
									validationMsg.append(currentUserProfileFieldObject.getString("displayName"));
								}
							} else {
								userData.put(key, selectedRadioButton.getText().toString());
							}
						}
					}					
				}
				// Each missing field appended ", Name"; substring(1) drops the leading comma, so
				// ", Age, City" becomes " Age, City" in the message.
				if (validationMsg.length() != 0) {
					StringBuilder alertMessage = new StringBuilder(appLevel.getFormattedLocalizedString(R.string.please_enter_post_parameter,
									"please_enter_post_parameter", validationMsg.substring(1)));
					AppUtils.showAlertDialog(this,appLevel.getLocalizedString(R.string.error, "error"),alertMessage.toString());
					return;
				}
			}
		} catch (JSONException jSONException) {
			jSONException.printStackTrace();
		}
		// Reached only when validation passed or was skipped.
		saveProfileData(userData.toString());
	}

	private void saveProfileData(final String profileData) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// If the request throws, this initial response is what the status check below
				// reads.
				ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
				Map<String,String> data  = new HashMap<>();
				data.put("userData",profileData);
				try {
					response = ApiClient.postRequest("/users/"+appLevel.getUserId()+"/profile",data);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Any status other than 200 is reported as failure.
				if (response.getStatusCode() == 200) {
					return "true";
				} else {
					return "false";
				}				
			}

			@Override
			protected void onPostExecute(String result) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (result.equals("true")) {
					Toast.makeText(CompleteMyCourseUserDetailsActivity.this, appLevel.getLocalizedString(R.string.profile_updated_msg, "profile_updated_msg"),
							Toast.LENGTH_LONG).show();
					try {
						// The posted fields are merged into the stored user JSON, so on the next
						// visit onCreate finds these keys and leaves them out.
						userSession.mergeUserJson(profileData);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Static flag read by HomeScreenActivity after this screen finishes.
					HomeScreenActivity.fromLibrary = true;
					finish();
					return;
				} else {
					Toast.makeText(CompleteMyCourseUserDetailsActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
							Toast.LENGTH_LONG).show();
					return;
				}

			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				AppLogger.logInfo("UserSignUpActivity", "Task onPreExecute ");
				// The dialog is built only when absent; uploadFile clears it after use but this
				// task does not, so a dialog left here keeps the "saving" message if a later
				// upload reuses it.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(CompleteMyCourseUserDetailsActivity.this);
					progressDialog.setCancelable(false);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(appLevel.getLocalizedString(R.string.saving, "saving"));

				}
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}

		}
		.execute(null, null, null);
	}

	private ImageView profileImageView;
	private void pickImage(String key, ImageView imgView) {
		// Stored in fields because onActivityResult gets only the picked data, not which row
		// started the pick.
		uploadFieldKey = key;
		profileImageView = imgView;
		Intent i = null;
		// From API 23 to 32 the picker opens only when storage access is already granted. When it
		// is not, this call just requests it, and the user has to tap upload again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 33) {
			String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
			if (!AppUtils.hasPermissions(this, permissions)) {
				// Request code 1; the permission answer is not handled here, so no picker opens
				// from this tap.
				ActivityCompat.requestPermissions( this, permissions,
						1);
			} else {
				i = new Intent();
			}
		} else {
			i = new Intent();
		}
		if (i != null) {
			i.setType("image/*");
			i.setAction(Intent.ACTION_PICK);
			// Request code 0; onActivityResult does not check the code and treats any OK result as
			// a picked image.
			startActivityForResult(Intent.createChooser(i, "Select Picture"), 0);
		}
	}

	public void uploadFile(final String key, final String fileName, final String fileType, final byte[] fileBytes) {

		new AsyncTask<Void, Void, String>() {

			String url;

			@Override
			protected String doInBackground(Void... params) {
				String response = "false";
				try {
					// The path is built from the field key, not the user id.
					String requestUrl = "/users/"+key+"/uploadField";
					ApiResponse apiResponse = ApiClient.uploadFile(requestUrl, new HashMap<>(), fileBytes, fileName, fileType);
					if (apiResponse.getStatusCode() == 200) {
						JSONObject jsonObject = new JSONObject(apiResponse.getBody());
						// The server's stored name, kept in this task's field for onPostExecute.
						url = jsonObject.getString("fileName");
						response = "true";
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				return response;
			}

			@Override
			protected void onPostExecute(String response) {
				super.onPostExecute(response);

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					// Cleared so the next task builds a fresh dialog with its own message.
					progressDialog =null;
				}

				if (!response.equalsIgnoreCase("true")) {
					Toast.makeText(CompleteMyCourseUserDetailsActivity.this,appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),Toast.LENGTH_LONG).show();
				} else {
					// Recorded so collectProfileData submits the server name for this field.
					uploadedFileNames.put(key, url);
					EditText editText = (EditText) innerContainer.findViewWithTag(key);
					// Filling the box makes the field count as set during validation and shows the
					// user which file was sent.
					editText.setText(fileName);
					if (profileImageView != null) {
						// Auth query parameters are joined with & when the name already carries a
						// ?v= query, else with ?: "a.jpg?v=3" becomes "a.jpg?v=3&authToken=…", and
						// "a.jpg" becomes "a.jpg?authToken=…".
						if (url.contains("?v=")) {
							url = url + "&authToken=" + appLevel.getSessionAuthToken() + "&userId=" + appLevel.getUserId() + "&orgId=" + appLevel.getOrganisationId() + "&mobile=mobile";
						} else {
							url = url + "?authToken=" + appLevel.getSessionAuthToken() + "&userId=" + appLevel.getUserId() + "&orgId=" + appLevel.getOrganisationId() + "&mobile=mobile";
						}
						String fileUrl = "https://files.example/readerapi/profile/images/" + url;
						// Integer.MIN_VALUE equals Glide's Target.SIZE_ORIGINAL, so the preview is
						// loaded at its full size.
						imageLoader.load(fileUrl).transition(DrawableTransitionOptions.withCrossFade()).override(Integer.MIN_VALUE).into(profileImageView);
						profileImageView.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				AppLogger.logInfo("UpdateprofilePicTask", "Task onPreExecute ");
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(CompleteMyCourseUserDetailsActivity.this);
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
			Bitmap myBitmap = null;
			Uri uri = null;
			String path = "";
			String picturePath = "";
			if (data.getData() != null) {
				uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };

				// Resolves the picked content URI to a file path through the MediaStore DATA
				// column; when the column is absent or the cursor is empty, the path stays empty
				// and nothing is decoded.
				Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
				if (cursor != null) {
					try {
						int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						if (column_index >= 0 && cursor.moveToFirst())
							picturePath = cursor.getString(column_index);
					} finally {
						cursor.close();
					}
					if (picturePath != null && picturePath.length() > 0) {
						// Keeps only the file name after the last slash for the upload.
						path = picturePath.substring(picturePath.lastIndexOf("/") + 1);

						BitmapFactory.Options options = new BitmapFactory.Options();
						// A first decode with inJustDecodeBounds reads only the dimensions so the
						// sample size can be chosen before pixels are loaded.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(picturePath, options);
						int scale = AppUtils.calculateInSampleSize(options, 120, 120);
						// The sample size aimed at about 120x120 is capped at 8; for example a
						// computed 16 is cut to 8, so a large image is shrunk less and decodes
						// larger.
						if (scale > 8) {
							scale = 8;
						}
						options.inSampleSize = scale;
						options.inJustDecodeBounds = false;
						myBitmap = BitmapFactory.decodeFile(picturePath, options);
					}
				}

				String fileType = "image/jpeg";

				if (myBitmap != null &&  !path.isEmpty() && uploadFieldKey!= null && uploadFieldKey.length() > 0) {
					// The upload also requires a non-empty key from pickImage. The last extension
					// is swapped for .jpg to match the JPEG bytes: "a.b.png" becomes "a.b.jpg" and
					// "photo" becomes "photo.jpg"; quality 100 is passed to the encoder.
					uploadFile(uploadFieldKey,path.replaceFirst("\\.[^.]*$", "") + ".jpg", fileType, AppUtils.bitmapToJpegBytes(myBitmap, 100));
				}

			}

			// Also shown when the result had no data URI or the path could not be decoded.
			if (myBitmap == null) {
				Toast.makeText(CompleteMyCourseUserDetailsActivity.this,appLevel.getLocalizedString(R.string.unsupported_file_alert, "unsupported_file_alert"), Toast.LENGTH_LONG).show();
			}

		}
	}

	@Override
	public void onBackPressed() {
		// While a required field is missing, back presses are ignored and the screen stays open.
		if (allRequiredFilled) {
			HomeScreenActivity.profileCompletionSkipped = true;
			HomeScreenActivity.fromLibrary = true;
			super.onBackPressed();
		}
	}

}
