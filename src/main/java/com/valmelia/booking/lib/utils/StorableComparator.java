package com.valmelia.booking.lib.utils;

import com.valmelia.booking.lib.model.IStorable;

import java.util.Comparator;

public class StorableComparator<T extends IStorable> implements Comparator<T> {

    @Override
    public int compare(T lhs, T rhs) {

        // A null id on the left sorts first even when both are null, so compare(a, b) and
        // compare(b, a) can both be -1.
        return lhs.getRemoteId() == null ?
                -1 :
                rhs.getRemoteId() == null ?
                        1 :
                        lhs.getRemoteId().compareTo(rhs.getRemoteId());
    }
}
