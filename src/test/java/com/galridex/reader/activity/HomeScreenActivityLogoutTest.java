/*
 * Drives logout from the home screen's navigation drawer under Robolectric against the test
 * backend, and checks both sides of it: the server records the sign-out, and the app drops its
 * session and goes back to the login screen. The test signs a user in, launches the home screen
 * with the intent that sign-in started, and taps the drawer's logout item. It then polls the
 * backend's account record until that record carries a sign-out time no earlier than the test's
 * start.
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

import android.content.Intent;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityLogoutTest {

    @Test
    public void logoutTellsTheServerAndClearsTheSession() throws Exception {
        backend();
        // Taken before sign-in so that the wait below passes only for a sign-out made during this
        // test. A sign-out time left by an earlier run is older, and a missing one reads as 0
        // through optLong, so neither can reach start.
        long start = System.currentTimeMillis();
        HomeScreenActivity home = launch(HomeScreenActivity.class, nextScreen(signIn("sam@example.com", "Logout123")));

        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_login_logout, 0);
        waitFor(() -> AccountsData.user("user-7").optLong("signedOutAt") >= start);

        assertTrue(home.isFinishing());
        assertFalse(AppSettingsStore.getInstance(home).isLoggedIn());
        // After logout the session holder keeps an empty token, not null.
        assertEquals("", ApplicationLevel.getInstance().getSessionAuthToken());
        Intent login = nextScreen(home);
        assertEquals(LoginScreenActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("is_logout", false));
        // CLEAR_TOP drops any activities above the login screen in the task, so pressing back
        // cannot return to the signed-out home screen.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
