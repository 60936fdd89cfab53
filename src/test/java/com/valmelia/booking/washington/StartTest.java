package com.valmelia.booking.washington;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import bookingservice.BookingServiceServer;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.activities.HomeActivity;
import com.valmelia.booking.lib.activities.LoginRegisterActivity;
import com.valmelia.booking.lib.model.AuthenticationInfo;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.http.request.RegistrationRequest;
import com.valmelia.booking.lib.services.Injector;
import com.valmelia.booking.lib.services.LoginManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static BookingServiceServer server;

    @BeforeClass
    public static void startService() throws Exception {
        server = LocalBookingService.start();
    }

    @Test
    public void withoutAccountOpensLoginRegister() throws Exception {
        Activity screen = new AppHost().launch();
        assertTrue(screen instanceof LoginRegisterActivity);
    }

    @Test
    public void withStoredAccountOpensHomeWithTabs() throws Exception {
        RegistrationRequest registration = new RegistrationRequest();
        registration.fullname = "Ann Start";
        registration.phone = "+1 202 555 0111";
        registration.email = "ann@example.com";
        Injector.getInstance().inject(WsClient.class).register(registration);

        UserDetails user = new UserDetails();
        user.setPhone(registration.phone);
        user.setAuthenticationInfo(new AuthenticationInfo(registration.phone,
                server.getLastSentPassword(registration.phone), null, Profile.PRIVATE));
        Injector.getInstance().inject(LoginManager.class).login(user);

        Activity screen = new AppHost().launch();
        assertTrue(screen instanceof HomeActivity);
        assertTrue(screen.getIntent().hasExtra("com.dalmerio.booking.android.extra.bookings"));
        // Robolectric's TabHost keeps the tab specs without indicator views: count the pages.
        ViewPager pages = (ViewPager) screen.findViewById(R.id.pager);
        assertEquals(4, pages.getAdapter().getCount());
    }
}
