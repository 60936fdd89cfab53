/*
 * Pays through PayPal future payments. initialize starts the PayPal service with a configuration
 * built once and cached statically. pay then either completes at once, when the booking's
 * credentials say none are needed, or opens the PayPal authorization screen. receiveResult turns
 * the returned authorization code into new credentials on the current booking and reports it paid.
 * A missing code or result code 2 goes to onFail, while a cancel is only logged. destroy stops the
 * service, so the expected order is initialize, pay, receiveResult, destroy.
 */
package com.valmelia.booking.lib.decorators.payment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.activities.BaseActivity;
import com.valmelia.booking.lib.exception.PaymentException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.PaypalCredentials;
import com.valmelia.booking.lib.services.BookingPropertiesProvider;
import com.valmelia.booking.lib.services.Injector;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;
import com.paypal.android.sdk.payments.PayPalAuthorization;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalFuturePaymentActivity;
import com.paypal.android.sdk.payments.PayPalService;

public class PaypalPaymentProcessor extends AbstractPaymentProcessor {

    private final static String TAG = StringUtilities.tag(PaypalPaymentProcessor.class);

    /**
     * Matched in receiveResult to pick out the result of the authorization screen opened in pay.
     */
    private final static int REQUEST_CODE_PAYPAL_FUTURE_PAYMENT = 10;
    private static PayPalConfiguration configuration;

    /**
     * Built on the first call and reused afterwards, so later changes to these settings or the
     * client id are not picked up while the static field lives.
     */
    private static PayPalConfiguration getConfiguration(BookingPropertiesProvider bookingPropertiesProvider) {
        if (configuration == null) {
            final Configuration instance = Configuration.getInstance();

            configuration = new PayPalConfiguration()
                    .environment(instance.getString("property_paypal_mode", "live"))
                    .clientId(bookingPropertiesProvider.getPaypalClientId())
                    .merchantName(instance.getString("property_paypal_merchant", "Unknown"))
                    .merchantPrivacyPolicyUri(Uri.parse(instance.getString("property_paypal_privacy_policy ", "https://www.example.com/privacy")))
                    .merchantUserAgreementUri(Uri.parse(instance.getString("property_paypal_user_agreement", "https://www.example.com/legal")));

        }
        return configuration;
    }

    @Override
    public void initialize(BaseActivity activity) {
        super.initialize(activity);

        final BookingPropertiesProvider bookingPropertiesProvider = Injector.getInstance().inject(BookingPropertiesProvider.class);

        Intent intent = new Intent(activity, PayPalService.class);
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", getConfiguration(bookingPropertiesProvider));
        // The configuration reaches the service as an intent extra; this start happens before pay
        // can open the authorization screen.
        activity.startService(intent);
    }

    @Override
    public void pay(Booking booking) {
        if(isNeedCredentials(booking)){
            activity.getNavigationManager().openForResult(new NavigationToken(PayPalFuturePaymentActivity.class), REQUEST_CODE_PAYPAL_FUTURE_PAYMENT);
        } else {
            onPaid(booking);
        }
    }

    /**
     * Credentials are needed unless a credentials object exists and its flag is Boolean.FALSE; for
     * example, credentials with a null flag still open the authorization screen.
     */
    private boolean isNeedCredentials(Booking booking) {
        final PaypalCredentials paypalCredentials = booking.getPaypalCredentials();

        if(paypalCredentials != null){
            Boolean needCredentials = paypalCredentials.getNeedCredentials();
            if(needCredentials != null && needCredentials == Boolean.FALSE){
                return false;
            }
        }

        return true;
    }

    @Override
    public void receiveResult(int requestCode, int resultCode, Intent data) {
        // Results carrying other request codes are ignored.
        if (requestCode == REQUEST_CODE_PAYPAL_FUTURE_PAYMENT) {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    // RESULT_OK without an authorization or with an empty code is treated as a
                    // failure and reaches onFail through the catch below.
                    PayPalAuthorization authorization = data.getParcelableExtra("com.paypal.android.sdk.authorization");
                    if (authorization == null || StringUtilities.isNullOrEmpty(authorization.getAuthorizationCode())) {
                        throw new PaymentException();
                    }
                    completePayment(authorization.getAuthorizationCode());
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    ApplicationLog.d(TAG, "user cancel paypal transaction");
                } else if (resultCode == 2) {
                    throw new PaymentException("Probably the attempt to previously start the PayPalService had an invalid PayPalConfiguration.");
                }
            } catch (PaymentException ex) {
                ApplicationLog.e(TAG, "PayPal payment was failed", ex);
                onFail(ex);
            }
        }
    }

    @Override
    public void destroy() {
        // Stops the service while activity is still set, before super.destroy clears it.
        activity.stopService(new Intent(activity, PayPalService.class));
        super.destroy();
    }

    private void completePayment(String code) {
        // Pairs the authorization code with the correlation id the PayPal SDK gives for this
        // activity.
        String correlationAppId = PayPalConfiguration.getApplicationCorrelationId(activity);

        PaypalCredentials paypalCredentials = new PaypalCredentials(code, correlationAppId);

        // The booking comes from the hosting screen, because the result arrives in a separate call
        // from pay.
        Booking booking = ((PaymentScreen)activity).getCurrentBooking();
        booking.setPaypalCredentials(paypalCredentials);

        onPaid(booking);
    }
}
