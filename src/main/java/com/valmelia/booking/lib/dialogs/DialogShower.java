package com.valmelia.booking.lib.dialogs;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.valmelia.booking.lib.utils.StringUtilities;

/**
 * Shows and dismisses dialog fragments for an activity or a fragment. Dialogs are tagged by their
 * class unless a tag is given, which lets dismissDialog find them by class.
 */
public class DialogShower {

    private final FragmentManagerProducer producer;

    public DialogShower(FragmentManagerProducer producer) {
        this.producer = producer;
    }

    public void showDialog(DialogFragment fragment) {
        showDialog(fragment, StringUtilities.tag(fragment.getClass()));
    }

    /**
     * A dialog is not shown again while a dialog with the same tag is still added, so repeated
     * calls do not stack dialogs.
     */
    public void showDialog(DialogFragment fragment, String tag) {
        FragmentManager fragmentManager = producer.getFragmentManager();
        DialogFragment prevFragment = (DialogFragment) fragmentManager.findFragmentByTag(tag);
        if (prevFragment == null || !prevFragment.isAdded()) {
            fragment.show(fragmentManager, tag);
        }
    }

    /**
     * Dismisses the dialog shown under the tag of the given class; does nothing when none is
     * shown.
     */
    public void dismissDialog(Class<? extends DialogFragment> clazz) {
        DialogFragment fragment = (DialogFragment) producer.getFragmentManager()
                .findFragmentByTag(StringUtilities.tag(clazz));
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * Finds who should receive a dialog's result: the parent fragment when the dialog was shown
     * by a fragment and it implements the type, otherwise the activity if it does. Returns null
     * when neither does.
     */
    public static <T> T getDialogOwner(Class<T> ownerClass, Fragment dialog) {
        T owner = null;
        Fragment parent = dialog.getParentFragment();
        if (ownerClass.isInstance(parent)) {
            owner = ownerClass.cast(parent);
        } else if (ownerClass.isInstance(dialog.getActivity())) {
            owner = ownerClass.cast(dialog.getActivity());
        }
        return owner;
    }

    public interface FragmentManagerProducer {
        FragmentManager getFragmentManager();
    }
}
