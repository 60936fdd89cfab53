/*
 * Refuses a new booking while the current account has completed bookings still flagged as needing
 * confirmation, checked at order 30. The check is a single count query made through the database
 * helper, and it either passes silently or throws UncompletedBookingException.
 */
package com.valmelia.booking.lib.decorators.booking;

import com.google.inject.Inject;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.exception.UncompletedBookingException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingStatus;
import com.valmelia.booking.lib.store.database.BookingDao;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.sql.SQLException;

public class UncompletedBookingsPolicy implements BookingCreationPolicy {

    private static final String TAG = StringUtilities.tag(UncompletedBookingsPolicy.class);

    @Inject
    private Configuration configuration;
    @Inject
    private BookingDataBaseHelper dataBaseHelper;

    @Override
    public int getOrder() {
        return 30;
    }

    @Override
    public void check() throws UncompletedBookingException {
        if (hasCompleteBookingsWithoutGratuities()) {
            throw new UncompletedBookingException();
        }
    }

    @SuppressWarnings("unchecked")
    private boolean hasCompleteBookingsWithoutGratuities() {
        boolean hasBookings;
        try {
            BookingDao dao = dataBaseHelper.getDao(Booking.class);
            QueryBuilder<Booking, Long> queryBuilder = dao.queryBuilder();
            Where<Booking, Long> where = queryBuilder.where();

            where.eq("needConfirmation", true)
                    .and()
                    .eq("status", BookingStatus.COMPLETED)
                    .and().eq("account_id", dao.getCurrentAccountId());

            queryBuilder.setWhere(where);
            // ORMLite's countOf expects a count query, so this makes prepare build a SELECT COUNT
            // instead of a row select.
            queryBuilder.setCountOf(true);

            // Any match, even a count of 1, makes check throw and block creation.
            hasBookings = dao.countOf(queryBuilder.prepare()) > 0;
        } catch (SQLException e) {
            ApplicationLog.w(TAG, "sql error");
            // A query failure counts as no such bookings, so a database error never blocks
            // creation here.
            hasBookings = false;
        }

        return hasBookings;
    }
}
