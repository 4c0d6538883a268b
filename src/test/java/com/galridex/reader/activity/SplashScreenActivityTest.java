/*
 * Launches SplashScreenActivity as the app's main entry against the test backend, with nobody
 * signed in. The test expects it to store the organisation id and then finish, handing over to
 * CourseWelcomeScreenActivity.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.galridex.reader.utility.AppSettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void startSavesTheOrganisationAndOpensTheWelcome() throws Exception {
        backend();
        final SplashScreenActivity splash = launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));

        // The splash works asynchronously, so the test polls until it finishes before reading the
        // store.
        waitFor(() -> splash.isFinishing());

        AppSettingsStore store = AppSettingsStore.getInstance(splash);
        // The organisation id the backend returns is saved in AppSettingsStore.
        assertEquals("org-1", store.getOrganisationId());
        assertEquals(CourseWelcomeScreenActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
    }
}
