/*
 * One named price line with an amount and a Type that tells Price which bucket the line belongs
 * to. The type is set through a custom JSON rule rather than a SerializedName, and it travels in
 * parcels as the enum constant's name. equals and hashCode cover all three fields, so two lines
 * with equal name, price and type compare equal.
 */
package com.valmelia.booking.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.json.CustomJsonRule;

import java.io.Serializable;

public class PriceDetail implements Serializable, Parcelable {

	@SerializedName("name")
	private String name;

	@SerializedName("price")
    private Double price;

	@CustomJsonRule(name = "type")
	private Type type;

	public enum Type {
		ITEM_ELIGIBLE_FOR_GRATS, BASE_PRICE_FOR_GRATS, GRATS, ITEM_NON_ELIGIBLE_FOR_GRATS, TOTAL
	};

	public int describeContents() {
		return 0;
	}

	public String getName() {
		return name;
	}

	public Double getPrice() {
		return price;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type){
		this.type = type;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		// A null price is written as 0, so after a parcel round trip it reads back as 0.0 rather
		// than null.
		dest.writeDouble(price != null ?  price : 0);
		dest.writeString(type.name());
	}

	public static final Creator<PriceDetail> CREATOR = new Creator<PriceDetail>() {
		public PriceDetail[] newArray(int size) {
			return new PriceDetail[size];
		}

		public PriceDetail createFromParcel(Parcel source) {
			PriceDetail retVal = new PriceDetail();
			retVal.name = source.readString();
			retVal.price = source.readDouble();
			// Restores the enum from its name through Utilities.lookupEnumByName, matching the
			// name() written in writeToParcel.
			retVal.type = Utilities.lookupEnumByName(Type.class, source.readString());
			return retVal;
		}
	};

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PriceDetail that = (PriceDetail) o;

		if (name != null ? !name.equals(that.name) : that.name != null) return false;
		if (price != null ? !price.equals(that.price) : that.price != null) return false;
		// Null-safe comparison, in which two null types count as equal.
		return !(type != null ? !type.equals(that.type) : that.type != null);

	}

	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (price != null ? price.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		return result;
	}
}
