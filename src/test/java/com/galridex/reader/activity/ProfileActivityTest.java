package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.EditProfileFragment;
import com.galridex.reader.utility.AppSettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Test
    public void theProfileShowsTheUserAndItsEditSavesTheName() throws Exception {
        backend();
        signIn("dev@example.com", "Profile123");
        // As the home screen's drawer header opens it.
        ProfileActivity profile = launch(ProfileActivity.class, new Intent());
        String shown = texts(profile.findViewById(R.id.content_frame));
        assertTrue(shown, shown.contains("Dev\n") && shown.contains("dev@example.com") && shown.contains("+919000000005"));

        profile.findViewById(R.id.my_profile_pic).performClick();
        waitFor(() -> profile.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof EditProfileFragment);
        EditText name = profile.findViewById(R.id.first_name);
        assertEquals("Dev", name.getText().toString());
        name.setText("Devika");
        profile.findViewById(R.id.save_button).performClick();
        waitFor(() -> "Devika".equals(AppSettingsStore.getInstance(profile).getUserJsonString("fname")));

        assertEquals("Devika", AccountsData.user("user-5").getString("fname"));
        assertEquals("+919000000005", AccountsData.user("user-5").getString("phone"));
    }
}
