/*
 * Exercises the login screen against the test backend: a successful sign-in, the server's refusal
 * messages, local field checks, the sign-up offer for an unknown email, and the forgot-password
 * flow. Tests reach the screen from startApp() through launch, type into the email and password
 * fields, and click a button. They then read the next started intent with nextScreen or poll with
 * waitFor for the alert dialog that the asynchronous server reply opens. The submit helper bundles
 * the launch, typing and click that most tests repeat.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.dialog;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.startApp;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenActivityTest {

    @Test
    public void goodCredentialsOpenHomeWithTheSessionSaved() throws Exception {
        backend();
        LoginScreenActivity login = signIn("asha@example.com", "reader123");

        assertTrue(AppSettingsStore.getInstance(login).isLoggedIn());
        // The server's id for this account is also held on the ApplicationLevel singleton, not
        // only in the settings store.
        assertEquals("user-1", ApplicationLevel.getInstance().getUserId());
        assertEquals(HomeScreenActivity.class.getName(), nextScreen(login).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersRefusal() throws Exception {
        backend();
        LoginScreenActivity login = submit("asha@example.com", "not-her-password");
        // The refusal comes back from the server asynchronously, so the dialog is polled for
        // rather than read right after the click.
        waitFor(() -> dialog() != null);

        assertEquals("Wrong password", String.valueOf(shadowOf(dialog()).getMessage()));
        // After a refused password the screen stays open and no session is saved.
        assertFalse(login.isFinishing());
        assertFalse(AppSettingsStore.getInstance(login).isLoggedIn());
    }

    @Test
    public void emptyFieldsAndUnknownEmailsAreRefused() throws Exception {
        backend();
        LoginScreenActivity login = submit("", "reader123");
        // An empty email is caught locally: the email field's layout shows an error and no dialog
        // appears.
        assertTrue(String.valueOf(((TextInputLayout) login.findViewById(R.id.input_layout_email)).getError()).length() > 0);
        assertNull(dialog());

        ((EditText) login.findViewById(R.id.emailId)).setText("nobody@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("");
        login.findViewById(R.id.loginButton).performClick();
        // With an email present but an empty password, the error moves to the password field.
        assertTrue(String.valueOf(((TextInputLayout) login.findViewById(R.id.input_layout_password)).getError()).length() > 0);

        // An unknown email is refused by the server; the dialog offers to sign up instead.
        ((EditText) login.findViewById(R.id.password)).setText("reader123");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> dialog() != null);
        assertEquals("No account is registered with this email", String.valueOf(shadowOf(dialog()).getMessage()));
        // The positive button takes up the sign-up offer; idling the main looper runs the posted
        // work before the started intent is read.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UserSignUpActivity.class.getName(), nextScreen(login).getComponent().getClassName());
    }

    @Test
    public void forgotPasswordStartsAResetForARegisteredEmail() throws Exception {
        backend();
        LoginScreenActivity login = launch(LoginScreenActivity.class, startApp());
        ((EditText) login.findViewById(R.id.emailId)).setText("ravi@example.com");
        login.findViewById(R.id.forgotPassword).performClick();
        // The neutral button of the forgot-password dialog sends the reset for the email typed in
        // the field, and the confirmation that follows names that email.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> dialog() != null && String.valueOf(shadowOf(dialog()).getMessage()).contains("ravi@example.com"));

        // The server stored a reset token on the account, which shows that the request reached it.
        assertTrue(AccountsData.user("user-2").has("resetToken"));

        // An email no account holds gets the code's error message.
        dialog().dismiss();
        ((EditText) login.findViewById(R.id.emailId)).setText("nobody@example.com");
        login.findViewById(R.id.forgotPassword).performClick();
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The wait checks the title so it ends only once the error dialog, not the earlier
        // confirmation, is the latest one.
        waitFor(() -> dialog() != null && String.valueOf(shadowOf(dialog()).getTitle()).equals(login.getString(R.string.error)));
        assertEquals(login.getString(R.string.no_user_exist_msg), String.valueOf(shadowOf(dialog()).getMessage()));
    }

    /** The login screen reached from the app's start, with the given email and password submitted. */
    private static LoginScreenActivity submit(String email, String password) throws Exception {
        LoginScreenActivity login = launch(LoginScreenActivity.class, startApp());
        ((EditText) login.findViewById(R.id.emailId)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Returns without waiting, so each caller decides whether to poll for a dialog or to check
        // field errors at once.
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }
}
