/*
 * Keeps each profile's user data in private shared preferences and holds the active profile's
 * details in memory as currentUser, which the constructor loads from the stored ".profile_type"
 * code. login, logout, applyProfile and profileChanged pair WsClient calls with preference edits,
 * and they rebuild currentUser from preferences after the edits are committed. applyProfile swaps
 * an unlogged private profile for the anonymous one. If authentication then fails, it either keeps
 * the anonymous details or logs the profile out. Logging out also deletes that profile's database
 * rows and synced properties. read and write route serialized settings through the active
 * profile's prefix, so a profile switch changes which settings they see.
 */
package com.valmelia.booking.lib.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.exception.CommunicationException;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.AuthenticationInfo;
import com.valmelia.booking.lib.model.BookingService;
import com.valmelia.booking.lib.model.Contact;
import com.valmelia.booking.lib.model.GratuitiesSettings;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.model.ReferenceType;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.AuthDataStorage;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.services.merge.EverythingMerger;
import com.valmelia.booking.lib.services.sync.SyncProcessor;
import com.valmelia.booking.lib.services.sync.SyncStatistic;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.preference.BPreferences;
import com.valmelia.booking.lib.store.preference.PreferenceWriter;
import com.valmelia.booking.lib.store.preference.SerializableToPreferences;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.cache.StrongReferenceCache;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton whose AuthDataStorage methods let the network layer read and save the credentials of
 * the active profile.
 */
@Singleton
public class LoginManager implements AuthDataStorage {

	private static final String TAG = StringUtilities.tag(LoginManager.class);

	@Inject
	private CreditCardManager creditCardManager;
	
	@Inject
	private WsClient client;

	@Inject
	private BookingDataBaseHelper dataBaseHelper;
	
	@Inject
	private BookingPropertiesProvider propertiesProvider;
	
	/**
	 * Private preferences named by BPreferences.PREFERENCES; they hold every profile's name,
	 * phone, email, login, password, account number and logged-in flag, plus the ".profile_type"
	 * code of the active profile.
	 */
	private SharedPreferences preferences;

	/**
	 * Wraps the same preferences and reads, writes and cleans serialized settings under a
	 * profile's property prefix.
	 */
	private PreferenceWriter preferenceWriter;

	private Context context;

	private Configuration configuration;

	/**
	 * Set by initializeProperties and never null afterwards, since createUserDetails always
	 * returns a new object; replaced through setCurrentUser after preference commits.
	 */
	private UserDetails currentUser;

	

	@Inject
	public LoginManager(Context context) {
		// Guice injects the annotated fields only after this constructor returns, so the setup
		// below may use preferences and configuration but not client, creditCardManager or
		// propertiesProvider.
		this.context = context;

		configuration = Configuration.getInstance();

		initializeProperties(context);
	}

	private void initializeProperties(Context context) {
		preferences = context.getSharedPreferences(
				BPreferences.PREFERENCES, Context.MODE_PRIVATE);
		preferenceWriter = new PreferenceWriter(preferences);		
		
		// Logs every stored entry except the password keys of all profiles.
		logPreferences();

        Profile currentProfile = parseCurrentProfile();
		
		UserDetails currentDetails = createUserDetails(currentProfile);
		// Anonymous details may legitimately lack credentials, so only other profiles get a
		// warning; the user is set either way.
		if(!currentDetails.getAuthenticationInfo().isCorrect()){
		    if(currentProfile != Profile.ANONYMOUS){
		        ApplicationLog.w(TAG, "Authentication info is incorrect for some reason.");
		    }
		}
		setCurrentUser(currentDetails);
	}

	
	
