/*
 * Combines several sub-requests and flags into one authenticated request whose JSON fields tell
 * the server which data sets to return. Instances are assembled through the nested Builder: a
 * WsRequest left unset stays null, a flag left unset stays false, and setting auth info also sets
 * forceLogin.
 */
package com.valmelia.booking.lib.network.http.request;

import com.google.gson.annotations.SerializedName;
import com.valmelia.booking.lib.model.AuthenticationInfo;
import com.valmelia.booking.lib.network.RequestWithAuthInfo;

/**
 * Request to get everything that application needs.
 */
public class EverythingRequest implements RequestWithAuthInfo {

    private static final int ENTITIES_FROM_SERVER_BY_DEFAULT = 100;

    @SerializedName("addressRequest")
    private WsRequest addressRequest;

    @SerializedName("specialAddressesRequest")
    private WsRequest specialAddressRequest;

    @SerializedName("bookingRequest")
    private WsRequest bookingRequest;

    @SerializedName("referenceTypeRequest")
    private WsRequest referenceTypeRequest;

    @SerializedName("authRequest")
    private AuthenticationInfo authInfo;

    @SerializedName("needAccountMops")
    private boolean needAccountMops;

    @SerializedName("needAccountServices")
    private boolean requestAccountServices;

    @SerializedName("needContactServices")
    private boolean requestContactServices;

    @SerializedName("needCurrentUserInfo")
    private boolean requestProfile;

    /**
     * Kept in step with authInfo by setAuthInfo rather than set directly.
     */
    @SerializedName("forceLogin")
    private boolean forceLogin;

    @SerializedName("needBookingSettings")
    private boolean requestBookingSettings;

    /**
     * forceLogin becomes true exactly when non-null auth info is given, so passing null also
     * clears it.
     */
    @Override
    public void setAuthInfo(AuthenticationInfo authInfo) {
        this.authInfo = authInfo;
        if (authInfo != null) {
            forceLogin = true;
        } else {
            forceLogin = false;
        }
    }

    /**
     * True once requestReferenceTypes has been called with a request.
     */
    public boolean isReferenceTypeRequested() {
        return referenceTypeRequest != null;
    }

    /**
     * Mutates a single instance created along with the builder; build returns that same instance,
     * so later builder calls still change it.
     */
    public static class Builder {

        private EverythingRequest request = new EverythingRequest();

        public Builder authenticationInfo(AuthenticationInfo authenticationInfo) {
            request.setAuthInfo(authenticationInfo);
            return this;
        }

        public Builder requestBookings(WsRequest bookingsRequest) {
            this.request.bookingRequest = bookingsRequest;
            return this;
        }

        public Builder requestAddresses(WsRequest addressesRequest) {
            this.request.addressRequest = addressesRequest;
            return this;
        }

        public Builder requestSpecialAddresses(WsRequest specialAddressesRequest) {
            this.request.specialAddressRequest = specialAddressesRequest;
            return this;
        }

        /**
         * Sets both the account and the contact services flags; the builder cannot request either
         * one alone.
         */
        public Builder requestServices() {
            request.requestAccountServices = true;
            request.requestContactServices = true;
            return this;
        }

        public Builder requestProfile() {
            request.requestProfile = true;
            return this;
        }

        public Builder requestBookingSettings() {
            request.requestBookingSettings = true;
            return this;
        }

        public Builder requestMops() {
            request.needAccountMops = true;
            return this;
        }


        /**
         * Mutates the caller's WsRequest by adding includeReferences=false to its additional
         * params; a null argument throws NullPointerException.
         */
        public Builder requestReferenceTypes(WsRequest referenceTypeRequest) {
            this.request.referenceTypeRequest = referenceTypeRequest;
            this.request.referenceTypeRequest.addAdditionalParam("includeReferences", "false");
            return this;
        }

        public EverythingRequest build() {
            return request;
        }

        /**
         * Returns a fresh request for the first 100 entities sorted by id descending, unlike the
         * ascending default of WsRequest.
         */
        public static WsRequest createRequest() {
            return new WsRequest(0, ENTITIES_FROM_SERVER_BY_DEFAULT, "id", "desc");
        }
    }
}
