/*
 * Signs a user in either as a private customer (phone and password) or as a business user (email,
 * password and account number); the mode comes from the MODE_KEY intent extra. Text watchers on
 * the fields update fill flags and invalidate the menu, so the confirm item is enabled only while
 * the required fields are non-empty. Confirming builds UserDetails, checks them through
 * LoginManager and sends a login request. On success the request callbacks start synchronisation
 * and open HomeActivity in a fresh task; on failure they show the error in a dialog. Two text
 * links lead to the password reminder and to private registration.
 */
package com.valmelia.booking.lib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.valmelia.booking.lib.AndroidBookingApp;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.ProgressDialogFragment;
import com.valmelia.booking.lib.exception.AuthenticationException;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.model.AuthenticationInfo;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;
import com.valmelia.booking.lib.view.EditablePairView;
import com.valmelia.booking.lib.view.LabeledDrawable;
import com.valmelia.booking.lib.view.TextWatchAdapter;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.a_login)
@BActionBar(menu = R.menu.ab_confirm)
@MenuToTextMapping(
        textColorIds = R.color.text_white_selector,
        menuItemIds = R.id.menu_confirm,
        menuLabelAlign = LabeledDrawable.RIGHT,
        menuLabelIds = R.string.menu_login)
public class LoginActivity extends BaseActivity implements RequestManager.RequestCallback, View.OnClickListener {

    private static final String TAG = StringUtilities.tag(LoginActivity.class);

    /**
     * Intent extra key that carries MODE_PRIVATE or MODE_BUSINESS.
     */
    public static final String MODE_KEY = "mode_key";

    public static final int MODE_PRIVATE = 1;
    public static final int MODE_BUSINESS = 2;

    @InjectView(R.id.epv_login)
    private EditablePairView loginView;
    @InjectView(R.id.epv_password)
    private EditablePairView passwordView;
    @InjectView(R.id.epv_account_no)
    private EditablePairView accountNumberView;
    @InjectView(R.id.tv_business_account_hint)
    private View businessAccountHintView;
    @InjectView(R.id.tv_new_private_user)
    private TextView newPrivateUserView;
    @InjectView(R.id.ll_remember)
    private View rememberContainer;
    @InjectView(R.id.ll_account_no)
    private View accountNoContainer;
    @InjectView(R.id.tv_remember)
    private TextView rememberView;

    @Inject
    private LoginManager loginManager;

    /**
     * Set once in onCreate from the intent and read by onPrepareOptionsMenu when deciding whether
     * confirm is enabled.
     */
    private int currentMode;

    /**
     * The fill flags start false and are set only by the text watchers below, when the matching
     * field changes.
     */
    private boolean loginFilled;

    private boolean passwordFilled;

    private boolean accountNumberFilled;