	/**
	 * Authenticates on the server first, stores the details as that profile's logged-in user, then
	 * makes the profile active through applyProfileInRuntime, which authenticates a second time.
	 */
	public void login(UserDetails details) throws CommunicationException {
		Profile profile = details.getProfile();

		// Only PRIVATE and BUSINESS may log in; anything else throws before any network call.
		if (profile != Profile.PRIVATE && profile != Profile.BUSINESS)
			throw new IllegalArgumentException();

		try {
			// If this throws, nothing has been written yet, so stored preferences stay as they
			// were.
			Contact profileData = client.authenticate(details.getAuthenticationInfo());
			
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(profile.getLoggedInKey(), true);
			// Writes the submitted phone, email, name and credentials; values from the server
			// contact then overwrite the name and either the email or the phone in the same
			// editor.
			fillUserDetails(details, editor);

			if (profileData != null) {
				editor.putString(profile.getNameKey(), profileData.getFullName());
				if (profile == Profile.PRIVATE) {
					editor.putString(profile.getEmailKey(), profileData.getEmail());

				} else {
					// Business profiles take a phone rather than an email from the server contact.
					editor.putString(profile.getPhoneKey(), profileData.getAnyValidPhone());
				}
			}

			if (details.getProfile() == Profile.PRIVATE) {
				String anonymousPhone = getPreferenceString(Profile.ANONYMOUS.getPhoneKey());
				String privatePhone = details.getPhone();
				
				// privatePhone is the phone of this login, the one the editor is about to store.
				if (Utilities.safeEquals(anonymousPhone, privatePhone)) {
					// When the anonymous phone matches, the anonymous name, phone and email are
					// removed in the same commit as the private login; for example, anonymous
					// phone 555 and private phone 555 clear all three anonymous keys.
					writePreferenceString(editor, Profile.ANONYMOUS.getPhoneKey(), null);
					writePreferenceString(editor, Profile.ANONYMOUS.getEmailKey(), null);
					writePreferenceString(editor, Profile.ANONYMOUS.getNameKey(), null);
				}
			}

			// The commit must precede applyProfileInRuntime because applyProfile reads the
			// logged-in flag and credentials back from preferences through isLoggedInAs and
			// createUserDetails.
			editor.commit();
			applyProfileInRuntime(details.getProfile());
		} catch (CommunicationException ce) {
			// re-establish the session of the current user before rethrowing
			restoreSessionOnServer();
			throw ce;
		}
	}
	
		
	/**
	 * Chooses the fallback profile. BUSINESS falls back to a logged-in PRIVATE. PRIVATE falls back
	 * to a logged-in BUSINESS only when anonymous generation is off. Otherwise the fallback is
	 * ANONYMOUS if it can be generated. For example, logging out BUSINESS with PRIVATE not logged
	 * in and anonymous allowed gives ANONYMOUS.
	 */
	public void logout(Profile profile) throws CommunicationException {
		Profile newProfile = null;
		if (profile == Profile.BUSINESS && isLoggedInAs(Profile.PRIVATE)){
			newProfile = Profile.PRIVATE;
		} else if(!configuration.canGenerateAnonymous() && profile == Profile.PRIVATE && isLoggedInAs(Profile.BUSINESS)) {
			newProfile = Profile.BUSINESS;
		} else if(configuration.canGenerateAnonymous()){
			newProfile = Profile.ANONYMOUS;
		}
		

		SharedPreferences.Editor editor = preferences.edit();
		writePreferenceString(editor, profile.getPasswordKey(), null);
		// Putting a null string removes the key, so the boolean logged-in flag written by login is
		// dropped and isLoggedInAs then returns false for this profile.
		writePreferenceString(editor, profile.getLoggedInKey(), null);
		writePreferenceString(editor, profile.getPhoneKey(), null);
		writePreferenceString(editor, profile.getEmailKey(), null);
		writePreferenceString(editor, profile.getNameKey(), null);
		writePreferenceString(editor, profile.getAccountNumberKey(), null);
		
		// Synced properties are cleaned under the prefix of the profile being logged out, which may
		// differ from the current user's.
		preferenceWriter.clean(editor, profile.getPropertyPrefix(), new SyncStatistic());
		
		editor.commit();
		// Runs after the commit and disposes the statistic that ObtainEverythingRequestProcessor
		// keeps for this manager.
		SyncStatistic ss = ObtainEverythingRequestProcessor.getSyncStatistic(this);
		ss.disposeStatistic();
		// Database rows of the logged-out profile are removed before any other profile becomes
		// active.
		clearProfile(profile);

		if (newProfile != null) {
			applyProfileInRuntime(newProfile);
		}else{
			// With no fallback, currentUser is rebuilt from the stored profile code, which
			// parseCurrentProfile resets to the default if it is missing or unusable.
			setCurrentUser(createUserDetails(parseCurrentProfile()));
		}
	}

