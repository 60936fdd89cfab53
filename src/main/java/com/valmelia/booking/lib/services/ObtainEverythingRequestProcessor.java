/*
 * Fetches the current user's combined account data from the server or builds it from the local
 * database, and keeps the booking sync statistic current. On the server path, a request is built
 * from the stored sync statistic and sent. The account id is then stamped on every returned
 * entity, special addresses with no place type name are dropped, and the statistic is updated. The
 * statistic object lives in a process-wide cache and is written through the login manager only
 * when its booking revision or reference-sync flag changes. The database path returns favourites,
 * active services and reference types, with empty lists for the rest.
 */
package com.valmelia.booking.lib.services;

import android.content.Context;

import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.exception.CommunicationException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.AuthenticationInfo;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingProperty;
import com.valmelia.booking.lib.model.BookingService;
import com.valmelia.booking.lib.model.Everything;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.model.ReferenceType;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.http.request.EverythingRequest;
import com.valmelia.booking.lib.network.http.request.WsRequest;
import com.valmelia.booking.lib.services.sync.SyncStatistic;
import com.valmelia.booking.lib.store.database.BookingDao;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.BookingServiceDao;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;
import com.valmelia.booking.lib.utils.ApplicationClock;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.cache.StrongReferenceCache;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Obtains the combined account data ({@link Everything}) from the server or the local database
 * and keeps the sync statistic up to date.
 */
public class ObtainEverythingRequestProcessor extends ObtainEntityRequestProcessor<Everything> {

    public final static String TAG = StringUtilities.tag(ObtainEverythingRequestProcessor.class);

    /**
     * Supplies the current user's authentication info and reads and writes the persisted sync
     * statistic.
     */
    private LoginManager lm;
    /**
     * Shares the database helper passed to the constructor and is used only to load favourites in
     * obtainFromDb.
     */
    private SpecialAddressProvider addressProvider;

    public ObtainEverythingRequestProcessor(Context context, WsClient client, BookingDataBaseHelper helper) {
        super(context, client, helper, Everything.class);
        lm = Injector.getInstance().inject(LoginManager.class);
        this.addressProvider = new SpecialAddressProvider(helper);
    }

    /**
     * The statistic is read from the cache before the request is built, so the bookings page only
     * asks for data newer than the last stored revision. An empty response list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    @Override
    public List<Everything> obtainFromServer() throws CommunicationException {
        AuthenticationInfo authenticationInfo = lm.getCurrentUser().getAuthenticationInfo();
        EverythingRequest everythingRequest = createEverythingRequest(authenticationInfo, getSyncStatistic(lm));
        List<Everything> everythings = getClient().getEverything(everythingRequest).getData();

        Everything everything = everythings.get(0);
        // The profile's code is the value stamped as account id on all returned entities.
        correctEntities(everything, authenticationInfo.getProfile().code());
        updateSyncStatistic(everythingRequest, everything);
        return everythings;
    }

    /**
     * Reference types are requested only for the BUSINESS profile, and updateSyncStatistic later
     * uses that to mark the reference sync as done.
     */
    private EverythingRequest createEverythingRequest(AuthenticationInfo authenticationInfo, SyncStatistic syncStatistic) {
        EverythingRequest.Builder builder = new EverythingRequest.Builder();

        WsRequest bookingsRequest = EverythingRequest.Builder.createRequest();
        // The long count is cast to int, so a stored booking count above Integer.MAX_VALUE would
        // wrap.
        bookingsRequest.setCount((int) getBookingCountToSync());
        bookingsRequest.setDataNewerThanTimestamp(syncStatistic.getRevisionOfNewestBooking());

        builder.authenticationInfo(authenticationInfo)
                .requestAddresses(EverythingRequest.Builder.createRequest())
                .requestSpecialAddresses(EverythingRequest.Builder.createRequest())
                .requestServices()
                .requestProfile()
                .requestBookingSettings()
                .requestBookings(bookingsRequest)
                .requestMops();

        if (authenticationInfo.getProfile() == Profile.BUSINESS) {
            builder.requestReferenceTypes(EverythingRequest.Builder.createRequest());
        }

        return builder.build();
    }

    /**
     * Asks for at least as many bookings as are already stored for the current account, so a
     * resync covers them all. For example, a default of 20 with 35 stored gives 35, and with 5
     * stored gives 20. A database error falls back to the default page size.
     */
    private long getBookingCountToSync() {
        int defaultCount = Configuration.getInstance().getInitialBookingPageSize();
        long max;
        try {
            BookingDao dao = (BookingDao) getHelper().getDao(Booking.class);
            max = Math.max(defaultCount, dao.countOf(dao.getCurrentAccountId()));
        } catch (SQLException ex) {
            ApplicationLog.e(TAG, "error on database access", ex);
            max = defaultCount;
        }
        return max;
    }

