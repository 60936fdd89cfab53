/*
 * Reports two user actions as AdWords conversions and ignores every other logging call. init
 * stores the application as the context that logEvent passes to the reporter, so logEvent must not
 * run before init.
 */
package com.valmelia.booking.lib.log;

import android.app.Application;
import android.content.Context;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

import java.util.Map;

public class AdWordsConversionLogDecorator implements LogDecorator {

    private Context context;

    @Override
    public void init(Application app) {
        context = app;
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
        // Only registration and booking creation map to a conversion label; every other Event
        // falls through the switch and nothing is reported.
        switch (event) {
            case EVENT_REGISTER_USER:
                AdWordsConversionReporter.reportWithConversionId(context,
                        "YOUR_CONVERSION_ID", "YOUR_REGISTER_USER_LABEL", "0.000000", true);
                break;
            case EVENT_CREATE_BOOKING:
                AdWordsConversionReporter.reportWithConversionId(context,
                        "YOUR_CONVERSION_ID", "YOUR_CREATE_BOOKING_LABEL", "15.000000", true);
                break;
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
