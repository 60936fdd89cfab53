/*
 * Collects name, phone, e-mail and, for a business sign-up, an account number, and submits them as
 * a registration. The mode extra read in onCreate decides which fields and hints appear, the
 * confirm item's label, and which fields must be non-empty before that item is enabled. Four text
 * watchers keep per-field filled flags and invalidate the menu so onPrepareOptionsMenu
 * re-evaluates them. Confirm builds UserDetails, validates them locally, then sends either a
 * validation request for a private profile or a registration request for a business profile. The
 * request callbacks dismiss the progress dialog and then continue to credit-card entry, show a
 * success dialog that leads to login, or show the error.
 */
package com.valmelia.booking.lib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.DialogListener;
import com.valmelia.booking.lib.dialogs.ProgressDialogFragment;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.log.Event;
import com.valmelia.booking.lib.model.AuthenticationInfo;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;
import com.valmelia.booking.lib.view.EditablePairView;
import com.valmelia.booking.lib.view.JellyBeanActionBarWorkaround;
import com.valmelia.booking.lib.view.LabeledDrawable;
import com.valmelia.booking.lib.view.TextWatchAdapter;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.a_registry)
@BActionBar(menu = R.menu.ab_confirm)
public class RegistryActivity extends BaseActivity implements RequestManager.RequestCallback, DialogListener {

    /**
     * Mode values passed under MODE_KEY; currentMode is compared against them to choose the
     * visible fields, the menu label and the required fields.
     */
    public static final int MODE_PRIVATE = 1;
    public static final int MODE_BUSINESS = 2;
    public static final String MODE_KEY = "mode_key";

    /**
     * Tag of the success dialog; onClick matches it to move on to login after a completed
     * registration.
     */
    private static final String DIALOG_PASSWORD_SENT = "dialog_password";

    private int currentMode;

    @InjectView(R.id.epv_name) private EditablePairView nameView;
    @InjectView(R.id.epv_phone) private EditablePairView phoneView;
    @InjectView(R.id.epv_email) private EditablePairView emailView;
    @InjectView(R.id.epv_account_no) private EditablePairView accountNumberView;

    @InjectView(R.id.ll_account_no) private View accountNoContainer;

    @InjectView(R.id.tv_private_account_hint) private View privateAccountHintView;
    @InjectView(R.id.tv_private_account_fare) private TextView fareLinkView;
    @InjectView(R.id.tv_business_account_hint) private View businessAccountHintView;

    /**
     * Filled flags kept in step with the fields by the watchers below; only onPrepareOptionsMenu
     * reads them, to enable the confirm item.
     */
    private boolean nameFilled;
    private boolean phoneFilled;
    private boolean accountNumberFilled;
    private boolean emailFilled;

    public static final String EXTRA_REGISTER_DETAILS = "register_details";

    @Inject
    private LoginManager lm;

