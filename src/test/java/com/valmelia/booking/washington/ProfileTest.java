/*
 * Robolectric tests of a logged-in private user's profile tab, run against the booking service
 * that LocalBookingService starts in-process once for the class. Each test registers a new user
 * with a phone number no other test uses, launches the home screen through AppHost, switches the
 * pager to the profiles tab, and then clicks views and follows each activity the app starts.
 * Helpers fill the card edit screen, drag the expiry wheel, find the delete action by its text,
 * and log in to Business through the dialog with the password the server recorded. The main looper
 * is idled after steps that post work, so dialogs, fragments and updated rows exist before they
 * are read.
 */
package com.valmelia.booking.washington;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import bookingservice.BookingServiceServer;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.activities.CreditCardListActivity;
import com.valmelia.booking.lib.activities.DcEditCreditCardDetailsActivity;
import com.valmelia.booking.lib.activities.EditGratuitiesSettingsActivity;
import com.valmelia.booking.lib.activities.HomeActivity;
import com.valmelia.booking.lib.activities.LoginRegisterActivity;
import com.valmelia.booking.lib.fragments.ProfilesFragment;
import com.valmelia.booking.lib.model.Contact;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.http.request.RegistrationRequest;
import com.valmelia.booking.lib.services.Injector;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.store.preference.BPreferences;
import com.valmelia.booking.lib.view.ClickablePairView;
import com.valmelia.booking.lib.view.EditablePairView;
import com.valmelia.booking.lib.view.StepperView;

