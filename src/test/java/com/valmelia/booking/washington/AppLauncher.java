package com.valmelia.booking.washington;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host (README: "Start"): boots the application from the manifest, opens
 * the launcher activity, runs what it starts and prints the screen that shows. Not one of the
 * tests: run it by name. The booking service URLs come from the system properties
 * booking.ws.url and booking.reports.url, defaulting to the replacement on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @BeforeClass
    public static void pointAtLocalService() {
        if (System.getProperty("booking.ws.url") == null) {
            System.setProperty("booking.ws.url", "http://127.0.0.1:8089/booking-ws/services/");
        }
        if (System.getProperty("booking.reports.url") == null) {
            System.setProperty("booking.reports.url", "http://127.0.0.1:8089/reports/");
        }
    }

    @Test
    public void start() throws Exception {
        Activity screen = new AppHost().launch();
        System.out.println("SCREEN: " + AppHost.describe(screen));
    }
}
