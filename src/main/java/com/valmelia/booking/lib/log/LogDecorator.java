/*
 * Common contract for analytics and error-report back ends: one-time init on the application,
 * session start and end, named events, warnings and errors.
 */
package com.valmelia.booking.lib.log;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public interface LogDecorator {

    void init(Application app);

    void onStartSession(Context context);

    void onEndSession(Context context);

    void logEvent(Event eventName, Map<String, String> eventParams);

    void warning(String msg, Throwable throwable);

    void error(String msg, Throwable throwable);
}
