/*
 * Carries login credentials, an account number, the app version and a user profile, with a flag
 * for whether the server has accepted them. Gson sends the four fields that have SerializedName
 * under those names, while profile and the flag carry CustomJsonRule instead. The object moves
 * between Android components as a Parcel whose six fields are written and read in one fixed order.
 */
package com.valmelia.booking.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.json.CustomJsonRule;

public class AuthenticationInfo implements Parcelable
{
    @SerializedName("accountId")
    private String accountNumber;
    @SerializedName("password")
    private String password;
    @SerializedName("login")
    private String login;
    @SerializedName("appVersion")
    private String appVersion = Configuration.getInstance().getAppVersion();
    @CustomJsonRule
    private Profile profile;
    @CustomJsonRule
    private boolean authenticatedOnServer;

    public AuthenticationInfo()
    {
    }

    public AuthenticationInfo(String login, String password, String accountNumber, Profile profile)
    {
        this();
        this.login = login;
        this.password = password;
        this.accountNumber = accountNumber;
        this.profile = profile;
    }

    public String getLogin()
    {
        return login;
    }

    public String getPassword()
    {
        return password;
    }

    public String getAccountNumber()
    {
        return accountNumber;
    }

    public void setLogin(String login)
    {
        this.login = login;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setAccountNumber(String accountNumber)
    {
        this.accountNumber = accountNumber;
    }

    public boolean isAuthenticatedOnServer()
    {
        return authenticatedOnServer;
    }

    /**
     * One-way switch: nothing in this class sets the flag back to false, though a parcel can
     * restore either value.
     */
    public void authenticatedOnServer()
    {
        this.authenticatedOnServer = true;
    }

    public Profile getProfile()
    {
        return profile;
    }

    public void setProfile(Profile profile)
    {
        this.profile = profile;
    }

    public boolean isCorrect()
    {
        // Checks only login and password, through StringUtilities.anyIsNullOrEmpty; the account
        // number and profile are not required.
        return !StringUtilities.anyIsNullOrEmpty(login, password);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(login);
        dest.writeString(password);
        dest.writeString(accountNumber);
        dest.writeString(appVersion);
        // The boolean is written as an int, 1 for true, and createFromParcel treats only 1 as
        // true.
        dest.writeInt(authenticatedOnServer ? 1 : 0);
        // A null profile is written as a null name and reads back as null.
        dest.writeString(profile == null ? null : profile.name());
    }

    public static final Parcelable.Creator<AuthenticationInfo> CREATOR = new Parcelable.Creator<AuthenticationInfo>()
    {
        @Override
        public AuthenticationInfo createFromParcel(Parcel source)
        {
            AuthenticationInfo details = new AuthenticationInfo();
            // Fields are read back in exactly the order writeToParcel wrote them; changing one
            // side without the other would mix up the credentials.
            details.login = source.readString();
            details.password = source.readString();
            details.accountNumber = source.readString();
            details.appVersion = source.readString();
            details.authenticatedOnServer = source.readInt() == 1;
            details.profile = Utilities.lookupEnumByName(Profile.class, source.readString());
            return details;
        }

        @Override
        public AuthenticationInfo[] newArray(int size)
        {
            return new AuthenticationInfo[size];
        }
    };
}