	/**
	 * The code is stored as a decimal string. An absent, empty or non-numeric value, or a lookup
	 * that yields null, is replaced by the default profile. That default is written back, so later
	 * reads agree.
	 */
	private Profile parseCurrentProfile() {
	    String val = preferences.getString(".profile_type", null);
        Profile profile = null;
        if(!StringUtilities.isNullOrEmpty(val)){
            try{
                profile = Utilities.lookupEnumBy(Profile.class, "code", Integer.parseInt(val));
            }catch(NumberFormatException nfe){
                ApplicationLog.w(TAG, "unknown profile type in preferences", nfe);
            }
        }
        
        if(profile == null){
            profile = getDefaultProfile();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(".profile_type", String.valueOf(profile.code()));
            editor.commit();
        }
        return profile;
    }

    @Override
	public void onUpgradeDataStorage() {
		SharedPreferences.Editor editor = preferences.edit();

		for (Profile profile : Profile.values()) {
			preferenceWriter.clean(editor, profile.getPropertyPrefix(),  new SyncStatistic());
		}

		editor.commit();
	}	
	
	@Override
	public void clearProfile(Profile profile){
		// reset shared entities and delete the rows of the given profile
		try {
			for (Class clazz : dataBaseHelper.getStorableEntities()) {
				Dao dao = dataBaseHelper.getDao(clazz);
				if (BookingService.class.equals(clazz)) {
					UpdateBuilder updateBuilder = dao.updateBuilder();
					updateBuilder.updateColumnValue("account_id", -1);
					updateBuilder.updateColumnValue("active", false);
					updateBuilder.update();
				} else if (ReferenceType.class.equals(clazz)) {
					UpdateBuilder updateBuilder = dao.updateBuilder();
					updateBuilder.updateColumnValue("account_id", -1);
					updateBuilder.update();
				}else {
					DeleteBuilder deleteBuilder = dao.deleteBuilder();
					deleteBuilder.where().eq("account_id", new SelectArg(Integer.valueOf(profile.code())));
					deleteBuilder.delete();
				}
			}
			
			// Listeners for the address mask are notified because address rows may have been
			// deleted above.
			sendAddressesUpdatedBroadcast();
			
		} catch (SQLException e) {
			ApplicationLog.e(TAG, "error", e);
		}
				
	}
	
	private void sendAddressesUpdatedBroadcast() {
		new SyncProcessor.SyncNotificator(context).sendBroadcastNotification(EverythingMerger.ADDRESS_MASK);
	}
	
	/**
	 * Re-logs in the user who is still current after a failed login; its own failure is only
	 * logged, so the caller rethrows the original exception.
	 */
	private void restoreSessionOnServer() {
		try {
			if (currentUser.getAuthenticationInfo().isCorrect())
				createSessionOnServer(currentUser);
		} catch (CommunicationException e) {
			// only logged
			ApplicationLog.w(TAG, "can't restore session on server");
		}
	}
	
	private void createSessionOnServer(UserDetails userDetails) throws CommunicationException{
		client.login(userDetails.getAuthenticationInfo());
	}
	

	public UserDetails getCurrentUser() {
		return currentUser;
	}

	/**
	 * ANONYMOUS always counts as logged in; other profiles need the flag that login stores.
	 */
	public boolean isLoggedInAs(Profile profile) {
		return profile == Profile.ANONYMOUS || preferences.getBoolean(profile.getLoggedInKey(), false);
	}

	public void applyProfileInRuntime(Profile profile) throws CommunicationException {
		applyProfile(profile);
	}

	private void applyProfile(Profile profile) throws CommunicationException {
		// An unlogged PRIVATE profile is swapped for ANONYMOUS, while an unlogged BUSINESS profile
		// is rejected with IllegalArgumentException.
		if (!isLoggedInAs(profile)) {
			if (profile == Profile.PRIVATE)
				profile = Profile.ANONYMOUS;
			else if (profile == Profile.BUSINESS) {
				throw new IllegalArgumentException("Can't apply profile " + profile + ", b/c it hasn't logged in.");
			}
		}

		final String tag = TAG + "[applyProfile(" + profile + ")]";
		
		UserDetails details = createUserDetails(profile);
		try {
			Contact contact = client.authenticate(details.getAuthenticationInfo());
			ApplicationLog.d(tag, "finish applying profile");

			finishAuthentication(details, contact);			
		} catch (CommunicationException e) {
			// The anonymous profile is still finished with an empty contact, so it becomes active
			// even offline. Other profiles are logged out, and logout then applies its own
			// fallback.
			if (profile == Profile.ANONYMOUS) {
				finishAuthentication(details, new Contact());
			} else {
				logout(profile);
			}
		}
	}
	
	
	/**
	 * currentUser still holds the previous profile here, so the comparison detects a switch. On a
	 * switch the cached sync statistic and the old profile's credit cards are dropped before the
	 * new contact's card is saved.
	 */
	private void finishAuthentication(UserDetails details, Contact contact) {		
		Profile profile = details.getProfile();
		if(profile != getCurrentUser().getProfile()){
			StrongReferenceCache.getInstance().removeFromCache(SyncStatistic.KEY);
			creditCardManager.cleanCreditCards(getCurrentUser().getProfile());
		}
		
		creditCardManager.saveCreditCard(contact.getCreditCard());
		
		SharedPreferences.Editor editor = preferences.edit();
		// Persisting the active profile code lets the next construction restore the same profile.
		editor.putString(".profile_type", String.valueOf(profile.code()));
		editor.commit();
		
		setCurrentUser(details);
		
		GratuitiesSettings gratuitiesSettings = contact.getGratuitiesSettings();
		if (gratuitiesSettings != null) {
			propertiesProvider.setGratuitiesSettings(gratuitiesSettings);
		}
	}

