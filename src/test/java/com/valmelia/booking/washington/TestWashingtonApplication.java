package com.valmelia.booking.washington;

import com.valmelia.booking.lib.network.NetworkManager;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestManager;
import com.valmelia.booking.lib.services.Injector;
import com.valmelia.booking.lib.services.location.BLocationServiceWrapper;

import java.lang.reflect.Field;

/**
 * The app as the tests boot it: Robolectric makes a new application for every test in one JVM,
 * while the app keeps its process-wide singletons in statics made once per process. They are
 * cleared first, as a new process would have them, and the previous test's sync is stopped; then
 * the app starts as it does.
 */
public class TestWashingtonApplication extends WashingtonApplication {

    private static TestWashingtonApplication previous;

    @Override
    public void onCreate() {
        if (previous != null) {
            previous.getSyncProcessor().postStop();
        }
        for (Class<?> holder : new Class<?>[] {Injector.class, BookingRequestManager.class, NetworkManager.class,
                BLocationServiceWrapper.class}) {
            try {
                Field field = holder.getDeclaredField(holder == BLocationServiceWrapper.class ? "ourInstance" : "instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        super.onCreate();
        previous = this;
    }
}
