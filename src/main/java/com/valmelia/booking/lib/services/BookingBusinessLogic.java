package com.valmelia.booking.lib.services;

import android.util.Patterns;

import com.google.inject.Inject;
import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.model.AirportMeetingType;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingDate;
import com.valmelia.booking.lib.model.BookingService;
import com.valmelia.booking.lib.model.BookingStatus;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.Passenger;
import com.valmelia.booking.lib.model.PaymentType;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.model.Reference;
import com.valmelia.booking.lib.model.ReferenceType;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.BookingServiceDao;
import com.valmelia.booking.lib.store.database.ReferenceTypeDao;
import com.valmelia.booking.lib.utils.ApplicationClock;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The booking rules shared by the screens: building new, repeated, returned and edited bookings,
 * editing their stops, and the checks on bookings, cards, favourites, passwords and contact data.
 * A failed check throws a ValidationException with the code ExceptionRenderer turns into the
 * message. The injected fields are static and filled by requestStaticInjection in
 * GuiceIntegrationModule.
 */
public final class BookingBusinessLogic {

    private static final String TAG = StringUtilities.tag(BookingBusinessLogic.class);

    /**
     * Used when the server sends no phoneRegexp setting: an optional leading plus, then 7 to 20
     * digits, spaces, dashes or brackets.
     */
    private static final String DEFAULT_PHONE_REGEXP = "^\\+?[0-9 ()\\-]{7,20}$";

    private static final int MAX_PASSWORD_LENGTH = 20;

    private static final String CARD_NUMBER_REGEXP = "^[0-9]{12,19}$";
    private static final String CARD_CVV_REGEXP = "^[0-9]{3,4}$";

    @Inject
    private static BookingPropertiesProvider propertiesProvider;

    /**
     * The last id handed out by generateClientId, so ids stay unique within a millisecond.
     */
    private static long lastClientId;

    private BookingBusinessLogic() {
    }

    //==========Bookings==========

    /**
     * A new ASAP booking for the user: contact data and passenger from the user details, the
     * default payment type and the first active service.
     */
    public static Booking createNewBooking(UserDetails user, BookingDataBaseHelper dbHelper) {
        Booking booking = new Booking();
        booking.setIdGeneratedByClient(generateClientId());
        booking.setBookingDate(new BookingDate());
        booking.setPhone(user.getPhone());
        booking.setEmail(user.getEmail());

        if (!StringUtilities.isNullOrEmpty(user.getName())) {
            Passenger passenger = new Passenger();
            passenger.setFullName(user.getName());
            passenger.setPhone(user.getPhone());
            passenger.setEmail(user.getEmail());
            booking.addPassenger(passenger);
        }

        booking.setMethodOfPayment(getDefaultPaymentType(user));
        booking.setServiceRecord(getDefaultService(dbHelper));

        return booking;
    }

    public static Booking createNewBookingWithPredefinedStop(UserDetails user, Address address, BookingStop.StopType stopType, BookingDataBaseHelper dbHelper) {
        Booking booking = createNewBooking(user, dbHelper);
        createStop(booking, address, stopType, 0);
        return booking;
    }

    /**
     * A new ASAP booking with the stops, service, payment, passengers and references of the given
     * one.
     */
    public static Booking repeatBooking(UserDetails user, Booking source) throws ValidationException {
        checkCanBeBookedAgain(source);

        Booking booking = copyAsNewBooking(source);
        for (BookingStop stop : booking.getStops()) {
            stop.setLocalId(0);
            stop.setRemoteId(generateClientId());
        }
        return booking;
    }

    /**
     * Like repeatBooking, but the stops go in reverse order: the last drop becomes the pickup and
     * the pickup the last drop. Only the address parts of the stops are kept.
     */
    public static Booking returnBooking(UserDetails user, Booking source) throws ValidationException {
        checkCanBeBookedAgain(source);

        Booking booking = copyAsNewBooking(source);
        List<BookingStop> sourceStops = source.getStops();
        List<BookingStop> stops = new ArrayList<BookingStop>(sourceStops.size());
        for (int idx = sourceStops.size() - 1; idx >= 0; idx--) {
            BookingStop stop = newStop(sourceStops.get(idx), 0);
            stop.setType(stops.isEmpty() ? BookingStop.StopType.PICKUP : BookingStop.StopType.DROP);
            stops.add(stop);
        }
        booking.setStops(stops);
        return booking;
    }

