/*
 * Stores a saved address entry in the special_addresses table through ORMLite and passes it
 * between Android components as a Parcelable. The entry wraps an Address in addressRef.
 * setAddressRef copies that address's text and remote id into this entry, and the Addressable
 * getters and setters read and write through to addressRef. An int type and a spec data string
 * complete the record, and equals and hashCode cover every field.
 */
package com.valmelia.booking.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;

@DatabaseTable(daoClass = MagentaBaseDao.class, tableName = "special_addresses")
public class SpecialAddress extends AbstractStorableEntity implements Parcelable, Addressable {

	public SpecialAddress() {
		//empty constructor
	}

	@DatabaseField(columnName = "spec_data")
	private String specData;

	@DatabaseField(columnName = "type")
	private int specialAddressType;

	/**
	 * Cached copy of addressRef's address text, refreshed only by setAddressRef. setAddress
	 * changes the wrapped Address but leaves this column as it was.
	 */
	@DatabaseField(columnName = "address_str")
	private String address;

	/**
	 * Stored as a serialized object. useGetSet makes ORMLite load it through setAddressRef, so
	 * loading a row also refreshes address and the remote id.
	 */
	@DatabaseField(columnName = "address_id", dataType = DataType.SERIALIZABLE, useGetSet = true)
	private Address addressRef;
	
	public final static int FAVORITE = 1;

	public final static int MEETING_PLACE = 2;
	
	public final static int RECENT = 3;
	
	public Address getAddressRef() {
		return addressRef;
	}
	
	public String getSpecData() {
		return specData;
	}
	
	/**
	 * Returns 0 when specData is null or not a whole number, because Long.parseLong throws
	 * NumberFormatException in both cases. "42" gives 42 and "4x" gives 0.
	 */
	public long getSpecDataAsLong() {
		long specId = 0;
		try {
			specId = Long.parseLong(specData);
		} catch (NumberFormatException e) {
			
		}
		return specId;
	}

	public void setSpecData(String specData) {
		this.specData = specData;
	}
	
	public void setSpecialAddressType(int specialAddressType) {
		this.specialAddressType = specialAddressType;
	}
	
	public int getSpecialAddressType() {
		return specialAddressType;
	}
	
	/**
	 * Keeps this entry's remote id and address text in step with the wrapped Address. Passing null
	 * clears both.
	 */
	public void setAddressRef(Address addressRef) {
		this.addressRef = addressRef;
		if (addressRef != null) {
			this.address = addressRef.getAddress();
			setRemoteId(addressRef.getRemoteId());
		} else {
			this.address = null;
			setRemoteId(null);
		}
	}
	
	public static Parcelable.Creator<SpecialAddress> CREATOR = new Parcelable.Creator<SpecialAddress>() {
		
		@Override
		public SpecialAddress createFromParcel(Parcel source) {
			// Reads in exactly the order writeToParcel writes: base fields, Address, spec data,
			// type. Going through setAddressRef sets the remote id from the Address, overriding
			// whatever readFromParcel set for it.
			SpecialAddress specialAddress = new SpecialAddress();
			specialAddress.readFromParcel(source);
			specialAddress.setAddressRef((Address)source.readParcelable(Address.class.getClassLoader()));
			specialAddress.specData = source.readString();
			specialAddress.specialAddressType = source.readInt();
			return specialAddress;
		}
		
		@Override
		public SpecialAddress[] newArray(int size) {
			return new SpecialAddress[size];
		}
	};
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(addressRef, flags);
		dest.writeString(specData);
		dest.writeInt(specialAddressType);
	}

	@Override
	public String getAddress() {
		return addressRef.getAddress();
	}

	@Override
	public String getAlias() {
		return addressRef.getAlias();
	}

	@Override
	public void setAddress(String address) {
		this.addressRef.setAddress(address);
	}

	@Override
	public void setAlias(String alias) {
		this.addressRef.setAlias(alias);
	}

	/**
	 * Compares the base fields, the type, the cached address text, the wrapped Address and the
	 * spec data. hashCode mixes the same fields, so equal entries hash alike.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		if (!super.equals(o)) return false;

		SpecialAddress that = (SpecialAddress) o;

		if (specialAddressType != that.specialAddressType) return false;
		if (address != null ? !address.equals(that.address) : that.address != null) return false;
		if (addressRef != null ? !addressRef.equals(that.addressRef) : that.addressRef != null) return false;
		if (specData != null ? !specData.equals(that.specData) : that.specData != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (address != null ? address.hashCode() : 0);
		result = 31 * result + (addressRef != null ? addressRef.hashCode() : 0);
		result = 31 * result + (specData != null ? specData.hashCode() : 0);
		result = 31 * result + specialAddressType;
		return result;
	}
}
