/*
 * Carries the server's answer to a cancellation request: a success flag, a message and the
 * affected booking. Gson fills it through the serialized names, and it travels between Android
 * components as a Parcelable. writeToParcel and CREATOR.createFromParcel must keep the same field
 * order: the flag as an int, then the message, then the booking.
 */
package com.valmelia.booking.lib.network.http.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.valmelia.booking.lib.model.Booking;

public class CancellationResultResponse implements Parcelable{
    @SerializedName("cancelled")
    private boolean cancelled;
    @SerializedName("message")
    private String message;
    @SerializedName("booking")
    private Booking booking;
    
    public boolean isCancelled() {
        return cancelled;
    }

    public String getMessage() {
        return message;
    }
    
    public Booking getBooking() {
        return booking;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is written as 1 or 0, and createFromParcel treats only 1 as true.
        dest.writeInt(cancelled ? 1 : 0);
        dest.writeString(message);
        dest.writeParcelable(booking, 0);
    }
    
    public static final Creator<CancellationResultResponse> CREATOR = new Creator<CancellationResultResponse>() {
        
        @Override
        public CancellationResultResponse[] newArray(int size) {
            return new CancellationResultResponse[size];
        }
        
        @Override
        public CancellationResultResponse createFromParcel(Parcel source) {
            CancellationResultResponse result = new CancellationResultResponse();
            result.cancelled = (source.readInt() == 1);
            result.message = source.readString();
            // Booking's class loader is passed so the nested Parcelable can be rebuilt; a null
            // booking written by writeParcelable reads back as null.
            result.booking = source.readParcelable(Booking.class.getClassLoader());
            return result;
        }
    };
}
