/*
 * Signs a user in and drives the verification screen for email, then, with the IS_MOBILE extra,
 * for the phone. The email test reads the real code from the accounts data, and the phone test
 * uses the last OTP sent. Each test first enters a code that cannot match and checks the rejection
 * message. It then enters the real code and expects the screen to finish, with the verified flag
 * set both in the backend's user record and in the locally stored user JSON.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.dialog;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerifyEmailActivityTest {

    @Test
    public void theMailedCodeVerifiesTheEmail() throws Exception {
        backend();
        signIn("meera@example.com", "Verify123");
        // As AppUtils.promptEmailVerification opens it.
        VerifyEmailActivity verify = launch(VerifyEmailActivity.class, new Intent());
        // The email field is already filled from the signed-in account before anything is typed.
        assertEquals("meera@example.com", ((EditText) verify.findViewById(R.id.email_id)).getText().toString());
        verify.findViewById(R.id.send_code_button).performClick();
        // Child 1 of the flipper is the code-entry page; it only appears after the send request
        // returns, hence the wait.
        waitFor(() -> ((ViewFlipper) verify.findViewById(R.id.verify_email_view_flipper)).getDisplayedChild() == 1);

        String code = AccountsData.user("user-3").getString("emailVerifyCode");
        // Picks a code that cannot match: if the real code is "00000" the wrong one is "11111",
        // otherwise it is "00000".
        enterCode(verify, code.equals("00000") ? "11111" : "00000");
        waitFor(() -> "The verification code is not valid".equals(ShadowToast.getTextOfLatestToast()));
        enterCode(verify, code);
        waitFor(verify::isFinishing);

        assertTrue(AccountsData.user("user-3").getBoolean("emailVerified"));
        // Success has to reach both places: the user record held by the backend and the user JSON
        // kept in app settings.
        assertTrue(AppSettingsStore.getInstance(verify).getUserJsonBoolean("emailVerified"));
    }

    @Test
    public void theTextedOtpVerifiesThePhone() throws Exception {
        backend();
        signIn("meera@example.com", "Verify123");
        // As CourseListFragment opens it when the organisation verifies phones.
        VerifyEmailActivity verify = launch(VerifyEmailActivity.class, new Intent().putExtra("IS_MOBILE", true));
        EditText phone = verify.findViewById(R.id.phone_number_edit);
        assertEquals("9000000003", phone.getText().toString());
        // When opened for a phone, the screen offers no skip.
        assertEquals(View.GONE, verify.findViewById(R.id.skip_button).getVisibility());

        // An empty number must be refused with a dialog. The dialog is dismissed so the next click
        // starts without it.
        phone.setText("");
        verify.findViewById(R.id.send_code_button).performClick();
        assertNotNull(dialog());
        dialog().dismiss();

        phone.setText("9000000003");
        verify.findViewById(R.id.send_code_button).performClick();
        waitFor(() -> ((ViewFlipper) verify.findViewById(R.id.verify_email_view_flipper)).getDisplayedChild() == 1);
        enterCode(verify, "000000".equals(AccountsData.lastOtp()) ? "111111" : "000000");
        // Asserted straight after the click with no wait, so the wrong-OTP toast is expected to
        // show synchronously.
        assertEquals(verify.getString(R.string.invalid_otp), ShadowToast.getTextOfLatestToast());
        enterCode(verify, AccountsData.lastOtp());
        waitFor(verify::isFinishing);

        assertTrue(AccountsData.user("user-3").getBoolean("phoneVerified"));
        assertTrue(AppSettingsStore.getInstance(verify).getUserJsonBoolean("phoneVerified"));
    }

    /**
     * Types the code and presses verify; the caller waits for whichever outcome it expects.
     */
    private static void enterCode(VerifyEmailActivity verify, String code) {
        ((EditText) verify.findViewById(R.id.verification_code)).setText(code);
        verify.findViewById(R.id.verify_code_button).performClick();
    }
}
