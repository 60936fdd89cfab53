/*
 * Account number, phone, email and new password sent together to change a password; the password
 * field goes out under the JSON name newPassword. The no-argument constructor leaves all four
 * fields null.
 */
package com.valmelia.booking.lib.network.http.request;

import com.google.gson.annotations.SerializedName;

public class ChangePasswordRequest {

    @SerializedName("phone")
    private String phone;

    @SerializedName("email")
    private String email;

    @SerializedName("newPassword")
    private String password;

    @SerializedName("accountNumber")
    private String accountNumber;

    public ChangePasswordRequest() {
    }

    public ChangePasswordRequest(final String accountNumber, final String phone, final String email, final String password) {
        this.accountNumber = accountNumber;
        this.phone = phone;
        this.email = email;
        this.password = password;
    }
}