    /**
     * A copy of the booking to change and send again; it keeps its ids, status and date, and only
     * the price is dropped.
     */
    public static Booking editBooking(UserDetails user, Booking source) throws ValidationException {
        checkCanBeBookedAgain(source);

        Booking booking = new Booking(source);
        booking.resetPrice();
        return booking;
    }

    /**
     * The copy sent for pricing, so the booking on screen changes only when the priced copy is
     * applied to it.
     */
    public static Booking cloneBookingForPricing(Booking booking) {
        return new Booking(booking);
    }

    /**
     * Fills what the screen may have left unset before the booking is checked and priced: the
     * service, and the pickup and last drop of every passenger.
     */
    public static void prepareForBooking(Booking booking, BookingDataBaseHelper dbHelper) {
        if (booking.getServiceRecord() == null) {
            booking.setServiceRecord(getDefaultService(dbHelper));
        }

        BookingStop pickup = booking.getPickupStop();
        BookingStop lastDrop = booking.getLastDrop();
        for (Passenger passenger : booking.getPassengers()) {
            passenger.setPickup(pickup == null ? null : pickup.getRemoteId());
            passenger.setDrop(lastDrop == null ? null : lastDrop.getRemoteId());
        }
    }

    /**
     * Stops at the first failed rule: pickup, drop, the same address twice in a row, a pickup time
     * in the past, the service, the airport meeting type and the mandatory references.
     */
    public static void validateBooking(Booking booking, BookingDataBaseHelper dbHelper) throws ValidationException {
        BookingStop pickup = booking.getPickupStop();
        if (pickup == null || StringUtilities.isNullOrEmpty(pickup.getAddress())) {
            throw validationError(ValidationException.ERROR_B_PICKUP);
        }

        List<BookingStop> drops = booking.getDrops();
        if (drops.isEmpty()) {
            throw validationError(ValidationException.ERROR_B_DROP);
        }
        for (BookingStop drop : drops) {
            if (StringUtilities.isNullOrEmpty(drop.getAddress())) {
                throw validationError(ValidationException.ERROR_B_DROP);
            }
        }

        List<BookingStop> stops = booking.getStops();
        for (int idx = 1; idx < stops.size(); idx++) {
            if (Utilities.safeEquals(stops.get(idx - 1).getAddress(), stops.get(idx).getAddress())) {
                throw validationError(ValidationException.ERROR_B_DUPLICATIONS);
            }
        }

        if (!booking.getBookingDate().isAsap() && booking.getTimeToPickup() < 0) {
            throw validationError(ValidationException.ERROR_B_PICKUP_TIME);
        }

        if (booking.getServiceRecord() == null) {
            throw validationError(ValidationException.ERROR_B_EMPTY_SERVICE);
        }

        if (pickup.isAirport() && propertiesProvider.isMeetWillCallEnabled()) {
            AirportMeetingType meetingType = pickup.getAirportMeetingType();
            if (meetingType == null || meetingType == AirportMeetingType.EMPTY) {
                throw validationError(ValidationException.ERROR_B_AIRPORT_MEETING_TYPE_IS_EMPTY);
            }
        }

        // Reference types are stored only for business accounts, so other accounts pass.
        List<ReferenceType> referenceTypes = getActiveReferenceTypes(dbHelper);
        for (Reference reference : mergeReferences(booking.getReferences(), referenceTypes)) {
            if (reference.getReferenceType().isMandatory() && StringUtilities.isNullOrEmpty(reference.getValue())) {
                throw validationError(ValidationException.ERROR_B_REFERENCE);
            }
        }
    }

    //==========Stops==========

    /**
     * Puts a stop for the address into the booking. A pickup replaces the current pickup; a drop
     * replaces the drop with the given stop id, or is added after the others when the id is 0.
     */
    public static void createStop(Booking booking, Address address, BookingStop.StopType stopType, long stopId) {
        BookingStop stop = newStop(address, stopId);
        stop.setType(stopType);

        if (stopType == BookingStop.StopType.PICKUP) {
            booking.setPickup(stop);
        } else {
            booking.addDrop(stop);
        }
    }

    public static void removeStop(Booking booking, BookingStop stop) {
        booking.getStops().remove(stop);
    }

    //==========References==========

