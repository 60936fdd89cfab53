/*
 * Builds a Report for one HTTP request, holding its outcome type, app version, status code, user
 * profile name, duration and URL.
 */
package com.valmelia.booking.lib.log;

import com.google.inject.Inject;
import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.services.LoginManager;

public class ReportCollector {

    @Inject
    private LoginManager loginManager;

    public Report collectHttpReport(int httpStatusCode, String url, String errorMsg, long requestTimeInMillis) {
        Report report = new Report();
        // Only 200, 401 and 500 are mapped directly; any other code, 404 included, counts as a
        // connection error. For 500, a non-null errorMsg marks the server error as handled, and
        // errorMsg is used only for this choice and is not stored.
        switch (httpStatusCode) {
            case 200:
                report.setType(Event.RESULT_SUCCESSFUL);
                break;
            case 401:
                report.setType(Event.RESULT_AUTH_ERROR);
                break;
            case 500:
                report.setType(errorMsg == null ? Event.RESULT_UNHANDLED_SERVER_ERROR : Event.RESULT_HANDLED_SERVER_ERROR);
                break;
            default:
                report.setType(Event.RESULT_CONNECTION_ERROR);
                break;
        }

        report.put(Report.APP_VERSION, Configuration.getInstance().getAppVersion());
        report.put(Report.HTTP_STATUS, String.valueOf(httpStatusCode));

        // Without an injected LoginManager, the mode entry is stored as null.
        String userMode = loginManager != null ? loginManager.getCurrentUser().getProfile().name() : null;
        report.put(Report.MODE, userMode);

        // Rounds to one decimal of a second: 1234 ms gives 12.34, which rounds to 12, then divides
        // to 1.2.
        double requestTimeInSec = Math.round(requestTimeInMillis * 10.0 / 1000.0) / 10.0;
        report.put(Report.TIME, String.valueOf(requestTimeInSec));
        report.put(Report.URL, url);
        return report;
    }
}
