/*
 * Checks that the local store holds what a booking needs: active services, payment types and, for
 * business users, synced references. All three checks run and mark the same exception, so a single
 * throw reports every missing category in its mask. BookingCreator reacts to that exception by
 * loading data and retrying.
 */
package com.valmelia.booking.lib.decorators.booking;

import com.google.inject.Inject;
import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.DataNotConsistenceForBookingCreationException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.BookingService;
import com.valmelia.booking.lib.model.PaymentType;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.services.BookingPropertiesProvider;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.services.sync.SyncStatistic;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.BookingServiceDao;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.cache.StrongReferenceCache;

import java.sql.SQLException;
import java.util.List;

public class DataConsistencePolicy implements BookingCreationPolicy {

    private static final String TAG = StringUtilities.tag(DataConsistencePolicy.class);

    @Inject
    private BookingDataBaseHelper helper;

    @Inject
    private LoginManager loginManager;

    @Inject
    private BookingPropertiesProvider propertiesProvider;


    @Override
    public int getOrder() {
        return 15;
    }

    @Override
    public void check() throws BookingException {
        // The exception is built up front and thrown only if at least one flag was set, so a fully
        // consistent store passes without throwing.
        DataNotConsistenceForBookingCreationException ex = new DataNotConsistenceForBookingCreationException();

        if (!isServicesAvailable()) {
            ex.noServices();
        }

        if (!isPaymentTypesAvailable()) {
            ex.noPayments();
        }

        if (!isReferenceTypesAvailable()) {
            ex.noReferences();
        }

        // For example, services present but no payments and no finished reference sync gives a
        // mask with two flags set, not one.
        if (ex.getMask() != 0) {
            throw ex;
        }
    }

    private boolean isPaymentTypesAvailable() {
        boolean available = true;

        // Defaults to false when the property is absent, so business accounts skip the payment
        // check unless this property is true.
        boolean businessAccountCanChooseMop = Configuration.getInstance().getBoolean("property_business_account_can_choose_mop",
                false);
        // Non-business users are always checked, and a null or empty payment list marks payments
        // unavailable; business users without the property are treated as available.
        if (loginManager.getCurrentUser().getProfile() != Profile.BUSINESS || businessAccountCanChooseMop) {
            List<PaymentType> paymentTypes = propertiesProvider.getAvailablePayments();

            if (Utilities.isNullOrEmpty(paymentTypes)) {
                available = false;
            }
        }

        return available;
    }

    private boolean isReferenceTypesAvailable() {
        if (loginManager.getCurrentUser().getProfile() == Profile.BUSINESS) {
            // The statistic is read from an in-memory cache, so a missing entry counts the same as
            // an unfinished reference sync.
            SyncStatistic statistic = (SyncStatistic) StrongReferenceCache.getInstance().getFromCache(SyncStatistic.KEY);
            if (statistic == null || !statistic.isReferenceSyncDone()) {
                return false;
            }
        }

        return true;
    }


    private boolean isServicesAvailable() {
        boolean available;
        try {
            BookingServiceDao servicesDao = helper.getDao(BookingService.class);
            List<BookingService> services = servicesDao.queryActiveServices();
            available = !Utilities.isNullOrEmpty(services);
        } catch (SQLException e) {
            ApplicationLog.e(TAG, "error", e);
            available = false;
        }

        return available;
    }

}
