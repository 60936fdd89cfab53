/*
 * Storable, parcelable contract for anything with editable address text and an alias, such as
 * Address.
 */
package com.valmelia.booking.lib.model;

import android.os.Parcelable;

public interface Addressable extends IStorable, Parcelable {
    public String getAddress();

    public String getAlias();

    public void setAddress(String address);

    public void setAlias(String alias);
}
