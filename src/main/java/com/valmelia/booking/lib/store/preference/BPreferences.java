/*
 * Key fragments for SharedPreferences entries, grouped under the AN, BS and PR prefixes, with a
 * few profile and locale keys beside them. PreferenceWriter joins a prefix and a key by plain
 * concatenation, so every joined result must stay unique.
 */
package com.valmelia.booking.lib.store.preference;

public interface BPreferences {
    String PREFERENCES = BPreferences.class.getName();

    String PROFILE_TYPE = ".profile_type";
    String LOCALE_LANGUAGE = ".locale_language";
    String LOCALE_COUNTRY = ".locale_country";

    String AN_PROPERTY_PREFIX = ".an";
    String AN_NAME = ".an_name";
    String AN_EMAIL = ".an_email";
    String AN_PHONE = ".an_phone";
    String AN_LOGIN = ".an_login";
    String AN_PASSWORD = ".an_pswd";

    String BS_PROPERTY_PREFIX = ".bs";
    String BS_LOGGED_IN = ".bs_logged_in";
    String BS_NAME = ".bs_name";
    String BS_NUMBER = ".bs_number";
    String BS_EMAIL = ".bs_email";
    String BS_PHONE = ".bs_phone";
    String BS_PASSWORD = ".bs_pswd";

    String PR_PROPERTY_PREFIX = ".pr";
    String PR_LOGGED_IN = ".pr_logged_in";
    String PR_NAME = ".pr_name";
    String PR_EMAIL = ".pr_email";
    String PR_PHONE = ".pr_phone";
    String PR_PASSWORD = ".pr_pswd";
}
