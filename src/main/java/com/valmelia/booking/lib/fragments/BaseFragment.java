/*
 * Common base for the app's fragments. onCreate builds a navigation manager, a request decorator
 * and a dialog shower, and small methods delegate to them. The request decorator follows the
 * fragment lifecycle: its state is restored in onCreate, it is resumed and paused with the
 * fragment, and its state is saved with the fragment's. For that reason executeRequest is only
 * usable after onCreate. getCallbackFor returns the fragment itself when it implements
 * RequestCallback, and subclasses override it to send results for particular request types
 * elsewhere.
 */
package com.valmelia.booking.lib.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.activities.BaseActivity;
import com.valmelia.booking.lib.decorators.request.RequestDecorator;
import com.valmelia.booking.lib.decorators.request.RequestExecutionContextFactory;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.DialogShower;
import com.valmelia.booking.lib.network.NetworkManager;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.utils.Closure;
import com.valmelia.booking.lib.utils.navigation.ActivityNavigationManager;
import com.valmelia.booking.lib.utils.navigation.INavigationManager;

public abstract class BaseFragment extends RoboSherlockFragment implements INavigationManager.Navigable {

    public static final int MENU_DEFAULT = 0;
    public static final int MENU_NO = -1;

    /**
     * Loader ids shared by subclasses; BookingsFragment registers its database loader under
     * LOADER_BOOKINGS.
     */
    public static final int LOADER_BOOKINGS = 1;
    public static final int LOADER_ADDRESSES = 2;

    private INavigationManager navigationManager;
    private RequestDecorator requestDecorator;

    private DialogShower dialogShower;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        navigationManager = new ActivityNavigationManager(this);

        // The decorator gets an execution context made for this fragment and restores its state
        // straight away from the same bundle that onSaveInstanceState later writes to.
        requestDecorator = new RequestDecorator(RequestExecutionContextFactory.create(this));
        requestDecorator.onRestoreInstanceState(savedInstanceState);

        // Dialogs are shown through this fragment's child fragment manager, which the producer
        // fetches each time it is asked.
        dialogShower = new DialogShower(new DialogShower.FragmentManagerProducer() {
            @Override
            public FragmentManager getFragmentManager() {
                return getChildFragmentManager();
            }
        });
    }

    /**
     * @return идентификатор меню
     */
    public int getOptionsMenuId() {
        return MENU_DEFAULT;
    }

    public void onResume() {
        super.onResume();

        requestDecorator.onResume();
    }

    public void onPause() {
        // The decorator is paused before super.onPause, the reverse of onResume, where it resumes
        // after super.
        requestDecorator.onPause();

        super.onPause();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        requestDecorator.onSaveInstanceState(outState);
    }

    public void executeRequest(Request request, RequestManager.RequestCallback callback) {
        requestDecorator.executeRequest(request, callback);
    }

    public void doInternetRequiredOperation(Closure closure) {
        // With no connection to the server, the closure never runs and an error dialog is shown
        // instead.
        if (NetworkManager.getInstance().hasConnectionToServer(getActivity())) {
            closure.call();
        } else {
            showDialog(AlertDialogFragment.create(getString(R.string.error_connection)));
        }
    }

    public BaseActivity getBaseActivity() {
        // The cast throws if the host activity is not a BaseActivity.
        return (BaseActivity) getActivity();
    }

    @Override
    public INavigationManager getNavigationManager() {
        return navigationManager;
    }

    public void showDialog(DialogFragment fragment, String tag) {
        dialogShower.showDialog(fragment, tag);
    }

    public void showDialog(DialogFragment fragment) {
        dialogShower.showDialog(fragment);
    }

    public void dismissDialog(Class<? extends DialogFragment> fragmentClass) {
        dialogShower.dismissDialog(fragmentClass);
    }

    public RequestManager.RequestCallback getCallbackFor(Request request) {
        // Fragments that implement RequestCallback receive their own request results by default;
        // any other fragment gets null.
        return this instanceof RequestManager.RequestCallback ? (RequestManager.RequestCallback) this : null;
    }
}
