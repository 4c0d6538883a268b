/*
 * Checks that when Backend's data has maintenance set, the splash screen finishes and starts the
 * maintenance screen with FLAG_ACTIVITY_CLEAR_TASK, and that this screen then shows its upgrade
 * message.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AppMaintenanceActivityTest {

    @Test
    public void theStartShowsTheMaintenanceScreenWhileTheServerIsDown() throws Exception {
        // The flag lives in shared Backend data, so the finally block clears it even if an
        // assertion fails. Later tests therefore do not start in maintenance.
        backend().data().put("maintenance", true);
        try {
            SplashScreenActivity splash = launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
            // The splash decides only after an asynchronous check, so the test waits for it to
            // finish before it reads the started intent.
            waitFor(splash::isFinishing);

            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(AppMaintenanceActivity.class.getName(), next.getComponent().getClassName());
            // CLEAR_TASK leaves the splash off the back stack.
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            AppMaintenanceActivity screen = launch(AppMaintenanceActivity.class, next);
            assertTrue(texts(screen.getWindow().getDecorView()).contains("We are upgrading our service"));
        } finally {
            Backend.get().data().put("maintenance", false);
        }
    }
}
