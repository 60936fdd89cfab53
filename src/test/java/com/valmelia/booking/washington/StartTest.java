/*
 * Checks what the app shows at start. Without an account, AppHost launches the login/register
 * screen. After LocalBookingService.registerAndLogIn, it launches HomeActivity with a bookings
 * extra and a four-page pager. The Info tab's call item starts a dial intent for the operator
 * number resource, and the FlurryAgent log tag records a session start, the key and a successful
 * request result. Each test builds its own AppHost, and the service is started once for the class.
 */
package com.valmelia.booking.washington;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.activities.HomeActivity;
import com.valmelia.booking.lib.activities.LoginRegisterActivity;
import com.valmelia.booking.lib.network.http.request.RegistrationRequest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests that need an account each register a phone number of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void startService() throws Exception {
        LocalBookingService.start();
    }

    @Test
    public void withoutAccountOpensLoginRegister() throws Exception {
        Activity screen = new AppHost().launch();
        assertTrue(screen instanceof LoginRegisterActivity);
    }

    @Test
    public void withStoredAccountOpensHomeWithTabs() throws Exception {
        registerAndLogIn("Ann Start", "+1 202 555 0111");

        Activity screen = new AppHost().launch();
        assertTrue(screen instanceof HomeActivity);
        assertTrue(screen.getIntent().hasExtra("com.dalmerio.booking.android.extra.bookings"));
        // Robolectric's TabHost keeps the tab specs without indicator views: count the pages.
        ViewPager pages = (ViewPager) screen.findViewById(R.id.pager);
        assertEquals(4, pages.getAdapter().getCount());
    }

    /** The Info tab's call action opens the dialer with the operator's number. */
    @Test
    public void infoTabCallDialsTheOperator() throws Exception {
        registerAndLogIn("Ivo Info", "+1 202 555 0113");

        Activity home = new AppHost().launch();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(HomeActivity.TabInfo.INFO.ordinal());
        // Idling runs the page switch queued on the main looper before the call item is sent.
        shadowOf(Looper.getMainLooper()).idle();
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_call));
        // Returns the intent the home screen started, which must be a dial action.
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The scheme-specific part of the data URI is the text after the scheme, and it must equal
        // the operator number string.
        assertEquals(home.getString(R.string.not_localize_phone_number_operations), dial.getData().getSchemeSpecificPart());
    }

    /** The manifest's key turns analytics on: a screen's session and each request's result reach the agent. */
    @Test
    public void startsAnalyticsSessionsAndLogsRequestResults() throws Exception {
        registerAndLogIn("Flo Flurry", "+1 202 555 0112");

        new AppHost().launch();
        String agentLog = "";
        // All the agent's messages are joined so a failed assertion prints the whole log.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            agentLog += item.msg + "\n";
        }
        assertTrue(agentLog, agentLog.contains("onStartSession"));
        assertTrue(agentLog, agentLog.contains("key washington-local"));
        assertTrue(agentLog, agentLog.contains("logEvent RESULT_SUCCESSFUL"));
    }

    /**
     * Registers the name and phone on the local service and logs in, giving the next launch a
     * stored account.
     */
    private static void registerAndLogIn(String name, String phone) throws Exception {
        RegistrationRequest registration = new RegistrationRequest();
        registration.fullname = name;
        registration.phone = phone;
        LocalBookingService.registerAndLogIn(registration);
    }
}