    /**
     * One reference per type, in the order of the types: the given reference of that type with its
     * value, or an empty one. References whose type is not in the list are left out.
     */
    public static ArrayList<Reference> mergeReferences(List<Reference> references, List<ReferenceType> referenceTypes) {
        ArrayList<Reference> result = new ArrayList<Reference>();
        if (referenceTypes != null) {
            for (ReferenceType type : referenceTypes) {
                Reference merged = null;
                if (references != null) {
                    for (Reference reference : references) {
                        if (Utilities.safeEquals(type.getRemoteId(), reference.getReferenceTypeId())) {
                            merged = new Reference(reference);
                            break;
                        }
                    }
                }
                if (merged == null) {
                    merged = new Reference();
                }
                merged.setReferenceType(type);
                result.add(merged);
            }
        }
        return result;
    }

    //==========Statuses==========

    public static boolean isActive(BookingStatus status) {
        return status == BookingStatus.BOOKED || status == BookingStatus.ALLOCATED || status == BookingStatus.ON_ROUTE
                || status == BookingStatus.ARRIVED || status == BookingStatus.IN_PROGRESS;
    }

    public static boolean isCancelled(BookingStatus status) {
        return status == BookingStatus.CANCELLED || status == BookingStatus.COA;
    }

    /**
     * The car can be tracked while the booking is active.
     */
    public static boolean isMapShouldShownForStatus(BookingStatus status) {
        return isActive(status);
    }

    /**
     * True while no driver is on the way yet, so the car's position may still come.
     */
    public static boolean isMapWillBeAvailable(Booking booking) {
        BookingStatus status = booking.getStatus();
        return status == BookingStatus.BOOKED || status == BookingStatus.ALLOCATED;
    }

    //==========Other checks==========

    /**
     * Holder and expiry are always checked, the security code only when asked for; the number only
     * for a card the service doesn't hold yet, as a saved card carries its masked number.
     */
    public static void validateCreditCard(CreditCard card, boolean validateCvv) throws ValidationException {
        String number = card.getNumber() == null ? null : card.getNumber().replace(" ", "");
        if (card.getRemoteId() == null && (number == null || !number.matches(CARD_NUMBER_REGEXP))) {
            throw validationError(ValidationException.ERROR_CC_NUMBER);
        }

        if (StringUtilities.isNullOrEmpty(card.getHolderName())) {
            throw validationError(ValidationException.ERROR_CC_HOLDER);
        }

        // A card is valid to the end of its expiry month.
        if (card.getExpirationDate() == null) {
            throw validationError(ValidationException.ERROR_CC_EXP_DATE);
        }
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(card.getExpirationDate());
        expiry.set(Calendar.DAY_OF_MONTH, 1);
        expiry.set(Calendar.HOUR_OF_DAY, 0);
        expiry.set(Calendar.MINUTE, 0);
        expiry.set(Calendar.SECOND, 0);
        expiry.set(Calendar.MILLISECOND, 0);
        expiry.add(Calendar.MONTH, 1);
        if (expiry.getTimeInMillis() <= ApplicationClock.getInstance().getTime()) {
            throw validationError(ValidationException.ERROR_CC_EXP_DATE);
        }

        if (validateCvv && (card.getSecureCode() == null || !card.getSecureCode().matches(CARD_CVV_REGEXP))) {
            throw validationError(ValidationException.ERROR_CC_CVV);
        }
    }

    /**
     * The alias must not be empty, nor be the alias of another favourite; a favourite with the
     * same address is the one being renamed.
     */
    public static void validateFavourite(String alias, Address address, BookingDataBaseHelper dbHelper) throws ValidationException {
        if (StringUtilities.isNullOrEmpty(alias)) {
            throw validationError(ValidationException.ERROR_FAV_INC_ALIAS);
        }

        try {
            List<SpecialAddress> favourites = new SpecialAddressProvider(dbHelper).getFavorites();
            for (SpecialAddress favourite : favourites) {
                if (alias.trim().equalsIgnoreCase(StringUtilities.toString(favourite.getAlias()).trim())
                        && !Utilities.safeEquals(favourite.getAddress(), address.getAddress())) {
                    throw validationError(ValidationException.ERROR_FAV_DUP_ALIAS);
                }
            }
        } catch (SQLException e) {
            ApplicationLog.e(TAG, "can't read favourites", e);
        }
    }

    public static void validatePasswords(String password, String repeatedPassword) throws ValidationException {
        if (StringUtilities.isNullOrEmpty(password)) {
            throw validationError(ValidationException.ERROR_CHANGE_PASS_EMPTY_PASSWORD);
        }
        if (password.length() > MAX_PASSWORD_LENGTH) {
            throw validationError(ValidationException.ERROR_CHANGE_PASS_LONG_PASSWORD);
        }
        if (!password.equals(repeatedPassword)) {
            throw validationError(ValidationException.ERROR_CHANGE_PASS_DIFFERENT_PASSWORD);
        }
    }

