/*
 * Runs account flows through the real screens under Robolectric. Each step acts on the current
 * screen, then asks AppHost to follow the app and gets back the activity to act on next. A booking
 * service replacement, started once for the class, records the passwords and remind codes it
 * sends, and the tests read them back to go on with the flows. The server is shared by every test,
 * so each test uses its own phone number or e-mail. Helpers wrap typing into EditablePairView
 * fields, pressing menu items, and checking and confirming alert dialogs.
 */
package com.valmelia.booking.washington;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import bookingservice.BookingServiceServer;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.activities.ChangePasswordActivity;
import com.valmelia.booking.lib.activities.CreditCardRegistrationActivity;
import com.valmelia.booking.lib.activities.HomeActivity;
import com.valmelia.booking.lib.activities.LoginActivity;
import com.valmelia.booking.lib.activities.RegistryActivity;
import com.valmelia.booking.lib.activities.RemindPasswordActivity;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.http.request.RegistrationRequest;
import com.valmelia.booking.lib.services.Injector;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.view.EditablePairView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs as a user runs them on the app's screens, against the booking service replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private static BookingServiceServer server;

    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh host.
     */
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void startService() throws Exception {
        server = LocalBookingService.start();
    }

    @Test
    public void registersPrivateUserWithCard() throws Exception {
        host.launch();
        click(R.id.lg_register);
        // The private choice on the register screen must open RegistryActivity; the business test
        // takes the other choice.
        Activity registry = click(R.id.lrp_private);
        assertTrue(registry instanceof RegistryActivity);
        type(registry, R.id.epv_name, "Rita Register");
        type(registry, R.id.epv_phone, "+1 303 555 0201");
        type(registry, R.id.epv_email, "rita@example.com");
        Activity card = press(registry, R.id.menu_confirm);
        assertTrue(AppHost.describe(card), card instanceof CreditCardRegistrationActivity);

        type(card, R.id.cc_number, "4111111111111111");
        type(card, R.id.cc_holder, "RITA REGISTER");
        press(card, R.id.menu_confirm);
        // The server records the password only once the card step is confirmed, so a non-null
        // value shows that registration reached it.
        assertNotNull(server.getLastSentPassword("+1 303 555 0201"));
        // Confirming the success dialog must land on the login screen.
        assertTrue(ok(card.getString(R.string.registration_pr_succeed)) instanceof LoginActivity);
    }

    @Test
    public void logsInAndShowsTheUsersData() throws Exception {
        String password = registerOnServer("Lena Login", "+1 303 555 0202");
        Activity home = logIn("+1 303 555 0202", password);
        assertTrue(AppHost.describe(home), home instanceof HomeActivity);
        // The name is checked both in the login manager's state and on the profiles tab.
        assertEquals("Lena Login", Injector.getInstance().inject(LoginManager.class).getCurrentUser().getName());
        assertEquals("Lena Login", openProfiles(home));
    }

    @Test
    public void wrongPasswordShowsErrorAndStays() throws Exception {
        registerOnServer("Walt Wrong", "+1 303 555 0203");
        Activity screen = logIn("+1 303 555 0203", "not-his");
        assertTrue(screen instanceof LoginActivity);
        alert(screen.getString(R.string.error_login));
        // A failed login must leave no private session behind.
        assertFalse(Injector.getInstance().inject(LoginManager.class).isLoggedInAs(Profile.PRIVATE));
    }

    @Test
    public void remindsPasswordThenLogsInWithIt() throws Exception {
        String old = registerOnServer("Rob Remind", "+1 303 555 0204");
        Activity login = loginScreen();
        type(login, R.id.epv_login, "+1 303 555 0204");
        // The phone is typed on the login screen before the remind screen is opened from it.
        Activity remind = click(R.id.tv_remember);
        assertTrue(remind instanceof RemindPasswordActivity);
        // The first Next asks for a code; the second, with the code filled in, asks for a new
        // password.
        press(remind, R.id.menu_next);
        alert(remind.getString(R.string.remind_code_send));
        ((TextView) remind.findViewById(R.id.remind_text)).setText(server.getLastRemindCode("+1 303 555 0204"));
        press(remind, R.id.menu_next);
        ok(remind.getString(R.string.remind_password_send));
        // The login activity object is still held, so the flow continues on it after the remind
        // screen finishes.
        assertTrue(remind.isFinishing());

        String sent = server.getLastSentPassword("+1 303 555 0204");
        // The remind flow must issue a password different from the one sent at registration.
        assertFalse(old.equals(sent));
        // The login field still holds the phone typed before the remind screen was opened.
        type(login, R.id.epv_password, sent);
        assertTrue(press(login, R.id.menu_confirm) instanceof HomeActivity);
    }

    @Test
    public void changesPasswordThenLogsInWithIt() throws Exception {
        String old = registerOnServer("Cleo Change", "+1 303 555 0205");
        Activity home = logIn("+1 303 555 0205", old);
        openProfiles(home);
        Activity change = click(R.id.details_change_password);
        assertTrue(change instanceof ChangePasswordActivity);
        type(change, R.id.pswd_new, "cleo-new");
        type(change, R.id.pswd_repeat, "cleo-new");
        press(change, R.id.menu_confirm);
        ok(change.getString(R.string.pswd_success));
        assertTrue(change.isFinishing());

        // Opens the login screen directly in private mode, with an explicit intent.
        Activity login = host.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra(LoginActivity.MODE_KEY, LoginActivity.MODE_PRIVATE));
        type(login, R.id.epv_login, "+1 303 555 0205");
        type(login, R.id.epv_password, "cleo-new");
        assertTrue(press(login, R.id.menu_confirm) instanceof HomeActivity);
    }

    /** Register → Business sends the password by e-mail; logging in needs the e-mail with its account number. */
    @Test
    public void registersBusinessUserAndLogsInWithAccountNumber() throws Exception {
        host.launch();
        click(R.id.lg_register);
        Activity registry = click(R.id.lrp_business);
        type(registry, R.id.epv_name, "Bo Business");
        type(registry, R.id.epv_email, "bo@example.com");
        type(registry, R.id.epv_account_no, "ACC-77");
        press(registry, R.id.menu_confirm);
        Activity login = ok(registry.getString(R.string.registration_succeed));
        assertTrue(login instanceof LoginActivity);

        type(login, R.id.epv_login, "bo@example.com");
        // The business password is read from the server's record for the e-mail login.
        type(login, R.id.epv_password, server.getLastSentPassword("bo@example.com"));
        type(login, R.id.epv_account_no, "ACC-78");
        // A wrong account number with the right e-mail and password keeps the login screen and
        // shows the login error.
        assertTrue(press(login, R.id.menu_confirm) instanceof LoginActivity);
        alert(login.getString(R.string.error_login));
        type(login, R.id.epv_account_no, "ACC-77");
        // After the account number is corrected, the same screen logs in, and with the business
        // profile.
        assertTrue(press(login, R.id.menu_confirm) instanceof HomeActivity);
        assertTrue(Injector.getInstance().inject(LoginManager.class).isLoggedInAs(Profile.BUSINESS));
    }

    /** An account made on the server as another device would; returns the password it sent. */
    private static String registerOnServer(String name, String phone) throws Exception {
        RegistrationRequest registration = new RegistrationRequest();
        registration.fullname = name;
        registration.phone = phone;
        // Registers through WsClient with only a name and phone, without any screen.
        Injector.getInstance().inject(WsClient.class).register(registration);
        return server.getLastSentPassword(phone);
    }

    private Activity loginScreen() throws Exception {
        host.launch();
        // The login path mirrors registration: the login button, then the private choice.
        click(R.id.lg_login);
        Activity login = click(R.id.lrp_private);
        assertTrue(login instanceof LoginActivity);
        return login;
    }

    private Activity logIn(String phone, String password) throws Exception {
        Activity login = loginScreen();
        type(login, R.id.epv_login, phone);
        type(login, R.id.epv_password, password);
        return press(login, R.id.menu_confirm);
    }

    /** Opens the profiles tab and reads the name it shows. */
    private String openProfiles(Activity home) throws Exception {
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(HomeActivity.TabInfo.PROFILES.ordinal());
        // Lets the app react to the tab change before the name field is read.
        host.follow();
        return ((EditablePairView) home.findViewById(R.id.details_name)).getValue();
    }

    private Activity click(int viewId) throws Exception {
        // performClick returns true only when a click listener handled the click, so a view with
        // no listener fails the test here.
        assertTrue(host.getCurrent().findViewById(viewId).performClick());
        return host.follow();
    }

    private Activity press(Activity screen, int itemId) throws Exception {
        // Sends the menu item id to the screen's options menu handler, as a press on that item
        // would.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(itemId));
        return host.follow();
    }

    /** Types into the value field of an EditablePairView, as the keyboard does. */
    private static void type(Activity screen, int pairId, String text) {
        // Assumes each EditablePairView holds a row as its first child, with the editable text as
        // that row's second child.
        ViewGroup row = (ViewGroup) ((ViewGroup) screen.findViewById(pairId)).getChildAt(0);
        ((TextView) row.getChildAt(1)).setText(text);
    }

    /** Checks the dialog showing, presses its OK and follows the app. */
    private Activity ok(String message) throws Exception {
        // Presses the positive button; follow then returns the screen the app moved to.
        alert(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return host.follow();
    }

    private static AlertDialog alert(String message) {
        // Only the most recent dialog is checked; it must be showing and carry exactly the
        // expected message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }
}
