/*
 * Drives the booking rules two ways: by calling BookingBusinessLogic checks directly and comparing
 * the code of the BookingException they throw, and by driving the app through AppHost against
 * LocalBookingService and reading dialogs and the stored booking. Each test first registers and
 * logs in a phone number of its own through login(). The Check interface, assertFails and
 * assertCode turn each expected refusal into one call. The service is started once for the class.
 * The cancel test lengthens its status steps, and restoreStatusSteps sets them back to 60000 ms
 * after every test.
 */
package com.valmelia.booking.washington;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Window;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.activities.DcBookingDetailsWithMapActivity;
import com.valmelia.booking.lib.exception.AuthenticationException;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.CommunicationException;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.model.AuthenticationInfo;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingDate;
import com.valmelia.booking.lib.model.BookingStatus;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.PaymentType;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.http.request.RegistrationRequest;
import com.valmelia.booking.lib.network.http.request.UserDetailsValidationRequest;
import com.valmelia.booking.lib.services.BookingBusinessLogic;
import com.valmelia.booking.lib.services.Injector;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.store.database.BookingDao;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;
import com.valmelia.booking.lib.utils.BookingComparator;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the jobs rest on: the client-side checks, the penalty cancel and the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Starting the service before any test lets login() register against it. start() is also
     * called in the cancel test and after each test to reach the service's step setting.
     */
    @BeforeClass
    public static void startService() throws Exception {
        LocalBookingService.start();
    }

    @Test
    public void validationRulesGiveTheirCodes() throws Exception {
        // The returned user is needed later by createNewBooking; the database helper is shared by
        // the favourite and booking checks below.
        final UserDetails user = login("+1 202 555 0181");
        final BookingDataBaseHelper db = Injector.getInstance().inject(BookingDataBaseHelper.class);
        // An empty pair of passwords gives 1026.
        assertCode(1026, new Check() { public void run() throws Exception { BookingBusinessLogic.validatePasswords("", ""); } });
        // Twenty-one characters in both gives 1027, while the equal 20-character pair two lines
        // down passes, so 20 is accepted and 21 refused.
        assertCode(1027, new Check() { public void run() throws Exception { BookingBusinessLogic.validatePasswords("123456789012345678901", "123456789012345678901"); } });
        // Passwords that differ, here 20 against 19 characters, give 1028.
        assertCode(1028, new Check() { public void run() throws Exception { BookingBusinessLogic.validatePasswords("12345678901234567890", "1234567890123456789"); } });
        BookingBusinessLogic.validatePasswords("12345678901234567890", "12345678901234567890");

        final CreditCard card = new CreditCard();
        // The one Check reruns against the same card object, so each assertCode below sees every
        // field set before it. The codes move on as each earlier field is filled: a short number
        // gives 1008, the full number 1009, a holder with last month's expiry 1010, and the
        // current month with a two-digit secure code 1011.
        Check checkCard = new Check() { public void run() throws Exception { BookingBusinessLogic.validateCreditCard(card, true); } };
        card.setNumber("4111 1111");
        assertCode(1008, checkCard);
        card.setNumber("4111 1111 1111 1111");
        assertCode(1009, checkCard);
        card.setHolderName("Rue Rules");
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.MONTH, -1);
        card.setExpirationDate(expiry.getTime());
        assertCode(1010, checkCard);
        card.setExpirationDate(new Date()); // valid to the end of this month
        card.setSecureCode("12");
        assertCode(1011, checkCard);
        // With false as the second argument, the same card whose two-digit secure code gave 1011
        // passes.
        BookingBusinessLogic.validateCreditCard(card, false);

        // A stored favourite "Home" at Union Station, as the sync stores it.
        SpecialAddress favourite = new SpecialAddress();
        favourite.setAddressRef(address("Union Station", "Home"));
        // The favourite is saved for the current account with the FAVORITE type, so
        // validateFavourite can find it in the database passed to it.
        MagentaBaseDao<SpecialAddress, Long> favourites = db.getDao(SpecialAddress.class);
        favourite.setAccountId(favourites.getCurrentAccountId());
        favourite.setSpecialAddressType(SpecialAddress.FAVORITE);
        favourites.create(favourite);
        // An empty favourite name gives 1020.
        assertCode(1020, new Check() { public void run() throws Exception { BookingBusinessLogic.validateFavourite("", address("Eastern Market", null), db); } });
        // For a different address, a name that differs from the stored alias "Home" only in spaces
        // and case still gives 1021.
        assertCode(1021, new Check() { public void run() throws Exception { BookingBusinessLogic.validateFavourite(" home ", address("Eastern Market", null), db); } });
        BookingBusinessLogic.validateFavourite("home", address("Union Station", null), db); // renaming itself

        // The new booking starts with no stops, and each assertCode below rechecks it after one
        // more piece is added.
        final Booking booking = BookingBusinessLogic.createNewBooking(user, db);
        Check checkBooking = new Check() { public void run() throws Exception { BookingBusinessLogic.validateBooking(booking, db); } };
        // With no stops the check gives 1001.
        assertCode(1001, checkBooking);
        BookingBusinessLogic.createStop(booking, address("Union Station", null), BookingStop.StopType.PICKUP, 0);
        // With only a pickup it gives 1002.
        assertCode(1002, checkBooking);
        // A drop at the pickup's own address gives 1003.
        BookingBusinessLogic.createStop(booking, address("Union Station", null), BookingStop.StopType.DROP, 0);
        assertCode(1003, checkBooking);
        // The last argument is the existing drop's remote id, where the earlier calls passed 0.
        // After this call and a pickup time set in the past, the check gives 1004.
        BookingBusinessLogic.createStop(booking, address("Eastern Market", null), BookingStop.StopType.DROP,
                booking.getDrops().get(0).getRemoteId());
        // 60000 ms puts the pickup one minute in the past.
        booking.setBookingDate(new BookingDate(new Date(System.currentTimeMillis() - 60000)));
        assertCode(1004, checkBooking);
    }

    /** The bookings list orders ASAP bookings, which have no pickup time, as equals either way round. */
    @Test
    public void asapBookingsCompareAsEquals() throws Exception {
        UserDetails user = login("+1 202 555 0185");
        BookingDataBaseHelper db = Injector.getInstance().inject(BookingDataBaseHelper.class);
        Booking first = BookingBusinessLogic.createNewBooking(user, db);
        Booking second = BookingBusinessLogic.createNewBooking(user, db);
        assertEquals(0, new BookingComparator().compare(first, second));
        assertEquals(0, new BookingComparator().compare(second, first));
    }

    @After
    public void restoreStatusSteps() throws Exception {
        // After every test the step goes back to 60000 ms, undoing the 600000 ms the cancel test
        // sets.
        LocalBookingService.start().setStepMillis(60000);
    }

    /** On route the server asks for the fee; the screen's "Yes, cancel" resends as cancelled on arrival. */
    @Test
    public void cancelOnRouteAsksForFeeThenCancelsOnArrival() throws Exception {
        UserDetails user = login("+1 202 555 0182");
        BookingDataBaseHelper db = Injector.getInstance().inject(BookingDataBaseHelper.class);
        WsClient client = Injector.getInstance().inject(WsClient.class);
        Booking booking = BookingBusinessLogic.createNewBooking(user, db);
        BookingBusinessLogic.createStop(booking, find(client, "Lincoln Memorial"), BookingStop.StopType.PICKUP, 0);
        BookingBusinessLogic.createStop(booking, find(client, "Washington Monument"), BookingStop.StopType.DROP, 0);
        booking.setMethodOfPayment(PaymentType.CASH);
        // Picked up 15 minutes ago: with 10-minute status steps the car is on route for minutes.
        LocalBookingService.start().setStepMillis(600000);
        // 15 * 60000 ms is fifteen minutes before now.
        booking.setBookingDate(new BookingDate(new Date(System.currentTimeMillis() - 15 * 60000)));
        // The booking is created on the service directly, not through the screens; only its remote
        // id is kept, to find its row in the list.
        Long id = client.createBooking(booking).getRemoteId();

        AppHost host = new AppHost();
        // The bookings list is a pull-to-refresh wrapper; getRefreshableView gives the inner
        // ListView whose items are scanned.
        ListView list = ((PullToRefreshListView) host.launch().findViewById(R.id.bookings_list)).getRefreshableView();
        int row = -1;
        // Up to 10 rounds: each follow() lets pending app work run, then the list is scanned for a
        // Booking with the created remote id. Items that aren't Bookings are skipped by the
        // instanceof test, and the loop stops once a row is found.
        for (int round = 0; round < 10 && row < 0; round++) {
            host.follow();
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i) instanceof Booking && id.equals(((Booking) list.getItemAtPosition(i)).getRemoteId())) {
                    row = i;
                }
            }
        }
        // Clicking the row starts the details screen, which follow() returns for the type check.
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        Activity details = host.follow();
        assertTrue(details instanceof DcBookingDetailsWithMapActivity);

        // Selecting the cancel menu item sends the cancel; follow() runs it. The answer is a
        // question dialog, and the stored booking keeps ON_ROUTE because nothing is cancelled yet.
        details.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_cancel));
        host.follow();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("already on its way"));
        assertEquals(BookingStatus.ON_ROUTE, storedBooking(db).getStatus());

        // The positive button is the "Yes, cancel" answer. After follow(), the new dialog mentions
        // the fee and the stored status is COA.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.follow();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("cancellation fee"));
        assertEquals(BookingStatus.COA, storedBooking(db).getStatus());
    }

    /** A 401 with an ErrorResponse and a refused envelope reach the caller with the server's message. */
    @Test
    public void serverRefusalsBecomeExceptionsWithTheServersMessage() throws Exception {
        final String phone = "+1 202 555 0183";
        login(phone);
        final WsClient client = Injector.getInstance().inject(WsClient.class);
        // A wrong password reaches the caller as an AuthenticationException carrying the server's
        // text.
        BookingException refused = assertFails(new Check() { public void run() throws Exception {
            client.authenticate(new AuthenticationInfo(phone, "not-the-password", null, Profile.PRIVATE)); } });
        assertTrue(refused instanceof AuthenticationException);
        assertEquals("Wrong login or password.", refused.getCustomErrorMessage());

        // The phone used by login() is already registered, so validation is refused.
        refused = assertFails(new Check() { public void run() throws Exception {
            client.validateUserDetails(new UserDetailsValidationRequest(phone, null, "Dup Phone", null)); } });
        // The exact class is compared, so a subclass such as AuthenticationException would fail
        // here.
        assertEquals(CommunicationException.class, refused.getClass());
        assertEquals("The phone number " + phone + " is already registered. Please log in or call us on [phone].",
                refused.getCustomErrorMessage());
        // A number no test registers passes the same validation.
        assertTrue(client.validateUserDetails(new UserDetailsValidationRequest("+1 202 555 0184", null, "New Phone", null)).isSuccessful());
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so library calls that throw Exception
     * fit in the anonymous classes above.
     */
    private interface Check {
        void run() throws Exception;
    }

    /**
     * Returns the BookingException the check throws. Any other exception leaves through the throws
     * clause and fails the test, and a check that returns normally hits fail(), which throws, so
     * null is never returned.
     */
    private static BookingException assertFails(Check check) throws Exception {
        try {
            check.run();
        } catch (BookingException e) {
            return e;
        }
        fail("no exception");
        return null;
    }

    /**
     * Compares only the exception's code; its message and class are not checked.
     */
    private static void assertCode(int code, Check check) throws Exception {
        assertEquals(code, assertFails(check).getCode());
    }

    /**
     * An address with only its text and alias set; the checks above pass null as the alias for
     * addresses that are not favourites.
     */
    private static Address address(String text, String alias) {
        Address address = new Address();
        address.setAddress(text);
        address.setAlias(alias);
        return address;
    }

    /**
     * Takes the first match the service returns for the pattern; an empty result throws
     * IndexOutOfBoundsException.
     */
    private static Address find(WsClient client, String pattern) throws Exception {
        return client.findAddressesWithCorrectionByPattern(pattern, null, null).getOriginalQueryResult().get(0);
    }

    /**
     * Reads the first booking of the current account, which relies on the account being fresh and
     * holding only the one booking.
     */
    private static Booking storedBooking(BookingDataBaseHelper db) throws Exception {
        return ((BookingDao) db.getDao(Booking.class)).queryAllForCurrentAccount().get(0);
    }

    /**
     * Registers the phone with a full name and logs in, then returns the LoginManager's current
     * user. Each test uses its own number, since a registered phone is refused again, as the
     * refusal test shows.
     */
    private static UserDetails login(String phone) throws Exception {
        RegistrationRequest registration = new RegistrationRequest();
        registration.fullname = "Rue Rules";
        registration.phone = phone;
        LocalBookingService.registerAndLogIn(registration);
        return Injector.getInstance().inject(LoginManager.class).getCurrentUser();
    }
}
