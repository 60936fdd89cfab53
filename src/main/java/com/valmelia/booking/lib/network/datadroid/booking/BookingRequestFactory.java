/*
 * Builds the Request objects for every booking action: each static method picks one numeric
 * request type, stores its arguments under fixed string keys with chained put calls, and returns
 * the result. The REQUEST_TYPE_ numbers and EXTRA_ keys are the contract with two other sides.
 * BookingRestRequestService maps each type to an operation class and a context. The operations
 * read the keys back. Two methods take an application context and turn it into one of a pair of
 * OC/SC request types.
 */
package com.valmelia.booking.lib.network.datadroid.booking;

import android.os.Bundle;

import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.GratuitiesSettings;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;

public final class BookingRequestFactory {
    private BookingRequestFactory() {
    }

    /**
     * Context values accepted by updateFavouriteRequest and
     * addressesWithCorrectionByPatternRequest; BookingRestRequestService keeps private copies with
     * the same numbers 1 and 2.
     */
    public static final int CONTEXT_SALES = 1;
    public static final int CONTEXT_OPERATIONS = 2;

    /**
     * Request type ids; both switches in BookingRestRequestService match on these exact values, so
     * a new id must be added there too or it gets no operation and falls into the sales context.
     */
    public static final int REQUEST_TYPE_PRICE = 1;
    public static final int REQUEST_TYPE_LOGIN = 3;
    public static final int REQUEST_TYPE_LOGOUT = 4;
    public static final int REQUEST_TYPE_REGISTER = 5;
    public static final int REQUEST_TYPE_APPLY_PROFILE = 6;
    public static final int REQUEST_TYPE_PREPARE_REMIND = 7;
    public static final int REQUEST_TYPE_REMIND = 8;
    public static final int REQUEST_TYPE_CREATE_OR_UPDATE_BOOKING = 9;
    public static final int REQUEST_TYPE_CANCEL_BOOKING = 10;
    public static final int REQUEST_TYPE_ADDRESS_BY_POINT = 11;
    public static final int REQUEST_TYPE_DELETE_FAVOURITE = 12;
    public static final int REQUEST_TYPE_UPDATE_CONTACT = 13;
    public static final int REQUEST_TYPE_CHANGE_PASSWORD = 14;
    public static final int REQUEST_TYPE_LOAD_DATA_AND_CREATE_BOOKING = 15;
    public static final int REQUEST_TYPE_UPDATE_CREDIT_CARD = 16;
    public static final int REQUEST_TYPE_LOAD_BOOKINGS = 17;
    public static final int REQUEST_TYPE_CONFIRM_BOOKING_COMPLETION = 18;
    public static final int REQUEST_TYPE_UPDATE_GRATUITIES_SETTINGS = 19;
    public static final int REQUEST_TYPE_CONFIRM_COMPLETION_WITH_DEFAULT_GRATUITIES = 21;
    public static final int REQUEST_TYPE_VALIDATE_USER_DATA = 22;
    public static final int REQUEST_TYPE_DELETE_CREDIT_CARDS = 23;
    public static final int REQUEST_TYPE_UPDATE_FAVOURITE_FROM_OC = 24;
    public static final int REQUEST_TYPE_UPDATE_FAVOURITE_FROM_SC = 25;
    public static final int REQUEST_TYPE_ADDRESSES_WITH_CORRECTION_BY_PATTERN_OC = 26;
    public static final int REQUEST_TYPE_ADDRESSES_WITH_CORRECTION_BY_PATTERN_SC = 27;

    // Authorization
    public static final String EXTRA_USER_DETAILS = "com.dalmerio.booking.android.extra.user_details";

    // Credit card
    public static final String EXTRA_CREDIT_CARD = "com.dalmerio.booking.android.extra.credit_card";

    // Address
    public static final String EXTRA_ADDRESS = "com.dalmerio.booking.android.extra.address";
    public static final String EXTRA_ADDRESS_PATTERN = "com.dalmerio.booking.android.extra.address_pattern";
    public static final String EXTRA_CODE = "com.dalmerio.booking.android.extra.code";
    public static final String EXTRA_PROFILE = "com.dalmerio.booking.android.extra.profile";
    public static final String EXTRA_PASSWORD = "com.dalmerio.booking.android.extra.password";