	/**
	 * Built only from preferences; a missing entry leaves the field null, so an unlogged profile
	 * yields empty details rather than an error.
	 */
	public UserDetails createUserDetails(Profile profile) {
		UserDetails user = new UserDetails();
		user.setName(getPreferenceString(profile.getNameKey()));
		user.setPhone(getPreferenceString(profile.getPhoneKey()));
		user.setEmail(getPreferenceString(profile.getEmailKey()));
		user.setAuthenticationInfo(createAuthenticationInfo(profile));
		
		return user;
	}

	public AuthenticationInfo createAuthenticationInfo(Profile profile) {
		return new AuthenticationInfo(getPreferenceString(profile.getLoginKey()),
				getPreferenceString(profile.getPasswordKey()),
				getPreferenceString(profile.getAccountNumberKey()), profile);
	}

	private String getPreferenceString(String key) {
	    return getPreferenceString(key, null);
	}
	
	private String getPreferenceString(String key, String defaultValue) {
		// A null key, meaning the profile has no such field, yields defaultValue; a present key
		// with no stored value yields null, not defaultValue.
		return key != null ? preferences.getString(key, null) : defaultValue;
	}

	/**
	 * Null keys are skipped, so profiles without a given field are never touched.
	 */
	private static void writePreferenceString(SharedPreferences.Editor editor, String key, String value){
		if(key != null){
			editor.putString(key, value);
		}
	}

	

	/**
	 * currentUser is refreshed only when the saved profile is active, and it is rebuilt from
	 * preferences rather than taken from the passed object.
	 */
	public void saveUserDetails(UserDetails details) {
		Profile profile = details.getProfile();
		
		SharedPreferences.Editor editor = preferences.edit();		
		fillUserDetails(details, editor);
		editor.commit();

		if (profile == getCurrentUser().getProfile()) {
			setCurrentUser(createUserDetails(profile));
		}

		logPreferences();
	}

	private void logPreferences() {
		// Copied so password entries can be removed for logging without touching the stored
		// preferences.
		Map<String, Object> values = new HashMap<String, Object>(preferences.getAll());
		for (Profile profile : Profile.values()) {
			String key = profile.getPasswordKey();
			if (key != null) {
				values.remove(key);
			}
		}
		ApplicationLog.d(TAG, values.toString());
	}

	private void fillUserDetails(UserDetails details, SharedPreferences.Editor editor) {
		Profile profile = details.getProfile();
		writePreferenceString(editor, profile.getPhoneKey(), details.getPhone());
		writePreferenceString(editor, profile.getEmailKey(), details.getEmail());
		writePreferenceString(editor, profile.getNameKey(), details.getName());
		fillAuthenticationInfo(details.getAuthenticationInfo(), editor);
	}

	/**
	 * An empty login or password leaves the stored one unchanged, while the account number is
	 * always written, and a null account number removes the entry.
	 */
	private void fillAuthenticationInfo(AuthenticationInfo authenticationInfo, SharedPreferences.Editor editor) {
		Profile profile = authenticationInfo.getProfile();
		writePreferenceString(editor, profile.getAccountNumberKey(), authenticationInfo.getAccountNumber());

		String login = authenticationInfo.getLogin();
		if (!StringUtilities.isNullOrEmpty(login)) {
			writePreferenceString(editor, profile.getLoginKey(), authenticationInfo.getLogin());
		}
		String password = authenticationInfo.getPassword();
		if (!StringUtilities.isNullOrEmpty(password)) {
			writePreferenceString(editor, profile.getPasswordKey(), authenticationInfo.getPassword());
		}
	}

