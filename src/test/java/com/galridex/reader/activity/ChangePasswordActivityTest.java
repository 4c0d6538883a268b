/*
 * Checks the change password screen from the profile. One helper fills the current, new and
 * confirm fields and presses save. Each rejected attempt is checked against the field's error, and
 * the screen must stay open. A valid change must close the screen and store the new password both
 * in the server's user record and in the credentials saved on the device.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Test
    public void theNewPasswordIsSavedOnTheServerAndTheDevice() throws Exception {
        backend();
        // Signs in with the current password, which the first rejected attempt below gets wrong on
        // purpose.
        signIn("kiran@example.com", "Change123");
        ProfileActivity profile = launch(ProfileActivity.class, new Intent());
        profile.findViewById(R.id.profile_change_password_view).performClick();
        ChangePasswordActivity change = launch(ChangePasswordActivity.class, nextScreen(profile));

        // A wrong current password is flagged on its own field even though the new pair is valid
        // and matches.
        submit(change, "Wrong1234", "Changed456", "Changed456");
        assertNotNull(((TextInputLayout) change.findViewById(R.id.input_layout_current_password)).getError());
        // All lower case with no upper-case letter breaks the rule, and the new-password field
        // shows the full rule text.
        submit(change, "Change123", "changed456", "changed456");
        String rule = "The password must have 8 to 30 characters (letters, digits, spaces and # $ @ ! % & * ? only),"
                + " with an upper-case letter, a lower-case letter and a digit.";
        assertEquals(rule, String.valueOf(((TextInputLayout) change.findViewById(R.id.input_layout_new_password)).getError()));
        // An underscore is not among the allowed characters, and the message says so.
        submit(change, "Change123", "Lotus_2024x", "Lotus_2024x");
        assertEquals(rule, String.valueOf(((TextInputLayout) change.findViewById(R.id.input_layout_new_password)).getError()));
        // A new password and confirmation that differ are flagged on the confirmation field.
        submit(change, "Change123", "Changed456", "Changed789");
        assertNotNull(((TextInputLayout) change.findViewById(R.id.input_layout_confirm_new_password)).getError());
        // None of the rejected attempts closed the screen.
        assertFalse(change.isFinishing());

        submit(change, "Change123", "Changed456", "Changed456");
        // The save goes to the server, so the test waits for the screen to close before checking
        // both stores.
        waitFor(change::isFinishing);
        assertEquals("Changed456", AccountsData.user("user-4").getString("password"));
        // The device's saved login credentials hold the new password too, so a later automatic
        // sign-in does not use the old one.
        assertEquals("Changed456", AppSettingsStore.getInstance(change).getLoginCredentials().get("password"));
    }

    /**
     * Sets all three fields on every call, so each attempt replaces the values left by the
     * previous one.
     */
    private static void submit(ChangePasswordActivity change, String current, String newPassword, String confirm) {
        ((EditText) change.findViewById(R.id.current_password)).setText(current);
        ((EditText) change.findViewById(R.id.new_password)).setText(newPassword);
        ((EditText) change.findViewById(R.id.confirm_new_password)).setText(confirm);
        // Save validates the fields first and only then sends the change.
        change.findViewById(R.id.save_password_button).performClick();
    }
}
