/*
 * Base screen that wires shared services into the Android lifecycle. onCreate runs initialize,
 * which builds annotation readers, a configuration manager restored from saved state, a navigation
 * manager, an optional broadcast receiver, the action bar, a request decorator and a dialog
 * helper. onResume and onPause register and unregister that receiver and forward to the decorator,
 * and onSaveInstanceState persists configuration and request state. Back and up both end in
 * goBack, which opens the configured home view or finishes. Subclasses plug in through overridable
 * factories and hooks such as onReceiveUpdate, getOptionMenuId and getHomeView.
 */
package com.valmelia.booking.lib.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.decorators.request.RequestDecorator;
import com.valmelia.booking.lib.decorators.request.RequestExecutionContextFactory;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.DialogShower;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.network.NetworkManager;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.utils.Closure;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.annotations.AnnotationHelper;
import com.valmelia.booking.lib.utils.annotations.BReceiver;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.utils.conf.ConfigurationManager;
import com.valmelia.booking.lib.utils.conf.IConfigurationManager;
import com.valmelia.booking.lib.utils.navigation.ActivityNavigationManager;
import com.valmelia.booking.lib.utils.navigation.INavigationManager;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;
import com.valmelia.booking.lib.view.JellyBeanActionBarWorkaround;

public abstract class BaseActivity extends RoboSherlockFragmentActivity implements INavigationManager.Navigable {

    private static final String TAG = StringUtilities.tag(BaseActivity.class);

    /**
     * Stays null unless the concrete class carries a BReceiver annotation with at least one value,
     * which is why the lifecycle methods check it before use.
     */
    private UpdateReceiver updateReceiver;
    private AnnotationHelper<BReceiver> receiverAnnotationHelper;
    private AnnotationHelper<MenuToTextMapping> menuAnnotationHelper;
    private RequestDecorator requestDecorator;

    private IConfigurationManager configurationManager;
    private INavigationManager navigationManager;

    private DialogShower dialogShower;

    public static final String EXTRA_BOOKING = "com.dalmerio.booking.android.extra.booking";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize runs right after super.onCreate so every field that onResume, onPause and
        // onSaveInstanceState use without null checks exists before those callbacks fire.
        initialize(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ApplicationLog.onStartSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means update broadcasts reach the screen
        // only while it is in the foreground.
        if (updateReceiver != null) {
            updateReceiver.registerReceiver();
        }
        requestDecorator.onResume();
    }

