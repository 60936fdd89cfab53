/*
 * Stand-in for the Flurry analytics agent: sends nothing, it logs what it is given to
 * android.util.Log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        Log.d(TAG, "setCaptureUncaughtExceptions " + capture);
    }

    public static void setReportLocation(boolean reportLocation) {
        Log.d(TAG, "setReportLocation " + reportLocation);
    }

    public static void setUseHttps(boolean useHttps) {
        Log.d(TAG, "setUseHttps " + useHttps);
    }

    public static void setLogEnabled(boolean enabled) {
        Log.d(TAG, "setLogEnabled " + enabled);
    }

    public static void setLogEvents(boolean logEvents) {
        Log.d(TAG, "setLogEvents " + logEvents);
    }

    public static void setLogLevel(int level) {
        Log.d(TAG, "setLogLevel " + level);
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "onStartSession " + context + " key " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession " + context);
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "logEvent " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "logEvent " + eventId + " " + parameters);
    }
}
