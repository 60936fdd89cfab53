/*
 * Base Guice module wiring the library's default bindings: error parser, auth storage, the
 * configuration singleton, a trust manager factory chosen from configuration, the booking creation
 * policies as a set and the full credit card type list. As side effects it requests static
 * injection into BookingBusinessLogic and registers payment processors with
 * PaymentProcessorFactory. The name constants and bindActivity let other modules bind activity
 * classes by name. Injector combines this module with the application's module, which overrides
 * it.
 */
package com.valmelia.booking.lib.services;

import android.app.Activity;

import com.google.inject.Binder;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.decorators.booking.BookingCreationPolicy;
import com.valmelia.booking.lib.decorators.booking.DataConsistencePolicy;
import com.valmelia.booking.lib.decorators.booking.InternetPolicy;
import com.valmelia.booking.lib.decorators.payment.CreditCardPaymentProcessor;
import com.valmelia.booking.lib.decorators.payment.EmptyPaymentProcessor;
import com.valmelia.booking.lib.decorators.payment.PaymentProcessorFactory;
import com.valmelia.booking.lib.decorators.payment.PaypalPaymentProcessor;
import com.valmelia.booking.lib.model.CreditCardType;
import com.valmelia.booking.lib.model.PaymentType;
import com.valmelia.booking.lib.network.AuthDataStorage;
import com.valmelia.booking.lib.network.http.CustomTrustManagerFactory;
import com.valmelia.booking.lib.network.http.DefaultTrustManagerFactory;

import com.valmelia.booking.lib.network.http.MagentaTrustManagerFactory;
import com.valmelia.booking.lib.network.http.error.BErrorParser;
import com.valmelia.booking.lib.network.http.error.ErrorParser;

import java.util.Arrays;
import java.util.List;

public class GuiceIntegrationModule implements com.google.inject.Module {
    public static final String TRUST_MANAGER_TYPE_CUSTOM = "custom";
    public static final String TRUST_MANAGER_TYPE_DEFAULT = "default";
    public static final String BOOKING_DETAILS_ACTIVITY_NAME = "booking_details_activity";
    public static final String BOOKING_DETAILS_WITH_MAP_ACTIVITY_NAME = "booking_details_with_map_activity";
    public static final String EDIT_CREDIT_CARD_DETAILS_ACTIVITY_NAME = "edit_credit_card_details_activity";
    public static final String CREATE_BOOKING_ACTIVITY_NAME = "create_booking_activity";

    public GuiceIntegrationModule() {
    }

    @Override
    public void configure(Binder binder) {
        binder.bind(ErrorParser.class).to(BErrorParser.class);
        // LoginManager serves as the AuthDataStorage implementation.
        binder.bind(AuthDataStorage.class).to(LoginManager.class);
        // The provider calls Configuration.getInstance on each injection rather than binding one
        // fixed instance.
        binder.bind(Configuration.class).toProvider(new Provider<Configuration>() {
            @Override
            public Configuration get() {
                return Configuration.getInstance();
            }
        });
        // The factory class is picked once, while configure runs, so the configuration must
        // already be readable at that point.
        binder.bind(MagentaTrustManagerFactory.class).to(getTrustManagerFactoryByType());

        // Static @Inject members of BookingBusinessLogic are filled when the injector is created.
        binder.requestStaticInjection(BookingBusinessLogic.class);

        // Multibinder gathers both policies into one injectable Set<BookingCreationPolicy>.
        Multibinder<BookingCreationPolicy> multiBinder = Multibinder.newSetBinder(binder, BookingCreationPolicy.class);
        multiBinder.addBinding().to(InternetPolicy.class);
        multiBinder.addBinding().to(DataConsistencePolicy.class);

        binder.bind(new Key<List<CreditCardType>>() {}).toProvider(new Provider<List<CreditCardType>>() {
            @Override
            public List<CreditCardType> get() {
                // Every CreditCardType is offered here; BrandingModule binds a shorter list under
                // the same key.
                return Arrays.asList(CreditCardType.values());
            }
        });

        // Registration is static, so it happens as a side effect of configuring this module;
        // PaymentProcessorFactory only knows these four types after that.
        PaymentProcessorFactory.register(PaymentType.CASH, EmptyPaymentProcessor.class);
        PaymentProcessorFactory.register(PaymentType.ACCOUNT_TYPE, EmptyPaymentProcessor.class);
        PaymentProcessorFactory.register(PaymentType.CREDIT, CreditCardPaymentProcessor.class);
        PaymentProcessorFactory.register(PaymentType.PAYPAL, PaypalPaymentProcessor.class);
    }

    private Class<? extends MagentaTrustManagerFactory> getTrustManagerFactoryByType() {
        Class<? extends MagentaTrustManagerFactory> clazz;

        // Only the exact value "custom" selects CustomTrustManagerFactory; a missing key, which
        // reads as null, or any other value gives DefaultTrustManagerFactory.
        String type = Configuration.getInstance().getString("property_trust_manager", null);
        if (TRUST_MANAGER_TYPE_CUSTOM.equals(type)) {
            clazz = CustomTrustManagerFactory.class;
        } else {
            clazz = DefaultTrustManagerFactory.class;
        }

        return clazz;
    }

    public static void bindActivity(Binder binder, String name, Class<? extends Activity>  clazz) {
        // The provider resolves the class by name on each request. Binding the same name twice in
        // one injector without Modules.override is a Guice configuration error.
        binder.bind(Class.class).annotatedWith(Names.named(name)).toProvider(new ActivityProvider(clazz.getName()));
    }
}
