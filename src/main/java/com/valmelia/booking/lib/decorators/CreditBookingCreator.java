/*
 * Sends a credit-card booking to the server from a progress activity and handles leaving the
 * screen. doCreateBooking first records the card the booking already holds in a CardHolder. It
 * then validates the new card and, only if it is valid, attaches it and runs a create-or-update
 * request with progress shown. The request callbacks stop the progress and either open the home
 * activity or show an error dialog. The CardHolder survives recreation through onSaveInstanceState
 * and onCreate, and onBackPressed uses it to put the earlier card back before navigating away.
 */
package com.valmelia.booking.lib.decorators;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.valmelia.booking.lib.activities.HomeActivity;
import com.valmelia.booking.lib.activities.ProgressBaseActivity;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.services.BookingBusinessLogic;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;

/**
 * class for handling booking creation for credit cards<br>
 * as it requires some validation and also handling cancel
 */
public class CreditBookingCreator implements RequestManager.RequestCallback {

    private static final String STATE_INITIAL_CREDIT_CARD = "initialCreditCard";

    private ProgressBaseActivity activity;
    private CardHolder cardHolder;

    public CreditBookingCreator(ProgressBaseActivity activity) {
        this.activity = activity;
        cardHolder = new CardHolder();
    }

    public void doCreateBooking(Booking booking, CreditCard creditCard) {
        // The previous card is recorded before validation, so even when validation fails the flag
        // is set and a later back press reassigns that same card.
        cardHolder.setCard(booking.getCreditCard());

        try {
            // On ValidationException no request is sent, progress is not started and the booking
            // keeps its old card; the error goes to a dialog.
            BookingBusinessLogic.validateCreditCard(creditCard, true);
            booking.setCreditCard(creditCard);
            Request request = BookingRequestFactory.createOrUpdateBookingRequest(booking);
            activity.executeRequest(request, this);
            activity.startProgress();
        } catch (ValidationException e) {
            activity.showDialog(AlertDialogFragment.create(e));
        }
    }

    public void onBackPressed(Booking booking) {
        booking.resetPrice();
        //restores the card the booking had before creation was attempted
        if (cardHolder.initialCardWaChanged) {
            booking.setCreditCard(cardHolder.card);
        }
        cardHolder = null;

        // Returns to the configured home view with the booking passed as an extra, or finishes the
        // activity when no home view is configured.
        Class<?> homeView = activity.getConfigurationManager().getHomeView();
        if(homeView != null) {
            NavigationToken token = new NavigationToken(homeView)
                    .putParam("com.dalmerio.booking.android.extra.booking", booking);
            activity.getNavigationManager()
                    .open(token);
        } else {
            activity.finish();
        }
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Only the create-or-update request type is acted on; results of any other type are
        // ignored.
        switch (request.getRequestType()) {
            case BookingRequestFactory.REQUEST_TYPE_CREATE_OR_UPDATE_BOOKING:
                onBookingCreated();
                break;
        }
    }

    @Override
    public void onRequestCommunicationError(Request request, BookingException ex) {
        switch (request.getRequestType()) {
            case BookingRequestFactory.REQUEST_TYPE_CREATE_OR_UPDATE_BOOKING:
                // on failure the holder keeps the card from before the attempt, so a later back
                // press restores it
                activity.stopProgress();
                break;
        }
        // The dialog is shown for every request type, while progress is stopped only for the
        // create-or-update request.
        activity.showDialog(AlertDialogFragment.create(ex));
    }

    @Override
    public void onRequestCustomError(Request request, Throwable throwable) {
        switch (request.getRequestType()) {
            case BookingRequestFactory.REQUEST_TYPE_CREATE_OR_UPDATE_BOOKING:
                activity.stopProgress();
                break;
        }
        // The message is the throwable's message prefixed with "Error: ".
        activity.showDialog(AlertDialogFragment.create("Error: " + throwable.getMessage()));
    }

    protected void onBookingCreated() {
        activity.getNavigationManager().open(new NavigationToken(HomeActivity.class));
        activity.stopProgress();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // The whole holder, card and flag together, is stored so that a recreated activity can
            // still restore the earlier card on back press.
            outState.putParcelable(STATE_INITIAL_CREDIT_CARD, cardHolder);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            cardHolder = savedInstanceState.getParcelable(STATE_INITIAL_CREDIT_CARD);
        }
    }

    //pending credit card processing result
    private static class CardHolder implements Parcelable {

        /**
         * The parcel holds the card first and then the flag as 1 or 0; createFromParcel must read
         * them back in that same order.
         */
        public static Parcelable.Creator<CardHolder> CREATOR = new Parcelable.Creator<CardHolder>() {
            @Override
            public CardHolder createFromParcel(Parcel source) {
                CardHolder cardHolder = new CardHolder();
                cardHolder.card = source.readParcelable(CardHolder.class.getClassLoader());
                cardHolder.initialCardWaChanged = source.readInt() == 1;
                return cardHolder;
            }

            @Override
            public CardHolder[] newArray(int size) {
                return new CardHolder[size];
            }
        };
        private CreditCard card;
        private boolean initialCardWaChanged;

        public void setCard(CreditCard card) {
            // The flag is set on every call, even when the recorded card is null, so onBackPressed
            // restores whatever was recorded here, null included.
            initialCardWaChanged = true;
            this.card = card;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(card, flags);
            dest.writeInt(initialCardWaChanged ? 1 : 0);
        }
    }
}
