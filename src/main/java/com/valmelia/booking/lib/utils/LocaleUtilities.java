/*
 * Holds the application locale in one static field, saves a chosen locale to shared preferences as
 * separate language and country strings, and pushes the held locale into Android resources and the
 * JVM default. setLocale must run before applyLocale and before FormatUtilities first loads, since
 * both read the field and SimpleDateFormat rejects a null locale.
 */
package com.valmelia.booking.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class LocaleUtilities {

    /**
     * Application available locale are defined here:
     */
    public static final Locale[] AVAILABLE_LOCALES = new Locale[] {
            Locale.UK,
            Locale.FRANCE
    };

    private static Locale locale;

    /**
     * Load device locale from config
     */
    public static Locale getDeviceLocale(Context context) {
        // Reads the locale from the current resource configuration, which after applyLocale is the
        // applied locale rather than the device setting.
        return context.getResources().getConfiguration().locale;
    }

    /**
     * Save locale, for next load
     */
    public static void saveLocaleToPrefs(Locale locale, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        editor.putString(".locale_language", lang);
        editor.putString(".locale_country", country);
        // commit writes to storage before returning.
        editor.commit();
    }

    /**
     * Load saved locale
     */
    public static Locale loadLocaleFromPrefs(SharedPreferences prefs) {
        String lang = prefs.getString(".locale_language", null);
        String country = prefs.getString(".locale_country", null);

        Locale locale = null;
        // Returns null unless both parts are stored, which is also the state after
        // clearSavedLocale.
        if (lang != null && country != null) {
            locale = new Locale(lang, country);
        }
        return locale;
    }

    /**
     * Removes the saved locale from prefs
     */
    public static void clearSavedLocale(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(".locale_language", null);
        editor.putString(".locale_country", null);
        editor.commit();
    }

    /**
     * Checks if we have localised text for the specified locale: first by exact language and country,
     * then by language alone against available locales without a country.
     */
    public static boolean isLocaleAvailable(Locale locale) {
        boolean ok = false;
        // The first pass needs an exact match on language and country, so Locale.UK is found here.
        // The second pass accepts a bare language only if some available locale has no country.
        // Both listed locales have one, so fr_CA or en_US give false.
        for (Locale spec : AVAILABLE_LOCALES) {
            ok |= locale.getLanguage().equals(spec.getLanguage())
                    && locale.getCountry().equals(spec.getCountry());
            if (ok) break;
        }
        if (!ok) {
            for (Locale spec : AVAILABLE_LOCALES) {
                ok |= locale.getLanguage().equals(spec.getLanguage())
                        && spec.getCountry().length() == 0;
                if (ok) break;
            }
        }
        return ok;
    }

    /**
     * Set new locale for this application
     */
    public static void applyLocale(Context context) {

        Configuration config = new Configuration();
        config.locale = locale;

        context.getResources().updateConfiguration(config, null);

        Locale.setDefault(locale);

        // Below KitKat, the same configuration is also pushed into the system Resources.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Resources.getSystem().updateConfiguration(config, null);
        }
    }

    public static void setLocale(Locale locale) {
        LocaleUtilities.locale = locale;
    }

    public static Locale getLocale() {
        return locale;
    }
}
