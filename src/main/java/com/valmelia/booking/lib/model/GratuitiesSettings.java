/*
 * Carries gratuity settings for an account and for a contact, plus a flag choosing whether the
 * account settings apply; each set is a percentage and a fixed amount. It is filled from JSON and
 * passed through Android parcels as the flag followed by four doubles, which CREATOR reads back in
 * the same order.
 */
package com.valmelia.booking.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class GratuitiesSettings implements Parcelable {

    @SerializedName("account")
    private GratuitiesFields account;

    @SerializedName("contact")
    private GratuitiesFields contact;

    @SerializedName("useAccountSettings")
    private boolean useAccountSettings;


    public GratuitiesFields getAccount() {
        return account;
    }

    public void setAccount(GratuitiesFields account) {
        this.account = account;
    }

    public GratuitiesFields getContact() {
        return contact;
    }

    public void setContact(GratuitiesFields contact) {
        this.contact = contact;
    }

    public boolean isUseAccountSettings() {
        return useAccountSettings;
    }

    public void setUseAccountSettings(boolean useAccountSettings) {
        this.useAccountSettings = useAccountSettings;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * One set of gratuity values; both doubles default to 0 when absent from the JSON.
     */
    public static class GratuitiesFields {

        @SerializedName("percentage")
        private double percentage;

        @SerializedName("fixAmount")
        private double fixAmount;

        public double getPercentage() {
            return percentage;
        }

        public void setPercentage(double percentage) {
            this.percentage = percentage;
        }

        public double getFixAmount() {
            return fixAmount;
        }

        public void setFixAmount(double fixAmount) {
            this.fixAmount = fixAmount;
        }
    }

    /**
     * Writes both field sets; a missing one is written as zeros. The reader expects this order:
     * flag, account, then contact.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(useAccountSettings ? 1 : 0);

        out.writeDouble(account == null ? 0 : account.percentage);
        out.writeDouble(account == null ? 0 : account.fixAmount);

        out.writeDouble(contact == null ? 0 : contact.percentage);
        out.writeDouble(contact == null ? 0 : contact.fixAmount);
    }

    /**
     * Reads the flag, then builds both field sets from the next four doubles; both sets are always
     * non-null afterwards, so a set that was missing when written comes back holding zeros.
     */
    public static final Parcelable.Creator<GratuitiesSettings> CREATOR = new Parcelable.Creator<GratuitiesSettings>() {
        @Override
        public GratuitiesSettings createFromParcel(Parcel source) {
            GratuitiesSettings settings = new GratuitiesSettings();

            // Only 1 means true, matching the 1 or 0 the writer uses.
            settings.setUseAccountSettings(source.readInt() == 1);

            GratuitiesFields accountGratuities = new GratuitiesFields();
            accountGratuities.setPercentage(source.readDouble());
            accountGratuities.setFixAmount(source.readDouble());

            settings.setAccount(accountGratuities);

            GratuitiesFields contactGratuities = new GratuitiesFields();
            contactGratuities.setPercentage(source.readDouble());
            contactGratuities.setFixAmount(source.readDouble());

            settings.setContact(contactGratuities);

            return settings;
        }

        @Override
        public GratuitiesSettings[] newArray(int size) {
            return new GratuitiesSettings[size];
        }
    };
}
