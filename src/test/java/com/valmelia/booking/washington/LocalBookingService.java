package com.valmelia.booking.washington;

import bookingservice.BookingServiceServer;

import com.valmelia.booking.lib.model.AuthenticationInfo;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.http.request.RegistrationRequest;
import com.valmelia.booking.lib.services.Injector;
import com.valmelia.booking.lib.services.LoginManager;

import java.io.IOException;

/**
 * Starts the booking service replacement in-process on a free port, once, and points the app at
 * it with the system properties the app reads at start. Call it from @BeforeClass.
 */
public final class LocalBookingService {

    private static BookingServiceServer server;

    private LocalBookingService() {
    }

    public static synchronized BookingServiceServer start() throws IOException {
        if (server == null) {
            server = new BookingServiceServer(0, 60000);
            server.start();
        }
        System.setProperty("booking.ws.url", server.getWebServiceUrl());
        System.setProperty("booking.reports.url", server.getErrorReportUrl());
        return server;
    }

    /** Registers a private user through the app's WsClient and logs it in with the password the server sent. */
    public static void registerAndLogIn(RegistrationRequest registration) throws Exception {
        Injector.getInstance().inject(WsClient.class).register(registration);
        UserDetails user = new UserDetails();
        user.setPhone(registration.phone);
        user.setAuthenticationInfo(new AuthenticationInfo(registration.phone,
                server.getLastSentPassword(registration.phone), null, Profile.PRIVATE));
        Injector.getInstance().inject(LoginManager.class).login(user);
    }
}
