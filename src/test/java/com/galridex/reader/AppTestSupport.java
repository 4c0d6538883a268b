package com.galridex.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.facebook.internal.FacebookInitProvider;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.CourseWelcomeScreenActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.fragments.ShoppingCartDialogFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AssessmentSession;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.DownloadNotificationManager;
import com.galridex.reader.utility.PdfFileDecryptManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import backend.Backend;

/**
 * What the job tests share: the backend stand-in, screens launched as their callers start them, waiting for the
 * app's background tasks, and reading a screen's texts.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Starts the backend stand-in (once per run) before the app's first request. Each test gets a new Application
     * from Robolectric, so the app's singletons that keep the previous test's context or state are let go first.
     * Robolectric doesn't create the content providers a manifest declares when the app starts, as a device does:
     * the one that initialises Facebook's SDK is created here.
     */
    public static Backend backend() throws Exception {
        for (Class<?> type : new Class<?>[]{AppSettingsStore.class, AssessmentSession.class,
                DownloadNotificationManager.class, ShoppingCartDialogFragment.class, CourseDecryptManager.class,
                PdfFileDecryptManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Robolectric.setupContentProvider(FacebookInitProvider.class,
                RuntimeEnvironment.getApplication().getPackageName() + ".FacebookInitProvider");
        // No Google Play services here, as on a device without them: binding the advertising-id service fails at
        // once, instead of the SDKs (Facebook, Razorpay) waiting on their background tasks for an answer forever.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Backend.start();
        return Backend.get();
    }

    /**
     * Signs in as the app does from its start: the launcher saves the organisation's settings, the welcome screen
     * offers log in, then the login screen takes the email and password. Returns the login screen.
     */
    public static LoginScreenActivity signIn(String email, String password) throws Exception {
        final LoginScreenActivity login = launch(LoginScreenActivity.class, startApp());
        ((EditText) login.findViewById(R.id.emailId)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(login::isFinishing);
        return login;
    }

    /**
     * Starts the app from its launcher as a signed-out user, taps log in on the welcome screen it hands over to and
     * returns the login screen's intent.
     */
    public static Intent startApp() throws Exception {
        final SplashScreenActivity splash = launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(splash::isFinishing);
        CourseWelcomeScreenActivity welcome = launch(CourseWelcomeScreenActivity.class, nextScreen(splash));
        welcome.findViewById(R.id.login_label).performClick();
        return nextScreen(welcome);
    }

    /** The alert dialog on screen (not a progress dialog), or null. */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                ? (AlertDialog) dialog : null;
    }

    /** Launches a screen with the intent its caller sends, and lets it start. */
    public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, while the app's background tasks talk to the stand-in. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The screen the app started last (not counting permission requests), or null. */
    public static Intent nextScreen(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /** The texts a screen shows, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
