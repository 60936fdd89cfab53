/*
 * Models one pickup or drop-off stop of a booking, extending Address with a stop type, postcode,
 * client address id, flight details and an airport meeting type. It is stored as a row of the
 * stops table that references its Booking, serialized to JSON through Gson names and custom rules,
 * and passed between Android components as a Parcelable. The parcel writer and CREATOR handle the
 * same fields in the same order after the Address part, so the two must change together. The
 * landing date is kept as a raw Date and wrapped on demand in a cached BookingDate that
 * setScheduledLandingDate discards.
 */
package com.valmelia.booking.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.json.CustomJsonRule;

import java.util.Date;

@DatabaseTable(daoClass = MagentaBaseDao.class, tableName = "stops")
public class BookingStop extends Address {


    /**
     * Rebuilds a stop in the exact order writeToParcel wrote it: the Address fields first, then
     * type name, postcode, client address id, landing time, flight number, hold-off time and
     * meeting type code. The booking link is not part of the parcel, so a rebuilt stop has no
     * booking.
     */
    public static final Parcelable.Creator<BookingStop> CREATOR = new Parcelable.Creator<BookingStop>() {
        @Override
        public BookingStop createFromParcel(Parcel source) {
            BookingStop address = new BookingStop();

            address.readFromParcel(source);
            // The type travels by constant name rather than by ordinal or code; the writer puts
            // null here for a missing type.
            address.type = Utilities.lookupEnumByName(StopType.class, source.readString());

            address.postcode = source.readString();

            // The nullable Long is passed as a String so that null survives the parcel
            String clientAddressIdStr = source.readString();
            address.clientAddressId = clientAddressIdStr != null ? Long.parseLong(clientAddressIdStr) : null;

            long schedDate = source.readLong();
            // Zero marks a missing date, so only positive times become a Date; a date at or before
            // the epoch, such as time 0, reads back as null.
            address.scheduledLandingDate = schedDate > 0 ? new Date(schedDate) : null;

            address.flightNumber = source.readString();

            address.holdOffTime = source.readInt();

            address.airportMeetingType = Utilities.lookupEnumBy(AirportMeetingType.class, "code", source.readInt());

            return address;
        }

        @Override
        public BookingStop[] newArray(int size) {
            return new BookingStop[size];
        }
    };

    @CustomJsonRule(name = "type")
    @DatabaseField(columnName = "type", dataType = DataType.ENUM_INTEGER)
    private StopType type;

    @SerializedName("postcode")
    @DatabaseField(columnName = "postcode", dataType = DataType.STRING)
    private String postcode;

    @SerializedName("clientAddressId")
    @DatabaseField(columnName = "client_addr_id")
    private Long clientAddressId;

    @CustomJsonRule(name = "scheduledLandingDate")
    @DatabaseField(columnName = "landing", dataType = DataType.DATE)
    private Date scheduledLandingDate;

    /**
     * Wrapper built lazily from scheduledLandingDate; it has no database column, and being
     * transient keeps it out of Gson's default handling.
     */
    @CustomJsonRule
    private transient BookingDate landingDate;

    @SerializedName("flightNumber")
    @DatabaseField(columnName = "flight_number")
    private String flightNumber;

    /**
     * A plain int, so an absent value is 0 rather than null.
     */
    @SerializedName("holdOffTime")
    @DatabaseField(columnName = "hold_off")
    private int holdOffTime;

    /**
     * Foreign key to the owning booking; the column may not be null, so a stop needs setBooking
     * before it is stored. Being transient keeps it out of Gson's default handling.
     */
    @CustomJsonRule
    @DatabaseField(columnName = "booking_id", canBeNull = false, foreign = true)
    private transient Booking booking;

    @CustomJsonRule(name = "airportMeetingType")
    @DatabaseField(columnName = "airport_meeting_type", dataType = DataType.ENUM_INTEGER)
    private AirportMeetingType airportMeetingType;


    public BookingStop() {
        super();
    }

    public BookingStop(Address a) {
        super(a);
    }

    /**
     * Copies the Address part and the stop fields, cloning both dates so the copy shares no
     * mutable Date with the source; the booking link is not copied.
     */
    public BookingStop(BookingStop bookingStop) {
        super(bookingStop);
        this.type = bookingStop.type;
        this.postcode = bookingStop.postcode;
        this.clientAddressId = bookingStop.clientAddressId;
        this.scheduledLandingDate = bookingStop.scheduledLandingDate == null ? null : new Date(bookingStop.scheduledLandingDate.getTime());
        this.flightNumber = bookingStop.flightNumber;
        this.holdOffTime = bookingStop.holdOffTime;
        this.landingDate = bookingStop.landingDate == null ? null : new BookingDate(bookingStop.landingDate);
        this.airportMeetingType = bookingStop.airportMeetingType;
    }


