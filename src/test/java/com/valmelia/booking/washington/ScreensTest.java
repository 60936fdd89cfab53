/*
 * Opens every activity the package manager lists and every dialog fragment the library builds
 * under Robolectric, then checks dialog state across recreation and the booking time picker's
 * rounding. everyDeclaredActivityOpens seeds an account, a card and a booking on the local service
 * so screens that read them find one. It gives each intent its extras from a table and collects
 * every failure in one string, so a single run reports all failing screens, including inflation
 * errors that appear only in the log. The dialog tests show fragments through
 * BaseActivity.showDialog and idle the main looper so each fragment transaction has run before the
 * checks.
 */
package com.valmelia.booking.washington;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.InflateException;

import com.dalmerio.wheel.MagentaTimePicker;
import com.dalmerio.wheel.view.MagentaMonthYearPicker;
import com.google.android.gms.maps.SupportMapFragment;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.activities.BaseActivity;
import com.valmelia.booking.lib.dialogs.AddFavouriteDialogFragment;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.ChooserDialogFragment;
import com.valmelia.booking.lib.dialogs.ConfirmDialogFragment;
import com.valmelia.booking.lib.dialogs.LocalePickerDialogFragment;
import com.valmelia.booking.lib.dialogs.LoginDialogFragment;
import com.valmelia.booking.lib.dialogs.LoginPrivateDialogFragment;
import com.valmelia.booking.lib.dialogs.PasswordDialogFragment;
import com.valmelia.booking.lib.dialogs.ProgressDialogFragment;
import com.valmelia.booking.lib.dialogs.TimePickerDialogFragment;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingDate;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.CreditCardType;
import com.valmelia.booking.lib.model.PaymentType;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.http.request.RegistrationRequest;
import com.valmelia.booking.lib.services.Injector;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every screen the manifest declares and every dialog of lib/dialogs shows under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Shared by loginNewUser, booking(), the extras table and a login dialog, so the seeded
     * booking and account carry the same number.
     */
    private static final String PHONE = "+1 202 555 0151";

    /**
     * JUnit makes a new test instance for each test, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void startService() throws Exception {
        LocalBookingService.start();
    }

    @Test
    public void everyDeclaredActivityOpens() throws Exception {
        WsClient client = Injector.getInstance().inject(WsClient.class);
        loginNewUser();
        client.addCreditCard(card());
        client.createBooking(booking());
        // Launch comes after the card and booking exist on the service; the database is queried
        // only after launch for the copies the screens read.
        host.launch();
        BookingDataBaseHelper db = Injector.getInstance().inject(BookingDataBaseHelper.class);
        Booking booking = (Booking) db.getDao(Booking.class).queryForAll().get(0);
        CreditCard card = (CreditCard) db.getDao(CreditCard.class).queryForAll().get(0);
        // Registration details with only a phone, as the card registration screen's extra.
        UserDetails registration = new UserDetails();
        registration.setPhone("+1 202 555 0159");

        // The minimum extras each screen reads, as the screens that open it give them.
        String mode = "com.dalmerio.booking.android.intent.extra.activity_mode";
        String cardKey = "com.dalmerio.booking.android.extra.credit_card";
        // Each row holds a screen's simple class name, then name/value pairs of extras; bundle()
        // reads the pairs from index 1.
        Object[][] extras = {
                {"LoginRegisterProfileActivity", "com.valmelia.booking.lib.auth_mode", 1},
                {"LoginActivity", "mode_key", 1},
                {"RegistryActivity", "mode_key", 1},
                {"RemindPasswordActivity", "com.dalmerio.booking.android.extra.bookings_updated", PHONE},
                {"ChangePasswordActivity", "com.dalmerio.booking.android.extra.profile", Profile.PRIVATE},
                {"DcCreateBookingActivity", BaseActivity.EXTRA_BOOKING, booking},
                {"FindAddressActivity", mode, 1},
                {"AddressCorrectActivity", mode, 1, "com.dalmerio.booking.android.extra.address", new Address(booking.getPickupStop())},
                {"DcBookingDetailsActivity", BaseActivity.EXTRA_BOOKING, booking},
                {"DcBookingDetailsWithMapActivity", "_id", booking.getLocalId()},
                {"GratuitiesActivity", "_id", booking.getLocalId()},
                {"BookingWithNewCreditCardActivity", BaseActivity.EXTRA_BOOKING, booking},
                {"BookingWithExistedCreditCardActivity", BaseActivity.EXTRA_BOOKING, booking, cardKey, card},
                {"CreditCardInfoActivity", cardKey, card},
                {"CreditCardRegistrationActivity", "register_details", registration},
        };
        // Not opened: the PayPal stand-in finishes at once.
        List<String> skipped = Arrays.asList("PayPalFuturePaymentActivity");

        Application app = RuntimeEnvironment.getApplication();
        // GET_ACTIVITIES fills the activities array with every activity declared for the app's
        // package.
        ActivityInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        StringBuilder failures = new StringBuilder();
        for (ActivityInfo info : declared) {
            // The simple name after the last dot is what the extras table and the skipped list
            // match on.
            String name = info.name.substring(info.name.lastIndexOf('.') + 1);
            if (skipped.contains(name)) {
                continue;
            }
            Intent intent = new Intent().setClassName(app, info.name);
            // Every row whose name matches is merged into the intent; a screen with no row opens
            // with no extras.
            for (Object[] row : extras) {
                if (row[0].equals(name)) {
                    intent.putExtras(bundle(row));
                }
            }
            // Throwable is caught so assertion errors and crashes alike are recorded and the loop
            // goes on to the next screen.
            try {
                Activity screen = host.open(intent);
                // The map screen must also hold a SupportMapFragment at R.id.map, not merely open.
                if (name.equals("DcBookingDetailsWithMapActivity")) {
                    assertTrue(((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
                }
            } catch (Throwable e) {
                failures.append(info.name).append(": ").append(trace(e)).append('\n');
            }
        }
        // RoboGuice logs and drops a content view that fails to inflate: those count too.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Walks each logged throwable's cause chain; break counts a log item once even if
            // several causes match.
            for (Throwable cause = item.throwable; cause != null; cause = cause.getCause()) {
                if (cause instanceof InflateException || cause instanceof Resources.NotFoundException || cause instanceof ClassCastException) {
                    failures.append(item.tag).append(": ").append(trace(item.throwable)).append('\n');
                    break;
                }
            }
        }
        // Comparing with the empty string makes a failing run print every collected trace as the
        // assertion's message.
        assertEquals("", failures.toString());
    }

    @Test
    public void everyDialogShows() throws Exception {
        BaseActivity screen = (BaseActivity) host.launch();
        CreditCard card = card();
        Address address = new Address();
        address.setAddress("Union Station, 50 Massachusetts Ave NE, Washington, DC");
        // Each factory is called with sample arguments, and several dialogs appear in more than
        // one variant, such as both confirm modes and both locale dialogs.
        List<DialogFragment> dialogs = Arrays.<DialogFragment>asList(
                AddFavouriteDialogFragment.createNewDialog(address),
                AlertDialogFragment.create(new ValidationException.Builder().addCode(1013).build()),
                new AlertDialogFragment.Builder().message("Sent").positiveButton("OK").cancelable(false).build("sent"),
                new AlertDialogFragment.Builder().exception(new IllegalStateException("Card reader failed")).build(),
                ChooserDialogFragment.createCreditCardDialog(new ArrayList<CreditCard>(Arrays.asList(card)), card),
                ConfirmDialogFragment.createDialog("Cancel the booking?", ConfirmDialogFragment.OK_CANCEL_MODE),
                ConfirmDialogFragment.createDialog("Cancel the booking?", ConfirmDialogFragment.YES_NO_MODE, 3),
                LocalePickerDialogFragment.createSelectDialog(),
                LocalePickerDialogFragment.createChangeDialog(),
                LoginDialogFragment.create(),
                LoginDialogFragment.createLoginOrRegister(LoginDialogFragment.DIALOG_LOGIN, "1001", "ann@example.com", "secret"),
                LoginPrivateDialogFragment.create(),
                LoginPrivateDialogFragment.createLogin(LoginPrivateDialogFragment.DIALOG_LOGIN, PHONE, "secret"),
                new PasswordDialogFragment(),
                ProgressDialogFragment.createProgressDialog(),
                TimePickerDialogFragment.createCCDateDialogFragment(new Date()),
                TimePickerDialogFragment.createTimeDialogFragment(null));
        for (DialogFragment dialog : dialogs) {
            // All dialogs share the tag "dialog"; each is dismissed and the looper idled before
            // the next, so only one is showing at a time.
            screen.showDialog(dialog, "dialog");
            // Idling runs the pending fragment commit; before it getDialog() would not yet hold a
            // shown dialog.
            shadowOf(Looper.getMainLooper()).idle();
            // The class's simple name is the assertion message, naming the dialog that failed to
            // show.
            assertTrue(dialog.getClass().getSimpleName(), dialog.getDialog().isShowing());
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A card chooser and a card expiry picker the user moved come back as they were when the screen is recreated. */
    @Test
    public void dialogsKeepTheirStateWhenTheScreenIsRecreated() throws Exception {
        Activity first = host.launch();
        // A second controller is built from the first screen's class and intent so that recreate()
        // can be called; setup() takes it to resumed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(first.getClass(), first.getIntent()).setup();
        BaseActivity screen = (BaseActivity) controller.get();
        // A chooser over one card with no card preselected.
        screen.showDialog(ChooserDialogFragment.createCreditCardDialog(new ArrayList<CreditCard>(Arrays.asList(card())), null), "chooser");
        Calendar preset = Calendar.getInstance();
        preset.add(Calendar.YEAR, 1);
        // The expiry picker opens one year ahead; setDate below moves it to three years ahead,
        // standing for a user's change.
        screen.showDialog(TimePickerDialogFragment.createCCDateDialogFragment(preset.getTime()), "expiry");
        shadowOf(Looper.getMainLooper()).idle();
        Calendar chosen = Calendar.getInstance();
        chosen.add(Calendar.YEAR, 3);
        expiryPicker(screen).setDate(chosen.getTime(), false);

        // Recreating destroys the activity and builds a new one; the dialogs are then found again
        // by their tags in the new fragment manager.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        screen = (BaseActivity) controller.get();
        AlertDialog chooser = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("chooser")).getDialog();
        assertTrue(chooser.isShowing());
        // The chooser's list is checked after recreation, so its items must have come back rather
        // than an empty list.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        Calendar shown = Calendar.getInstance();
        shown.setTime(expiryPicker(screen).getDate());
        // Only year and month are compared, the fields the month/year picker holds.
        assertEquals(chosen.get(Calendar.YEAR), shown.get(Calendar.YEAR));
        assertEquals(chosen.get(Calendar.MONTH), shown.get(Calendar.MONTH));
    }

    /**
     * Finds the expiry dialog by its tag, requires it to be showing, and returns its picker view.
     */
    private static MagentaMonthYearPicker expiryPicker(FragmentActivity screen) {
        Dialog dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("expiry")).getDialog();
        assertTrue(dialog.isShowing());
        return (MagentaMonthYearPicker) dialog.findViewById(R.id.picker);
    }

    /** The booking time picker rounds minute 57 up into the next hour, and opens on now for a day its wheel lacks. */
    @Test
    public void timePickerRoundsUpIntoTheNextHourAndOpensOnNowOutsideItsDays() throws Exception {
        BaseActivity screen = (BaseActivity) host.launch();
        // Tomorrow at 10:57 must show as tomorrow at 11:00: the minute rounds up and carries into
        // the hour.
        Calendar pickup = Calendar.getInstance();
        pickup.add(Calendar.DAY_OF_YEAR, 1);
        pickup.set(Calendar.HOUR_OF_DAY, 10);
        pickup.set(Calendar.MINUTE, 57);
        Calendar shown = Calendar.getInstance();
        shown.setTime(pickerDate(screen, pickup.getTime()));
        assertEquals(pickup.get(Calendar.DAY_OF_YEAR), shown.get(Calendar.DAY_OF_YEAR));
        assertEquals(11, shown.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, shown.get(Calendar.MINUTE));

        long now = System.currentTimeMillis();
        // One day back and 90 days ahead both open within a window from one minute before now to
        // six minutes after it.
        for (int days : new int[] {-1, 90}) {
            // The L suffix keeps the product in long: 90 * 86400000 is 7,776,000,000, more than an
            // int holds.
            long time = pickerDate(screen, new Date(now + days * 86400000L)).getTime();
            assertTrue(time > now - 60000 && time < now + 6 * 60000);
        }
    }

    /** Shows the time picker on the date and gives the date its wheels show. */
    private static Date pickerDate(BaseActivity screen, Date date) {
        DialogFragment dialog = TimePickerDialogFragment.createTimeDialogFragment(date);
        screen.showDialog(dialog, "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        // The date is read before dismiss, while the dialog and its picker view still exist.
        Date shown = ((MagentaTimePicker) dialog.getDialog().findViewById(R.id.picker)).getDate();
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    /**
     * Called only by everyDeclaredActivityOpens; it registers PHONE with a name and an email and
     * logs in through the local service.
     */
    private void loginNewUser() throws Exception {
        RegistrationRequest registration = new RegistrationRequest();
        registration.fullname = "Ann Screens";
        registration.phone = PHONE;
        registration.email = "screens@example.com";
        LocalBookingService.registerAndLogIn(registration);
    }

    /**
     * A Visa Delta card with a full test number, a holder and an expiry two years ahead, but no
     * secure code.
     */
    private static CreditCard card() {
        CreditCard card = new CreditCard();
        card.setType(CreditCardType.VISA_DELTA);
        card.setNumber("4111111111111111");
        card.setHolderName("Ann Screens");
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.YEAR, 2);
        card.setExpirationDate(expiry.getTime());
        return card;
    }

    /**
     * A booking with only a pickup stop, a default BookingDate and cash payment, sent to the
     * service to seed the screens.
     */
    private static Booking booking() {
        BookingStop pickup = new BookingStop();
        pickup.setAddress("Union Station, 50 Massachusetts Ave NE, Washington, DC");
        pickup.setType(BookingStop.StopType.PICKUP);
        Booking booking = new Booking();
        booking.setPickup(pickup);
        booking.setBookingDate(new BookingDate());
        booking.setMethodOfPayment(PaymentType.CASH);
        booking.setPhone(PHONE);
        return booking;
    }

    /**
     * Gives the full stack trace as text, causes included, for the failure report.
     */
    private static String trace(Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }

    /** The extras of a row: name, value, name, value... after the screen's name. */
    private static Bundle bundle(Object[] row) {
        Bundle extras = new Bundle();
        // i steps by two over the name/value pairs; a row with an odd number of entries after the
        // name would throw ArrayIndexOutOfBoundsException.
        for (int i = 1; i < row.length; i += 2) {
            // Parcelable values go in as parcelables; every other value must be Serializable, or
            // the cast throws ClassCastException.
            if (row[i + 1] instanceof Parcelable) {
                extras.putParcelable((String) row[i], (Parcelable) row[i + 1]);
            } else {
                extras.putSerializable((String) row[i], (Serializable) row[i + 1]);
            }
        }
        return extras;
    }
}
