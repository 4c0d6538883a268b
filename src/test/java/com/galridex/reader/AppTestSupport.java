package com.galridex.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.galridex.neeraj.reader.R;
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
     */
    public static Backend backend() throws Exception {
        for (Class<?> type : new Class<?>[]{AppSettingsStore.class, AssessmentSession.class,
                DownloadNotificationManager.class, ShoppingCartDialogFragment.class, CourseDecryptManager.class,
                PdfFileDecryptManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Backend.start();
        return Backend.get();
    }

    /**
     * Signs in as the app does from its start: the launcher saves the organisation's settings, then the login
     * screen takes the email and password. Returns the login screen.
     */
    public static LoginScreenActivity signIn(String email, String password) throws Exception {
        final SplashScreenActivity splash = launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(splash::isFinishing);
        final LoginScreenActivity login = launch(LoginScreenActivity.class, nextScreen(splash));
        ((EditText) login.findViewById(R.id.emailId)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(login::isFinishing);
        return login;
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

    /** The next screen the app started, or null. */
    public static Intent nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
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
