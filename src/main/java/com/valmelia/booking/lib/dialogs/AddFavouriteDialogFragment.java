/*
 * Shows a dialog where the user enters or edits the alias of an Address. The factory methods store
 * the address and a create-or-update action in the fragment arguments. onCreateDialog reads them
 * back, picks the positive button label from the action and fills the text field with the current
 * alias. On confirm, the typed alias and the unchanged address go to the FavoriteDialogListener
 * that DialogShower.getDialogOwner returns. Build instances only through the factories, because
 * onCreateDialog throws for any action other than the two constants.
 */
package com.valmelia.booking.lib.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.internal.DialogBuilder;
import com.valmelia.booking.lib.model.Address;

public class AddFavouriteDialogFragment extends DialogFragment {

    private static final String ARG_ADDRESS = "com.dalmerio.booking.android.address";
    private static final String ARG_ADDRESS_ACTION = "com.dalmerio.booking.android.address_action";

    public static final int ACTION_CREATE = 1;
    public static final int ACTION_UPDATE = 2;

    /**
     * Chooses the action from the remote id. Null or 0 means the address has no remote record, so
     * it gets ACTION_CREATE. A remote id of 42 gives ACTION_UPDATE.
     */
    public static AddFavouriteDialogFragment createEditDialog(Address address) {
        int action;
        if (address.getRemoteId() == null || address.getRemoteId() == 0) {
            action = ACTION_CREATE;
        } else {
            action = ACTION_UPDATE;
        }
        return createDialog(address, action);
    }

    public static AddFavouriteDialogFragment createNewDialog(Address address) {
        return createDialog(address, ACTION_CREATE);
    }

    /**
     * Both values go into the arguments Bundle, which the framework keeps when it recreates the
     * fragment, so onCreateDialog can read them again after a rotation.
     */
    private static AddFavouriteDialogFragment createDialog(Address address, int addressAction) {
        AddFavouriteDialogFragment dialog = new AddFavouriteDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_ADDRESS, address);
        args.putInt(ARG_ADDRESS_ACTION, addressAction);

        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Address address = getArguments().getParcelable(ARG_ADDRESS);

        int buttonAction;
        switch (getArguments().getInt(ARG_ADDRESS_ACTION)) {
            case ACTION_CREATE:
                buttonAction = R.string.favourite_add;
                break;
            case ACTION_UPDATE:
                buttonAction = R.string.favourite_update;
                break;
            default:
                // A missing action reads as 0 from getInt and ends up here, so dialogs built
                // without the factories fail when they are shown.
                throw new IllegalArgumentException();
        }

        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.d_with_edit_text, null);
        final EditText input = (EditText) layout.findViewById(R.id.edit_text);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setText(address.getAlias());

        // show the soft keyboard once the alias field gets focus
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        return DialogBuilder.DialogBuilderFactory.create(getActivity())
                .setTitle(R.string.favorite_set_alias)
                .setMessage(address.getAddress())
                .setView(layout)
                .setPositiveButton(buttonAction, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The owner is looked up at click time rather than cached, so it follows
                        // fragment recreation. If no owner implements the listener, the entered
                        // alias is dropped without notice.
                        FavoriteDialogListener dialogListener = DialogShower.getDialogOwner(FavoriteDialogListener.class, AddFavouriteDialogFragment.this);
                        if (dialogListener != null) {
                            // The address is passed as it was received. The receiver is
                            // responsible for applying the alias and choosing between create and
                            // update.
                            dialogListener.onCreateFavorite(input.getText().toString(), address);
                        }
                    }
                })
                .create();
    }

    public interface FavoriteDialogListener {
        void onCreateFavorite(String alias, Address address);
    }
}
