/*
 * Stand-in for the PayPal Android SDK: the authorization a future-payment consent returns. The
 * stand-in never grants one, so it only comes back out of a parcel.
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

public final class PayPalAuthorization implements Parcelable {

    private final String authorizationCode;

    private PayPalAuthorization(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(authorizationCode);
    }

    public static final Parcelable.Creator<PayPalAuthorization> CREATOR = new Parcelable.Creator<PayPalAuthorization>() {

        @Override
        public PayPalAuthorization createFromParcel(Parcel source) {
            return new PayPalAuthorization(source.readString());
        }

        @Override
        public PayPalAuthorization[] newArray(int size) {
            return new PayPalAuthorization[size];
        }
    };
}
