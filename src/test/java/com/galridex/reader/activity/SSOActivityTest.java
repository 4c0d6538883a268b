/*
 * Exercises single sign-on through SSOActivity's WebView under Robolectric. The signOn helper
 * starts the backend and turns the organisation's ssoEnabled flag on. The login screen then
 * forwards to SSOActivity, and the helper checks the sign-on URL it loads. It plants a session
 * cookie, hands the WebView client a redirect carrying an ssoToken, and returns the intent of the
 * screen that follows. The tests check the stored sign-in state, check logout through the sign-on
 * logout page, and check that a user without the sign-up fields is sent to
 * CompleteUserDetailsActivity. The @After method switches the flag back off after every test.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.startApp;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSOActivityTest {

    @After
    public void ssoOff() throws Exception {
        // Turns single sign-on back off in the shared organisation data after each test.
        AccountsData.organisation().put("ssoEnabled", false);
    }

    @Test
    public void theSignOnPagesRedirectWithATokenSignsIn() throws Exception {
        HomeScreenActivity home = signInThroughTheSignOnPage();

        // The redirect's token is what the settings store keeps, and the user id comes from the
        // backend account behind that token.
        assertTrue(AppSettingsStore.getInstance(home).isLoggedIn());
        assertEquals("user-1", ApplicationLevel.getInstance().getUserId());
        assertEquals("sso-asha-1", AppSettingsStore.getInstance(home).getSsoToken());
    }

    @Test
    public void logoutLoadsTheSignOnLogoutPageThenGoesHome() throws Exception {
        HomeScreenActivity home = signInThroughTheSignOnPage();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_login_logout, 0);
        assertFalse(AppSettingsStore.getInstance(home).isLoggedIn());

        // The login screen (told of the logout) hands over to the sign-on site's logout page.
        LoginScreenActivity login = launch(LoginScreenActivity.class, loginIntent(home));
        SSOActivity sso = launch(SSOActivity.class, nextScreen(login));
        WebView page = sso.findViewById(R.id.webview);
        assertEquals("https://accounts.reader.example/sso/logout", shadowOf(page).getLastLoadedUrl());
        // On a device a WebView's construction sets up the cookie sync manager the client flushes; here it is set up.
        CookieSyncManager.createInstance(sso);
        // Finishing the logout page is what makes the client close SSOActivity and start the home
        // screen.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());

        assertTrue(sso.isFinishing());
        assertEquals(HomeScreenActivity.class.getName(), nextScreen(sso).getComponent().getClassName());
    }

    @Test
    public void aSignOnUserWithoutTheSignUpFieldsIsAskedForThemFirst() throws Exception {
        Intent next = signOn("sso-zoya-10");
        // This token's account lacks the sign-up fields, so CompleteUserDetailsActivity opens
        // before any home screen.
        assertEquals(CompleteUserDetailsActivity.class.getName(), next.getComponent().getClassName());
    }

    private static HomeScreenActivity signInThroughTheSignOnPage() throws Exception {
        return launch(HomeScreenActivity.class, signOn("sso-asha-1"));
    }

    /** From the app's start with single sign-on on: the login screen forwards to the sign-on page, whose
     * redirect back to the organisation's domain carries the token. Returns the screen the sign-in opens. */
    private static Intent signOn(String token) throws Exception {
        backend();
        AccountsData.organisation().put("ssoEnabled", true);
        LoginScreenActivity login = launch(LoginScreenActivity.class, startApp());
        // With single sign-on on, the login screen finishes straight away and hands over to
        // SSOActivity.
        assertTrue(login.isFinishing());
        SSOActivity sso = launch(SSOActivity.class, nextScreen(login));
        WebView page = sso.findViewById(R.id.webview);
        assertEquals("https://accounts.reader.example/sso/login?returnurl=https%3A%2F%2Freader.example%2Flogin%2F",
                shadowOf(page).getLastLoadedUrl());

        // The sign-on site leaves its session cookie on the organisation's domain, then redirects there.
        CookieManager.getInstance().setCookie("https://reader.example/login/", "session=sso-session-1");
        // A true result means the client handles the redirect itself and reads the ssoToken from
        // it, instead of letting the WebView load it.
        assertTrue(shadowOf(page).getWebViewClient()
                .shouldOverrideUrlLoading(page, "https://reader.example/login/?ssoToken=" + token));
        // The sign-in completes asynchronously, so the test polls until SSOActivity finishes.
        waitFor(sso::isFinishing);
        return nextScreen(sso);
    }

    /**
     * Each nextScreen call yields the next intent the home screen started, so the loop discards
     * intents until it reaches the login screen's.
     */
    private static Intent loginIntent(HomeScreenActivity home) {
        Intent intent = nextScreen(home);
        while (!LoginScreenActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = nextScreen(home);
        }
        return intent;
    }
}
