package com.valmelia.booking.lib.fragments;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.activities.EditGratuitiesSettingsActivity;
import com.valmelia.booking.lib.model.GratuitiesSettings;
import com.valmelia.booking.lib.services.BookingPropertiesProvider;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;
import com.valmelia.booking.lib.view.ClickablePairView;

/**
 * Profile tab of the washington app: the profile data gets one more row with the gratuities in
 * use, and a click on it opens EditGratuitiesSettingsActivity. The row is refreshed on resume, so
 * it shows the saved settings on return.
 */
public class DcProfilesFragment extends ProfilesFragment {

	@Inject
	private BookingPropertiesProvider propertiesProvider;

	private ClickablePairView gratuitiesView;

	/**
	 * The row is added after the profile data, each time the layout is (re)built.
	 */
	@Override
	protected void afterViews() {
		super.afterViews();

		LinearLayout dataParentView = (LinearLayout) getView().findViewById(R.id.details_data);
		getActivity().getLayoutInflater().inflate(R.layout.v_dc_profiles_gratuities, dataParentView, true);

		gratuitiesView = (ClickablePairView) getView().findViewById(R.id.details_gratuities);
		gratuitiesView.setOnPairClickListener(new ClickablePairView.OnPairClickListener() {

			@Override
			public void onPairClick(View pairView) {
				getNavigationManager().open(new NavigationToken(EditGratuitiesSettingsActivity.class));
			}
		});

		populateGratuities();
	}

	@Override
	public void onResume() {
		super.onResume();

		populateGratuities();
	}

	/**
	 * Shows the account gratuities, with their fixed amount, when the account settings are used,
	 * otherwise the contact's own percentage; without settings the gratuities are disabled.
	 */
	private void populateGratuities() {
		GratuitiesSettings gs = propertiesProvider.getGratuitiesSettings();
		if (gs == null) {
			gratuitiesView.setValue(getString(R.string.gratuities_disabled));
		} else if (gs.isUseAccountSettings()) {
			gratuitiesView.setValue(formatGratuities(getActivity(), gs.getAccount(), true));
		} else {
			gratuitiesView.setValue(formatGratuities(getActivity(), gs.getContact(), false));
		}
	}

	/**
	 * The percentage is truncated to int as on the booking details, so 12.5 shows as 12. With
	 * withFixAmount the fixed amount follows in the not_localize_gratuities_percent_and_value_format
	 * style, for example "15% ($2.00)"; otherwise only the percentage is given.
	 */
	public static String formatGratuities(Context context, GratuitiesSettings.GratuitiesFields fields, boolean withFixAmount) {
		int percent = (int) fields.getPercentage();
		String text;
		if (withFixAmount) {
			text = String.format(context.getString(R.string.not_localize_gratuities_percent_and_value_format), percent,
					FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities().formatCurrency(fields.getFixAmount()));
		} else {
			text = context.getString(R.string.dc_profiles_gratuities_percent_format, percent);
		}
		return text;
	}
}
