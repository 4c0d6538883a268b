/*
 * Drives the logout and after-login message screens end to end under Robolectric. Each test
 * switches an organisation flag in AccountsData, signs in against the test backend, and follows
 * the intents the home screen starts into LoginLogoutWebViewActivity. One test taps the logout
 * menu item, checks the message page and its two buttons, and checks that confirming ends the
 * session both locally and on the server. The other checks the page shown after login and its
 * single OK button. The @After hook turns both flags off again so neither stays set after a test.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginLogoutWebViewActivityTest {

    @After
    public void messagesOff() throws Exception {
        AccountsData.organisation().put("showMsgBeforeLogout", false).put("showMsgAfterLogin", false);
    }

    @Test
    public void theMessageBeforeLogoutLetsTheUserLogOut() throws Exception {
        backend();
        AccountsData.organisation().put("showMsgBeforeLogout", true);
        // Taken before logout so the server's signedOutAt time can be checked to come from this
        // test.
        long start = System.currentTimeMillis();
        // Built with a controller rather than launch() because the test later pauses and resumes
        // the home screen.
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class,
                nextScreen(signIn("sam@example.com", "Logout123"))).setup();

        ((NavigationView) home.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_login_logout, 0);
        // The menu action does not log out by itself; it starts the message screen, whose intent
        // nextScreen takes from the home activity.
        LoginLogoutWebViewActivity message = launch(LoginLogoutWebViewActivity.class, nextScreen(home.get()));
        assertTrue(shownHtml(message).contains(AccountsData.organisation().getString("msgBeforeLogout")));
        assertEquals(View.VISIBLE, message.findViewById(R.id.btn_logout).getVisibility());
        assertEquals(View.VISIBLE, message.findViewById(R.id.btn_cancel).getVisibility());
        // The user is still signed in while the message shows; only the Logout button goes on to
        // end the session.
        assertTrue(AppSettingsStore.getInstance(message).isLoggedIn());

        message.findViewById(R.id.btn_logout).performClick();
        assertTrue(message.isFinishing());
        // The home screen is paused and resumed, as on returning from the message, and the server
        // is then polled until the user's signedOutAt is at or after start.
        home.pause().resume();
        waitFor(() -> AccountsData.user("user-7").optLong("signedOutAt") >= start);
        assertFalse(AppSettingsStore.getInstance(message).isLoggedIn());
    }

    @Test
    public void theMessageAfterLoginIsShownOnceWithAnOkButton() throws Exception {
        backend();
        AccountsData.organisation().put("showMsgAfterLogin", true);
        HomeScreenActivity home = launch(HomeScreenActivity.class, nextScreen(signIn("asha@example.com", "reader123")));
        // Advances the main looper clock by 1600 ms so that delayed work posted by the home
        // screen, such as starting the message, runs before nextScreen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));

        Intent intent = nextScreen(home);
        assertEquals(LoginLogoutWebViewActivity.class.getName(), intent.getComponent().getClassName());
        LoginLogoutWebViewActivity message = launch(LoginLogoutWebViewActivity.class, intent);
        assertTrue(shownHtml(message).contains(AccountsData.organisation().getString("msgAfterLogin")));
        // After login there is nothing to confirm, so the Logout button is hidden and OK alone
        // closes the page.
        assertEquals(View.GONE, message.findViewById(R.id.btn_logout).getVisibility());
        message.findViewById(R.id.btn_ok).performClick();
        assertTrue(message.isFinishing());
    }

    /**
     * Returns the HTML last passed to the WebView's loadDataWithBaseURL, as Robolectric's shadow
     * records it; the message arrives as page data, not as a loaded URL.
     */
    private static String shownHtml(LoginLogoutWebViewActivity message) {
        WebView page = message.findViewById(R.id.webView);
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }
}
