/*
 * Tests sign-up as the login screen opens it, against the test backend. fill sets the fixed fields
 * and the organisation's extra city field, found by its tag; the tests then read the new user from
 * the backend's users data and the app settings store. One test turns on phone verification in
 * shared organisation data and switches it back off in a finally block, so later tests see the
 * default. Another test checks the dialog for a missing field and the toast for an email that
 * already has an account.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.dialog;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.startApp;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.OtpBottomSheetDialog;
import com.galridex.reader.utility.AppSettingsStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class UserSignUpActivityTest {

    @Test
    public void signUpWithTheOrganisationsFieldsOpensHomeSignedIn() throws Exception {
        backend();
        UserSignUpActivity signUp = openSignUp();
        fill(signUp, "Neha", "neha@example.com", "Reading123", "9000000011", "Nagpur");
        signUp.findViewById(R.id.signup_button).performClick();
        // The screen finishes only once sign-up is complete.
        waitFor(signUp::isFinishing);

        JSONObject neha = userByEmail("neha@example.com");
        assertEquals("Nagpur", neha.getString("city"));
        // Phone verification is off for the organisation by default, so the phone stays
        // unverified.
        assertFalse(neha.getBoolean("phoneVerified"));
        AppSettingsStore store = AppSettingsStore.getInstance(signUp);
        assertTrue(store.isLoggedIn());
        assertEquals("Neha", store.getUserJsonString("fname"));
        assertEquals(HomeScreenActivity.class.getName(), nextScreen(signUp).getComponent().getClassName());
    }

    @Test
    public void signUpAsksForThePhoneOtpWhenTheOrganisationVerifiesPhones() throws Exception {
        backend();
        // Organisation data is shared across tests, hence the reset in the finally block.
        AccountsData.organisation().put("userMobileVerify", true);
        try {
            UserSignUpActivity signUp = openSignUp();
            fill(signUp, "Omar", "omar@example.com", "Reading123", "9000000012", "Indore");
            signUp.findViewById(R.id.signup_button).performClick();
            // The OTP sheet is the first fragment added to the sign-up screen.
            waitFor(() -> !signUp.getSupportFragmentManager().getFragments().isEmpty());
            OtpBottomSheetDialog sheet = (OtpBottomSheetDialog) signUp.getSupportFragmentManager().getFragments().get(0);
            // The status line is shown once the code has been sent.
            waitFor(() -> sheet.getView().findViewById(R.id.otp_status_textview).getVisibility() == View.VISIBLE);

            // A wrong code is refused on the phone; the code the text message carries signs up with a verified phone.
            EditText otp = sheet.getView().findViewById(R.id.otp_edittext);
            // The code used always differs from the one sent: if 000000 was sent, 111111 is typed
            // instead.
            otp.setText("000000".equals(AccountsData.lastOtp()) ? "111111" : "000000");
            sheet.getView().findViewById(R.id.submit_otp_button).performClick();
            // The toast text is the app's invalid_otp string.
            assertEquals(signUp.getString(R.string.invalid_otp), ShadowToast.getTextOfLatestToast());
            otp.setText(AccountsData.lastOtp());
            sheet.getView().findViewById(R.id.submit_otp_button).performClick();
            waitFor(signUp::isFinishing);

            JSONObject omar = userByEmail("omar@example.com");
            assertTrue(omar.getBoolean("phoneVerified"));
            // The phone is compared by its end, so any prefix stored before the number is allowed.
            assertTrue(omar.getString("phone").endsWith("9000000012"));
        } finally {
            AccountsData.organisation().put("userMobileVerify", false);
        }
    }

    @Test
    public void missingFieldsAndTakenEmailsAreRefused() throws Exception {
        backend();
        UserSignUpActivity signUp = openSignUp();
        // Phone and city are left empty; the dialog is checked only for naming City.
        fill(signUp, "Asha", "asha@example.com", "Reading123", "", "");
        signUp.findViewById(R.id.signup_button).performClick();
        assertNotNull(dialog());
        assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).contains("City"));

        dialog().dismiss();
        ((EditText) signUp.findViewById(R.id.inner_container).findViewWithTag("city")).setText("Pune");
        signUp.findViewById(R.id.signup_button).performClick();
        // The email already belongs to an account in the backend data, so the server refuses it
        // and the toast appears after the call returns.
        waitFor(() -> "An account with this email already exists".equals(ShadowToast.getTextOfLatestToast()));
        // The refused sign-up leaves the screen open.
        assertFalse(signUp.isFinishing());
    }

    /** The sign-up screen as the login screen's Sign Up button opens it from the app's start. */
    public static UserSignUpActivity openSignUp() throws Exception {
        // startApp gives the intent the app starts with, which opens the login screen.
        LoginScreenActivity login = launch(LoginScreenActivity.class, startApp());
        login.findViewById(R.id.signUpButton).performClick();
        return launch(UserSignUpActivity.class, nextScreen(login));
    }

    public static void fill(UserSignUpActivity signUp, String name, String email, String password, String phone,
                            String city) {
        ((EditText) signUp.findViewById(R.id.fname)).setText(name);
        ((EditText) signUp.findViewById(R.id.signup_email)).setText(email);
        ((EditText) signUp.findViewById(R.id.signup_password)).setText(password);
        ((EditText) signUp.findViewById(R.id.phone_number_edt)).setText(phone);
        // The extra fields sit in inner_container and are found by tag, not by id.
        LinearLayout fields = signUp.findViewById(R.id.inner_container);
        ((EditText) fields.findViewWithTag("city")).setText(city);
    }

    /**
     * Scans the backend's users in order and returns the first with this email, or null if there
     * is none.
     */
    private static JSONObject userByEmail(String email) throws Exception {
        JSONArray users = Backend.get().data().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equals(email)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }
}
