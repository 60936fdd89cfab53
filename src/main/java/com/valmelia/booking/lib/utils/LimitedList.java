/*
 * Keeps the most recent items with the newest at index 0: each add pushes to the front, then drops
 * from the back until at most limit remain.
 */
package com.valmelia.booking.lib.utils;

import java.util.LinkedList;

public class LimitedList<E> {
    
    private final int limit;
    private LinkedList<E> innerList;

    public LimitedList(int limit) {
        this.limit = limit;
        innerList = new LinkedList<E>();
    }

    public boolean add(E o) {
        innerList.addFirst(o);

        while (innerList.size() > limit) {
            innerList.removeLast();
        }

        return true;
    }

    public E get(int index) {
        // An index at or past the current size returns null instead of throwing.
        if (index >= innerList.size()) {
            return null;
        }

        if (index >= limit) {
            throw new IndexOutOfBoundsException();
        }

        return innerList.get(index);
    }
}
