/*
 * Lets the user type an address query, sends it to a search request together with the device's
 * current coordinates when they can be read, and lists the results; picking one either returns it
 * to the caller or sends it through a correction screen first. Submitting the query or tapping the
 * search icon calls findAddresses, which shows progress and executes the request.
 * onRequestFinished then passes the QueryCorrectionAddress to processQueryCorrectionAddressResult,
 * which either asks the user whether to show the corrected results (answered in onClick) or shows
 * the original list at once. The found list is kept in foundAddresses and saved across recreation,
 * so afterInit can redraw it. In mode 1 with no list yet, an AddressGroupsFragment fills the
 * result area instead. OK results from MyLocationActivity and AddressCorrectActivity are passed
 * straight on as this activity's own result.
 */
package com.valmelia.booking.lib.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.DialogListener;
import com.valmelia.booking.lib.dialogs.ProgressDialogFragment;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.CommunicationException;
import com.valmelia.booking.lib.fragments.AddressGroupsFragment;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.model.QueryCorrectionAddress;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.services.location.BLocationServiceWrapper;
import com.valmelia.booking.lib.services.location.LocationException;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.annotations.BReceiver;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.utils.conf.ActivityConf;
import com.valmelia.booking.lib.utils.conf.ConfigurationManager;
import com.valmelia.booking.lib.utils.conf.IConfigurationManager;
import com.valmelia.booking.lib.utils.conf.MultiModeConfigurationManager;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;
import com.valmelia.booking.lib.view.LabeledDrawable;
import com.valmelia.booking.lib.view.adapters.AddressAdapter;
import com.valmelia.booking.lib.view.adapters.SearchViewAdapter;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Activity allows to find address and allows to select current location as
 * address.
 * 
 */
@BReceiver("com.dalmerio.booking.android.extra.address_updated")
@ContentView(R.layout.a_address)
@MenuToTextMapping(menuItemIds = { R.id.menu_find_me }, menuLabelIds = { R.string.menu_find_me }, menuLabelAlign = LabeledDrawable.RIGHT)
public class FindAddressActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        RequestManager.RequestCallback, AddressGroupsFragment.OnSelectAddressListener, DialogListener {

    // Class Variables
    private final static String TAG = StringUtilities.tag(FindAddressActivity.class);
    // Bundle key for foundAddresses; written in onSaveInstanceState and read back in
    // restoreSavedInstanceState.
    private final static String STATE_FOUND_ADDRESSES = "state_found_addresses";

    // Views
    @InjectView(R.id.address_search)
    private SearchView customizedSearchView;

    @InjectView(R.id.address_list)
    private ListView addressesList;

    @InjectView(R.id.address_result_fragment)
    private FrameLayout fragmentContainer;

    // Members
    private ArrayList<Address> foundAddresses;

    // Latest search response, kept so onClick can pick its corrected or original list after the
    // user answers the prompt; null until the first response arrives.
    private QueryCorrectionAddress queryCorrectionAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before afterInit, which checks foundAddresses to decide whether to add the
        // groups fragment or redraw the restored list.
        restoreSavedInstanceState(savedInstanceState);

