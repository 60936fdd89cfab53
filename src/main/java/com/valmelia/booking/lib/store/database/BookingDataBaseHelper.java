/*
 * Opens the bookings SQLite database through OrmLite and maps each stored entity type to a DAO
 * that is built on first use. The map's keys, fixed in the constructor, list the entity types
 * whose tables onCreate creates. Any version change drops every table, calls
 * AuthDataStorage.onUpgradeDataStorage, and recreates the tables, so stored data is discarded.
 * getDao builds each DAO once, with a double-checked lock, and gives it the context it needs for
 * account lookups.
 */
package com.valmelia.booking.lib.store.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingProperty;
import com.valmelia.booking.lib.model.BookingService;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.ReferenceType;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.network.AuthDataStorage;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Singleton
public class BookingDataBaseHelper extends OrmLiteSqliteOpenHelper {
    public static final String DATABASE_NAME = "com.dalmerio.booking.android.bookings_db";

    /**
     * Changing this value triggers onUpgrade, which wipes all tables.
     */
    public static final int DATABASE_VERSION = 14;

    private static final String TAG = StringUtilities.tag(BookingDataBaseHelper.class);

    @Inject
    private AuthDataStorage authDataStorage;

    /**
     * Keys are the storable entity types; a value stays null until getDao first builds that DAO.
     */
    private final Map<Class, MagentaBaseDao> daoMap = Collections.synchronizedMap(new HashMap<Class, MagentaBaseDao>());

    private final Context context;

    @Inject
    private BookingDataBaseHelper(Context context) {
        this(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private BookingDataBaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);

        this.context = context;

        // Null values only register the types; tables and DAOs come later.
        daoMap.put(Booking.class, null);
        daoMap.put(BookingService.class, null);
        daoMap.put(BookingStop.class, null);
        daoMap.put(ReferenceType.class, null);
        daoMap.put(BookingProperty.class, null);
        daoMap.put(SpecialAddress.class, null);
        daoMap.put(CreditCard.class, null);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            for (Class clazz : daoMap.keySet())
                TableUtils.createTable(connectionSource, clazz);
        } catch (SQLException e) {
            ApplicationLog.e(TAG, "error creating DB " + DATABASE_NAME);
            // Wrapped because the overridden callback cannot throw SQLException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
        try {
            for (Class clazz : daoMap.keySet())
                TableUtils.dropTable(connectionSource, clazz, true);

            // Runs after the drop and before the tables are recreated.
            authDataStorage.onUpgradeDataStorage();

            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            ApplicationLog.e(TAG, "error upgrading db " + DATABASE_NAME + "from ver " + oldVer);
            throw new RuntimeException(e);
        }
    }

    @Override
    public <D extends Dao<T, ?>, T> D getDao(Class<T> entityClazz) throws SQLException {
        // The first lookup has no lock; the second, under the map's lock, stops two threads from
        // both building a DAO.
        MagentaBaseDao dao = daoMap.get(entityClazz);

        if (dao == null) {
            synchronized (daoMap) {
                dao = daoMap.get(entityClazz);
                if (dao == null) {
                    // The cast needs each entity's configured DAO class to extend MagentaBaseDao,
                    // or a ClassCastException follows.
                    dao = (MagentaBaseDao) super.getDao(entityClazz);
                    // Without the context, the DAO's getCurrentAccountId would run before
                    // initialize had set it.
                    dao.initialize(getContext());
                    daoMap.put(entityClazz, dao);
                }
            }
        }

        // Unchecked cast; the caller's choice of D must match the DAO class actually built.
        return (D) dao;
    }

    @Override
    public void close() {
        // The built DAOs are dropped but the entity types stay, so getDao builds new DAOs and
        // onCreate still creates every table.
        super.close();
        for (Map.Entry<Class, MagentaBaseDao> entry : daoMap.entrySet()) {
            entry.setValue(null);
        }
    }

    /**
     * Returns the map's live key view, not a copy.
     */
    public Set<Class> getStorableEntities() {
        return daoMap.keySet();
    }
}
