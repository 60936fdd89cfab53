/*
 * DAO for booking services. It queries the current account's active services ordered by _id, and
 * it bulk-saves a list of services, marking each one active before create-or-update.
 */
package com.valmelia.booking.lib.store.database;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.valmelia.booking.lib.model.BookingService;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;

import java.sql.SQLException;
import java.util.List;

public class BookingServiceDao extends MagentaBaseDao<BookingService, Long> {
    private static final String TAG = StringUtilities.tag(BookingServiceDao.class);

    public BookingServiceDao(Class<BookingService> dataClass) throws SQLException {
        super(dataClass);
    }

    public BookingServiceDao(ConnectionSource connectionSource, Class<BookingService> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public BookingServiceDao(ConnectionSource connectionSource, DatabaseTableConfig<BookingService> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public List<BookingService> queryActiveServices() throws SQLException {
        QueryBuilder<BookingService, Long> queryBuilder = queryBuilder();
        // true sorts ascending by _id.
        queryBuilder.orderBy("_id", true);

        queryBuilder.where().eq("active", true).and()
                .eq("account_id", new SelectArg(getCurrentAccountId()));

        return queryBuilder.query();
    }

    public void createOrUpdateActiveServices(List<BookingService> services) throws SQLException {
        // A null or empty list does nothing.
        if (!Utilities.isNullOrEmpty(services)) {
            for (BookingService service : services) {
                // Marked active before saving, so the stored row is active.
                service.setActive(true);
                createOrUpdate(service);
            }
        }
    }
}
