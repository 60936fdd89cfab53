/*
 * Booking service entity stored in the services table, whose JSON "type" maps to the mode column.
 * The record is parceled after the superclass state in a fixed order that writeToParcel and
 * CREATOR share. Equality and hashing combine the superclass state with mode, name and the active
 * flag.
 */
package com.valmelia.booking.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valmelia.booking.lib.store.database.BookingServiceDao;
import com.valmelia.booking.lib.utils.json.CustomJsonRule;

import java.io.Serializable;

@DatabaseTable(tableName = "services", daoClass = BookingServiceDao.class)
public class BookingService extends AbstractStorableEntity implements Parcelable, Serializable {
	
    @SerializedName("type")
    @DatabaseField(columnName = "mode", dataType = DataType.STRING)
	private String mode;
    
    @SerializedName("name")
    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    private String name;
    
    /**
     * Has no Gson name, unlike mode and name; it is stored as a boolean column.
     */
    @DatabaseField(columnName = "active", dataType = DataType.BOOLEAN)
    @CustomJsonRule
    private boolean active;

	public String getMode() {
		return this.mode;
	}

	public String getName() {
        return this.name;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

	public BookingService() {}
	
	public BookingService(BookingService source) {
	    super(source);
	    
	    this.mode = source.mode;
	    this.name = source.name;
	    this.active = source.active;
	}
	
    public static final Parcelable.Creator<BookingService> CREATOR = new Creator<BookingService>() {

        // Reads the superclass state first, then mode, name and the active flag as an int, in the
        // order writeToParcel writes them.
        @Override
        public BookingService createFromParcel(Parcel source) {
            BookingService result = new BookingService();
            result.readFromParcel(source);
            
            result.mode = source.readString();
            result.name = source.readString();
            result.active = source.readInt() == 1;
            
            return result;
        }

        @Override
        public BookingService[] newArray(int size) {
            return new BookingService[size];
        }
        
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        
        dest.writeString(mode);
        dest.writeString(name);
        dest.writeInt(active? 1 : 0);
    }

    /**
     * Requires exactly the same runtime class, so a subclass instance never equals a
     * BookingService; the superclass state must also match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        BookingService that = (BookingService) o;

        if (active != that.active) return false;
        if (mode != null ? !mode.equals(that.mode) : that.mode != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;

        return true;
    }

    /**
     * Built from the same fields as equals, seeded with the superclass hash, so equal services
     * hash alike.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mode != null ? mode.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (active ? 1 : 0);
        return result;
    }

    public void setName(String serviceName) {
        this.name = serviceName;
    }
}