    public void setType(StopType type) {
        this.type = type;
    }

    public StopType getType() {
        return type;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public void setHoldOffTime(int holdOffTime) {
        this.holdOffTime = holdOffTime;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    /**
     * Clearing landingDate makes the next getLandingDate call rebuild the wrapper from the new
     * date.
     */
    public void setScheduledLandingDate(Date schedLanding) {
        this.scheduledLandingDate = schedLanding;
        this.landingDate = null;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public int getHoldOffTime() {
        return holdOffTime;
    }

    public Date getScheduledLandingDate() {
        return scheduledLandingDate;
    }

    /**
     * Builds the BookingDate from the current raw date on first use and returns that same instance
     * until setScheduledLandingDate resets it; a null raw date is passed to BookingDate as it is.
     */
    public BookingDate getLandingDate() {
        if (this.landingDate == null) {
            this.landingDate = new BookingDate(this.scheduledLandingDate);
        }
        return this.landingDate;
    }

    public void setClientAddressId(Long clientAddressId) {
        this.clientAddressId = clientAddressId;
    }

    public AirportMeetingType getAirportMeetingType() {
        return airportMeetingType;
    }

    public void setAirportMeetingType(AirportMeetingType airportMeetingType) {
        this.airportMeetingType = airportMeetingType;
    }

    /**
     * Equal only for the same concrete class with equal Address fields and equal stop fields,
     * including the booking; the cached landingDate is left out because it derives from
     * scheduledLandingDate.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final BookingStop bookingStop = (BookingStop) o;

        if (holdOffTime != bookingStop.holdOffTime) return false;
        if (booking != null ? !booking.equals(bookingStop.booking) : bookingStop.booking != null)
            return false;
        if (clientAddressId != null ? !clientAddressId.equals(bookingStop.clientAddressId) : bookingStop.clientAddressId != null)
            return false;
        if (flightNumber != null ? !flightNumber.equals(bookingStop.flightNumber) : bookingStop.flightNumber != null)
            return false;
        if (postcode != null ? !postcode.equals(bookingStop.postcode) : bookingStop.postcode != null)
            return false;
        if (scheduledLandingDate != null ? !scheduledLandingDate.equals(bookingStop.scheduledLandingDate) : bookingStop.scheduledLandingDate != null)
            return false;
        if (type != bookingStop.type) return false;
        if (airportMeetingType != null ? !airportMeetingType.equals(bookingStop.airportMeetingType) : bookingStop.airportMeetingType != null)
            return false;

        return true;
    }

    /**
     * Folds the Address hash and each field that equals compares, with multiplier 31 and 0 for
     * nulls, so stops that are equal hash alike.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (postcode != null ? postcode.hashCode() : 0);
        result = 31 * result + (clientAddressId != null ? clientAddressId.hashCode() : 0);
        result = 31 * result + (scheduledLandingDate != null ? scheduledLandingDate.hashCode() : 0);
        result = 31 * result + (flightNumber != null ? flightNumber.hashCode() : 0);
        result = 31 * result + holdOffTime;
        // The booking feeds the hash, so calling setBooking can change it while the stop sits in a
        // hashed collection.
        result = 31 * result + (booking != null ? booking.hashCode() : 0);
        result = 31 * result + (airportMeetingType != null ? airportMeetingType.hashCode() : 0);
        return result;
    }

    /**
     * Must mirror CREATOR's read order exactly; a field added here needs a matching read at the
     * same position.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(type == null ? null : type.name());
        out.writeString(postcode);

        // The nullable Long is passed as a String so that null survives the parcel
        out.writeString(clientAddressId != null ? String.valueOf(clientAddressId) : null);

        // A null date is written as 0, which the reader turns back into null.
        out.writeLong(scheduledLandingDate == null ? 0 : scheduledLandingDate.getTime());

        out.writeString(flightNumber);

        out.writeInt(holdOffTime);

        // A null meeting type is written as code 0.
        out.writeInt(airportMeetingType == null ? 0 : airportMeetingType.code());
    }

    /**
     * Role of a stop, pickup or drop-off, with numeric codes 0 and 1.
     */
    public static enum StopType {
        PICKUP(0), DROP(1);

        public final int code;

        private StopType(int code) {
            this.code = code;
        }

        /**
         * Maps a numeric code back to its constant; any code other than 0 or 1 gives null. For
         * example, lookup(1) returns DROP and lookup(2) returns null.
         */
        public static StopType lookup(int id) {
            switch (id) {
                case 0:
                    return PICKUP;
                case 1:
                    return DROP;
                default:
                    return null;
            }
        }
    }
}
