/*
 * A Robolectric test that follows the app from launch: the splash screen hands over to the welcome
 * screen. The test checks the single pager page and the hidden skip and get-started buttons. It
 * then checks that the log-in and sign-up labels each start their screen with the expected extras.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseWelcomeScreenActivityTest {

    @Test
    public void welcomeOffersLoginAndSignUp() throws Exception {
        backend();
        // An ACTION_MAIN intent starts the splash screen the way the launcher does.
        SplashScreenActivity splash = launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        // The splash screen finishes once it has started its next screen, which nextScreen then
        // returns.
        waitFor(splash::isFinishing);
        Intent start = nextScreen(splash);
        assertEquals(CourseWelcomeScreenActivity.class.getName(), start.getComponent().getClassName());

        CourseWelcomeScreenActivity welcome = launch(CourseWelcomeScreenActivity.class, start);
        // The pager holds one page, and that page carries the welcome text and both buttons.
        assertEquals(1, ((ViewPager) welcome.findViewById(R.id.welcome_screen_pager)).getAdapter().getCount());
        String shown = texts(welcome.findViewById(R.id.welcome_screen_pager));
        assertTrue(shown, shown.contains("Welcome\n") && shown.contains("Sign Up\n") && shown.contains("Already a user? Log in\n"));
        assertEquals(View.GONE, welcome.findViewById(R.id.skip_button).getVisibility());
        assertEquals(View.GONE, welcome.findViewById(R.id.get_started).getVisibility());

        welcome.findViewById(R.id.login_label).performClick();
        Intent login = nextScreen(welcome);
        assertEquals(LoginScreenActivity.class.getName(), login.getComponent().getClassName());
        // IS_CART_READY is passed as the string "false", not as a boolean.
        assertEquals("false", login.getStringExtra("IS_CART_READY"));
        // Going to log in also finishes the welcome screen.
        assertTrue(welcome.isFinishing());

        // A fresh welcome screen is launched because the first one finished.
        CourseWelcomeScreenActivity again = launch(CourseWelcomeScreenActivity.class, start);
        again.findViewById(R.id.register_label).performClick();
        Intent signUp = nextScreen(again);
        assertEquals(UserSignUpActivity.class.getName(), signUp.getComponent().getClassName());
        // The default of true makes this prove the extra was sent as false.
        assertFalse(signUp.getBooleanExtra("BOOK_ENTITY_FLAG", true));
    }
}
