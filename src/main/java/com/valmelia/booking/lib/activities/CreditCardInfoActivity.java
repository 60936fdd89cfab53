/*
 * Read-only screen for the card passed in the intent under
 * CreditCardBaseActivity.EXTRA_CREDIT_CARD. Number and holder are shown as stored, while type and
 * expiry go through the format utilities.
 */
package com.valmelia.booking.lib.activities;

import android.os.Bundle;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;
import com.valmelia.booking.lib.view.SimplePairView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.a_credit_card_readonly)
public class CreditCardInfoActivity extends BaseActivity {

    @InjectView(R.id.cc_number)
    private SimplePairView numberView;

    @InjectView(R.id.cc_type)
    private SimplePairView typeView;

    @InjectView(R.id.cc_holder)
    private SimplePairView holderView;

    @InjectView(R.id.cc_expdate)
    private SimplePairView expDateView;

    private CreditCard creditCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // populateCreditCard reads this card's fields directly, so the launching intent must carry
        // it.
        creditCard = getIntent().getParcelableExtra(CreditCardBaseActivity.EXTRA_CREDIT_CARD);
        populateCreditCard(creditCard);
    }

    private void populateCreditCard(CreditCard creditCard) {
        numberView.setValue(creditCard.getNumber());
        typeView.setValue(FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities()
                .formatCreditCardType(creditCard.getType()));
        holderView.setValue(creditCard.getHolderName());
        expDateView.setValue(FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities()
                .formatCCExpirationDate(creditCard.getExpirationDate()));
    }

}
