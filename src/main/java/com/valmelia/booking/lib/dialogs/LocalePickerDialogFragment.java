/*
 * Shows a dialog whose spinner lists every locale in LocaleUtilities.AVAILABLE_LOCALES, each named
 * in the current locale, with the current locale preselected when it is in the list. The two
 * factories differ only in the cancelable flag stored in the arguments, which onCreateDialog reads
 * to control back-cancel and the cancel button. Pressing OK with a different locale saves it to
 * the shared preferences, schedules the app's launch intent through AlarmManager and ends the
 * process so the app starts again. Picking the locale that is already active just dismisses.
 */
package com.valmelia.booking.lib.dialogs;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.store.preference.BPreferences;
import com.valmelia.booking.lib.utils.BundleBuilder;
import com.valmelia.booking.lib.utils.LocaleUtilities;
import com.valmelia.booking.lib.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocalePickerDialogFragment extends DialogFragment implements View.OnClickListener {
    private static final String ARG_CANCELABLE = "arg_cancelable";

    /**
     * Assigned in onCreateDialog and read in saveLocale, where its selected position is used
     * directly as an index into AVAILABLE_LOCALES, so rows must stay in array order.
     */
    private Spinner localeSpinner;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(),
                Utilities.getResourceIdByAttrId(getActivity(), R.attr.alertDialogTheme));
        dialog.setContentView(R.layout.v_locale_picker);
        dialog.setTitle(getString(R.string.title_select_locale));
        localeSpinner = (Spinner) dialog.findViewById(R.id.locale_spinner);

        // Stays -1 when the current locale is not one of the available ones; the spinner then
        // keeps its default first row.
        int selection = -1;
        List<Map<String, String>> data = new ArrayList<Map<String,String>>();
        for (int i = 0; i < LocaleUtilities.AVAILABLE_LOCALES.length; i++) {
            Locale locale = LocaleUtilities.AVAILABLE_LOCALES[i];
            Map<String, String> map = new HashMap<String, String>();
            // Each row map has the single key "title", which the from/to arrays below bind to the
            // R.id.title view of i_simple_li.
            map.put("title", locale.getDisplayName(LocaleUtilities.getLocale()));
            data.add(map);

            if (LocaleUtilities.getLocale().equals(locale)) {
                selection = i;
            }
        }

        String[] from = {"title"};
        int[] to = { R.id.title };
        localeSpinner.setAdapter(new SimpleAdapter(getActivity(), data, R.layout.i_simple_li, from, to));

        if (selection >= 0) {
            localeSpinner.setSelection(selection);
        }

        Button okButton = (Button) dialog.findViewById(R.id.locale_picker_ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.locale_picker_cancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The flag comes from the arguments set in createDialog; a missing key reads as false. A
        // non-cancelable dialog also hides its cancel button, so OK is the only way out.
        boolean cancelable = getArguments().getBoolean(ARG_CANCELABLE, false);
        setCancelable(cancelable);
        cancelButton.setVisibility(cancelable ? View.VISIBLE : View.GONE);

        return dialog;
    }

    /**
     * The select variant cannot be cancelled, so the user must confirm a locale.
     */
    public static DialogFragment createSelectDialog() {
        return createDialog(false);
    }

    /**
     * The change variant can be cancelled and shows the cancel button.
     */
    public static DialogFragment createChangeDialog() {
        return createDialog(true);
    }

    /**
     * Every instance is meant to come through here so that getArguments is set before
     * onCreateDialog reads it.
     */
    private static LocalePickerDialogFragment createDialog(boolean cancelable) {
        LocalePickerDialogFragment fragment = new LocalePickerDialogFragment();
        fragment.setArguments(new BundleBuilder()
            .put(ARG_CANCELABLE, cancelable)
            .build());
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.locale_picker_ok:
                saveLocale();
                break;
            case R.id.locale_picker_cancel:
                dismiss();
                break;
        }
    }

    private void saveLocale() {
        int pos = localeSpinner.getSelectedItemPosition();
        // The spinner position maps one to one onto the locale array, e.g. position 2 picks
        // AVAILABLE_LOCALES[2].
        Locale locale = LocaleUtilities.AVAILABLE_LOCALES[pos];
        if (!locale.equals(LocaleUtilities.getLocale())) {
            LocaleUtilities.saveLocaleToPrefs(locale,
                    getActivity().getSharedPreferences(BPreferences.PREFERENCES, Context.MODE_PRIVATE));
            // The package's launch intent with FLAG_ACTIVITY_CLEAR_TOP is what the alarm fires,
            // wrapped as an immutable PendingIntent with request code 0.
            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(
                    getActivity().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(getActivity(), 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);

            AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

            // Restart the app shortly after exiting so the new locale is applied
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pi);
            // Must follow mgr.set: the process is killed at once, and the alarm 500 ms later on
            // wall-clock time relaunches it so the saved locale is read on start.
            System.exit(0);
        } else {
            dismiss();
        }
    }
}