	/**
	 * Collects every failing rule into one ValidationException. PRIVATE needs a name and a valid
	 * phone, with email optional. BUSINESS needs a name, an account number and a valid email, with
	 * phone optional. ANONYMOUS is checked only for a name.
	 */
	public void preregistrationValidation(UserDetails userDetails) throws ValidationException {
		String name = userDetails.getName();
		String phone = userDetails.getPhone();
		String email = userDetails.getEmail();

		ValidationException.Builder veb = null;

		if (StringUtilities.isNullOrEmpty(name)) {
			veb = initIfNeed(veb);
			veb.addCode(ValidationException.ERROR_P_NAME);
		}

		if (userDetails.getProfile() == Profile.PRIVATE) {
			if (StringUtilities.isNullOrEmpty(phone)) {
				veb = initIfNeed(veb);
				veb.addCode(ValidationException.ERROR_P_EMPTY_PHONE);
			}
			if (!BookingBusinessLogic.isPhoneValid(phone)) {
				veb = initIfNeed(veb);
				veb.addCode(ValidationException.ERROR_P_PHONE);
			}
			if (!StringUtilities.isNullOrEmpty(email)
					&& !BookingBusinessLogic.isEmailValid(false, email)) {
				veb = initIfNeed(veb);
				veb.addCode(ValidationException.ERROR_P_EMAIL);
			}
		} else if (userDetails.getProfile() == Profile.BUSINESS) {
			String accountNumber = userDetails.getAuthenticationInfo()
					.getAccountNumber();

			if (!StringUtilities.isNullOrEmpty(phone) && !BookingBusinessLogic.isPhoneValid(phone)) {
				veb = initIfNeed(veb);
				veb.addCode(ValidationException.ERROR_P_PHONE);
			}
			if (StringUtilities.isNullOrEmpty(accountNumber)) {
				veb = initIfNeed(veb);
				veb.addCode(ValidationException.ERROR_P_AC_NUMBER);
			}
			if (!BookingBusinessLogic.isEmailValid(false, email)) {
				veb = initIfNeed(veb);
				veb.addCode(ValidationException.ERROR_P_EMAIL);
			}
		}

		if (veb != null)
			throw veb.build();
	}

	/**
	 * Creates the builder lazily, so valid input never allocates one; callers must reassign the
	 * returned value.
	 */
	private static ValidationException.Builder initIfNeed(
			ValidationException.Builder veb) {
		if (veb == null) {
			veb = new ValidationException.Builder();
		}
		return veb;
	}

	/**
	 * BUSINESS needs an account number, a valid email and a password, PRIVATE only a valid phone;
	 * any other profile passes.
	 */
	public void preloginValidation(UserDetails details) throws ValidationException{
		ValidationException.Builder veb = null;
		Profile profile = details.getProfile();

		if (profile == Profile.BUSINESS) {
			String accountNumber = details.getAuthenticationInfo().getAccountNumber();
			String email = details.getEmail();
			String password = details.getAuthenticationInfo().getPassword();

			if (StringUtilities.isNullOrEmpty(accountNumber)) {
				veb = initIfNeed(veb);
				veb.addCode(ValidationException.ERROR_P_AC_NUMBER);
			}
			if (!BookingBusinessLogic.isEmailValid(false, email)) {
				veb = initIfNeed(veb);
				veb.addCode(ValidationException.ERROR_P_EMAIL);
			}
			if (StringUtilities.isNullOrEmpty(password)) {
				veb = initIfNeed(veb);
				veb.addCode(ValidationException.ERROR_P_EMPTY_PASSWORD);
			}
		} else if (profile == Profile.PRIVATE) {

			String phone = details.getPhone();
			if (!BookingBusinessLogic.isPhoneValid(phone)) {
				veb = initIfNeed(veb);
				veb.addCode(ValidationException.ERROR_P_PHONE);
			}
		}
		if (veb != null)
			throw veb.build();
	
	}

	/**
	 * Persists edits made directly on the currentUser object, writing its phone, email, name and
	 * credentials.
	 */
	public void applyProfileChanges() {
		SharedPreferences.Editor editor = preferences.edit();
		fillUserDetails(currentUser, editor);
		editor.commit();
	}

