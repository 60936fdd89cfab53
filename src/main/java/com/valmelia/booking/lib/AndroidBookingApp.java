/*
 * Sets up process-wide services when the app starts: it applies the chosen locale, initialises
 * injection and logging, starts the request manager and a delayed sync, and prepares formatting
 * from resources. The @Inject fields are first used after Injector.init(this) in onCreate, so that
 * order should be kept. The locale logic runs again on every configuration change, and the
 * database helper is closed on terminate.
 */
package com.valmelia.booking.lib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.ViewConfiguration;

import com.google.inject.Inject;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestManager;
import com.valmelia.booking.lib.services.Injector;
import com.valmelia.booking.lib.services.sync.SyncProcessor;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.preference.BPreferences;
import com.valmelia.booking.lib.utils.FormatUtilities;
import com.valmelia.booking.lib.utils.LocaleUtilities;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.lang.reflect.Field;
import java.util.Locale;

import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey="")
public class AndroidBookingApp extends Application {

    private static final String TAG = StringUtilities.tag(AndroidBookingApp.class);

    @Inject
    private SyncProcessor syncProcessor;
    @Inject
    private BookingDataBaseHelper dbHelper;

    @Override
    public void onCreate() {
        // This runs before super.onCreate and before injection, and it calls
        // Configuration.getInstance(), so Configuration.setInstance must already have been called
        // or this throws a NullPointerException.
        loadLocaleAndInitUtility();
        super.onCreate();
        Injector.init(this);
        ApplicationLog.init(this);

        BookingRequestManager.initialize(this);
        syncProcessor.launchSynchronisationWithInitialDelay();
        FormatUtilities.initialize(getResources());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // pretend there is no hardware menu key so the overflow menu is always shown
            try {
                // Any exception from this reflection, including a missing field, is caught and
                // logged as a warning, so startup goes on.
                ViewConfiguration conf = ViewConfiguration.get(this);
                Field f = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (f != null) {
                    f.setAccessible(true);
                    f.setBoolean(conf, false);
                }
            } catch (Exception e) {
                ApplicationLog.w(TAG, "can't disable hardware menu button");
            }
        }
    }

    /**
     * When locale changes are allowed, a locale saved in preferences wins. Otherwise the device
     * locale is set, whether or not it is available, and it is saved only when LocaleUtilities
     * reports it available. When changes are not allowed, the JVM default locale is set and
     * applyLocale is skipped.
     */
    private void loadLocaleAndInitUtility() {
        if(Configuration.getInstance().getBoolean(Configuration.PROPERTY_ALLOW_CHANGE_LOCALE, false)) {
            Locale locale = LocaleUtilities.getDeviceLocale(this);
            SharedPreferences prefs = getSharedPreferences(BPreferences.PREFERENCES, Context.MODE_PRIVATE);
            Locale savedLocale = LocaleUtilities.loadLocaleFromPrefs(prefs);
            if(savedLocale != null) {
                LocaleUtilities.setLocale(savedLocale);
            } else {
                if (LocaleUtilities.isLocaleAvailable(locale)) {
                    LocaleUtilities.saveLocaleToPrefs(locale, prefs);
                    LocaleUtilities.setLocale(locale);
                }
                LocaleUtilities.setLocale(locale);
            }
            LocaleUtilities.applyLocale(this);
        } else {
            LocaleUtilities.setLocale(Locale.getDefault());
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The saved locale is reapplied after the system configuration changes.
        loadLocaleAndInitUtility();
    }

    public com.google.inject.Module makeGuiceModule() {
        return null;
    }

    @Override
    public void onTerminate() {
        ApplicationLog.d(TAG, "onTerminate");
        dbHelper.close();
        super.onTerminate();
    }

    public SyncProcessor getSyncProcessor() {
        return syncProcessor;
    }
}
