/*
 * Carries a PayPal authorization code and correlation app id for Gson and for Android parcels. It
 * also has a needCredentials flag that is read from JSON and exposed through its getter. Only the
 * two strings go into a parcel, and they are written and read in the same order.
 */
package com.valmelia.booking.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaypalCredentials implements Parcelable, Serializable {

	@SerializedName("authorizationCode")
	private String authorizationCode;
    @SerializedName("correlationAppId")
    private String correlationAppId;
    @SerializedName("needCredentials")
    private Boolean needCredentials;

    public PaypalCredentials() {
    }

    public PaypalCredentials(String authorizationCode, String correlationAppId) {
        this.authorizationCode = authorizationCode;
        this.correlationAppId = correlationAppId;
    }

    /**
     * Copies the two string fields; needCredentials is left null.
     */
    public PaypalCredentials(PaypalCredentials paypalCredentials) {
        this.authorizationCode = paypalCredentials.authorizationCode;
        this.correlationAppId = paypalCredentials.correlationAppId;
    }

    @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // The order authorizationCode then correlationAppId must match the reads in
        // createFromParcel.
        dest.writeString(authorizationCode);
        dest.writeString(correlationAppId);
	}

    public static final Parcelable.Creator<PaypalCredentials> CREATOR = new Parcelable.Creator<PaypalCredentials>() {

        @Override
        public PaypalCredentials createFromParcel(Parcel source) {
            String authorizationCode = source.readString();
            String correlationAppId = source.readString();
            return new PaypalCredentials(authorizationCode, correlationAppId);
        }

        @Override
        public PaypalCredentials[] newArray(int size) {
            return new PaypalCredentials[size];
        }
    };

    /**
     * Returns the Boolean as deserialized. It is null when the JSON omits the field, and also when
     * the object was built by a constructor or a parcel, since neither sets it.
     */
    public Boolean getNeedCredentials() {
        return needCredentials;
    }
}
