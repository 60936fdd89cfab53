/*
 * Phone number and code sent for a password reminder, both public and unset by default.
 */
package com.valmelia.booking.lib.network.http.request;

import com.google.gson.annotations.SerializedName;

public class RemindPasswordRequest {

    @SerializedName("phone")
    public String phone;

    @SerializedName("code")
    public String code;
}
