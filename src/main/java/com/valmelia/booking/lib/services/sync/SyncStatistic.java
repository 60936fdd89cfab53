/*
 * Holds sync progress: the revision of the newest booking and whether reference data has been
 * synced. write and read persist only these two as strings under the keys returned by keys().
 * bookingsSynced lives only in memory, so a freshly read instance reports revision 0 until
 * bookingsSynced() is called.
 */
package com.valmelia.booking.lib.services.sync;

import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.store.preference.SerializableToPreferences;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.cache.Cacheable;

import java.util.Collection;
import java.util.Map;

public class SyncStatistic implements Cacheable, SerializableToPreferences {
    public static final String KEY = StringUtilities.tag(SyncStatistic.class);
    private static final String TAG = StringUtilities.tag(SyncStatistic.class);
    private static final String PREF_BOOKING_SYNC_REVISION = ".sync_stat_booking";
    private static final String PREF_REFERENCE_SYNC_DONE = ".sync_stat_reference";

    /**
     * Transient and never written, so every new or reloaded instance starts false.
     */
    private transient boolean bookingsSynced = false;

    private boolean referenceSyncDone;

    private long serverTime;

    private long lastSyncTime;
    private long revisionOfNewestBooking;

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    /**
     * Возвращает ревизию, начиная с которой нужно получать данные от сервера.
     * Если бронирования ещё не синхронизированы - возвращает 0.
     */
    public long getRevisionOfNewestBooking() {
        // Example: synced with a stored revision of 5 returns 11, with 40 it returns 40; when not
        // synced it returns 0 whatever is stored.
        return bookingsSynced ? Math.max(11, revisionOfNewestBooking) : 0;
    }

    /**
     * Resets only the booking side; referenceSyncDone is left unchanged.
     */
    public void disposeStatistic() {
        setRevisionOfNewestBooking(0);
        bookingsSynced = false;
    }

    public void bookingsSynced() {
        bookingsSynced = true;
    }

    public void setRevisionOfNewestBooking(long revisionOfNewestBooking) {
        this.revisionOfNewestBooking = revisionOfNewestBooking;
    }

    public boolean isReferenceSyncDone() {
        return referenceSyncDone;
    }

    public void setReferenceSyncDone(boolean referenceSyncDone) {
        this.referenceSyncDone = referenceSyncDone;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public Collection<String> keys() {
        return Utilities.asList(PREF_BOOKING_SYNC_REVISION,
                PREF_REFERENCE_SYNC_DONE);
    }

    @Override
    public void write(Map<String, String> properties) {
        // serverTime and lastSyncTime are not persisted.
        properties.put(PREF_BOOKING_SYNC_REVISION, String.valueOf(revisionOfNewestBooking));
        properties.put(PREF_REFERENCE_SYNC_DONE, String.valueOf(referenceSyncDone));
    }

    @Override
    public void read(Map<String, String> properties) {
        // Declared outside the try block so the log can show the text that failed to parse.
        String val = "";
        try {
            val = properties.get(PREF_BOOKING_SYNC_REVISION);
            // A missing key gives null, which makes parseLong throw, so the revision falls back to
            // 0.
            setRevisionOfNewestBooking(Long.parseLong(val));
        } catch (NumberFormatException e) {
            ApplicationLog.d(TAG, "Can't parse timestamp of newest booking: " + val);
            setRevisionOfNewestBooking(0);
        }
        // parseBoolean yields false for null or any text other than "true" (ignoring case).
        setReferenceSyncDone(Boolean.parseBoolean(properties.get(PREF_REFERENCE_SYNC_DONE)));
    }
}
