/*
 * Holds a passenger's id, contact details and pickup and drop ids. Gson maps the fields to and
 * from JSON through their annotated names, and the class can also be passed between Android
 * components as a Parcelable. In the parcel form, each of the three Long fields is written as a
 * decimal string so that a null value survives the trip. The creator parses those strings back in
 * the same order.
 */
package com.valmelia.booking.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Passenger implements Parcelable, Serializable {

	@SerializedName("id")
	private Long id;
	
	@SerializedName("email")
	private String email;
	
	@SerializedName("fullName")
	private String fullName;
	
	@SerializedName("mobilePhone")
	private String phone;

	@SerializedName("pickup")
	private Long pickup;

	@SerializedName("drop")
	private Long drop;

	public Passenger() {
	}

	/**
	 * Copies all six fields one by one, so later reassigning a field on either object does not
	 * affect the other.
	 */
	public Passenger(Passenger that) {
		this.id = that.id;
		this.email = that.email;
		this.fullName = that.fullName;
		this.phone = that.phone;
		this.pickup = that.pickup;
		this.drop = that.drop;
	}

	public Long getId() {
		return id;
	}

	public void setDrop(Long drop) {
		this.drop = drop;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPickup(Long pickup) {
		this.pickup = pickup;
	}

	public String getEmail() {
		return email;
	}

	public String getFullName() {
		return fullName;
	}

	public String getPhone() {
		return phone;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Writes id, email, fullName, phone, pickup and drop in that order, and createFromParcel must
	 * read them in exactly this order. For example, an id of 42 goes out as "42" and a null id
	 * goes out as a null string.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id == null ? null : String.valueOf(id));
		dest.writeString(email);
		dest.writeString(fullName);
		dest.writeString(phone);
		dest.writeString(pickup == null ? null : String.valueOf(pickup));
		dest.writeString(drop == null ? null : String.valueOf(drop));
	}

	public static final Parcelable.Creator<Passenger> CREATOR = new Creator<Passenger>() {

		public Passenger[] newArray(int size) {
			return new Passenger[size];
		}

		// Reads in the same order as writeToParcel. A null string becomes a null Long; otherwise
		// Long.parseLong restores the value, so "42" yields 42L.
		public Passenger createFromParcel(Parcel source) {
			Passenger that = new Passenger();
			String sid = source.readString();
			that.id = sid == null ? null : Long.parseLong(sid);
			that.email = source.readString();
			that.fullName = source.readString();
			that.phone = source.readString();
			String pickupAsString = source.readString();
			that.pickup = pickupAsString == null ? null : Long.parseLong(pickupAsString);
			String dropAsString = source.readString();
			that.drop = dropAsString == null ? null : Long.parseLong(dropAsString);

			return that;
		}
	};

}
