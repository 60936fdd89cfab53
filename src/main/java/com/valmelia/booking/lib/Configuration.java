/*
 * Holds app-wide settings: the web service URL and a map of feature flags supplied by the caller,
 * plus the app version and analytics key read from the package manager at construction. One shared
 * instance is stored with setInstance and read with getInstance, which returns null until
 * setInstance is called. The typed getters look a key up in the properties map and return the
 * given default only when the key is absent.
 */
package com.valmelia.booking.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.util.Map;

public class Configuration {

    /**
     * Keys looked up in the properties map by the getters below.
     */
    public static final String PROPERTY_SUPPORT_MULTIPLE_CREDIT_CARD = "property_support_multiple_credit_card";
    public static final String	PROPERTY_PAYPAL_MODE = "property_paypal_mode";
    public static final String	PROPERTY_PAYPAL_USER_AGREEMENT = "property_paypal_user_agreement";
    public static final String	PROPERTY_PAYPAL_PRIVACY_POLICY = "property_paypal_privacy_policy ";
    public static final String	PROPERTY_PAYPAL_MERCHANT = "property_paypal_merchant";
    public static final String PROPERTY_ADWORDS_CONVERSION_TRACKER_ENABLED = "property_adwords_conversion_tracker_enabled";
    public static final String PROPERTY_BUSINESS_ACCOUNT_CAN_CHOOSE_MOP = "property_business_account_can_choose_mop";
    public static final String PROPERTY_ALLOW_ANONYMOUS = "property_allow_anonymous";
    public static final String PROPERTY_CREDIT_CARD_REQUIREMENT = "property_credit_card_required";
    public static final String PROPERTY_TRUST_MANAGER = "property_trust_manager";
    public static final String PROPERTY_USE_GRATUITIES = "property_use_gratuities";
    public static final String PROPERTY_ACRA_ENABLED = "property_acra_enabled";
    public static final String PROPERTY_ALLOW_CHANGE_LOCALE = "property_allow_change_locale";
    /**
     * Broadcast action and extra names for signalling which kinds of data were updated.
     */
    public static final String ACTION_DATA_UPDATED = "com.dalmerio.booking.android.action.data_updated";
    public static final String EXTRA_BOOKING_UPDATED = "com.dalmerio.booking.android.extra.bookings_updated";
    public static final String EXTRA_ADDRESS_UPDATED = "com.dalmerio.booking.android.extra.address_updated";
    public static final String EXTRA_CONTACT_UPDATED = "com.dalmerio.booking.android.extra.contact_updated";
    public static final String EXTRA_REFERENCE_UPDATED = "com.dalmerio.booking.android.extra.reference_updated";
    public static final String EXTRA_SERVICES_UPDATED = "com.dalmerio.booking.android.extra.services_updated";

    private static final String TAG = StringUtilities.tag(Configuration.class);

    /**
     * Shared instance. It is null until setInstance runs, so callers such as the application's
     * onCreate depend on it being set first.
     */
    private static Configuration instance;

    /**
     * The JVM system property booking.reports.url overrides this URL; otherwise the built-in
     * default is used.
     */
    private String errorReportServiceUrl = System.getProperty("booking.reports.url", "https://reports.example/");
    private String appVersion;
    private String flurryApiKey;
    private String webServiceUrl;
    /**
     * The map reference is stored as given. If it is null, every getter throws a
     * NullPointerException at containsKey.
     */
    private Map<String, Object> properties;

    /**
     * initialize reads package data through the context first, and the URL and map are assigned
     * afterwards.
     */
    public Configuration(Context context, String webServiceUrl, Map<String, Object> properties) {
        initialize(context);
        this.webServiceUrl = webServiceUrl;
        this.properties = properties;
    }

    public static Configuration getInstance() {
        return instance;
    }

    public static void setInstance(Configuration instance) {
        Configuration.instance = instance;
    }

    /**
     * A key that is present but maps to null returns null, not the default. A non-String value
     * throws a ClassCastException at the cast.
     */
    public String getString(String key, String defaultValue) {
        return properties.containsKey(key) ? (String)properties.get(key) : defaultValue;
    }

    /**
     * Only a value equal to Boolean.TRUE reads as true. For example, a present key mapped to the
     * String "true" returns false rather than the default.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return properties.containsKey(key) ? Boolean.TRUE.equals(properties.get(key)) : defaultValue;
    }

    /**
     * Each lookup catches NameNotFoundException separately and logs it, leaving that field null.
     * The app version becomes "android " followed by versionName.
     */
    private void initialize(Context context) {
        // app version
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                appVersion = "android " + packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            ApplicationLog.e(TAG, "configuration init failed", e);
        }
        // flurry api key
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            flurryApiKey = ai.metaData.getString("com.flurry.api_key");
        } catch (PackageManager.NameNotFoundException e) {
            ApplicationLog.e(TAG, "configuration init failed", e);
        }
    }

    public String getErrorReportServiceUrl() {
        return errorReportServiceUrl;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getFlurryApiKey() {
        return flurryApiKey;
    }

    public int getInitialBookingPageSize() {
        return 5;
    }

    public int getBookingPageStep() {
        return 5;
    }

    public String getWebServiceUrl() {
        return webServiceUrl;
    }

    /**
     * Anonymous use is allowed when the key is absent, and the same goes for ACRA below. The
     * credit card and gratuity flags default to false.
     */
    public boolean canGenerateAnonymous() {
        return getBoolean(PROPERTY_ALLOW_ANONYMOUS, Boolean.TRUE);
    }

    public boolean isCreditCardRequired() {
        return getBoolean(PROPERTY_CREDIT_CARD_REQUIREMENT, Boolean.FALSE);
    }

    /**
     * This reads PROPERTY_USE_GRATUITIES.
     */
    public boolean useOnlyPercentageGratuities() {
        return getBoolean(PROPERTY_USE_GRATUITIES, Boolean.FALSE);
    }

    public boolean isAcraEnabled() {
        return getBoolean(PROPERTY_ACRA_ENABLED, Boolean.TRUE);
    }
}