import kankan.wheel.widget.WheelView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile tab of a logged-in private user: its credit cards and its gratuities. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Shared by every test in the class; it is set once in startService and read by logInBusiness
     * for the password the service sent.
     */
    private static BookingServiceServer server;

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host and
     * activity stack.
     */
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void startService() throws Exception {
        // A second call reuses the running server and only sets the URL properties again.
        server = LocalBookingService.start();
    }

    /** Cards are added through the edit screen, with the expiry picked on the wheels; one card must stay. */
    @Test
    public void addsCardsAndDeletesAllButOne() throws Exception {
        // openProfile registers and logs in first; the credit card row opens the card list, and
        // follow moves the host to it.
        openProfile("+1 202 555 0131").getView().findViewById(R.id.details_cc).performClick();
        CreditCardListActivity list = (CreditCardListActivity) host.follow();
        ListView cards = (ListView) list.findViewById(R.id.lv_credit_cards);

        // Wheel index 5 is read back below as Calendar.JUNE, whose value is also 5, and two wheel
        // items ahead as the current year plus 2.
        addCard(list, "4111 1111 1111 1111", 5, 2);
        addCard(list, "5555 5555 5555 4444", 0, 3);
        assertEquals(2, cards.getAdapter().getCount());
        // Item 0 is the first card added, as the June and plus-two-years checks below confirm.
        CreditCard kept = (CreditCard) cards.getAdapter().getItem(0);
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(kept.getExpirationDate());
        assertEquals(Calendar.JUNE, expiry.get(Calendar.MONTH));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 2, expiry.get(Calendar.YEAR));

        // A long press starts the selection, clicks add to it; a card is required, so not all go.
        cards.getOnItemLongClickListener().onItemLongClick(cards, cards.getChildAt(0), 0, 0);
        // With row 0 already selected by the long press, this click selects row 1 too, so the
        // delete would remove both cards and is refused.
        cards.performItemClick(cards.getChildAt(1), 1, 1);
        pressDelete(list);
        assertEquals("you can not remove all cards", ShadowToast.getTextOfLatestToast());
        assertEquals(2, cards.getAdapter().getCount());

        // The last assertion shows the second card is the one deleted, so after this click only
        // row 1 is left selected.
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        pressDelete(list);
        assertEquals("deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cards.getAdapter().getCount());
        // Compared by the id the service assigned, not by object identity, since the adapter item
        // may be a different instance.
        assertEquals(kept.getRemoteId(), ((CreditCard) cards.getAdapter().getItem(0)).getRemoteId());
    }

    /** A custom percentage set on the stepper is sent and shows on the profile's gratuities row. */
    @Test
    public void customGratuitiesShowOnTheProfile() throws Exception {
        // A newly registered user shows the 15% default before any edit.
        ProfilesFragment profile = openProfile("+1 202 555 0132");
        Activity home = host.getCurrent();
        ClickablePairView row = (ClickablePairView) profile.getView().findViewById(R.id.details_gratuities);
        assertEquals("15%", row.getValue());

        row.performClick();
        EditGratuitiesSettingsActivity edit = (EditGratuitiesSettingsActivity) host.follow();
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Home is paused while the edit screen is open and resumed after it finishes, the
        // lifecycle a device gives the screen underneath; the row is read only after that resume
        // and an idle of the main looper.
        instrumentation.callActivityOnPause(home);
        edit.findViewById(R.id.rb_custom).performClick();
        // From 15 with the stepper's step, three increments must reach the 18% asserted below.
        for (int i = 0; i < 3; i++) {
            edit.findViewById(R.id.inc).performClick();
        }
        edit.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_confirm));
        // The confirm action sends the setting to the service; follow lets the app finish the edit
        // screen.
        host.follow();
        assertTrue(edit.isFinishing());

        instrumentation.callActivityOnResume(home);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("18%", row.getValue());
    }

    /** A half step on the stepper keeps its half: the text shows it rounded, the value keeps it. */
    @Test
    public void stepperKeepsAHalfStep() throws Exception {
        openProfile("+1 202 555 0136").getView().findViewById(R.id.details_gratuities).performClick();
        EditGratuitiesSettingsActivity edit = (EditGratuitiesSettingsActivity) host.follow();
        edit.findViewById(R.id.rb_custom).performClick();
        StepperView stepper = (StepperView) edit.findViewById(R.id.sv_custom);
        // With step 0.5, one increment from 15 gives 15.5, which a double holds exactly, so the
        // delta can be 0.
        stepper.setStep(0.5);
        edit.findViewById(R.id.inc).performClick();
        assertEquals(15.5, stepper.getValue(), 0);
    }

    /** Edited contact details are sent with the confirm action; logging out returns to the login/register screen. */
    @Test
    public void savesContactDetailsThenLogsOut() throws Exception {
        ProfilesFragment profile = openProfile("+1 202 555 0133");
        Activity home = host.getCurrent();
        // Typed into the value field, as the keyboard does: setValue from code flags no change.
        ViewGroup nameRow = (ViewGroup) ((ViewGroup) profile.getView().findViewById(R.id.details_name)).getChildAt(0);
        ((TextView) nameRow.getChildAt(1)).setText("Ann Edited");
        // The confirm action belongs to the home activity's menu, not to the fragment.
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_confirm));
        host.follow();
        LoginManager loginManager = Injector.getInstance().inject(LoginManager.class);
        // Reading the contact back through authenticate checks what the service stored, not the
        // app's local copy.
        Contact onService = Injector.getInstance().inject(WsClient.class).authenticate(loginManager.getActiveAuthenticationInfo());
        assertEquals("Ann Edited", onService.getFullName());

        // Logging out must return to the login/register screen and leave no private login behind.
        profile.getView().findViewById(R.id.details_logout).performClick();
        assertTrue(host.follow() instanceof LoginRegisterActivity);
        assertFalse(loginManager.isLoggedInAs(Profile.PRIVATE));
    }

    /** Business logs in through the profile tab's dialog; Private switches back without asking again. */
    @Test
    public void switchesBetweenPrivateAndBusinessProfiles() throws Exception {
        // The business account has to exist on the service before the dialog can log in to it.
        registerBusiness("ACC-31", "ann.business@example.com");
        ProfilesFragment profile = openProfile("+1 202 555 0134");
        LoginManager loginManager = Injector.getInstance().inject(LoginManager.class);

        logInBusiness(profile, "ACC-31", "ann.business@example.com");
        assertEquals(Profile.BUSINESS, loginManager.getCurrentUser().getProfile());
        assertEquals("ACC-31", ((EditablePairView) profile.getView().findViewById(R.id.details_account_number)).getValue());

        // Private is still logged in, so this switch needs no dialog.
        profile.getView().findViewById(R.id.details_private).performClick();
        host.follow();
        assertEquals(Profile.PRIVATE, loginManager.getCurrentUser().getProfile());
        assertEquals("+1 202 555 0134", ((EditablePairView) profile.getView().findViewById(R.id.details_phone)).getValue());
    }

    /**
     * When the business password was changed elsewhere, switching to Business fails and logs that
     * profile out: its synced state goes, Private stays current.
     */
    @Test
    public void failedSwitchLogsOutTheBusinessProfile() throws Exception {
        registerBusiness("ACC-32", "cy.business@example.com");
        ProfilesFragment profile = openProfile("+1 202 555 0135");
        LoginManager loginManager = Injector.getInstance().inject(LoginManager.class);
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences(BPreferences.PREFERENCES, Context.MODE_PRIVATE);
        logInBusiness(profile, "ACC-32", "cy.business@example.com");
        // The business profile's first sync records that its reference types were synced.
        long end = System.currentTimeMillis() + 10000;
        while (preferences.getString(".bs.sync_stat_reference", null) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("true", preferences.getString(".bs.sync_stat_reference", null));
        // Switching back to Private leaves the business login stored, which the next tap on
        // Business tries again.
        profile.getView().findViewById(R.id.details_private).performClick();
        host.follow();

        // The service now holds a new password, so the business credentials the app stored no
        // longer match.
        Injector.getInstance().inject(WsClient.class).changePassword("ACC-32", null, "cy.business@example.com", "changed-elsewhere");
        profile.getView().findViewById(R.id.details_business).performClick();
        host.follow();
        assertEquals(Profile.PRIVATE, loginManager.getCurrentUser().getProfile());
        assertFalse(loginManager.isLoggedInAs(Profile.BUSINESS));
        // The failed login must also clear the business profile's synced state.
        assertNull(preferences.getString(".bs.sync_stat_reference", null));
    }

    /**
     * No phone is set, so the service sends the password to the email, and logInBusiness reads it
     * back with getLastSentPassword(email).
     */
    private static void registerBusiness(String accountNumber, String email) throws Exception {
        RegistrationRequest business = new RegistrationRequest();
        business.fullname = "Ann Business";
        business.email = email;
        business.accountNumber = accountNumber;
        Injector.getInstance().inject(WsClient.class).register(business);
    }

    /** Logs in to Business through the profile tab's dialog, with the password the service sent. */
    private void logInBusiness(ProfilesFragment profile, String accountNumber, String email) throws Exception {
        profile.getView().findViewById(R.id.details_business).performClick();
        // The dialog is shown through posted work, so the looper is idled before getLatestDialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog login = ShadowDialog.getLatestDialog();
        // This control is clicked before the account, email and password fields are filled.
        login.findViewById(R.id.details_business_have_acc).performClick();
        ((EditablePairView) login.findViewById(R.id.details_account_number)).setValue(accountNumber);
        ((EditablePairView) login.findViewById(R.id.details_email)).setValue(email);
        ((EditablePairView) login.findViewById(R.id.details_password)).setValue(server.getLastSentPassword(email));
        // After login, follow lets the app run what the login starts before the profile is
        // checked.
        login.findViewById(R.id.login).performClick();
        host.follow();
    }

    /**
     * Each call registers and logs in a new private user, then opens the profiles tab of a newly
     * launched home screen.
     */
    private ProfilesFragment openProfile(String phone) throws Exception {
        RegistrationRequest registration = new RegistrationRequest();
        registration.fullname = "Ann Profile";
        registration.phone = phone;
        registration.email = phone.replaceAll("\\D", "") + "@example.com";
        LocalBookingService.registerAndLogIn(registration);

        // LocalBookingService has already logged the user in, so the launched activity is the home
        // screen.
        HomeActivity home = (HomeActivity) host.launch();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(HomeActivity.TabInfo.PROFILES.ordinal());
        // The pager creates the tab's fragment through posted work; idling first means
        // getFragmentByTabInfo finds it with its view.
        shadowOf(Looper.getMainLooper()).idle();
        return (ProfilesFragment) home.getFragmentByTabInfo(HomeActivity.TabInfo.PROFILES);
    }

    /** Adds a card from the list's add action, picking the expiry month and years ahead on the wheels. */
    private void addCard(CreditCardListActivity list, String number, int month, int yearsAhead) throws Exception {
        // The add action opens the edit screen, and follow moves the host to it.
        list.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_add));
        DcEditCreditCardDetailsActivity edit = (DcEditCreditCardDetailsActivity) host.follow();
        ((EditablePairView) edit.findViewById(R.id.cc_number)).setValue(number);
        ((EditablePairView) edit.findViewById(R.id.cc_holder)).setValue("Ann Profile");

        edit.findViewById(R.id.cc_expdate).performClick();
        // The expiry picker is a dialog shown through posted work, hence the idle before reading
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.month)).setCurrentItem(month, false);
        // The year wheel is moved by a drag, not by setCurrentItem as the month wheel is.
        drag((WheelView) picker.findViewById(R.id.year), yearsAhead);
        // This click takes the picked expiry and closes the picker.
        picker.findViewById(R.id.time_picker_time).performClick();

        edit.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_confirm));
        host.follow();
        // A finishing edit screen shows the card was accepted.
        assertTrue(edit.isFinishing());
    }

    /** Drags the wheel up by the given number of items, as a finger does to show later ones. */
    private static void drag(WheelView wheel, int items) {
        // A height of 0 means the wheel was never laid out, and every move below would then stay
        // at the start point.
        int height = wheel.getItemHeight();
        assertTrue("wheel not laid out", height > 0);
        long time = SystemClock.uptimeMillis();
        // The gesture starts at the wheel's vertical centre, x 10, with every event sharing one
        // down time.
        float y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= items; i++) {
            // Each move is one item height higher, 10 ms later; e.g. height 40, y 100 and 2 items
            // give moves to 60 and 20.
            wheel.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, MotionEvent.ACTION_MOVE, 10, y - i * height, 0));
        }
        // The finger lifts where the last move ended, 10 ms after it.
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * items + 10, MotionEvent.ACTION_UP, 10, y - items * height, 0));
    }

    /** Presses Delete on the selection bar. */
    private void pressDelete(CreditCardListActivity list) throws Exception {
        // The selection bar is shown through posted work, so the looper is idled before it is
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The Delete action is searched for by its text across the whole window, not through the
        // list's own views.
        findText(list.getWindow().getDecorView(), list.getString(R.string.menu_delete)).performClick();
        host.follow();
    }

    /**
     * Depth-first search in child order that returns the first visible TextView whose text equals
     * the given text, or null when none is found.
     */
    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            // A view that is not visible is skipped with its whole subtree, so hidden copies of
            // the text are never returned.
            return null;
        }
        // contentEquals compares characters only, so styled text such as a Spannable still matches
        // a plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