    // Booking
    public static final String EXTRA_BOOKING = "com.dalmerio.booking.android.extra.booking";
    public static final String EXTRA_WARNINGS = "com.dalmerio.booking.android.extra.warnings";

    // Misc
    public static final String EXTRA_PHONE = "com.dalmerio.booking.android.extra.phone";
    public static final String EXTRA_LATITUDE = "com.dalmerio.booking.android.extra.latitude";
    public static final String EXTRA_LONGITUDE = "com.dalmerio.booking.android.extra.longitude";
    /**
     * Shared key whose value type depends on the request: a boolean for cancelBookingRequest, and
     * a Bundle for confirmCompletionWithDefaultGratuitiesRequest and deleteCreditCardsRequest, so
     * the reader has to know the request type before fetching it.
     */
    public static final String EXTRA_OTHER = "com.dalmerio.booking.android.extra.other";
    public static final String EXTRA_FROM = "com.dalmerio.booking.android.extra.from";
    public static final String EXTRA_TO = "com.dalmerio.booking.android.extra.to";

    public static final String EXTRA_GRATUITIES_SETTINGS = "com.dalmerio.booking.android.extra.gratuities_settings";

    /**
     * Any context other than CONTEXT_OPERATIONS, including unknown values, yields the _FROM_SC
     * type: 2 gives type 24, 1 gives type 25. Both run the same operation in the service, which
     * then reports context 2 for 24 and context 1 for 25.
     */
    public static Request updateFavouriteRequest(int applicationContext, Address address) {
        int requestType = applicationContext == CONTEXT_OPERATIONS ? REQUEST_TYPE_UPDATE_FAVOURITE_FROM_OC : REQUEST_TYPE_UPDATE_FAVOURITE_FROM_SC;
        return new Request(requestType).put(EXTRA_ADDRESS, address);
    }

    public static Request priceRequest(Booking booking) {
        return new Request(REQUEST_TYPE_PRICE).put(EXTRA_BOOKING, booking);
    }

    /**
     * Same OC/SC choice as updateFavouriteRequest: context 2 gives type 26, anything else gives
     * 27.
     */
    public static Request addressesWithCorrectionByPatternRequest(int applicationContext, String pattern, Double latitude, Double longitude) {
        int requestType = applicationContext == CONTEXT_OPERATIONS ? REQUEST_TYPE_ADDRESSES_WITH_CORRECTION_BY_PATTERN_OC : REQUEST_TYPE_ADDRESSES_WITH_CORRECTION_BY_PATTERN_SC;
        Request request = new Request(requestType).put(EXTRA_ADDRESS_PATTERN, pattern);
        // Coordinates are attached only as a pair; if either is null neither key is written, so a
        // request never carries one coordinate without the other.
        if (latitude != null && longitude != null) {
            request = request.put(EXTRA_LONGITUDE, longitude.doubleValue()).put(EXTRA_LATITUDE, latitude.doubleValue());
        }
        return request;
    }

    public static Request loginRequest(UserDetails details) {
        return new Request(REQUEST_TYPE_LOGIN).put(EXTRA_USER_DETAILS, details);
    }

    public static Request logoutRequest(Profile profile) {
        // Only the profile's code is stored, not the Profile itself, and a null profile throws
        // NullPointerException here; applyProfileRequest and changePasswordRequest do the same.
        return new Request(REQUEST_TYPE_LOGOUT).put(EXTRA_PROFILE, profile.code());
    }

    public static Request registerUserRequest(UserDetails details, CreditCard card) {
        return new Request(REQUEST_TYPE_REGISTER).put(EXTRA_USER_DETAILS, details).put(EXTRA_CREDIT_CARD, card);
    }

    public static Request applyProfileRequest(Profile profile) {
        return new Request(REQUEST_TYPE_APPLY_PROFILE).put(EXTRA_PROFILE, profile.code());
    }

    public static Request remindRequest(String phone, String code) {
        return new Request(REQUEST_TYPE_REMIND).put(EXTRA_PHONE, phone).put(EXTRA_CODE, code);
    }

    public static Request prepareRemindRequest(String phone) {
        return new Request(REQUEST_TYPE_PREPARE_REMIND).put(EXTRA_PHONE, phone);
    }

