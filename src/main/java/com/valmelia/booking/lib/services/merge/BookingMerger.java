/*
 * Writes bookings received from the server into the database and keeps their stops consistent. For
 * each booking, stop aliases are filled from the user's favourite addresses. The booking is
 * updated when its remote id is already known locally and created otherwise, stored stops that are
 * no longer in an updated booking are deleted, and stops already stored locally are reported as
 * recent addresses. processServerOnly first trims the combined set of stored and received bookings
 * to a limit taken from the account's stored count, while processServerOnlyWithoutFilter skips
 * that step. Matched pairs and database-only bookings are left unchanged.
 */
package com.valmelia.booking.lib.services.merge;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.services.SpecialAddressProvider;
import com.valmelia.booking.lib.store.database.BookingDao;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;
import com.valmelia.booking.lib.utils.BookingComparator;
import com.valmelia.booking.lib.utils.Utilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BookingMerger extends AbstractMerger<Booking>
{
    private AddressCorrector corrector;

    private MagentaBaseDao<BookingStop, Long> stopDao;
    private BookingDao bookingDao;
    private SpecialAddressProvider addressProvider;

    protected BookingMerger(Class<Booking> clazz)
    {
        super(clazz);
    }

    @Override
    public void init(Context context, MergeProcessor processor, BookingDataBaseHelper dataBaseHelper) throws SQLException
    {
        super.init(context, processor, dataBaseHelper);
        // Both DAOs are fetched eagerly because mergeStops and processServerOnly use them directly
        // rather than through getDao.
        stopDao = dataBaseHelper.getDao(BookingStop.class);
        bookingDao = dataBaseHelper.getDao(Booking.class);
    }

    @Override
    public void merge(Booking fromDb, Booking fromServer) throws SQLException
    {
    }

    @SuppressWarnings("unchecked")
    private void mergeStops(Booking booking) throws SQLException
    {
        // The local ids of the stops the booking has now decide which stored stops survive.
        ArrayList<Long> ids = new ArrayList<Long>(booking.getStops().size());
        for (BookingStop stop : booking.getStops())
        {
            ids.add(stop.getLocalId());
        }
        // remove stored stops that no longer belong to the booking
        DeleteBuilder<BookingStop, Long> deleteBuilder = stopDao.deleteBuilder();
        // Deletes this booking's stored stops whose _id is not among the current local ids. For
        // example, stored stops 5, 6 and 7 with current stops 5 and 7 remove 6.
        deleteBuilder.where().eq("booking_id", new SelectArg(booking.getLocalId())).and().notIn("_id", ids);
        deleteBuilder.delete();
    }

    @SuppressWarnings("unchecked")
    private AddressCorrector getCorrector() throws SQLException
    {
        if (corrector == null)
        {
            // Favourites are loaded once, and the same map serves every later call on this
            // instance.
            List<SpecialAddress> favourites = new SpecialAddressProvider(dataBaseHelper).getFavorites();
            corrector = new AddressCorrector(favourites);
        }
        return corrector;
    }

    private SpecialAddressProvider getAddressProvider()
    {
        if (addressProvider == null)
        {
            addressProvider = new SpecialAddressProvider(dataBaseHelper);
        }
        return addressProvider;
    }

    @Override
    public void processServerOnly(List<Booking> serverOnlyEntities) throws SQLException
    {
        processServerOnly(serverOnlyEntities, true);
    }

    public void processServerOnlyWithoutFilter(List<Booking> serverOnlyEntities) throws SQLException
    {
        processServerOnly(serverOnlyEntities, false);
    }

    private void processServerOnly(List<Booking> serverOnlyEntities, boolean doFilter) throws SQLException
    {
        // insert new or update existing bookings
        if (!serverOnlyEntities.isEmpty())
        {
            // The filtered list can also contain stored bookings from the union, which are then
            // written back through the same path.
            for (Booking booking : doFilter ? filter(serverOnlyEntities) : serverOnlyEntities)
            {
                List<BookingStop> stops = booking.getStops();
                // Aliases are set on the stop objects before the booking is saved.
                getCorrector().correct(stops);
                // Matching is by remote id. The server copy takes over the local id so that update
                // hits the existing row.
                Long localId = bookingDao.localIdByRemote(booking.getRemoteId());
                if (localId != null)
                {
                    booking.setLocalId(localId);
                    bookingDao.update(booking);
                    // Only an existing booking can have stale stops stored; a newly created one
                    // has none to remove.
                    mergeStops(booking);
                } else
                {
                    bookingDao.create(booking);
                }
                for (BookingStop stop : stops)
                {
                    // Only stops already stored locally are posted as recent addresses.
                    if (stopDao.localIdByRemote(stop.getRemoteId()) != null)
                    {
                        //set recent address flag for last used stops
                        getAddressProvider().postRecentAddress(stop, stop.getRemoteId());
                    }
                }
            }
            updateCode();
        }
    }

    private List<Booking> filter(List<Booking> serverOnlyEntities) throws SQLException
    {
        List<Booking> inDb = bookingDao.queryAllForCurrentAccount();
        // Stored and received bookings are combined with a comparator on remote id that orders
        // null before non-null, then sorted by BookingComparator.
        List<Booking> sortBookings = BookingComparator.sortBookings(Utilities.union(inDb, serverOnlyEntities, new Comparator<Booking>()
        {
            @Override
            public int compare(Booking lhs, Booking rhs)
            {
                return lhs.getRemoteId() == null ? rhs.getRemoteId() == null ? 0 : -1 : rhs.getRemoteId() == null ? 1 : lhs.getRemoteId().compareTo(rhs.getRemoteId());
            }
        }));
        int count = 0;
        // The limit is the number of bookings stored for the current account; zero disables
        // trimming.
        int bookingCountLimit = (int) bookingDao.countOf(bookingDao.getCurrentAccountId());
        if (bookingCountLimit > 0 && sortBookings.size() >= bookingCountLimit)
        {
            Iterator<Booking> iterator = sortBookings.iterator();
            while (iterator.hasNext())
            {
                count++;
                Booking next = iterator.next();
                // Only bookings without a remote id are dropped, and only from the limit-th
                // position on. Example: with a limit of 3 and five sorted bookings where the 2nd
                // and 4th lack remote ids, only the 4th is removed.
                if (next.getRemoteId() == null && count >= bookingCountLimit)
                {
                    iterator.remove();
                }
            }
        }
        return sortBookings;
    }

    @Override
    protected int getUpdateMask()
    {
        return EverythingMerger.BOOKING_MASK;
    }
}
