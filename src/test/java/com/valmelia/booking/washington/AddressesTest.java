/*
 * Robolectric tests that drive the booking app's address screens against a local booking service,
 * which is started once for the class; before each test a new account is registered and logged in.
 * Each test opens activities through an AppHost, which runs the main looper, started services and
 * started activities until the app goes quiet. Helpers type searches, tap rows and menu items, and
 * hand one screen's result to another through receiveResult, as Android does on return. The tests
 * cover search with correction, nearest addresses from location fixes, adding and deleting a
 * favourite, recent-address bookkeeping, and parcelling an address picked from the grouped lists.
 */
package com.valmelia.booking.washington;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.widget.SearchView;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.activities.AddressCorrectActivity;
import com.valmelia.booking.lib.activities.CreateBookingActivity;
import com.valmelia.booking.lib.activities.FindAddressActivity;
import com.valmelia.booking.lib.activities.HomeActivity;
import com.valmelia.booking.lib.activities.MyLocationActivity;
import com.valmelia.booking.lib.dialogs.AddFavouriteDialogFragment;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.ConfirmDialogFragment;
import com.valmelia.booking.lib.fragments.favorites.FavouritesFragment;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.model.Addressable;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.network.http.request.RegistrationRequest;
import com.valmelia.booking.lib.services.Injector;
import com.valmelia.booking.lib.services.SpecialAddressProvider;
import com.valmelia.booking.lib.services.location.BLocationServiceWrapper;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.conf.IConfigurationManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddressesTest {

    /**
     * Numbers the accounts so that each test registers a phone and email no earlier test has used:
     * the first logIn builds both from 0 and leaves the counter at 1.
     */
    private static int users;

    /**
     * JUnit builds a new instance for each test, so each test gets its own host with no current
     * activity.
     */
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void startService() throws Exception {
        // Started once, before any logIn registers an account against it.
        LocalBookingService.start();
    }

    /** A new private account on the service, logged in through the app. */
    @Before
    public void logIn() throws Exception {
        RegistrationRequest registration = new RegistrationRequest();
        registration.fullname = "Ada Addresses";
        // The phone and the email take the same counter value, because the postfix increment on
        // the next line advances the counter only after the email has been built.
        registration.phone = "+1 202 555 014" + users;
        registration.email = "addresses" + users++ + "@example.com";
        LocalBookingService.registerAndLogIn(registration);
    }

    @Test
    public void searchListsMatchesOffersCorrectionAndReturnsPickedAddress() throws Exception {
        // Opens the search screen as the create screen would to choose the pickup of stop 3; open
        // follows the app until it is quiet.
        FindAddressActivity find = (FindAddressActivity) host.open(findAddressForPickup());

        // The expected count of two and the order of the rows come from the local service's data
        // for this query.
        ListView list = search(find, "union station");
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(item(list, 0).getAddress().contains("Union Station"));

        // The query differs from the place's spelling, so the screen answers with an
        // AlertDialogFragment that offers the corrected text instead of listing results.
        search(find, "lincon memorial");
        AlertDialog prompt = dialog(find.getSupportFragmentManager(), AlertDialogFragment.class);
        assertTrue(shadowOf(prompt).getMessage().toString().contains("lincoln memorial"));
        // Accepting the correction runs a second search, which follow waits for; the same
        // ListView, found by id in search, then holds the single corrected match.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.follow();
        assertEquals(1, list.getAdapter().getCount());
        Addressable picked = item(list, 0);
        assertTrue(picked.getAddress().startsWith("Lincoln Memorial"));

        // Tapping the row opens the correction screen, and pick follows to it.
        AddressCorrectActivity correct = (AddressCorrectActivity) pick(list, 0);
        pressMenu(correct, R.id.menu_confirm);
        // Robolectric does not route results between activities, so the correction screen's result
        // code and intent are handed to the search screen by hand, as if it had started that
        // screen for a result.
        shadowOf(find).receiveResult(correct.getIntent(), shadowOf(correct).getResultCode(), shadowOf(correct).getResultIntent());
        assertTrue(find.isFinishing());
        Intent result = shadowOf(find).getResultIntent();
        // The result echoes the stop type and the stop id 3 from findAddressForPickup, so the
        // create screen can tell which stop the address fills.
        assertEquals(picked.getAddress(), ((Address) result.getParcelableExtra(CreateBookingActivity.EXTRA_ADDRESS)).getAddress());
        assertEquals(BookingStop.StopType.PICKUP.name(), result.getStringExtra(CreateBookingActivity.EXTRA_STOP_TYPE));
        assertEquals(3L, result.getLongExtra(CreateBookingActivity.EXTRA_STOP_ID, 0));
    }

    /** While the create screen's location updates run, the newest fix of the device gives the nearest addresses. */
    @Test
    public void myLocationListsNearestAddresses() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Without an enabled GPS provider, the shadow manager delivers no simulated fixes to
        // listeners.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // As CreateBookingActivity does on start; then the device reports a fix at Lincoln Memorial
        // and, a minute later, one at Union Station.
        BLocationServiceWrapper.getInstance(app).start();
        // Lincoln Memorial fix first; fix() stamps it with the current time.
        shadowOf(locationManager).simulateLocation(fix(38.8893, -77.0502));
        // Moving the main looper on by a minute also moves SystemClock, so the second fix's
        // elapsed-realtime stamp comes 60 seconds after the first one's.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        shadowOf(locationManager).simulateLocation(fix(38.8973, -77.0063));
        // Runs the main looper so the Union Station fix is delivered before the screens open.
        shadowOf(Looper.getMainLooper()).idle();

        Activity find = host.open(findAddressForPickup());
        // Find me starts MyLocationActivity, and follow opens it.
        pressMenu(find, R.id.menu_find_me);
        Activity screen = host.follow();
        assertTrue(screen instanceof MyLocationActivity);
        ListView list = (ListView) screen.findViewById(R.id.address_list);
        assertEquals(5, list.getAdapter().getCount());
        // Union Station comes first, which matches the newer of the two fixes rather than the
        // first one reported.
        assertTrue(item(list, 0).getAddress().startsWith("Union Station"));
    }

    @Test
    public void favouriteIsAddedFromFavouritesTabAndDeleted() throws Exception {
        // The tab is chosen by the enum's name, passed as a string extra.
        Intent favouritesTab = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(HomeActivity.EXTRA_ACTIVE_TAB, HomeActivity.TabInfo.FAVORITES.name());
        HomeActivity home = (HomeActivity) host.open(favouritesTab);
        // Add on the favourites tab starts the search screen, which follow returns.
        pressMenu(home, R.id.menu_add);
        FindAddressActivity find = (FindAddressActivity) host.follow();
        AddressCorrectActivity correct = (AddressCorrectActivity) pick(search(find, "washington monument"), 0);

        // In this flow Next, not Confirm, leads to the alias dialog; idling commits the dialog
        // fragment so that dialog() can find it by tag.
        pressMenu(correct, R.id.menu_next);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog aliasDialog = dialog(correct.getSupportFragmentManager(), AddFavouriteDialogFragment.class);
        ((EditText) aliasDialog.findViewById(R.id.edit_text)).setText("Monument");
        // Saving the alias returns to home, which follow opens anew; the earlier home reference is
        // replaced.
        aliasDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        home = (HomeActivity) host.follow();
        FavouritesFragment favourites = (FavouritesFragment) home.getFragmentByTabInfo(HomeActivity.TabInfo.FAVORITES);
        ListView list = (ListView) favourites.getView().findViewById(R.id.address_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Monument", item(list, 0).getAlias());

        // The context menu is never shown: the row is clicked, then its delete item is handed
        // straight to the fragment.
        list.performItemClick(null, 0, 0);
        favourites.onContextItemSelected(new RoboMenuItem(R.id.menu_delete));
        // Commits the ConfirmDialogFragment into the fragment's child manager before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        dialog(favourites.getChildFragmentManager(), ConfirmDialogFragment.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.follow();
        // The list taken before the deletion is the same view, so its adapter now shows the
        // emptied favourites.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void recentAddressIsDroppedOnceItHasAnAlias() throws Exception {
        // Works on the provider directly over the injected database helper, without any screen.
        SpecialAddressProvider provider = new SpecialAddressProvider(Injector.getInstance().inject(BookingDataBaseHelper.class));
        Address address = new Address();
        address.setAddress("Eastern Market, 225 7th St SE, Washington, DC");
        // After one post, the recent list holds exactly this address.
        provider.postRecentAddress(address, 1000L);
        assertEquals(1, provider.getRecentAddresses().size());

        // Giving the address an alias and recalculating removes it from the recent list, which
        // drops from one entry to none.
        address.setAlias("Market");
        provider.recalculateRecentForAddress(address);
        assertEquals(0, provider.getRecentAddresses().size());
    }

    /** A GPS fix the device reports now. */
    private static Location fix(double latitude, double longitude) {
        // Built from scratch and stamped in fix(), rather than reused, so that each report counts
        // as a new fix.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp follows the Robolectric clock that idleFor advances, which is
        // what orders the two fixes in myLocationListsNearestAddresses.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /**
     * Rows picked from the address groups come back whole: a station keeps its place type, and a
     * recent address typed without coordinates keeps none.
     */
    @Test
    public void stationAndRecentAddressPickedFromGroupsComeBackWhole() throws Exception {
        Address typed = new Address();
        typed.setAddress("Eastern Market, 225 7th St SE, Washington, DC");
        // The typed address is stored as recent before launch, with no latitude or longitude set.
        new SpecialAddressProvider(Injector.getInstance().inject(BookingDataBaseHelper.class)).postRecentAddress(typed, 1000L);
        host.launch(); // starts the sync that brings the meeting places

        // Each call opens a fresh search screen; the station row keeps the "Stations" place type
        // after the parcel round trip.
        assertEquals("Stations", pickFromGroups("Union Station").getSpecialPlaceTypeName());
        Address recent = pickFromGroups("Eastern Market");
        assertEquals(typed.getAddress(), recent.getAddress());
        // Missing coordinates must stay null after the round trip rather than come back as
        // numbers.
        assertNull(recent.getLatitude());
        assertNull(recent.getLongitude());
    }

    /** FindAddressActivity as CreateBookingActivity opens it to choose the pickup of stop 3. */
    private static Intent findAddressForPickup() {
        // Stop type is passed by enum name, and stop id 3 is the value the result is later
        // expected to echo; the activity mode 1 is passed as it stands.
        return new Intent(RuntimeEnvironment.getApplication(), FindAddressActivity.class)
                .putExtra(CreateBookingActivity.EXTRA_STOP_TYPE, BookingStop.StopType.PICKUP.name())
                .putExtra(CreateBookingActivity.EXTRA_STOP_ID, 3L)
                .putExtra(IConfigurationManager.EXTRA_ACTIVITY_MODE, 1);
    }

    /** Types the query into the search field, submits it and waits for the answer. */
    private ListView search(Activity find, String query) throws Exception {
        ((SearchView) find.findViewById(R.id.address_search)).setQuery(query, true);
        // Submitting the query with setQuery(query, true) starts the search, and follow waits for
        // its answer; the returned list is the activity's own view, the same on every call.
        host.follow();
        return (ListView) find.findViewById(R.id.address_list);
    }

    /**
     * The row's position doubles as its id; follow returns the activity the click started, or the
     * current one if the click started none.
     */
    private Activity pick(ListView list, int position) throws Exception {
        list.performItemClick(null, position, position);
        return host.follow();
    }

    /**
     * Taps the first group row whose address starts with the text, confirms the correction and
     * returns the address as the booking screen gets it, through a parcel as between screens.
     */
    private Address pickFromGroups(String text) throws Exception {
        FindAddressActivity find = (FindAddressActivity) host.open(findAddressForPickup());
        // The group rows sit in the first child of the addresses container.
        ListView rows = (ListView) ((ViewGroup) find.findViewById(R.id.addresses)).getChildAt(0);
        // Stays -1 until a round finds a matching row; at most 10 rounds of follow are spent
        // waiting for the sync to fill the groups.
        int position = -1;
        for (int round = 0; round < 10 && position < 0; round++) {
            host.follow();
            for (int i = 0; i < rows.getCount(); i++) {
                // Rows that are not Addressable are skipped before item casts them, and the
                // position < 0 test keeps the first match.
                if (position < 0 && rows.getItemAtPosition(i) instanceof Addressable && item(rows, i).getAddress().startsWith(text)) {
                    position = i;
                }
            }
        }
        AddressCorrectActivity correct = (AddressCorrectActivity) pick(rows, position);
        pressMenu(correct, R.id.menu_confirm);
        shadowOf(find).receiveResult(correct.getIntent(), shadowOf(correct).getResultCode(), shadowOf(correct).getResultIntent());
        // Writing the address into a parcel and reading it back runs Address's parcel code, as a
        // hand-over between screens does; the data position must be reset to 0 before reading.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(shadowOf(find).getResultIntent().getParcelableExtra(CreateBookingActivity.EXTRA_ADDRESS), 0);
        parcel.setDataPosition(0);
        return parcel.readParcelable(Address.class.getClassLoader());
    }

    private static Addressable item(ListView list, int position) {
        // Only valid for rows whose adapter item is an Addressable; any other row throws
        // ClassCastException here.
        return (Addressable) list.getAdapter().getItem(position);
    }

    private static AlertDialog dialog(FragmentManager fragments, Class<? extends DialogFragment> type) {
        // Looks the fragment up by its class's full name as tag; getDialog has no dialog until the
        // fragment has been shown.
        return (AlertDialog) ((DialogFragment) fragments.findFragmentByTag(type.getName())).getDialog();
    }

    private static void pressMenu(Activity activity, int id) {
        // Goes through onMenuItemSelected with the options panel feature, the route a tapped
        // options item takes in Activity, so the screen's options-item handling runs.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
    }
}