    /**
     * Each watcher refreshes its flag and calls supportInvalidateOptionsMenu, so
     * onPrepareOptionsMenu re-evaluates the confirm item on every edit.
     */
    private TextWatcher watchLogin = new TextWatchAdapter() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            loginFilled = !StringUtilities.isNullOrEmpty(s);
            supportInvalidateOptionsMenu();
        }
    };

    private TextWatcher watchPassword = new TextWatchAdapter() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            passwordFilled = !StringUtilities.isNullOrEmpty(s);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rememberView.setOnClickListener(this);
        newPrivateUserView.setOnClickListener(this);
        loginView.setOnTextChangeListener(watchLogin);
        passwordView.setOnTextChangeListener(watchPassword);
        accountNumberView.setOnTextChangeListener(watchAccountNumber);
        // getExtras() must be non-null. A missing MODE_KEY gives 0, which matches neither mode, so
        // updateMode leaves the layout as inflated.
        currentMode = getIntent().getExtras().getInt(MODE_KEY);
        updateMode(currentMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Confirm starts the login; all other items go to the base class.
            case R.id.menu_confirm:
                doLogin();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Private mode hides the account number and business hint, shows the reminder row and asks for
     * a phone number. Business mode does the reverse and asks for an email address.
     */
    private void updateMode(int mode) {
        switch (mode) {
            case MODE_PRIVATE:
                getSupportActionBar().setTitle(R.string.a_login_private);
                accountNoContainer.setVisibility(View.GONE);
                businessAccountHintView.setVisibility(View.GONE);
                rememberContainer.setVisibility(View.VISIBLE);
                loginView.setKey(getString(R.string.tv_hint_phone));
                loginView.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case MODE_BUSINESS:
                getSupportActionBar().setTitle(R.string.a_login_business);
                accountNoContainer.setVisibility(View.VISIBLE);
                businessAccountHintView.setVisibility(View.VISIBLE);
                rememberContainer.setVisibility(View.GONE);
                loginView.setKey(getString(R.string.tv_hint_email));
                loginView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_confirm);
        if (item != null) {
            // Enabled only when login and password are non-empty and, in business mode, the
            // account number too. For example, business mode with both credentials filled but an
            // empty account number stays disabled.
            item.setEnabled(((currentMode != MODE_BUSINESS) || accountNumberFilled) && loginFilled && passwordFilled);
        }
        return true;
    }

    private void doLogin() {
        UserDetails userDetails;
        // The profile follows the account field's content, not currentMode: any non-empty account
        // number makes this a business login.
        String accountNumber = accountNumberView.getValue();
        if (accountNumber.length() > 0) {
            userDetails = createUserDetails(Profile.BUSINESS, accountNumber);
        } else {
            userDetails = createUserDetails(Profile.PRIVATE, null);
        }

        userDetails.getAuthenticationInfo().setPassword(passwordView.getValue());
        try {
            // If validation fails, an alert is shown and no request is sent.
            loginManager.preloginValidation(userDetails);
            doLogin(userDetails);
        } catch (ValidationException ex) {
            showDialog(new AlertDialogFragment.Builder().exception(ex).build());
        }
    }

    /**
     * A business login uses the email plus the account number, and a private login uses the phone
     * number. Both values come from the same login field.
     */
    private UserDetails createUserDetails(Profile profile, String accountNumber) {
        AuthenticationInfo authenticationInfo = new AuthenticationInfo();
        authenticationInfo.setProfile(profile);
        UserDetails userDetails = new UserDetails();
        userDetails.setAuthenticationInfo(authenticationInfo);
        switch (profile) {
            case BUSINESS:
                authenticationInfo.setAccountNumber(accountNumber);
                userDetails.setEmail(loginView.getValue());
                authenticationInfo.setLogin(userDetails.getEmail());
                break;
            case PRIVATE:
                userDetails.setPhone(loginView.getValue());
                authenticationInfo.setLogin(userDetails.getPhone());
                break;
        }

        return userDetails;
    }

    private void doLogin(UserDetails details) {
        // The progress dialog is dismissed in onRequestFinished or in onRequestFail, depending on
        // which callback arrives.
        showDialog(ProgressDialogFragment.createProgressDialog());
        Request request = BookingRequestFactory.loginRequest(details);
        executeRequest(request, this);
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Type 3 is the only request type handled here; any other type throws.
        switch (request.getRequestType()) {
            case BookingRequestFactory.REQUEST_TYPE_LOGIN:
                dismissDialog(ProgressDialogFragment.class);
                // Launch synchronisation process
                ((AndroidBookingApp) getApplication()).getSyncProcessor().launchSynchronisation();
                // NEW_TASK together with CLEAR_TASK replaces the current task, so pressing back on
                // the home screen does not return to the login screens.
                getNavigationManager().open(new NavigationToken(HomeActivity.class), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            default:
                throw new IllegalArgumentException();
        }

    }

    @Override
    public void onRequestCommunicationError(Request request, BookingException ex) {
        // Authentication failures show the error_login text in place of the exception's own
        // message.
        if (ex instanceof AuthenticationException) {
            ex.setCustomErrorMessage(getString(R.string.error_login));
        }
        onRequestFail(ex);
    }

    @Override
    public void onRequestCustomError(Request request, Throwable throwable) {
        // Other errors are wrapped, so both failure paths share onRequestFail.
        onRequestFail(new BookingException(throwable));
    }

    private void onRequestFail(BookingException ex) {
        dismissDialog(ProgressDialogFragment.class);
        showDialog(new AlertDialogFragment.Builder().exception(ex).build());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_remember:
                remindPassword();
                break;
            case R.id.tv_new_private_user:
                // Passes 1, the MODE_PRIVATE value, under the mode key, then finishes this screen
                // so that back does not return to it.
                getNavigationManager().open(new NavigationToken(RegistryActivity.class).putParam("mode_key", RegistryActivity.MODE_PRIVATE));
                finish();
                break;
        }
    }

    private void remindPassword() {
        // Passes the current contents of the login field to the reminder screen under this key.
        getNavigationManager().open(new NavigationToken(RemindPasswordActivity.class).putParam("com.dalmerio.booking.android.extra.bookings_updated", loginView.getValue()));
    }
}
