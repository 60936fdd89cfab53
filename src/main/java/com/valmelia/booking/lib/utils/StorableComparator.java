/*
 * Orders storable objects by remote id using the id's own compareTo, and places objects without an
 * id first.
 */
package com.valmelia.booking.lib.utils;

import com.valmelia.booking.lib.model.IStorable;

import java.util.Comparator;

public class StorableComparator<T extends IStorable> implements Comparator<T> {

    /**
     * Both arguments must be non-null; only their ids may be null.
     */
    @Override
    public int compare(T lhs, T rhs) {

        // A null id sorts first; two null ids are equal.
        return lhs.getRemoteId() == null ?
                (rhs.getRemoteId() == null ? 0 : -1) :
                rhs.getRemoteId() == null ?
                        1 :
                        lhs.getRemoteId().compareTo(rhs.getRemoteId());
    }
}
