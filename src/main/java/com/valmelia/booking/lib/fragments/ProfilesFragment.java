/*
 * Shows and edits the current user's profile screen, and drives switching between private,
 * anonymous and business profiles, logging in and out, registering, and saving contact changes.
 * afterViews reads the current user from the login manager, inflates a data layout and a button
 * layout chosen by profile and login state, fills the fields and wires the click and text
 * listeners. refreshLayout runs afterViews again after each login, logout or profile change. User
 * actions build a UserDetails from the visible fields, validate it, show a progress dialog and
 * send a request whose outcome comes back through the RequestCallback methods. The needUpdate
 * flag, kept across instance state, records unsaved edits and decides whether the confirm menu is
 * shown.
 */
package com.valmelia.booking.lib.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.valmelia.booking.lib.AndroidBookingApp;
import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.activities.ChangePasswordActivity;
import com.valmelia.booking.lib.activities.CreditCardListActivity;
import com.valmelia.booking.lib.activities.LoginRegisterActivity;
import com.valmelia.booking.lib.activities.RemindPasswordActivity;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.DialogListener;
import com.valmelia.booking.lib.dialogs.LocalePickerDialogFragment;
import com.valmelia.booking.lib.dialogs.LoginDialogFragment;
import com.valmelia.booking.lib.dialogs.LoginPrivateDialogFragment;
import com.valmelia.booking.lib.dialogs.PasswordDialogFragment;
import com.valmelia.booking.lib.dialogs.ProgressDialogFragment;
import com.valmelia.booking.lib.exception.AuthenticationException;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.AuthenticationInfo;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.services.BookingBusinessLogic;
import com.valmelia.booking.lib.services.CreditCardManager;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.utils.Closure;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.navigation.NavigableFragment;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;
import com.valmelia.booking.lib.view.ClickablePairView;
import com.valmelia.booking.lib.view.EditablePairView;
import com.valmelia.booking.lib.view.TextWatchAdapter;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * The fragment is the listener for its own buttons, the login and password dialogs, alert closing
 * and request results, so every flow returns to methods of this one instance.
 */
