/*
 * Contract for objects that carry a settable remote id, local id and account id.
 */
package com.valmelia.booking.lib.model;

public interface IStorable {

    public Long getRemoteId();

    public void setRemoteId(Long remoteId);

    public long getLocalId();

    public void setLocalId(long localId);

    public int getAccountId();

    public void setAccountId(int accountId);

}
