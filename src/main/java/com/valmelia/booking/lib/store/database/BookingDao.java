/*
 * Booking DAO that keeps related rows in step. create and update first store the booking's service
 * record if it is new, then write the booking, then create or update each stop with a link back to
 * it. Single-item and id-based deletes throw; only the collection delete works, and it removes the
 * bookings' stops by local id before the bookings themselves. It also lists remote ids of the
 * current account's bookings that need confirmation.
 */
package com.valmelia.booking.lib.store.database;

import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingService;
import com.valmelia.booking.lib.model.BookingStop;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BookingDao extends MagentaBaseDao<Booking, Long> {
    /**
     * Child DAOs are built in init on the same connection source as this DAO.
     */
    private MagentaBaseDao<BookingStop, Long> stopDao;

    private MagentaBaseDao<BookingService, Long> serviceDao;

    public BookingDao(Class<Booking> dataClass) throws SQLException {
        super(dataClass);
        // Every constructor calls init, so the child DAOs exist before any write.
        init();
    }

    public BookingDao(ConnectionSource connectionSource, Class<Booking> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        init();
    }

    public BookingDao(ConnectionSource connectionSource, DatabaseTableConfig<Booking> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
        init();
    }

    private void init() throws SQLException {
        try {
            stopDao = DaoManager.createDao(getConnectionSource(), BookingStop.class);
            serviceDao = DaoManager.createDao(getConnectionSource(), BookingService.class);
        } catch (SQLException e) {
            // Prints the trace, then rethrows so the constructor still fails.
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public int create(Booking data) throws SQLException {
        // Runs before the booking write, so the service row exists when the booking is stored.
        createServiceIfNotExists(data);
        int status = super.create(data);
        // Stops are written after the booking so each one can refer to it; this only creates or
        // updates stops and never removes them.
        updateStops(data);
        return status;
    }

    @Override
    public int update(Booking data) throws SQLException {
        createServiceIfNotExists(data);
        int status = super.update(data);
        updateStops(data);
        return status;
    }

    @Override
    public int delete(Booking data) throws SQLException {
        // Always throws; bookings can only be removed through the collection overload, which also
        // removes their stops.
        throw new UnsupportedOperationException("Implement deletion correctly");
    }

    @Override
    public int deleteById(Long aLong) throws SQLException {
        throw new UnsupportedOperationException("Implement deletion correctly");
    }

    @Override
    public int deleteIds(Collection<Long> longs) throws SQLException {
        throw new UnsupportedOperationException("Implement deletion correctly");
    }

    @Override
    public int delete(Collection<Booking> datas) throws SQLException {
        // Stops go first, collected from each booking's getStops list.
        deleteStops(datas);
        return super.delete(datas);
    }

    private void deleteStops(Collection<Booking> datas) throws SQLException {
        List<Long> stopIds = new ArrayList<Long>();
        for (Booking booking : datas) {
            for (BookingStop stop : booking.getStops()) {
                stopIds.add(stop.getLocalId());
            }
        }
        stopDao.deleteIds(stopIds);
    }

    private void updateStops(Booking data) throws SQLException {
        for (BookingStop stop : data.getStops()) {
            // Each stop takes the booking's account id, while the service record takes the current
            // account's id.
            stop.setBooking(data);
            stop.setAccountId(data.getAccountId());
            stopDao.createOrUpdate(stop);
        }
    }

    private void createServiceIfNotExists(Booking booking) throws SQLException {
        BookingService service = booking.getServiceRecord();
        if (service != null) {
            service.setAccountId(getCurrentAccountId());
            // An existing service row is left as it is, not updated.
            serviceDao.createIfNotExists(service);
        }
    }

    public long[] loadCompletedBookingsWithoutGratuities() throws SQLException {
        QueryBuilder<Booking, Long> queryBuilder = queryBuilder();
        Where<Booking, Long> where = queryBuilder.where();
        where.eq("needConfirmation", true).and().eq("account_id", getCurrentAccountId());

        queryBuilder.setWhere(where);
        PreparedQuery<Booking> pq = queryBuilder.prepare();

        List<Booking> list = query(pq);

        long[] ids;

        // A null list yields an empty array rather than null.
        if (list != null) {
            ids = new long[list.size()];
            for (int i = 0; i < ids.length; i++) {
                // Returns remote ids, not the local primary keys.
                ids[i] = list.get(i).getRemoteId();
            }
        } else {
            ids = new long[]{};
        }
        return ids;
    }
}
