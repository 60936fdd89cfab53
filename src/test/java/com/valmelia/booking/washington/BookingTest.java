/*
 * End-to-end Robolectric tests of the booking flows, run against a booking service that
 * LocalBookingService starts once for the class; each test registers and logs in its own account,
 * keyed by phone. Screens are driven through AppHost and menu presses, and address picks are
 * answered with addresses the service finds, as FindAddressActivity would answer them. Results are
 * checked in three places: on screen, in the app's database through BookingDao, and on the service
 * through WsClient. Some bookings are made straight on the service by bookOnServer, as if from
 * another device, and reach the app through its sync, which listPosition waits for.
 */
package com.valmelia.booking.washington;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import bookingservice.BookingServiceServer;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.paypal.android.sdk.payments.PayPalFuturePaymentActivity;
import com.paypal.android.sdk.payments.PayPalService;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.activities.BaseActivity;
import com.valmelia.booking.lib.activities.BookingWithExistedCreditCardActivity;
import com.valmelia.booking.lib.activities.BookingWithNewCreditCardActivity;
import com.valmelia.booking.lib.activities.CreateBookingActivity;
import com.valmelia.booking.lib.activities.DcBookingDetailsActivity;
import com.valmelia.booking.lib.activities.DcBookingDetailsWithMapActivity;
import com.valmelia.booking.lib.activities.DcCreateBookingActivity;
import com.valmelia.booking.lib.activities.GratuitiesActivity;
import com.valmelia.booking.lib.activities.HomeActivity;
import com.valmelia.booking.lib.dialogs.ConfirmDialogFragment;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.model.AuthenticationInfo;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingDate;
import com.valmelia.booking.lib.model.BookingStatus;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.CreditCardType;
import com.valmelia.booking.lib.model.PaymentType;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.model.ReferenceType;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.booking.operation.LoadDataAndCreateBookingOperation;
import com.valmelia.booking.lib.network.http.request.RegistrationRequest;
import com.valmelia.booking.lib.services.BookingBusinessLogic;
import com.valmelia.booking.lib.services.Injector;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.store.database.BookingDao;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.ReferenceTypeDao;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.view.EditablePairView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    /**
     * Kept so tests can change the service's step timing and read the passwords it sent and the
     * crash reports it received; it is shared by every test in the class.
     */
    private static BookingServiceServer server;

    @BeforeClass
    public static void startService() throws Exception {
        server = LocalBookingService.start();
    }

    @Test
    public void bookFromHomeIsPricedSavedAndListed() throws Exception {
        // Each test passes its own phone; login builds the email from the last four digits, so no
        // two tests share an account.
        login("+1 202 555 0171");
        AppHost host = new AppHost();
        fillCreateScreenAndPressNext(host, PaymentType.CASH);
        // Next on the create screen opens the details screen, which must already carry a price and
        // show a total.
        DcBookingDetailsActivity details = (DcBookingDetailsActivity) host.follow();
        assertTrue(details.getCurrentBooking().isPriced());
        assertTrue(AppHost.describe(details).contains("Total"));

        press(details, R.id.menu_confirm);
        Activity home = host.follow();
        assertTrue(home instanceof HomeActivity);
        // The account is new, so the only booking in the local database is the one just confirmed.
        Booking saved = bookings().get(0);
        assertNotNull(saved.getRemoteId());
        assertEquals(PaymentType.CASH, saved.getMethodOfPayment());
        // The booking appears in the home list only after the app's sync has run; listPosition
        // waits up to 10 rounds of follow for it.
        assertTrue(listPosition(host, home, saved.getRemoteId()) >= 0);
    }

    @Test
    public void cancelFromDetailsScreen() throws Exception {
        login("+1 202 555 0172");
        // Null pickup date and null card give an ASAP booking paid in cash.
        Long id = bookOnServer(null, null);
        AppHost host = new AppHost();
        Activity details = openFromList(host, host.launch(), id);
        // An ASAP booking made this way opens in the map variant of the details screen.
        assertTrue(details instanceof DcBookingDetailsWithMapActivity);

        press(details, R.id.menu_cancel);
        host.follow();
        // Cancel is checked in the local database and on the screen.
        assertEquals(BookingStatus.CANCELLED, bookings().get(0).getStatus());
        assertTrue(AppHost.describe(details).contains("Cancelled"));
    }

    @Test
    public void completedBookingBlocksNewOnesUntilGratuitiesConfirmed() throws Exception {
        login("+1 202 555 0173");
        // With 10 ms service steps, the booking has reached COMPLETED by the time the app lists
        // it, as the assertion below expects.
        server.setStepMillis(10);
        try {
            Long id = bookOnServer(null, null);
            AppHost host = new AppHost();
            Activity home = host.launch();
            assertTrue(listPosition(host, home, id) >= 0);
            assertEquals(BookingStatus.COMPLETED, bookings().get(0).getStatus());

            press(home, R.id.menu_book);
            // Booking is refused while a completed booking awaits gratuities: the same home
            // activity stays current, and a ConfirmDialogFragment appears in the bookings tab
            // under StringUtilities.tag.
            assertSame(home, host.follow());
            Fragment bookingsTab = ((HomeActivity) home).getFragmentByTabInfo(HomeActivity.TabInfo.BOOKINGS);
            assertNotNull(bookingsTab.getChildFragmentManager().findFragmentByTag(StringUtilities.tag(ConfirmDialogFragment.class)));

            // Opening the completed booking leads to the gratuities screen instead of its details.
            Activity gratuities = openFromList(host, home, id);
            assertTrue(gratuities instanceof GratuitiesActivity);
            press(gratuities, R.id.menu_confirm);
            host.follow();
            assertTrue(gratuities.isFinishing());
            assertEquals(Boolean.FALSE, bookings().get(0).getNeedConfirmation());
            // Confirming clears the need for confirmation and stores 15 as the gratuities percent.
            assertEquals(Integer.valueOf(15), bookings().get(0).getGratuitiesPercent());
        } finally {
            // Restores the 60000 ms step, so later tests on the shared server do not see bookings
            // move through their steps within milliseconds.
            server.setStepMillis(60000);
        }
    }

    @Test
    public void payPalCancelledOrFailedSendsNoBookingAndFailureIsReported() throws Exception {
        login("+1 202 555 0174");
        AppHost host = new AppHost();
        fillCreateScreenAndPressNext(host, PaymentType.PAYPAL);
        // Opened by hand, so that the PayPal service it starts is seen here before AppHost runs it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DcBookingDetailsActivity details = Robolectric.buildActivity(DcBookingDetailsActivity.class, next).setup().get();
        // Taking the intent off the queue here also keeps AppHost.follow from starting that
        // service.
        Intent payPalService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PayPalService.class.getName(), payPalService.getComponent().getClassName());
        host.follow();
        assertTrue(details.getCurrentBooking().isPriced());

        press(details, R.id.menu_confirm);
        Activity payPal = host.follow();
        // Confirm with PayPal payment opens PayPal's future-payment activity, which follow
        // returns.
        assertTrue(payPal instanceof PayPalFuturePaymentActivity);
        ShadowActivity.IntentForResult asked = shadowOf(details).getNextStartedActivityForResult();
        // The PayPal screen is never acted on; its result code and data go back to the details
        // screen unchanged, through receiveResult, on the intent the details screen asked with.
        shadowOf(details).receiveResult(asked.intent, shadowOf(payPal).getResultCode(), shadowOf(payPal).getResultIntent());
        host.follow();
        assertTrue(bookings().isEmpty());
        // No booking is saved, and the details screen stays open for another try.
        assertFalse(details.isFinishing());

        // PayPal's failure result (2: invalid extras) is logged as an error, which reaches the crash report service.
        shadowOf(details).receiveResult(asked.intent, 2, null);
        host.follow();
        assertTrue(bookings().isEmpty());
        // The crash report reaches the service some time after the error is logged, so this polls
        // for up to 10 seconds before the final check.
        long end = System.currentTimeMillis() + 10000;
        while (!server.getCrashReports().toString().contains("PayPal payment was failed") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(server.getCrashReports().toString().contains("PayPal payment was failed"));
    }

    @Test
    public void payWithSavedCardAsksCvvAndSendsThatCard() throws Exception {
        login("+1 202 555 0175");
        AppHost host = new AppHost();
        fillCreateScreenAndPressNext(host, PaymentType.CREDIT);
        DcBookingDetailsActivity details = (DcBookingDetailsActivity) host.follow();
        press(details, R.id.menu_confirm);
        host.follow();
        // The chooser lists "new card" first, then the card the service holds.
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 holds the card the service keeps for the account; clicking it opens the screen for
        // paying with an existing card.
        CreditCard saved = (CreditCard) chooser.getListView().getAdapter().getItem(1);
        shadowOf(chooser).clickOnItem(1);
        Activity pay = host.follow();
        assertTrue(pay instanceof BookingWithExistedCreditCardActivity);

        press(pay, R.id.menu_confirm);
        host.follow();
        // Confirming without a CVV shows the CVV error instead of sending the booking.
        assertEquals(pay.getString(R.string.error_cc_cvv), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((TextView) pay.findViewById(R.id.cc_cvv)).setText("737");
        press(pay, R.id.menu_confirm);
        assertTrue(host.follow() instanceof HomeActivity);
        // The chosen card's remote id must appear both in the app's database and on the service's
        // copy of the booking.
        assertEquals(saved.getRemoteId(), bookings().get(0).getCreditCard().getRemoteId());
        assertEquals(saved.getRemoteId(), client().getBookings(0, 10).get(0).getCreditCard().getRemoteId());
    }

    /** Edit keeps the booking's id: the changed drop is sent as an update of the same booking. */
    @Test
    public void editSendsChangedStopsUnderTheSameId() throws Exception {
        login("+1 202 555 0176");
        // A prebooking stays booked, so its details offer Edit.
        Long id = bookOnServer(new Date(System.currentTimeMillis() + 86400000L), null);
        AppHost host = new AppHost();
        Activity details = openFromList(host, host.launch(), id);
        press(details, R.id.menu_edit);
        Activity create = host.follow();
        assertTrue(create instanceof DcCreateBookingActivity);
        // The last child of the stop list is the drop row.
        ViewGroup drops = (ViewGroup) create.findViewById(R.id.booking_stop_list);
        chooseAddress(create, drops.getChildAt(drops.getChildCount() - 1), "Union Station");
        host.follow();
        confirmFromCreateScreen(host, create);

        List<Booking> onService = client().getBookings(0, 10);
        assertEquals(1, onService.size());
        assertEquals(id, onService.get(0).getRemoteId());
        // The service still holds one booking, under the old id, with Union Station as its last
        // drop.
        assertEquals(find("Union Station").getAddress(), onService.get(0).getLastDrop().getAddress());
    }

    /** A finished booking's Repeat books its stops again, and Return books them in reverse. */
    @Test
    public void repeatAndReturnBookAgainWithSameAndReversedStops() throws Exception {
        login("+1 202 555 0177");
        Long id = bookOnServer(null, null);
        // Cancelled on the service before the app first launches, so the app's sync brings it in
        // already cancelled.
        client().cancelBooking(client().getBookings(0, 10).get(0));
        // The addresses as the service finds them; they are compared with the stops of the new
        // bookings.
        String lincoln = find("Lincoln Memorial").getAddress();
        String monument = find("Washington Monument").getAddress();
        AppHost host = new AppHost();
        Activity home = host.launch();

        // The home screen from launch is reused to open the same booking a second time; Repeat
        // opens a filled create screen, which confirmFromCreateScreen sends.
        press(openFromList(host, home, id), R.id.menu_repeat);
        confirmFromCreateScreen(host, host.follow());
        // The first booking the service lists is taken to be the repeat; its id must differ from
        // the original's.
        Booking repeated = client().getBookings(0, 10).get(0);
        assertFalse(id.equals(repeated.getRemoteId()));
        assertEquals(lincoln, repeated.getPickupStop().getAddress());
        assertEquals(monument, repeated.getLastDrop().getAddress());

        press(openFromList(host, home, id), R.id.menu_return);
        confirmFromCreateScreen(host, host.follow());
        List<Booking> onService = client().getBookings(0, 10);
        // Three bookings: the original, the repeat and the return; the first listed has its pickup
        // and drop swapped.
        assertEquals(3, onService.size());
        assertEquals(monument, onService.get(0).getPickupStop().getAddress());
        assertEquals(lincoln, onService.get(0).getLastDrop().getAddress());
    }

    /**
     * Editing a booking paid by a saved card: the chooser offers that card as the booking's. A new
     * card is typed instead, and the screen is recreated while its request is out: the answer (the
     * booking was cancelled meanwhile) still reaches it, and back gives the booking its saved card
     * again.
     */
    @Test
    public void newCardScreenKeepsItsRequestAndTheBookingsCardThroughRecreation() throws Exception {
        login("+1 202 555 0178");
        CreditCard saved = card("4000056655665556");
        saved.setSave(true);
        // A prebooking a day ahead (86400000 ms), paid by a card marked to be saved; the id the
        // service gives that card is read back on the next line.
        Long id = bookOnServer(new Date(System.currentTimeMillis() + 86400000L), saved);
        Long savedId = client().getBookings(0, 10).get(0).getCreditCard().getRemoteId();
        AppHost host = new AppHost();
        press(openFromList(host, host.launch(), id), R.id.menu_edit);
        Activity create = host.follow();
        // Edit, Next and Confirm lead to the card chooser.
        press(create, R.id.menu_next);
        DcBookingDetailsActivity details = (DcBookingDetailsActivity) host.follow();
        press(details, R.id.menu_confirm);
        host.follow();

        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(savedId, ((CreditCard) chooser.getListView().getAdapter().getItem(1)).getRemoteId());
        TextView row = (TextView) chooser.getListView().getAdapter().getView(1, null, chooser.getListView());
        // The booking's own card sits at row 1 and its label ends with the "card of this booking"
        // note.
        assertTrue(row.getText().toString().endsWith("(card of this booking)"));
        shadowOf(chooser).clickOnItem(0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Built by hand through a controller, so the same screen can be recreated later.
        ActivityController<BookingWithNewCreditCardActivity> controller =
                Robolectric.buildActivity(BookingWithNewCreditCardActivity.class, next).setup();
        // The booking is cancelled on the service before the new card is sent, so the answer to
        // that request is a refusal.
        client().cancelBooking(client().getBookings(0, 10).get(0));
        Activity pay = controller.get();
        ((EditablePairView) pay.findViewById(R.id.cc_number)).setValue("5555555555554444");
        ((EditablePairView) pay.findViewById(R.id.cc_holder)).setValue("Bea Booking");
        ((EditablePairView) pay.findViewById(R.id.cc_cvv)).setValue("737");
        press(pay, R.id.menu_confirm);

        // The screen is recreated while the request is out; controller.get then returns the new
        // instance, which must still get the answer.
        controller.recreate();
        host.follow();
        pay = controller.get();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("can no longer be changed"));
        pay.onBackPressed();
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DcCreateBookingActivity.class.getName(), back.getComponent().getClassName());
        // Back reopens the create screen with a booking whose card is the saved one again, not the
        // card typed.
        Booking booking = back.getParcelableExtra(BaseActivity.EXTRA_BOOKING);
        assertEquals(savedId, booking.getCreditCard().getRemoteId());
    }

    /**
     * When only the reference types are missing for a business booking, only they are asked for;
     * the reply then holds no profile, and the loaded types are stored.
     */
    @Test
    public void loadingOnlyReferenceTypesStoresThem() throws Exception {
        RegistrationRequest business = new RegistrationRequest();
        business.fullname = "Bo Booking";
        business.email = "bo.booking@example.com";
        business.accountNumber = "ACC-41";
        // The business account is registered straight through the client, and logged in with the
        // password the server last sent for that email, the account number and the BUSINESS
        // profile, without any screen.
        client().register(business);
        UserDetails user = new UserDetails();
        user.setEmail(business.email);
        user.setAuthenticationInfo(new AuthenticationInfo(business.email,
                server.getLastSentPassword(business.email), business.accountNumber, Profile.BUSINESS));
        Injector.getInstance().inject(LoginManager.class).login(user);

        // Mask 4: DataConsistencePolicy's bit for missing reference types alone.
        Injector.getInstance().inject(LoadDataAndCreateBookingOperation.class).execute(client(),
                RuntimeEnvironment.getApplication(), BookingRequestFactory.loadDataAndCreateBookingRequest(1L, 4));
        // The service's reference types, two of them, are stored for the current account.
        assertEquals(2, ((ReferenceTypeDao) dbHelper().getDao(ReferenceType.class)).queryAllForCurrentAccount().size());
    }

    private static void login(String phone) throws Exception {
        RegistrationRequest registration = new RegistrationRequest();
        registration.fullname = "Bea Booking";
        registration.phone = phone;
        registration.email = "bea" + phone.substring(phone.length() - 4) + "@example.com";
        // The registration carries a card as well.
        registration.creditCard = card("4111111111111111");
        LocalBookingService.registerAndLogIn(registration);
    }

    private static CreditCard card(String number) {
        CreditCard card = new CreditCard();
        card.setNumber(number);
        card.setHolderName("Bea Booking");
        card.setType(CreditCardType.VISA_DELTA);
        Calendar expiry = Calendar.getInstance();
        // Expiry is two years from the moment the test runs.
        expiry.add(Calendar.YEAR, 2);
        card.setExpirationDate(expiry.getTime());
        return card;
    }

    private static WsClient client() {
        // Calls the service directly, outside any screen.
        return Injector.getInstance().inject(WsClient.class);
    }

    private static Address find(String pattern) throws Exception {
        // Takes the first result of the original query; the other two arguments are passed as
        // null.
        return client().findAddressesWithCorrectionByPattern(pattern, null, null).getOriginalQueryResult().get(0);
    }

    private static BookingDataBaseHelper dbHelper() {
        return Injector.getInstance().inject(BookingDataBaseHelper.class);
    }

    private static List<Booking> bookings() throws Exception {
        // Only the current account's bookings; since each test's account is new, get(0) is that
        // test's booking.
        return ((BookingDao) dbHelper().getDao(Booking.class)).queryAllForCurrentAccount();
    }

    /**
     * A booking sent straight to the server, as if made on another device; ASAP for a null pickup,
     * paid in cash, or by the card when one is given.
     */
    private static Long bookOnServer(Date pickup, CreditCard card) throws Exception {
        UserDetails user = Injector.getInstance().inject(LoginManager.class).getCurrentUser();
        Booking booking = BookingBusinessLogic.createNewBooking(user, dbHelper());
        // One pickup and one drop, each at index 0 of its stop type.
        BookingBusinessLogic.createStop(booking, find("Lincoln Memorial"), BookingStop.StopType.PICKUP, 0);
        BookingBusinessLogic.createStop(booking, find("Washington Monument"), BookingStop.StopType.DROP, 0);
        booking.setMethodOfPayment(card == null ? PaymentType.CASH : PaymentType.CREDIT);
        booking.setCreditCard(card);
        booking.setBookingDate(new BookingDate(pickup));
        // Returns the id the service gave the booking in its answer.
        return client().createBooking(booking).getRemoteId();
    }

    private static void press(Activity activity, int itemId) {
        // Same route as an options-menu tap: onMenuItemSelected with the options panel feature.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(itemId));
    }

    /** Home's Book action, then a pickup, a drop and the payment on the create screen, then Next. */
    private static void fillCreateScreenAndPressNext(AppHost host, PaymentType payment) throws Exception {
        press(host.launch(), R.id.menu_book);
        Activity create = host.follow();
        assertTrue(create instanceof DcCreateBookingActivity);
        chooseAddress(create, create.findViewById(R.id.booking_from), "Lincoln Memorial");
        ViewGroup drops = (ViewGroup) create.findViewById(R.id.booking_stop_list);
        chooseAddress(create, drops.getChildAt(drops.getChildCount() - 1), "Washington Monument");
        // The payment spinner is the second child of the first child of the payment view.
        Spinner payments = (Spinner) ((ViewGroup) ((ViewGroup) create.findViewById(R.id.booking_payment)).getChildAt(0)).getChildAt(1);
        for (int i = 0; i < payments.getCount(); i++) {
            // Items are compared by identity with the enum constant; if none matches, the spinner
            // keeps its current selection.
            if (payments.getItemAtPosition(i) == payment) {
                payments.setSelection(i);
            }
        }
        // Follow lets the selection reach the booking before the payment method is checked.
        host.follow();
        assertEquals(payment, ((CreateBookingActivity) create).getCurrentBooking().getMethodOfPayment());
        press(create, R.id.menu_next);
    }

    /** Next on the create screen, then Confirm on the priced details, back to Home. */
    private static void confirmFromCreateScreen(AppHost host, Activity create) throws Exception {
        assertTrue(create instanceof DcCreateBookingActivity);
        press(create, R.id.menu_next);
        Activity details = host.follow();
        assertTrue(details instanceof DcBookingDetailsActivity);
        press(details, R.id.menu_confirm);
        assertTrue(host.follow() instanceof HomeActivity);
    }

    /** Clicks an address row and answers as FindAddressActivity does, with an address the server found. */
    private static void chooseAddress(Activity create, View row, String pattern) throws Exception {
        // The click starts the search screen for a result; that request is taken from the
        // activity's record.
        row.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(create).getNextStartedActivityForResult();
        // The same start is also queued at application level; removing it there keeps a later
        // follow from opening the search screen.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Echoes the stop type and stop id from the request, so the create screen fills the stop
        // that was clicked.
        Intent result = new Intent()
                .putExtra(CreateBookingActivity.EXTRA_ADDRESS, (Parcelable) find(pattern))
                .putExtra(CreateBookingActivity.EXTRA_STOP_TYPE, asked.intent.getStringExtra(CreateBookingActivity.EXTRA_STOP_TYPE))
                .putExtra(CreateBookingActivity.EXTRA_STOP_ID, asked.intent.getLongExtra(CreateBookingActivity.EXTRA_STOP_ID, 0));
        shadowOf(create).receiveResult(asked.intent, Activity.RESULT_OK, result);
    }

    /** The booking's row in the home list, once the app's sync has brought it; -1 if it never does. */
    private static int listPosition(AppHost host, Activity home, Long remoteId) throws Exception {
        // The ListView sits inside the pull-to-refresh wrapper.
        ListView list = ((PullToRefreshListView) home.findViewById(R.id.bookings_list)).getRefreshableView();
        for (int round = 0; round < 10; round++) {
            // Each round checks the rows before following, so a booking already listed is found
            // without waiting; rows that are not bookings are skipped.
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof Booking && remoteId.equals(((Booking) item).getRemoteId())) {
                    return i;
                }
            }
            host.follow();
        }
        return -1;
    }

    /** Taps the booking's row in the home list, as the user opens it. */
    private static Activity openFromList(AppHost host, Activity home, Long remoteId) throws Exception {
        ListView list = ((PullToRefreshListView) home.findViewById(R.id.bookings_list)).getRefreshableView();
        int position = listPosition(host, home, remoteId);
        // Passes the adapter's own id for the row; a position of -1 means the booking never
        // appeared in the list.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        return host.follow();
    }
}
