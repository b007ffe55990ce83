/*
 * Keeps a chosen language code in the default shared preferences and builds contexts whose
 * configuration uses that language. onAttach reads the stored code, or falls back to a default,
 * and passes it to setLocale. setLocale saves the code again and then returns a localized context
 * that the caller must use in place of the original.
 */
package com.valtarel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {

    public static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    public static Context setLocale(Context context, String language) {
        persistLanguage(context, language);

        return createLocalizedContext(context, language);
    }


    public static Context onAttach(Context context) {
        // The fallback is the current JVM default language, which createLocalizedContext itself
        // overwrites.
        String lang = getPersistedLanguage(context, Locale.getDefault().getLanguage());
        return setLocale(context, lang);
    }

    public static Context onAttach(Context context, String defaultLanguage) {
        String lang = getPersistedLanguage(context, defaultLanguage);
        return setLocale(context, lang);
    }

    public static String getLanguage(Context context) {
        return getPersistedLanguage(context, Locale.getDefault().getLanguage());
    }


    public static void persistLanguage(Context context, String language) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(SELECTED_LANGUAGE, language);
        // apply writes in the background, so a read right after this one still sees the new value
        // in memory.
        editor.apply();
    }

    public static String getPersistedLanguage(Context context, String defaultLanguage) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SELECTED_LANGUAGE, defaultLanguage);
    }

    public static Context createLocalizedContext(Context context, String language) {
        Locale locale = new Locale(language);
        // Changes the locale for the whole process, not just the returned context.
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        return context.createConfigurationContext(configuration);
    }
}
