/*
 * Variant of the credit-card editor in which delete only clears the form locally and hides the
 * clear button, with no request sent. onResume looks up that button and hides it only when both
 * the initial card and the pending changes have no number and no holder name.
 */
package com.valmelia.booking.lib.activities;

import android.view.View;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.view.LabeledDrawable;

@BActionBar(
		menu = R.menu.ab_confirm
)
@MenuToTextMapping(
		menuItemIds = R.id.menu_confirm,
		menuLabelAlign = LabeledDrawable.RIGHT,
		menuLabelIds = R.string.menu_done
)
public class DcEditCreditCardDetailsActivity extends EditCreditCardDetailsActivity {

	private View clearButton;

	@Override
	protected void deleteButtonPressed() {
		ccNumberView.setValue(null);
		ccHolder.setValue(null);
		// Resets the card type to the first entry.
		ccTypesView.setSelectPosition(0);
		ccExpireDate.setValue(null);
		clearButton.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		clearButton = findViewById(R.id.cc_delete);
		boolean emptyCard = true;
		if (creditCardInitial != null && (!StringUtilities.isNullOrEmpty(creditCardInitial.getNumber()) || !StringUtilities.isNullOrEmpty(creditCardInitial.getHolderName()))) {
			emptyCard = false;
		}
		// When creditCardChanges is null this stays false, so the button remains visible.
		boolean emptyCardChanges = false;
		if (creditCardChanges != null && StringUtilities.isNullOrEmpty(creditCardChanges.getNumber()) && StringUtilities.isNullOrEmpty(creditCardChanges.getHolderName())) {
			emptyCardChanges = true;
		}
		if (emptyCard && emptyCardChanges) {
			clearButton.setVisibility(View.GONE);
		} else {
			clearButton.setVisibility(View.VISIBLE);
		}
	}
}
