package com.valmelia.booking.lib.network.datadroid.requestmanager;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Set;

/**
 * A request type code with its parameters. It is the key of the request manager's maps, so two
 * requests with the same type and equal parameters stand for the same request.
 */
public final class Request implements Parcelable {

	private int mRequestType;
	private boolean mMemoryCacheEnabled;
	private Bundle mParams;

	public Request(int requestType) {
		this.mRequestType = requestType;
		this.mParams = new Bundle();
	}

	private Request(Parcel in) {
		this.mRequestType = in.readInt();
		this.mMemoryCacheEnabled = in.readInt() == 1;
		// Read with this class's loader, so the parameters of a restored request can be compared
		// before RequestService sets its own loader.
		this.mParams = in.readBundle(Request.class.getClassLoader());
	}

	public int getRequestType() {
		return mRequestType;
	}

	public void setMemoryCacheEnabled(boolean enabled) {
		this.mMemoryCacheEnabled = enabled;
	}

	public boolean isMemoryCacheEnabled() {
		return mMemoryCacheEnabled;
	}

	public void setClassLoader(ClassLoader classLoader) {
		mParams.setClassLoader(classLoader);
	}

	public Request put(String name, boolean value) {
		mParams.putBoolean(name, value);
		return this;
	}

	public Request put(String name, int value) {
		mParams.putInt(name, value);
		return this;
	}

	public Request put(String name, long value) {
		mParams.putLong(name, value);
		return this;
	}

	public Request put(String name, double value) {
		mParams.putDouble(name, value);
		return this;
	}

	public Request put(String name, String value) {
		mParams.putString(name, value);
		return this;
	}

	/**
	 * A Bundle goes in through this overload too.
	 */
	public Request put(String name, Parcelable value) {
		mParams.putParcelable(name, value);
		return this;
	}

	public boolean getBoolean(String name) {
		return mParams.getBoolean(name);
	}

	public int getInt(String name) {
		return mParams.getInt(name);
	}

	public long getLong(String name) {
		return mParams.getLong(name);
	}

	public double getDouble(String name) {
		return mParams.getDouble(name);
	}

	public String getString(String name) {
		return mParams.getString(name);
	}

	public <T extends Parcelable> T getParcelable(String name) {
		return mParams.getParcelable(name);
	}

	/**
	 * Equal type and equal parameter values; a nested Bundle is compared by its values too.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Request that = (Request) o;

		return mRequestType == that.mRequestType && bundleEquals(mParams, that.mParams);
	}

	/**
	 * Built from the type and the parameter names only, so a parameter object changed after the
	 * request went into a map does not move it.
	 */
	@Override
	public int hashCode() {
		int result = 0;
		for (String key : mParams.keySet()) {
			result += key.hashCode();
		}
		return 31 * mRequestType + result;
	}

	@Override
	public String toString() {
		return "Request{type=" + mRequestType + ", params=" + mParams + "}";
	}

	private static boolean bundleEquals(Bundle b1, Bundle b2) {
		Set<String> keys = b1.keySet();
		if (keys.size() != b2.size() || !b2.keySet().containsAll(keys)) {
			return false;
		}
		for (String key : keys) {
			Object v1 = b1.get(key);
			Object v2 = b2.get(key);
			if (v1 instanceof Bundle && v2 instanceof Bundle) {
				if (!bundleEquals((Bundle) v1, (Bundle) v2)) {
					return false;
				}
			} else if (!Arrays.deepEquals(new Object[]{v1}, new Object[]{v2})) {
				// deepEquals also compares array values, e.g. the long[] of ids.
				return false;
			}
		}
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mRequestType);
		dest.writeInt(mMemoryCacheEnabled ? 1 : 0);
		dest.writeBundle(mParams);
	}

	public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
		public Request createFromParcel(Parcel in) {
			return new Request(in);
		}

		public Request[] newArray(int size) {
			return new Request[size];
		}
	};
}
