/*
 * Checks that a signed-in user whose stored account lacks sign-up fields is sent to a completion
 * form on the next app start, not straight on. The splash screen routes to that form, which opens
 * prefilled with the known first name. A first submit without a valid phone number is refused with
 * a toast. After the phone number and city are filled in, submitting leads to the home screen on
 * its My Courses tab, and the backend record holds the new password and city.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompleteUserDetailsActivityTest {

    /** The next start of the app, for a signed-in user whose record lacks sign-up fields, asks for them first. */
    @Test
    public void theSignUpDetailsAreCompletedAndMyCoursesOpens() throws Exception {
        backend();
        // Signing in first leaves a stored session, which is what makes the splash screen route a
        // returning user.
        signIn("uma@example.com", "Welcome123");
        SplashScreenActivity splash = launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(splash::isFinishing);
        // The splash screen's next started intent decides where the returning user lands.
        Intent start = nextScreen(splash);
        assertEquals(CompleteUserDetailsActivity.class.getName(), start.getComponent().getClassName());
        CompleteUserDetailsActivity complete = launch(CompleteUserDetailsActivity.class, start);
        // Fields the account already has are filled in before the user types anything.
        assertEquals("Uma", ((EditText) complete.findViewById(R.id.fname)).getText().toString());

        ((EditText) complete.findViewById(R.id.signup_password)).setText("Welcome456");
        // Only the password has been changed, so validation stops at the phone number and shows
        // its alert as a toast.
        complete.findViewById(R.id.signup_button).performClick();
        assertEquals(complete.getString(R.string.valid_phone_number_alert), ShadowToast.getTextOfLatestToast());

        ((EditText) complete.findViewById(R.id.phone_number_edt)).setText("9000000009");
        ((EditText) complete.findViewById(R.id.inner_container).findViewWithTag("city")).setText("Udaipur");
        // Each call takes one queued started intent, and the loop ends when the queue is empty, so
        // the wait below sees only the intent this submit produces.
        while (nextScreen(complete) != null) {
            // The screens started before this one (home, after signing in) are not what this test waits for.
        }
        complete.findViewById(R.id.signup_button).performClick();
        // A one-element array lets the lambda store the intent it polls for, since a local
        // variable captured by a lambda must stay effectively final.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextScreen(complete)) != null);

        assertEquals(HomeScreenActivity.class.getName(), next[0].getComponent().getClassName());
        // The extra tells the home screen which tab to open.
        assertEquals("My Courses", next[0].getStringExtra("GO_TO_TAB"));
        assertEquals("Welcome456", AccountsData.user("user-9").getString("password"));
        assertEquals("Udaipur", AccountsData.user("user-9").getString("city"));
    }
}
