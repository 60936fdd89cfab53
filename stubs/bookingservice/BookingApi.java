package bookingservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in for the booking web service (see BookingServiceServer): the paths of
 * protocol.md, worked out in memory from what the app sends. This object's lock guards all state.
 */
final class BookingApi {

    /** Status 200: the envelope {successful: false, message}; any other status: an ErrorResponse. */
    static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }

        Refusal(String message) {
            this(200, message);
        }
    }

    /** One request: its body, the session cookie it came with and the one to set in the answer. */
    static final class Call {
        final JsonObject body;
        final String session;
        String newSession;

        Call(JsonElement body, String session) {
            this.body = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
            this.session = session;
        }
    }

    private static final class Account {
        long id;
        String type; // ANONYMOUS, PRIVATE or BUSINESS
        String login, password, accountNumber, fullname, email, mobilePhone, landlinePhone, phoneForBooking;
        JsonObject gratuities;
        final List<JsonObject> cards = new ArrayList<JsonObject>();
        final List<JsonObject> favourites = new ArrayList<JsonObject>();

        boolean is(String kind) {
            return kind.equals(type);
        }
    }

    private static final class BookingRecord {
        long accountId;
        long pickupTime;
        JsonObject json;
    }

    private static final String[] FLOW = {"booked", "allocated", "on route", "arrived", "in progress", "completed"};
    private static final String COA = "cancelled on arrival";
    private static final String DATE_FORMAT = "dd/MM/yyyy HH:mm";

    // Tariff in dollars; a service multiplies the fare by its factor.
    private static final double FLAG_FALL = 3.50, PER_MILE = 2.16, MIN_FARE = 10.00, EXTRA_STOP = 5.00,
            AIRPORT_FEE = 4.00, BOOKING_FEE = 2.00;
    /** id, type, name, factor; the last one is for business accounts only. */
    private static final String[][] SERVICES = {{"1", "SEDAN", "Sedan", "1.0"}, {"2", "SUV", "SUV", "1.3"},
            {"3", "VAN", "Van", "1.5"}, {"4", "EXECUTIVE", "Executive sedan", "1.8"}};

    private final Places places = new Places();
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
    private final Map<Long, BookingRecord> bookings = new LinkedHashMap<Long, BookingRecord>();
    private final Map<String, Long> sessions = new HashMap<String, Long>();
    private final Map<String, String> remindCodes = new HashMap<String, String>();
    private final Map<String, String> sentPasswords = new HashMap<String, String>();
    private long nextId = 1000;
    private long lastRevision;
    /** Time between the status steps of a booking after its pickup time. */
    volatile long stepMillis;

    BookingApi(long stepMillis) {
        this.stepMillis = stepMillis;
    }

    synchronized String lastRemindCode(String phone) {
        return remindCodes.get(phone);
    }

    synchronized String lastSentPassword(String recipient) {
        return sentPasswords.get(recipient);
    }

    /** Answers one path with the whole envelope. */
    synchronized JsonObject handle(String path, Call call) throws Refusal {
        JsonObject in = call.body;
        switch (path) {
            case "user/generate":
                return generate();
            case "user/validateUserData":
                validateUser(str(in, "phone"), str(in, "email"), str(in, "name"), str(in, "accountNumber"));
                return envelope(new JsonArray());
            case "user/prepareForRegistrationNew":
                return register(in);
            case "user/prepareForRemindPassword":
                return prepareRemind(str(in, "phone"));
            case "user/remindPassword":
                return remind(str(in, "phone"), str(in, "code"));
            case "auth/login":
                openSession(call, authenticate(in));
                return envelope(new JsonArray());
            case "everything/get":
                JsonObject auth = obj(in, "authRequest");
                if (auth != null) {
                    openSession(call, authenticate(auth));
                }
                return everything(sessionAccount(call.newSession != null ? call.newSession : call.session), in);
            default:
                return handleInSession(path, sessionAccount(call.session), in);
        }
    }

    private JsonObject handleInSession(String path, Account account, JsonObject in) throws Refusal {
        switch (path) {
            case "user/changePassword":
                return changePassword(in);
            case "contact/update":
                return updateContact(account, in);
            case "booking/getPrice":
                return getPrice(account, in);
            case "booking/update":
                return updateBooking(account, in);
            case "booking/cancel2":
                return cancel(account, in);
            case "booking/confirmCompletion":
                BookingRecord record = ownBooking(account, lng(in, "bookingId"));
                confirm(account, record, intOrNull(in, "gratuitiesPercentage"), intOrNull(in, "jobRating"));
                return envelope(array(record.json));
            case "booking/confirmCompletionWithDefaultGrats":
                // Only the bookings that still wait for a confirmation are confirmed and returned.
                JsonArray confirmed = new JsonArray();
                for (JsonElement id : arr(in, "idsOfBookingsToConfirm")) {
                    BookingRecord waiting = ownBooking(account, id.getAsLong());
                    advance(waiting, System.currentTimeMillis());
                    if (bool(waiting.json, "needConfirmation")) {
                        confirm(account, waiting, null, null);
                        confirmed.add(waiting.json);
                    }
                }
                return envelope(confirmed);
            case "card/add":
            case "card/update":
                return envelope(array(saveCard(account, in, path.equals("card/update"))));
            case "card/delete":
                for (JsonElement id : arr(in, "ids")) {
                    account.cards.remove(findById(account.cards, id.getAsLong()));
                }
                return envelope(new JsonArray());
            case "addresses/update":
                return envelope(array(new JsonPrimitive(String.valueOf(saveFavourite(account, in)))));
            case "addresses/delete1":
                JsonObject favourite = findById(account.favourites, lng(in, "id"));
                if (favourite == null) {
                    throw new Refusal("This favourite does not exist.");
                }
                account.favourites.remove(favourite);
                return envelope(new JsonArray());
            case "addresses/searchlistWithCorrection":
                return envelope(array(search(in)));
            case "addresses/getAddressesForLocation":
                JsonArray found = new JsonArray();
                List<Places.Place> nearest = places.nearest(dbl(in, "latitude"), dbl(in, "longitude"));
                for (Places.Place place : nearest.subList(0, Math.min(5, nearest.size()))) {
                    found.add(Places.toAddress(place, false));
                }
                return envelope(found);
            default:
                throw new Refusal(404, "Unknown path " + path);
        }
    }

    // ---------------------------------------------------------------- accounts and sessions

    private JsonObject generate() {
        Account account = newAccount("ANONYMOUS");
        account.login = "anon-" + secret(10);
        account.password = secret(10);
        log("new anonymous account " + account.login);
        return envelope(array(json("login", account.login, "password", account.password, "accountId", null)));
    }

    private Account newAccount(String type) {
        Account account = new Account();
        account.id = nextId++;
        account.type = type;
        boolean business = account.is("BUSINESS");
        account.gratuities = json("account", json("percentage", business ? 15.0 : 0.0, "fixAmount", 0.0),
                "contact", json("percentage", 15.0, "fixAmount", 0.0), "useAccountSettings", business);
        accounts.put(account.id, account);
        return account;
    }

    /** The PRIVATE account with this phone or, unless privateOnly, else any account with it; or null. */
    private Account findByPhone(String phone, boolean privateOnly) {
        Account found = null;
        for (Account account : accounts.values()) {
            if (phone != null && phone.equals(account.mobilePhone) && (account.is("PRIVATE") || !privateOnly && found == null)) {
                found = account;
            }
        }
        return found;
    }

    private Account findBusiness(String accountNumber, String email) {
        for (Account account : accounts.values()) {
            if (account.is("BUSINESS") && account.accountNumber.equals(accountNumber) && account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    /** PRIVATE logs in by phone, BUSINESS by e-mail plus account number, ANONYMOUS by its login. */
    private Account authenticate(JsonObject auth) throws Refusal {
        String login = str(auth, "login");
        Account account = isEmpty(str(auth, "accountId")) ? findByPhone(login, true) : findBusiness(str(auth, "accountId"), login);
        for (Account candidate : accounts.values()) {
            if (account == null && candidate.is("ANONYMOUS") && candidate.login.equals(login)) {
                account = candidate;
            }
        }
        if (account == null || !account.password.equals(str(auth, "password"))) {
            throw new Refusal(401, "Wrong login or password.");
        }
        return account;
    }

    private void openSession(Call call, Account account) {
        call.newSession = call.session != null && sessions.containsKey(call.session) ? call.session : secret(24);
        sessions.put(call.newSession, account.id);
    }

    private Account sessionAccount(String session) throws Refusal {
        Long id = session == null ? null : sessions.get(session);
        if (id == null) {
            throw new Refusal(401, "Your session has expired, please log in again.");
        }
        return accounts.get(id);
    }

    private void validateUser(String phone, String email, String name, String accountNumber) throws Refusal {
        if (isEmpty(name)) {
            throw new Refusal("Please enter your name.");
        } else if (isEmpty(accountNumber) && isEmpty(phone)) {
            throw new Refusal("Please enter your mobile phone number.");
        } else if (isEmpty(accountNumber) && findByPhone(phone, true) != null) {
            throw new Refusal("The phone number " + phone + " is already registered. Please log in or call us on [phone].");
        } else if (!isEmpty(accountNumber) && isEmpty(email)) {
            throw new Refusal("Please enter your e-mail address.");
        } else if (!isEmpty(accountNumber) && findBusiness(accountNumber, email) != null) {
            throw new Refusal("The e-mail " + email + " is already registered for account " + accountNumber
                    + ". Please call us on [phone_sales].");
        }
    }

    /** A PRIVATE account (with a card) or, with an account number, a BUSINESS one; the password is sent. */
    private JsonObject register(JsonObject in) throws Refusal {
        String accountNumber = str(in, "accountNumber");
        validateUser(str(in, "phone"), str(in, "email"), str(in, "fullname"), accountNumber);
        JsonObject card = obj(in, "creditCard");
        if (card != null) {
            checkCard(card, true);
        }
        Account account = newAccount(isEmpty(accountNumber) ? "PRIVATE" : "BUSINESS");
        account.accountNumber = isEmpty(accountNumber) ? null : accountNumber;
        account.fullname = str(in, "fullname");
        account.email = str(in, "email");
        account.mobilePhone = str(in, "phone");
        account.password = secret(6);
        if (card != null) {
            addCard(account, card);
        }
        if (account.is("BUSINESS")) {
            send(account.email, "e-mail", "Welcome to account " + accountNumber + ". Your password is " + account.password);
        } else {
            send(account.mobilePhone, "SMS", "Your password is " + account.password);
        }
        return envelope(new JsonArray());
    }

    private JsonObject prepareRemind(String phone) throws Refusal {
        if (findByPhone(phone, false) == null) {
            throw new Refusal("No account is registered with the phone number " + phone + ".");
        }
        remindCodes.put(phone, String.valueOf(1000 + random.nextInt(9000)));
        send(phone, "SMS", "Your code is " + remindCodes.get(phone));
        return envelope(new JsonArray());
    }

    private JsonObject remind(String phone, String code) throws Refusal {
        if (code == null || !code.equals(remindCodes.get(phone))) {
            throw new Refusal("The code is not correct.");
        }
        remindCodes.remove(phone);
        Account account = findByPhone(phone, false);
        account.password = secret(6);
        send(phone, "SMS", "Your new password is " + account.password);
        return envelope(new JsonArray());
    }

    private JsonObject changePassword(JsonObject in) throws Refusal {
        String accountNumber = str(in, "accountNumber");
        Account account = isEmpty(accountNumber) ? findByPhone(str(in, "phone"), true) : findBusiness(accountNumber, str(in, "email"));
        if (account == null) {
            throw new Refusal("No such account.");
        } else if (isEmpty(str(in, "newPassword"))) {
            throw new Refusal("Please enter a new password.");
        }
        account.password = str(in, "newPassword");
        return envelope(new JsonArray());
    }

    /** Takes the fields that were sent; for a PRIVATE account the phone is also its login. */
    private JsonObject updateContact(Account account, JsonObject in) {
        account.fullname = or(str(in, "fullname"), account.fullname);
        account.email = or(str(in, "email"), account.email);
        account.mobilePhone = or(str(in, "mobilePhone"), account.mobilePhone);
        account.landlinePhone = or(str(in, "landlinePhone"), account.landlinePhone);
        account.phoneForBooking = or(str(in, "phoneForBooking"), account.phoneForBooking);
        if (obj(in, "gratuitiesSettings") != null) {
            account.gratuities = copy(obj(in, "gratuitiesSettings"));
        }
        return envelope(new JsonArray());
    }

    private JsonObject contact(Account account) {
        JsonObject defaultCard = null;
        JsonArray cards = new JsonArray();
        for (JsonObject card : account.cards) {
            cards.add(card);
            defaultCard = bool(card, "enabled") ? card : defaultCard;
        }
        return json("fullname", account.fullname, "email", account.email, "mobilePhone", account.mobilePhone,
                "landlinePhone", account.landlinePhone, "phoneForBooking", account.phoneForBooking,
                "defaultCreditCard", defaultCard, "creditCards", cards, "gratuitiesSettings", account.gratuities);
    }

    // ---------------------------------------------------------------- everything/get

    private JsonObject everything(Account account, JsonObject in) {
        long now = System.currentTimeMillis();
        JsonObject all = new JsonObject();
        all.add("profile", bool(in, "needCurrentUserInfo") ? contact(account) : JsonNull.INSTANCE);
        if (obj(in, "addressRequest") != null) {
            all.add("addresses", page(new ArrayList<JsonElement>(account.favourites), obj(in, "addressRequest")));
        }
        if (obj(in, "specialAddressesRequest") != null) {
            List<JsonElement> special = new ArrayList<JsonElement>();
            for (Places.Place place : places.special()) {
                special.add(Places.toAddress(place, true));
            }
            all.add("specialAddresses", page(special, obj(in, "specialAddressesRequest")));
        }

        long newest = 0;
        JsonObject request = obj(in, "bookingRequest");
        if (request != null) {
            List<JsonElement> list = new ArrayList<JsonElement>();
            for (BookingRecord record : bookings.values()) {
                if (record.accountId == account.id) {
                    advance(record, now);
                    if (lng(record.json, "lastUpdateTimestamp") > dbl(request, "dataNewerThanTimestamp")) {
                        list.add(record.json);
                    }
                }
            }
            Collections.sort(list, new Comparator<JsonElement>() {
                @Override
                public int compare(JsonElement a, JsonElement b) {
                    return lng(b.getAsJsonObject(), "id").compareTo(lng(a.getAsJsonObject(), "id"));
                }
            });
            JsonArray page = page(list, request);
            for (JsonElement booking : page) {
                newest = Math.max(newest, lng(booking.getAsJsonObject(), "lastUpdateTimestamp"));
            }
            all.add("bookings", page);
        }

        if (obj(in, "referenceTypeRequest") != null && account.is("BUSINESS")) {
            JsonArray types = new JsonArray();
            types.add(json("id", 1, "name", "Cost centre", "mandatory", true, "activityStatus", "CURRENT"));
            types.add(json("id", 2, "name", "Project code", "mandatory", false, "activityStatus", "CURRENT"));
            all.add("referenceTypes", types);
        }
        if (bool(in, "needAccountServices")) {
            all.add("accountServices", services(3, account.is("BUSINESS") ? 4 : 3));
        }
        if (bool(in, "needContactServices")) {
            all.add("contactServices", services(0, 3));
        }
        if (bool(in, "needBookingSettings")) {
            all.add("bookingSettings", json("availableMops", allowedMops(account).toString().replace(" ", ""),
                    "defaultMOP", account.is("BUSINESS") ? "0" : account.cards.isEmpty() ? "2" : "1",
                    "setAsapAsDefault", "true", "showMeetWillCall", "true", "showHoldOffTime", "true",
                    "phoneRegexp", "^\\+?[0-9][0-9 ()-]{8,18}[0-9]$",
                    "phoneErrorMessage", "Please enter a phone number of 10 to 15 digits, e.g. +1 202 555 0100.",
                    "allowToEditBookingMinBeforePickup", "30", "payPalClientId", "local-paypal-client"));
        }
        if (bool(in, "needAccountMops")) {
            JsonArray mops = new JsonArray();
            for (int code = 0; code <= 3; code++) {
                mops.add(json("id", code, "allowed", allowedMops(account).contains(code)));
            }
            all.add("accountMops", mops);
        }
        all.addProperty("serverTimeInMilliseconds", now);
        all.addProperty("timestampOfNewestBooking", newest);
        return envelope(array(all));
    }

    /** Account (0) for business accounts, credit card (1), cash (2) and PayPal (3) for all. */
    private static List<Integer> allowedMops(Account account) {
        return account.is("BUSINESS") ? Arrays.asList(0, 1, 2, 3) : Arrays.asList(1, 2, 3);
    }

    private static JsonArray services(int from, int to) {
        JsonArray services = new JsonArray();
        for (int i = from; i < to; i++) {
            services.add(service(SERVICES[i]));
        }
        return services;
    }

    private static JsonObject service(String[] row) {
        return json("id", Long.parseLong(row[0]), "type", row[1], "name", row[2]);
    }

    /** The booking's service; a sedan when it names none this account may use. */
    private static String[] serviceOf(Account account, JsonObject booking) {
        for (int i = 0; i < SERVICES.length; i++) {
            if (SERVICES[i][0].equals(str(booking, "service")) && (i < 3 || account.is("BUSINESS"))) {
                return SERVICES[i];
            }
        }
        return SERVICES[0];
    }

    // ---------------------------------------------------------------- bookings

    private JsonObject getPrice(Account account, JsonObject in) {
        JsonObject booking = copy(in);
        prepare(account, booking);
        booking.add("pricingInfo", price(account, booking, intOrNull(booking, "gratuitiesPercentage")));
        JsonObject envelope = envelope(array(booking));

        long pickup = pickupTime(booking, 0);
        if (pickup != 0 && pickup < System.currentTimeMillis()) {
            envelope.add("warning", json("warningMessage", "The pickup time has already passed; the car will be sent as soon as possible.",
                    "positiveButton", "Continue", "negativeButton", "Change"));
        }
        return envelope;
    }

    /** Saves a new booking (ids assigned, status booked) or changes one that is still booked. */
    private JsonObject updateBooking(Account account, JsonObject in) throws Refusal {
        JsonObject booking = copy(in);
        BookingRecord record;
        if (lng(booking, "id") != null) {
            record = ownBooking(account, lng(booking, "id"));
            advance(record, System.currentTimeMillis());
            if (!FLOW[0].equals(str(record.json, "status"))) {
                throw new Refusal("This booking can no longer be changed.");
            }
        } else {
            record = new BookingRecord();
            record.accountId = account.id;
            record.pickupTime = System.currentTimeMillis();
        }
        Long mop = lng(booking, "mop");
        JsonObject card = obj(booking, "creditCard");
        if (firstStop(booking) == null) {
            throw new Refusal("Please choose a pickup address.");
        } else if (mop == null || !allowedMops(account).contains(mop.intValue())) {
            throw new Refusal("This payment type is not available for your account.");
        } else if (mop == 1 && card == null) {
            throw new Refusal("Please choose a credit card.");
        }
        if (mop == 1) {
            JsonObject stored = findById(account.cards, lng(card, "id"));
            if (stored == null) {
                checkCard(card, true);
                stored = bool(card, "save") ? addCard(account, card) : masked(card);
            }
            booking.add("creditCard", copy(stored));
        } else {
            booking.add("creditCard", JsonNull.INSTANCE);
        }

        if (lng(booking, "id") == null) {
            booking.addProperty("id", nextId++);
        }
        prepare(account, booking);
        for (JsonElement stop : arr(booking, "stops")) {
            if (lng(stop.getAsJsonObject(), "id") == null) {
                stop.getAsJsonObject().addProperty("id", nextId++);
            }
        }
        booking.addProperty("status", FLOW[0]);
        booking.addProperty("needConfirmation", false);
        booking.add("mappoint", JsonNull.INSTANCE);
        booking.add("pricingInfo", price(account, booking, intOrNull(booking, "gratuitiesPercentage")));
        record.pickupTime = pickupTime(booking, record.pickupTime);
        record.json = booking;
        bookings.put(lng(booking, "id"), record);
        touch(record);
        log("booking " + lng(booking, "id") + " (" + str(booking, "date") + ") for account " + account.id);
        return envelope(array(booking));
    }

    /**
     * Free until the car sets off; on route or arrived it is refused with the fee until the app
     * resends with status "cancelled on arrival"; after that it can't be cancelled.
     */
    private JsonObject cancel(Account account, JsonObject in) throws Refusal {
        BookingRecord record = ownBooking(account, lng(in, "id"));
        advance(record, System.currentTimeMillis());
        int step = Arrays.asList(FLOW).indexOf(str(record.json, "status"));
        double fee = Math.round(MIN_FARE * factor(account, record.json) * 100) / 100.0;
        JsonObject result = json("cancelled", step < 2 || COA.equals(str(in, "status")));
        if (step < 0 || step > 3) {
            throw new Refusal("This booking can no longer be cancelled.");
        } else if (step < 2) {
            record.json.addProperty("status", "cancelled");
            record.json.add("pricingInfo", details(detail("Total", 0, "TOTAL")));
            result.addProperty("message", "Your booking has been cancelled.");
        } else if (bool(result, "cancelled")) {
            record.json.addProperty("status", COA);
            record.json.add("pricingInfo", details(detail("Cancellation fee", fee, "ITEM_NON_ELIGIBLE_FOR_GRATS"),
                    detail("Total", fee, "TOTAL")));
            result.addProperty("message", "Your booking has been cancelled. A cancellation fee of $" + money(fee) + " applies.");
        } else {
            result.addProperty("message", "The car is already on its way. Cancelling now costs a fee of $" + money(fee)
                    + ". Do you still want to cancel?");
        }
        if (bool(result, "cancelled")) {
            record.json.add("mappoint", JsonNull.INSTANCE);
            touch(record);
        }
        result.add("booking", record.json);
        return envelope(array(result));
    }

    /** Confirms a completed journey with its gratuities (the account's default when null) and rating. */
    private void confirm(Account account, BookingRecord record, Integer gratuities, Integer rating) throws Refusal {
        advance(record, System.currentTimeMillis());
        if (!FLOW[5].equals(str(record.json, "status"))) {
            throw new Refusal("This journey is not completed yet.");
        }
        int percentage = gratuities != null ? gratuities : (int) Math.round(defaultGratuities(account));
        record.json.addProperty("gratuitiesPercentage", percentage);
        if (rating != null) {
            record.json.addProperty("jobRating", rating);
        }
        record.json.add("pricingInfo", price(account, record.json, percentage));
        record.json.addProperty("needConfirmation", false);
        touch(record);
    }

    private BookingRecord ownBooking(Account account, Long id) throws Refusal {
        BookingRecord record = id == null ? null : bookings.get(id);
        if (record == null || record.accountId != account.id) {
            throw new Refusal("This booking does not exist.");
        }
        return record;
    }

    /** What the service fills in: the service record, the postcodes of known places, the journey time. */
    private void prepare(Account account, JsonObject booking) {
        String[] service = serviceOf(account, booking);
        booking.addProperty("service", service[0]);
        booking.add("serviceRecord", service(service));
        for (JsonElement element : arr(booking, "stops")) {
            JsonObject stop = element.getAsJsonObject();
            double[] point = point(stop);
            Places.Place place = point == null ? null : places.findByPoint(point[0], point[1]);
            if (place != null && isEmpty(str(stop, "postcode"))) {
                stop.addProperty("postcode", place.postcode);
            }
        }
        booking.addProperty("journeyTime", Math.round(miles(booking) * 3) + 5 + " min");
    }

    /** Fare from the miles along the stops and the service; extra stops, fees, gratuities, total. */
    private JsonObject price(Account account, JsonObject booking, Integer gratuities) {
        double miles = miles(booking);
        double eligible = Math.round(100 * Math.max(MIN_FARE, FLAG_FALL + PER_MILE * miles) * factor(account, booking)) / 100.0;
        List<JsonObject> list = new ArrayList<JsonObject>();
        list.add(detail(String.format(Locale.US, "Fare, %.1f mi (%s)", miles, serviceOf(account, booking)[2]), eligible, "ITEM_ELIGIBLE_FOR_GRATS"));
        int drops = 0;
        int airports = 0;
        for (JsonElement stop : arr(booking, "stops")) {
            drops += intOr(stop.getAsJsonObject(), "type", 0) == 1 ? 1 : 0;
            airports += intOr(stop.getAsJsonObject(), "specialPlaceType", Places.PLAIN) == Places.AIRPORT ? 1 : 0;
        }
        if (drops > 1) {
            list.add(detail("Extra stops (" + (drops - 1) + ")", EXTRA_STOP * (drops - 1), "ITEM_ELIGIBLE_FOR_GRATS"));
            eligible += EXTRA_STOP * (drops - 1);
        }
        if (airports > 0) {
            list.add(detail("Airport fee", AIRPORT_FEE * airports, "ITEM_NON_ELIGIBLE_FOR_GRATS"));
        }
        list.add(detail("Booking fee", BOOKING_FEE, "ITEM_NON_ELIGIBLE_FOR_GRATS"));
        double percentage = gratuities != null ? gratuities : defaultGratuities(account);
        double grats = Math.round(eligible * percentage) / 100.0;
        list.add(detail("Price for gratuities", eligible, "BASE_PRICE_FOR_GRATS"));
        list.add(detail(String.format(Locale.US, "Gratuities (%.0f%%)", percentage), grats, "GRATS"));
        list.add(detail("Total", eligible + AIRPORT_FEE * airports + BOOKING_FEE + grats, "TOTAL"));
        return details(list.toArray(new JsonObject[list.size()]));
    }

    private static double factor(Account account, JsonObject booking) {
        return Double.parseDouble(serviceOf(account, booking)[3]);
    }

    private static double defaultGratuities(Account account) {
        return dbl(obj(account.gratuities, bool(account.gratuities, "useAccountSettings") ? "account" : "contact"), "percentage");
    }

    private static JsonObject details(JsonObject... details) {
        JsonArray list = new JsonArray();
        for (JsonObject detail : details) {
            list.add(detail);
        }
        return json("details", list);
    }

    private static JsonObject detail(String name, double price, String type) {
        return json("name", name, "price", Math.round(price * 100) / 100.0, "type", type);
    }

    /** Miles along the stops that have coordinates (or whose text names a known place). */
    private double miles(JsonObject booking) {
        double miles = 0;
        List<double[]> points = points(booking);
        for (int i = 1; i < points.size(); i++) {
            miles += Places.miles(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
        }
        return miles;
    }

    private List<double[]> points(JsonObject booking) {
        List<double[]> points = new ArrayList<double[]>();
        for (JsonElement element : arr(booking, "stops")) {
            double[] point = point(element.getAsJsonObject());
            if (point != null) {
                points.add(point);
            }
        }
        return points;
    }

    private double[] point(JsonObject stop) {
        if (dbl(stop, "latitude") != 0 || dbl(stop, "longitude") != 0) {
            return new double[]{dbl(stop, "latitude"), dbl(stop, "longitude")};
        }
        Places.Place place = places.findByText(str(stop, "address"));
        return place == null ? null : new double[]{place.latitude, place.longitude};
    }

    private static JsonObject firstStop(JsonObject booking) {
        for (JsonElement stop : arr(booking, "stops")) {
            if (intOr(stop.getAsJsonObject(), "type", -1) == 0) {
                return stop.getAsJsonObject();
            }
        }
        return null;
    }

    /** The pickup time of a booking with a date, or the fallback for ASAP. */
    private static long pickupTime(JsonObject booking, long fallback) {
        try {
            String date = str(booking, "date");
            return date == null || "ASAP".equals(date) ? fallback : new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return fallback;
        }
    }

    /**
     * Moves a live booking along booked, allocated, on route, arrived, in progress, completed:
     * allocated at its pickup time, then one step each stepMillis. Completed asks for confirmation.
     */
    private void advance(BookingRecord record, long now) {
        int current = Arrays.asList(FLOW).indexOf(str(record.json, "status"));
        long elapsed = now - record.pickupTime;
        int target = elapsed < 0 ? 0 : (int) Math.min(FLOW.length - 1, 1 + elapsed / Math.max(1, stepMillis));
        if (current < 0 || target <= current) {
            return;
        }
        record.json.addProperty("status", FLOW[target]);
        record.json.addProperty("needConfirmation", target == FLOW.length - 1);
        record.json.add("mappoint", carPosition(record.json, target, now));
        touch(record);
        log("booking " + lng(record.json, "id") + " is " + FLOW[target]);
    }

    /** Where the car is: coming from the north-east, at the pickup, then half way to the last drop. */
    private JsonElement carPosition(JsonObject booking, int step, long now) {
        List<double[]> points = points(booking);
        if (points.isEmpty() || step < 1 || step > 4) {
            return JsonNull.INSTANCE;
        }
        double[] pickup = points.get(0);
        double[] start = {pickup[0] + 0.018, pickup[1] + 0.022};
        double[] car = step == 1 ? start : step == 2 ? mid(start, pickup) : step == 3 ? pickup : mid(pickup, points.get(points.size() - 1));
        return json("timestamp", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(now)), "latitude", car[0], "longitude", car[1]);
    }

    private static double[] mid(double[] a, double[] b) {
        return new double[]{(a[0] + b[0]) / 2, (a[1] + b[1]) / 2};
    }

    /** Marks a change with a revision newer than any given before. */
    private void touch(BookingRecord record) {
        lastRevision = Math.max(System.currentTimeMillis(), lastRevision + 1);
        record.json.addProperty("lastUpdateTimestamp", lastRevision);
    }

    // ---------------------------------------------------------------- cards, favourites, addresses

    private JsonObject saveCard(Account account, JsonObject in, boolean update) throws Refusal {
        JsonObject stored = findById(account.cards, lng(in, "id"));
        checkCard(in, stored == null);
        if (stored == null) {
            if (update) {
                // Without an id the app keeps a single card, which replaces the ones before.
                account.cards.clear();
            }
            return addCard(account, in);
        }
        JsonObject card = masked(in);
        if (isEmpty(str(in, "number")) || str(in, "number").contains("*")) {
            card.add("number", stored.get("number"));
        }
        card.add("id", stored.get("id"));
        account.cards.set(account.cards.indexOf(stored), card);
        makeDefault(account, card);
        return card;
    }

    private JsonObject addCard(Account account, JsonObject in) {
        JsonObject card = masked(in);
        card.addProperty("id", nextId++);
        account.cards.add(card);
        makeDefault(account, card);
        return card;
    }

    /** The default card is the one sent enabled, or the only one. */
    private static void makeDefault(Account account, JsonObject card) {
        card.addProperty("enabled", bool(card, "enabled") || account.cards.size() == 1);
        for (JsonObject other : account.cards) {
            if (other != card && bool(card, "enabled")) {
                other.addProperty("enabled", false);
            }
        }
    }

    /** Type 1-7, an "MM yyyy" date not past and, for a new card, a number of 12 to 19 digits. */
    private static void checkCard(JsonObject card, boolean isNew) throws Refusal {
        Calendar end = Calendar.getInstance();
        try {
            end.setTime(new SimpleDateFormat("MM yyyy", Locale.US).parse(String.valueOf(str(card, "date"))));
            end.add(Calendar.MONTH, 1);
        } catch (ParseException e) {
            throw new Refusal("The expiry date of the card is not valid.");
        }
        if (intOr(card, "type", 0) < 1 || intOr(card, "type", 0) > 7) {
            throw new Refusal("Please choose the card type.");
        } else if (isNew && !String.valueOf(str(card, "number")).replaceAll("[ -]", "").matches("[0-9]{12,19}")) {
            throw new Refusal("The card number is not valid.");
        } else if (end.getTimeInMillis() < System.currentTimeMillis()) {
            throw new Refusal("The card has expired.");
        }
    }

    /** The card as the service keeps and returns it: the number masked but its last 4 digits, no code. */
    private static JsonObject masked(JsonObject in) {
        String digits = or(str(in, "number"), "").replaceAll("[^0-9*]", "");
        StringBuilder number = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            number.append(i < digits.length() - 4 ? '*' : digits.charAt(i));
        }
        return json("id", lng(in, "id"), "number", number.toString(), "secureCode", null, "name", str(in, "name"),
                "save", bool(in, "save"), "type", in.get("type"), "date", in.get("date"), "enabled", bool(in, "enabled"));
    }

    private long saveFavourite(Account account, JsonObject in) throws Refusal {
        if (isEmpty(str(in, "details"))) {
            throw new Refusal("The address is empty.");
        }
        JsonObject favourite = copy(in);
        JsonObject stored = findById(account.favourites, lng(in, "id"));
        if (stored == null) {
            favourite.addProperty("id", nextId++);
            account.favourites.add(favourite);
        } else {
            account.favourites.set(account.favourites.indexOf(stored), favourite);
        }
        return lng(favourite, "id");
    }

    /** Places matching the pattern; when none, those of the closest known spelling, if any. */
    private JsonObject search(JsonObject in) {
        String pattern = str(in, "pattern");
        List<Places.Place> found = places.search(pattern);
        String correction = places.correct(pattern);
        List<Places.Place> corrected = found.isEmpty() && !correction.equals(Places.normalized(pattern))
                ? places.search(correction) : new ArrayList<Places.Place>();
        return json("queryCorrectionAvailable", !corrected.isEmpty(), "queryCorrectionMessage", corrected.isEmpty() ? null
                        : "Nothing found for \"" + pattern + "\". Did you mean \"" + correction + "\"?",
                "originalQueryResult", addresses(found, in), "correctedQueryResult", addresses(corrected, in));
    }

    /** Nearest to the given point first (when there is one), paged by startIndex and count. */
    private static JsonArray addresses(List<Places.Place> found, JsonObject request) {
        if (dbl(request, "latitude") != 0 || dbl(request, "longitude") != 0) {
            Places.sortByDistance(found, dbl(request, "latitude"), dbl(request, "longitude"));
        }
        List<JsonElement> list = new ArrayList<JsonElement>();
        for (Places.Place place : found) {
            list.add(Places.toAddress(place, false));
        }
        return page(list, request);
    }

    // ---------------------------------------------------------------- helpers

    /** Stands in for an SMS or e-mail: printed, and a password in it kept for tests. */
    private void send(String recipient, String channel, String text) {
        if (text.contains("password is ")) {
            sentPasswords.put(recipient, text.substring(text.lastIndexOf(' ') + 1));
        }
        log(channel + " to " + recipient + ": " + text);
    }

    static void log(String text) {
        System.out.println("[bookingservice] " + text);
    }

    private String secret(int length) {
        StringBuilder secret = new StringBuilder();
        while (secret.length() < length) {
            secret.append(Character.forDigit(random.nextInt(36), 36));
        }
        return secret.toString();
    }

    static JsonObject envelope(JsonArray data) {
        return json("successful", true, "message", null, "totalRecords", data.size(), "startIndex", 0, "data", data);
    }

    static JsonObject refusal(String message) {
        return json("successful", false, "message", message, "totalRecords", 0, "startIndex", 0, "data", new JsonArray());
    }

    /** An object from key, value pairs; a value is a JsonElement, String, Number, Boolean or null. */
    static JsonObject json(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            object.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : v == null ? JsonNull.INSTANCE : new JsonPrimitive((String) v));
        }
        return object;
    }

    private static JsonArray page(List<JsonElement> list, JsonObject request) {
        int start = Math.max(0, intOr(request, "startIndex", 0));
        JsonArray page = new JsonArray();
        for (int i = start; i < list.size() && i < start + intOr(request, "count", 100); i++) {
            page.add(list.get(i));
        }
        return page;
    }

    private static JsonArray array(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static JsonObject findById(List<JsonObject> list, Long id) {
        for (JsonObject item : list) {
            if (id != null && id.equals(lng(item, "id"))) {
                return item;
            }
        }
        return null;
    }

    private static JsonObject copy(JsonObject object) {
        return new JsonParser().parse(object.toString()).getAsJsonObject();
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    private static String or(String value, String fallback) {
        return value != null ? value : fallback;
    }

    private static JsonElement value(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e;
    }

    static String str(JsonObject o, String key) {
        return value(o, key) == null ? null : value(o, key).getAsString();
    }

    private static Long lng(JsonObject o, String key) {
        return value(o, key) == null ? null : value(o, key).getAsLong();
    }

    private static Integer intOrNull(JsonObject o, String key) {
        return value(o, key) == null ? null : value(o, key).getAsInt();
    }

    private static int intOr(JsonObject o, String key, int fallback) {
        return value(o, key) == null ? fallback : value(o, key).getAsInt();
    }

    /** The number, 0 when absent. */
    private static double dbl(JsonObject o, String key) {
        return value(o, key) == null ? 0 : value(o, key).getAsDouble();
    }

    private static boolean bool(JsonObject o, String key) {
        return value(o, key) != null && value(o, key).getAsBoolean();
    }

    private static JsonObject obj(JsonObject o, String key) {
        return value(o, key) != null && value(o, key).isJsonObject() ? value(o, key).getAsJsonObject() : null;
    }

    private static JsonArray arr(JsonObject o, String key) {
        return value(o, key) != null && value(o, key).isJsonArray() ? value(o, key).getAsJsonArray() : new JsonArray();
    }
}