public class ProfilesFragment extends BaseFragment implements RequestManager.RequestCallback, PasswordDialogFragment.OnPasswordEnterListener,
		View.OnClickListener,LoginDialogFragment.OnLoginClickListener, DialogListener,
		OnUpdateReceiveListener, NavigableFragment, LoginPrivateDialogFragment.OnLoginClickListener {
	/**
	 * Key under which a failed business login's AuthenticationInfo travels on the failure alert,
	 * so the login dialog can be refilled when that alert closes.
	 */
	public static final String ARG_AUTH_INFO = "authInfo";

    private static final String TAG = StringUtilities.tag(ProfilesFragment.class);

	/**
	 * onClose checks for this tag to know that the closing alert came from a failed business
	 * login.
	 */
	private static final String INCORRECT_BUSINESS_CREDENTIALS_TAG = "incorrect_business_credentials_tag";

	/**
	 * Bundle key for needUpdate, so unsaved edits keep the confirm menu after the fragment is
	 * recreated.
	 */
	private static final String NEED_UPDATE_KEY = "need_update_key";

	@InjectView(R.id.details_data)
	private LinearLayout dataParentView;

	@InjectView(R.id.details_buttons)
	private LinearLayout buttonsParentView;

	@InjectView(R.id.details_business)
	private Button businessProfileButton;

	@InjectView(R.id.details_private)
	private Button privateProfileButton;

	/**
	 * Profile of the current user, read again on each afterViews run; it selects the layouts,
	 * which fields are enabled and which profile button is active.
	 */
	private Profile profile;

	@Inject
	private LoginManager loginManager;

	@Inject
	private CreditCardManager creditCardManager;

	/**
	 * Each of these is null when the inflated layouts lack that field, so every use is guarded.
	 */
	private EditablePairView accountNumberView;
	private EditablePairView phoneView;
	private EditablePairView nameView;
	private EditablePairView emailView;

	private ClickablePairView ccView;
	private View ccViewDivider;

	/**
	 * True once any field's text has changed since the last load or finished request; it turns on
	 * the confirm menu and stops afterViews from writing stored values over the edits.
	 */
	private boolean needUpdate;

	/**
	 * Recreated on each afterViews run; it holds work that must wait until the fragment is
	 * resumed.
	 */
	private OnActivityResultWorkaround workaround;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The flag is restored before the view exists because afterViews reads it to decide
		// whether to overwrite the fields.
		restoreSavedInstanceState(savedInstanceState);
		return inflater.inflate(R.layout.f_profiles, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(NEED_UPDATE_KEY, needUpdate);
	}

	private void restoreSavedInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			needUpdate = savedInstanceState.getBoolean(NEED_UPDATE_KEY);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		afterViews();

		view.findViewById(R.id.details_business).setOnClickListener(this);
		view.findViewById(R.id.details_private).setOnClickListener(this);
	}

	protected void afterViews() {
		workaround = new OnActivityResultWorkaround(this);

		UserDetails userDetails = loginManager.getCurrentUser();
		profile = userDetails.getProfile();

        // layouts[0] goes into the data container and layouts[1] into the buttons container;
        // getLayouts makes the choice.
        final int[] layouts = getLayouts();
		getActivity().getLayoutInflater().inflate(layouts[0], dataParentView, true);
		getActivity().getLayoutInflater().inflate(layouts[1], buttonsParentView, true);

		this.accountNumberView = (EditablePairView)getView().findViewById(R.id.details_account_number);
		this.phoneView = (EditablePairView)getView().findViewById(R.id.details_phone);
		this.nameView = (EditablePairView)getView().findViewById(R.id.details_name);
		this.emailView = (EditablePairView)getView().findViewById(R.id.details_email);
		this.ccView = (ClickablePairView)getView().findViewById(R.id.details_cc);
		this.ccViewDivider = getView().findViewById(R.id.details_cc_divider);

		// A single watcher serves all fields, and the first edit in any of them raises needUpdate.
		TextWatcher textWatcher = new TextWatchAdapter() {
			public void afterTextChanged(Editable s) {
				needUpdate();
			}
		};

		if (nameView != null) {
			// Values are set before the watcher is attached, so filling a field does not count as
			// an edit; after a restore with pending edits, the fields are left as they are.
			if (!needUpdate) {
				nameView.setValue(userDetails.getName());
			}

			nameView.setOnTextChangeListener(textWatcher);
		}

		if (phoneView != null) {
			if (!needUpdate) {
				phoneView.setValue(userDetails.getPhone());
			}

			phoneView.setOnTextChangeListener(textWatcher);
			// The phone is locked only for a PRIVATE profile that is logged in as PRIVATE, whose
			// login is that phone; an ANONYMOUS or logged-out PRIVATE user can type it.
			phoneView.setEnabled(profile != Profile.PRIVATE || !(loginManager.isLoggedInAs(profile)));
		}

		if (emailView != null) {
			if (!needUpdate) {
				emailView.setValue(userDetails.getEmail());
			}

			emailView.setOnTextChangeListener(textWatcher);
			// The email is locked for BUSINESS, whose login is the email (see createUserDetails).
			emailView.setEnabled(profile != Profile.BUSINESS);
		}

		if (accountNumberView != null) {
			if (!needUpdate) {
				accountNumberView.setValue(userDetails.getAuthenticationInfo().getAccountNumber());
			}

			accountNumberView.setOnTextChangeListener(textWatcher);
			// The account number is shown but is never editable here.
			accountNumberView.setEnabled(false);
		}

		if (ccView != null) {
			boolean businessAccountCanChooseMop = Configuration.getInstance().getBoolean("property_business_account_can_choose_mop", false);
			// A business user sees the card row only when property_business_account_can_choose_mop
			// is true, and the divider follows the row's visibility.
			if (profile == Profile.BUSINESS && !businessAccountCanChooseMop) {
				ccView.setVisibility(View.GONE);

				if(ccViewDivider != null ) {
					ccViewDivider.setVisibility(View.GONE);
				}

			} else {
				ccView.setVisibility(View.VISIBLE);

				if(ccViewDivider != null ) {
					ccViewDivider.setVisibility(View.VISIBLE);
				}
			}

			// The row is filled on every setup and again in onResume and onReceiveUpdate, so
			// returning from the card list shows the current cards.
			populateCreditCard();

			ccView.setOnPairClickListener(new ClickablePairView.OnPairClickListener() {

				@Override
				public void onPairClick(View pairView) {
					getNavigationManager().open(new NavigationToken(CreditCardListActivity.class));
				}
			});
		}


        // Each button layout holds only some of these buttons, so missing ones are skipped; all
        // clicks go to onClick.
        final int[] buttonsId = new int[] { R.id.details_login, R.id.details_logout,
				R.id.details_register, R.id.details_forgot, R.id.details_change_password, R.id.details_locale };

		for (int id : buttonsId) {
			View buttonView = getView().findViewById(id);
			if (buttonView != null) {
				buttonView.setOnClickListener(this);
			}
		}

		configureProfileButtons();
	}

	/**
	 * The menu is invalidated only on the change from false to true, so keystrokes after the first
	 * do nothing more.
	 */
	void needUpdate() {
		if (!needUpdate) {
			needUpdate = true;
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	@Override
	public int getOptionsMenuId() {
		// MENU_NO means no options menu while there is nothing to confirm.
		return needUpdate ? R.menu.ab_confirm : MENU_NO;
	}

	@Override
	public void onResume() {
		super.onResume();

		populateCreditCard();
		// Runs any tasks that were queued while the fragment was not resumed.
		workaround.onResume();
	}

	/**
	 * Example: one card shows its number, three cards show text_many_credit_cards formatted with
	 * 3, and no cards clears the value.
	 */
	private void populateCreditCard() {
		if (ccView != null) {
			List<CreditCard> creditCards = creditCardManager.getCreditCards();
			int count = creditCards.size();
			if (count == 1) {
				ccView.setValue(creditCards.get(0).getNumber());
			} else if (count > 1) {
				ccView.setValue(getString(R.string.text_many_credit_cards, count));
			} else {
				ccView.setValue(null);
			}
		}
	}

	private void configureProfileButtons() {
		TypedValue tv = new TypedValue();
		TypedArray ta = getActivity().obtainStyledAttributes(tv.data, new int[] {
				R.attr.profilesActiveButtonDrawable, R.attr.profilesPassiveButtonDrawable });

		// -1 is returned when the theme lacks the attribute.
		int active = ta.getResourceId(0, -1);
		int passive = ta.getResourceId(1, -1);

		ta.recycle();
		
		// ANONYMOUS and PRIVATE both mark the private button active with the check icon; only
		// BUSINESS marks the business button.
		if (profile == Profile.BUSINESS) {
			businessProfileButton.setBackgroundResource(active);
			businessProfileButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_confirm_small, 0, 0, 0);
			privateProfileButton.setBackgroundResource(passive);
			privateProfileButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			privateProfileButton.setBackgroundResource(active);
			privateProfileButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_confirm_small, 0, 0, 0);
			businessProfileButton.setBackgroundResource(passive);
			businessProfileButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		Button changeLocaleButton = (Button) getView().findViewById(R.id.details_locale);

		// The locale button stays visible only when property_allow_change_locale is true.
		if (!Configuration.getInstance().getBoolean("property_allow_change_locale", false)) {
			changeLocaleButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns {data layout, buttons layout}. ANONYMOUS always gets the private data layout and the
	 * logged-out buttons. PRIVATE gets the logged-in buttons only when logged in as PRIVATE.
	 * BUSINESS gets its own data layout and the logged-in buttons only when logged in; otherwise
	 * both ids are 0. Any other profile throws.
	 */
	private int[] getLayouts() {
        final int dataLayoutId;
        final int buttonsLayout;
		boolean loggedIn = loginManager.isLoggedInAs(profile);

		switch (profile) {
		case ANONYMOUS:
			dataLayoutId = getPrivateLayout();
			buttonsLayout = R.layout.v_pr_buttons_lo;
			break;
		case PRIVATE:
			dataLayoutId = getPrivateLayout();
			buttonsLayout = loggedIn ? R.layout.v_buttons_li : R.layout.v_pr_buttons_lo;
			break;
		case BUSINESS:
			if (loggedIn) {
				dataLayoutId = getBusinessDataLayout();
				buttonsLayout = R.layout.v_buttons_li;
			} else {
				dataLayoutId = 0;
				buttonsLayout = 0;
			}
			break;
		default:
			throw new IllegalArgumentException();
		}

		return new int[] { dataLayoutId, buttonsLayout };
	}

	/**
	 * Subclasses can override these two methods to supply other data layouts.
	 */
	protected int getPrivateLayout() {
		return R.layout.v_pr_data;
	}

	protected int getBusinessDataLayout() {
		return R.layout.v_bs_data_li;
	}

	/* Handlers */

	void switchToBusiness() {
		// Without a business login, the login dialog is shown instead of switching.
		if (!(loginManager.isLoggedInAs(Profile.BUSINESS))) {
			showDialog(LoginDialogFragment.create());
		} else {
			switchProfile(Profile.BUSINESS);
		}

	}

	void switchToPrivate() {
		// The fallbacks run in this order: an existing private login, then an anonymous profile if
		// the configuration can generate one, and otherwise the private login dialog.
		if (loginManager.isLoggedInAs(Profile.PRIVATE)) {
			switchProfile(Profile.PRIVATE);
		} else if (Configuration.getInstance().canGenerateAnonymous()) {
			switchProfile(Profile.ANONYMOUS);
		} else {
			showDialog(LoginPrivateDialogFragment.create());
		}
	}

	@Override
	public void onLoginClick(String phone, String password) {
		// An empty password is rejected before any validation or request; otherwise the phone
		// doubles as the login for a PRIVATE profile.
		if (StringUtilities.isNullOrEmpty(password)) {
			ValidationException ex = new ValidationException.Builder().addCode(ValidationException.ERROR_P_EMPTY_PASSWORD).build();
			showDialog(AlertDialogFragment.create(ex));
		} else {
			UserDetails userDetails = new UserDetails();
			userDetails.setPhone(phone);

			AuthenticationInfo authenticationInfo = new AuthenticationInfo();
			authenticationInfo.setLogin(phone);
			authenticationInfo.setPassword(password);
			authenticationInfo.setProfile(Profile.PRIVATE);

			userDetails.setAuthenticationInfo(authenticationInfo);

			try {
				loginManager.preloginValidation(userDetails);
				doLogin(userDetails);
			} catch (ValidationException e) {
				showDialog(new AlertDialogFragment.Builder().exception(e).build());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean handled;

		// Confirm saves the contact edits; other items go to the base class.
		switch (item.getItemId()) {
		case R.id.menu_confirm:
			updateContact();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	void updateContact() {
		// Does nothing when there are no pending edits. Checks run on phone, then email, then
		// name, and only the first failure is reported; the request is sent only when all three
		// pass, and only through doInternetRequiredOperation.
		if (needUpdate) {
			final UserDetails changes = createUserDetails(profile);

			if (!(BookingBusinessLogic.isPhoneValid(changes.getPhone()))) {
				showDialog(AlertDialogFragment.create(new ValidationException.Builder().addCode(ValidationException.ERROR_P_PHONE).build()));
			} else if (!(BookingBusinessLogic.isEmailValid(true, changes.getEmail()))) {
				showDialog(AlertDialogFragment.create(new ValidationException.Builder().addCode(ValidationException.ERROR_P_EMAIL).build()));
			} else if (!(BookingBusinessLogic.isNameValid(changes.getName()))) {
				showDialog(AlertDialogFragment.create(new ValidationException.Builder().addCode(ValidationException.ERROR_P_NAME).build()));
			} else {
				doInternetRequiredOperation(new Closure() {
					@Override
					public void call(Object... args) {
						// The progress dialog is dismissed later in onRequestFinished or
						// onRequestFail.
						showDialog(ProgressDialogFragment.createProgressDialog());
						Request request = BookingRequestFactory.updateContactRequest(changes);
						getBaseActivity().executeRequest(request, ProfilesFragment.this);
					}
				});
			}
		}
	}

	private void switchProfile(Profile profile) {
		// Compares against the login manager's current profile, so tapping the profile that is
		// already active sends nothing.
		if (loginManager.getCurrentUser().getProfile() != profile) {
			showDialog(ProgressDialogFragment.createProgressDialog());
			Request request = BookingRequestFactory.applyProfileRequest(profile);
			executeRequest(request, this);
		}
	}

	void loginPrivate() {
		try {
			// Validates the fields as a private login before asking for the password, which comes
			// back in onEnterPassword.
			loginManager.preloginValidation(createUserDetails(Profile.PRIVATE));
			showDialog(new PasswordDialogFragment());
		} catch (ValidationException e) {
			showDialog(AlertDialogFragment.create(e));
		}
	}

	void logout() {
		showDialog(ProgressDialogFragment.createProgressDialog());
		// Logs out of the profile shown on screen.
		Request request = BookingRequestFactory.logoutRequest(profile);
		executeRequest(request, this);
	}

	void register() {
		try {
			final UserDetails registerDetails = createUserDetails(Profile.PRIVATE);
			// Registration uses the typed fields as a PRIVATE user; on success, onRequestFinished
			// shows remind_password_send.
			loginManager.preregistrationValidation(registerDetails);
			showDialog(ProgressDialogFragment.createProgressDialog());
			Request request = BookingRequestFactory.registerUserRequest(registerDetails, null);
			executeRequest(request, this);
		} catch (ValidationException e) {
			showDialog(AlertDialogFragment.create(e));
		}

	}

	void remindPassword() {
		getNavigationManager().open(new NavigationToken(RemindPasswordActivity.class)
				.putParam("com.dalmerio.booking.android.extra.bookings_updated", phoneView.getValue()));
	}

	void changePassword() {
		getNavigationManager().open(new NavigationToken(ChangePasswordActivity.class)
				.putParam("com.dalmerio.booking.android.extra.profile", profile));
	}

	/* RequestCallback */

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		// Any finished request clears pending edits and hides the confirm menu, including after a
		// switch that rebuilds the fields.
		resetUpdateStatus();

		switch (request.getRequestType()) {
		case BookingRequestFactory.REQUEST_TYPE_LOGOUT:
			// When the logout leaves no correct authentication, sync is stopped and the
			// login/register screen opens as a new task that clears the back stack.
			if (!loginManager.getActiveAuthenticationInfo().isCorrect()) {
				((AndroidBookingApp) (getActivity().getApplication())).getSyncProcessor().postStop();
				getNavigationManager().open(new NavigationToken(LoginRegisterActivity.class),
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				break;
			}
			// still authenticated: refresh like the other profile changes
		case BookingRequestFactory.REQUEST_TYPE_LOGIN:
		case BookingRequestFactory.REQUEST_TYPE_APPLY_PROFILE:
			refreshLayout();
			dismissDialog(ProgressDialogFragment.class);
			break;
		case BookingRequestFactory.REQUEST_TYPE_REGISTER:
			dismissDialog(ProgressDialogFragment.class);
			showDialog(AlertDialogFragment.create(getString(R.string.remind_password_send)));
			break;
		case BookingRequestFactory.REQUEST_TYPE_UPDATE_CONTACT:
			dismissDialog(ProgressDialogFragment.class);
			break;
		default:
			// Request types that this fragment does not start are rejected.
			throw new IllegalArgumentException();
		}
	}

	void resetUpdateStatus() {
		if (needUpdate) {
			needUpdate = false;
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The watchers are detached from the old fields before those fields are removed; afterViews
	 * then inflates fresh layouts for the now-current profile and rebinds everything.
	 */
	private void refreshLayout() {
		if (accountNumberView != null) {
			accountNumberView.setOnTextChangeListener(null);
		}

		if (emailView != null) {
			emailView.setOnTextChangeListener(null);
		}

		if (phoneView != null) {
			phoneView.setOnTextChangeListener(null);
		}

		if (nameView != null) {
			nameView.setOnTextChangeListener(null);
		}

		dataParentView.removeAllViews();
		buttonsParentView.removeAllViews();

		afterViews();
	}

	@Override
	public void onRequestCommunicationError(Request request, BookingException ex) {
		// A business login rejected with an AuthenticationException gets the login error text and
		// the tagged alert, whose closing reopens the prefilled login dialog. Every other error,
		// including a rejected private login, falls through to the generic path; authentication
		// failures still carry the login error text there.
		switch (request.getRequestType()) {
		case BookingRequestFactory.REQUEST_TYPE_LOGIN:
			if (ex instanceof AuthenticationException) {
				ex.setCustomErrorMessage(getString(R.string.error_login));
				UserDetails details = request.getParcelable("com.dalmerio.booking.android.extra.user_details");
				if (details != null && details.getProfile() == Profile.BUSINESS) {
					dismissDialog(ProgressDialogFragment.class);
					showBusinessLoginFailedDialog(details, ex);
					resetUpdateStatus();
					break;
				}
			}
		default:
			onRequestFail(ex);
			break;
		}
	}

	private void onRequestFail(BookingException ex) {
		dismissDialog(ProgressDialogFragment.class);
		showDialog(AlertDialogFragment.create(ex));
		resetUpdateStatus();
	}

	@Override
	public void onRequestCustomError(Request request, Throwable throwable) {
		// The thrown detail is not shown; the user sees ERROR_UNKNOWN.
		BookingException ex = new BookingException.Builder().addCode(BookingException.ERROR_UNKNOWN).build();
		onRequestFail(ex);
	}

	/* OnPasswordEnterListener */

	@Override
	public void onEnterPassword(String password) {
		if (StringUtilities.isNullOrEmpty(password)) {
			ValidationException ex = new ValidationException.Builder().addCode(ValidationException.ERROR_P_EMPTY_PASSWORD).build();
			showDialog(AlertDialogFragment.create(ex));
		} else {
			// The login fields come from the screen, with the phone as login, plus the password
			// just entered.
			UserDetails userDetails = createUserDetails(Profile.PRIVATE);
			userDetails.getAuthenticationInfo().setPassword(password);
			doLogin(userDetails);
		}
	}

	private void doLogin(UserDetails details) {
		showDialog(ProgressDialogFragment.createProgressDialog());
		Request request = BookingRequestFactory.loginRequest(details);
		executeRequest(request, ProfilesFragment.this);
	}

	/* View.OnClickListener */

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.details_business:
			switchToBusiness();
			break;
		case R.id.details_private:
			switchToPrivate();
			break;
		case R.id.details_login:
			loginPrivate();
			break;
		case R.id.details_logout:
			logout();
			break;
		case R.id.details_register:
			register();
			break;
		case R.id.details_forgot:
			remindPassword();
			break;
		case R.id.details_change_password:
			changePassword();
			break;
		case R.id.details_locale:
			showLocalePicker();
			break;
		default:
			throw new IllegalArgumentException();
		}

	}

	private void showLocalePicker() {
		showDialog(LocalePickerDialogFragment.createChangeDialog());
	}

	/* Common */

	private UserDetails createUserDetails(Profile profile) {
        // Collects only the fields present in the layout; the login is the phone for PRIVATE and
        // the email for BUSINESS, and stays unset for ANONYMOUS.
        final AuthenticationInfo authenticationInfo = new AuthenticationInfo();
		authenticationInfo.setProfile(profile);

        final UserDetails userDetails = new UserDetails();
		userDetails.setAuthenticationInfo(authenticationInfo);

		if (accountNumberView != null) {
			authenticationInfo.setAccountNumber(accountNumberView.getValue());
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
		case PRIVATE:
			authenticationInfo.setLogin(userDetails.getPhone());
			break;
		case BUSINESS:
			authenticationInfo.setLogin(userDetails.getEmail());
			break;
		}

		return userDetails;
	}

	@Override
	public void onLoginClick(String account, String email, String password) {
		// For a business login the email is the login, and the account number travels with it. A
		// validation failure uses the same alert as a rejected login, so the dialog reopens with
		// these values.
		final Profile loginAs = Profile.BUSINESS;

        final UserDetails userDetails = new UserDetails();
		userDetails.setEmail(email);
		userDetails.setAuthenticationInfo(new AuthenticationInfo(email, password, account, loginAs));

		try {
			loginManager.preloginValidation(userDetails);
			doLogin(userDetails);
		} catch (ValidationException e) {
			showBusinessLoginFailedDialog(userDetails, e);
		}
	}

	private void showBusinessLoginFailedDialog(UserDetails userDetails, BookingException ex) {
		AlertDialogFragment alertDialogFragment = AlertDialogFragment.create(ex);
		// The auth info is attached as a transient argument, which is read back in onClose.
		if (userDetails != null) {
            final Bundle transientArg = new Bundle();
			transientArg.putParcelable(ARG_AUTH_INFO, userDetails.getAuthenticationInfo());
			alertDialogFragment.setTransientArgument(transientArg);
		}
		showDialog(alertDialogFragment, INCORRECT_BUSINESS_CREDENTIALS_TAG);
	}

	/**
	 * Button clicks need no handling here; only the closing of the tagged alert matters.
	 */
	@Override
	public void onClick(DialogFragment dialog, String dialogTag, int button) {
	}

	@Override
	public void onClose(DialogFragment dialog) {
		// Only the business-credentials alert is acted on, and closing it reopens the login
		// dialog.
		if (INCORRECT_BUSINESS_CREDENTIALS_TAG.equals(dialog.getTag())) {
            final AlertDialogFragment ab = (AlertDialogFragment) dialog;
			showLoginDialogWithPredefinedData(ab.getTransientArgument());
		}
	}

	private void showLoginDialogWithPredefinedData(Bundle data) {
        // The account number, the login (the email) and the password are put back into the login
        // dialog; when the entry is missing, a warning is logged and no dialog is shown.
        final AuthenticationInfo authenticationInfo = data.getParcelable(ARG_AUTH_INFO);
		if (authenticationInfo != null) {
			showDialog(LoginDialogFragment.createLoginOrRegister(LoginDialogFragment.DIALOG_LOGIN,
					authenticationInfo.getAccountNumber(), authenticationInfo.getLogin(), authenticationInfo.getPassword()));
		} else {
			ApplicationLog.w(TAG, "Can't restore business login dialog. Bundle is empty");
		}
	}

	@Override
	public void onReceiveUpdate(String action) {
		populateCreditCard();
	}
	
	private static final int REQUEST_CODE_REGISTER = 10;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for REQUEST_CODE_REGISTER go to the business login flow; all others go to the
		// base class.
		switch (requestCode) {
		case REQUEST_CODE_REGISTER:
			loginBusinessAfterRegistration(resultCode, data);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	void loginBusinessAfterRegistration(int resultCode, final Intent data) {
		// Only a successful result prefills the login dialog, from the returned extras read under
		// ARG_AUTH_INFO. The work is posted because an activity result can arrive before the
		// fragment is resumed, and it then waits for onResume.
		if (resultCode == Activity.RESULT_OK) {
			workaround.post(new Runnable() {
				@Override
				public void run() {
					showLoginDialogWithPredefinedData(data.getExtras());
				}
			});
		}
	}

	@Override
	public void onSwitchToMe(Fragment previousFragment) {
	}

	@Override
	public void onSwitchToNext(Fragment nextFragment) {
		// Hides the soft keyboard when navigating away, so it does not stay over the next screen.
		Utilities.hideKeyboard(getActivity());
	}

	/**
	 * Defers runnables until the fragment resumes: post runs a task at once when the fragment is
	 * resumed and otherwise queues it, and onResume runs the queue in order and then empties it.
	 */
	private static class OnActivityResultWorkaround {
		private List<Runnable> tasks = new ArrayList<Runnable>(2);
		private BaseFragment fragment;

		private OnActivityResultWorkaround(BaseFragment fragment) {
			this.fragment = fragment;
		}

		public void post(Runnable r) {
			if (fragment.isResumed()) {
				r.run();
			} else {
				tasks.add(r);
			}
		}

		public void onResume() {
			for (Runnable r : tasks) {
				r.run();
			}

			tasks.clear();
		}
	}
}
