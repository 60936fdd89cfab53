package com.valmelia.booking.lib.network.http.request;

import com.google.gson.annotations.SerializedName;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.EndpointDependent;

/**
 * Body of a registration call. A private registration also carries the login of the anonymous
 * account it replaces; the card is optional.
 */
public class RegistrationRequest implements EndpointDependent {

    @SerializedName("fullname")
    public String fullname;

    @SerializedName("email")
    public String email;

    @SerializedName("phone")
    public String phone;

    @SerializedName("accountNumber")
    public String accountNumber;

    @SerializedName("anonymousUserLogin")
    public String anonymousUserLogin;

    @SerializedName("creditCard")
    public CreditCard creditCard;
}