    public static Request createOrUpdateBookingRequest(Booking booking) {
        return new Request(REQUEST_TYPE_CREATE_OR_UPDATE_BOOKING).put(EXTRA_BOOKING, booking);
    }

    public static Request cancelBookingRequest(Booking booking, boolean confirmPenalty) {
        // The penalty confirmation travels as a boolean under the shared EXTRA_OTHER key.
        return new Request(REQUEST_TYPE_CANCEL_BOOKING).put(EXTRA_BOOKING, booking).put(EXTRA_OTHER, confirmPenalty);
    }

    /**
     * Parameters come longitude first, latitude second, the reverse of the put order; swapped
     * arguments at a call site would silently swap the coordinates.
     */
    public static Request addressByPointRequest(double longitude, double latitude) {
        return new Request(REQUEST_TYPE_ADDRESS_BY_POINT).put(EXTRA_LATITUDE, latitude).put(EXTRA_LONGITUDE, longitude);
    }

    public static Request deleteFavouriteRequest(SpecialAddress address) {
        return new Request(REQUEST_TYPE_DELETE_FAVOURITE).put(EXTRA_ADDRESS, address);
    }

    public static Request updateContactRequest(UserDetails userDetails) {
        return new Request(REQUEST_TYPE_UPDATE_CONTACT).put(EXTRA_USER_DETAILS, userDetails);
    }

    public static Request changePasswordRequest(Profile profile, String password) {
        return new Request(REQUEST_TYPE_CHANGE_PASSWORD).put(EXTRA_PROFILE, profile.code()).put(EXTRA_PASSWORD, password);
    }

    public static Request loadDataAndCreateBookingRequest(long creationArgumentsKey, int maskKey) {
        // Uses literal keys instead of EXTRA_ constants, so the reading side has to use exactly
        // creation_arguments_key and mask_key.
        return new Request(REQUEST_TYPE_LOAD_DATA_AND_CREATE_BOOKING).put("creation_arguments_key", creationArgumentsKey).put("mask_key", maskKey);
    }

    public static Request updateCreditCardRequest(CreditCard creditCard) {
        return new Request(REQUEST_TYPE_UPDATE_CREDIT_CARD).put(EXTRA_CREDIT_CARD, creditCard);
    }

    public static Request loadBookingsRequest(int from, int to) {
        // The bounds go in as given under EXTRA_FROM and EXTRA_TO; nothing here checks that from
        // is not greater than to.
        return new Request(REQUEST_TYPE_LOAD_BOOKINGS).put(EXTRA_FROM, from).put(EXTRA_TO, to);
    }

    public static Request confirmCompletion(Booking booking) {
        return new Request(REQUEST_TYPE_CONFIRM_BOOKING_COMPLETION).put(EXTRA_BOOKING, booking);
    }

    public static Request updateGratuitiesSettingsRequest(UserDetails userDetails, GratuitiesSettings gratuitiesSettings) {
        return new Request(REQUEST_TYPE_UPDATE_GRATUITIES_SETTINGS).put(EXTRA_USER_DETAILS, userDetails).put(EXTRA_GRATUITIES_SETTINGS, gratuitiesSettings);
    }

    public static Request confirmCompletionWithDefaultGratuitiesRequest(Bundle bundleWithIds) {
        // The caller's Bundle is stored under EXTRA_OTHER as is; its inner keys are set by the
        // caller, not here.
        return new Request(REQUEST_TYPE_CONFIRM_COMPLETION_WITH_DEFAULT_GRATUITIES).put(EXTRA_OTHER, bundleWithIds);
    }

    public static Request validateUserDataRequest(UserDetails details) {
        return new Request(REQUEST_TYPE_VALIDATE_USER_DATA).put(EXTRA_USER_DETAILS, details);
    }

    public static Request deleteCreditCardsRequest(long[] creditCardIds) {
        // The id array is wrapped in a Bundle under ids_key and that Bundle stored under
        // EXTRA_OTHER, so the reader unpacks two levels: EXTRA_OTHER, then ids_key.
        Bundle bundle = new Bundle();
        bundle.putLongArray("ids_key", creditCardIds);
        return new Request(REQUEST_TYPE_DELETE_CREDIT_CARDS).put(EXTRA_OTHER, bundle);
    }
}
