/*
 * Confirms a booking by its id together with a gratuity percentage and a job rating, each
 * serialized under its field's own name.
 */
package com.valmelia.booking.lib.network.http.request;

import com.google.gson.annotations.SerializedName;

public class ConfirmBookingRequest {

    public ConfirmBookingRequest(long bookingId, int gratuitiesPercentage, int jobRating) {
        this.bookingId = bookingId;
        this.gratuitiesPercentage = gratuitiesPercentage;
        this.jobRating = jobRating;
    }

    @SerializedName("bookingId")
    private long bookingId;

    @SerializedName("gratuitiesPercentage")
    private int gratuitiesPercentage;

    @SerializedName("jobRating")
    private int jobRating;
}
