/*
 * Models a stored, parcelable location: street text, alias, a numeric special place type, remote
 * place and address ids, notes, a meeting place and optional coordinates. It adds its own fields
 * to the base entity's ids, persistence mapping and parcel layout. Its equals and hashCode cover
 * every field, including the inherited ids. The parcel holds the base fields and then this class's
 * fields in a fixed order that readFromParcel and CREATOR depend on.
 */
package com.valmelia.booking.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.valmelia.booking.lib.utils.json.CustomJsonRule;

import java.io.Serializable;

 public class Address extends AbstractStorableEntity implements Addressable, Parcelable, Serializable
{
    /**
     * These are special place type codes compared against specialPlaceType, and isAirport checks
     * for AIRPORT.
     */
    public static final int STATION = 0;
    public static final int AIRPORT = 22;
    @CustomJsonRule
    @DatabaseField(columnName = "address")
    protected String address;
    @CustomJsonRule
    @DatabaseField(columnName = "alias")
    protected String alias;
    @CustomJsonRule
    @DatabaseField(columnName = "special_type")
    protected int specialPlaceType;
    @DatabaseField(columnName = "place")
    @SerializedName("placeId")
    protected String placeId;
    @DatabaseField(columnName = "notes")
    @SerializedName("notes")
    protected String notes;
    @DatabaseField(columnName = "address_id")
    @SerializedName("addrId")
    protected String addrId;
    /**
     * Holds the JSON meetingPlaceId, and a non-null value here is what makes isMeetingPlace return
     * true.
     */
    @DatabaseField(columnName = "meeting_place")
    @SerializedName("meetingPlaceId")
    protected String meetingPlace;
    @SerializedName("meetingPlaceTypeName")
    @DatabaseField(columnName = "special_type_name")
    protected String specialPlaceTypeName;
    /**
     * The coordinate is a boxed Double stored as DOUBLE_OBJ, so a missing coordinate is kept as
     * null rather than 0.
     */
    @SerializedName("latitude")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, columnName = "latitude")
    protected Double latitude;
    @SerializedName("longitude")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, columnName = "longitude")
    protected Double longitude;

    public Address()
    {
    }

    /**
     * super copies the ids, then each field is read through its getter; the String and Double
     * values are immutable, so sharing them does not link the two objects' state.
     */
    public Address(Address address)
    {
        super(address);
        this.address = address.getAddress();
        this.alias = address.getAlias();
        this.specialPlaceType = address.getSpecialPlaceType();
        this.placeId = address.getPlaceId();
        this.notes = address.getNotes();
        this.addrId = address.getAddrId();
        this.meetingPlace = address.getMeetingPlace();
        this.specialPlaceTypeName = address.getSpecialPlaceTypeName();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
    }

    public int getSpecialPlaceType()
    {
        return specialPlaceType;
    }

    @Override
    public String getAddress()
    {
        return address;
    }

    @Override
    public String getAlias()
    {
        return alias;
    }

    @Override
    public void setAddress(String address)
    {
        this.address = address;
    }

    @Override
    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public void setSpecialPlaceType(int specialPlaceType)
    {
        this.specialPlaceType = specialPlaceType;
    }

    public String getPlaceId()
    {
        return placeId;
    }

    public boolean isMeetingPlace()
    {
        // Any non-null meeting place counts, including an empty string.
        return meetingPlace != null;
    }

    public boolean isAirport()
    {
        // Only the AIRPORT code returns true; STATION and every other code return false.
        return getSpecialPlaceType() == AIRPORT;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public String getAddrId()
    {
        return addrId;
    }

    public void setAddrId(String addrId)
    {
        this.addrId = addrId;
    }

    public String getMeetingPlace()
    {
        return meetingPlace;
    }

    public String getSpecialPlaceTypeName()
    {
        return specialPlaceTypeName;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        // super.equals compares the local, remote and account ids first, so two addresses with the
        // same text but different ids are not equal.
        if (!super.equals(o))
        {
            return false;
        }

        Address address1 = (Address) o;

        if (specialPlaceType != address1.specialPlaceType)
        {
            return false;
        }
        if (addrId != null ? !addrId.equals(address1.addrId) : address1.addrId != null)
        {
            return false;
        }
        if (address != null ? !address.equals(address1.address) : address1.address != null)
        {
            return false;
        }
        if (alias != null ? !alias.equals(address1.alias) : address1.alias != null)
        {
            return false;
        }
        if (meetingPlace != null ? !meetingPlace.equals(address1.meetingPlace) : address1.meetingPlace != null)
        {
            return false;
        }
        if (notes != null ? !notes.equals(address1.notes) : address1.notes != null)
        {
            return false;
        }
        if (placeId != null ? !placeId.equals(address1.placeId) : address1.placeId != null)
        {
            return false;
        }
        if (latitude != null ? !latitude.equals(address1.latitude) : address1.latitude != null)
        {
            return false;
        }
        if (longitude != null ? !longitude.equals(address1.longitude) : address1.longitude != null)
        {
            return false;
        }
        if (specialPlaceTypeName != null ? !specialPlaceTypeName.equals(address1.specialPlaceTypeName) : address1.specialPlaceTypeName != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Starts from the inherited id hash and mixes in the same fields that equals compares, so
        // equal addresses get equal hashes.
        int result = super.hashCode();
        result = 31 * result + (addrId != null ? addrId.hashCode() : 0);
        result = 31 * result + (placeId != null ? placeId.hashCode() : 0);
        result = 31 * result + (notes != null ? notes.hashCode() : 0);
        result = 31 * result + (meetingPlace != null ? meetingPlace.hashCode() : 0);
        result = 31 * result + (alias != null ? alias.hashCode() : 0);
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + specialPlaceType;
        result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
        result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
        result = 31 * result + (specialPlaceTypeName != null ? specialPlaceTypeName.hashCode() : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The base fields go first, and readFromParcel reads them back with super.readFromParcel
        // before reading the fields below in this same order.
        super.writeToParcel(dest, flags);
        dest.writeString(addrId);
        dest.writeString(placeId);
        dest.writeString(address);
        dest.writeString(alias);
        dest.writeInt(specialPlaceType);
        dest.writeString(specialPlaceTypeName);
        dest.writeString(notes);
        dest.writeString(meetingPlace);
        // Written as values so that a null coordinate survives the round trip.
        dest.writeValue(latitude);
        dest.writeValue(longitude);
    }

    @Override
    public void readFromParcel(Parcel source)
    {
        super.readFromParcel(source);
        addrId = source.readString();
        placeId = source.readString();
        address = source.readString();
        alias = source.readString();
        // Each read must mirror the matching write: swapping two string reads would silently
        // exchange those fields, and a skipped read shifts every later one.
        specialPlaceType = source.readInt();
        specialPlaceTypeName = source.readString();
        notes = source.readString();
        meetingPlace = source.readString();
        // The cast relies on writeValue having written either a Double or null.
        latitude = (Double) source.readValue(Double.class.getClassLoader());
        longitude = (Double) source.readValue(Double.class.getClassLoader());
    }

    public final static Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>()
    {
        @Override
        public Address createFromParcel(Parcel source)
        {
            // A fresh Address is filled through readFromParcel, so the parcel layout for both
            // inherited and own fields is defined in one place.
            Address address = new Address();
            address.readFromParcel(source);
            return address;
        }

        @Override
        public Address[] newArray(int size)
        {
            return new Address[size];
        }
    };

    public String getNotes()
    {
        return notes;
    }

    public Double getLatitude()
    {
        return latitude;
    }

    public Double getLongitude()
    {
        return longitude;
    }

}
