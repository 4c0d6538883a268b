/*
 * Lets the current user edit their profile. It builds the form from the organisation's
 * userProfileFields, fills it from the stored user JSON, checks it on save and posts the collected
 * values as one JSON string to the user's profile endpoint. onCreateView creates every view and
 * sets the flags (hasPhone, hasFirstName, isDynamicParameterPresent, isPhoneEnable) that
 * onSaveClick and submitProfile read later. Picking an image goes through openImagePicker and
 * returns in onActivityResult, which sends it either to the avatar upload or to a file-field
 * upload; the server name that upload returns is kept in uploadedFiles for the next save. After
 * creation a zoom animation grows the profile panel out of the thumbnail frame, and zoomOut
 * reverses it and then swaps in ProfileFragment.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.ProfileActivity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import app.network.ApiClient;
import app.network.ApiResponse;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileFragment extends Fragment {

    /**
     * Request codes passed to startActivityForResult. onActivityResult uses them to tell an avatar
     * pick (0) from a file-field pick (1), and they also choose the sampling cap and the JPEG
     * quality.
     */
    private static final int RESULT_LOAD_IMAGE = 0;
    private static final int RESULT_FILE_UPLOAD = 1;

    private String firstName = "";
    private String phoneNumber = "";
    private String phoneHint = "";

    /**
     * Set in onCreateView while it reads userProfileFields, and read again on save, where they
     * decide which keys submitProfile puts into the posted JSON.
     */
    private boolean isDynamicParameterPresent = false;
    private boolean hasPhone = false;
    private boolean hasFirstName = false;
    private boolean isPhoneEnable = true;
    private boolean isPhoneEditable = false;
    /**
     * When true, the phone box is capped at 10 characters and onSaveClick rejects any other
     * length. It is set in onCreateView from the package name resource.
     */
    private boolean hasPhoneMandatory = false;

    /**
     * Public, and set here only to true, when zoomOut ends or is cancelled.
     */
    public boolean zoomedOut;
    /**
     * The animation in progress, or null. zoomIn and zoomOut cancel it first so that two sets
     * never drive the same frame properties, and the listeners clear it when it ends or is
     * cancelled.
     */
    private Animator runningAnimator;
    private int animDuration;
    /**
     * Starting scale computed by zoomIn (thumbnail height over full height). zoomOut reuses it as
     * its end scale, so the panel shrinks back to the size it grew from.
     */
    private float zoomScale;
    private FrameLayout zoomOutFrame;
    private FrameLayout zoomInFrame;
    private LinearLayout container1;
    private ImageView iconImageView;
    private ImageView zoomOutImage;
    private ImageView zoomInImage;
    private CountryCodePicker ccp;
    private EditText phone_number;
    /**
     * Holds the key of the file field the current pick is for, not a path. It is set before the
     * picker opens and read back in onActivityResult.
     */
    private String pathToUploadPic;
    /**
     * Created by whichever task needs it first and reused by the next one; its message is fixed
     * when it is created.
     */
    public ProgressDialog pd;
    private AppSettingsStore userHelperPreferences;
    private RequestManager imageLoader;
    /**
     * Maps a file-field key to the value submitProfile sends for it. At start this is the stored
     * value from the user JSON; after each successful upload it is the server file name that
     * upload returned.
     */
    private HashMap<String, String> uploadedFiles = new HashMap<>();
    private ApplicationLevel appLevel;
    private Spinner states_spinner;
    private LinearLayout mInnerContainer;

    /**
     * Finds the stored state in the state_list array, ignoring case, and returns its position for
     * the spinner. A name that is not in the list yields 0, the first entry.
     */
    private int getStateIndex(String state) {
        String[] states = getResources().getStringArray(R.array.state_list);

        for (byte index = 0; index < states.length; index = (byte) (index + 1)) {
            if (states[index].equalsIgnoreCase(state)) {
                return index;
            }
        }

        return 0;
    }

    /**
     * Closes the soft keyboard for the window the given view belongs to; the view only supplies
     * the window token.
     */
    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    private void onAvatarClick(View v) {
        openImagePicker(RESULT_LOAD_IMAGE);
    }

    /**
     * Click handler of a file field's upload button; it starts the pick for that field's key.
     */
    private void onUploadClick(String fileTag, ImageView imgFile, View v) {
        pickImageFor(fileTag, imgFile);
    }

    /**
     * Opens a date dialog preset to today and writes the choice into the field as year-month-day,
     * with the month and day padded to two digits.
     */
    private void showDatePicker(EditText dateEditText, View v) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getActivity(),
                (view1, Year, Month, dayOfMonth) -> {
                    // The dialog's month is zero-based, so one is added before padding: month 2
                    // and day 5 give "-03-05", and month 10 and day 21 give "-11-21".
                    String formattedMonth = (Month + 1 < 10 ? "0" : "") + (Month + 1);
                    String formattedDay = (dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth);
                    dateEditText.setText(Year + "-" + formattedMonth + "-" + formattedDay);
                },
                year,
                month,
                day
        );

        datePickerDialog.show();
    }

    /**
     * Reads the fixed fields into the member strings, checks the phone and hands the full number
     * to submitProfile. When no phone is shown, or it is locked, an empty number is passed and
     * submitProfile leaves the phone key out.
     */
    private void onSaveClick(EditText editTextFirstName, EditText dummyView, View v) {
        if (hasFirstName) {
            firstName = editTextFirstName.getText().toString();
        }

        if (hasPhone && isPhoneEnable) {
            phoneNumber = phone_number.getText().toString();

            // Length is checked before spaces are removed, so spaces count toward the 10.
            // limitPhoneLength caps input at the same 10 when the phone is mandatory.
            if (hasPhoneMandatory && (phoneNumber.length() != 10)) {
                Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.valid_10_digit_phone_number_alert, "valid_10_digit_phone_number_alert"), Toast.LENGTH_SHORT).show();
                return;
            }

            if (!phoneNumber.isEmpty()) {
                String countryCode = ccp.getSelectedCountryCodeWithPlus();
                // The selected dial code, with its plus sign, is joined to the digits with spaces
                // removed; for example "+1" and "12 34" give "+11234".
                String fullPhoneNumber = countryCode + phoneNumber.replaceAll(" ", "");
                submitProfile(fullPhoneNumber);
            } else {
                // An empty phone only shows an alert and nothing is sent. Focus and keyboard are
                // still cleared below, unlike the early return for a wrong length.
                AppUtils.showAlertDialog(getActivity(), appLevel.getLocalizedString(R.string.error, "error"), appLevel.getLocalizedString(R.string.valid_phone_number_alert, "valid_phone_number_alert"));
            }

        } else {
            submitProfile("");
        }

        // Moving focus to the dummy field takes it off whichever input had it before the keyboard
        // is closed.
        dummyView.requestFocus();
        hideKeyboard(getActivity(), v);
    }

    /**
     * Starts the opening zoom from the thumbnail frame; it is called from a Handler post in
     * onCreateView.
     */
    private void runZoomIntro() {
        zoomIn(zoomOutFrame);
    }

    /**
     * Builds the JSON sent as userData: the GST state when one is chosen, the first name and phone
     * when shown, then every dynamic field read back from mInnerContainer by its key tag. Required
     * fields left empty are gathered into one alert, and in that case nothing is sent.
     */
    private void submitProfile(String fullPhoneNumber) {
        JSONObject jsObj = new JSONObject();

        try {
            // The placeholder entry is compared ignoring case. Any other selection is sent, even
            // when its container is hidden for a non-INR organisation.
            String gstState = states_spinner.getSelectedItem().toString();

            if (!gstState.equalsIgnoreCase("*Select State")) {
                jsObj.put("gstState", states_spinner.getSelectedItem().toString());
            }

            if (hasFirstName) {
                jsObj.put("fname", firstName);
            }

            if (hasPhone && isPhoneEnable) {
                jsObj.put("phone", fullPhoneNumber);
            }

            if (isDynamicParameterPresent) {
                String missingParameters = "";
                // Walks the same userProfileFields list that built the form, so the keys line up
                // with the view tags set in onCreateView.
                JSONArray userProfileArrayJson = userHelperPreferences.getOrganisationResponse().getJSONArray("userProfileFields");

                for (byte index = 0; index < userProfileArrayJson.length(); index = (byte) (index + 1)) {
                    JSONObject tempJson = userProfileArrayJson.getJSONObject(index);

                    boolean isRequired = tempJson.optBoolean("isRequired", false);
                    String keyDisplay = tempJson.getString("key");

                    // fname and phone come from the fixed inputs above, so their entries are
                    // skipped here.
                    if (keyDisplay.equalsIgnoreCase("fname") || keyDisplay.equalsIgnoreCase("phone")) {
                        continue;
                    }

                    // findViewWithTag compares tags with equals, so this lookup is case-sensitive
                    // even though the skip above is not.
                    View viewByTag = mInnerContainer.findViewWithTag(tempJson.getString("key"));

                    // File fields are EditText labels that show the picked file name. The value
                    // sent is what uploadedFiles holds for the key, not the label text.
                    if (viewByTag instanceof EditText && tempJson.has("type") && tempJson.getString("type").equalsIgnoreCase("file")) {
                        EditText editTextByTag = (EditText) viewByTag;

                        if (editTextByTag.getText().length() > 0 || uploadedFiles.containsKey(keyDisplay)) {
                            jsObj.put(keyDisplay, uploadedFiles.get(keyDisplay));
                        } else if (isRequired) {
                            String msg = ", " + tempJson.getString("displayName");
                            missingParameters += msg;
                        }
                    } else if (viewByTag instanceof EditText) {
                        EditText editTextByTag = (EditText) viewByTag;

                        if (editTextByTag.getText().length() > 0) {
                            jsObj.put(keyDisplay, editTextByTag.getText());
                        } else if (isRequired) {
                            String msg = ", " + tempJson.getString("displayName");
                            missingParameters += msg;
                        }
                    } else if (viewByTag instanceof Spinner) {
                        Spinner spinner = (Spinner) viewByTag;

                        // A required list still showing its display name as the first entry counts as unset
                        if (isRequired && spinner.getSelectedItem().toString().equalsIgnoreCase(tempJson.getString("displayName"))) {
                            String msg = ", " + tempJson.getString("displayName");
                            missingParameters += msg;
                        } else {
                            // Any other choice is sent as the selected text, including the
                            // display-name entry of a list that is not required.
                            jsObj.put(keyDisplay, spinner.getSelectedItem().toString());
                        }
                    } else if (viewByTag instanceof RadioGroup) {
                        RadioGroup radioGroup = (RadioGroup) viewByTag;
                        // With nothing checked the id is -1, no child matches it and radioButton
                        // is null. That counts as unfilled only when the field is required.
                        int radioButtonID = radioGroup.getCheckedRadioButtonId();
                        RadioButton radioButton = radioGroup.findViewById(radioButtonID);

                        if (radioButton != null) {
                            jsObj.put(keyDisplay, radioButton.getText().toString());
                        } else if (isRequired) {
                            String msg = ", " + tempJson.getString("displayName");
                            missingParameters += msg;
                        }
                    }
                }

                if (missingParameters.length() != 0) {
                    // Each name was added with a leading ", ", so dropping the first character
                    // turns ", Age, City" into " Age, City" before it goes into the localised
                    // message.
                    missingParameters = missingParameters.substring(1);
                    missingParameters = appLevel.getFormattedLocalizedString(
                            R.string.please_enter_post_parameter,
                            "please_enter_post_parameter",
                            missingParameters
                    );
                    AppUtils.showAlertDialog(getActivity(), appLevel.getLocalizedString(R.string.error, "error"), missingParameters);
                    // Returning here skips the save entirely; the form stays as typed.
                    return;
                }
            }
        } catch (JSONException e) {
            // A JSON error ends the walk early but does not stop the save: whatever was put before
            // it is still posted.
            e.printStackTrace();
        }

        saveProfileToServer(jsObj.toString());
    }

    /**
     * Opens a chooser over ACTION_PICK for images. requestMode becomes the request code that
     * onActivityResult routes on.
     */
    private void openImagePicker(int requestMode) {
        Intent intent = null;

        // From API 23 to 32 storage access is a runtime grant; when it is missing it is requested
        // and the picker is not opened, so the user has to tap again.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 33) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (!AppUtils.hasPermissions(getActivity(), permissions)) {
                ActivityCompat.requestPermissions(getActivity(), permissions, 1);
                return;
            }
            intent = new Intent();
        } else {
            intent = new Intent();
        }

        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, appLevel.getLocalizedString(R.string.select_image, "select_image")), requestMode);
    }

    private void pickImageFor(String fileTag, ImageView imgFileRef) {
        // The key of the file field the picked file is uploaded for, in onActivityResult.
        pathToUploadPic = fileTag;
        openImagePicker(RESULT_FILE_UPLOAD);
    }

    /**
     * Runs on the AsyncTask's background thread and answers with the strings "true" or "false",
     * which onPostExecute compares; any exception counts as "false". The file name carries the
     * current time in milliseconds, as profile_<millis>.png, and a 200 reply also sets
     * HomeScreenActivity's profilePicChanged flag.
     */
    public String saveProfilePicture(String fileType, byte[] data) {
        try {
            String url = "/users/" + appLevel.getUserId() + "/uploadpic";
            String fileName = String.format("profile_%d.png", new Date().getTime());
            HashMap<String, String> params = new HashMap<>();
            ApiResponse response = ApiClient.uploadFile(url, params, data, fileName, fileType);

            if (response.getStatusCode() == 200) {
                HomeScreenActivity.profilePicChanged = true;
                return "true";
            } else {
                return "false";
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return "false";
        }
    }

    /**
     * Replaces any filters already on the phone box with one that stops input at 10 characters,
     * the length onSaveClick demands when the phone is mandatory.
     */
    public void limitPhoneLength() {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(10);
        phone_number.setFilters(filters);
    }

    /**
     * Uploads the new avatar bytes off the main thread behind the shared progress dialog. Any
     * result other than "true" shows a toast.
     */
    public void uploadPictureAsync(final String fileType, final byte[] dataArray) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                return saveProfilePicture(fileType, dataArray);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                if ((pd != null) && pd.isShowing()) {
                    pd.dismiss();
                    // Clearing pd means the next task builds a fresh dialog with its own message.
                    pd = null;
                }

                if (!s.equalsIgnoreCase("true")) {
                    Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                } else {
                    userHelperPreferences.incrementProfilePicVersion();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Reuses a dialog another task left behind, whose message stays whatever it was
                // created with.
                if (pd == null) {
                    pd = new ProgressDialog(getActivity());
                    pd.setCancelable(false);
                    pd.setCanceledOnTouchOutside(false);
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.setMessage(appLevel.getLocalizedString(R.string.updating, "updating"));
                }

                if (!pd.isShowing()) {
                    pd.show();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Uploads a file picked for a dynamic file field; the name the server keeps it under is what submitProfile
     * sends for that field, and the field shows the picked file's name.
     */
    public void uploadFieldAsync(final String key, final String fileName, final String fileType, final byte[] dataArray) {
        new AsyncTask<Void, Void, String>() {
            // Written on the background thread and read in onPostExecute, which AsyncTask runs
            // after doInBackground returns.
            String uploadedFileName;

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    ApiResponse response = ApiClient.uploadFile("/users/" + key + "/uploadField", new HashMap<>(), dataArray, fileName, fileType);
                    if (response.getStatusCode() == 200) {
                        // The reply body must be JSON with a fileName string. If parsing fails,
                        // the exception path returns "false" and nothing is stored.
                        uploadedFileName = new JSONObject(response.getBody()).getString("fileName");
                        return "true";
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return "false";
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (s.equals("true")) {
                    // The map entry is the value submitProfile sends; the label text only shows
                    // which file was picked.
                    uploadedFiles.put(key, uploadedFileName);
                    ((EditText) mInnerContainer.findViewWithTag(key)).setText(fileName);
                } else {
                    Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Posts the profile JSON as the single form parameter userData. Only a 200 status counts as
     * success; if the request throws, the response built locally above is used instead and its
     * status decides.
     */
    private void saveProfileToServer(final String str) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                ApiResponse resData = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> postParams = new HashMap<>();
                postParams.put("userData", str);

                try {
                    String url = "/users/" + appLevel.getUserId() + "/profile";
                    resData = ApiClient.postRequest(url, postParams);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

                return resData.getStatusCode() == 200 ? "true" : "false";
            }

            @Override
            protected void onPostExecute(String result) {
                if ((pd != null) && pd.isShowing()) {
                    // pd is dismissed but kept, so a later task reuses this dialog with its saving
                    // message.
                    pd.dismiss();
                }

                if (result.equals("true")) {
                    Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.profile_updated_msg, "profile_updated_msg"), Toast.LENGTH_LONG).show();
                    try {
                        // The sent JSON is merged into the stored user JSON only after the server
                        // accepts it, so a failed save does not reach the store.
                        userHelperPreferences.mergeUserJson(str);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (pd == null) {
                    pd = new ProgressDialog(getActivity());
                    pd.setCancelable(false);
                    pd.setCanceledOnTouchOutside(false);
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.setMessage(appLevel.getLocalizedString(R.string.saving, "saving"));
                }

                if (!pd.isShowing()) {
                    pd.show();
                }
            }
        }.execute(null, null, null);
    }

    // Grows the zoom-in frame from the thumbnail frame's position and scale to its own
    public void zoomIn(final View thumbnailToScale) {
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }

        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        zoomOutFrame.getGlobalVisibleRect(startBounds);
        zoomInFrame.getGlobalVisibleRect(finalBounds);

        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // The scale at which the full frame matches the thumbnail's height; for example a 100 px
        // thumbnail and a 400 px frame give 0.25. It is kept in zoomScale for zoomOut.
        float startScale = (float) startBounds.height() / finalBounds.height();

        zoomScale = startScale;
        // Only the argument is faded out. The bounds above come from zoomOutFrame, whatever view
        // is passed.
        thumbnailToScale.setAlpha(0f);

        container1.setVisibility(View.INVISIBLE);
        zoomInFrame.setVisibility(View.VISIBLE);

        // A top-left pivot makes scaling grow away from the animated X and Y, so the frame's
        // corner tracks the thumbnail's corner.
        zoomInFrame.setPivotX(0f);
        zoomInFrame.setPivotY(0f);

        AnimatorSet set = new AnimatorSet();
        // Position runs from the thumbnail frame's left and top to the zoom frame's own, and scale
        // runs from startScale to 1, all together.
        set
                .play(ObjectAnimator.ofFloat(zoomInFrame, View.X, zoomOutFrame.getLeft(), zoomInFrame.getLeft()))
                .with(ObjectAnimator.ofFloat(zoomInFrame, View.Y, zoomOutFrame.getTop(), zoomInFrame.getTop()))
                .with(ObjectAnimator.ofFloat(zoomInFrame, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(zoomInFrame, View.SCALE_Y, startScale, 1f));

        set.setDuration(animDuration);
        set.setInterpolator(new DecelerateInterpolator());

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // When the zoom ends, the avatar icon that starts a new pick becomes visible;
                // zoomOut hides it again at its start.
                container1.setVisibility(View.INVISIBLE);
                iconImageView.setVisibility(View.VISIBLE);
                runningAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                runningAnimator = null;
            }
        });

        set.start();
        // Kept so that a later zoomIn or zoomOut can cancel it.
        runningAnimator = set;
    }

    @Override
    public void onActivityResult(int i, int resultCode, Intent intent) {
        super.onActivityResult(i, resultCode, intent);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        String str = "";
        Bitmap bmp = null;

        if (intent.getData() != null) {
            if (i == RESULT_LOAD_IMAGE) {
                imageLoader.asBitmap()
                        .load(intent.getData())
                        .apply(RequestOptions.circleCropTransform())
                        .error(R.drawable.avatar)
                        .into(zoomOutImage);

                imageLoader.asBitmap()
                        .load(intent.getData())
                        .apply(RequestOptions.circleCropTransform())
                        .error(R.drawable.avatar)
                        .into(zoomInImage);
            }

            // The picked item's file path is read from the "_data" column of the returned URI.
            // When no path comes back, the error toast shows and then the unsupported-file toast
            // below.
            String[] array = {"_data"};
            ContentResolver cr = getActivity().getContentResolver();
            Cursor cursor = cr.query(intent.getData(), array, null, null, null);

            if (cursor != null) {
                String imgPath = null;
                try {
                    int i2 = cursor.getColumnIndex("_data");
                    if (i2 >= 0 && cursor.moveToFirst()) {
                        imgPath = cursor.getString(i2);
                    }
                } finally {
                    cursor.close();
                }

                if (imgPath != null && imgPath.length() > 0) {
                    // The part after the last slash is the name shown in the file field; for
                    // example a path ending in /DCIM/photo.jpg gives "photo.jpg".
                    str = imgPath.substring(imgPath.lastIndexOf("/") + 1);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode only reads the image size into options.
                    // calculateInSampleSize then picks a reduction for a 120 by 120 target before
                    // the real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imgPath, options);

                    int inSampleSize = AppUtils.calculateInSampleSize(options, 120, 120);

                    // File-field images are reduced by at most 8, so a computed 16 becomes 8 and
                    // the image is decoded at one eighth of its width and height.
                    if ((i == RESULT_FILE_UPLOAD) && inSampleSize > 8) {
                        inSampleSize = 8;
                    }

                    options.inSampleSize = inSampleSize;
                    options.inJustDecodeBounds = false;
                    bmp = BitmapFactory.decodeFile(imgPath, options);
                } else {
                    Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
            }

            // The bytes sent are JPEG-encoded, so the upload's file type is JPEG.
            String mimeType = "image/jpeg";

            if (i == RESULT_LOAD_IMAGE && bmp != null) {
                // Avatar bytes are JPEG at quality 80; file-field bytes below use quality 100.
                uploadPictureAsync(mimeType, AppUtils.bitmapToJpegBytes(bmp, 80));
            } else if (i == RESULT_FILE_UPLOAD && bmp != null && !str.isEmpty()) {
                // A field upload needs the field key saved by pickImageFor. With none, the decoded
                // image is dropped without a message.
                if (pathToUploadPic != null && pathToUploadPic.length() > 0) {
                    uploadFieldAsync(pathToUploadPic, str, mimeType, AppUtils.bitmapToJpegBytes(bmp, 100));
                }
            }
        }

        // Also reached when the result carried no data URI, so every pick that yields no bitmap
        // ends in the unsupported-file toast.
        if (bmp == null) {
            Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.unsupported_file_alert, "unsupported_file_alert"), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_zoom_fragment, container, false);

        zoomOutFrame = rootView.findViewById(R.id.frame_zoom_out);
        zoomInFrame = rootView.findViewById(R.id.frame_zoom_in);
        container1 = rootView.findViewById(R.id.container_1);
        iconImageView = rootView.findViewById(R.id.icon_image_view);
        zoomOutImage = rootView.findViewById(R.id.zoom_out_image);
        zoomInImage = rootView.findViewById(R.id.zoom_in_image);
        ccp = rootView.findViewById(R.id.ccp);

        LinearLayout phoneNumberContainer = rootView.findViewById(R.id.phone_number_container);
        LinearLayout statesListContainer = rootView.findViewById(R.id.states_list_container);
        states_spinner = rootView.findViewById(R.id.state_spinner);

        appLevel = ApplicationLevel.getInstance();
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // A package name resource containing this marker makes a 10-character phone mandatory.
        boolean isSpecialOrg = getResources().getString(R.string.packageName).contains("sampleinstitute");
        if (isSpecialOrg) {
            hasPhoneMandatory = true;
        }

        userHelperPreferences = AppSettingsStore.getInstance(getActivity());
        imageLoader = Glide.with(getActivity());

        // The v query value comes from the stored profilePicVersion, so a different version gives
        // a different URL for Glide to load.
        String profileImageUrl = "https://server.example/readerapi/profile/"
                + appLevel.getUserId()
                + "/thumb?&v=" + userHelperPreferences.getUserJsonString("profilePicVersion");

        imageLoader.asBitmap()
                .load(profileImageUrl)
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .into(zoomOutImage);

        imageLoader.asBitmap()
                .load(profileImageUrl)
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .into(zoomInImage);

        iconImageView.setOnClickListener(this::onAvatarClick);

        mInnerContainer = rootView.findViewById(R.id.inner_container);

        final EditText editTextFirstName = rootView.findViewById(R.id.first_name);
        EditText editTextEmail = rootView.findViewById(R.id.edit_profile_email);
        Button saveButton = rootView.findViewById(R.id.save_button);
        phone_number = rootView.findViewById(R.id.edit_profile_phone);
        final EditText DummyEditText = rootView.findViewById(R.id.dummy_view);

        editTextFirstName.setHint(appLevel.getLocalizedString(R.string.name, "name"));
        editTextEmail.setHint(appLevel.getLocalizedString(R.string.email, "email"));
        phone_number.setHint(appLevel.getLocalizedString(R.string.phone, "phone"));
        saveButton.setText(appLevel.getLocalizedString(R.string.save, "save"));

        try {
            JSONObject jsonObject = userHelperPreferences.getOrganisationResponse();
            String userJsonString = userHelperPreferences.getUserJson();
            JSONObject userJson = new JSONObject(userJsonString);

            String countryCode = userHelperPreferences.getOrganisationCountryCode();

            // The GST state list is shown only for organisations whose country code is INR, and
            // there the stored state is preselected.
            if (countryCode.equals("INR")) {
                statesListContainer.setVisibility(View.VISIBLE);
                if (userJson.has("gstState")) {
                    String State = userJson.getString("gstState");
                    states_spinner.setSelection(getStateIndex(State));
                }
            } else {
                statesListContainer.setVisibility(View.GONE);
            }

            if (jsonObject.has("userProfileFields")) {
                LayoutInflater inflater1 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                JSONArray fieldsArray = jsonObject.getJSONArray("userProfileFields");

                int editTextWidth = AppUtils.dpToPx(getActivity(), getResources().getInteger(R.integer.login_screen_editbox_width));
                int editTextHeight = AppUtils.dpToPx(getActivity(), 40);

                LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(editTextWidth, editTextHeight);
                editTextParams.setMargins(0, 10, 0, 15);

                // Every field, whatever its type, marks the form as dynamic and turns on the
                // first-name box. So the name input appears only when the organisation lists at
                // least one field.
                for (byte i = 0; i < fieldsArray.length(); i = (byte) (i + 1)) {
                    isDynamicParameterPresent = true;
                    hasFirstName = true;
                    editTextFirstName.setVisibility(View.VISIBLE);

                    JSONObject fieldObject = fieldsArray.getJSONObject(i);
                    String fieldKey = fieldObject.getString("key");

                    // isEditable defaults to true. The views below apply it only when a value is
                    // already stored, so a field with no stored value stays editable.
                    boolean isEditable = fieldObject.optBoolean("isEditable", true);

                    // The phone field uses the fixed phone input instead of a generated view
                    if (fieldKey.equalsIgnoreCase("phone")) {
                        hasPhone = true;
                        phoneHint = fieldObject.getString("displayName");
                        isPhoneEditable = isEditable;
                        continue;
                    }

                    if (fieldObject.has("type") && fieldObject.getString("type").equalsIgnoreCase("list")) {
                        LinearLayout spinnerContainer = (LinearLayout) inflater1.inflate(R.layout.dynamic_spinner, null);
                        spinnerContainer.setLayoutParams(editTextParams);

                        Spinner spinner = spinnerContainer.findViewById(R.id.list_spinner);
                        spinner.setTag(fieldKey);

                        JSONArray listValuesJson = fieldObject.getJSONArray("listValues");
                        List<String> spinnerList = AppUtils.combineStrings(fieldObject.getString("displayName"), listValuesJson);
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerList);

                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);

                        if (userJson.has(fieldKey)) {
                            // indexOfIgnoreCase maps the stored value back to its position in the
                            // list.
                            spinner.setSelection(AppUtils.indexOfIgnoreCase(userJson.getString(fieldKey), spinnerList));
                            spinner.setEnabled(isEditable);
                        }

                        mInnerContainer.addView(spinnerContainer);
                        continue;
                    }

                    if (fieldObject.has("type") && fieldObject.getString("type").equalsIgnoreCase("radio")) {
                        LinearLayout radioContainer = (LinearLayout) inflater1.inflate(R.layout.dynamic_radio_button_container, null);

                        int radioWidth = AppUtils.dpToPx(getActivity(), getResources().getInteger(R.integer.login_screen_editbox_width));
                        LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(radioWidth, -2);
                        radioParams.setMargins(5, 0, 0, 15);
                        radioContainer.setLayoutParams(radioParams);

                        TextView radioLabel = radioContainer.findViewById(R.id.radio_button_label);
                        radioLabel.setText(fieldObject.getString("displayName"));

                        RadioGroup radioGroup = radioContainer.findViewById(R.id.radio_group);
                        radioGroup.setTag(fieldKey);

                        boolean isLoggedIn = userJson.has(fieldKey);
                        JSONArray radioListValues = fieldObject.getJSONArray("listValues");

                        for (byte j = 0; j < radioListValues.length(); j = (byte) (j + 1)) {
                            RadioButton button = new RadioButton(getActivity());
                            // Each button gets a fresh id, so the group can track the checked one
                            // and submitProfile can find it with findViewById.
                            button.setId(View.generateViewId());
                            button.setText(radioListValues.getString(j));

                            // The stored value checks the matching button, ignoring case.
                            if (isLoggedIn && radioListValues.getString(j).equalsIgnoreCase(userJson.getString(fieldKey))) {
                                button.setChecked(true);
                            }

                            radioGroup.addView(button);
                        }

                        if (isLoggedIn) {
                            radioGroup.setEnabled(isEditable);
                        }

                        mInnerContainer.addView(radioContainer);
                        continue;
                    }

                    if (fieldObject.has("type") && fieldObject.getString("type").equalsIgnoreCase("file")) {
                        // A stored value for a file field is kept in uploadedFiles, so it is sent
                        // again on save when no new file is picked.
                        boolean hasProfileImage = userJson.has(fieldKey);
                        LinearLayout fileUploadContainer = (LinearLayout) inflater1.inflate(R.layout.dynamic_file_upload_container, null);

                        int fileUploadWidth = AppUtils.dpToPx(getActivity(), getResources().getInteger(R.integer.login_screen_editbox_width));
                        LinearLayout.LayoutParams fileUploadParams = new LinearLayout.LayoutParams(fileUploadWidth, -2);
                        fileUploadParams.setMargins(0, 25, 0, 20);
                        fileUploadContainer.setLayoutParams(fileUploadParams);

                        ImageView fileImageView = fileUploadContainer.findViewById(R.id.img_file);
                        EditText uploadLabel = fileUploadContainer.findViewById(R.id.upload_button_label);
                        Button uploadButton = fileUploadContainer.findViewById(R.id.dynamic_upload_button);
                        uploadLabel.setHint(fieldObject.getString("displayName"));
                        uploadLabel.setTag(fieldKey);

                        if (hasProfileImage) {
                            String imageUrl = userJson.getString(fieldKey);
                            uploadedFiles.put(fieldKey, imageUrl);

                            // Session query parameters are appended with & when the stored value
                            // already carries a ?v= query, and with ? otherwise.
                            if (imageUrl.contains("?v=")) {
                                imageUrl = imageUrl + "&authToken=" + appLevel.getSessionAuthToken() + "&userId=" + appLevel.getUserId() + "&orgId=" + appLevel.getOrganisationId() + "&mobile=mobile";
                            } else {
                                imageUrl = imageUrl + "?authToken=" + appLevel.getSessionAuthToken() + "&userId=" + appLevel.getUserId() + "&orgId=" + appLevel.getOrganisationId() + "&mobile=mobile";
                            }

                            String fullImageUrl = "https://server.example/readerapi/profile/images/" + imageUrl;

                            imageLoader.load(fullImageUrl)
                                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                                    .override(Integer.MIN_VALUE)
                                    .into(fileImageView);

                            fileImageView.setVisibility(View.VISIBLE);
                            // The upload button is locked only when a file already exists and the
                            // field is not editable; with no file it keeps its default state.
                            uploadButton.setEnabled(isEditable);

                            if (isEditable) {
                                uploadButton.setAlpha(1.0f);
                            } else {
                                uploadButton.setAlpha(0.4f);
                            }
                        } else {
                            fileImageView.setVisibility(View.GONE);
                        }

                        // The click passes this field's key through onUploadClick to pickImageFor,
                        // which is how onActivityResult knows which field the file is for.
                        uploadButton.setOnClickListener(v -> onUploadClick(fieldKey, fileImageView, v));
                        mInnerContainer.addView(fileUploadContainer);
                        continue;
                    }

                    // Any other type becomes a text box tagged with the key.
                    EditText dynamicEditText = (EditText) inflater1.inflate(R.layout.dynamic_edit_text, null);
                    dynamicEditText.setLayoutParams(editTextParams);
                    dynamicEditText.setTag(fieldKey);
                    dynamicEditText.setHint(fieldObject.getString("displayName"));

                    // Here type is read with getString, so a field without a type throws
                    // JSONException. The catch below then ends the loop, and the later fields are
                    // not built.
                    if (fieldObject.getString("type").equalsIgnoreCase("number")) {
                        dynamicEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else {
                        dynamicEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    }

                    if (fieldObject.getString("type").equalsIgnoreCase("date")) {
                        // Date fields take no focus, so a tap opens the picker instead of the
                        // keyboard and the text is set only through it.
                        dynamicEditText.setFocusable(false);
                        dynamicEditText.setOnClickListener(v -> showDatePicker(dynamicEditText, v));
                    }

                    if (userJson.has(fieldKey) && !userJson.getString(fieldKey).isEmpty()) {
                        dynamicEditText.setText(userJson.getString(fieldKey));
                    }

                    if (!dynamicEditText.getText().toString().isEmpty()) {
                        dynamicEditText.setEnabled(isEditable);
                    }

                    mInnerContainer.addView(dynamicEditText);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The phone input is set up only when userProfileFields contains a phone entry.
        if (hasPhone) {
            ccp.s(phone_number);
            // The picker's default country comes from AppUtils.getPhoneCountryCode before the
            // stored number is split.
            ccp.setDefaultCountryUsingNameCodeAndApply(AppUtils.getPhoneCountryCode(getActivity()));

            String phone = userHelperPreferences.getUserJsonString("phone");

            if (!phone.isEmpty()) {
                String countryCode = ccp.getSelectedCountryCodeWithPlus();

                // A stored number that starts with the selected dial code is shown without it; for
                // example "+11234" with "+1" shows "1234".
                if (phone.startsWith(countryCode)) {
                    phone_number.setText(phone.replace(countryCode, ""));
                } else {
                    phone_number.setText(phone);
                }
            } else {
                phone_number.setHint(phoneHint);
            }

            phoneNumberContainer.setVisibility(View.VISIBLE);

            if (hasPhoneMandatory) {
                limitPhoneLength();
            }

            boolean isPhoneVerified = userHelperPreferences.getUserJsonBoolean("phoneVerified");

            // A verified phone is locked; a stored one stays editable only if the field allows it
            boolean isEnabled = (!isPhoneVerified && (phone_number.getText().toString().isEmpty() || isPhoneEditable));

            // isPhoneEnable copies this, so onSaveClick and submitProfile skip a locked phone and
            // never resend it.
            phone_number.setEnabled(isEnabled);
            ccp.setClickable(isEnabled);
            isPhoneEnable = isEnabled;
        } else {
            phoneNumberContainer.setVisibility(View.GONE);
        }

        if (hasFirstName) {
            editTextFirstName.setText(userHelperPreferences.getUserJsonString("fname"));
        }

        editTextEmail.setText(userHelperPreferences.getUserEmailWithoutAlias());
        saveButton.setOnClickListener(v -> onSaveClick(editTextFirstName, DummyEditText, v));

        // Posted with a short delay rather than run here, since the frames are not yet laid out
        // while onCreateView runs and their visible bounds would be empty.
        new Handler().postDelayed(() -> runZoomIntro(), 10);

        return rootView;
    }

    /**
     * Shrinks the zoom frame back to the thumbnail frame's position and the scale zoomIn stored,
     * hiding the avatar icon first. Only a finished run navigates: it replaces this fragment with
     * ProfileFragment, resets ProfileActivity.backPressHandled and sets the title. A cancelled run
     * just restores the visibility.
     */
    public void zoomOut() {
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }
        iconImageView.setVisibility(View.INVISIBLE);

        AnimatorSet set = new AnimatorSet();
        // Each animator has only an end value, so it starts from wherever the frame is now. That
        // lets a zoom-out begin midway through a cancelled zoom-in.
        set
                .play(ObjectAnimator.ofFloat(zoomInFrame, View.X, zoomOutFrame.getLeft()))
                .with(ObjectAnimator.ofFloat(zoomInFrame, View.Y, zoomOutFrame.getTop()))
                .with(ObjectAnimator.ofFloat(zoomInFrame, View.SCALE_X, zoomScale))
                .with(ObjectAnimator.ofFloat(zoomInFrame, View.SCALE_Y, zoomScale));

        set.setDuration(animDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                zoomInFrame.setVisibility(View.INVISIBLE);
                container1.setVisibility(View.VISIBLE);
                zoomOutFrame.setAlpha(1f);
                zoomedOut = true;
                runningAnimator = null;

                Fragment profileFragment = new ProfileFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, profileFragment);
                transaction.commit();
                ProfileActivity.backPressHandled = false;
                requireActivity().setTitle(appLevel.getLocalizedString(R.string.myprofile, "myprofile"));
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                zoomInFrame.setVisibility(View.INVISIBLE);
                container1.setVisibility(View.VISIBLE);
                zoomOutFrame.setAlpha(1f);
                zoomedOut = true;
                runningAnimator = null;
            }
        });
        set.start();
        runningAnimator = set;
    }
}
