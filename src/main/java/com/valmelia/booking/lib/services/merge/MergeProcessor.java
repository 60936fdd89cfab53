/*
 * Pairs a stored list with a server list by remote id. It then hands the pairs, the server-only
 * items and the stored-only items to a merger, in that order, and returns the merger's update
 * code. Mergers can call back into the same processor for nested lists, as EverythingMerger does.
 */
package com.valmelia.booking.lib.services.merge;

import android.content.Context;

import com.valmelia.booking.lib.model.IStorable;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.Utilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Processor for merging everything
 */
public class MergeProcessor {

    private BookingDataBaseHelper dataBaseHelper;
    private Context context;
    private MergerFactory mergerFactory;

    public MergeProcessor(Context context, BookingDataBaseHelper dataBaseHelper) {
        this.context = context;
        this.dataBaseHelper = dataBaseHelper;
        mergerFactory = MergerFactory.getInstance();
    }

    public <T extends IStorable> int merge(AbstractMerger<T> merger, List<T> item1, List<T> item2) throws SQLException {
        List<T> serverList;
        if (item2 != null) {
            // Copying into a LinkedList lets matches be removed during pairing without changing
            // the caller's list; the empty list used for null is never removed from, since nothing
            // can match.
            serverList = new LinkedList<T>(item2);
        } else {
            serverList = Collections.<T>emptyList();
        }
        List<T> serverOnly = new ArrayList<T>();
        List<T> dbOnly = new ArrayList<T>();
        List<Pair<T, T>> merged = new ArrayList<Pair<T, T>>();
        // item1 must not be null. Example: stored remote ids [1, 2] and server ids [2, 3] give one
        // pair for 2, dbOnly [1] and serverOnly [3]. A repeated remote id takes the next server
        // match.
        for (T item1Entity : item1) {
            T item2Entity = getAndRemoveEntityWithId(item1Entity.getRemoteId(), serverList);

            if (item2Entity == null) {
                dbOnly.add(item1Entity);
            } else {
                // Copying the local id makes the server item point at the stored row when the
                // merger writes it.
                item2Entity.setLocalId(item1Entity.getLocalId());
                merged.add(new Pair<T, T>(item1Entity, item2Entity));
            }
        }
        serverOnly.addAll(serverList);

        merger.init(context, this, dataBaseHelper);
        for (Pair<T, T> mergedPair : merged) {
            merger.merge(mergedPair.getFirstItem(), mergedPair.getSecondItem());
        }
        // processServerOnly runs even for an empty list, which MeetingPlaceMerger needs for its
        // cleanup; processDbOnly runs only when there are items.
        merger.processServerOnly(serverOnly);
        if (!dbOnly.isEmpty()) {
            merger.processDbOnly(dbOnly);
        }
        return merger.getUpdateCode();
    }

    public <T extends IStorable> int merge(Class<T> clazz, List<T> item1, List<T> item2) throws SQLException {
        AbstractMerger<T> merger = mergerFactory.createMerger(clazz);
        return merge(merger, item1, item2);
    }

    private <T extends IStorable> T getAndRemoveEntityWithId(Long remoteId, List<T> list) {
        for (Iterator<T> iterator = list.iterator(); iterator.hasNext(); ) {
            T entity = iterator.next();
            if (Utilities.safeEquals(remoteId, entity.getRemoteId())) {
                iterator.remove();
                return entity;
            }
        }
        return null;
    }

    private static class Pair<T, V> {
        private T firstItem;
        private V secondItem;

        public Pair(T firstItem, V secondItem) {
            this.firstItem = firstItem;
            this.secondItem = secondItem;
        }

        public T getFirstItem() {
            return firstItem;
        }

        public V getSecondItem() {
            return secondItem;
        }

    }
}