    /**
     * Each list that is null in the response is skipped rather than replaced.
     */
    private void correctEntities(Everything everything, int accountId) {
        if (everything.getBookings() != null) {
            for (Booking booking : everything.getBookings()) {
                booking.setAccountId(accountId);
            }
        }

        if (everything.getServices() != null) {
            for (BookingService service : everything.getServices()) {
                service.setAccountId(accountId);
            }
        }

        if (everything.getReferenceTypes() != null) {
            for (ReferenceType referenceType : everything.getReferenceTypes()) {
                referenceType.setAccountId(accountId);
            }
        }

        if (everything.getAddresses() != null) {
            for (SpecialAddress address : everything.getAddresses()) {
                address.setAccountId(accountId);
                // The alias is copied into specData, which the address provider sorts and groups
                // by alias.
                address.setSpecData(address.getAlias());
                // type 1: favourite address
                address.setSpecialAddressType(1);
            }
        }

        if (everything.getSpecialAddresses() != null) {
            // An explicit iterator is used so that unusable entries can be removed from the
            // response list while it is being walked.
            Iterator<SpecialAddress> iterator = everything.getSpecialAddresses().iterator();
            while (iterator.hasNext()) {
                SpecialAddress address = iterator.next();
                address.setAccountId(accountId);
                address.setSpecData(address.getAlias());

                if (!StringUtilities.isNullOrEmpty(address.getAddressRef().getSpecialPlaceTypeName())) {
                    // type 2: meeting place
                    address.setSpecialAddressType(2);
                } else {
                    ApplicationLog.w(TAG, "unknown address type");
                    // An address with no special place type name is removed here, so it never
                    // reaches the caller or the database.
                    iterator.remove();
                }
            }
        }

        if (everything.getSettings() != null) {
            for (BookingProperty property : everything.getSettings()) {
                property.setAccountId(accountId);
            }
        }
    }

    /**
     * Last sync time and server time are always set on the cached instance, but they reach storage
     * only when a booking revision or reference-sync change also triggers the write.
     */
    private void updateSyncStatistic(EverythingRequest everythingRequest, Everything everythingResponse) {
        SyncStatistic statistic = getSyncStatistic(lm);

        statistic.setLastSyncTime(ApplicationClock.getInstance().getTime());
        statistic.setServerTime(everythingResponse.getServerTime());

        boolean shouldWriteStatistic = false;
        if (!Utilities.isNullOrEmpty(everythingResponse.getBookings())) {
            statistic.bookingsSynced();

            // A timestamp of 1000 or less leaves the stored revision unchanged and does not by
            // itself cause a write.
            if (everythingResponse.getTimestampOfNewestBooking() > 1000L) {
                shouldWriteStatistic = true;
                statistic.setRevisionOfNewestBooking(everythingResponse.getTimestampOfNewestBooking());
            }
        }
        // The reference-sync flag is set only once, on the first response to a request that
        // included reference types.
        if (everythingRequest.isReferenceTypeRequested() && !statistic.isReferenceSyncDone()) {
            shouldWriteStatistic = true;
            statistic.setReferenceSyncDone(true);
        }

        if (shouldWriteStatistic) {
            lm.write(statistic);
        }
    }

    /**
     * Locking on the class means concurrent first calls cannot each create their own instance. The
     * new object is put into the cache before lm.read fills it, so later callers get that same
     * instance.
     */
    public synchronized static SyncStatistic getSyncStatistic(LoginManager lm) {
        StrongReferenceCache cache = StrongReferenceCache.getInstance();

        SyncStatistic statistic = (SyncStatistic) cache.getFromCache(SyncStatistic.KEY);
        if (statistic == null) {
            statistic = new SyncStatistic();
            cache.putToCache(statistic);
            lm.read(statistic);
        }
        return statistic;
    }

    /**
     * Bookings, special addresses and settings are set to empty lists rather than null, and the
     * single object is wrapped in a list to match the shape returned by the server path.
     */
    @Override
    protected List<Everything> obtainFromDb() throws SQLException {
        Everything everything = new Everything();

        BookingServiceDao dao = (BookingServiceDao) getHelper().getDao(BookingService.class);
        List<BookingService> services = dao.queryActiveServices();
        List<ReferenceType> referenceTypes = ((MagentaBaseDao<ReferenceType, Long>) getHelper().getDao(ReferenceType.class)).queryAllForCurrentAccount();
        List<SpecialAddress> addresses = addressProvider.getFavorites();
        everything.setAddresses(addresses);
        everything.setServices(services);
        everything.setReferenceTypes(referenceTypes);

        everything.setBookings(Collections.<Booking>emptyList());
        everything.setSpecialAddresses(Collections.<SpecialAddress>emptyList());
        everything.setSettings(Collections.<BookingProperty>emptyList());
        return Utilities.asList(new Everything[]{everything});
    }
}
