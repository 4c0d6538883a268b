package com.galridex.reader.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The app's display language: the saved language code, applied to a context's configuration.
 */
public class AppRestarter {

    private static final String PREFS_NAME = "app_locale";
    private static final String KEY_LANGUAGE = "language";

    /** The saved language code, or the device's language when none was saved. */
    public static String getLocale(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getString(KEY_LANGUAGE, Locale.getDefault().getLanguage());
    }

    /** Saves the language and applies it to the context's resources at once. */
    @SuppressWarnings("deprecation")
    public static void applyLocale(Context context, String language) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_LANGUAGE, language).apply();
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** A context whose resources use the given language. */
    public static Context wrapContext(Context context, String language) {
        if (language == null || language.isEmpty()) {
            return context;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
