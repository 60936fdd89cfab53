/*
 * Holds a server warning text with its two button labels. Gson fills it from JSON using the
 * SerializedName keys, and it travels between components as a Parcelable.
 */
package com.valmelia.booking.lib.network;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Warning implements Parcelable {

    @SerializedName("warningMessage")
    private String warningMessage;

    @SerializedName("positiveButton")
    private String positiveButton;

    @SerializedName("negativeButton")
    private String negativeButton;

    public String getWarningMessage() {
        return warningMessage;
    }

    public String getPositiveButton() {
        return positiveButton;
    }

    public String getNegativeButton() {
        return negativeButton;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(warningMessage);
        parcel.writeString(positiveButton);
        parcel.writeString(negativeButton);
    }
    /**
     * Builds each object with the default constructor and assigns the fields directly, since the
     * class has no setters.
     */
    public static final Creator<Warning> CREATOR
            = new Creator<Warning>() {
        public Warning createFromParcel(Parcel parcel) {
            Warning warning = new Warning();
            warning.warningMessage = parcel.readString();
            warning.positiveButton = parcel.readString();
            warning.negativeButton = parcel.readString();
            return warning;
        }

        public Warning[] newArray(int size) {
            return new Warning[size];
        }
    };
}
