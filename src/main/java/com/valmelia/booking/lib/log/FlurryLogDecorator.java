/*
 * Forwards sessions and events to the Flurry analytics agent. init sets agent-wide options once.
 * Each onStartSession opens a session with the API key read from Configuration, and it pairs with
 * onEndSession on the same context. Warnings and errors are ignored.
 */
package com.valmelia.booking.lib.log;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.valmelia.booking.lib.Configuration;

import java.util.Map;

public class FlurryLogDecorator implements LogDecorator {
    @Override
    public void init(Application app) {
        // Uncaught exceptions and location are not sent to Flurry, and traffic goes over HTTPS.
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.setReportLocation(false);
        FlurryAgent.setUseHttps(true);
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);
        FlurryAgent.setLogLevel(Log.VERBOSE);
    }

    @Override
    public void onStartSession(Context context) {
        String apiKey = Configuration.getInstance().getFlurryApiKey();
        FlurryAgent.onStartSession(context, apiKey);
    }

    @Override
    public void onEndSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    @Override
    public void logEvent(Event event, Map<String, String> eventParams) {
        // A null map picks the name-only overload, and the enum constant's name becomes the Flurry
        // event name.
        if (eventParams == null) {
            FlurryAgent.logEvent(event.name());
        } else {
            FlurryAgent.logEvent(event.name(), eventParams);
        }
    }

    @Override
    public void warning(String msg, Throwable throwable) {
        //nop
    }

    @Override
    public void error(String msg, Throwable throwable) {
        //nop
    }
}
