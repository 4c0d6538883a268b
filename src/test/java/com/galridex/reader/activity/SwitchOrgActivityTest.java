/*
 * Tests the organisation switch screen as the home screen opens it. An empty address and an
 * address with no organisation are each refused with an error on the field, and no domain is
 * saved. A known address is reduced to its lower-case host, saved in the app settings, and the app
 * starts again on the splash screen with the old task cleared.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwitchOrgActivityTest {

    @Test
    public void anOrganisationsAddressIsCheckedSavedAndTheAppStartsOnIt() throws Exception {
        backend();
        // As the home screen's switch-organisation button opens it.
        SwitchOrgActivity screen = launch(SwitchOrgActivity.class, new Intent().putExtra("IS_FROM_HOME", true));
        EditText address = screen.findViewById(R.id.org_domain_field);

        // No address, then one where no organisation is served: each is refused on the field.
        screen.findViewById(R.id.org_continue_button).performClick();
        // The empty address is refused at once, with no backend call, so no polling is needed.
        assertEquals("Please enter your organisation's web address.", String.valueOf(address.getError()));
        address.setText("https://nowhere.example/");
        screen.findViewById(R.id.org_continue_button).performClick();
        // An unknown address is refused only after a lookup, so the error is polled.
        waitFor(() -> "No organisation was found at this address.".equals(String.valueOf(address.getError())));
        // An empty stored domain shows the refused address was not saved.
        assertEquals("", AppSettingsStore.getInstance(screen).getGalridexAppOrgDomain());

        // The organisation's address, as typed: saved bare, and the app starts again on it.
        address.setText("https://Reader.example/store");
        screen.findViewById(R.id.org_continue_button).performClick();
        waitFor(screen::isFinishing);
        assertEquals("reader.example", AppSettingsStore.getInstance(screen).getGalridexAppOrgDomain());
        Intent start = nextScreen(screen);
        assertEquals(SplashScreenActivity.class.getName(), start.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes the restart drop every screen opened for the old
        // organisation.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
