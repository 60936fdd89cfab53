/*
 * Paged request carrying coordinates and an optional search pattern, serialized under the names
 * given in @SerializedName.
 */
package com.valmelia.booking.lib.network.http.request;

import com.google.gson.annotations.SerializedName;

public class AddressRequest extends WsRequest {

    /**
     * Leaves both coordinates and the pattern null.
     */
    public AddressRequest() {}

    public AddressRequest(final Double latitude, final Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @SerializedName("latitude")
    public Double latitude;

    @SerializedName("longitude")
    public Double longitude;

    @SerializedName("pattern")
    private String pattern;

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
