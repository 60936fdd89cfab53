/*
 * Shared editor for one credit card, where subclasses provide the layout and the processing step.
 * The activity binds holder, number, expiry and type views to a working copy in creditCardChanges.
 * That copy comes from saved state first, else from the card in the intent, else from
 * createNewCreditCard, so creditCardInitial remains the unchanged reference. Text fields reach the
 * copy only in applyViewChanges, while expiry and type are written at once by the picker and combo
 * callbacks; getCreditCardForProcessing keeps the remote id only when the card still matches the
 * initial one.
 */
package com.valmelia.booking.lib.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.TimePickerDialogFragment;
import com.valmelia.booking.lib.model.BookingDate;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.CreditCardType;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;
import com.valmelia.booking.lib.view.ClickablePairView;
import com.valmelia.booking.lib.view.ComboPairView;
import com.valmelia.booking.lib.view.EditablePairView;
import com.valmelia.booking.lib.view.PairView;

import java.util.Date;
import java.util.List;

public abstract class CreditCardDetailsActivity extends CreditCardBaseActivity implements
        ClickablePairView.OnPairClickListener, TimePickerDialogFragment.OnTimeChangeListener,
        ComboPairView.OnChangeSelectionListener {

    @Inject
    private CCTypesAdapter ccTypesAdapter;

    protected EditablePairView ccHolder;

    protected EditablePairView ccNumberView;

    protected ClickablePairView ccExpireDate;

    protected ComboPairView ccTypesView;

    /**
     * Card passed in the intent and never edited here; null when a new card is being created.
     */
    protected CreditCard creditCardInitial;

    /**
     * Working copy that the views edit and that is saved across recreation.
     */
    protected CreditCard creditCardChanges;

    protected abstract int getLayoutId();

    /**
     * Runs after setContentView; every subclass layout must contain these four ids with these view
     * types, or the casts fail.
     */
    protected void injectViews() {
        ccHolder = (EditablePairView) findViewById(R.id.cc_holder);
        ccNumberView = (EditablePairView) findViewById(R.id.cc_number);
        ccExpireDate = (ClickablePairView) findViewById(R.id.cc_expdate);
        ccTypesView = (ComboPairView) findViewById(R.id.cc_type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        creditCardInitial = getIntent().getParcelableExtra(EXTRA_CREDIT_CARD);

        if (savedInstanceState != null) {
            // Saved state takes priority over the intent, so unsaved edits survive recreation.
            creditCardChanges = savedInstanceState.getParcelable(EXTRA_CREDIT_CARD);
        }

        if (creditCardChanges == null) {
            if (creditCardInitial != null) {
                // A separate object built from the initial card, so setters on the working copy
                // leave creditCardInitial as the reference for comparison.
                creditCardChanges = new CreditCard(creditCardInitial);
            } else {
                creditCardChanges = createNewCreditCard();
            }
        }

        // The views exist only after this call, so afterView must come after it.
        setContentView(getLayoutId());
        afterView();
    }

    private void afterView() {
        injectViews();

        ccExpireDate.setOnPairClickListener(this);
        ccTypesView.setAdapter(ccTypesAdapter);
        ccTypesView.setSelectionListener(this);

        PairView.OnRemoveListener onRemoveListener = new PairView.OnRemoveListener() {

            @Override
            public void onRemove(View v) {
                EditablePairView view = (EditablePairView) v;
                // Removal only clears the field; the card picks up the empty value the next time
                // applyViewChanges runs.
                view.setValue(null);
            }
        };

        ccNumberView.setOnRemoveListener(onRemoveListener);
        ccHolder.setOnRemoveListener(onRemoveListener);

        populateCreditCard(creditCardChanges);
    }

    /**
     * A new card starts with type VISA_DELTA and the current time as its expiration date.
     */
    protected CreditCard createNewCreditCard() {
        CreditCard creditCard = new CreditCard();
        creditCard.setType(CreditCardType.VISA_DELTA);
        creditCard.setExpirationDate(new Date());
        return creditCard;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving goes through getCreditCardForProcessing, so typed text is pulled into the card
        // and the remote id is settled before the card is stored.
        outState.putParcelable(EXTRA_CREDIT_CARD, getCreditCardForProcessing());
    }

    @Override
    CreditCard getCreditCardForProcessing() {
        if (creditCardChanges != null) {
            applyViewChanges();
            // The initial remote id is kept only when the comparison reports a match and an
            // initial card exists; otherwise the id becomes null, so a new card (initial null)
            // never carries one.
            boolean cardWasChanged = !CreditCard.isSameCreditCardsWoIDAndCvv(creditCardChanges, creditCardInitial);
            creditCardChanges.setRemoteId(!cardWasChanged && (creditCardInitial != null) ? creditCardInitial
                    .getRemoteId() : null);
        }

        return creditCardChanges;
    }

    protected void applyViewChanges() {
        creditCardChanges.setNumber(ccNumberView.getValue());
        creditCardChanges.setHolderName(ccHolder.getValue());
    }

    @Override
    public void onPairClick(View pairView) {
        int viewId = pairView.getId();
        switch (viewId) {
        case R.id.cc_expdate:
            // The picker opens at the working copy's expiry, and its choice comes back through
            // onChangeTime.
            showDialog(TimePickerDialogFragment.createCCDateDialogFragment(creditCardChanges.getExpirationDate()));
            break;
        default:
            // This class registers only the expiry view for pair clicks, so any other id is
            // rejected.
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void onChangeTime(BookingDate remoteTime) {
        Date date = remoteTime.getDate();
        // The displayed date always updates, but the card gets the date only when a working copy
        // exists.
        ccExpireDate
                .setValue(FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities().formatCCExpirationDate(date));
        if (creditCardChanges != null) {
            creditCardChanges.setExpirationDate(date);
        }
    }

    protected void populateCreditCard(CreditCard creditCard) {
        ccNumberView.setValue(creditCard.getNumber());
        CCTypesAdapter adapter = (CCTypesAdapter) ccTypesView.getAdapter();
        // ArrayAdapter.getPosition returns -1 when the card's type is not in the adapter's list.
        ccTypesView.setSelectPosition(adapter.getPosition(creditCard.getType()));
        ccHolder.setValue(creditCard.getHolderName());
        ccExpireDate.setValue(FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities()
                .formatCCExpirationDate(creditCard.getExpirationDate()));
    }

    @Override
    public void onChangeSelection(int viewId, int position) {
        CCTypesAdapter adapter = (CCTypesAdapter) ccTypesView.getAdapter();
        if (creditCardChanges != null) {
            // position indexes the adapter's list, so the chosen type goes straight into the
            // working copy.
            creditCardChanges.setType(adapter.getItem(position));
        }
    }

    /**
     * Lists card types from an injected provider and shows each one through formatCreditCardType,
     * with separate layouts for the closed combo and its drop-down.
     */
    public static class CCTypesAdapter extends ArrayAdapter<CreditCardType> {

        private static final int I_LAYOUT = R.layout.i_simple_li;

        private static final int I_DROP_DOWN_LAYOUT = R.layout.i_simple_drop_down_li;

        @Inject
        private CCTypesAdapter(Context context, Provider<List<CreditCardType>> provider) {
            // The provider is read once, so the type list stays fixed for the adapter's lifetime.
            super(context, I_LAYOUT, provider.get());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(position, convertView, parent, I_LAYOUT);
        }

        private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
            // A recycled row is reused as-is; only a new row is inflated, using the layout for the
            // mode that called this method.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(resource, parent, false);
            }

            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities()
                    .formatCreditCardType(getItem(position)));

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(position, convertView, parent, I_DROP_DOWN_LAYOUT);
        }

    }

}
