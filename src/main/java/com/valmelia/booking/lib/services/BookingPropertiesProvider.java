/*
 * Reads and writes account settings stored as key/value BookingProperty rows through a lazily
 * obtained DAO. The string values are turned into booleans, ints, payment types or
 * JSON-deserialized objects. Every typed getter funnels into getProperty, which returns the first
 * row's value for the key, or the caller's default when no row exists or the query fails. Writes
 * go through setProperty, which updates the first matching row or creates one tagged with the
 * DAO's current account id.
 */
package com.valmelia.booking.lib.services;

import com.google.inject.Inject;
import com.valmelia.booking.lib.decorators.payment.PaymentProcessorFactory;
import com.valmelia.booking.lib.exception.CommunicationException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.BookingProperty;
import com.valmelia.booking.lib.model.GratuitiesSettings;
import com.valmelia.booking.lib.model.PaymentType;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.json.JsonSerializer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BookingPropertiesProvider {
    public static final String SET_ASAP_AS_DEFAULT = "setAsapAsDefault";
    private static final String SHOW_MEET_WILL_CALL_PROPERTY = "showMeetWillCall";
    private static final String SHOW_HOLD_OFF_TIME_PROPERTY = "showHoldOffTime";
    private static final String PHONE_REGEXP_PROPERTY = "phoneRegexp";
    private static final String PHONE_ERROR_MESSAGE_PROPERTY = "phoneErrorMessage";
    private static final String GRATUITIES_SETTINGS = "gratuitiesSettings";
    private static final String EDIT_MIN_BEFORE_PICKUP_PROPERTY = "allowToEditBookingMinBeforePickup";
    private static final String AVAILABLE_PAYMENT_TYPES = "availableMops";
    private static final String DEFAULT_PAYMENT_TYPE_PROPERTY = "defaultMOP";
    private static final String PAYPAL_CLIENT_ID_PROPERTY = "payPalClientId";

    private static final String TAG = StringUtilities.tag(BookingPropertiesProvider.class);

    private JsonSerializer jsonSerializer;
    /**
     * Filled by the first getDao call and reused afterwards.
     */
    private MagentaBaseDao<BookingProperty, Long>  propertiesDao;
    private BookingDataBaseHelper dataBaseHelper;

    @Inject
    public BookingPropertiesProvider(BookingDataBaseHelper dataBaseHelper) {
        this.dataBaseHelper = dataBaseHelper;
        this.jsonSerializer = new JsonSerializer();
    }

    public boolean isHoldOffEnabled() {
        return getBooleanProperty(SHOW_HOLD_OFF_TIME_PROPERTY, false);
    }

    public boolean isMeetWillCallEnabled() {
        return getBooleanProperty(SHOW_MEET_WILL_CALL_PROPERTY, false);
    }

    public String getPhoneRegExp(String defaultValue) {
        return getProperty(PHONE_REGEXP_PROPERTY, defaultValue);
    }

    public String getInvalidPhoneMsg(String defaultValue) {
        return getProperty(PHONE_ERROR_MESSAGE_PROPERTY, defaultValue);
    }

    public void setGratuitiesSettings(GratuitiesSettings gratuitiesSettings) {
        setSerializableProperty(GRATUITIES_SETTINGS, gratuitiesSettings);
    }

    public GratuitiesSettings getGratuitiesSettings() {
        return getSerializableProperty(GRATUITIES_SETTINGS, GratuitiesSettings.class);
    }

    public int getEditTimeout() {
        // 30 is returned when the row is missing or its value is not an integer.
        return getIntProperty(EDIT_MIN_BEFORE_PICKUP_PROPERTY, 30);
    }

    public List<PaymentType> getAvailablePayments() {
        List<PaymentType> result = new ArrayList<PaymentType>();
        try {
            // availableMops value is something like "[1,2]"
            String[] availableMopsArray = getProperty(AVAILABLE_PAYMENT_TYPES, "").replaceAll("[\\[\\]]", "").split(",");
            for (String availableMop : availableMopsArray) {
                PaymentType paymentType = lookupPaymentType(availableMop);
                if (paymentType != null) {
                    // Make sure we have all settings for paypal payment type
                    if (paymentType != PaymentType.PAYPAL || !StringUtilities.isNullOrEmpty(getPaypalClientId())) {
                        result.add(paymentType);
                    }
                }
            }
        } catch (NumberFormatException ex) {
            ApplicationLog.w(TAG, "Can't parse available payment types", ex);
        }

        // Keeps only the types that PaymentProcessorFactory reports as available, whatever the
        // stored list says.
        result.retainAll(new PaymentProcessorFactory().getAvailablePaymentTypes());

        return result;
    }

    public PaymentType getDefaultPaymentType() {
        PaymentType paymentType = null;
        try {
            String defaultPaymentTypeString = getProperty(DEFAULT_PAYMENT_TYPE_PROPERTY, "");
            // An empty or non-numeric value makes the parse throw NumberFormatException, which is
            // caught below, so null is returned.
            paymentType = lookupPaymentType(defaultPaymentTypeString);
        } catch (NumberFormatException e) {
            ApplicationLog.d(TAG, "failed to lookup", e);
        }
        return paymentType;
    }

    public String getPaypalClientId() {
        return getProperty(PAYPAL_CLIENT_ID_PROPERTY, "");
    }

    private PaymentType lookupPaymentType(String stringCode) {
        // Looks the enum up by its code field using the parsed integer; Integer.parseInt throws
        // NumberFormatException on empty or non-numeric text, and the callers catch it.
        return Utilities.lookupEnumBy(PaymentType.class, "code", Integer.parseInt(stringCode));
    }

    private MagentaBaseDao<BookingProperty, Long> getDao() throws SQLException {
        if(propertiesDao == null) {
            propertiesDao = dataBaseHelper.getDao(BookingProperty.class);
        }
        return propertiesDao;
    }

    private int getIntProperty(String propertyKey, int defaultValue) {
        try {
            // getProperty gets null as its default, so a missing row makes parseInt(null) throw
            // NumberFormatException; the empty catch then lets the caller's default be returned.
            defaultValue = Integer.parseInt(getProperty(propertyKey, null));
        } catch (NumberFormatException e) {
        }
        return defaultValue;
    }

    private String getProperty(String propertyKey, String defaultValue) {
        try {
            // Only the first row is read if several share the key.
            List<BookingProperty> properties = getDao().createSelectHelper()
                    .param("property_key", propertyKey)
                    .query();
            if(!Utilities.isNullOrEmpty(properties)) {
                defaultValue = properties.get(0).getValue();
            }
        } catch (SQLException e) {
            // The error is logged and the default returned, so callers cannot tell a failed query
            // from a missing key.
            ApplicationLog.e(TAG, "sql error", e);
        }
        return defaultValue;
    }

    public boolean getBooleanProperty(String propertyKey, boolean defaultValue) {
        // The default is passed in as "true" or "false" text. parseBoolean returns true only for
        // "true", ignoring case, so any other stored text reads as false.
        return Boolean.parseBoolean(getProperty(propertyKey, Boolean.valueOf(defaultValue).toString()));
    }

    private void setProperty(String key, String value) {
        try {
            List<BookingProperty> result = getDao().createSelectHelper()
                    .param("property_key", key)
                    .query();
            // Reusing the first matching row keeps the key from being duplicated; only a new row
            // needs the key and the current account id set.
            BookingProperty property = Utilities.getFirst(result);
            if(property == null) {
                property = new BookingProperty();
                property.setKey(key);
                property.setAccountId(getDao().getCurrentAccountId());
            }
            property.setValue(value);
            getDao().createOrUpdate(property);
        } catch (SQLException e) {
            ApplicationLog.w(TAG, e);
        }
    }

    private void setSerializableProperty(String key, Object object) {
        // A null object is ignored, leaving any stored value in place.
        if(object != null) {
            String value = jsonSerializer.toJson(object);
            setProperty(key, value);
        }
    }

    private <T> T getSerializableProperty(String key, Class<T> clazz) {
        String value = getProperty(key, null);
        T result = null;
        if (value != null) {
            try {
                // A CommunicationException from the serializer is logged and null is returned, the
                // same as for a missing key.
                result = jsonSerializer.fromJson(clazz, value);
            } catch (CommunicationException e) {
                ApplicationLog.w(TAG, e);
            }
        }
        return result;
    }
}
