/*
 * Defines the three user profiles. Each has an integer code, a property prefix and the storage
 * keys for that profile's name, phone, email, password, logged-in flag and account number.
 * ANONYMOUS has no logged-in key or account-number key, and PRIVATE has no account-number key, so
 * those getters return null. Parcels carry only the code, which the creator passes to
 * Utilities.lookupEnumBy together with the field name "code".
 */
package com.valmelia.booking.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valmelia.booking.lib.utils.Utilities;

public enum Profile implements Parcelable{
	ANONYMOUS(1, ".an_name", ".an_phone", ".an_email", ".an_pswd", null, null, ".an"),
	PRIVATE(2, ".pr_name", ".pr_phone", ".pr_email", ".pr_pswd", ".pr_logged_in", null, ".pr"),
	BUSINESS(3, ".bs_name", ".bs_phone", ".bs_email", ".bs_pswd", ".bs_logged_in", ".bs_number", ".bs");

	private String phoneKey;
	private String nameKey;
	private String emailKey;
	private String passwordKey;
	private String loggedInKey;
	private String accountNumberKey;
	private String propertyPrefix;
	private int code;

	Profile(int code, String nameKey, String phoneKey, String emailKey, String passwordKey, String loggedInKey, String accountNumberKey, String propertyPrefix) {
		this.code = code;
		this.phoneKey = phoneKey;
		this.nameKey = nameKey;
		this.emailKey = emailKey;
		this.passwordKey = passwordKey;
		this.loggedInKey = loggedInKey;
		this.accountNumberKey = accountNumberKey;
		this.propertyPrefix = propertyPrefix;
	}

	public String getPhoneKey() {
		return phoneKey;
	}

	public String getNameKey() {
		return nameKey;
	}

	public String getEmailKey() {
		return emailKey;
	}

	public String getPasswordKey() {
		return passwordKey;
	}

	public int code() {
		return code;
	}
	
	public String getLoggedInKey() {
		return loggedInKey;
	}

	public String getPropertyPrefix() {
		return propertyPrefix;
	}
	
	/**
	 * Picks which stored value identifies the user. BUSINESS logs in by its email key and PRIVATE
	 * by its phone key. ANONYMOUS falls back to a fixed key that is not among the keys given to
	 * its constructor.
	 */
	public String getLoginKey() {
		if (this == BUSINESS) {
			return getEmailKey();
		}
		if (this == PRIVATE) {
			return getPhoneKey();
		}
		return ".an_login";
	}

	public String getAccountNumberKey() {
		return accountNumberKey;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the code is written; for example, BUSINESS writes 3.
		dest.writeInt(code());
		
	}
	
	public static final Creator<Profile> CREATOR = new Creator<Profile>() {
		public Profile[] newArray(int size) {
			return new Profile[size];
		}

		public Profile createFromParcel(Parcel source) {
			return Utilities.lookupEnumBy(Profile.class, "code", source.readInt());
		}
	};
}
