/*
 * Stand-in for the PayPal Android SDK: the settings the PayPal service is started with. The
 * stand-in only carries them; nothing is paid.
 */
package com.paypal.android.sdk.payments;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class PayPalConfiguration implements Parcelable {

    private String environment;
    private String clientId;
    private String merchantName;
    private Uri merchantPrivacyPolicyUri;
    private Uri merchantUserAgreementUri;

    public PayPalConfiguration() {
    }

    public PayPalConfiguration environment(String environment) {
        this.environment = environment;
        return this;
    }

    public PayPalConfiguration clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public PayPalConfiguration merchantName(String merchantName) {
        this.merchantName = merchantName;
        return this;
    }

    public PayPalConfiguration merchantPrivacyPolicyUri(Uri uri) {
        this.merchantPrivacyPolicyUri = uri;
        return this;
    }

    public PayPalConfiguration merchantUserAgreementUri(Uri uri) {
        this.merchantUserAgreementUri = uri;
        return this;
    }

    /**
     * Identifies the paying application: here its package name.
     */
    public static String getApplicationCorrelationId(Context context) {
        // Every device running the app gets the same value here, whereas the PayPal SDK returns an
        // id that it generates itself.
        return context.getPackageName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(environment);
        dest.writeString(clientId);
        dest.writeString(merchantName);
        dest.writeParcelable(merchantPrivacyPolicyUri, flags);
        dest.writeParcelable(merchantUserAgreementUri, flags);
    }

    public static final Parcelable.Creator<PayPalConfiguration> CREATOR = new Parcelable.Creator<PayPalConfiguration>() {

        @Override
        public PayPalConfiguration createFromParcel(Parcel source) {
            PayPalConfiguration configuration = new PayPalConfiguration();
            configuration.environment = source.readString();
            configuration.clientId = source.readString();
            configuration.merchantName = source.readString();
            configuration.merchantPrivacyPolicyUri = source.readParcelable(Uri.class.getClassLoader());
            configuration.merchantUserAgreementUri = source.readParcelable(Uri.class.getClassLoader());
            return configuration;
        }

        @Override
        public PayPalConfiguration[] newArray(int size) {
            return new PayPalConfiguration[size];
        }
    };
}