        afterInit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null is stored when no search has finished yet, so foundAddresses stays null after a
        // restore and afterInit takes the fragment path.
        outState.putSerializable(STATE_FOUND_ADDRESSES, foundAddresses);
    }

    /**
     * Recall variables from last session.
     * 
     * @param savedInstanceState
     */
    @SuppressWarnings("unchecked")
    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            foundAddresses = (ArrayList<Address>) savedInstanceState.getSerializable(STATE_FOUND_ADDRESSES);
        }

    }

    public void afterInit() {

        // Keeps the search field expanded so the user can type without first tapping the icon.
        customizedSearchView.setIconified(false);
        customizedSearchView.setQueryHint(getString(R.string.address_search_hint));

        customizedSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled by this listener.
                findAddresses(query);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to default handling, so no search runs per
                // keystroke.
                return false;
            }
        });

        SearchViewAdapter searchViewAdapter = new SearchViewAdapter(customizedSearchView);
        searchViewAdapter.setIcon(Utilities.getResourceIdByAttrId(this, R.attr.searchViewSearchIconDrawable));
        searchViewAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon tap takes the same path as a keyboard submit, using whatever text is
                // currently in the field.
                findAddresses(customizedSearchView.getQuery().toString());

            }
        });

        // Runs only in mode 1 and only when no list was restored. Looking the fragment up by tag
        // first prevents a second copy, because after recreation the fragment manager has already
        // restored the earlier one under that tag.
        if (getConfigurationManager().getMode() == IConfigurationManager.MODE_NB && foundAddresses == null) {
            String tag = StringUtilities.tag(AddressGroupsFragment.class);
            final AddressGroupsFragment addressGroupsFragment = (AddressGroupsFragment) getSupportFragmentManager()
                    .findFragmentByTag(tag);
            if (addressGroupsFragment == null) {
                AddressGroupsFragment newFragment = new AddressGroupsFragment();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.address_result_fragment, newFragment, tag);
                ft.commit();
            }
        }

        addressesList.setOnItemClickListener(this);
        if (foundAddresses != null) {
            // Forced so that even an empty restored list replaces the groups fragment, rather than
            // raising the no-addresses dialog on every recreation.
            updateUi(foundAddresses, true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {

            case R.id.menu_find_me: {
                openMapActivity();
                break;
            }

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * Opens activity with My Location.
     */
    private void openMapActivity() {

        // Passes on the stop type and stop id this activity was started with (stop id defaults to
        // 0 when absent), plus the current mode, so the next screen gets the same stop context.
        NavigationToken navigationToken = new NavigationToken(MyLocationActivity.class).putParam(
                "com.dalmerio.booking.android.extra.stop_type",
                getIntent().getStringExtra("com.dalmerio.booking.android.extra.stop_type")).putParam(
                "com.dalmerio.booking.android.extra.stop_id",
                getIntent().getLongExtra("com.dalmerio.booking.android.extra.stop_id", 0)).putParam(
                "com.dalmerio.booking.android.intent.extra.activity_mode", getConfigurationManager().getMode());

        // Request code 7 is matched in onActivityResult, which forwards an OK result to this
        // activity's caller.
        getNavigationManager().openForResult(navigationToken, 7);
    }

    /**
     * Find list of address by user input. Method does request to find
     * addresses. Result of request is handled in separate callback.
     * 
     * @param query
     */
    void findAddresses(String query) {

        // The progress dialog is hidden later in processAddressResult on success, or in
        // onRequestFailed on error.
        showProgressDialog();

        Double lat = null;
        Double lon = null;

        // Coordinates are optional. When no location is available or a LocationException is
        // thrown, lat and lon stay null and are passed to the request factory as null.
        try {
            Location location = BLocationServiceWrapper.getInstance(this).getCurrentLocation();
            if (location != null) {
                lat = location.getLatitude();
                lon = location.getLongitude();
            }
        } catch (LocationException e) {
            ApplicationLog.w(TAG, "failed to obtain current location", e);
        }

        int requestContext = Utilities.getRequestContext(this);
        Request request = BookingRequestFactory.addressesWithCorrectionByPatternRequest(requestContext, query, lat, lon);
        // This activity is the callback, so the response arrives in onRequestFinished or one of
        // the two error methods.
        executeRequest(request, this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The list's adapter is the AddressAdapter set in updateUi, so each item is an Address.
        onSelectAddress((Address) adapterView.getItemAtPosition(position));
    }

    /**
     * Select address.
     * 
     * @param address
     */
    @Override
    public void onSelectAddress(Address address) {
        // An address with a non-empty alias is final. In mode 2 the activity just finishes without
        // setting a result; in mode 1 it returns the address with the stop type and id as
        // RESULT_OK; in any other mode nothing happens. An address without an alias goes to
        // AddressCorrectActivity instead.
        if (!StringUtilities.isNullOrEmpty(address.getAlias())) {
            if (getConfigurationManager().getMode() == IConfigurationManager.MODE_NF) {
                finish();
            } else if (getConfigurationManager().getMode() == IConfigurationManager.MODE_NB) {
                Intent intent = new Intent();
                // The cast selects the Parcelable overload of putExtra, so Address must implement
                // Parcelable or this throws ClassCastException.
                intent.putExtra("com.dalmerio.booking.android.extra.address", (Parcelable) address);
                intent.putExtra("com.dalmerio.booking.android.extra.stop_type",
                        getIntent().getStringExtra("com.dalmerio.booking.android.extra.stop_type"));
                intent.putExtra("com.dalmerio.booking.android.extra.stop_id",
                        getIntent().getLongExtra("com.dalmerio.booking.android.extra.stop_id", 0));
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            // open correct address activity
            NavigationToken navigationToken = new NavigationToken(AddressCorrectActivity.class).putParam(
                    "com.dalmerio.booking.android.extra.address", address).putParam(
                    "com.dalmerio.booking.android.extra.stop_type",
                    getIntent().getStringExtra("com.dalmerio.booking.android.extra.stop_type")).putParam(
                    "com.dalmerio.booking.android.extra.stop_id",
                    getIntent().getLongExtra("com.dalmerio.booking.android.extra.stop_id", 0)).putParam(
                    "com.dalmerio.booking.android.intent.extra.activity_mode", getConfigurationManager().getMode());

            // Request code 6 is matched in onActivityResult alongside 7.
            getNavigationManager().openForResult(navigationToken, AddressCorrectActivity.ACTIVITY_REQUEST_ADDRESS_CORRECTION);
        }
    }

    @Override
    protected ConfigurationManager createConfigurationManager() {
        // Supplies separate configurations for the two modes this activity branches on, 2 and 1,
        // each with its own title string; mode 1 also carries the ab_enter_address menu.
        return new MultiModeConfigurationManager(this, new ActivityConf(IConfigurationManager.MODE_NF, -1, null,
                R.string.address_add_fav), new ActivityConf(IConfigurationManager.MODE_NB, R.menu.ab_enter_address, null,
                R.string.find_address_title));
    }

    // Request callbacks

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Both request types 26 and 27 deliver a QueryCorrectionAddress under the address extra.
        // Any other type is not expected here and throws.
        switch (request.getRequestType()) {
            case BookingRequestFactory.REQUEST_TYPE_ADDRESSES_WITH_CORRECTION_BY_PATTERN_OC:
            case BookingRequestFactory.REQUEST_TYPE_ADDRESSES_WITH_CORRECTION_BY_PATTERN_SC: {
                QueryCorrectionAddress queryCorrectionAddress = resultData
                        .getParcelable("com.dalmerio.booking.android.extra.address");
                processQueryCorrectionAddressResult(queryCorrectionAddress);
                break;
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * @see FindAddressActivity#onRequestFailed(BookingException)
     * @param request
     * @param ex
     */
    @Override
    public void onRequestCommunicationError(Request request, BookingException ex) {
        onRequestFailed(ex);
    }

    /**
     * @see FindAddressActivity#onRequestFailed(BookingException)
     * @param request
     * @param throwable
     */
    @Override
    public void onRequestCustomError(Request request, Throwable throwable) {
        // Wraps a non-booking throwable in CommunicationException so both error callbacks share
        // onRequestFailed.
        onRequestFailed(new CommunicationException(throwable));
    }

    /**
     * Address search request failed.
     * 
     * @param ex
     */
    private void onRequestFailed(BookingException ex) {
        // The keyboard is hidden and focus moved to the list before the alert appears, matching
        // the order used on success.
        hideKeyboard();
        addressesList.requestFocus();

        hideProgressDialog();
        showDialog(AlertDialogFragment.create(ex));
        ApplicationLog.w(TAG, "error", ex);
    }

    // ===========================================================
    // Utility methods
    // ===========================================================
    /**
     * Update UI with list of address.
     * 
     * @param addresses
     */
    void updateUi(List<Address> addresses, boolean forcedAddressesUpdate) {
        // A forced update skips the empty check. For example, a search returning zero addresses
        // (not forced) leaves the current list or groups fragment in place and shows the
        // no-addresses message, while a restored empty list (forced) clears the screen to an empty
        // list.
        if (forcedAddressesUpdate || !addresses.isEmpty()) {
            // The groups fragment is removed and its container hidden so that only the result list
            // occupies the screen.
            Fragment fragment = getAddressGroupFragment();
            if (fragment != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }

            addressesList.setAdapter(new AddressAdapter(this, addresses));
            addressesList.setVisibility(View.VISIBLE);
            fragmentContainer.setVisibility(View.GONE);
        } else {
            // The message text is built by getMessageWithPhone from the string resource and the
            // request context.
            showDialog(AlertDialogFragment.create(FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities()
                    .getMessageWithPhone(R.string.address_no_addresses_was_found, Utilities.getRequestContext(this))));
        }
    }

    // Returns null when the fragment was never added, as in mode 2, or after updateUi has removed
    // it.
    private AddressGroupsFragment getAddressGroupFragment() {
        return (AddressGroupsFragment) getSupportFragmentManager().findFragmentByTag(
                StringUtilities.tag(AddressGroupsFragment.class));
    }

    /**
     * Show progress.
     */
    void showProgressDialog() {
        showDialog(ProgressDialogFragment.createProgressDialog());
    }

    /**
     * Hide progress.
     */
    void hideProgressDialog() {
        // Dismissed by class, matching the fragment created in showProgressDialog.
        dismissDialog(ProgressDialogFragment.class);
    }

    @Override
    public void onClick(DialogFragment fragment, String dialogId, int button) {

        // Button 1 applies the corrected result list and button 2 the original one; any other
        // value does nothing. The null check covers a press before any response has been stored.
        switch (button) {
            case DialogListener.POSITIVE_BUTTON: {
                if (queryCorrectionAddress != null) {
                    processAddressResult(queryCorrectionAddress.getCorrectedQueryResult());
                }
                break;
            }

            case DialogListener.NEGATIVE_BUTTON: {
                if (queryCorrectionAddress != null) {
                    processAddressResult(queryCorrectionAddress.getOriginalQueryResult());
                }
                break;
            }
        }
    }

    @Override
    public void onClose(DialogFragment fragment) {
    }

    private void processQueryCorrectionAddressResult(QueryCorrectionAddress queryCorrectionAddress) {
        // Stored even when null, replacing any earlier response, so onClick always acts on the
        // latest search.
        this.queryCorrectionAddress = queryCorrectionAddress;
        if (queryCorrectionAddress != null) {
            Boolean queryCorrectionAvailable = queryCorrectionAddress.getQueryCorrectionAvailable();
            // A null Boolean counts as false, so the original list is shown directly. An empty
            // server message falls back to a fixed prompt.
            if (queryCorrectionAvailable != null && queryCorrectionAvailable) {
                String queryCorrectionMessage = queryCorrectionAddress.getQueryCorrectionMessage();
                if (StringUtilities.isNullOrEmpty(queryCorrectionMessage)) {
                    queryCorrectionMessage = "show corrected?";
                }

                // The progress dialog stays up while this prompt is open; processAddressResult
                // hides it once the user chooses.
                showDialog(new AlertDialogFragment.Builder().message(queryCorrectionMessage).positiveButton("Yes")
                        .negativeButton("No").build());
            } else {
                processAddressResult(queryCorrectionAddress.getOriginalQueryResult());
            }
        }
    }

    // Stores the chosen list, which is what onSaveInstanceState saves, then redraws without
    // forcing, so an empty result raises the no-addresses dialog. Finally it hides progress and
    // the keyboard.
    private void processAddressResult(ArrayList<Address> addressResult) {
        foundAddresses = addressResult;
        updateUi(foundAddresses, false);

        hideProgressDialog();
        hideKeyboard();
        addressesList.requestFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both child screens hand their OK result straight through as this activity's result and
        // close it; on any other result code the user stays here. Unknown request codes throw.
        switch (requestCode) {
            case AddressCorrectActivity.ACTIVITY_REQUEST_ADDRESS_CORRECTION:
            case 7: {
                if (resultCode == RESULT_OK) {
                    setResult(resultCode, data);
                    finish();
                }
                break;
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onReceiveUpdate(String action) {
        // The action matches the class's BReceiver annotation. The update is forwarded only when
        // the groups fragment is currently attached.
        if ("com.dalmerio.booking.android.extra.address_updated".equals(action)) {
            AddressGroupsFragment addressGroupFragment = getAddressGroupFragment();
            if (addressGroupFragment != null) {
                addressGroupFragment.onReceiveUpdate(action);
            }
        }
    }
}
