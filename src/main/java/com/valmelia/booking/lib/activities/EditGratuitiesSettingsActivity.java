/*
 * Lets the user choose between the account's default gratuity and a custom percentage. onCreate
 * wires both radio buttons, limits the stepper to 0–100 in steps of 1, and fills the views from
 * the stored settings. performClick then triggers onCheckedChanged, which keeps the buttons
 * exclusive and enables only the matching input. Confirm builds or updates GratuitiesSettings and
 * sends an update request for the current user. Success leaves the screen, and failure stops
 * progress and shows an alert.
 */
package com.valmelia.booking.lib.activities;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.fragments.DcProfilesFragment;
import com.valmelia.booking.lib.model.GratuitiesSettings;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.services.BookingPropertiesProvider;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.view.LabeledDrawable;
import com.valmelia.booking.lib.view.StepperView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@BActionBar(
		menu = R.menu.ab_confirm
)
@MenuToTextMapping(
		menuItemIds = R.id.menu_confirm,
		menuLabelAlign = LabeledDrawable.RIGHT,
		menuLabelIds = R.string.menu_done
)
@ContentView(R.layout.a_gratuities_settings)
public class EditGratuitiesSettingsActivity extends ProgressBaseActivity
		implements RequestManager.RequestCallback, CompoundButton.OnCheckedChangeListener {

	private static final String TAG = StringUtilities.tag(EditGratuitiesSettingsActivity.class);

	@Inject
	private BookingPropertiesProvider propertiesProvider;

	@Inject
	private LoginManager loginManager;

	@InjectView(R.id.rb_default)
	private RadioButton defaultButton;

	@InjectView(R.id.rb_custom)
	private RadioButton customButton;

	@InjectView(R.id.tv_default)
	private TextView defaultView;

	@InjectView(R.id.sv_custom)
	private StepperView percentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		afterViews();
	}

	private void afterViews() {
		defaultButton.setOnCheckedChangeListener(this);
		customButton.setOnCheckedChangeListener(this);
		percentView.setMin(0.0);
		percentView.setMax(100.0);
		percentView.setStep(1.0);

		fillViews();
	}

	private void fillViews() {
		GratuitiesSettings gs = propertiesProvider.getGratuitiesSettings();
		if (gs != null) {
			// The default text comes from the account fields, but the stepper is preloaded from
			// the contact fields even when the default is chosen. Switching to custom therefore
			// starts at the saved custom value.
			defaultView.setText(DcProfilesFragment.formatGratuities(this, gs.getAccount(), true));
			percentView.setValue(gs.getContact().getPercentage());
			if (gs.isUseAccountSettings()) {
				// performClick is used rather than setChecked so that onCheckedChanged runs and
				// updateView sets the enabled states.
				defaultButton.performClick();
			} else {
				customButton.performClick();
			}
		} else {
			// Without stored settings, the default option is labelled as disabled and custom
			// starts at 0.
			defaultView.setText(getString(R.string.gratuities_disabled));
			percentView.setValue(0.0);
			defaultButton.performClick();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case R.id.menu_confirm:
				saveSettings();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	private void saveSettings() {
		GratuitiesSettings gs = propertiesProvider.getGratuitiesSettings();
		// A first save creates empty account and contact fields, so getContact() below is
		// non-null.
		if (gs == null) {
			gs = new GratuitiesSettings();
			gs.setAccount(new GratuitiesSettings.GratuitiesFields());
			gs.setContact(new GratuitiesSettings.GratuitiesFields());
		}
		if (defaultButton.isChecked()) {
			gs.setUseAccountSettings(true);
		} else {
			// The percentage is written only for the custom choice. Choosing the default leaves
			// the previous contact percentage in place.
			gs.setUseAccountSettings(false);
			gs.getContact().setPercentage(percentView.getValue());
		}

		UserDetails user = loginManager.getCurrentUser();


		executeRequest(
				BookingRequestFactory.updateGratuitiesSettingsRequest(user, gs),
				this
		);

		// Progress is stopped in both the finished and the error callbacks.
		startProgress();
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		switch (request.getRequestType()) {
			case BookingRequestFactory.REQUEST_TYPE_UPDATE_GRATUITIES_SETTINGS: {
				stopProgress();
				goBack();
				break;
			}
			default:
				throw new IllegalArgumentException("unknown request type " + request.getRequestType());
		}
	}

	@Override
	public void onRequestCommunicationError(Request request, BookingException ex) {
		stopProgress();
		showDialog(new AlertDialogFragment.Builder()
				.exception(ex)
				.build());
	}

	@Override
	public void onRequestCustomError(Request request, Throwable throwable) {
		onRequestCommunicationError(request, new BookingException(throwable));
	}

	/**
	 * For custom=true, this unchecks the default button, disables its text, checks the custom
	 * button and enables the stepper. False does the opposite.
	 */
	private void updateView(boolean custom) {
		defaultButton.setChecked(!custom);
		defaultView.setEnabled(!custom);
		customButton.setChecked(custom);
		percentView.setEnabled(custom);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both buttons report being checked and unchecked, and each maps to the same updateView.
		// Clicking custom gives updateView(true), which unchecks default and fires rb_default with
		// false, giving updateView(true) again. CompoundButton skips setChecked calls that do not
		// change state, so the recursion stops there.
		switch (buttonView.getId()) {
			case R.id.rb_default:
				updateView(!isChecked);
				break;
			case R.id.rb_custom:
				updateView(isChecked);
				break;
		}
	}
}