	/**
	 * The contact update is sent as the changed profile. For a profile other than the active one,
	 * a temporary session is opened first, anonymous if PRIVATE is not logged in. The finally
	 * block then reopens the active profile's session even when the update fails. Anonymous
	 * changes are only saved locally.
	 */
	public void profileChanged(UserDetails changes) throws CommunicationException {
		boolean refreshSession = false;
		Profile changedProfile = changes.getProfile();
		Profile currentProfile = getCurrentUser().getProfile();
		
		try {
			boolean needUpdateOnServer = changedProfile != Profile.ANONYMOUS;
			if(needUpdateOnServer){
				if(changedProfile != currentProfile){
				    Profile newSessionAs;
					if(changedProfile == Profile.PRIVATE && !isLoggedInAs(Profile.PRIVATE)){
	                    newSessionAs = Profile.ANONYMOUS;
	                }else{
	                    newSessionAs = changedProfile;
	                }
					refreshSession = true;
					createSessionOnServer(createUserDetails(newSessionAs));
				}

				Contact contact = new Contact();
				contact.setFullName(changes.getName());
				contact.setEmail(changes.getEmail());
				contact.setMobilePhone(changes.getPhone());
				client.updateContact(contact);
			}
			
			// Reached only after the server accepted the update; a CommunicationException skips
			// the local save.
			saveUserDetails(changes);
		} finally {
			if (refreshSession) {
				createSessionOnServer(createUserDetails(currentProfile));
			}
		}
	}

	/**
	 * The server call comes first, so the new password is stored only if it succeeds; for the
	 * active profile currentUser is reloaded and a session opened with the new credentials.
	 */
	public void changePassword(Profile profile, String password) throws CommunicationException {
		
		String accountNumber = getPreferenceString(profile.getAccountNumberKey());
		String phone = getPreferenceString(profile.getPhoneKey());
		String email = getPreferenceString(profile.getEmailKey());
		
		client.changePassword(accountNumber, phone, email, password);

		SharedPreferences.Editor editor = preferences.edit();
		writePreferenceString(editor, profile.getPasswordKey(), password);
		editor.commit();
		
		if (getCurrentUser().getProfile() == profile) {
			setCurrentUser(createUserDetails(profile)); // reload so the current user holds the new password
			createSessionOnServer(currentUser);
		}
	}

	/**
	 * Uses the active profile's prefix, so the result depends on which profile currentUser holds.
	 */
	public void read(SerializableToPreferences serializable) {
		preferenceWriter.read(getCurrentUser().getProfile().getPropertyPrefix(), serializable);
	}

	public void write(SerializableToPreferences serializable) {
		preferenceWriter.write(getCurrentUser().getProfile().getPropertyPrefix(), serializable);
	}


	public void setCurrentUser(UserDetails currentUser) {
		this.currentUser = currentUser;
	}

	@Override
	public AuthenticationInfo getActiveAuthenticationInfo() {
		return getCurrentUser().getAuthenticationInfo();
	}

	@Override
	public void saveAuthenticationInfo(AuthenticationInfo info) {
		UserDetails cUser = getCurrentUser();
		if(cUser.getProfile() == info.getProfile()){
			cUser.setAuthenticationInfo(info);
		}
		SharedPreferences.Editor editor = preferences.edit();
		fillAuthenticationInfo(info, editor);		
		editor.commit();
	}
	
	private Profile getDefaultProfile(){
	    return configuration.canGenerateAnonymous() ? Profile.ANONYMOUS : Profile.PRIVATE;
	}
	
	/**
     * Switch to anonymous without changes in prefs for previous profile.
     */
	public void switchToAnonymous(){
	    SharedPreferences.Editor editor = preferences.edit();
        editor.putString(".profile_type", String.valueOf(Profile.ANONYMOUS.code()));
        editor.commit();
        // Only the stored profile code and currentUser change; no server session is opened here.
        setCurrentUser(createUserDetails(Profile.ANONYMOUS));
	}
	
	/**
     * @return true if authenticationInfo is set up;
     * 
     *         true if {@link Configuration#canGenerateAnonymous()} is true;
     */

	public boolean hasCorrectAuthInfo(){
	    // When credentials are incomplete and anonymous is allowed, this switches to anonymous and
	    // returns true whatever the anonymous credentials hold.
	    boolean has = currentUser.getAuthenticationInfo().isCorrect();
	    if(!has && configuration.canGenerateAnonymous()){
	        switchToAnonymous();
	        has = true;
	    }
	    return has;
	}
}
