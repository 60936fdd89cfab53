/*
 * Holds a contact's profile as read from JSON: name, email, phone numbers, a default card, a card
 * list and gratuity settings. It meets the IStorable contract with fixed zero ids and setters that
 * do nothing, so it carries no identity of its own.
 */
package com.valmelia.booking.lib.model;

import com.google.gson.annotations.SerializedName;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.json.CustomJsonRule;

import java.util.List;

public class Contact implements EndpointDependent, IStorable {

    @SerializedName("fullname")
    private String fullName;
    @SerializedName("email")
    private String email;
    @SerializedName("mobilePhone")
    private String mobilePhone;
    @SerializedName("landlinePhone")
    private String landLinePhone;
    @SerializedName("phoneForBooking")
    private String phoneForBooking;
    /**
     * The default card is read through a custom JSON rule under the name defaultCreditCard.
     */
    @SerializedName("defaultCreditCard")
    @CustomJsonRule(read = true)
    private CreditCard creditCard;
    /**
     * The card list is read from JSON, but its rule marks it not to be written back.
     */
    @SerializedName("creditCards")
    @CustomJsonRule(read = true, write = false)
    private List<CreditCard> creditCards;
    @SerializedName("gratuitiesSettings")
    private GratuitiesSettings gratuitiesSettings;

    /**
     * @return the gratuitiesSettings
     */
    public GratuitiesSettings getGratuitiesSettings() {
        return gratuitiesSettings;
    }

    /**
     * @param gratuitiesSettings the gratuitiesSettings to set
     */
    public void setGratuitiesSettings(GratuitiesSettings gratuitiesSettings) {
        this.gratuitiesSettings = gratuitiesSettings;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }


    /**
     * Returns the first non-empty number in a fixed order: booking phone, then mobile, then
     * landline; null when all three are null or empty. For example, an empty booking phone with a
     * mobile set yields the mobile.
     */
    public String getAnyValidPhone() {
        return !StringUtilities.isNullOrEmpty(phoneForBooking) ? phoneForBooking : !StringUtilities.isNullOrEmpty(mobilePhone) ?
                mobilePhone : !StringUtilities.isNullOrEmpty(landLinePhone) ? landLinePhone : null;
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }

    /**
     * Always reports remote id 0; the id setters below discard their argument.
     */
    @Override
    public Long getRemoteId() {
        return 0L;
    }

    @Override
    public void setRemoteId(Long remoteId) {
    }

    @Override
    public long getLocalId() {
        return 0;
    }

    @Override
    public void setLocalId(long localId) {
    }

    @Override
    public int getAccountId() {
        return 0;
    }

    @Override
    public void setAccountId(int accountId) {
    }

    public List<CreditCard> getCreditCards() {
        return this.creditCards;
    }
}
