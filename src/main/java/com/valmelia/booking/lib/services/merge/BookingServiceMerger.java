/*
 * Merges booking services. Services that bookings still reference are kept but marked inactive
 * when the server no longer lists them. Matched services are updated only when they still differ
 * after the server copy is marked active, and server-only services are written through the DAO's
 * createOrUpdateActiveServices.
 */
package com.valmelia.booking.lib.services.merge;

import com.j256.ormlite.stmt.SelectArg;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingService;
import com.valmelia.booking.lib.store.database.BookingServiceDao;
import com.valmelia.booking.lib.utils.Utilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BookingServiceMerger extends AbstractMerger<BookingService>
{

    protected BookingServiceMerger(Class<BookingService> clazz)
    {
        super(clazz);
    }

    @Override
    public void merge(BookingService fromDb, BookingService fromServer) throws SQLException
    {
        // Forcing the server copy to active means a stored inactive service compares unequal and
        // is reactivated by the update.
        fromServer.setActive(true);
        if (!fromDb.equals(fromServer))
        {
            super.merge(fromDb, fromServer);
        }
    }

    @Override
    public void processDbOnly(List<BookingService> dbOnlyEntities) throws SQLException
    {
        List<Long> ids = new ArrayList<Long>();
        for (BookingService service : dbOnlyEntities)
        {
            // Bookings refer to a service by its remote id in the service column.
            List<Booking> bookings = dataBaseHelper.getDao(Booking.class).queryForEq("service", new SelectArg(service.getRemoteId()));
            if (Utilities.isNullOrEmpty(bookings))
            {
                ids.add(service.getLocalId());
            } else
            {
                // The service is still referenced, so the row is kept and only flagged inactive.
                service.setActive(false);
                getDao().update(service);
            }
        }
        // Unreferenced services are deleted together by local id, and updateCode runs even when
        // nothing changed.
        getDao().deleteIds(ids);
        updateCode();
    }

    @Override
    public void processServerOnly(List<BookingService> serverOnlyEntities) throws SQLException
    {
        if (!serverOnlyEntities.isEmpty())
        {
            getDao().createOrUpdateActiveServices(serverOnlyEntities);
            updateCode();
        }
    }

    @Override
    protected BookingServiceDao getDao() throws SQLException
    {
        // Narrows the cached DAO so that the service-specific createOrUpdateActiveServices and
        // deleteIds are available.
        return (BookingServiceDao) super.getDao();
    }

    @Override
    protected int getUpdateMask()
    {
        return EverythingMerger.SERVICE_MASK;
    }
}
