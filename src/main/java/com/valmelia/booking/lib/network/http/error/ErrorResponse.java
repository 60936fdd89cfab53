package com.valmelia.booking.lib.network.http.error;

import com.google.gson.annotations.SerializedName;

/**
 * The JSON body of a failed call: a message for the user and whether the call-us text should be
 * added to it.
 */
public class ErrorResponse {

    @SerializedName("message")
    private String message;

    @SerializedName("needToShowCallUsOption")
    private boolean needToShowCallUsOption;

    public String getMessage() {
        return message;
    }

    public boolean isNeedToShowCallUsOption() {
        return needToShowCallUsOption;
    }
}
