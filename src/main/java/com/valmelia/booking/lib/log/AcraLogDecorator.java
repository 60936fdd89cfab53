/*
 * Sends error reports through the ACRA crash library and ignores session, event and warning calls.
 * init must run once before error. It fills ACRA's shared configuration, switches it to silent
 * mode, starts ACRA on the application, and then attaches the server address and package name as
 * custom data. error wraps the message and its cause in a private exception type and hands it to
 * ACRA without showing anything to the user.
 */
package com.valmelia.booking.lib.log;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.store.preference.BPreferences;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ACRAConfigurationException;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.sender.HttpSender;

public class AcraLogDecorator implements LogDecorator {

    private static final String APP_PACKAGE_KEY = "APP_PACKAGE";
    private static final String SERVER_LINK_KEY = "SERVER_LINK";

    private Configuration configuration = Configuration.getInstance();

    @Override
    public void init(Application app) {
        Map<String, String> customHeaders = new HashMap<String, String>();
        customHeaders.put("m_app_name", "android-booking");
        customHeaders.put("m_access_token", "YOUR_ACRA_ACCESS_TOKEN");
        // Only the host part of the web service URL goes into this header, and URI.create throws
        // IllegalArgumentException if the configured URL is not a valid URI.
        customHeaders.put("m_server_host", URI.create(configuration.getWebServiceUrl()).getHost());
        ACRA.getConfig().setReportType(HttpSender.Type.JSON);
        ACRA.getConfig().setHttpMethod(HttpSender.Method.PUT);
        // The path is appended directly, so the error report base URL has to end with a slash.
        ACRA.getConfig().setFormUri(configuration.getErrorReportServiceUrl() + "logger/crash_report");
        ACRA.getConfig().setHttpHeaders(customHeaders);
        ACRA.getConfig().setDisableSSLCertValidation(false);
        ACRA.getConfig().setSharedPreferenceName(BPreferences.PREFERENCES);
        ACRA.getConfig().setAdditionalSharedPreferences(new String[]{BPreferences.PREFERENCES});
        // Preference keys that match these patterns are left out of the SHARED_PREFERENCES field,
        // so password and card entries are not sent.
        ACRA.getConfig().setExcludeMatchingSharedPreferencesKeys(new String[]{"^.*_pswd$", "^.*card_number$", "^.*card_type$", "^.*card_exp_date$", "^.*card_holder$"});
        ACRA.getConfig().setCustomReportContent(new ReportField[]{ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.BRAND, ReportField.PHONE_MODEL, ReportField.ANDROID_VERSION, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.USER_CRASH_DATE, ReportField.LOGCAT, ReportField.SHARED_PREFERENCES, ReportField.REPORT_ID});

        // setMode declares a checked exception; if it fails, the error is logged and ACRA is still
        // started with whatever mode it already had.
        try {
            ACRA.getConfig().setMode(ReportingInteractionMode.SILENT);
        } catch (ACRAConfigurationException e) {
            Log.e(StringUtilities.tag(AcraLogDecorator.class), "can't set report mode", e);
        }

        ACRA.init(app);
        // Custom data is put after ACRA.init, on the reporter that init sets up, and it travels
        // with each report sent later.
        ACRA.getErrorReporter().putCustomData(SERVER_LINK_KEY, Configuration.getInstance().getWebServiceUrl());
        ACRA.getErrorReporter().putCustomData(APP_PACKAGE_KEY, app.getPackageName());
    }


    @Override
    public void onStartSession(Context context) {
        //nop
    }

    @Override
    public void onEndSession(Context context) {
        //nop
    }

    @Override
    public void logEvent(Event event, Map<String, String> eventParams) {
        //nop
    }

    @Override
    public void warning(String msg, Throwable throwable) {
        //nop
    }

    @Override
    public void error(String msg, Throwable throwable) {
        // The original throwable stays attached as the cause, so its stack trace reaches the
        // report under the wrapper.
        ACRA.getErrorReporter().handleSilentException(new SilentException(msg, throwable));
    }

    private static final class SilentException extends Exception {

        private SilentException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }


    }

}
