/*
 * Merges special addresses and keeps the alias stored on booking stops in step with them. Saving,
 * replacing or deleting an address pushes its alias (null on deletion) onto every stop with the
 * same address and account, through a lazily built AddressCorrector. The running count of
 * corrected stops decides whether updateCode also flags bookings as changed.
 */
package com.valmelia.booking.lib.services.merge;

import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;
import com.valmelia.booking.lib.utils.Utilities;

import java.sql.SQLException;
import java.util.List;

public class AddressMerger extends AbstractMerger<SpecialAddress>
{
    private AddressCorrector corrector;

    private int correctedStopsCount;

    protected AddressMerger(Class<SpecialAddress> clazz)
    {
        super(clazz);
    }

    @Override
    public void merge(SpecialAddress fromDb, SpecialAddress fromServer) throws SQLException
    {
        if (!Utilities.safeEquals(fromServer, fromDb))
        {
            // Stops are only rewritten when the alias differs; any other change just updates the
            // address row.
            if (!Utilities.safeEquals(fromServer.getAddressRef().getAlias(), fromDb.getAddressRef().getAlias()))
            {
                correctedStopsCount += getCorrector().correctStops(fromServer);
            }
            getDao().update(fromServer);
            // updateCode runs after the corrections, so stops counted above already add the
            // booking bit.
            updateCode();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void processDbOnly(List<SpecialAddress> dbOnlyEntities) throws SQLException
    {
        for (SpecialAddress fromDb : dbOnlyEntities)
        {
            // Clearing the alias first makes correctStops null the alias on matching stops before
            // the address row is deleted.
            fromDb.setAlias(null);
            correctedStopsCount += getCorrector().correctStops(fromDb);
        }
        getDao().delete(dbOnlyEntities);
        // This runs even for an empty list, so every call sets the address bit.
        updateCode();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void processServerOnly(List<SpecialAddress> serverOnlyEntities) throws SQLException
    {
        // insert new or update existing addresses
        if (!serverOnlyEntities.isEmpty())
        {
            for (SpecialAddress fromServer : serverOnlyEntities)
            {
                // Each row is saved before its stops are corrected.
                getDao().createOrUpdate(fromServer);
                correctedStopsCount += getCorrector().correctStops(fromServer);
            }
            updateCode();
        }
    }

    @SuppressWarnings("unchecked")
    private AddressCorrector getCorrector() throws SQLException
    {
        if (corrector == null)
        {
            // Built with the stop DAO, so only correctStops can be used on it.
            corrector = new AddressCorrector((MagentaBaseDao<BookingStop, Long>) dataBaseHelper.getDao(BookingStop.class));
        }
        return corrector;
    }

    @Override
    protected void updateCode()
    {
        super.updateCode();
        // correctedStopsCount is cumulative for this instance, so one earlier correction keeps
        // adding the booking bit on every later call.
        if (correctedStopsCount > 0)
        {
            // corrected stops also mark bookings as updated
            updateCode |= EverythingMerger.BOOKING_MASK;
        }
    }

    @Override
    protected int getUpdateMask()
    {
        return EverythingMerger.ADDRESS_MASK;
    }
}