    /**
     * Each watcher sets its flag from whether the text is null or empty and invalidates the menu,
     * so the confirm item's enabled state is recomputed on every edit.
     */
    private TextWatcher watchName = new TextWatchAdapter() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            nameFilled = !StringUtilities.isNullOrEmpty(s);
            supportInvalidateOptionsMenu();
        }
    };

    private TextWatcher watchPhone = new TextWatchAdapter() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            phoneFilled = !StringUtilities.isNullOrEmpty(s);
            supportInvalidateOptionsMenu();
        }
    };

    private TextWatcher watchAccountNumber = new TextWatchAdapter() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            accountNumberFilled = !StringUtilities.isNullOrEmpty(s);
            supportInvalidateOptionsMenu();
        }
    };

    private TextWatcher watchEmail = new TextWatchAdapter() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            emailFilled = !StringUtilities.isNullOrEmpty(s);
            supportInvalidateOptionsMenu();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountNumberView.setOnTextChangeListener(watchAccountNumber);

        nameView.setOnTextChangeListener(watchName);

        phoneView.setOnTextChangeListener(watchPhone);

        emailView.setOnTextChangeListener(watchEmail);

        LoginRegisterActivity.setupFareCheckerButton(this, R.id.tv_private_account_fare, false);

        // The launching intent must carry extras with MODE_KEY set to MODE_PRIVATE or
        // MODE_BUSINESS; the value is kept because onPrepareOptionsMenu and onRequestFinished read
        // it again later.
        currentMode = getIntent().getExtras().getInt(MODE_KEY);

        updateMode(currentMode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        JellyBeanActionBarWorkaround.makeCompatible(this);
        return result;
    }

    /**
     * Confirm starts the registration; any other item goes to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_confirm:
                register();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Private mode hides the account-number row and the business hint and shows the private
     * description; business mode does the reverse. Any other value changes no view.
     */
    private void updateMode(int mode) {
        switch (mode) {
            case MODE_PRIVATE:
                accountNoContainer.setVisibility(View.GONE);
                businessAccountHintView.setVisibility(View.GONE);
                setDescriptionVisibility(true);
                break;
            case MODE_BUSINESS:
                accountNoContainer.setVisibility(View.VISIBLE);
                businessAccountHintView.setVisibility(View.VISIBLE);
                setDescriptionVisibility(false);
                break;
        }
    }

    /**
     * Picks which of the two private-mode description views may be shown from the application
     * package name; the other is always hidden, and in business mode both end up hidden.
     */
    private void setDescriptionVisibility(boolean showPrivate) {
        View visibleView;
        View invisibleView;
        if (getApplicationContext().getPackageName().contains("washington")) {
            visibleView = fareLinkView;
            invisibleView = privateAccountHintView;
        } else {
            visibleView = privateAccountHintView;
            invisibleView = fareLinkView;
        }
        visibleView.setVisibility(showPrivate ? View.VISIBLE : View.GONE);
        invisibleView.setVisibility(View.GONE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Private mode labels the confirm item as continue, since a further step follows, and
        // business mode labels it as register.
        int menuLabelId = 0;
        switch (currentMode) {
            case MODE_PRIVATE:
                menuLabelId = R.string.menu_continue;
                break;
            case MODE_BUSINESS:
                menuLabelId = R.string.menu_register;
                break;
        }
        MenuItem item = menu.findItem(R.id.menu_confirm);
        item.setIcon(JellyBeanActionBarWorkaround.createActionBarDrawable(this, getString(menuLabelId),
                item.getIcon(), LabeledDrawable.RIGHT, R.color.text_white_selector));
        // Business needs account number, name and e-mail; private needs name and phone. For
        // example, with name and phone typed but account and e-mail empty, the item is enabled in
        // private mode and disabled in business mode.
        item.setEnabled((currentMode != MODE_BUSINESS || accountNumberFilled)
                && nameFilled && (currentMode != MODE_PRIVATE || phoneFilled) && (currentMode != MODE_BUSINESS || emailFilled));

        return true;
    }

    /**
     * Builds the details, validates them locally, and sends one request while a progress dialog is
     * shown; the outcome arrives in the RequestCallback methods. A ValidationException shows an
     * alert and sends nothing.
     */
    private void register() {
        try {
            String account = accountNumberView.getValue();
            Profile profile;
            // The profile follows whether an account number was typed, not currentMode: any
            // non-empty account gives a business profile.
            if (account.length() > 0) {
                profile = Profile.BUSINESS;
            } else {
                profile = Profile.PRIVATE;
            }
            UserDetails registerDetails = createUserDetails(profile, account);

            lm.preregistrationValidation(registerDetails);

            // A private profile is only validated by the server at this step because a credit card
            // must still be collected; a business profile is registered straight away.
            boolean creditCardRequired = profile == Profile.PRIVATE;
            Request request = creditCardRequired ?
                    BookingRequestFactory.validateUserDataRequest(registerDetails) :
                    BookingRequestFactory.registerUserRequest(registerDetails, null);

            showDialog(ProgressDialogFragment.createProgressDialog());
            executeRequest(request, this);

        } catch (ValidationException e) {
            showDialog(new AlertDialogFragment.Builder().exception(e).build());
        }
    }


    /**
     * Hands the details returned by validation to the credit-card screen under
     * EXTRA_REGISTER_DETAILS.
     */
    private void continueRegistration(UserDetails registerDetails) {
        getNavigationManager().open(new NavigationToken(CreditCardRegistrationActivity.class).putParam(EXTRA_REGISTER_DETAILS, registerDetails));
    }

    /**
     * The login becomes the e-mail for a business profile and the phone for a private one, so that
     * field must be filled for the chosen profile; the account number is set only when non-empty.
     */
    private UserDetails createUserDetails(Profile profile, String account) {
        AuthenticationInfo authenticationInfo = new AuthenticationInfo();
        authenticationInfo.setProfile(profile);

        UserDetails userDetails = new UserDetails();
        userDetails.setAuthenticationInfo(authenticationInfo);

        if (account != null && account.length() > 0) {
            authenticationInfo.setAccountNumber(account);
        }

        if (emailView != null) {
            userDetails.setEmail(emailView.getValue());
        }
        if (phoneView != null) {
            userDetails.setPhone(phoneView.getValue());
        }
        if (nameView != null) {
            userDetails.setName(nameView.getValue());
        }

        switch (profile) {
            case BUSINESS:
                authenticationInfo.setLogin(userDetails.getEmail());
                break;
            case PRIVATE:
                authenticationInfo.setLogin(userDetails.getPhone());
                break;
            default:
                // Reached only for a profile value other than the two handled above.
                throw new IllegalStateException();
        }

        return userDetails;
    }


    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Every outcome first closes the progress dialog shown by register.
        dismissDialog(ProgressDialogFragment.class);

        switch (request.getRequestType()) {
            case BookingRequestFactory.REQUEST_TYPE_REGISTER:
                // The success dialog cannot be cancelled, so the user leaves it only through its
                // button, which onClick turns into navigation to login.
                showDialog(new AlertDialogFragment.Builder()
                        .message(getString(R.string.registration_succeed))
                        .positiveButton(getString(R.string.ok))
                        .cancelable(false)
                        .build(DIALOG_PASSWORD_SENT));
                if (currentMode == MODE_PRIVATE) {
                    ApplicationLog.logEvent(Event.EVENT_REGISTER_USER, null);
                }
                break;
            // Validation succeeded: the request carries the user details, which move on to the
            // credit-card step.
            case BookingRequestFactory.REQUEST_TYPE_VALIDATE_USER_DATA: {
                UserDetails userDetails = request.getParcelable("com.dalmerio.booking.android.extra.user_details");
                continueRegistration(userDetails);
            }
            break;
            default:
                // Only the two request types sent by register are expected here.
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onRequestCommunicationError(Request request, BookingException ex) {
        dismissDialog(ProgressDialogFragment.class);
        showDialog(new AlertDialogFragment.Builder()
                .exception(ex)
                .build());
    }

    @Override
    public void onRequestCustomError(Request request, Throwable throwable) {
        // Non-network failures are wrapped so they get the same dialog handling as communication
        // errors.
        onRequestCommunicationError(request, new BookingException(throwable));
    }

    @Override
    public void onClick(DialogFragment fragment, String tag, int which) {
        // Opens login in business mode in a new task and clears the current one, so back does not
        // return to registration.
        if (DIALOG_PASSWORD_SENT.equals(tag)) {
            getNavigationManager().open(new NavigationToken(LoginActivity.class)
                    .putParam("mode_key", LoginActivity.MODE_BUSINESS), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
    }

    @Override
    public void onClose(DialogFragment fragment) {
        // nothing
    }

}
