/*
 * Checks the profile screen. It shows the signed-in user's name, email and phone. Editing the
 * first name saves it both to the local settings store and to the backend's account record. A
 * picture picked for a file-type field is uploaded and stored under that field alone. The
 * gallery's answer is given by hand, through a content-resolver cursor and a delivered activity
 * result.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.EditProfileFragment;
import com.galridex.reader.utility.AppSettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.io.File;
import java.awt.image.BufferedImage;
import java.util.Collections;

import javax.imageio.ImageIO;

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
        // Tapping the picture swaps the content frame to the edit form; the wait is on the
        // fragment because the swap has not always happened when performClick returns.
        waitFor(() -> profile.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof EditProfileFragment);
        EditText name = profile.findViewById(R.id.first_name);
        assertEquals("Dev", name.getText().toString());
        name.setText("Devika");
        profile.findViewById(R.id.save_button).performClick();
        // The local store shows the new name only after the save has gone through, so the test
        // polls for it.
        waitFor(() -> "Devika".equals(AppSettingsStore.getInstance(profile).getUserJsonString("fname")));

        assertEquals("Devika", AccountsData.user("user-5").getString("fname"));
        // The phone, which was not edited, is unchanged in the backend after the save.
        assertEquals("+919000000005", AccountsData.user("user-5").getString("phone"));
    }

    @Test
    public void aFilePickedForAFileFieldIsUploadedAndSavedForThatField() throws Exception {
        backend();
        signIn("dev@example.com", "Profile123");
        // Both permissions are granted before the screen opens, so the upload is not stopped at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        ProfileActivity profile = launch(ProfileActivity.class, new Intent().putExtra("IS_ZOOM", true));
        // The field is found by its tag, which is the field's name; its upload button sits in the
        // same parent view.
        EditText idProof = profile.findViewById(R.id.inner_container).findViewWithTag("idProof");
        ((View) idProof.getParent()).findViewById(R.id.dynamic_upload_button).performClick();

        // The gallery answers with a picture of the user's ID card.
        File picture = File.createTempFile("id-card", ".jpg");
        // A real 240 by 160 JPEG is written, so any code that decodes the picked file gets a valid
        // image.
        ImageIO.write(new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        Uri uri = Uri.parse("content://gallery.example/images/7");
        RoboCursor cursor = new RoboCursor();
        // The cursor answers a query on this URI for the "_data" column with the temp file's path.
        cursor.setColumnNames(Collections.singletonList("_data"));
        cursor.setResults(new Object[][]{{picture.getAbsolutePath()}});
        shadowOf(profile.getContentResolver()).setCursor(uri, cursor);
        // The picker intent the screen started is answered with RESULT_OK and the gallery URI, as
        // if the user had chosen the picture.
        shadowOf(profile).receiveResult(nextScreen(profile), Activity.RESULT_OK, new Intent().setData(uri));
        // The field shows the file's name once the URI has been resolved to the file.
        waitFor(() -> picture.getName().equals(idProof.getText().toString()));

        profile.findViewById(R.id.save_button).performClick();
        // The saved value starts with "idProof-", named after its field. profilePic stays absent,
        // so the upload did not land on the profile photo.
        waitFor(() -> AccountsData.user("user-5").optString("idProof").startsWith("idProof-"));
        assertFalse(AccountsData.user("user-5").has("profilePic"));
    }
}
