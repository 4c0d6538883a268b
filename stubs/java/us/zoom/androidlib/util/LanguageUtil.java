package us.zoom.androidlib.util;

// Stand-in for the video-meeting SDK's LanguageUtil (us.zoom.androidlib, not served here): keeps the SDK's
// display locale in preferences and applies it to the context's resources.

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageUtil {

    private static final String PREFS = "us.zoom.androidlib.language";
    private static final String KEY_LOCALE = "app_locale";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setAppLocale(Context context, Locale locale) {
        if (locale == null) {
            prefs(context).edit().remove(KEY_LOCALE).apply();
            return;
        }
        prefs(context).edit().putString(KEY_LOCALE, locale.toLanguageTag()).apply();
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * The locale set through setAppLocale, else the one the context's resources use.
     */
    public static Locale getAppLocale(Context context) {
        String tag = prefs(context).getString(KEY_LOCALE, null);
        if (tag != null) {
            return Locale.forLanguageTag(tag);
        }
        return context.getResources().getConfiguration().locale;
    }
}
