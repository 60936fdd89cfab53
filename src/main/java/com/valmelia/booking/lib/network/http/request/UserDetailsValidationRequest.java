/*
 * Holds four contact values that Gson writes as JSON under the annotated names. There are no
 * setters, so the values are fixed when the object is built.
 */
package com.valmelia.booking.lib.network.http.request;

import com.google.gson.annotations.SerializedName;

/**
 * Contact data sent to the server to be checked before registration.
 */
public class UserDetailsValidationRequest {

    @SerializedName("phone")
    private String phone;

    @SerializedName("email")
    private String email;

    @SerializedName("name")
    private String name;

    @SerializedName("accountNumber")
    private String accountNumber;

    /**
     * The arguments come in the order phone, email, name, account number, and all four are
     * strings, so a call with two of them swapped still compiles.
     */
    public UserDetailsValidationRequest(final String phone, final String email, final String name, final String accountNumber) {
        this.phone = phone;
        this.email = email;
        this.name = name;
        this.accountNumber = accountNumber;
    }
}
