/*
 * Checks that the My Courses menu entry opens a form for details missing from a signed-in user's
 * profile, with no way to skip it while a required field is empty. The test signs in, opens My
 * Courses from the home screen's navigation drawer, and launches the completion screen from the
 * intent that drawer action queues. It submits once with nothing picked to get the validation
 * dialog, then picks a qualification and submits again. It then checks the value in both the
 * backend account record and the app's stored user JSON, and checks the home screen's library
 * flag.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.dialog;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompleteMyCourseUserDetailsActivityTest {

    @Test
    public void myCoursesAsksForTheMissingFieldsAndSavesThem() throws Exception {
        backend();
        // The sign-in result is the intent of the screen that follows sign-in, so home opens as a
        // signed-in user would reach it.
        HomeScreenActivity home = launch(HomeScreenActivity.class, nextScreen(signIn("tara@example.com", "Complete123")));
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_courses, 0);
        // The completion screen is launched from the intent the drawer action queued on home.
        CompleteMyCourseUserDetailsActivity complete = launch(CompleteMyCourseUserDetailsActivity.class, nextScreen(home));
        // Qualification is required and missing: no skipping.
        assertEquals(View.GONE, complete.findViewById(R.id.skip_button).getVisibility());

        // Submitting with the qualification still empty must raise a dialog that names the missing
        // field.
        complete.findViewById(R.id.submit_button).performClick();
        assertNotNull(dialog());
        assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).contains("Qualification"));
        dialog().dismiss();

        // The form builds its field views under the inner container and tags each one with its
        // field key, so the spinner is found by that tag.
        Spinner qualification = complete.findViewById(R.id.inner_container).findViewWithTag("qualification");
        // Position 2 of this spinner is the entry the assertions below expect to read as
        // "Postgraduate".
        qualification.setSelection(2);
        complete.findViewById(R.id.submit_button).performClick();
        // The screen finishes only after a successful save, so the checks below run after both
        // stores are written.
        waitFor(complete::isFinishing);

        assertEquals("Postgraduate", AccountsData.user("user-6").getString("qualification"));
        assertEquals("Postgraduate", AppSettingsStore.getInstance(complete).getUserJsonString("qualification"));
        // The static flag on the home screen is expected to be set once the form has been
        // completed.
        assertTrue(HomeScreenActivity.fromLibrary);
    }
}
