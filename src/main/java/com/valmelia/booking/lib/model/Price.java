/*
 * Wraps the list of price lines returned for a booking and answers lookups by line type. Single
 * amounts such as the total, the gratuities and the gratuity base come from the first matching
 * line, while item lists collect every matching line. Both kinds of lookup tolerate a null list.
 * The parcel form is just the typed list of PriceDetail entries.
 */
package com.valmelia.booking.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.valmelia.booking.lib.utils.json.CustomJsonRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Price implements Parcelable, Serializable {
	/**
	 * A shared empty price. The static block replaces its list with an immutable empty list, so
	 * adding lines to it throws UnsupportedOperationException, and every lookup on it yields 0 or
	 * an empty list.
	 */
	public static final Price ZERO = new Price();

	static {
		ZERO.priceDetails = Collections.emptyList();
	}

	@SerializedName("details")
	@CustomJsonRule(read = true)
	private List<PriceDetail> priceDetails = new ArrayList<PriceDetail>();

	public double getTotalPrice() {
		return priceDetailByType(PriceDetail.Type.TOTAL);
	}


	public Double getBasePriceForGratuities() {
		return priceDetailByType(PriceDetail.Type.BASE_PRICE_FOR_GRATS);
	}

	public List<PriceDetail> getEligibleForGratuitiesPriceDetails() {
		return priceDetailListByType(PriceDetail.Type.ITEM_ELIGIBLE_FOR_GRATS);
	}

	public List<PriceDetail> getNotEligibleForGratuitiesPriceDetails() {
		return priceDetailListByType(PriceDetail.Type.ITEM_NON_ELIGIBLE_FOR_GRATS);
	}

	public List<PriceDetail> getPriceDetails() {
		return priceDetails;
	}

	/**
	 * Builds a new list on each call, so callers may modify it freely. The result is empty, never
	 * null, when nothing matches or priceDetails is null.
	 */
	private List<PriceDetail> priceDetailListByType(PriceDetail.Type type) {
		List<PriceDetail> typeSpecificPriceDetails = new ArrayList<PriceDetail>();
		if (priceDetails != null) {
			for (PriceDetail priceDetail : priceDetails) {
				if (type != null && type.equals(priceDetail.getType())) {
					typeSpecificPriceDetails.add(priceDetail);
				}
			}
		}
		return typeSpecificPriceDetails;
	}

	/**
	 * Returns the first matching line's price and ignores any later ones. Example: with lines
	 * TOTAL 42.5 and GRATS 5.0, this gives 42.5 for TOTAL, 5.0 for GRATS and 0.0 for
	 * BASE_PRICE_FOR_GRATS.
	 */
	private double priceDetailByType(PriceDetail.Type type) {
		if (priceDetails != null) {
			for (PriceDetail priceDetail : priceDetails) {
				if (type != null && type.equals(priceDetail.getType())) {
					return priceDetail.getPrice();
				}
			}
		}
		return 0D;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(priceDetails);

	}

	public static final Creator<Price> CREATOR = new Creator<Price>() {
		public Price[] newArray(int size) {
			return new Price[size];
		}

		public Price createFromParcel(Parcel source) {
			Price retVal = new Price();
			// A fresh list is needed because readTypedList fills the list it is given.
			retVal.priceDetails = new ArrayList<PriceDetail>();
			source.readTypedList(retVal.priceDetails, PriceDetail.CREATOR);
			return retVal;
		}
	};

    public double getGratuitiesPrice() {
        return priceDetailByType(PriceDetail.Type.GRATS);
    }
}
