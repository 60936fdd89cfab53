package com.valmelia.booking.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.valmelia.booking.lib.utils.json.CustomJsonRule;

/**
 * Contact data of a user together with the credentials of one profile. The profile is the one of
 * the authentication info, which therefore must be set before getProfile or parcelling.
 */
public class UserDetails implements Parcelable {

    @SerializedName("fullname")
    private String name;

    @SerializedName("phone")
    private String phone;

    @SerializedName("email")
    private String email;

    /**
     * Credentials stay on the device; they are neither read from nor written to JSON.
     */
    @CustomJsonRule
    private AuthenticationInfo authenticationInfo;

    public UserDetails() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public AuthenticationInfo getAuthenticationInfo() {
        return authenticationInfo;
    }

    public void setAuthenticationInfo(AuthenticationInfo authenticationInfo) {
        this.authenticationInfo = authenticationInfo;
    }

    public Profile getProfile() {
        return authenticationInfo.getProfile();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads the fields back in this order.
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeParcelable(authenticationInfo, flags);
    }

    public static final Parcelable.Creator<UserDetails> CREATOR = new Parcelable.Creator<UserDetails>() {
        @Override
        public UserDetails createFromParcel(Parcel source) {
            UserDetails details = new UserDetails();
            details.name = source.readString();
            details.phone = source.readString();
            details.email = source.readString();
            details.authenticationInfo = source.readParcelable(AuthenticationInfo.class.getClassLoader());
            return details;
        }

        @Override
        public UserDetails[] newArray(int size) {
            return new UserDetails[size];
        }
    };
}