    @Override
    protected void onPause() {
        if (updateReceiver != null) {
            updateReceiver.unregisterReceiver();
        }
        requestDecorator.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        ApplicationLog.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        configurationManager.onSaveInstanceState(outState);
        requestDecorator.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Order matters: configurationManager must be created and restored before configureActionBar,
     * which reads isHome and the title from it, and the annotation helpers must exist before
     * configureReceiver and onCreateOptionsMenu read them.
     */
    protected void initialize(Bundle savedInstanceState) {
        receiverAnnotationHelper = new AnnotationHelper<>(this.getClass(), BReceiver.class);
        menuAnnotationHelper = new AnnotationHelper<>(this.getClass(), MenuToTextMapping.class);

        configurationManager = createConfigurationManager();
        // savedInstanceState is null on a first launch and is passed through unchanged, as it is
        // again to the request decorator below.
        configurationManager.onRestoreInstanceState(savedInstanceState);

        navigationManager = createNavigationManager();
        configureReceiver();
        configureActionBar();

        requestDecorator = new RequestDecorator(RequestExecutionContextFactory.create(this));
        requestDecorator.onRestoreInstanceState(savedInstanceState);

        // The producer looks up the support fragment manager on each call instead of capturing one
        // instance.
        dialogShower = new DialogShower(new DialogShower.FragmentManagerProducer() {
            @Override
            public FragmentManager getFragmentManager() {
                return getSupportFragmentManager();
            }
        });
    }

    private void configureActionBar() {
        // On the home screen the up affordance is turned off; elsewhere both the home button and
        // up indicator are on, and a tap arrives in onOptionsItemSelected as android.R.id.home.
        boolean home = isHome();
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(!home);
        getSupportActionBar().setDisplayHomeAsUpEnabled(!home);
        configureTitle();
    }

  	public void configureTitle() {
      	int titleId = getActionBarTitleId();
      	// A positive id is used as a string resource; zero or a negative value falls back to the
      	// activity's own title.
      	if(titleId > 0) {
          	getSupportActionBar().setTitle(titleId);
      	} else {
          	getSupportActionBar().setTitle(getTitle());
      	} 
  	}
  	
  	protected int getActionBarTitleId() {
      	return getConfigurationManager().getTitle();
  	}

    protected IConfigurationManager createConfigurationManager() {
        return new ConfigurationManager(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Only the home/up item is handled here; any other item returns false so subclasses can
        // handle it.
        if (item.getItemId() == android.R.id.home) {
            goBack();
            handled = true;
        }

        return handled;
    }

    protected void goBack() {
        // With a configured home view a token for it is opened through the navigation manager;
        // with none the activity simply finishes.
        Class<?> home = getHomeView();
        if (home != null) {
            NavigationToken token = new NavigationToken(home);
            getNavigationManager().open(token);
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        int menuId = getOptionMenuId();
        // A menu id of zero or less inflates nothing, yet the method still returns true.
        if (menuId > 0) {
            getSupportMenuInflater().inflate(menuId, menu);

            // add text labels
            MenuToTextMapping mappingAnnotation = menuAnnotationHelper.getAnnotation();
            if (mappingAnnotation != null) {
                JellyBeanActionBarWorkaround.makeCompatible(this);
                // The annotation arrays are read in parallel by position, so menuLabelIds and
                // menuLabelAlign need at least as many entries as menuItemIds; textColorIds may be
                // shorter and missing slots get -1, e.g. one item with an empty textColorIds gets
                // color -1.
                for (int i = 0; i < mappingAnnotation.menuItemIds().length; i++) {
                    int menuItemId = mappingAnnotation.menuItemIds()[i];
                    int menuLabelId = mappingAnnotation.menuLabelIds()[i];
                    int menuLabelAlign = mappingAnnotation.menuLabelAlign()[i];
                    int textColorId = mappingAnnotation.textColorIds().length > i ? mappingAnnotation.textColorIds()[i] : -1;

                    MenuItem item = menu.findItem(menuItemId);
                    // Ids listed in the annotation but absent from the inflated menu are skipped
                    // silently.
                    if (item != null) {
                        item.setIcon(JellyBeanActionBarWorkaround.createActionBarDrawable(this, getString(menuLabelId), item.getIcon(), menuLabelAlign, textColorId));
                    }
                }
            }
        }

        return true;
    }

    private void configureReceiver() {
        BReceiver receiverAnnotation = receiverAnnotationHelper.getAnnotation();
        if (receiverAnnotation != null) {
            String[] updates = receiverAnnotation.value();
            // An annotation with a null or empty value list creates no receiver, so no broadcasts
            // are listened to.
            if (!Utilities.isNullOrEmpty(updates)) {
                updateReceiver = new UpdateReceiver(this);
            }
        }
    }

    protected Class getHomeView() {
        return configurationManager.getHomeView();
    }

    protected int getOptionMenuId() {
        return configurationManager.getOptionMenuId();
    }

    private boolean isHome() {
        return configurationManager.isHome();
    }

    /*
     * #INavigable Methods
     */
    @Override
    public INavigationManager getNavigationManager() {
        return navigationManager;
    }

    protected ActivityNavigationManager createNavigationManager() {
        return new ActivityNavigationManager(this);
    }

    public IConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    public void showDialog(DialogFragment fragment, String dialogId) {
        dialogShower.showDialog(fragment, dialogId);
    }

    public void showDialog(DialogFragment dialogFragment) {
        dialogShower.showDialog(dialogFragment);
    }

    public void dismissDialog(Class<? extends DialogFragment> clazz) {
        dialogShower.dismissDialog(clazz);
    }

    public void executeRequest(Request request, RequestManager.RequestCallback callback) {
        requestDecorator.executeRequest(request, callback);
    }

    /**
     * Hook for subclasses, called once for each annotated update type found as an extra in a
     * received broadcast.
     */
    public void onReceiveUpdate(String updateType) {
        // do nothing
    }

    @Override
    public void onBackPressed() {
        // Fragment back stack entries are popped first; only when nothing was popped does the
        // screen itself navigate back.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            goBack();
        }
    }

    /**
     * Static nested class holding an explicit reference to its activity, which it uses to register
     * itself and to read the annotation.
     */
    private static class UpdateReceiver extends BroadcastReceiver {

        private BaseActivity activity;
        private IntentFilter receiverIntentFilter;

        /**
         * Tracks registration so repeated register or unregister calls become no-ops.
         */
        private boolean registered;

        private UpdateReceiver(BaseActivity activity) {
            this.activity = activity;

            registered = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only created when the annotation exists, so receiverAnnotation is not null here.
            BReceiver receiverAnnotation = activity.receiverAnnotationHelper.getAnnotation();
            String[] updates = receiverAnnotation.value();

            if (!Utilities.isNullOrEmpty(updates)) {
                for (String updatedEntityType : updates) {
                    // Matching is by extra key presence: with annotated updates {"a","b"} and a
                    // broadcast carrying only extra "b", onReceiveUpdate("b") is called once.
                    if (intent.hasExtra(updatedEntityType)) {
                        activity.onReceiveUpdate(updatedEntityType);
                    }
                }
            }
        }

        private IntentFilter getReceiverIntentFilter() {
            // The filter is built lazily on first registration and reused afterwards.
            if (receiverIntentFilter == null) {
                receiverIntentFilter = new IntentFilter("com.dalmerio.booking.android.action.data_updated");
            }

            return receiverIntentFilter;
        }

        /**
         * synchronized plus the flag keep a second call from registering twice; an
         * IllegalArgumentException is logged rather than thrown.
         */
        public synchronized void registerReceiver() {
            if (!registered) {
                try {
                    activity.registerReceiver(this, getReceiverIntentFilter());
                } catch (IllegalArgumentException iae) {
                    ApplicationLog.w(TAG, "exception during register receiver", iae);
                }
                registered = true;
            }
        }

        public synchronized void unregisterReceiver() {
            if (registered) {
                try {
                    activity.unregisterReceiver(this);
                } catch (IllegalArgumentException iae) {
                    ApplicationLog.w(TAG, "exception during unregister receiver", iae);
                }
                registered = false;
            }
        }
    }

    protected void hideKeyboard() {
        // With no focused view there is no window token to use, so nothing happens.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void doInternetRequiredOperation(Closure doOnNetworkConnected) {
        // When connected the closure runs immediately on the calling thread; otherwise only an
        // alert with the connection error string is shown.
        if (NetworkManager.getInstance().hasConnectionToServer(this)) {
            doOnNetworkConnected.call();
        } else {
            showDialog(AlertDialogFragment.create(getString(R.string.error_connection)));
        }
    }

    public RequestManager.RequestCallback getCallbackFor(Request request) {
        // The same callback is returned whatever the request: the activity itself if it implements
        // RequestCallback, otherwise null.
        return this instanceof RequestManager.RequestCallback ? (RequestManager.RequestCallback) this : null;
    }
}
