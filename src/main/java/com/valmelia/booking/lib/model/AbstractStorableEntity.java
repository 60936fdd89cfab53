/*
 * Base for entities kept both in a local ORMLite table and on a remote server. It carries the
 * generated local row id, the nullable server id and the account id, and gives subclasses a copy
 * constructor, parcel helpers and equality over those three fields. Address calls the parcel
 * helpers first, so these values lead its parcel.
 */
package com.valmelia.booking.lib.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.valmelia.booking.lib.utils.json.CustomJsonRule;

import java.io.Serializable;

public abstract class AbstractStorableEntity implements IStorable, Serializable {

    @CustomJsonRule
    @DatabaseField(columnName = "_id", generatedId = true)
    private long localId;
    @DatabaseField(columnName = "remote_id")
    @SerializedName("id")
    private Long remoteId;
    @CustomJsonRule
    @DatabaseField(columnName = "account_id")
    private int accountId;

    protected AbstractStorableEntity() {
    }

    /**
     * Copies only the three id fields; each subclass copies its own fields.
     */
    protected AbstractStorableEntity(AbstractStorableEntity copy) {
        this.localId = copy.localId;
        this.remoteId = copy.remoteId;
        this.accountId = copy.accountId;
    }

    @Override
    public long getLocalId() {
        return localId;
    }

    @Override
    public void setLocalId(long localId) {
        this.localId = localId;
    }

    @Override
    public Long getRemoteId() {
        return remoteId;
    }

    @Override
    public void setRemoteId(Long remoteId) {
        this.remoteId = remoteId;
    }

    @Override
    public int getAccountId() {
        return accountId;
    }

    @Override
    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(localId);
        // The Long goes through a string so that a null remote id can be written; readFromParcel
        // parses it back, and its read order must match this write order.
        parcel.writeString(remoteId == null ? null : String.valueOf(remoteId));
        parcel.writeInt(accountId);
    }

    public void readFromParcel(Parcel source) {
        setLocalId(source.readLong());
        String remoteId = source.readString();
        setRemoteId(remoteId == null ? null : Long.parseLong(remoteId));
        setAccountId(source.readInt());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, an entity never equals an instance of a different
        // subclass, even when the ids match.
        if (o == null || getClass() != o.getClass()) return false;

        AbstractStorableEntity that = (AbstractStorableEntity) o;

        // The remote id comparison handles null, and two null remote ids count as equal.
        return accountId == that.accountId &&
                localId == that.localId &&
                !(remoteId != null ? !remoteId.equals(that.remoteId) : that.remoteId != null);

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit local id into an int the same way Long.hashCode does, then mixes in the
        // other fields that equals compares.
        int result = (int) (localId ^ (localId >>> 32));
        result = 31 * result + (remoteId != null ? remoteId.hashCode() : 0);
        result = 31 * result + accountId;
        return result;
    }
}
