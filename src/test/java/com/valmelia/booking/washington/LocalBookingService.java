package com.valmelia.booking.washington;

import bookingservice.BookingServiceServer;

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
}
