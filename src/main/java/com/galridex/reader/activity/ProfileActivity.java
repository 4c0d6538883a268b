/*
 * Hosts the profile screen and puts either the profile view or the edit-profile view into
 * content_frame, as chosen by the IS_ZOOM extra. A static flag gives back presses two steps on the
 * edit view: the first calls the fragment's zoomOut, the second leaves. The toolbar's Up button
 * goes through the same back handling.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.ProfileFragment;
import com.galridex.reader.fragments.EditProfileFragment;

public class ProfileActivity extends AppCompatActivity {

    ApplicationLevel applicationLevel;

    /**
     * Being static, this flag outlives any single instance; a fresh onCreate and the else branch
     * in onBackPressed reset it.
     */
    public static boolean backPressHandled = false;

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // The first press on EditProfileFragment sets the flag and calls zoomOut instead of
        // leaving. The next press, or any press while another fragment is shown, clears the flag
        // and does the default back action.
        if (!backPressHandled && fragment instanceof EditProfileFragment) {
            backPressHandled = true;
            ((EditProfileFragment) fragment).zoomOut();
        } else {
            backPressHandled = false;
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start resets the flag. After recreation, such as a rotation, the static
        // value carries over.
        if (savedInstanceState == null) backPressHandled = false;

         applicationLevel = ApplicationLevel.getInstance();

        if(applicationLevel.isWifiOnly())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(applicationLevel.getLocalizedString(R.string.myprofile,"myprofile"));
        }
        boolean isZoom = false;
        Intent intent = getIntent();
        // IS_ZOOM defaults to false, so a launch without it shows the read-only profile.
        if (intent.hasExtra("IS_ZOOM")) {
            isZoom = intent.getBooleanExtra("IS_ZOOM", false);
        }

        FrameLayout mainLayout = findViewById(R.id.content_frame);
        if (isZoom) {

            EditProfileFragment editProfileFragment = new EditProfileFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // On recreation the fragment manager restores the fragment already in content_frame. A
            // new one is added only on a fresh start, and otherwise an empty transaction is
            // committed.
            if (savedInstanceState == null) transaction.add(R.id.content_frame, editProfileFragment);
            transaction.commit();
            // Replaces the myprofile title set above while the edit view is shown.
            getSupportActionBar().setTitle(applicationLevel.getLocalizedString(R.string.edit_profile,"edit_profile"));

        } else {
            ProfileFragment profileFragment = new ProfileFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The Profile_Fragment tag lets this fragment be looked up by name as well as by
            // container.
            if (savedInstanceState == null) transaction.add(R.id.content_frame, profileFragment, "Profile_Fragment");
            transaction.commit();

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



}
