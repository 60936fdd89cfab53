/*
 * Describes a kind of reference with a name, a mandatory flag and a status. ORMLite stores it in
 * the reference_type table through ReferenceTypeDao, and Gson maps it to JSON. The status goes to
 * the database as the enum's name string and to JSON through a custom rule. The common entity
 * fields live in AbstractStorableEntity, and the parcel form writes them first through the
 * superclass. For the order to match, createFromParcel must call readFromParcel before reading
 * this class's own fields. equals and hashCode extend the superclass versions with name, mandatory
 * and status.
 */
package com.valmelia.booking.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valmelia.booking.lib.store.database.ReferenceTypeDao;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.json.CustomJsonRule;

import java.io.Serializable;

@DatabaseTable(tableName = "reference_type", daoClass = ReferenceTypeDao.class)
public class ReferenceType extends AbstractStorableEntity implements EndpointDependent, Parcelable, Serializable {

    @SerializedName("name")
    @DatabaseField(columnName = "name")
    private String name;

    @SerializedName("mandatory")
    @DatabaseField(columnName = "mandatory")
    private boolean mandatory;

    @CustomJsonRule
    @DatabaseField(columnName = "status", dataType = DataType.ENUM_STRING)
    private Status status;

    public enum Status {
        CURRENT, ON_HOLD, DELETED, DISABLED;
    }

    public ReferenceType() {
    }
    
    /**
     * Copies the inherited fields through the superclass copy constructor, then copies this
     * class's three fields.
     */
    public ReferenceType(ReferenceType that) {
    	super(that);
    	this.name = that.name;
    	this.mandatory = that.mandatory;
    	this.status = that.status;
    }

    public String getName() {
        return name;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        // The boolean goes out as 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(mandatory ? 1 : 0);
        // A null status is written as a null string. The reader hands whatever string it reads to
        // Utilities.lookupEnumByName.
        dest.writeString(status == null ? null : status.name());
    }

    public static final Parcelable.Creator<ReferenceType> CREATOR = new Parcelable.Creator<ReferenceType>() {

        public ReferenceType[] newArray(int size) {
            return new ReferenceType[size];
        }

        public ReferenceType createFromParcel(Parcel source) {
            ReferenceType self = new ReferenceType();
            self.readFromParcel(source);
            self.name = source.readString();
            self.mandatory = source.readInt() == 1;
            self.status = Utilities.lookupEnumByName(Status.class, source.readString());
            return self;
        }
    };
    
    @Override
    public boolean equals(Object o) {
    	if (this == o) return true;
    	if (o == null || getClass() != o.getClass()) return false;
    	if (!super.equals(o)) return false;
    	
    	ReferenceType that = (ReferenceType) o;
    	
    	if (mandatory != that.mandatory) return false;
    	if (name != null ? !name.equals(that.name) : that.name != null) return false;
    	// Enum constants are singletons, so identity comparison is enough and handles null on
    	// either side.
    	return !(status != that.status);
    	
    }
    
    @Override
    public int hashCode() {
    	int result = super.hashCode();
    	result = 31 * result + (name != null ? name.hashCode() : 0);
    	result = 31 * result + (mandatory ? 1 : 0);
    	result = 31 * result + (status != null ? status.hashCode() : 0);
    	return result;
    }
}
