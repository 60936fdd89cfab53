/*
 * A PairView shows one booking stop as a key/value pair: the key reads "from" or "via", and the
 * value is the stop formatted by the default FormatUtilities. The view keeps the stop and its flag
 * so it can write them into a SavedState and rebuild the labels on restore. An add-favourite text
 * view sits beside the value, and setStop hides it and removes its click handler each time a stop
 * is shown.
 */
package com.valmelia.booking.lib.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;

public class StopDetailsView extends PairView {
	private final boolean enable;
	private TextView addToFavView;
	private BookingStop stop;
	private boolean from;
	private OnAddFavouriteClick favouriteClickListener;
	private OnClickListener clickListener;

	public StopDetailsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		enable = false;
	}

	@Override
	protected void configureComponents(Context context, AttributeSet attrs) {
		super.configureComponents(context, attrs);
		addToFavView = (TextView) findViewById(R.id.add_fav);
		clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (favouriteClickListener!=null) {
					favouriteClickListener.onAddFavoriteClick(stop);
				}
			}
		};
	}

	@Override
	protected int calcMinHeight() {
		return 0;
	}

	@Override
	protected void initializeComponents() {
		parent = (ViewGroup) getChildAt(0);
		keyView = (TextView) parent.getChildAt(0);
		ViewGroup valueParent = (ViewGroup) parent.getChildAt(1);
		addToFavView = (TextView) valueParent.getChildAt(1);
		valView = (TextView) valueParent.getChildAt(0);
	}

	@Override
	protected int getLayout() {
		return R.layout.v_stop_details;
	}
	
	
	public void setEnableFavouriteAddFunction(boolean enable) {
	}
	
	public void setStop(BookingStop stop) {
		setStop(stop, false);
	}

	public void setStop(BookingStop stop, boolean from) {
		this.stop = stop;
		this.from = from;
		if (from)
			setKey(getContext().getString(R.string.booking_from));
		else
			setKey(getContext().getString(R.string.booking_via));
		
		setValue(FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities().formatBookingStop(getContext(), stop));
		addToFavView.setVisibility(View.GONE);
		addToFavView.setOnClickListener(null);
	}

	public interface OnAddFavouriteClick {
		void onAddFavoriteClick(BookingStop stop);
	}

	public void setFavouriteClickListener(
			OnAddFavouriteClick favouriteClickListener) {
		this.favouriteClickListener = favouriteClickListener;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.stop = stop;
		ss.from = from;
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast expects the state this view produced in onSaveInstanceState.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// The saved flag brings a stop labelled "from" back as "from", any other as "via".
		if (ss.stop != null)
			setStop(ss.stop, ss.from);
	}

	private static class SavedState extends ItemSavedState {
		BookingStop stop;
		boolean from;

		protected SavedState(Parcelable superState) {
			super(superState);
		}

		protected SavedState(Parcel source) {
			// Reads the parent class state first, then the stop and the flag. This matches the
			// write order in writeToParcel, which keeps the parcel layout aligned.
			super(source, PairView.SavedState.class);
			stop = source.readParcelable(BookingStop.class.getClassLoader());
			from = source.readInt() != 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeParcelable(stop, flags);
			// The flag is written as 1 or 0, and the reading constructor turns any nonzero int
			// back into true.
			dest.writeInt(from ? 1 : 0);
		}

		/**
		 * Parcelable needs this so the framework can rebuild a SavedState from its parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
