/*
 * Sets up process-wide state at application start. It builds a map of business feature flags and
 * settings, wraps it with the booking web-service URL in a Configuration singleton, picks the
 * format-utilities implementation and the default locale, and only then runs the base app's
 * startup. Through an overridden hook it also supplies the dependency-injection module for this
 * app.
 */
package com.valmelia.booking.washington;

import com.google.inject.Module;
import com.valmelia.booking.lib.AndroidBookingApp;
import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.utils.DcFormatUtilities;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;
import com.valmelia.booking.washington.service.DcGuiceModule;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WashingtonApplication extends AndroidBookingApp {

    @Override
    public void onCreate() {
        Map<String, Object> businessProperties = new HashMap<String, Object>();
        // Boolean.valueOf on a literal string gives true here and false for the conversion-tracker
        // flag below.
        businessProperties.put("property_acra_enabled", Boolean.valueOf("true"));
        businessProperties.put("property_allow_anonymous", false);
        businessProperties.put("property_credit_card_required", true);
        businessProperties.put("property_use_gratuities", true);
        businessProperties.put("property_trust_manager", "default");
        businessProperties.put("property_support_multiple_credit_card", true);
        businessProperties.put("property_business_account_can_choose_mop", true);
        businessProperties.put("property_paypal_mode", "live");
        businessProperties.put("property_paypal_merchant", "Example Taxi Service");
        businessProperties.put("property_paypal_privacy_policy ", "http://www.taxi-operator.example/usa/talk-to-us/extra-charges/");
        businessProperties.put("property_paypal_user_agreement", "http://www.taxi-operator.example/usa/talk-to-us/extra-charges/");

        businessProperties.put("property_adwords_conversion_tracker_enabled", Boolean.valueOf("false"));

        // The booking.ws.url system property, when set, overrides the built-in service endpoint.
        Configuration.setInstance(new Configuration(this, System.getProperty("booking.ws.url", "https://online-usa.taxi-operator.example/booking-ws/services/"), businessProperties));

        FormatUtilitiesFactory.setDefaultFormatUtilsImpl(DcFormatUtilities.class);
        // This changes the JVM-wide default, so any later locale-sensitive formatting in the
        // process follows US conventions.
        Locale.setDefault(Locale.US);
        // The base startup runs last, so anything it does already sees the configuration, format
        // implementation and locale set above.
        super.onCreate();
    }

    @Override
    public Module makeGuiceModule() {
        return new DcGuiceModule();
    }
}
