package com.valmelia.booking.lib.log;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The app's log: every message goes to logcat, and errors, warnings, events and sessions are also
 * passed to the decorators created in init. Before init there are no decorators, so early messages
 * reach logcat only.
 */
public class ApplicationLog {

    private static volatile List<LogDecorator> decorators = Collections.emptyList();

    private ApplicationLog() {
    }

    /**
     * Creates and initialises the decorators the configuration turns on: ACRA, AdWords conversion
     * tracking, and Flurry when an API key is present.
     */
    public static void init(Application app) {
        Configuration configuration = Configuration.getInstance();
        List<LogDecorator> list = new ArrayList<LogDecorator>();

        if (configuration.isAcraEnabled()) {
            list.add(new AcraLogDecorator());
        }
        if (configuration.getBoolean(Configuration.PROPERTY_ADWORDS_CONVERSION_TRACKER_ENABLED, false)) {
            list.add(new AdWordsConversionLogDecorator());
        }
        if (!StringUtilities.isNullOrEmpty(configuration.getFlurryApiKey())) {
            list.add(new FlurryLogDecorator());
        }

        for (LogDecorator decorator : list) {
            decorator.init(app);
        }
        decorators = list;
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable throwable) {
        Log.d(tag, msg, throwable);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable throwable) {
        Log.i(tag, msg, throwable);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        warning(msg, null);
    }

    public static void w(String tag, String msg, Throwable throwable) {
        Log.w(tag, msg, throwable);
        warning(msg, throwable);
    }

    public static void w(String tag, Throwable throwable) {
        Log.w(tag, throwable);
        warning(throwable.getMessage(), throwable);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        error(msg, null);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
        error(msg, throwable);
    }

    /**
     * The parameters may be null; each decorator decides what to do with a missing map.
     */
    public static void logEvent(Event event, Map<String, String> eventParams) {
        for (LogDecorator decorator : decorators) {
            decorator.logEvent(event, eventParams);
        }
    }

    public static void onStartSession(Context context) {
        for (LogDecorator decorator : decorators) {
            decorator.onStartSession(context);
        }
    }

    public static void onEndSession(Context context) {
        for (LogDecorator decorator : decorators) {
            decorator.onEndSession(context);
        }
    }

    private static void warning(String msg, Throwable throwable) {
        for (LogDecorator decorator : decorators) {
            decorator.warning(msg, throwable);
        }
    }

    private static void error(String msg, Throwable throwable) {
        for (LogDecorator decorator : decorators) {
            decorator.error(msg, throwable);
        }
    }
}
