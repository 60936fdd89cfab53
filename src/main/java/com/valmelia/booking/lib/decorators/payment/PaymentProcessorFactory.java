/*
 * Maps payment types to processor classes in a static map and builds a fresh processor for a
 * requested type. The type is first adjusted for business users. Registration is global, so every
 * factory instance sees the same map. An unregistered type, or a class that cannot be
 * instantiated, ends as a ValidationException with the unsupported-payment-type code.
 */
package com.valmelia.booking.lib.decorators.payment;

import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.PaymentType;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.services.Injector;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PaymentProcessorFactory {
    private final static String TAG = StringUtilities.tag(PaymentProcessorFactory.class);

    /**
     * Static and shared by all instances; registering a type again replaces its earlier class.
     */
    private static Map<PaymentType, Class<? extends IPaymentProcessor>> processors = new HashMap<PaymentType, Class<? extends IPaymentProcessor>>();

    public static void register(PaymentType paymentType, Class<? extends IPaymentProcessor> processor) {
        processors.put(paymentType, processor);
    }

    public IPaymentProcessor getPaymentProcessor(PaymentType paymentType) throws ValidationException {
        final Profile profile = getLoginManager().getCurrentUser().getProfile();
        // Business users asking for CREDIT are switched to ACCOUNT_TYPE unless the configuration
        // flag allows choosing, which defaults to false.
        if (paymentType == PaymentType.CREDIT && profile == Profile.BUSINESS &&
                !Configuration.getInstance().getBoolean("property_business_account_can_choose_mop", false)) {
            paymentType = PaymentType.ACCOUNT_TYPE;
        }
        // A null type becomes ACCOUNT_TYPE for business profiles; for any other profile a
        // NullPointerException escapes, not a ValidationException.
        if(paymentType == null){
            if(getLoginManager().getCurrentUser().getProfile() == Profile.BUSINESS){
                paymentType = PaymentType.ACCOUNT_TYPE;
            } else {
                throw new NullPointerException("Payment type can't be null");
            }
        }
        try {
            Class<? extends IPaymentProcessor> processorClass = processors.get(paymentType);

            if (processorClass == null) {
                throw new ValidationException.Builder()
                        .addCode(ValidationException.ERROR_UNSUPPORTED_PAYMENT_TYPE)
                        .build();
            }
            // newInstance needs an accessible no-argument constructor, and the caller must still
            // call initialize on the result before pay.
            return processorClass.newInstance();
        } catch (ValidationException ex){
            throw ex;
        }
        catch (Exception ex){
            ApplicationLog.e(TAG, "unsupported payment type " + paymentType, ex);

            throw new ValidationException.Builder()
                    .addCode(ValidationException.ERROR_UNSUPPORTED_PAYMENT_TYPE)
                    .build();
        }
    }

    /**
     * Returns the map's live key view, so later registrations appear in it.
     */
    public Set<PaymentType> getAvailablePaymentTypes(){
        return processors.keySet();
    }

    public LoginManager getLoginManager() {
        return Injector.getInstance().inject(LoginManager.class);
    }
}
