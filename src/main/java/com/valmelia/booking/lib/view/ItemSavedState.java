package com.valmelia.booking.lib.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base for the saved state of the custom views. It carries the state of the view's superclass,
 * which is written first, so a subclass writes and reads its own fields after it.
 */
public abstract class ItemSavedState implements Parcelable {

	private final Parcelable superState;

	protected ItemSavedState(Parcelable superState) {
		this.superState = superState;
	}

	/**
	 * superStateClass gives the class loader for reading the super state; null reads it with the
	 * framework's loader, which is enough when the super state is a framework class.
	 */
	protected ItemSavedState(Parcel source, Class<?> superStateClass) {
		ClassLoader loader = superStateClass != null ? superStateClass.getClassLoader() : null;
		superState = source.readParcelable(loader);
	}

	public Parcelable getSuperState() {
		return superState;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(superState, flags);
	}
}
