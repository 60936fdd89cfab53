/*
 * Shows a list dialog for choosing a credit card. It offers a "new card" entry, then the booking's
 * card if there is one, then the stored cards. The dialog type and its argument bundle come
 * through a constructor and live only in fields, so they are saved in onSaveInstanceState and
 * restored at the start of onCreateDialog. On a tap, the attached activity, if it implements
 * ChooseDialogCallback, receives the type, the chosen adapter item and the bundle. CC_SOURCE is
 * the only type handled; any other throws when the dialog is built.
 */
package com.valmelia.booking.lib.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.utils.BundleBuilder;
import com.valmelia.booking.lib.utils.FormatUtilities;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ChooserDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = StringUtilities.tag(ChooserDialogFragment.class);
    /**
     * Kept so that onClick can map a tapped position back to its adapter item.
     */
    private ListAdapter adapter;
    private int dialogType;
    private Bundle args;

    public static final int CC_SOURCE = 1;

    /**
     * Number given to the placeholder card that stands for entering a new card. getView and
     * receivers recognise that row by this value.
     */
    public static final String NEW_CARD_NUMBER = "new_card_number";

    private ChooseDialogCallback mCallback;

    /**
     * Inner adapter whose rows are source codes: NEW_CARD first, one DEFAULT per stored card, then
     * FROM_BOOKING if a booking card exists.
     */
    @Deprecated
    public class CCSourceAdapter extends ArrayAdapter<Integer> {

        public static final String EXTRA_CREDIT_CARDS = "com.dalmerio.booking.android.extra.cc_cards";
        public static final String EXTRA_CREDIT_FROM_BOOKING = "com.dalmerio.booking.android.extra.cc_from_booking";

        public static final int NEW_CARD = 1;
        public static final int DEFAULT = 2;
        public static final int FROM_BOOKING = 3;

        /**
         * Field initializers read the outer args before the constructor body runs, so args must
         * already be set when this adapter is created.
         */
        private List<CreditCard> cards = args.getParcelableArrayList(EXTRA_CREDIT_CARDS);
        private CreditCard fromBookingCard = args.getParcelable(EXTRA_CREDIT_FROM_BOOKING);
        private ArrayList<Integer> items;
        private FormatUtilities formatUtilities;

        private static final int I_LAYOUT = R.layout.i_simple_li_center;

        public CCSourceAdapter(Context context) {
            super(context, I_LAYOUT, new Integer[] {});
            this.items = new ArrayList<Integer>(3);
            items.add(NEW_CARD);
            if (!Utilities.isNullOrEmpty(cards)) {
                for (CreditCard cc : cards) {
                    items.add(DEFAULT);
                }
            }
            if (fromBookingCard != null) {
                items.add(FROM_BOOKING);
            }
            formatUtilities = FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Integer getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = (TextView) super.getView(position, convertView, parent);
            int source = getItem(position);
            String text;
            switch (source) {
                case NEW_CARD:
                    text = getString(R.string.cc_new_card);
                    break;
                case DEFAULT:
                    // DEFAULT rows sit one place behind the NEW_CARD row, so position - 1 indexes
                    // cards. Row 2, for example, shows cards.get(1).
                    text = getString(R.string.cc_default,
                            formatUtilities.formatCreditCardType(cards.get(position - 1).getType()),
                            cards.get(position - 1).getNumber());
                    break;
                case FROM_BOOKING:
                    text = getString(R.string.cc_new_existed,
                            fromBookingCard.getType(),
                            fromBookingCard.getNumber());
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            tv.setText(text);
            return tv;
        }
    }


    /**
     * Adapter whose rows are CreditCard objects, including a placeholder for a new card, so the
     * tapped row can be returned directly as a card.
     */
    public static class CCSourceAdapter2 extends ArrayAdapter<CreditCard> {

        public static final String EXTRA_CREDIT_CARDS = "com.dalmerio.booking.android.extra.cc_cards";
        public static final String EXTRA_CREDIT_FROM_BOOKING = "com.dalmerio.booking.android.extra.cc_from_booking";

        private List<CreditCard> cards;
        private CreditCard fromBookingCard;
        private FormatUtilities formatUtilities;

        private static final int I_LAYOUT = R.layout.i_simple_li_center;

        /**
         * Row order is the placeholder, then the booking card if it is non-null, then every given
         * card. Two stored cards plus a booking card give four rows. cards must not be null, or
         * addAll throws.
         */
        public CCSourceAdapter2(Context context, List<CreditCard> cards, CreditCard fromBookingCard) {
            super(context, I_LAYOUT, new CreditCard[] {});
            this.cards = new ArrayList<CreditCard>();

            CreditCard newCard = new CreditCard();
            newCard.setNumber(NEW_CARD_NUMBER);
            this.cards.add(newCard);

            this.fromBookingCard = fromBookingCard;
            if (fromBookingCard != null) {
                this.cards.add(fromBookingCard);
            }

            this.cards.addAll(cards);
            this.formatUtilities = FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities();
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public CreditCard getItem(int position) {
            return cards.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = (TextView) super.getView(position, convertView, parent);
            CreditCard card = getItem(position);
            String text;

            if (NEW_CARD_NUMBER.equals(card.getNumber())) {
                text = getContext().getString(R.string.cc_new_card);
            } else if (fromBookingCard != null && Utilities.safeEquals(fromBookingCard.getRemoteId(), card.getRemoteId())) {
                text = getContext().getString(R.string.cc_new_existed,
                        formatUtilities.formatCreditCardType(card.getType()),
                        card.getNumber());
            } else {
                text = getContext().getString(R.string.cc_default,
                        formatUtilities.formatCreditCardType(card.getType()),
                        card.getNumber());
            }

            tv.setText(text);
            return tv;
        }
    }

    /**
     * card may be null, which leaves out the booking row. The keys equal CCSourceAdapter2's
     * constants, so either class can read them.
     */
    public static DialogFragment createCreditCardDialog(List<CreditCard> cards, CreditCard card) {
        Bundle args = new BundleBuilder()
                .put(CCSourceAdapter.EXTRA_CREDIT_CARDS, cards)
                .put(CCSourceAdapter.EXTRA_CREDIT_FROM_BOOKING, card)
                .build();
        return new ChooserDialogFragment(CC_SOURCE, args);
    }

    /**
     * The framework recreates the fragment with the constructor without arguments, so state is
     * also saved in onSaveInstanceState and read back in onCreateDialog.
     */
    public ChooserDialogFragment() {
    }

    /**
     * Values set here are held only in fields, which is why onSaveInstanceState has to store them.
     */
    public ChooserDialogFragment(int dialogType, Bundle args) {
        this.dialogType = dialogType;
        this.args = args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must run before the adapter is built. On first creation savedInstanceState is null, so
        // the constructor's values stay in place.
        onRestoreInstanceState(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        adapter = createAdapterForType(dialogType);
        int title = createTitleForType(dialogType);

        // createTitleForType returns 0 for every type, so this branch is skipped and the list has
        // no title.
        if (title > 0) {
            builder.setTitle(createTitleForType(dialogType));
        }
        builder.setAdapter(adapter, this);

        return builder.create();
    }

    private int createTitleForType(int dialogType) {
        return 0;
    }

    private void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A missing type becomes -1, which createAdapterForType rejects with an exception.
            this.dialogType = savedInstanceState.getInt("dialogType", -1);
            this.args = savedInstanceState.getBundle("args");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("dialogType", dialogType);
        outState.putBundle("args", args);
    }

    @Override
    public void onClick(DialogInterface anInterface, int pos) {
        // mCallback is null when the activity does not implement the callback, and then nothing is
        // reported.
        if (mCallback != null) {
            // For CC_SOURCE the item is a CreditCard. If its number equals NEW_CARD_NUMBER, the
            // user picked a new card.
            mCallback.onChose(dialogType, adapter.getItem(pos), args);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only the hosting activity is checked as a receiver. A parent fragment is not looked at.
        if (activity instanceof ChooseDialogCallback) {
            mCallback = (ChooseDialogCallback) activity;
        } else {
            ApplicationLog.w(TAG, activity.toString() + " must implement ChooseDialogCallback");
        }
    }

    private ListAdapter createAdapterForType(int dialogType) {
        switch (dialogType) {
            case CC_SOURCE:
                List<CreditCard> cards = args.getParcelableArrayList(CCSourceAdapter.EXTRA_CREDIT_CARDS);
                CreditCard fromBookingCard = args.getParcelable(CCSourceAdapter.EXTRA_CREDIT_FROM_BOOKING);
                return new CCSourceAdapter2(getActivity(), cards, fromBookingCard);
            default:
                throw new IllegalArgumentException();
        }
    }

    public interface ChooseDialogCallback {
        void onChose(int dialogType, Object obj, Bundle args);
    }
}
