package com.galridex.reader;

import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * What the home and library job tests share: the home screen as a signed-in user reaches it, and its drawer,
 * action bar menu and content.
 */
public final class HomeSupport {

    private HomeSupport() {
    }

    /**
     * Signs in from the app's start and opens the home screen the login screen hands over to, as a user who has
     * allowed the storage and phone-state permissions the store and the library ask for.
     */
    public static HomeScreenActivity home(String email, String password) throws Exception {
        grantPermissions();
        return launch(HomeScreenActivity.class, nextScreen(signIn(email, password)));
    }

    /** Taps a drawer item. */
    public static void drawer(HomeScreenActivity home, int itemId) throws Exception {
        drawerMenu(home).performIdentifierAction(itemId, 0);
        waitFor(() -> true);
    }

    public static Menu drawerMenu(HomeScreenActivity home) {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
    }

    /** An item of the screen's action bar menu (its toolbar's). */
    public static MenuItem menuItem(Activity activity, int itemId) throws Exception {
        waitFor(() -> true);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
    }

    /** Taps an action bar menu item: its action view when it has one, else the item. */
    public static void tapMenu(Activity activity, int itemId) throws Exception {
        MenuItem item = menuItem(activity, itemId);
        if (item.getActionView() != null) {
            item.getActionView().performClick();
        } else {
            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        }
        waitFor(() -> true);
    }

    /** The fragment the home screen shows. */
    public static Fragment content(HomeScreenActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The permissions the store and the library ask for (storage, phone state for the device id). */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE");
    }

    /**
     * Sends a broadcast to the receivers the app registered, as the system does. (Robolectric's own delivery
     * needs Guava's failureaccess, which the test class path lacks.)
     */
    public static void broadcast(Intent intent) throws Exception {
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(intent.getAction())) {
                receiver.broadcastReceiver.onReceive(receiver.context, intent);
            }
        }
        waitFor(() -> true);
    }

    /** The first view under root with the given id that is shown, or null. */
    public static View shown(View root, int id) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
