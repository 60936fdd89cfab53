/*
 * Collects one combined server response: addresses, bookings, reference types, services, booking
 * settings, payment types, special addresses, the contact profile and server timestamps, filled by
 * Gson and custom JSON rules. Callers read the parts through getters, and getServices joins the
 * account and contact service lists into one. Like Contact, it implements IStorable with zero ids
 * and setters that ignore their argument.
 */
package com.valmelia.booking.lib.model;

import com.google.gson.annotations.SerializedName;
import com.valmelia.booking.lib.utils.json.CustomJsonRule;

import java.util.ArrayList;
import java.util.List;

public class Everything implements IStorable {

    @SerializedName("addresses")
    private List<SpecialAddress> addresses;
    @SerializedName("bookings")
    private List<Booking> bookings;
    @SerializedName("referenceTypes")
    private List<ReferenceType> referenceTypes;
    @SerializedName("contactServices")
    private List<BookingService> contactServices;
    @SerializedName("accountServices")
    private List<BookingService> accountServices;
    @CustomJsonRule(name = "bookingSettings")
    private List<BookingProperty> settings;
    @CustomJsonRule(name = "accountMops")
    private List<PaymentType> mops;
    @SerializedName("specialAddresses")
    private List<SpecialAddress> specialAddresses;
    @SerializedName("profile")
    private Contact contact;
    /**
     * This and the two timestamps below are primitive longs, so a value missing from the JSON
     * leaves 0.
     */
    @SerializedName("serverTimeInMilliseconds")
    private long serverTime;
    @SerializedName("timestampOfNewestBooking")
    private long timestampOfNewestBooking;
    @SerializedName("timestampOfNewestSpecial")
    private long timestampOfNewestSpecial;


    public Everything() {
    }

    /**
     * Returns a new list with the account services first, then the contact services, skipping
     * either list when null; the result is never null, and changing it leaves the stored lists
     * alone. For example, two account services and one contact service give a list of three.
     */
    public List<BookingService> getServices() {
        List<BookingService> allServices = new ArrayList<>();
        if (accountServices != null) {
            allServices.addAll(accountServices);
        }
        if (contactServices != null) {
            allServices.addAll(contactServices);
        }
        return allServices;
    }

    public void setBookings(List<Booking> bookings) {
        this.bookings = bookings;
    }

    public void setAddresses(List<SpecialAddress> addresses) {
        this.addresses = addresses;
    }

    /**
     * Replaces only the account services; the contact services stay as they are, so getServices
     * afterwards returns the given list followed by the existing contact services.
     */
    public void setServices(List<BookingService> services) {
        this.accountServices = services;
    }

    public List<Booking> getBookings() {
        return bookings;
    }

    public List<SpecialAddress> getAddresses() {
        return addresses;
    }


    /**
     * Fixed zero ids; the setters below discard their argument.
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

    public long getTimestampOfNewestBooking() {
        return timestampOfNewestBooking;
    }

    public long getTimestampOfNewestSpecial() {
        return timestampOfNewestSpecial;
    }

    public long getServerTime() {
        return serverTime;
    }

    /**
     * @return the contact
     */
    public Contact getContact() {
        return contact;
    }

    /**
     * @return the referenceTypes
     */
    public List<ReferenceType> getReferenceTypes() {
        return referenceTypes;
    }

    /**
     * @param referenceTypes the referenceTypes to set
     */
    public void setReferenceTypes(List<ReferenceType> referenceTypes) {
        this.referenceTypes = referenceTypes;
    }

    /**
     * @return the settings
     */
    public List<BookingProperty> getSettings() {
        return settings;
    }

    /**
     * @param settings the settings to set
     */
    public void setSettings(List<BookingProperty> settings) {
        this.settings = settings;
    }

    /**
     * @return the specialAddresses
     */
    public List<SpecialAddress> getSpecialAddresses() {
        return specialAddresses;
    }

    /**
     * @param specialAddresses the specialAddresses to set
     */
    public void setSpecialAddresses(List<SpecialAddress> specialAddresses) {
        this.specialAddresses = specialAddresses;
    }

    /**
     * @return the mops
     */
    public List<PaymentType> getMops() {
        return mops;
    }

    /**
     * @param mops the mops to set
     */
    public void setMops(List<PaymentType> mops) {
        this.mops = mops;
    }
}