    /**
     * Checked against the phoneRegexp setting of the account, or a default pattern without one.
     */
    public static boolean isPhoneValid(String phone) {
        return !StringUtilities.isNullOrEmpty(phone)
                && phone.trim().matches(propertiesProvider.getPhoneRegExp(DEFAULT_PHONE_REGEXP));
    }

    public static boolean isEmailValid(boolean emptyAllowed, String email) {
        if (StringUtilities.isNullOrEmpty(email)) {
            return emptyAllowed;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean isNameValid(String name) {
        return !StringUtilities.isNullOrEmpty(name);
    }

    //==========Service methods==========

    /**
     * Directed bookings and bookings with an unknown destination can only be made by phone.
     */
    private static void checkCanBeBookedAgain(Booking booking) throws ValidationException {
        if (booking.isDirectedJob()) {
            throw validationError(ValidationException.ERROR_B_DIRECTED_BOOKING);
        }
        if (booking.isUnknownDestinationJob()) {
            throw validationError(ValidationException.ERROR_B_UNKNOWN_DESTINATION_BOOKING);
        }
    }

    /**
     * A copy without the server's traces: no ids, status, price, rating, gratuities, car position
     * or confirmation flag, and an ASAP date.
     */
    private static Booking copyAsNewBooking(Booking source) {
        Booking booking = new Booking(source);
        booking.setLocalId(0);
        booking.setRemoteId(null);
        booking.setIdGeneratedByClient(generateClientId());
        booking.setStatus(null);
        booking.resetPrice();
        booking.setBookingDate(new BookingDate());
        booking.setJobRating(0);
        booking.setGratuitiesPercent(null);
        booking.setMapPoint(null);
        booking.setNeedConfirmation(null);
        return booking;
    }

    /**
     * Only the address parts are taken over. A stop of a booking being edited keeps the id it is
     * known by; any other stop gets a fresh client id, since the screens find stops by their ids.
     */
    private static BookingStop newStop(Address address, long stopId) {
        BookingStop stop = new BookingStop(address);
        stop.setLocalId(0);
        stop.setRemoteId(stopId != 0 ? stopId : generateClientId());
        stop.setAirportMeetingType(AirportMeetingType.EMPTY);
        return stop;
    }

    /**
     * Time based, so later ids are larger, like the ids the server gives.
     */
    private static synchronized long generateClientId() {
        long id = ApplicationClock.getInstance().getTime();
        if (id <= lastClientId) {
            id = lastClientId + 1;
        }
        lastClientId = id;
        return id;
    }

    /**
     * A business account that may not choose pays by account. Otherwise the account's default
     * type when it is available, or the first available type.
     */
    private static PaymentType getDefaultPaymentType(UserDetails user) {
        if (user.getProfile() == Profile.BUSINESS
                && !Configuration.getInstance().getBoolean(Configuration.PROPERTY_BUSINESS_ACCOUNT_CAN_CHOOSE_MOP, false)) {
            return PaymentType.ACCOUNT_TYPE;
        }
        List<PaymentType> available = propertiesProvider.getAvailablePayments();
        PaymentType defaultType = propertiesProvider.getDefaultPaymentType();
        return available.contains(defaultType) ? defaultType : Utilities.getFirst(available);
    }

    /**
     * The first active service of the account, or null when there is none or it can't be read.
     */
    private static BookingService getDefaultService(BookingDataBaseHelper dbHelper) {
        BookingService service = null;
        try {
            BookingServiceDao dao = dbHelper.getDao(BookingService.class);
            service = Utilities.getFirst(dao.queryActiveServices());
        } catch (SQLException e) {
            ApplicationLog.e(TAG, "can't obtain services", e);
        }
        return service;
    }

    private static List<ReferenceType> getActiveReferenceTypes(BookingDataBaseHelper dbHelper) {
        List<ReferenceType> types;
        try {
            ReferenceTypeDao dao = dbHelper.getDao(ReferenceType.class);
            types = dao.queryActiveReferenceTypes();
        } catch (SQLException e) {
            ApplicationLog.e(TAG, "can't obtain reference types", e);
            types = Collections.emptyList();
        }
        return types;
    }

    private static ValidationException validationError(int code) {
        return new ValidationException.Builder().addCode(code).build();
    }
}
