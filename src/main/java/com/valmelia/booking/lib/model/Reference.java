/*
 * Represents a value entered against a reference type, identified remotely by a nullable id. It
 * implements EndpointDependent and IStorable but keeps no local id or account id: those setters
 * discard their argument, and the getters return 0 and -1. The full ReferenceType object is
 * transient and is kept alongside its numeric id, and setReferenceType updates both together. In a
 * parcel, the id travels as a string so that null survives. It is followed by the type id, the
 * value and the nested ReferenceType.
 */
package com.valmelia.booking.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.valmelia.booking.lib.utils.json.CustomJsonRule;

import java.io.Serializable;

public class Reference implements Serializable, Parcelable, EndpointDependent, IStorable{

    @SerializedName("type")
    private long referenceTypeId;

    @SerializedName("refname")
    private String value;

    @SerializedName("id")
    private Long id;

    @CustomJsonRule
    private transient ReferenceType referenceType;

    public Reference() {
    }

    /**
     * Copies all four fields; the ReferenceType object is shared with the source, not duplicated.
     */
    public Reference(Reference that) {
        this.id = that.id;
        this.referenceTypeId = that.referenceTypeId;
        this.value = that.value;
        this.referenceType = that.referenceType;
    }

    @Override
    public Long getRemoteId() {
        // A null id is reported as 0 rather than null.
        return id == null ? 0 : id;
    }

    @Override
    public void setRemoteId(Long id) {
        this.id = id;
    }

    @Override
    public long getLocalId() {
        return 0;
    }

    @Override
    public void setLocalId(long id) {

    }

    @Override
    public int getAccountId() {
        return -1;
    }

    @Override
    public void setAccountId(int accountId) {

    }

    public long getReferenceTypeId() {
        return referenceTypeId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ReferenceType getReferenceType() {
        return referenceType;
    }

    public void setReferenceType(ReferenceType referenceType) {
        this.referenceType = referenceType;
        // Keeps the numeric id in step with the object; passing null resets the id to 0.
        this.referenceTypeId = referenceType == null ? 0 : referenceType.getRemoteId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id == null ? null : String.valueOf(id));
        dest.writeLong(referenceTypeId);
        dest.writeString(value);
        // Android's writeParcelable writes the class name before the contents, so a null type is
        // allowed here. createFromParcel reads it back with ReferenceType's class loader.
        dest.writeParcelable(referenceType, flags);
    }

    public static final Parcelable.Creator<Reference> CREATOR = new Parcelable.Creator<Reference>() {

        public Reference[] newArray(int size) {
            return new Reference[size];
        }

        public Reference createFromParcel(Parcel source) {
            Reference self = new Reference();
            String sid = source.readString();
            self.id = sid == null ? null : Long.parseLong(sid);
            self.referenceTypeId = source.readLong();
            self.value = source.readString();
            self.referenceType = source.readParcelable(ReferenceType.class.getClassLoader());
            return self;
        }
    };
}
