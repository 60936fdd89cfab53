/*
 * Base for mergers that reconcile one entity type between the database and the server, with
 * separate hooks for a matched pair, for database-only entities and for server-only entities. init
 * must run before any hook, because the DAO is fetched lazily from the database helper that init
 * supplies. Each hook that changes data ORs the subclass's mask into updateCode, and getUpdateCode
 * exposes the result afterwards as a record of which kinds of data changed.
 */
package com.valmelia.booking.lib.services.merge;

import android.content.Context;

import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.sql.SQLException;
import java.util.List;

public abstract class AbstractMerger<T>
{
    private static final String TAG = StringUtilities.tag(AbstractMerger.class);
    private Context context;
    /**
     * A bit set accumulated over all calls on this instance; nothing here ever clears it.
     */
    protected int updateCode;
    private Class<T> clazz;
    private MagentaBaseDao<T, ?> dao;
    protected MergeProcessor processor;
    protected BookingDataBaseHelper dataBaseHelper;

    protected AbstractMerger(Class<T> clazz)
    {
        this.clazz = clazz;
    }

    public void init(Context context, MergeProcessor processor, BookingDataBaseHelper dataBaseHelper) throws SQLException
    {
        this.context = context;
        this.processor = processor;
        this.dataBaseHelper = dataBaseHelper;
    }

    public int getUpdateCode()
    {
        return updateCode;
    }

    public void merge(T fromDb, T fromServer) throws SQLException
    {
        // The default merge always marks a change and overwrites the row with the server copy,
        // without comparing the two.
        updateCode();
        getDao().update(fromServer);
    }

    /**
     * Database-only entities are left untouched unless a subclass overrides this.
     */
    public void processDbOnly(List<T> dbOnlyEntities) throws SQLException
    {
    }

    public void processServerOnly(List<T> serverOnlyEntities) throws SQLException
    {
        // insert new or update existing entities
        if (!serverOnlyEntities.isEmpty())
        {
            updateCode();
            getDao().createOrUpdateAll(serverOnlyEntities);
        }
    }

    protected MagentaBaseDao<T, ?> getDao() throws SQLException
    {
        if (dao == null)
        {
            // Cached after the first lookup. The unchecked cast relies on the helper returning a
            // MagentaBaseDao for clazz.
            dao = (MagentaBaseDao<T, ?>) dataBaseHelper.getDao(clazz);
        }
        return dao;
    }

    public Context getContext()
    {
        return context;
    }

    protected void updateCode()
    {
        // Example: an updateCode of binary 01 with a mask of 10 gives 11, and repeated calls leave
        // it at 11.
        updateCode = updateCode | getUpdateMask();
    }

    protected abstract int getUpdateMask();
}
