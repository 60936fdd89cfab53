/*
 * Holds an address lookup result for which the server may offer a corrected query: a flag, a
 * message, and the address lists for the original and the corrected query, filled from JSON by
 * Gson. The same data can cross Android components as a Parcelable. In the parcel, the flag is
 * encoded as an int and each list is written as a typed list of Address.
 */
package com.valmelia.booking.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class QueryCorrectionAddress implements Serializable, Parcelable {

    @SerializedName("queryCorrectionAvailable")
    public Boolean queryCorrectionAvailable;

    @SerializedName("queryCorrectionMessage")
    public String queryCorrectionMessage;

    @SerializedName("originalQueryResult")
    public ArrayList<Address> originalQueryResult;

    @SerializedName("correctedQueryResult")
    public ArrayList<Address> correctedQueryResult;

    public Boolean getQueryCorrectionAvailable() {
        return queryCorrectionAvailable;
    }

    public String getQueryCorrectionMessage() {
        return queryCorrectionMessage;
    }

    public ArrayList<Address> getOriginalQueryResult() {
        return originalQueryResult;
    }

    public ArrayList<Address> getCorrectedQueryResult() {
        return correctedQueryResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The three-state Boolean collapses to two states here: null and false both become 0, so a
        // null flag reads back as false.
        dest.writeInt(queryCorrectionAvailable != null && queryCorrectionAvailable ? 1 : 0);
        dest.writeString(queryCorrectionMessage);
        dest.writeTypedList(originalQueryResult);
        dest.writeTypedList(correctedQueryResult);
    }

    public static final Parcelable.Creator<QueryCorrectionAddress> CREATOR = new Parcelable.Creator<QueryCorrectionAddress>() {

        public QueryCorrectionAddress[] newArray(int size) {
            return new QueryCorrectionAddress[size];
        }

        // Reads in the write order: flag, message, original list, corrected list. Each list is
        // allocated before readTypedList fills it, so a parcelled instance never holds null lists.
        public QueryCorrectionAddress createFromParcel(Parcel source) {
            QueryCorrectionAddress that = new QueryCorrectionAddress();
            that.queryCorrectionAvailable = (source.readInt() == 1);
            that.queryCorrectionMessage = source.readString();
            that.originalQueryResult = new ArrayList<Address>();
            source.readTypedList(that.originalQueryResult, Address.CREATOR);
            that.correctedQueryResult = new ArrayList<Address>();
            source.readTypedList(that.correctedQueryResult, Address.CREATOR);

            return that;
        }
    };
}
